/*
 * Operation that asks for notifications to be enabled on one characteristic of a device.
 */
package com.welnemex.amxtherma.controllers;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

public class EnablesNotificationsOperation extends Operation {
    private final String characteristicUUID;

    EnablesNotificationsOperation(BluetoothDevice device, String characteristicUUID) {
        super(device);
        this.characteristicUUID = characteristicUUID;
    }

    /**
     * Parses the stored string on every call and throws IllegalArgumentException if it is not a
     * valid UUID.
     */
    public UUID getCharacteristicUUID() {
        return UUID.fromString(characteristicUUID);
    }
}
