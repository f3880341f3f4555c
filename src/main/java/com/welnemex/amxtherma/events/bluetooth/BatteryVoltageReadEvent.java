/*
 * Converts a little-endian reading into battery volts and a charge percent, using a divider factor
 * and a discharge curve chosen by device type. The second constructor instead takes millivolts and
 * a ready-made percent.
 */
package com.welnemex.amxtherma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.amxtherma.controllers.BlueGeckoController;
import com.welnemex.amxtherma.util.ByteUtilities;

/**
 * The battery voltage level (from one of the therma series devices)
 */
public class BatteryVoltageReadEvent extends BluetoothBusEvent {
    private final double voltage;
    private final double percent;

    public BatteryVoltageReadEvent(byte[] data, BluetoothDevice bluetoothDevice, int deviceType) {
        super(bluetoothDevice);
        int voltageReading = ByteUtilities.byteArrayToIntLE(data, 0);
        // Scales the raw reading by 3300/4096 before the divider factor is applied, so a reading
        // of 2048 gives 1650.0.
        double topVoltage = 3300.0*voltageReading/4096;

        // SPECTRO, COLOR_MUSE_PRO and SPECTRO_PRINT use a 2.06 divider factor; all others use 2. So 1650 becomes
        // 3399 or 3300 mV.
        if (deviceType == BlueGeckoController.Devices.SPECTRO || deviceType == BlueGeckoController.Devices.SPECTRO_PRINT || deviceType == BlueGeckoController.Devices.COLOR_MUSE_PRO) {
            topVoltage *= 2.06; // 2 is resistors used
        } else {
            topVoltage *= 2;
        }
        // Converts millivolts to volts, so 3399 mV is stored as about 3.399.
        voltage = (topVoltage/1000.0f);

        // Every device reports 100 at 4.0 V or above. COLOR_MUSE maps 3.5–4.0 V linearly to 0–100
        // as a fraction. Others map 3.85–4.0 V and floor to a whole number, so 3.9 V gives
        // floor(33.3) = 33.
        if (voltage >= 4.0) percent = 100;
        else if (deviceType == BlueGeckoController.Devices.COLOR_MUSE) {
            if (voltage < 3.5) percent = 0;
            else percent = (voltage-3.5)/0.5*100;
        }
        else {
            if (voltage < 3.85) percent = 0;
            else percent = (int) Math.floor((voltage-3.85)/0.15*100);
        }
    }

    /**
     * Takes millivolts, so 3700 becomes 3.7 V, and stores the percent without checking it against
     * the voltage.
     */
    public BatteryVoltageReadEvent(BluetoothDevice bluetoothDevice, double millivolts, double percent) {
        super(bluetoothDevice);
        this.voltage = millivolts/1000d;
        this.percent = percent;
    }

    public double getVoltage() {
        return voltage;
    }

    public double getMilliVoltage() {
        return voltage*1000d;
    }

    public double getPercent() { return percent; }
}
