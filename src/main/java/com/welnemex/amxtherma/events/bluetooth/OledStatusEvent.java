/*
 * Carries an on/off OLED flag for one device, stored as given and read back through isOn.
 */
package com.welnemex.amxtherma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Status of the oled of the thermmw
 */
public class OledStatusEvent extends BluetoothBusEvent {

    private final boolean isOn;

    public OledStatusEvent(BluetoothDevice bluetoothDevice, boolean isOn) {
        super(bluetoothDevice);
        this.isOn = isOn;
    }

    public boolean isOn() {return isOn;}
}
