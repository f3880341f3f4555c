package com.welnemex.amxtherma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.amxtherma.util.BlueRadUtil;

/**
 * Emmitted when a device is connected and it's unique hex BluetoothDevice address is resolved.
 */
public class SerialReadEvent extends BluetoothBusEvent {
    /**
     * The unique serial number of the core of the device.
     */
    private final String serial;

    public SerialReadEvent(BluetoothDevice bluetoothDevice) {
        super(bluetoothDevice);
        // Derives the serial from the device itself instead of from payload bytes.
        serial = BlueRadUtil.parseSerial(bluetoothDevice);
    }

    public SerialReadEvent(byte[] data, BluetoothDevice bluetoothDevice) {
        super(bluetoothDevice);
        // Needs at least six bytes from the offset.
        serial = translateSerialFromBytes(data, 0);
    }

    public String getSerial() {
        return serial;
    }

    /**
     * Writes six bytes as twelve uppercase hex digits, e.g. {0x0A, 0xFF, ...} gives "0AFF...".
     */
    private String translateSerialFromBytes(byte[] bytes, int offset) {
        StringBuilder sb = new StringBuilder();
        // A byte above 0x7F is sign-extended by Formatter, so it prints as two digits only for
        // byte arguments.
        sb.append(String.format("%02X", bytes[0 + offset]));
        sb.append(String.format("%02X", bytes[1 + offset]));
        sb.append(String.format("%02X", bytes[2 + offset]));
        sb.append(String.format("%02X", bytes[3 + offset]));
        sb.append(String.format("%02X", bytes[4 + offset]));
        sb.append(String.format("%02X", bytes[5 + offset]));
        return sb.toString();
    }
}
