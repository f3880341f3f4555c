/*
 * Drives the AMX SDK through its callbacks on behalf of AmxPlugin, sending each outcome back
 * through the plugin's respond or respondError. connect starts a chain: initialize, then
 * onInitialized stores the SDK and starts discovery, then onDeviceDiscovered connects, then
 * onConnectionStateChanged replies with the serial once the device is ready. The other operations
 * depend on the mSdk that this chain stores. mOperation records the request in flight, so the
 * shared onError and onWorklistDescriptors callbacks know what their result means. Uploading a
 * worklist first clears the device list, then creates items one at a time, with each
 * onWorklistDescriptors call during creation sending the next item.
 */
package com.norsazo.mixit;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.norsazo.amxframework.AMXConnectionManager;
import com.norsazo.amxframework.AMXDevice;
import com.norsazo.amxframework.AMXSDK;
import com.norsazo.amxframework.AMXWorklistItem;
import com.norsazo.amxframework.ConnectionState;
import com.norsazo.amxframework.IConnectionStateListener;
import com.norsazo.amxframework.IDiscoveryListener;
import com.norsazo.amxframework.IInitializeListener;
import com.norsazo.amxframework.IWorklistListener;
import com.norsazo.amxframework.error.AMXException;
import com.norsazo.amxframework.error.IErrorListener;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.List;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONObject;

class AmxProxy extends CordovaPlugin implements IInitializeListener,
        IConnectionStateListener, IDiscoveryListener, IErrorListener,
        IWorklistListener {

    /**
     * Scan timeout passed to discoverBluetoothDevices in onInitialized.
     */
    static final int DISCOVERY_TIMEOUT = 5000;

    /**
     * Only downloadWorklistItemDescriptors, deleteWorklist and createworklistItem change how a
     * callback behaves; the other values are recorded but never read.
     */
    enum AmxOperation {idle, initialize, discover, connect, disconnect,
        downloadWorklistItemDescriptors, downloadWorklistItem, deleteWorklist,
        createworklistItem}

    /**
     * Held weakly so the proxy does not keep the plugin or context alive; every reply path checks
     * for a cleared reference and then stays silent.
     */
    private WeakReference<AmxPlugin> mPlugin;
    private WeakReference<Context> mContext;
    private AMXSDK mSdk;
    private AmxOperation mOperation = AmxOperation.idle;
    /**
     * These hold the pending upload items and the index of the next one to send;
     * transferWorkListToDevice sets them and sendWorkListItem advances the index.
     */
    private WorkListItem[] mWorkListItems;
    private int mWorkListItemIndex;

    AmxProxy(AmxPlugin plugin, Context context)
    {
        mPlugin = new WeakReference<>(plugin);
        mContext = new WeakReference<>(context);
    }

    void connect()
    {
        Context context = mContext.get();

        // With the context gone, connect returns without any reply and the plugin call stays
        // pending.
        if (context == null)
            return;

        mOperation = AmxOperation.initialize;

        // this is passed for all three listener arguments, so the reply comes later through
        // onInitialized and the callbacks that follow it.
        AMXSDK.initialize(context, this, this, this);
    }

    void disconnect()
    {
        // OK is sent right away, even when no SDK was ever initialized.
        if (mSdk != null)
        {
            AMXConnectionManager connectionManager = mSdk.getConnectionManager();
            connectionManager.disconnect();
        }

        AmxPlugin p = mPlugin.get();

        if (p != null)
            p.respond("OK");
    }

    void transferWorkListFromDevice()
    {
        AmxPlugin p = mPlugin.get();

        if (p == null)
            return;

        try
        {
            if (mSdk == null)
            {
                p.respondError("AMXSDK not initialized");
                return;
            }

            AMXConnectionManager connectionManager = mSdk.getConnectionManager();
            AMXDevice amxDevice = connectionManager.getConnectedDevice();

            if (amxDevice == null)
            {
                p.respondError("Error: device not connected");
                return;
            }

            // Having a connected-device reference is not enough; the Bluetooth service must also
            // report STATE_CONNECTED for the underlying device.
            if (connectionManager.getService().getConnectionState(amxDevice.getBluetoothDevice()) != BluetoothProfile.STATE_CONNECTED)
            {
                p.respondError("Error: device not connected");
                return;
            }

            // This is set before the request so that onError can turn the SDK's code-270 error
            // into an empty list.
            mOperation = AmxOperation.downloadWorklistItemDescriptors;
            amxDevice.getWorklistDescriptors(this, this);
        }
        catch (Exception e)
        {
            p.respondError("Error in transferWorkListFromDevice: " + e.getLocalizedMessage());
        }
    }

    void transferWorkListToDevice(String items)
    {
        AmxPlugin p = mPlugin.get();

        if (p == null)
            return;

        // This expects mSdk from an earlier connect; the exception thrown otherwise reaches
        // AmxPlugin's catch and is reported as the usage error.
        AMXDevice amxdevice = mSdk.getConnectionManager().getConnectedDevice();

        if (amxdevice == null)
        {
            p.respondError("Error: device not connected");
            return;
        }

        // Gson returns null for empty input, which sendWorkListItem treats as nothing to send;
        // malformed JSON throws up to AmxPlugin's catch.
        mWorkListItems = decodeWorkListItems(items);
        mWorkListItemIndex = 0;
        // A code-270 error reported while clearing moves straight on to sendWorkListItem.
        mOperation = AmxOperation.deleteWorklist;
        amxdevice.clearWorklist(this);
    }

    void retrieveMeasurement(byte id)
    {
        AMXDevice device = mSdk.getConnectionManager().getConnectedDevice();

        if (device == null)
        {
            AmxPlugin p = mPlugin.get();

            if (p != null)
                p.respondError("Error: device not connected");

            return;
        }

        mOperation = AmxOperation.downloadWorklistItem;
        device.downloadWorklistItem(id, this, this);
    }

    @Override
    public void onInitialized(AMXSDK sdk)
    {
        // Every later operation reads the SDK handed back here through mSdk.
        mSdk = sdk;
        mOperation = AmxOperation.discover;
        AMXConnectionManager connectionManager = mSdk.getConnectionManager();
        connectionManager.discoverBluetoothDevices(this, DISCOVERY_TIMEOUT);
    }

    @Override
    public void onConnectionStateChanged(ConnectionState state)
    {
        // Other states are ignored; the connected device's serial completes the connect call.
        if (state == ConnectionState.DeviceReady)
        {
            AmxPlugin p = mPlugin.get();

            if (p != null)
            {
                AMXConnectionManager connectionManager = mSdk.getConnectionManager();
                AMXDevice device = connectionManager.getConnectedDevice();
                p.respond(device.getSerial());
            }
        }
    }

    @Override
    public void onDeviceDiscovered(AMXDevice amxDevice)
    {
        // Only the first device is reported: connect stops the scan and drops the discovery list.
        mOperation = AmxOperation.connect;
        AMXConnectionManager connectionManager = mSdk.getConnectionManager();
        connectionManager.connect(amxDevice);
    }

    @Override
    public void onDeviceDiscoveryCompleted(List<AMXDevice> list)
    {
        // A non-empty list sends nothing here, because the connect reply comes from
        // onConnectionStateChanged.
        if (list.size() == 0)
        {
            AmxPlugin p = mPlugin.get();

            if (p != null)
                p.respondError("No devices found");
        }
    }

    @Override
    public void onDeviceRssiUpdated(AMXDevice amxDevice)
    {
    }

    @Override
    public void onError(Exception e)
    {
        AmxPlugin p = mPlugin.get();

        if (p == null)
            return;

        // An AMXException with code 270 is answered with an empty JSON array while reading
        // descriptors and continues the upload while clearing; in any other operation it is
        // reported like any other error.
        if (isNoDataError(e))
        {
            switch (mOperation)
            {
                case downloadWorklistItemDescriptors:
                    p.respond("[]");
                    break;
                case deleteWorklist:
                    sendWorkListItem();
                    break;
                default:
                    p.respondError("Error: " + e.getLocalizedMessage());
                    break;
            }
        }
        else
            p.respondError("Error: " + e.getLocalizedMessage());
    }

    @Override
    public void onWorklistDescriptors(List<AMXWorklistItem> list)
    {
        Log.d("AmxProxy", "onWorklistDescriptors(" + list.size() + " items)");

        // While uploading, each call moves on to the next item instead of replying, so the chain
        // ends only when sendWorkListItem runs out of items.
        if (mOperation == AmxOperation.createworklistItem)
        {
            sendWorkListItem();
            return;
        }

        AmxPlugin p = mPlugin.get();

        if (p == null)
            return;

        // The JSON is built by hand; a length above 1 means an object is already appended, so
        // commas fall only between entries, as in "[{...},{...}]". An item that fails to encode is
        // logged and skipped.
        String json = "[";

        for (AMXWorklistItem wi : list)
        {
            try
            {
                JSONObject jobj = new JSONObject();
                jobj.put("identifier", wi.getIdentifier());
                jobj.put("name", wi.getName());
                // The labels are renamed to carmake and colorCode, the WorkListItem names that the
                // upload side reads.
                jobj.put("carmake", wi.getLabel1());
                jobj.put("colorCode", wi.getLabel2());
                jobj.put("order", wi.getOrder());
                jobj.put("hasMeasurement", wi.hasMeasurement());

                if (json.length() > 1)
                    json += ",";

                json += jobj.toString();
            }
            catch (Exception e)
            {
                Log.d("AmxProxy", "Unable to encode worklist item. " + e.getLocalizedMessage());
            }
        }

        json += "]";

        Log.d("AmxProxy", "onWorklistDescriptors: " + json);
        p.respond(json);
    }

    @Override
    public void onWorklistItem(AMXWorklistItem workListItem)
    {
        AmxPlugin p = mPlugin.get();

        if (p == null)
            return;

        if (!workListItem.hasMeasurement())
            p.respondError("Error: Could not retrieve measurement from device");
        else
        {
            AMXDevice device = mSdk.getConnectionManager().getConnectedDevice();

            if (device == null)
                p.respondError("Error: Device disconnected unexpectedly");
            else
                p.respond(workListItem.getMeasurement().getSerializedMeasurement());
        }
    }

    private boolean isNoDataError(Exception error)
    {
        // Only an AMXException qualifies; a DeviceDiscoveryFailedException carrying the same code
        // does not.
        return (error instanceof AMXException) && ((AMXException) error).getErrorCode() == 270;
    }

    private void sendWorkListItem()
    {
        AmxPlugin p = mPlugin.get();

        if (p == null)
            return;

        // Null or used-up items end the upload with OK. For example, with 2 items the index runs
        // 0, 1, then 2, which equals the length, so the third call replies.
        if ((mWorkListItems == null) || (mWorkListItems.length <= mWorkListItemIndex))
            p.respond("OK");
        else
        {
            AMXDevice device = mSdk.getConnectionManager().getConnectedDevice();

            if (device == null)
            {
                p.respondError("Error: device not connected");
                return;
            }

            // The post-increment takes the current item and moves the index; identifier and order
            // from the input are not passed to the device.
            WorkListItem wi = mWorkListItems[mWorkListItemIndex++];
            mOperation = AmxOperation.createworklistItem;
            device.createWorklistItem(wi.name, wi.carmake, wi.colorCode, this, this);
        }
    }

    private WorkListItem[] decodeWorkListItems(String items)
    {
        return new Gson().fromJson(items, WorkListItem[].class);
    }

}
