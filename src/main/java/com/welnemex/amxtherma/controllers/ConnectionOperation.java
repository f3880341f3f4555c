/*
 * Operation that asks for a device to be connected and carries a Context along with it for the
 * code that performs it.
 */
package com.welnemex.amxtherma.controllers;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

public class ConnectionOperation extends Operation {
    private final Context appContext;

    ConnectionOperation(BluetoothDevice device, Context appContext) {
        super(device);
        this.appContext = appContext;
    }

    public Context getAppContext() {
        return appContext;
    }
}
