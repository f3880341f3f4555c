package com.welnemex.amxtherma.util;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

/**
 * Opens GATT connections over the LE transport, so dual-mode devices are not reached over BR/EDR.
 */
public class BleConnectionCompat {
    private final Context context;

    public BleConnectionCompat(Context context) {
        this.context = context;
    }

    /**
     * The returned gatt holds the same BluetoothDevice object that is passed in.
     */
    public BluetoothGatt connectGatt(BluetoothDevice device, boolean autoConnect, BluetoothGattCallback callback) {
        // TRANSPORT_LE needs API 23 or later. With autoConnect true the stack waits for the device
        // to appear instead of giving up after the direct-connect timeout.
        return device.connectGatt(context, autoConnect, callback, BluetoothDevice.TRANSPORT_LE);
    }
}
