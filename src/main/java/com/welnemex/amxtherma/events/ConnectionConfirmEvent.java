/*
 * Carries the device type reported when a connection is confirmed, as an int passed in by the
 * publisher and returned unchanged alongside the device held by the base event.
 */
package com.welnemex.amxtherma.events;

import android.bluetooth.BluetoothDevice;

import com.welnemex.amxtherma.events.bluetooth.BluetoothBusEvent;

/**
 * Called when connection is confirmed
 */
public class ConnectionConfirmEvent extends BluetoothBusEvent {

    private final int variableDeviceType;

    public ConnectionConfirmEvent(BluetoothDevice bluetoothDevice, int variableDeviceType) {
        super(bluetoothDevice);
        this.variableDeviceType = variableDeviceType;
    }

    public int getVariableDeviceType() {return variableDeviceType; }
}
