package com.welnemex.amxtherma.controllers.callbacks;

import android.bluetooth.le.ScanRecord;

import com.welnemex.amxtherma.AdvertisingPacket;

public class DeviceFactory {
    /**
     * Builds device information from a BLE scan record.
     */
    public interface Detector {
        /**
         * @param scanRecord the constant scan record available
         * @return the AdvertisingPacket built from the scan record
         */
        AdvertisingPacket getAdvertisingPacket(ScanRecord scanRecord);

        /**
         * May return null, as the boxed Integer allows.
         */
        Integer getDeviceType(ScanRecord scanRecord);
    }
}
