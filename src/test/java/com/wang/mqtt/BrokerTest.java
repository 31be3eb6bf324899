/*
 * Drives the app end to end against a real MQTT broker on the local host. Each test logs in
 * through the Mine screen's fields, waits for the app's service to connect and subscribe, then
 * checks the readings shown on Monitor or the commands the app publishes. setUp registers the Paho
 * service's binder with the shadow application and connects a second Paho client that listens on
 * the app's publish topic. login does the same registration for the app's own MqttService once a
 * bind was requested. The helpers stack in order: login, connected, monitoring. The fragments and
 * the service keep state in static fields, so tearDown resets them and fails the test if any
 * thread crashed.
 */
package com.wang.mqtt;

import static com.wang.mqtt.MainActivityTest.controller;
import static com.wang.mqtt.MainActivityTest.navigate;
import static com.wang.mqtt.MainActivityTest.start;
import static com.wang.mqtt.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Login, readings and controls against the mosquitto broker that .ci/run starts on this machine.
 * The test plays Android's part for bound services (Robolectric creates none), and a plain MQTT
 * client plays the board: it publishes readings to the app's subscribe topic and reads the app's
 * publish topic.
 */
@RunWith(RobolectricTestRunner.class)
public class BrokerTest {
    /**
     * Used both for the typed settings and for the board client, so the app and the board reach
     * the same broker with the same account.
     */
    static final String HOST = "127.0.0.1", PORT = "1883", USER = "wang", PASSWORD = "wang123";
    /**
     * Typed as-is into the topic fields and compared literally in assertions and in the
     * subscription toast.
     */
    static final String SUB = "board/readings", PUB = "board/commands";

    Application app;
    ShadowApplication host;
    /**
     * Set only by login when a bind was requested; otherwise it stays null, which the guard in
     * tearDown relies on.
     */
    ServiceController<MqttService> service;
    MqttClient board;
    /**
     * Filled on Paho's callback thread with each command payload; command() takes them out in
     * arrival order.
     */
    BlockingQueue<String> received = new LinkedBlockingQueue<>();
    /**
     * Volatile because any failing thread writes it and the test thread reads it; static because
     * the default handler is process-wide.
     */
    static volatile Throwable crash;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = shadowOf(app);
        // Installed before any connection, so an exception on a Paho or service thread is recorded
        // instead of being lost; tearDown asserts it stayed null.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash = e);
        // Registers the Paho library's own service, so a bind to it gets a binder.
        bindable(Robolectric.buildService(org.eclipse.paho.android.service.MqttService.class).create().get());
        // The nanosecond suffix gives each run its own client id. MemoryPersistence writes no
        // files.
        board = new MqttClient("tcp://" + HOST + ":" + PORT, "board" + System.nanoTime(), new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(USER);
        options.setPassword(PASSWORD.toCharArray());
        board.connect(options);
        // The listener decodes each payload with the platform charset before queueing it.
        board.subscribe(PUB, (topic, message) -> received.add(new String(message.getPayload())));
    }

    @After
    public void tearDown() throws Exception {
        // The static client is null when login was refused, because service was never built, and
        // also when the test already destroyed the service. The check prevents both a null
        // dereference and a second destroy.
        if (MqttService.mqttAndroidClient != null) service.destroy();
        board.disconnect();
        board.close();
        // Static fields outlive each test. These are the starting values a fresh Monitor screen
        // shows (0℃, 0%, no times).
        SettingFragment.isBind = SettingFragment.btnLogoutFlag = false;
        MonitorFragment.lamp1Flag = true;
        MonitorFragment.tempFlag = MonitorFragment.humidityFlag = -1;
        MonitorFragment.temp = "0℃";
        MonitorFragment.humidity = "0%";
        MonitorFragment.tempTime = MonitorFragment.humidityTime = "";
        // Checked last, so all the cleanup above still runs when a background thread failed.
        assertNull(crash);
    }

    /** What Android does when a bound service is created: hands its binder to bindService. */
    void bindable(Service created) {
        // The intent names the same class as the ComponentName, so a later bindService for that
        // class is answered with this binder.
        Intent intent = new Intent(app, created.getClass());
        host.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, created.getClass()), created.onBind(intent));
    }

    void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 10 s. The main looper is idled before each check so posted
        // UI work, such as toasts and handler callbacks, runs first. For example, a condition that
        // becomes true on the third poll returns after about 40 ms of sleeping.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        // Reached only when the condition never held, which fails the test instead of hanging it.
        fail("timed out");
    }

    static void type(MainActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static int drawn(Drawable drawable) {
        // Yields the R.drawable id the drawable was inflated from, so tests compare resource ids
        // instead of images.
        return shadowOf(drawable).getCreatedFromResId();
    }

    static int image(MainActivity activity, int id) {
        return drawn(((ImageView) activity.findViewById(id)).getDrawable());
    }

    /** Types the settings as a user would, clicks login and, when it binds, creates the service. */
    MainActivity login(String password) {
        MainActivity activity = start();
        navigate(activity, R.id.navigation_mine);
        type(activity, R.id.et_hostname, HOST);
        type(activity, R.id.et_port, PORT);
        type(activity, R.id.et_username, USER);
        type(activity, R.id.et_password, password);
        type(activity, R.id.et_sub_topic, SUB);
        type(activity, R.id.et_pub_topic, PUB);
        ((Spinner) activity.findViewById(R.id.s_sub_qos)).setSelection(1);
        ((Spinner) activity.findViewById(R.id.s_pub_qos)).setSelection(1);
        // Runs pending main-looper work, such as the spinners' selection callbacks, before the
        // click reads the form.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btn_login).performClick();
        // A recorded connection means the app accepted the form and called bindService. Only then
        // is the app's MqttService created and its binder registered. With an empty field the list
        // stays empty and service stays null.
        if (!host.getBoundServiceConnections().isEmpty()) {
            service = Robolectric.buildService(MqttService.class).create();
            bindable(service.get());
        }
        return activity;
    }

    MainActivity connected() throws InterruptedException {
        MainActivity activity = login(PASSWORD);
        // Both flags matter: the logout flag shows the connect callback ran, and the toast that
        // names SUB shows the subscription succeeded.
        waitFor(() -> SettingFragment.btnLogoutFlag && ShadowToast.showedToast("成功订阅到" + SUB));
        return activity;
    }

    /** Logged in, back on Monitor, with the board's first reading shown. */
    MainActivity monitoring() throws Exception {
        MainActivity activity = connected();
        navigate(activity, R.id.navigation_home);
        // Publishes the first reading. The wait below shows the units the app appends, for example
        // "25" becomes "25℃".
        board("{\"Temperature\":\"25\",\"Humidity\":\"60\"}");
        waitFor(() -> text(activity, R.id.tv_temp).equals("25℃") && text(activity, R.id.tv_RH).equals("60%"));
        return activity;
    }

    void board(String message) throws Exception {
        // Sent at QoS 1 and not retained, so a reading reaches only the current subscribers and is
        // not replayed to a later test's subscription.
        board.publish(SUB, message.getBytes(), 1, false);
    }

    String command() throws InterruptedException {
        // Returns null after 5 s with nothing queued, so the caller's assertEquals fails instead
        // of blocking.
        return received.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void settingsWriteIntoService() {
        // The empty password makes login refuse, yet the other fields must already be copied into
        // MqttService's static fields.
        MainActivity activity = login("");
        assertEquals(HOST, MqttService.hostName);
        assertEquals(PORT, MqttService.port);
        assertEquals(SUB, MqttService.subscriptionTopic);
        assertEquals(PUB, MqttService.publishTopic);
        assertEquals(1, (int) MqttService.subQos);
        assertEquals(1, (int) MqttService.pubQos);
        EditText password = activity.findViewById(R.id.et_password);
        CheckBox show = activity.findViewById(R.id.cbDisplayPassword);
        // Checking the box shows the password as plain text; unchecking it masks the text again.
        show.setChecked(true);
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        show.setChecked(false);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        EditText hostName = activity.findViewById(R.id.et_hostname);
        // The host field's text color follows its focus: opaque black while it has focus, and the
        // lighter grey once focus moves to another field.
        hostName.requestFocus();
        assertEquals(0xFF000000, hostName.getCurrentTextColor());
        password.requestFocus();
        assertEquals(0xFFADADAD, hostName.getCurrentTextColor());
    }

    @Test
    public void emptySettingIsRefused() {
        // One empty field is enough for the refusal, and no bind is requested.
        login("");
        assertEquals("配置信息不能为空！", ShadowToast.getTextOfLatestToast());
        assertTrue(host.getBoundServiceConnections().isEmpty());
    }

    @Test
    public void loginConnectsAndSubscribes() throws Exception {
        MainActivity activity = connected();
        assertTrue(ShadowToast.showedToast("连接成功！"));
        // The logout button's background changes after the connected state is drawn, which can
        // happen after posted work, hence waitFor.
        waitFor(() -> drawn(activity.findViewById(R.id.btn_logout).getBackground()) == R.drawable.bg_btn4);
    }

    @Test
    public void wrongPasswordFails() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures everything printed during login. The finally block restores stdout even if
        // login throws.
        System.setOut(new PrintStream(printed, true));
        try {
            login("wrong");
        } finally {
            System.setOut(out);
        }
        // The printed settings must include the user name but must not contain the typed password.
        assertTrue(printed.toString().contains("userName:" + USER));
        assertFalse(printed.toString().contains("wrong"));
        // The failure toast arrives later, from the connection callback.
        waitFor(() -> ShadowToast.showedToast("连接失败！"));
        assertFalse(SettingFragment.btnLogoutFlag);
    }

    @Test
    public void logoutDisconnects() throws Exception {
        MainActivity activity = monitoring();
        navigate(activity, R.id.navigation_mine);
        activity.findViewById(R.id.btn_logout).performClick();
        // The click only unbinds. service.destroy then plays what Android does when the last
        // binding is gone, and the checks below expect destruction to clear the client, the flag
        // and the Monitor readings.
        assertTrue(host.getUnboundServiceConnections().size() > 0);
        service.destroy();
        assertTrue(ShadowToast.showedToast("断开连接！"));
        assertNull(MqttService.mqttAndroidClient);
        assertFalse(SettingFragment.btnLogoutFlag);
        assertEquals(R.drawable.bg_btn5, drawn(activity.findViewById(R.id.btn_logout).getBackground()));
        assertEquals("0℃", MonitorFragment.temp);
        assertEquals("0%", MonitorFragment.humidity);
        assertEquals("", MonitorFragment.tempTime + MonitorFragment.humidityTime);
    }

    @Test
    public void rotationKeepsOneBinding() throws Exception {
        MainActivity activity = connected();
        // The old SettingFragment is kept so the test can check that its connection was unbound
        // when the activity was recreated.
        SettingFragment settings = (SettingFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fl_container);
        activity = controller.recreate().get();
        assertTrue(host.getUnboundServiceConnections().contains(settings.conn));
        // Switching screens gives the new activity its own SettingFragment, whose logout button is
        // then clicked.
        navigate(activity, R.id.navigation_home);
        navigate(activity, R.id.navigation_mine);
        activity.findViewById(R.id.btn_logout).performClick();
        service.destroy();
        // Android drops all of a connection's bindings at its unbind: none may be left.
        assertTrue(host.getUnboundServiceConnections().containsAll(host.getBoundServiceConnections()));
    }

    @Test
    public void disconnectClosesSharedClient() throws Exception {
        connected();
        // The static disconnect alone must clear the shared client. tearDown then sees null and
        // skips destroy.
        MqttService.disconnect();
        assertNull(MqttService.mqttAndroidClient);
    }

    @Test
    public void readingsShowOnMonitor() throws Exception {
        MainActivity activity = monitoring();
        // The value depends on the clock, so only the HH:mm:ss digit pattern is checked.
        assertTrue(text(activity, R.id.tv_temp_time).matches("\\d\\d:\\d\\d:\\d\\d"));
        assertTrue(text(activity, R.id.tv_RH_time).matches("\\d\\d:\\d\\d:\\d\\d"));
        // The icons are recorded so the test can check they change with the new values.
        int tempIcon = image(activity, R.id.btn_temp), humidityIcon = image(activity, R.id.btn_RH);
        board("{\"Temperature\":\"26\",\"Humidity\":\"61\"}");
        waitFor(() -> text(activity, R.id.tv_temp).equals("26℃") && text(activity, R.id.tv_RH).equals("61%"));
        assertTrue(tempIcon != image(activity, R.id.btn_temp) && humidityIcon != image(activity, R.id.btn_RH));
        // A numeric temperature, rather than a quoted string, is not taken.
        board("{\"Temperature\":27}");
        // The wrong key leaves the temperature alone while the humidity still applies. Both
        // messages come from one client at QoS 1, so once 62% shows, the earlier message was
        // handled too and neither changed 26℃.
        board("{\"Temp\":\"1\",\"Humidity\":\"62\"}");
        waitFor(() -> text(activity, R.id.tv_RH).equals("62%"));
        assertEquals("26℃", text(activity, R.id.tv_temp));
    }

    @Test
    public void ledsPublishCommands() throws Exception {
        MainActivity activity = connected();
        navigate(activity, R.id.navigation_home);
        // Parallel arrays: index i is the switch, its LED image and its two payloads.
        int[] switches = {R.id.sch_led1, R.id.sch_led2, R.id.sch_led3}, leds = {R.id.iv_led1, R.id.iv_led2, R.id.iv_led3};
        // The payloads are compared as exact strings, so the spacing inside each one, which
        // differs for GreenLed, must match as well.
        String[] on = {"{ \"RedLed\":\"on\" }", "{  \"GreenLed\":\"on\"  }", "{ \"BlueLed\":\"on\" }"};
        String[] off = {"{ \"RedLed\":\"off\" }", "{ \"GreenLed\":\"off\" }", "{ \"BlueLed\":\"off\" }"};
        for (int i = 0; i < 3; i++) {
            // Each click must publish exactly one message; a leftover would shift every later
            // command() result.
            activity.findViewById(switches[i]).performClick();
            assertEquals(on[i], command());
            assertEquals(R.drawable.bg_led_on, image(activity, leds[i]));
            activity.findViewById(switches[i]).performClick();
            assertEquals(off[i], command());
            assertEquals(R.drawable.bg_led_off, image(activity, leds[i]));
        }
    }

    @Test
    public void lampNeedsBrokerThenToggles() throws Exception {
        // Before any login, the lamp switch only shows a toast. The 300 ms poll confirms nothing
        // was published.
        start().findViewById(R.id.iv_switch_lamp1).performClick();
        assertEquals("请连接Broker", ShadowToast.getTextOfLatestToast());
        assertNull(received.poll(300, TimeUnit.MILLISECONDS));
        // connected() starts a second activity and replaces controller, so later lifecycle calls
        // act on this one.
        MainActivity activity = connected();
        navigate(activity, R.id.navigation_home);
        activity.findViewById(R.id.iv_switch_lamp1).performClick();
        assertEquals("{ \"Relay\":\"on\" }", command());
        assertEquals(R.drawable.bg_lamp_on, image(activity, R.id.iv_lamp1));
        assertEquals(R.drawable.bg_lamp_switch_on, image(activity, R.id.iv_switch_lamp1));
        activity.findViewById(R.id.iv_switch_lamp1).performClick();
        assertEquals("{ \"Relay\":\"off\" }", command());
        assertEquals(R.drawable.bg_lamp_off, image(activity, R.id.iv_lamp1));
        assertEquals(R.drawable.bg_lamp_switch_off, image(activity, R.id.iv_switch_lamp1));
    }

    @Test
    public void monitorRestoresStateWhenBack() throws Exception {
        MainActivity activity = monitoring();
        Fragment monitor = activity.getSupportFragmentManager().findFragmentById(R.id.fl_container);
        // Leaving the app twice: Android refuses a second unbind of a connection bound once.
        controller.pause().resume().pause().resume();
        // The Monitor fragment itself is the ServiceConnection here, so its count in the unbound
        // list is its number of unbinds.
        assertTrue(Collections.frequency(host.getUnboundServiceConnections(), monitor) <= 1);
        activity.findViewById(R.id.iv_switch_lamp1).performClick();
        String time = text(activity, R.id.tv_temp_time);
        int icon = image(activity, R.id.btn_temp);
        // Going to Mine and back rebuilds Monitor. Lamp state, readings, time and icon must all
        // come back from the static fields.
        navigate(activity, R.id.navigation_mine);
        navigate(activity, R.id.navigation_home);
        assertEquals(R.drawable.bg_lamp_on, image(activity, R.id.iv_lamp1));
        assertEquals("25℃", text(activity, R.id.tv_temp));
        assertEquals("60%", text(activity, R.id.tv_RH));
        assertEquals(time, text(activity, R.id.tv_temp_time));
        assertEquals(icon, image(activity, R.id.btn_temp));
    }
}
