/*
 * Wraps a raw error payload from a device and sorts its first byte into two groups: bytes 1 to 3,
 * or bytes 4 and 8. Any other code answers false to both checks.
 */
package com.welnemex.amxtherma.events;

import android.bluetooth.BluetoothDevice;

import com.welnemex.amxtherma.events.bluetooth.BluetoothBusEvent;

@SuppressWarnings("WeakerAccess")
public class BluetoothErrorCodeEvent extends BluetoothBusEvent {
    private final byte[] data;

    public BluetoothErrorCodeEvent(BluetoothDevice bluetoothDevice, byte[] data) {
        super(bluetoothDevice);
        this.data = data;
    }

    public boolean isCalibrationOrBatchingMissing() {
        // The payload must hold at least one byte, because an empty array throws
        // ArrayIndexOutOfBoundsException here.
        final byte b = data[0];
        return b == 1 || b == 2 || b == 3;
    }

    public boolean isScanError() {
        final byte b = data[0];
        return b == 4 || b == 8;
    }

    public byte[] getData() { return data; }
}
