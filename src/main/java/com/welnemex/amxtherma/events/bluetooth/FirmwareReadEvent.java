/*
 * Holds a firmware version either as a preformatted string or as raw bytes, and the constructor
 * used decides which one is set. getFirmwareText prefers the string, then formats the bytes, and
 * returns an empty string when neither is present.
 */
package com.welnemex.amxtherma.events.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

/**
 * Received when a device is read for it's firmware version
 */
public class FirmwareReadEvent extends BluetoothBusEvent {
    private final byte[] data;
    private final String version;

    public FirmwareReadEvent(byte[] data, BluetoothDevice bluetoothDevice) {
        super(bluetoothDevice);
        this.data = data;
        this.version = null;
    }

    public FirmwareReadEvent(String version, BluetoothDevice device) {
        super(device);
        this.data = null;
        this.version = version;
    }

    public String getFirmwareText(Context context) {
        if (version != null) {
            return version;
        }
        // Formats the two bytes as hex, so {1, 10} gives v1.0A.
        if (data != null)
            return String.format("v%01X.%02X", data[0], data[1]);
        else
            return "";
    }

    @Deprecated
    public Float getFirmwareVersion() {
        // Only the byte form converts to a float, and the string constructor leaves data null, so
        // this case returns -1.
        if (data == null) {
            Log.d("AMXSDK","FirmwareReadEvent does not support float representation of firmware");
            return -1f;
        }
        // Joins the bytes in decimal, so {1, 10} parses "1.10" and gives 1.1, the same value as
        // {1, 1}.
        return Float.valueOf(data[0]+"."+data[1]);
    }
}
