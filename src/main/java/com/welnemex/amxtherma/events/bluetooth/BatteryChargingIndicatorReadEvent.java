/*
 * Turns a two-byte charging status into two flags, deciding on data[1] first and data[0] second.
 */
package com.welnemex.amxtherma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * The charging status of the mobile device
 */
public class BatteryChargingIndicatorReadEvent extends BluetoothBusEvent {
    public BatteryChargingIndicatorReadEvent(byte[] data, BluetoothDevice bluetoothDevice) {
        super(bluetoothDevice);
        // A data[1] of 0 clears both flags whatever data[0] holds. A data[1] of 1 with data[0] of
        // 0 means charging but not complete. Anything else, such as {1, 1} or a data[1] of 2, sets
        // both.
        if (data[1] == 0) {
            isChargeComplete = false;
            isCharging = false;
        }
        else if (data[1] == 1 && data[0] == 0) {
            isChargeComplete = false;
            isCharging = true;
        }
        else {
            isChargeComplete = true;
            isCharging = true;
        }
    }

    public boolean isCharging() {
        return isCharging;
    }

    public boolean isChargingComplete() {
        return isChargeComplete;
    }

    private final boolean isChargeComplete;
    private final boolean isCharging;
}
