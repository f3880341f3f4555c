/*
 * Decodes a calibration state packet: a manufacturer status flag at byte 1, then little-endian
 * seconds for the manufacturer calibration at bytes 2-5 and for the user calibration at bytes 6-9.
 * Times are kept in milliseconds.
 */
package com.welnemex.amx.bluetooth.events;

import android.bluetooth.BluetoothDevice;

import com.welnemex.amxtherma.events.bluetooth.BluetoothBusEvent;
import com.welnemex.amxtherma.util.ByteUtilities;

import java.util.Date;

public class CalibrationStateEvent extends BluetoothBusEvent {

    private final boolean status;
    private final long manufacturersCalibrationMillis;
    private final long userCalibrationMillis;

    public CalibrationStateEvent(BluetoothDevice target, byte[] event) {
        super(target);
        // Only the byte value 1 counts as true; 0, 2 or any other value is false.
        status = (event[1] == 1);
        manufacturersCalibrationMillis = ByteUtilities.byteArrayToIntLE(event, 2) * 1000L;
        userCalibrationMillis = ByteUtilities.byteArrayToIntLE(event, 6) * 1000L;
    }

    public boolean checkManufacturerStatus() {
        return status;
    }

    public long getManufacturersCalibrationMillis() {
        return manufacturersCalibrationMillis;
    }

    public Date getManufacturerCalibrationDate() {
        // A stored time of zero means no calibration was recorded, so null is returned instead of
        // a 1970 date.
        if (manufacturersCalibrationMillis == 0) return null;
        return new Date(manufacturersCalibrationMillis);
    }

    public long getUserCalibrationMillis() {
        return userCalibrationMillis;
    }

    public Date getUserCalibrationDate() {
        if (userCalibrationMillis == 0) return null;
        return new Date(userCalibrationMillis);
    }
}
