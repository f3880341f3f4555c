package com.welnemex.amxtherma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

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
        return "c5164e64-d7e3-4caf-96ff-2cdfdedba6b6".equals(uuid);
    }

    public boolean isThermaButton() {
        return "dffa1ad2-4c57-4bb7-b015-c3a388d98cc7".equals(uuid);
    }

    public boolean isColorMuseButton() {
        return "4229bdb5-8b55-4c6f-9216-d71ab06f246a".equals(uuid);
    }
}
