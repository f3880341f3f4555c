/*
 * Reads the unit letter from the first payload byte, and only an uppercase 'C' counts as Celsius,
 * while a lowercase 'c' answers false.
 */
package com.welnemex.amxtherma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

public class TemperatureScaleReadingEvent extends BluetoothBusEvent {
    public TemperatureScaleReadingEvent(BluetoothDevice bluetoothDevice, byte[] data) {
        super(bluetoothDevice);
        mUnits = (char) data[0];
    }

    public boolean isCelsius() {
        return mUnits == 'C';
    }

    private final char mUnits;
}
