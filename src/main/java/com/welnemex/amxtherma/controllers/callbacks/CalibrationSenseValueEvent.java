/*
 * Decodes a byte payload into float sense values, one per big-endian unsigned 16-bit pair, and
 * keeps the device that sent it.
 */
package com.welnemex.amxtherma.controllers.callbacks;

import android.bluetooth.BluetoothDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CalibrationSenseValueEvent {
    private final BluetoothDevice bluetoothDevice;
    private final float[] senseValues;

    public CalibrationSenseValueEvent(BluetoothDevice bluetoothDevice, byte[] bytes) {
        this.bluetoothDevice = bluetoothDevice;
        ByteBuffer byteBuffer =
                ByteBuffer.wrap(bytes, 0, bytes.length).order(ByteOrder.BIG_ENDIAN);
        senseValues = new float[bytes.length / 2];

        for (int i = 0; i < senseValues.length; i++) {
            // getChar reads unsigned 16 bits, so 0x0000 gives 0.2 and 0xFFFF gives 1.2; an odd
            // trailing byte is never read.
            senseValues[i] = byteBuffer.getChar() / 65535.0f + 0.2f;
        }
    }

    public float[] getSenseValues() {
        return senseValues;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }
}
