/*
 * Converts a probe payload into degrees Celsius by dividing the decoded little-endian integer by
 * 1000, and records whether a button press produced the reading.
 */
package com.welnemex.amxtherma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.amxtherma.util.ByteUtilities;

public class TemperatureProbeReadingEvent extends BluetoothBusEvent {
    private final float temperature;
    private final boolean isButtonOrigin;

    public TemperatureProbeReadingEvent(byte[] data, BluetoothDevice bluetoothDevice, boolean isButtonOrigin) {
        super(bluetoothDevice);
        // Reads the value in thousandths of a degree, so 23500 gives 23.5 °C, which
        // getFahrenheitDegrees turns into 74.3 °F.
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
