/*
 * Operation that asks for service discovery on a device; it carries only the device.
 */
package com.welnemex.amxtherma.controllers;

import android.bluetooth.BluetoothDevice;

class DiscoveryOperation extends Operation {
    DiscoveryOperation(BluetoothDevice device) {
        super(device);
    }
}
