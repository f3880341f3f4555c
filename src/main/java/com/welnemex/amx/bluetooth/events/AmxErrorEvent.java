/*
 * Decodes an error packet from the device into a 16-bit code that callers compare with the
 * constants below. The code is read little-endian from bytes 1 and 2 of the packet, and the only
 * classification built in is isCalibrationError.
 */
package com.welnemex.amx.bluetooth.events;

import android.bluetooth.BluetoothDevice;

import com.welnemex.amxtherma.events.bluetooth.BluetoothBusEvent;
import com.welnemex.amxtherma.util.ByteUtilities;

public class AmxErrorEvent extends BluetoothBusEvent {

    /**
     * Codes run upward from 0x100, but 0x110 is declared before 0x10F, so match on values rather
     * than on position in this list.
     */
    public static final short ERROR_INVALID_JSON = 0x100;
    public static final short ERROR_MISSING_CMD = 0x101;
    public static final short ERROR_CMD_NOT_FOUND = 0x102;
    public static final short ERROR_JSON_MISSING_KEY = 0x103;
    public static final short ERROR_M_HISTORY_REQ_FAIL = 0x104;
    public static final short ERROR_INVALID_IMG_FMT = 0x105;
    public static final short ERROR_INVALID_CAMERA_ANGLE = 0x106;
    public static final short ERROR_MISSING_CHECKSUM = 0x107;
    public static final short ERROR_STORE_TO_DISK_FAIL = 0x108;
    public static final short ERROR_CHECKSUM_FAIL = 0x109;
    public static final short ERROR_MEASURE_TIMEOUT = 0x10A;
    public static final short ERROR_USB_TIMEOUT = 0x10B;
    public static final short ERROR_MEASURE_FAULT = 0x10C;
    public static final short ERROR_WORKLIST_REQ_FAIL = 0x10D;
    public static final short ERROR_NO_DATA = 0x10E;
    public static final short ERROR_NOT_CALIBRATED = 0x110;
    public static final short ERROR_FAIL_CAL_OVERWRITE = 0x10F;
    public static final short ERROR_INTERNAL = 0x111;
    public static final short ERROR_BLE_FAILURE = 0x112;
    public static final short ERROR_CAL_THRESHOLD_FAIL = 0x113;
    public static final short ERROR_MOBILE_DEVICE_NOT_SUPPORTED = 0x114;
    /**
     * Catch-all code; a packet carrying a value not listed here is still stored as is, because the
     * constructor does no range check.
     */
    public static final short ERROR_UNKNOWN = 0xFFF;

    private final short errorCode;

    public AmxErrorEvent(BluetoothDevice target, byte[] data) {
        super(target);
        errorCode = ByteUtilities.byteArrayToShortLE(data, 1);
    }

    public short getErrorCode() {
        return errorCode;
    }

    /**
     * True only for the calibration threshold failure 0x113; other calibration codes such as
     * ERROR_NOT_CALIBRATED return false.
     */
    public boolean isCalibrationError() {
        return errorCode == AmxErrorEvent.ERROR_CAL_THRESHOLD_FAIL;
    }
}
