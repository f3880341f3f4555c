/*
 * Base for queued Bluetooth requests; OperationManager uses the device to find the controller that
 * performs each one.
 */
package com.welnemex.amxtherma.controllers;

import android.bluetooth.BluetoothDevice;

abstract class Operation {
    private final BluetoothDevice bluetoothDevice;

    Operation(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }
}
