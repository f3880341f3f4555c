package com.welnemex.amxtherma.util;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.welnemex.amxtherma.events.bluetooth.BluetoothBusEvent;

import java.util.UUID;

/**
 * GATT helpers for the controllers: each looks the characteristic up under the given service and
 * returns whether the GATT call started.
 */
public class BlueRadUtil {

    /**
     * This is the standard Client Characteristic Configuration descriptor. Writing it is what
     * makes the peripheral start sending notifications or indications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * The serial is the address with its octets in reverse order, e.g. AA:BB:CC:DD:EE:FF gives
     * FFEEDDCCBBAA.
     */
    public static String parseSerial(BluetoothDevice device) {
        return BluetoothBusEvent.toSerial(device);
    }

    /**
     * True when the characteristic can notify, indicate or both, since a set bit of either
     * property counts.
     */
    public static boolean hasIndicateOrNotification(BluetoothGattCharacteristic characteristic) {
        return (characteristic.getProperties()
                & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0;
    }

    /**
     * Null when gatt is null, the service was not discovered, or the service lacks the
     * characteristic. Every caller treats null as failure.
     */
    private static BluetoothGattCharacteristic getCharacteristic(BluetoothGatt gatt, UUID service, UUID characteristic) {
        if (gatt == null) return null;
        BluetoothGattService gattService = gatt.getService(service);
        return gattService == null ? null : gattService.getCharacteristic(characteristic);
    }

    /**
     * The value last read, written or notified; null when the characteristic is missing.
     */
    public static byte[] getValue(BluetoothGatt gatt, UUID service, UUID characteristic) {
        BluetoothGattCharacteristic c = getCharacteristic(gatt, service, characteristic);
        return c == null ? null : c.getValue();
    }

    public static boolean read(BluetoothGatt gatt, UUID service, UUID characteristic) {
        BluetoothGattCharacteristic c = getCharacteristic(gatt, service, characteristic);
        return c != null && gatt.readCharacteristic(c);
    }

    public static boolean writeData(BluetoothGatt gatt, UUID service, UUID characteristic, byte[] data) {
        BluetoothGattCharacteristic c = getCharacteristic(gatt, service, characteristic);
        if (c == null) return false;
        // setValue changes the characteristic object the gatt holds, so getValue returns this data
        // until a read or notification replaces it.
        c.setValue(data);
        return gatt.writeCharacteristic(c);
    }

    /**
     * Enables notification, or indication where the characteristic only indicates, and writes the
     * client configuration descriptor; its onDescriptorWrite completes the operation.
     */
    public static boolean setCharacteristicIndication(BluetoothGatt gatt, UUID service, UUID characteristic) {
        BluetoothGattCharacteristic c = getCharacteristic(gatt, service, characteristic);
        // setCharacteristicNotification only enables local delivery of the callbacks. The
        // descriptor write below is what tells the device.
        if (c == null || !gatt.setCharacteristicNotification(c, true)) return false;
        BluetoothGattDescriptor descriptor = c.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) return false;
        // When both are offered, notification is chosen over indication.
        boolean indicateOnly = (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0;
        descriptor.setValue(indicateOnly ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // Android runs one GATT operation at a time, so this returns false while another is still
        // pending.
        return gatt.writeDescriptor(descriptor);
    }

    /**
     * Clears the stack's cached services through the hidden BluetoothGatt.refresh().
     */
    public static boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            // refresh is not public API, hence reflection. A missing method, an invocation
            // failure, or a null result failing to unbox is logged and reported as false.
            return (Boolean) gatt.getClass().getMethod("refresh").invoke(gatt);
        } catch (Exception e) {
            Log.e("AMXSDK", "refreshDeviceCache failed", e);
            return false;
        }
    }
}
