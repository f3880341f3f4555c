package com.welnemex.amxtherma.events;

import android.bluetooth.BluetoothDevice;

import com.welnemex.amxtherma.events.bluetooth.BluetoothBusEvent;

@SuppressWarnings("WeakerAccess")
public class ProbeFieldIceCalibrationEvent extends BluetoothBusEvent {
    private final byte errorCode;

    public ProbeFieldIceCalibrationEvent(BluetoothDevice bluetoothDevice, byte[] data) {
        super(bluetoothDevice);
        // Only the first byte is kept as a signed code; an empty array throws here.
        errorCode = data[0];
    }

    /**
     * The device calibrated properly to the ice point temperature
     */
    public boolean didCalibrate() {
        return errorCode == 0;
    }

    /**
     * The device did not calibrate because the value read was too far outside of the ice point.
     */
    public boolean isIceCalibrationOutsizeOfTolerance() {
        // The byte 0xFE reads as -2 because Java bytes are signed.
        return errorCode == -2;
    }

    /**
     * You are trying to calibrate while connected to a device which is streaming. This is not allowed.
     */
    public boolean isDeviceActivelyStreamingError() {
        // The byte 0xFF reads as -1 because Java bytes are signed.
        return errorCode == -1;
    }
}
