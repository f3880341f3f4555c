/*
 * Decodes a fixed 21-byte device analytics record that starts at a given offset inside a larger
 * packet. The first byte is a flag set tested by the did methods. It is followed by two
 * little-endian voltage shorts and four little-endian ints: scan count, humid scan count, drop
 * count and last drop time in seconds.
 */
package com.welnemex.amx.bluetooth.events;

import com.welnemex.amxtherma.util.ByteUtilities;

import java.util.Date;

public class DeviceAnalyticsEvent {

    /**
     * Flag bits: bit 0 means verified over USB, bit 1 calibrated over USB, bit 2 verification
     * succeeded and bit 3 calibration succeeded. For example, status 0b1010 means calibrated over
     * USB and calibration succeeded.
     */
    private static final byte DID_CALIBRATE_OVER_USB = 0b10;
    private static final byte DID_VERIFY_OVER_USB = 0b01;
    private static final byte DID_VERIFICATION_SUCCEED_MASK = 0b0100;
    private static final byte DID_CALIBRATION_SUCCEED_MASK = 0b1000;

    private final byte status;
    private final short voltsAtCalibration;
    private final short voltsAtVerification;
    private final int lifetimeScanCount;
    private final int numberOfToHumidScans;
    private final int numberOfDeviceDrops;
    private final Date lastDropDate;

    public DeviceAnalyticsEvent(byte[] event, int index, int length) {
        status = event[index];
        voltsAtCalibration = ByteUtilities.byteArrayToShortLE(event, index + 1);
        voltsAtVerification = ByteUtilities.byteArrayToShortLE(event, index + 3);
        lifetimeScanCount = ByteUtilities.byteArrayToIntLE(event, index + 5);
        numberOfToHumidScans = ByteUtilities.byteArrayToIntLE(event, index + 9);
        numberOfDeviceDrops = ByteUtilities.byteArrayToIntLE(event, index + 13);
        long lastDropMillis = ByteUtilities.byteArrayToIntLE(event, index + 17) * 1000L;
        // A zero drop time means no drop was recorded, and it maps to a null date.
        if (lastDropMillis != 0) {
            lastDropDate = new Date(lastDropMillis);
        } else {
            lastDropDate = null;
        }
    }

    public boolean didVerificationSucceed() {
        return (status & DID_VERIFICATION_SUCCEED_MASK) == DID_VERIFICATION_SUCCEED_MASK;
    }

    public boolean didCalibrationSucceed() {
        return (status & DID_CALIBRATION_SUCCEED_MASK) == DID_CALIBRATION_SUCCEED_MASK;
    }

    public boolean didCalibrateOverUSB() {
        return (status & DID_CALIBRATE_OVER_USB) == DID_CALIBRATE_OVER_USB;
    }

    public boolean didVerifyOverUSB() {
        return (status & DID_VERIFY_OVER_USB) == DID_VERIFY_OVER_USB;
    }

    public Date getLastDropDate() {
        return lastDropDate;
    }

    public int getLifetimeScanCount() {
        return lifetimeScanCount;
    }

    public int getNumberOfToHumidScans() {
        return numberOfToHumidScans;
    }

    public int getNumberOfDeviceDrops() {
        return numberOfDeviceDrops;
    }

    public float getVoltsAtVerification() {
        // Raw verification voltage is in hundredths of a volt, so a raw 330 gives 3.30 V.
        return voltsAtVerification / 100f;
    }

    public float getVoltsAtCalibration() {
        // Raw calibration voltage is divided by 1000 instead, so a raw 3300 gives 3.3 V.
        return voltsAtCalibration / 1000f;
    }
}
