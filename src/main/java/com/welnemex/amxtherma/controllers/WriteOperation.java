/*
 * Operation that asks for a byte array to be written to one characteristic of a device.
 */
package com.welnemex.amxtherma.controllers;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

class WriteOperation extends Operation {
    private final byte[] bytes;
    private final String characteristicUUID;

    WriteOperation(BluetoothDevice device, String characteristicUUID, byte[] value) {
        super(device);
        this.bytes = value;
        this.characteristicUUID = characteristicUUID;
    }

    public UUID getCharacteristicUUID() {
        return UUID.fromString(characteristicUUID);
    }

    /**
     * Returns the same array the constructor received, with no copy, so changes to it show up
     * here.
     */
    public byte[] getBytes() {
        return bytes;
    }
}
