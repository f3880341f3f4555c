package com.welnemex.amxtherma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.amxtherma.controllers.BluetoothLeService.Characteristics;

/**
 * Emitted when a button on the mobile device is pressed and the mobile device can track button
 * presses.
 */
public class ButtonPressedEvent extends BluetoothBusEvent {
    private final String uuid;

    public ButtonPressedEvent(BluetoothDevice bluetoothDevice, String uid) {
        super(bluetoothDevice);
        uuid = uid;
    }

    /**
     * Each check compares against a fixed characteristic UUID; a null uuid matches none of them.
     */
    public boolean isThermocoupleButton() {
        return Characteristics.TEMPERATURE_PROBE.equals(uuid);
    }

    public boolean isThermaButton() {
        return Characteristics.TEMPERATURE.equals(uuid);
    }

    public boolean isColorMuseButton() {
        return Characteristics.BUTTON.equals(uuid);
    }
}
