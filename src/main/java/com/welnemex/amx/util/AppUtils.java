/*
 * Static helpers that let an activity check and set up Bluetooth before scanning: they pull a
 * device from an extras bundle, format bytes as hex text, check hardware and permissions, and ask
 * the user to turn the adapter on. Both enforce methods return false whenever they had to show a
 * dialog or launch a system request. The caller must then wait for the user's answer, which
 * arrives as permission request code 1000 or activity result REQUEST_ENABLE_BT.
 */
package com.welnemex.amx.util;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.welnemex.amxtherma.controllers.BluetoothLeService;

public class AppUtils {

    public static BluetoothDevice getBluetoothDevice(Bundle b) {
        return b.getParcelable(BluetoothDevice.EXTRA_DEVICE);
    }

    /**
     * Each byte is written as unpadded uppercase hex, and negative bytes print as their unsigned
     * value, so {1, -1, 10} gives "[ 1, FF, A]" and an empty array gives "[ ]".
     */
    public static String toDeepString(byte[] bytes) {
        StringBuilder builder=new StringBuilder("[ ");
        int i=0;
        for(byte value:bytes) {
            builder.append(String.format("%X", value));
            i++;
            // The counter keeps the separator off the last element.
            if(i<bytes.length) builder.append(", ");
        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * Request code for the enable-Bluetooth system activity; the result comes back to the
     * activity's onActivityResult under this value.
     */
    public static final int REQUEST_ENABLE_BT=10;
    public static boolean enforceBluetoothCompatibility(FragmentActivity activity) {
        if(!BluetoothLeService.hasBluetoothHardware(activity.getApplicationContext())) {
            new MaterialDialog.Builder(activity).title("Bluetooth Compatibility")
                    .content("Your device is not capable of bluetooth.").positiveText(android.R.string.ok).
                    show();
            return false;
        } else {
            final String perms[]={Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            int coarseLocation=activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            int fineLocation=activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            // Because && binds tighter than ||, scanning is allowed when BLUETOOTH_SCAN alone is
            // granted, or when both location permissions are granted.
            if(activity.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_SCAN)==PackageManager.PERMISSION_GRANTED||coarseLocation==PackageManager.PERMISSION_GRANTED&&fineLocation==PackageManager.PERMISSION_GRANTED)
                return true;
            else new MaterialDialog.Builder(activity).title("Permissions Request").content("For this app to scan for nearby bluetooth devices,  Android requires you to give color muse permission to your location.").positiveText(android.R.string.ok).onPositive((dialog, which) -> ActivityCompat.requestPermissions(activity, perms, 1000))
            .show();
        }
        // Reached after the permission dialog is shown; the request itself happens later, only if
        // the user taps OK.
        return false;
    }

    public static boolean enforceBluetoothOn(FragmentActivity activity) {
        final BluetoothManager bluetoothManager =(BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        if(bluetoothManager!=null&&bluetoothManager.getAdapter()!=null&&
                !bluetoothManager.getAdapter().isEnabled()) {
            Intent enableBtIntent=new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The answer comes back asynchronously, so false tells the caller Bluetooth is not on
            // yet.
            activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            return false;
        } else return true;
    }
}
