/*
 * Shows live temperature and humidity readings, today's date, three LED switches and a relay lamp
 * button, all tied to the MQTT service. While a broker binding exists, the fragment binds to the
 * service and installs a callback that sorts each parsed reading into a handler message. The
 * handler then updates the text, the timestamp and an alternating icon. Readings and the lamp
 * state live in static fields, so when the view is rebuilt and the connection flag is set, init
 * repaints the last known values. Switch and lamp taps publish small JSON commands through the
 * service's static publish.
 */
package com.wang.mqtt;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MonitorFragment extends Fragment implements ServiceConnection {

    private Switch schLed1,schLed2,schLed3;
    private Context mContext;
    private ImageView imagLed1,imagLed2,imagLed3;
    private TextView tvTemp,tvTempTime,tvRH,tvRHTime,tvTime;
    private ImageView imagTemp,imagHumidity;
    private  ImageView imagSwitchLamp1;
    private  ImageView imagLamp1;
    /**
     * True means the lamp is off: the next tap turns it on and publishes the on command.
     */
    public static boolean lamp1Flag = true;
    public static int tempFlag = -1, humidityFlag = -1;// 未收到数据时为 -1，之后在 0 和 1 之间交替以切换图标颜色
    /**
     * Last reading text with its unit, kept static so a freshly created view can show it before
     * the next message arrives.
     */
    public static String temp = "0℃";
    public static String humidity = "0%";
    public static String tempTime = "";
    public static String humidityTime = "";

    /**
     * Created on the thread that builds the fragment, so messages posted from the service callback
     * are handled there and may touch the views; what 1 carries a temperature string, what 2 a
     * humidity string.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 1) {
                tvTempTime.setText(
                        new SimpleDateFormat("HH:mm:ss").format(new Date()));
                temp = msg.obj.toString();
                tempTime = tvTempTime.getText().toString();
                // Alternates the icon on each reading: from -1 the first reading draws green and
                // sets 0, the second draws blue and sets 1, and so on. isAdded guards
                // getResources, which needs an attached fragment.
                if (tempFlag == 0) {
                    if(isAdded())
                        imagTemp.setImageDrawable(getResources().getDrawable(R.drawable.bg_temp_blue));
                    tempFlag = 1;
                } else {
                    if(isAdded())
                        imagTemp.setImageDrawable(getResources().getDrawable(R.drawable.bg_temp_green));
                    tempFlag = 0;
                }
                tvTemp.setText(msg.obj.toString());
            } else if (msg.what == 2){
                // Mirrors the temperature branch: it stamps the arrival time as HH:mm:ss and
                // caches both the text and the time for init.
                tvRHTime.setText(new SimpleDateFormat("HH:mm:ss").format(new Date()));
                humidity = msg.obj.toString();
                humidityTime = tvRHTime.getText().toString();
                if (humidityFlag == 0) {
                    if(isAdded())
                        imagHumidity.setImageDrawable(getResources().getDrawable(R.drawable.bg_humidity_blue));
                    humidityFlag = 1;
                } else {
                    if(isAdded())
                        imagHumidity.setImageDrawable(getResources().getDrawable(R.drawable.bg_humidity_green));
                    humidityFlag = 0;
                }
                tvRH.setText(msg.obj.toString());
            }
        }
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate( R.layout.fragment_monitor,container,false );
        mContext=getActivity();
        // Binding only when the settings page has already bound pairs this bind with the unbind in
        // onDestroyView, which checks the same flag.
        if (SettingFragment.isBind) {
            Intent intent = new Intent(getActivity(), MqttService.class);
            getActivity().bindService(intent, this, Context.BIND_AUTO_CREATE);
        }
        return view;
    }
    @Override
    public void onViewCreated(View view,Bundle savedInstanceState){
        super.onViewCreated( view,savedInstanceState );

        tvTemp = view.findViewById(R.id.tv_temp);
        tvTempTime = view.findViewById(R.id.tv_temp_time);
        imagTemp = view.findViewById(R.id.btn_temp);
        tvRH = view.findViewById(R.id.tv_RH);
        tvRHTime = view.findViewById(R.id.tv_RH_time);
        imagHumidity = view.findViewById(R.id.btn_RH);
        tvTime = view.findViewById( R.id.tv_time );
        String time=null;
        try {
            time = getTime(new Date());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        System.out.println(time);

        tvTime.setText(time);
        imagLed1 = view.findViewById(R.id.iv_led1);
        schLed1 = view.findViewById(R.id.sch_led1);
        // Each switch change redraws its LED icon and publishes an on or off command; when no
        // client exists publish does nothing, so the icon can change without a message being sent.
        schLed1.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    imagLed1.setImageDrawable(getResources().getDrawable(R.drawable.bg_led_on));
                    MqttService.publish("{ \"RedLed\":\"on\" }");
                }else {
                    imagLed1.setImageDrawable(getResources().getDrawable(R.drawable.bg_led_off));
                    MqttService.publish("{ \"RedLed\":\"off\" }");
                }
            }
        } );
        imagLed2 = view.findViewById(R.id.iv_led2);
        schLed2 = view.findViewById(R.id.sch_led2);
        schLed2.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    imagLed2.setImageDrawable(getResources().getDrawable(R.drawable.bg_led_on));
                    MqttService.publish("{  \"GreenLed\":\"on\"  }");
                }else {
                    imagLed2.setImageDrawable(getResources().getDrawable(R.drawable.bg_led_off));
                    MqttService.publish("{ \"GreenLed\":\"off\" }");
                }
            }
        } );
        imagLed3 = view.findViewById(R.id.iv_led3);
        schLed3 = view.findViewById(R.id.sch_led3);
        schLed3.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    imagLed3.setImageDrawable(getResources().getDrawable(R.drawable.bg_led_on));
                    MqttService.publish("{ \"BlueLed\":\"on\" }");
                }else {
                    imagLed3.setImageDrawable(getResources().getDrawable(R.drawable.bg_led_off));
                    MqttService.publish("{ \"BlueLed\":\"off\" }");
                }
            }
        } );
        imagLamp1 = view.findViewById(R.id.iv_lamp1);
        imagSwitchLamp1 = view.findViewById(R.id.iv_switch_lamp1);
        imagSwitchLamp1.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lamp taps are refused with a toast until the service's connect success has set
                // btnLogoutFlag.
                if(SettingFragment.btnLogoutFlag==false){
                    makeToast("请连接Broker");
                    return;
                }
                // Trace: lamp1Flag true means off, so a tap draws the on images, flips the flag to
                // false and publishes Relay on; the next tap reverses each step.
                if(lamp1Flag==true){
                    imagLamp1.setImageDrawable(getResources().getDrawable(R.drawable.bg_lamp_on));
                    imagSwitchLamp1.setImageDrawable(getResources().getDrawable(R.drawable.bg_lamp_switch_on));
                    lamp1Flag=!lamp1Flag;
                    MqttService.publish("{ \"Relay\":\"on\" }");
                }
                else{
                    imagLamp1.setImageDrawable(getResources().getDrawable(R.drawable.bg_lamp_off));
                    imagSwitchLamp1.setImageDrawable(getResources().getDrawable(R.drawable.bg_lamp_switch_off));
                    lamp1Flag=!lamp1Flag;
                    MqttService.publish("{ \"Relay\":\"off\" }");
                }
            }
        } );

        // Restores the cached readings and lamp images only after a broker connection has
        // succeeded; otherwise the layout defaults stay.
        if (SettingFragment.btnLogoutFlag){
            init();
            System.out.println("monitor初始化~~~~~~~");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(SettingFragment.isBind){
            getActivity().unbindService(this);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // setCallback replaces any earlier callback, so the most recently bound fragment is the
        // one that receives readings.
        MqttService mqttService = ((MqttService.Binder)service).getService();
        mqttService.setCallback(new MqttService.Callback() {
            @Override
            public void onMessageChange(String message) {
                // The parser's placeholder for a missing or unrecognised field; dropping it keeps
                // the value already on screen.
                if(message.equals("keepOldValue"))
                    return;

                Message msg = new Message();
                // The unit suffix added by the parser picks the message type: a degree sign means
                // temperature, a percent sign means humidity, and anything else is ignored.
                if(message.contains("℃")){
                    msg.what = 1;
                    msg.obj = message;
                    handler.sendMessage(msg);
                }else if(message.contains("%")){
                    msg.what = 2;
                    msg.obj = message;
                    handler.sendMessage(msg);
                }
            }
        });
    }
    private void init(){
        // lamp1Flag 为 false 表示灯已开启
        if (!lamp1Flag){
            imagLamp1.setImageDrawable(getResources().getDrawable(R.drawable.bg_lamp_on));
            imagSwitchLamp1.setImageDrawable(getResources().getDrawable(R.drawable.bg_lamp_switch_on));
        }else {
            imagLamp1.setImageDrawable(getResources().getDrawable(R.drawable.bg_lamp_off));
            imagSwitchLamp1.setImageDrawable(getResources().getDrawable(R.drawable.bg_lamp_switch_off));
        }

        tvTemp.setText(temp);
        tvTempTime.setText(tempTime);
        // Unlike the handler, this leaves an icon untouched while its flag is still -1, because no
        // reading has arrived yet.
        if (tempFlag == 1) {
            imagTemp.setImageDrawable(getResources().getDrawable(R.drawable.bg_temp_blue));
        } else if (tempFlag == 0) {
            imagTemp.setImageDrawable(getResources().getDrawable(R.drawable.bg_temp_green));
        }

        tvRH.setText(humidity);
        tvRHTime.setText(humidityTime);
        if (humidityFlag == 1) {
            imagHumidity.setImageDrawable(getResources().getDrawable(R.drawable.bg_humidity_blue));
        } else if (humidityFlag == 0) {
            imagHumidity.setImageDrawable(getResources().getDrawable(R.drawable.bg_humidity_green));
        }
    }
    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
    /**
     * Full weekday name in the device's default locale, from the EEEE pattern.
     */
    public static String getWeek(Date date) {
        SimpleDateFormat dateFm=new SimpleDateFormat("EEEE");
        return dateFm.format(date);
    }
    public static String getTime(Date date) throws ParseException {
        // Splits the formatted date into year, month and day, then rejoins them with the Chinese
        // year, month and day characters followed by the weekday name.
        String[] time = new SimpleDateFormat("yyyy-MM-dd").format(date).split("-");
        return time[0] + "年" + time[1] + "月" + time[2] + "日 " + getWeek(date);
    }
    public void makeToast(String msg){
        // Uses the activity context captured in onCreateView, so it must not run before that.
        Toast.makeText(mContext,msg,Toast.LENGTH_SHORT).show();
    }
    public static boolean isDate() throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Compares the current time with a fixed date parsed from a literal and returns true once
        // that moment has passed.
        Date date = sdf.parse("2021-7-2");
        if(new Date().getTime() - date.getTime() > 0){
            return true;
        }else{
            return false;
        }
    }
}
