/*
 * Operation that carries a requested MTU size for a device; the size is not checked here.
 */
package com.welnemex.amxtherma.controllers;

import android.bluetooth.BluetoothDevice;

public class MtuOperation extends Operation {
    private final int mtuSize;

    MtuOperation(BluetoothDevice device, int mtuSize) {
        super(device);
        this.mtuSize = mtuSize;
    }

    public int getRequestedSize() {
        return this.mtuSize;
    }
}
