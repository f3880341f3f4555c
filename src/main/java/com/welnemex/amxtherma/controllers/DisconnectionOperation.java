/*
 * Operation that asks for a device to be disconnected; it carries only the device.
 */
package com.welnemex.amxtherma.controllers;

import android.bluetooth.BluetoothDevice;

class DisconnectionOperation extends Operation {
    DisconnectionOperation(BluetoothDevice device) {
        super(device);
    }
}
