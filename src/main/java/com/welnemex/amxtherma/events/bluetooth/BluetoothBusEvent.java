/*
 * Base for events tied to one Bluetooth device. It holds the device and rebuilds a serial string
 * from the device address on every getSerial call. getDevice and getBluetoothDevice return the
 * same stored device.
 */
package com.welnemex.amxtherma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.amxtherma.events.BusEvent;

public abstract class BluetoothBusEvent implements BusEvent {
    private final BluetoothDevice bluetoothDevice;

    /**
     * Builds the serial from the device address, with its octets in reverse order.
     */
    public static String toSerial(BluetoothDevice bluetoothDevice) {
        // Splits the colon-separated address and joins its octets last to first with no
        // separators, so six octets become one 12-character string.
        String[] parts = bluetoothDevice.getAddress().split(":");
        StringBuilder builder = new StringBuilder();
        for (int i = parts.length - 1; i >= 0; i--) {
            builder.append(parts[i]);
        }
        return builder.toString();
    }

    protected BluetoothBusEvent(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    public BluetoothDevice getDevice() {
        return bluetoothDevice;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public String getSerial() {
        return toSerial(this.bluetoothDevice);
    }
}
