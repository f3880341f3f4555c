/*
 * Records one write to an OTA characteristic for bus subscribers: the characteristic UUID, the
 * bytes written and the status, while the device is held by the BluetoothBusEvent superclass.
 */
package com.welnemex.amxtherma.events.ota;

import android.bluetooth.BluetoothDevice;

import com.welnemex.amxtherma.events.bluetooth.BluetoothBusEvent;

/**
 * Posted for each write to an OTA characteristic, whatever its status.
 */
public class OtaCharacteristicWriteEvent extends BluetoothBusEvent {
    private final String uuid;
    private final byte[] value;
    private final int status;

    public OtaCharacteristicWriteEvent(String uuid, byte[] value, int status, BluetoothDevice device) {
        super(device);
        this.uuid = uuid;
        // The array is kept by reference, not copied.
        this.value = value;
        this.status = status;
    }

    public String getUuid() { return uuid; }
    public byte[] getValue() { return value; }
    public int getStatus() { return status; }
}
