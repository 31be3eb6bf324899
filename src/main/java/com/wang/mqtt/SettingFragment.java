/*
 * Settings screen for MQTT connection details: every text field and QoS spinner writes straight
 * into static fields on MqttService as the user edits, so the service reads its configuration from
 * those statics and never from this fragment. The login button copies all fields again, resets
 * MonitorFragment's state flags, checks that host, port, user name and password are non-empty,
 * then binds MqttService and starts a background poller. The poller waits for the static
 * btnLogoutFlag before recolouring the logout button. The static isBind flag ties these together:
 * conn sets it when the binding connects, logout clears it, and onCreateView rebinds if it is
 * still true.
 */
package com.wang.mqtt;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Holds no connection state of its own beyond the view references; the configuration lives in
 * MqttService statics and the bound state in isBind, so a fresh instance created for the same
 * screen picks up where the last one left off.
 */
public class SettingFragment extends Fragment {

    private EditText etHostName;
    private EditText etPort;
    private EditText etUsername;
    private EditText etPassword;
    private CheckBox cbPassword;
    private EditText etSubTopic;
    private Spinner sSubQos;
    private EditText etPubTopic;
    private Spinner sPubQos;
    private Button btnLogout;
    private Button btnLogin;

    /**
     * Created lazily on the first valid login click and then reused for every later bind from this
     * fragment instance.
     */
    private Intent intent;
    /**
     * Set in onCreateView, so makeToast must not be called before the view has been created.
     */
    private Context mContext;

    /**
     * Static, so it outlives the fragment instance: conn sets it once the service connects and the
     * logout handler clears it.
     */
    public static boolean isBind;
    /**
     * Nothing in this class sets this true. LogoutButtonPoller and onViewCreated only read it, and
     * logout clears it.
     */
    public static boolean btnLogoutFlag;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_setting, container, false);
        mContext=getActivity();
        // A recreated fragment has a new conn object, so when the service was already bound this
        // binds again through this instance's conn; otherwise a later logout would unbind a
        // connection this instance never registered.
        if (isBind){
            Intent intent = new Intent(getActivity(), MqttService.class);
            getActivity().bindService(intent, conn, Context.BIND_AUTO_CREATE);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        etHostName = view.findViewById(R.id.et_hostname);
        // Every edit is pushed into MqttService at once, so the service sees partial text while
        // the user types; init repeats the copy on login from the final field contents.
        etHostName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int count, int after) {
                MqttService.hostName= s.toString();
                System.out.println(s.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // Text is black only while the field has focus and turns grey (#ADADAD) when focus leaves;
        // the same pattern is repeated for each edit field below.
        etHostName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    etHostName.setTextColor(Color.BLACK);
                } else {
                    etHostName.setTextColor(Color.parseColor("#ADADAD"));
                }
            }
        });
        // Port is kept as a string; nothing here checks that it is numeric, only that it is
        // non-empty at login.
        etPort = view.findViewById(R.id.et_port);
        etPort.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int count, int after) {
                MqttService.port = s.toString();
                System.out.println(s.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        etPort.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    etPort.setTextColor(Color.BLACK);
                }else{
                    etPort.setTextColor(Color.parseColor("#ADADAD"));
                }
            }
        });

        etUsername = view.findViewById(R.id.et_username);
        etUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int count, int after) {
                MqttService.userName= s.toString();
                System.out.println(s.toString());
            }
            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        etUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    etUsername.setTextColor(Color.BLACK);
                } else {
                    etUsername.setTextColor(Color.parseColor("#ADADAD"));
                }
            }
        });
        etPassword = view.findViewById(R.id.et_password);
        etPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int count, int after) {
                // Unlike the other watchers, the password is not printed to standard output.
                MqttService.passWord= s.toString();
            }
            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        etPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    etPassword.setTextColor(Color.BLACK);
                } else {
                    etPassword.setTextColor(Color.parseColor("#ADADAD"));
                }
            }
        });
        cbPassword = view.findViewById(R.id.cbDisplayPassword);
        //显示密码，设置InputType属性即可
        cbPassword.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    etPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }else{
                    etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        etSubTopic = view.findViewById(R.id.et_sub_topic);
        etSubTopic.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int count, int after) {
                MqttService.subscriptionTopic= s.toString();
                System.out.println(s.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        etSubTopic.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    etSubTopic.setTextColor(Color.BLACK);
                } else {
                    etSubTopic.setTextColor(Color.parseColor("#ADADAD"));
                }
            }
        });

        sSubQos = view.findViewById(R.id.s_sub_qos);
        // The spinner position is stored as the QoS value itself, so position 0 becomes subQos 0,
        // position 1 becomes 1, and so on; the adapter's item order must match the QoS levels.
        sSubQos.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                MqttService.subQos=position;
                // The selected view can be null, for example when the spinner fires before its row
                // is laid out, hence the check before recolouring it.
                TextView textview = (TextView) view;
                if (textview != null) {
                    textview.setTextColor(Color.parseColor("#ADADAD"));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        etPubTopic = view.findViewById(R.id.et_pub_topic);
        etPubTopic.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int count, int after) {
                MqttService.publishTopic= s.toString();
                System.out.println(s.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        etPubTopic.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    etPubTopic.setTextColor(Color.BLACK);
                } else {
                    etPubTopic.setTextColor(Color.parseColor("#ADADAD"));
                }
            }
        });

        sPubQos = view.findViewById(R.id.s_pub_qos);
        sPubQos.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                MqttService.pubQos=position;
                TextView textview = (TextView) view;
                if (textview != null) {
                    textview.setTextColor(Color.parseColor("#ADADAD"));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        btnLogout = view.findViewById(R.id.btn_logout);
        btnLogin = view.findViewById(R.id.btn_login);
        // Order matters: init first refreshes every MqttService field from the edit texts,
        // flagInit resets the monitor state, and only then are the refreshed values validated.
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                init();
                flagInit();
                // Topics are not checked, so an empty topic still binds. Example: host "broker",
                // port "", user "u", password "p" fails on the empty port, shows the toast and
                // binds nothing.
                if(MqttService.hostName!=null && MqttService.port!=null && MqttService.userName!=null && MqttService.passWord!=null
                        && !MqttService.hostName.equals("") && !MqttService.port.equals("") && !MqttService.userName.equals("") && !MqttService.passWord.equals("")){
                    if (intent==null) {
                        intent = new Intent(getActivity(), MqttService.class);
                    }
                    getActivity().bindService(intent, conn, Context.BIND_AUTO_CREATE);
                    // Each successful click starts another poller thread; a thread exits only
                    // after it sees btnLogoutFlag become true.
                    new Thread(new LogoutButtonPoller()).start();
                }else{
                    makeToast("配置信息不能为空！");
                }
                // Runs whether or not validation passed, logging the host, port, user and topics
                // but not the password.
                printInfo();
            }
        });
        //logout按钮点击
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("logout外面点击了");
                // Does nothing unless a binding has connected; isBind is cleared before unbinding
                // so a second tap cannot unbind twice.
                if(isBind){
                    isBind=false;
                    System.out.println("logout里面点击了");
                    getActivity().unbindService(conn);
                    System.out.println("服务连接断开！");

                    // Resets the readings MonitorFragment shows to their zero placeholders and
                    // clears their timestamps, so stale values are not displayed after
                    // disconnecting.
                    MonitorFragment.temp="0℃";
                    MonitorFragment.humidity="0%";
                    MonitorFragment.tempTime="";
                    MonitorFragment.humidityTime="";
                    //恢复页面初始状态
                    Drawable drawable = getContext().getResources().getDrawable(R.drawable.bg_btn5);
                    // bg_btn5 is the logged-out look, the counterpart of the bg_btn4 look applied
                    // by the poller and by the restore block below.
                    btnLogout.setBackgroundDrawable(drawable);
                    btnLogoutFlag=false;
                }
            }
        });
        //恢复页面初始状态
        if (btnLogoutFlag){
            Drawable drawable = getContext().getResources().getDrawable(R.drawable.bg_btn4);
            btnLogout.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Reads the fields directly at click time, so the statics match what is on screen even if no
     * text-change callback fired for some field; QoS values are left as the spinners last set
     * them.
     */
    private void init(){
        MqttService.hostName=etHostName.getText().toString();
        MqttService.port=etPort.getText().toString();
        MqttService.userName=etUsername.getText().toString();
        MqttService.passWord=etPassword.getText().toString();
        MqttService.subscriptionTopic=etSubTopic.getText().toString();
        MqttService.publishTopic=etPubTopic.getText().toString();
    }

    /**
     * Checks btnLogoutFlag every 100 ms. Once it is true, it has the UI thread set the logout button
     * background and stops. It has no other exit, so it keeps looping while the flag stays false.
     */
    class LogoutButtonPoller implements Runnable{
        @Override
        public void run() {
            while (true){
                try {
                    Thread.sleep(100);
                }catch (InterruptedException e){
                    e.printStackTrace();
                }
                if (btnLogoutFlag){
                    //改变Logout按钮颜色
                    final Drawable drawable = btnLogout.getResources().getDrawable(R.drawable.bg_btn4);
                    // The poller runs on a background thread, so the background change is posted
                    // to the button's UI thread; the drawable is loaded beforehand and captured as
                    // final for the posted runnable.
                    btnLogout.post(new Runnable() {
                        @Override
                        public void run() {
                            btnLogout.setBackgroundDrawable(drawable);
                        }
                    });
                    break;
                }
            }
        }
    }

    /**
     * Shared by the login bind, the onCreateView rebind and the logout unbind, so unbindService
     * receives the same connection object that was bound.
     */
    final ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Only this callback sets isBind, so logout does nothing until the service has
            // actually connected, even after a valid login click.
            isBind=true;
            System.out.println("服务连接成功！");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Short toast using the context saved in onCreateView.
     */
    public void makeToast(String str){
        Toast.makeText(mContext,str,Toast.LENGTH_SHORT).show();
    }

    private void printInfo(){
        System.out.println("hostName:"+MqttService.hostName+" port:"+MqttService.port+" userName:"+MqttService.userName);
        System.out.println("subscriptionTopic:"+MqttService.subscriptionTopic+" publishTopic:"+MqttService.publishTopic);
    }

    /**
     * Runs on every login click before validation, so the monitor flags are reset even when the
     * click only produces the empty-field toast.
     */
    public void flagInit(){
        //灯状态初始化
        MonitorFragment.lamp1Flag = true;
        //温度初始化
        MonitorFragment.tempFlag = -1;
        //湿度初始化
        MonitorFragment.humidityFlag = -1;
    }
}
