/*
 * Checks the BroadcastAddress Cordova plugin through the host. getAddresses must reply a JSON
 * array equal to one built here from the JVM's own network interfaces, and an unknown action must
 * get Cordova's invalid-action status.
 */
package com.norsazo.mixit.plugins.cordova;

import static org.junit.Assert.assertEquals;

import com.norsazo.mixit.CordovaHost;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BroadcastAddressPluginTest {

    @Test
    public void getAddressesRepliesTheBroadcastOfEachNonLoopbackInterface() throws Exception {
        JSONArray expected = new JSONArray();
        // Loopback interfaces are skipped, and so are addresses with no broadcast, such as IPv6
        // ones; the expected list keeps enumeration order.
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
            if (!ni.isLoopback())
                for (InterfaceAddress address : ni.getInterfaceAddresses())
                    if (address.getBroadcast() != null)
                        expected.put(address.getBroadcast().getHostAddress());

        CordovaHost host = new CordovaHost();
        PluginResult reply = host.await(host.exec("BroadcastAddress", "getAddresses", "[]"), 5000);

        assertEquals(PluginResult.Status.OK.ordinal(), reply.getStatus());
        // Compared as text, so the order of addresses must match as well.
        assertEquals(expected.toString(), reply.getMessage());
    }

    @Test
    public void anUnknownActionGetsCordovasInvalidActionError() throws Exception {
        CordovaHost host = new CordovaHost();
        PluginResult reply = host.await(host.exec("BroadcastAddress", "getNetmasks", "[]"), 5000);

        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), reply.getStatus());
    }
}
