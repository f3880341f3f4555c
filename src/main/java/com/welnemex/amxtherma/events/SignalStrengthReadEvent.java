/*
 * Pairs a Bluetooth device with one RSSI reading, stored as given with no scaling or range check
 * and read back through getRssi.
 */
package com.welnemex.amxtherma.events;

import android.bluetooth.BluetoothDevice;

import com.welnemex.amxtherma.events.bluetooth.BluetoothBusEvent;

/**
 * Signal strength of the mobile bluetooth device
 */
public class SignalStrengthReadEvent extends BluetoothBusEvent {

    private final int rssi;

    public SignalStrengthReadEvent(BluetoothDevice bluetoothDevice, int rssi) {
        super(bluetoothDevice);
        this.rssi = rssi;
    }

    public int getRssi() {return rssi;}
}
