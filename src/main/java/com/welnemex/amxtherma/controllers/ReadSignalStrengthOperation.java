/*
 * Operation that asks for a device's signal strength; it carries only the device.
 */
package com.welnemex.amxtherma.controllers;

import android.bluetooth.BluetoothDevice;

class ReadSignalStrengthOperation extends Operation {
    ReadSignalStrengthOperation(BluetoothDevice device) {
        super(device);
    }
}
