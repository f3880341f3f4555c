/*
 * Decodes one or two byte payloads into arrays of normalized sensor readings, dividing each
 * big-endian unsigned 16-bit value by 65535 so it falls in 0–1. The single-payload constructor
 * leaves the UV array null, so callers of getUvSenseValues must handle null.
 */
package com.welnemex.amxtherma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/*
 * Used for spectral sample collection from the ColorMuse or ColorMuse2.
 */
public class SpectralScanEvent extends BluetoothBusEvent {
    private final float[] senseValues;

    private final float[] uvSenseValues;

    public SpectralScanEvent(byte[] data, BluetoothDevice bluetoothDevice) {
        super(bluetoothDevice);
        ByteBuffer charBuffer = ByteBuffer.wrap(data, 0, data.length).order(ByteOrder.BIG_ENDIAN);

        // Makes one float per pair of bytes and drops an odd trailing byte, so 7 bytes give 3
        // values. A value of 0xFFFF gives 1.0 and 0x8000 gives about 0.50001.
        senseValues = new float[data.length/2];
        for (int i = 0; i < senseValues.length; i ++) {
            int value = charBuffer.getChar();
            senseValues[i] = value / 65535f;
        }

        uvSenseValues = null;
    }

    public SpectralScanEvent(byte[] uvData, byte[] senseData, BluetoothDevice bluetoothDevice) {
        super(bluetoothDevice);
        // Decodes senseData and uvData by the same rule into separate arrays, and uvData comes
        // first in the argument order.
        ByteBuffer charBuffer = ByteBuffer.wrap(senseData, 0, senseData.length).order(ByteOrder.BIG_ENDIAN);

        senseValues = new float[senseData.length/2];
        for (int i = 0; i < senseValues.length; i ++) {
            int value = charBuffer.getChar();
            senseValues[i] = value / 65535f;
        }

        charBuffer = ByteBuffer.wrap(uvData, 0, uvData.length).order(ByteOrder.BIG_ENDIAN);

        uvSenseValues = new float[uvData.length/2];
        for (int i = 0; i < uvSenseValues.length; i ++) {
            int value = charBuffer.getChar();
            uvSenseValues[i] = value / 65535f;
        }
    }

    /**
     * Returns the internal array itself, so a caller that changes it changes what every holder of
     * this event sees.
     */
    public float[] getSenseValues() {
        return senseValues;
    }

    public float[] getUvSenseValues() {
        return uvSenseValues;
    }
}
