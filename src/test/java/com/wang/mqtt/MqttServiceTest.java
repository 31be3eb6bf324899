/*
 * Calls receiveMessage directly on an MqttService built without a broker, binding or lifecycle.
 * Each call returns a two-element array: temperature with ℃ and humidity with %, or the literal
 * "keepOldValue" in a slot whose value was not taken.
 */
package com.wang.mqtt;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How the board's message becomes the Monitor screen's readings. */
@RunWith(RobolectricTestRunner.class)
public class MqttServiceTest {

    @Test
    public void receiveMessageTakesTemperatureAndHumidityOrKeepsOld() {
        MqttService service = new MqttService();
        String keep = "keepOldValue";
        assertArrayEquals(new String[]{"25℃", "60%"}, service.receiveMessage("{\"Temperature\":\"25\",\"Humidity\":\"60\"}"));
        assertArrayEquals(new String[]{"25℃", "60%"}, service.receiveMessage("{ \"Temperature\" : \"25\" , \"Humidity\" : \"60\" }"));
        // Cases in order: a wrong temperature key keeps only the temperature, a missing humidity
        // keeps both, malformed JSON keeps both, and an empty temperature value still lets the
        // humidity through.
        assertArrayEquals(new String[]{keep, "60%"}, service.receiveMessage("{\"Temp\":\"25\",\"Humidity\":\"60\"}"));
        assertArrayEquals(new String[]{keep, keep}, service.receiveMessage("{\"Temperature\":\"25\"}"));
        assertArrayEquals(new String[]{keep, keep}, service.receiveMessage("{"));
        assertArrayEquals(new String[]{keep, "60%"}, service.receiveMessage("{\"Temperature\":,\"Humidity\":\"60\"}"));
    }
}
