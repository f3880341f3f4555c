package com.norsazo.mixit;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.norsazo.standin.AmxDeviceStandIn;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;

@RunWith(RobolectricTestRunner.class)
public class AmxPluginMeasurementTest {
    private final AmxDeviceStandIn device = new AmxDeviceStandIn("AA:BB:CC:DD:EE:FF");
    private Application app;
    private CordovaHost host;

    @Before
    public void setUp() throws Exception {
        app = BluetoothHost.start();
        host = new CordovaHost();
        device.advertise(app);
    }

    private PluginResult call(String action, String args) throws Exception {
        return host.await(host.exec("AmxPlugin", action, args), 5000);
    }

    @Test
    public void retrieveMeasurementRepliesTheMeasurementStoredWithTheItem() throws Exception {
        AmxDeviceStandIn.Item hood = device.addItem(0, "Hood", "Brand", "LB9A");
        hood.measurement = Readings.of(0.25f, 1_700_000_000, false);
        AmxDeviceStandIn.Item door = device.addItem(1, "Door", "Make", "C2");
        door.measurement = Readings.of(0.5f, 1_750_000_123, true);
        assertEquals("FFEEDDCCBBAA", call("connect", "[]").getStrMessage());

        for (AmxDeviceStandIn.Item item : new AmxDeviceStandIn.Item[]{hood, door}) {
            PluginResult reply = call("retrieveMeasurement", "[" + item.id + "]");
            assertEquals(reply.getStrMessage(), PluginResult.Status.OK.ordinal(), reply.getStatus());
            JSONObject measurement = new JSONObject(reply.getStrMessage());

            JSONArray reflection = measurement.getJSONArray("ReflectionData");
            assertEquals(6, reflection.length());
            for (int angle = 0; angle < 6; angle++) {
                JSONArray curve = reflection.getJSONObject(angle).getJSONArray("Curve");
                assertEquals(31, curve.length());
                for (int i = 0; i < 31; i++)
                    assertEquals(item.measurement.spectra[angle][i], (float) curve.getDouble(i), 0f);
            }
            JSONObject instrument = measurement.getJSONObject("InstrumentData");
            assertEquals("FFEEDDCCBBAA", instrument.getString("Name"));
            assertEquals(!item.measurement.contactFault, instrument.getBoolean("PanelContactOkay"));
            assertEquals(Instant.ofEpochSecond(item.measurement.createdSeconds), Instant.parse(measurement.getString("Date")));
            assertEquals(item.measurement.gloss, measurement.getJSONObject("GlossData").getInt("60"));
            assertEquals(item.measurement.fluorescence, measurement.getJSONObject("Tags").getInt("Fluorescence"));
        }
    }

    @Test
    public void retrieveMeasurementWithoutArgumentRepliesIncorrectUsage() throws Exception {
        call("connect", "[]");
        PluginResult reply = call("retrieveMeasurement", "[]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), reply.getStatus());
        assertEquals("Incorrect usage, provide workListItemId as argument", reply.getStrMessage());
    }
}
