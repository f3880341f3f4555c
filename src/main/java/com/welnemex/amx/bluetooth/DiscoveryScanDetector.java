/*
 * Recognises the device in BLE scan results from the manufacturer-specific data under company id
 * 767. getDeviceType reports AMX_PRODUCT when the second byte of that data equals it.
 * getAdvertisingPacket wraps the same bytes whenever they are present, without checking the type.
 */
package com.welnemex.amx.bluetooth;

import android.bluetooth.le.ScanRecord;

import com.welnemex.amxtherma.AdvertisingPacket;
import com.welnemex.amxtherma.controllers.callbacks.DeviceFactory;

public class DiscoveryScanDetector implements DeviceFactory.Detector {

    private static byte[] getData(ScanRecord record) {
        return record.getManufacturerSpecificData(767);
    }

    @Override
    public Integer getDeviceType(ScanRecord record) {
        byte[] manufacturerSpecificData = getData(record);
        // A missing entry or data of one byte or less gives null, so the record is not claimed as
        // this device.
        if (manufacturerSpecificData != null && manufacturerSpecificData.length > 1 && manufacturerSpecificData[1] == AmxGattProfile.AMX_PRODUCT) {
            return AmxGattProfile.AMX_PRODUCT;
        }
        return null;
    }

    @Override
    public AdvertisingPacket getAdvertisingPacket(ScanRecord record) {
        byte[] manufacturerSpecificData = getData(record);
        if (manufacturerSpecificData != null) {
            return new AdvertisingPacket(manufacturerSpecificData);
        }
        return null;
    }

}
