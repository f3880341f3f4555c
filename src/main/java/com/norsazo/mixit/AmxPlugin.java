/*
 * Cordova entry point that handles one JavaScript call at a time. execute stores the action,
 * arguments and callback, asks for both Bluetooth permissions if either is missing, asks the user
 * to enable Bluetooth if the adapter is off, and only then dispatches the stored action to a
 * lazily created AmxProxy. The permission and activity-result callbacks resume this chain where it
 * paused. Every reply goes through respond or respondError, which send one result and clear the
 * stored call, so any later reply for the same call is dropped.
 */
package com.norsazo.mixit;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class AmxPlugin extends CordovaPlugin {

    /**
     * Identifies the result of the enable-Bluetooth prompt in onActivityResult.
     */
    public static final int BLUETOOTH_REQ_CODE = 10;
    public static final String BLUETOOTH_CONNECT = "android.permission.BLUETOOTH_CONNECT";
    public static final String BLUETOOTH_SCAN = "android.permission.BLUETOOTH_SCAN";

    private String mAction;
    private JSONArray mArgs;
    private CallbackContext mCallbackContext;
    private AmxProxy mProxy;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // Results for other request codes pass through without touching the pending call.
        if (requestCode == BLUETOOTH_REQ_CODE)
        {
            // Cancelling the prompt fails the call; any other result runs the action without
            // checking the adapter again.
            if (resultCode == Activity.RESULT_CANCELED)
                respondError("Bluetooth is disabled");
            else
                executeAction();
        }
    }

    /**
     * The request code is not compared here; execute always asks with code 0.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // One denied entry fails the whole call, while an empty result array falls through to the
        // Bluetooth check.
        for (int result : grantResults)
            if (result != PackageManager.PERMISSION_GRANTED)
            {
                respondError("Bluetooth permissions denied");
                return;
            }

        checkBluetooth();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
    {
        // These are kept in fields because the permission and enable steps resume the call from
        // callbacks; a new call replaces one that is still pending.
        mAction = action;
        mArgs = args;
        mCallbackContext = callbackContext;

        // Asking for permission leaves the call waiting until onRequestPermissionResult.
        if (!cordova.hasPermission(BLUETOOTH_CONNECT) || !cordova.hasPermission(BLUETOOTH_SCAN))
            cordova.requestPermissions(this, 0, new String[]{BLUETOOTH_CONNECT, BLUETOOTH_SCAN});
        else
            checkBluetooth();

        // Reports the action as accepted; the reply, an error for an unknown action, comes later
        // through the stored callback.
        return true;
    }

    /**
     * Does nothing once the call has been answered, which is what drops duplicate or late replies.
     */
    void respond(String message)
    {
        if (mCallbackContext == null)
            return;

        mCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, message));

        // Clear so that they are ready for new requests
        mAction = null;
        mCallbackContext = null;
    }

    void respondError(String message)
    {
        if (mCallbackContext == null)
            return;

        mCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));

        // Clear so that they are ready for new requests
        mAction = null;
        mCallbackContext = null;
    }

    private void checkBluetooth()
    {
        BluetoothManager bm = (BluetoothManager) cordova.getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter ba = bm.getAdapter();

        // A missing adapter is handled like a disabled one and also triggers the enable prompt.
        if ((ba == null) || !ba.isEnabled())
            cordova.startActivityForResult(this, new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), BLUETOOTH_REQ_CODE);
        else
            executeAction();
    }

    private void executeAction()
    {
        // The proxy is created once and reused, so the SDK state from an earlier connect serves
        // later actions.
        if (mProxy == null)
            mProxy = new AmxProxy(this, cordova.getContext());

        switch (mAction)
        {
            case "connect":
                try
                {
                    // This only starts the SDK chain; the reply arrives later from AmxProxy
                    // callbacks.
                    mProxy.connect();
                }
                catch (Exception e)
                {
                    respondError("Connect exception: " + e.getMessage());
                }
                break;

            case "disconnect":
                mProxy.disconnect();
                break;

            case "transferWorkListFromDevice":
                try
                {
                    mProxy.transferWorkListFromDevice();
                }
                catch (Exception e)
                {
                    respondError("TransferWorkListFromDevice exception: " + e.getMessage());
                }
                break;

            case "transferWorkListToDevice":
                try
                {
                    // The first argument must be a JSON array string of items; a missing argument
                    // and any failure inside the transfer both give this same usage error.
                    String items = mArgs.getString(0);
                    mProxy.transferWorkListToDevice(items);
                }
                catch (Exception e)
                {
                    respondError("Incorrect usage, provide worklist items as json string as argument");
                }
                break;

            case "retrieveMeasurement":
                try
                {
                    // The cast keeps only the low 8 bits, so 300 becomes 44 and 200 becomes -56.
                    byte id = (byte) mArgs.getInt(0);
                    mProxy.retrieveMeasurement(id);
                }
                catch (Exception e)
                {
                    respondError("Incorrect usage, provide workListItemId as argument");
                }
                break;

            default:
                respondError("Unknown action: " + mAction);
                break;
        }
    }

}
