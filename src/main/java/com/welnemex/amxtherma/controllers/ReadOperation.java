/*
 * Operation that asks for one characteristic of a device to be read.
 */
package com.welnemex.amxtherma.controllers;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

class ReadOperation extends Operation {
    private final String characteristicUUID;

    ReadOperation(BluetoothDevice device, String characteristicUUID) {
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

    /**
     * Gives the class, characteristic and address that OperationManager logs for each request and
     * completion.
     */
    @Override
    public String toString() {
        return "operation: " + getClass().getName()
                + " characteristic: " + characteristicUUID
                + " address: " + getBluetoothDevice().getAddress();
    }
}
