/*
 * Runs the app's MQTT client as a bound service. Creation builds a client from static settings and
 * connects asynchronously; on success it subscribes and raises the settings page's connected flag.
 * Each arriving payload is parsed into a temperature string and a humidity string, and both are
 * handed to the single registered callback. Commands go out through a static publish on the shared
 * client. The client is torn down by the static disconnect or when the service is destroyed.
 */
package com.wang.mqtt;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MqttService extends Service {
    /**
     * Connection settings must be assigned before the service is created, since a null password
     * fails at toCharArray and a null QoS fails when unboxed.
     */
    public static String subscriptionTopic;
    public static String publishTopic;
    public static String userName;
    public static String passWord;
    /**
     * Static so that publish and disconnect can reach it without a service instance; it is null
     * before init and after teardown.
     */
    static MqttAndroidClient mqttAndroidClient;
    public static String hostName;
    public static String port;
    /**
     * Evaluated when the class loads; init rebuilds it from the current host and port.
     */
    public static String serverUri="tcp://"+hostName+":"+port;
    public static String clientId="ExampleAndroidClient";
    public static Integer subQos;
    public static Integer pubQos;
    private Callback callback;
    private boolean isConnect = false;

    @Override
    public void onCreate(){
        init();
        System.out.println("初始化~~~~");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        stopSelf();
        try {
            isConnect = !isConnect;
            mqttAndroidClient.unregisterResources();
            mqttAndroidClient.disconnect();
            mqttAndroidClient=null;
            System.out.println("MQTT关闭服务！");
            makeToast("断开连接！");
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    public void init() {
        //初始化Mqtt服务器参数
        serverUri="tcp://"+hostName+":"+port;
        // Appends the current time in milliseconds; because the field keeps the result, each later
        // init appends another timestamp to the previous ID.
        clientId=clientId+System.currentTimeMillis();
        mqttAndroidClient= new MqttAndroidClient(this, serverUri, clientId);
        mqttAndroidClient.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                //连接成功后会调用
            }
            @Override
            public void connectionLost(Throwable cause) {
            }
            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                String receiveMsg = new String(message.getPayload());

                // Index 0 carries temperature and index 1 humidity, each either a value with its
                // unit or the keepOldValue placeholder; both are forwarded, and the fragment's
                // callback drops placeholders.
                String msg[] = receiveMessage(receiveMsg);

                if(callback != null){
                    callback.onMessageChange(msg[0]);
                }
                if(callback != null){
                    callback.onMessageChange(msg[1]);
                }
            }
            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                //单条消息发布完会调用这个方法

            }
        });

        //设置Mqtt连接参数
        MqttConnectOptions options = new MqttConnectOptions();
        options.setAutomaticReconnect(false);   //是否自动重连
        options.setCleanSession(false);
        options.setConnectionTimeout(10);   //连接超时
        options.setKeepAliveInterval(30);   //心跳时间
        options.setUserName(userName);
        options.setPassword(passWord.toCharArray());

        try {
            isConnect = !isConnect;
            mqttAndroidClient.connect(options, null, new IMqttActionListener() {

                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    makeToast( "连接成功！" );
                    subscribe();
                    // MonitorFragment reads this flag to allow lamp taps and to restore cached
                    // readings.
                    SettingFragment.btnLogoutFlag=true;
                }
                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    makeToast( "连接失败！" );
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    public static void disconnect(){
        try {
            if(mqttAndroidClient != null){
                mqttAndroidClient.close();
                mqttAndroidClient.unregisterResources();
                // Nulling the shared field turns later publish calls into no-ops.
                mqttAndroidClient = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void subscribe() {
        try {
            mqttAndroidClient.subscribe(subscriptionTopic, subQos, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    makeToast("成功订阅到" + subscriptionTopic);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    makeToast("订阅失败");
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }
    // 返回自定义的Binder
    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    /**
     * Lets a client in the same process get this service instance directly to register a callback.
     */
    public class Binder extends android.os.Binder {
        public MqttService getService() {
            return MqttService.this;
        }
    }

    public interface Callback{
        abstract void onMessageChange(String message);
    }
    public void setCallback(Callback callback){
        this.callback = callback;
    }
    public void makeToast(String msg){
        Toast.makeText(this,msg,Toast.LENGTH_SHORT).show();
    }
    public static void publish(String msg) {
        // Messages are sent unretained on publishTopic with pubQos, and nothing is sent while no
        // client exists.
        Boolean retained=false;
        try {
            if(mqttAndroidClient!=null)
                mqttAndroidClient.publish(publishTopic,msg.getBytes(),pubQos,retained);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }
    /**
     * Expects a flat object with exactly two quoted fields, temperature first and humidity second;
     * any other shape leaves both entries as keepOldValue. Example: {"Temperature":"25",
     * "Humidity":"60"} loses its spaces and braces and splits at the comma into two pairs. Each
     * pair splits at the colon and has quotes stripped from key and value, giving 25℃ and 60%.
     */
    public String[] receiveMessage(String message){
        String str[] = new String[2];
        str[0] = "keepOldValue";
        str[1] = "keepOldValue";

        message = message.replaceAll(" ","");//去空格
        // Below two characters there are no braces to strip, and the substring below would fail.
        if(message.length() < 2){
            return str;
        }
        message = message.substring(1,message.length()-1);//去大括号
        String msgArray[] = message.split(",");//以逗号拆分字符串

        if(msgArray.length == 2){
            String temp[] = msgArray[0].split(":");//以冒号拆分字符串,0为key，1为value
            // A key or value shorter than two characters cannot hold its surrounding quotes, so
            // the pair is blanked and fails the key test below.
            if(temp.length < 2 || temp[0].length() < 2 || temp[1].length() < 2){
                temp = new String[]{"", ""};
            } else {
                temp[0] = temp[0].substring(1,temp[0].length()-1);//去双引号
            }
            if(temp[0].equals("Temperature")) {
                str[0] = temp[1].substring(1, temp[1].length()-1);
                str[0]+="℃";
            }else{
                str[0] = "keepOldValue";
            }

            temp = msgArray[1].split(":");
            if(temp.length < 2 || temp[0].length() < 2 || temp[1].length() < 2){
                temp = new String[]{"", ""};
            } else {
                temp[0] = temp[0].substring(1,temp[0].length()-1);
            }
            if(temp[0].equals("Humidity")){
                str[1] = temp[1].substring(1, temp[1].length()-1);
                str[1]+="%";
            } else{
                str[1] = "keepOldValue";
            }
        }

        return str;
    }
}
