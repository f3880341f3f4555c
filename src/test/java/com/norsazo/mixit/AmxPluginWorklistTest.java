/*
 * Tests the AmxPlugin worklist actions against an AmxDeviceStandIn that advertises before each
 * test: reading the worklist from the device, replacing it, and retrieving the measurement stored
 * with an item. Each call goes through the Cordova host and waits up to 5000 ms for its reply; ok
 * and error assert the status and return the message. describe flattens replied JSON items into
 * comparable strings, and names reads what the device itself holds, so the checks cover both the
 * reply and the device side.
 */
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
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AmxPluginWorklistTest {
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

    private String ok(String action, String args) throws Exception {
        PluginResult reply = call(action, args);
        // The message is used as the assertion text, so a failed action shows its error reply.
        assertEquals(reply.getStrMessage(), PluginResult.Status.OK.ordinal(), reply.getStatus());
        return reply.getStrMessage();
    }

    private String error(String action, String args) throws Exception {
        PluginResult reply = call(action, args);
        assertEquals(PluginResult.Status.ERROR.ordinal(), reply.getStatus());
        return reply.getStrMessage();
    }

    private static List<String> describe(JSONArray items) throws Exception {
        List<String> described = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.getJSONObject(i);
            // One string per item with identifier, name, carmake, colorCode, order and
            // hasMeasurement, e.g. "2 Door Make C2 1 false".
            described.add(o.getInt("identifier") + " " + o.getString("name") + " " + o.getString("carmake") + " "
                    + o.getString("colorCode") + " " + o.getInt("order") + " " + o.getBoolean("hasMeasurement"));
        }
        return described;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (AmxDeviceStandIn.Item item : device.worklist)
            names.add(item.name + " " + item.label1 + " " + item.label2);
        return names;
    }

    @Test
    public void fromDeviceRepliesEachItemInDisplayOrder() throws Exception {
        // addItem's first argument becomes the order while identifiers follow insertion, so Hood
        // is identifier 1 with order 2 and Door is identifier 2 with order 1; the reply must list
        // Door first.
        device.addItem(2, "Hood", "Brand", "LB9A").measurement = new AmxDeviceStandIn.Reading();
        device.addItem(1, "Door", "Make", "C2");
        ok("connect", "[]");

        JSONArray items = new JSONArray(ok("transferWorkListFromDevice", "[]"));

        assertEquals(List.of("2 Door Make C2 1 false", "1 Hood Brand LB9A 2 true"), describe(items));
    }

    @Test
    public void fromAnEmptyDeviceRepliesAnEmptyArray() throws Exception {
        ok("connect", "[]");
        assertEquals("[]", ok("transferWorkListFromDevice", "[]"));
    }

    @Test
    public void fromDeviceBeforeConnectRepliesNotInitialized() throws Exception {
        // Without a prior connect the action replies this error.
        assertEquals("AMXSDK not initialized", error("transferWorkListFromDevice", "[]"));
    }

    @Test
    public void toDeviceReplacesTheDeviceWorklist() throws Exception {
        device.addItem(0, "Old", "Item", "X");
        ok("connect", "[]");
        String items = "[{\"name\":\"Door\",\"carmake\":\"Brand\",\"colorCode\":\"LB9A\"},"
                + "{\"name\":\"Hood\",\"carmake\":\"Make\",\"colorCode\":\"C2\"}]";

        // The worklist travels as one JSON string inside the argument array, hence the wrapping
        // JSONArray.
        assertEquals("OK", ok("transferWorkListToDevice", new JSONArray().put(items).toString()));

        assertEquals(List.of("Door Brand LB9A", "Hood Make C2"), names());
        JSONArray readBack = new JSONArray(ok("transferWorkListFromDevice", "[]"));
        // Written items get identifiers from 1 and orders from 0 in array order, and the old item
        // is gone.
        assertEquals(List.of("1 Door Brand LB9A 0 false", "2 Hood Make C2 1 false"), describe(readBack));
    }

    @Test
    public void toDeviceWithAnEmptyArrayLeavesTheDeviceEmpty() throws Exception {
        device.addItem(0, "Old", "Item", "X");
        ok("connect", "[]");

        // The argument carries an empty worklist as a string, which must clear the device.
        assertEquals("OK", ok("transferWorkListToDevice", "[\"[]\"]"));
        assertEquals(List.of(), names());
    }

    @Test
    public void toDeviceWithoutArgumentRepliesIncorrectUsage() throws Exception {
        ok("connect", "[]");
        assertEquals("Incorrect usage, provide worklist items as json string as argument", error("transferWorkListToDevice", "[]"));
    }

    @Test
    public void aDeviceLetGoAtDisconnectNoLongerHandlesReplies() throws Exception {
        ok("connect", "[]");
        // The first connection exchanges worklist replies before disconnect; the write over the
        // new connection must still store all three items in order.
        ok("transferWorkListFromDevice", "[]");
        ok("disconnect", "[]");
        ok("connect", "[]");
        String items = "[{\"name\":\"A\",\"carmake\":\"a\",\"colorCode\":\"1\"},{\"name\":\"B\",\"carmake\":\"b\",\"colorCode\":\"2\"},"
                + "{\"name\":\"C\",\"carmake\":\"c\",\"colorCode\":\"3\"}]";

        assertEquals("OK", ok("transferWorkListToDevice", new JSONArray().put(items).toString()));

        assertEquals(List.of("A a 1", "B b 2", "C c 3"), names());
    }

    @Test
    public void retrieveMeasurementRepliesTheMeasurementStoredWithTheItem() throws Exception {
        AmxDeviceStandIn.Item hood = device.addItem(0, "Hood", "Brand", "LB9A");
        // Each item gets its own base, creation second and contact flag, so every retrieved field
        // can be told apart per item.
        hood.measurement = Readings.of(0.25f, 1_700_000_000, false);
        AmxDeviceStandIn.Item door = device.addItem(1, "Door", "Make", "C2");
        door.measurement = Readings.of(0.5f, 1_750_000_123, true);
        assertEquals("FFEEDDCCBBAA", ok("connect", "[]"));

        for (AmxDeviceStandIn.Item item : new AmxDeviceStandIn.Item[]{hood, door}) {
            // The argument is the item's id on the device.
            JSONObject measurement = new JSONObject(ok("retrieveMeasurement", "[" + item.id + "]"));

            JSONArray reflection = measurement.getJSONArray("ReflectionData");
            // Six angles of 31 spectral values each, compared exactly as floats.
            assertEquals(6, reflection.length());
            for (int angle = 0; angle < 6; angle++) {
                JSONArray curve = reflection.getJSONObject(angle).getJSONArray("Curve");
                assertEquals(31, curve.length());
                for (int i = 0; i < 31; i++)
                    assertEquals(item.measurement.spectra[angle][i], (float) curve.getDouble(i), 0f);
            }
            JSONObject instrument = measurement.getJSONObject("InstrumentData");
            assertEquals("FFEEDDCCBBAA", instrument.getString("Name"));
            // PanelContactOkay is the inverse of the stored contact fault.
            assertEquals(!item.measurement.contactFault, instrument.getBoolean("PanelContactOkay"));
            // Date must parse as an ISO instant equal to the stored creation second.
            assertEquals(Instant.ofEpochSecond(item.measurement.createdSeconds), Instant.parse(measurement.getString("Date")));
            // From Readings.of, base 0.25 gives gloss 25 and fluorescence 2, and base 0.5 gives 50
            // and 5.
            assertEquals(item.measurement.gloss, measurement.getJSONObject("GlossData").getInt("60"));
            assertEquals(item.measurement.fluorescence, measurement.getJSONObject("Tags").getInt("Fluorescence"));
        }
    }

    @Test
    public void retrieveMeasurementWithoutArgumentRepliesIncorrectUsage() throws Exception {
        ok("connect", "[]");
        assertEquals("Incorrect usage, provide workListItemId as argument", error("retrieveMeasurement", "[]"));
    }
}
