/*
 * Answers the Cordova action "getAddresses" with a JSON array of broadcast addresses from every
 * non-loopback network interface. execute dispatches the action and getAddresses moves the
 * interface scan onto Cordova's thread pool. From there getBroadcast's list is sent back as an OK
 * result, or an error message if anything throws.
 */
package com.norsazo.mixit.plugins.cordova;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class BroadcastAddressPlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
    {
        if (action.equals("getAddresses"))
        {
            getAddresses(callbackContext);
            return true;
        }
        // Returning false tells Cordova that the action is not handled by this plugin.
        return false;
    }

    private void getAddresses(final CallbackContext callbackContext) throws JSONException
    {
        cordova.getThreadPool().execute(new Runnable()
        {
            public void run()
            {
                try
                {
                    ArrayList<String> broadcast = getBroadcast();
                    PluginResult pr = new PluginResult(PluginResult.Status.OK, new JSONArray(broadcast));
                    callbackContext.sendPluginResult(pr);
                }
                catch(Exception e)
                {
                    // Any exception from the interface scan or from building the JSON array ends
                    // here, so the caller gets this error instead of an OK result.
                    callbackContext.error("JSON Exception; cannot get broadcast address(es).");
                }
            }
        });
    }

    private ArrayList<String> getBroadcast() throws SocketException
    {
        // This sets a process-wide system property before the interfaces are enumerated.
        System.setProperty("java.net.preferIPv4Stack", "true");

        ArrayList<String> listOfBroadcasts = new ArrayList<String>();

        Enumeration<NetworkInterface> niEnum = NetworkInterface.getNetworkInterfaces();

        while(niEnum.hasMoreElements())
        {
            NetworkInterface ni = niEnum.nextElement();
            if (!ni.isLoopback())
            {
                for (InterfaceAddress interfaceAddress : ni.getInterfaceAddresses())
                {
                    // getBroadcast returns null for IPv6 addresses and for interfaces without a
                    // broadcast address, so those entries are skipped.
                    InetAddress bBroadcastAddress = interfaceAddress.getBroadcast();
                    if (null != bBroadcastAddress)
                    {
                        listOfBroadcasts.add(bBroadcastAddress.toString().substring(1));
                    }
                }
            }
        }

        return listOfBroadcasts;
    }
}
