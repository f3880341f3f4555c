/*
 * Holds three unsigned 16-bit values x, y and z, either decoded from a payload or passed in
 * directly.
 */
package com.welnemex.amxtherma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ScanEvent extends BluetoothBusEvent {
    public ScanEvent(byte[] data, BluetoothDevice bluetoothDevice) {
        super(bluetoothDevice);
        // Reads the first six bytes as big-endian unsigned chars, so a payload starting 0x01, 0x00
        // gives x = 256. Fewer than six bytes throws BufferUnderflowException, and extra bytes are
        // ignored.
        ByteBuffer charBuffer = ByteBuffer.wrap(data, 0, data.length).order(ByteOrder.BIG_ENDIAN);
        x = charBuffer.getChar();
        y = charBuffer.getChar();
        z = charBuffer.getChar();
    }

    public ScanEvent(int x, int y, int z, BluetoothDevice device ) {
        super(device);
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public int getX() {
        return x;
    }

    private final int x;
    private final int y;
    private final int z;
}
