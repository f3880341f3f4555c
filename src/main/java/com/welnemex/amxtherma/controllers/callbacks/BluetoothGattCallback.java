package com.welnemex.amxtherma.controllers.callbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Per-device handler for GATT events, parallel to the platform callback; implementations also
 * report which device type and service they serve.
 */
public interface BluetoothGattCallback {
    /**
     * Callback for the resulting discovered Services / Characteristics of a read Gatt server
     * @param gatt the gatt server the of the services
     * @param status the status of the services discovered
     */
    void onServicesDiscovered(BluetoothGatt gatt, int status);

    /**
     * Callback for when a descriptor is written, e.g. when enabling notifications
     * @param gatt the gatt
     * @param descriptor   the descriptor
     * @param status the status of the write
     */
    void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    /**
     * Callback for when a characteristic is read
     * @param gatt gatt service
     * @param characteristic the characteristic read
     * @param status the status of the read
     */
    void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    /**
     * Callback for when a characteristic value is changed
     * @param gatt the gatt service
     * @param characteristic the characteristic changed
     */
    void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    /**
     * Callback for when a characteristic is written to
     * @param gatt the gatt service
     * @param characteristic the characteristic written
     * @param status the status of the write
     */
    void onCharacteristicWrite(BluetoothGatt gatt,
                               BluetoothGattCharacteristic characteristic,
                               int status);

    /**
     * Callback upon changing the mtu of a bluetooth connection
     * @param gatt the gatt service
     * @param mtu the new max transmission unit
     * @param status the status of change
     */
    void onMtuChanged(BluetoothGatt gatt, int mtu, int status);

    /**
     * Gets device type as int.
     * @return the Module type as int
     */
    int getDeviceType();

    /**
     * The service UUID to which the callback applies
     * @return the service uuid of the gatt server
     */
    String getServiceUUID();
}
