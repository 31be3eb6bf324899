/*
 * Hosts two screens, a monitor and a settings page, in one container and swaps them from a bottom
 * navigation bar. Each fragment is created on its first selection and then reused, and each switch
 * replaces whatever the container holds. On a fresh start the monitor is added. After recreation
 * the restored fragment is kept, and if it is the settings page it is remembered so its service
 * binding can be released when the activity is destroyed.
 */
package com.wang.mqtt;

import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

public class MainActivity extends AppCompatActivity {
    private MonitorFragment monitorFragment;
    private SettingFragment settingFragment;
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            // Returning true marks the tapped item as selected; any other item id falls through to
            // false, so the bar leaves its selection unchanged.
            switch (item.getItemId()) {
                case R.id.navigation_home:
                    if(monitorFragment == null) {
                        monitorFragment = new MonitorFragment( );
                    }
                    getSupportFragmentManager().beginTransaction( ).replace( 
                            R.id.fl_container, monitorFragment).commitAllowingStateLoss( );
                    return true;
                case R.id.navigation_mine:
                    if(settingFragment == null){
                        settingFragment = new SettingFragment();
                    }
                    getSupportFragmentManager().beginTransaction( ).replace( 
                            R.id.fl_container, settingFragment).commitAllowingStateLoss( );
                    return true;
            }
            return false;
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_main );
        // After a rotation the system has restored the screen that was shown.
        if (savedInstanceState == null) {
            monitorFragment = new MonitorFragment();
            getSupportFragmentManager().beginTransaction().add( R.id.fl_container,
                    monitorFragment).commitAllowingStateLoss();
        } else {
            // Only a restored settings page is remembered; if the monitor was showing, its field
            // stays null and the next home tap builds a new one.
            Fragment shown = getSupportFragmentManager().findFragmentById( R.id.fl_container );
            if (shown instanceof SettingFragment) {
                settingFragment = (SettingFragment) shown;
            }
        }
        BottomNavigationView navView = findViewById( R.id.nav_view );
        navView.setOnNavigationItemSelectedListener( mOnNavigationItemSelectedListener );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Settings' binding outlives its view until logout, but not the activity.
        if (SettingFragment.isBind && settingFragment != null) {
            unbindService( settingFragment.conn );
        }
    }

}
