/*
 * Decodes a temperature payload as a little-endian integer in thousandths of a degree Celsius and
 * keeps the button-origin flag given by the publisher.
 */
package com.welnemex.amxtherma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.amxtherma.util.ByteUtilities;

/**
 * A temperature reading from the device, optionally triggered by a button press.
 */
public class TemperatureReadingEvent extends BluetoothBusEvent {
    private final float temperature;
    private final boolean isButtonOrigin;

    public TemperatureReadingEvent(byte[] data, BluetoothDevice bluetoothDevice, boolean isButtonOrigin) {
        super(bluetoothDevice);
        // As an example, 37000 gives 37.0 °C, and Fahrenheit is computed on each call as 32 + 1.8
        // × C, which gives 98.6 °F.
        temperature = ByteUtilities.byteArrayToIntLE(data) / 1000f;
        this.isButtonOrigin = isButtonOrigin;
    }

    public float getCelsiusDegrees() {
        return temperature;
    }

    public float getFahrenheitDegrees() {
        return 32f + 1.8f * temperature;
    }

    public boolean isButtonOrigin() {return isButtonOrigin;}
}
