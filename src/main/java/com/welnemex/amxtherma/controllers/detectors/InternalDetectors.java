package com.welnemex.amxtherma.controllers.detectors;

import android.bluetooth.le.ScanRecord;
import android.os.ParcelUuid;

import com.welnemex.amxtherma.AdvertisingPacket;
import com.welnemex.amxtherma.controllers.BlueGeckoController;
import com.welnemex.amxtherma.controllers.BluetoothLeService.GattServices;
import com.welnemex.amxtherma.controllers.callbacks.DeviceFactory;

import java.util.HashMap;
import java.util.Map;

public class InternalDetectors {
    /**
     * Returns the given device type when the scan record advertises the service UUID, otherwise
     * null so the caller can try another detector.
     */
    private static Integer check(ScanRecord scanRecord, String serviceId, Integer deviceType) {
        ParcelUuid parcelUuid = ParcelUuid.fromString(serviceId);
        // getServiceUuids() returns null when the record advertises no service UUIDs.
        if (scanRecord.getServiceUuids() != null && scanRecord.getServiceUuids().contains(parcelUuid)) {
            return deviceType;
        }
        return null;
    }

    public static class Therma2 implements DeviceFactory.Detector {
        @Override
        public Integer getDeviceType(ScanRecord scanRecord) {
            // Reports THERMA_2 for records advertising this service and never builds an
            // advertising packet.
            return check(scanRecord, GattServices.THERMA, BlueGeckoController.Devices.THERMA_2);
        }

        @Override
        public AdvertisingPacket getAdvertisingPacket(ScanRecord scanRecord) {
            return null;
        }
    }

    public static class ColorMuse implements DeviceFactory.Detector {
        @Override
        public Integer getDeviceType(ScanRecord scanRecord) {
            // Reports COLOR_MUSE for records advertising this service and never builds an
            // advertising packet.
            return check(scanRecord, GattServices.COLOR_MUSE, BlueGeckoController.Devices.COLOR_MUSE);
        }

        @Override
        public AdvertisingPacket getAdvertisingPacket(ScanRecord scanRecord) {
            return null;
        }
    }

    /**
     * Identifies devices from manufacturer data under company id 0x02ff rather than from a service
     * UUID.
     */
    public static class General implements DeviceFactory.Detector {
        private final Map<Byte, Integer> deviceMap;

        public General() {
            // Maps the second byte of the manufacturer data to a device type
            deviceMap = new HashMap<>();
            // Several keys share one type, e.g. 0x01, 0x03 and 0x05 all give SPECTRO, and 0x02 and
            // 0x04 both give COLOR_MUSE_PRO.
            deviceMap.put((byte) 0x08, BlueGeckoController.Devices.SPECTRO_PRINT);
            deviceMap.put((byte) 0x04, BlueGeckoController.Devices.COLOR_MUSE_PRO);
            deviceMap.put((byte) 0x02, BlueGeckoController.Devices.COLOR_MUSE_PRO);
            deviceMap.put((byte) 0x10, BlueGeckoController.Devices.THERMA_3);
            deviceMap.put((byte) 0x11, BlueGeckoController.Devices.THERMA_3_LITE);
            deviceMap.put((byte) 0x05, BlueGeckoController.Devices.SPECTRO);
            deviceMap.put((byte) 0x03, BlueGeckoController.Devices.SPECTRO);
            deviceMap.put((byte) 0x01, BlueGeckoController.Devices.SPECTRO);
        }

        @Override
        public Integer getDeviceType(ScanRecord scanRecord) {
            byte[] manufacturerSpecificData = scanRecord.getManufacturerSpecificData(0x02ff);
            if (manufacturerSpecificData == null) {
                return null;
            }

            // Needs at least two bytes of data; an unknown second byte gives null. Java bytes are
            // signed, so keys above 0x7F would never match a positive literal.
            return deviceMap.get(manufacturerSpecificData[1]);
        }

        @Override
        public AdvertisingPacket getAdvertisingPacket(ScanRecord scanRecord) {
            // Passes the data as is, which is null when the record has no 0x02ff entry.
            return new AdvertisingPacket(scanRecord.getManufacturerSpecificData(0x02ff));
        }
    }
}
