/*
 * Operation that asks for a new connection priority on a device; the value is stored as given and
 * not checked here.
 */
package com.welnemex.amxtherma.controllers;

import android.bluetooth.BluetoothDevice;

public class ConnectionPriorityChangeOperation extends Operation {
    private final int connectionPriority;

    ConnectionPriorityChangeOperation(BluetoothDevice device, int connectionPriority) {
        super(device);
        this.connectionPriority = connectionPriority;
    }

    public int getConnectionPriority() {
        return connectionPriority;
    }
}
