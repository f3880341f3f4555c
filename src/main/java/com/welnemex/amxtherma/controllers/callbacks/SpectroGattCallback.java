/*
 * Handles GATT callbacks for a spectro device on top of the shared handlers. Reads of calibration
 * factors and scan counts become events, and notifications for the button, spectral scans and
 * error codes are posted as they arrive. A successful descriptor write on the button
 * characteristic raises connection priority and announces the connected-with-services state. An
 * MTU change below 68 bytes is reported as a failed initialization.
 */
package com.welnemex.amxtherma.controllers.callbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.welnemex.amxtherma.controllers.BluetoothLeService.Characteristics;
import com.welnemex.amxtherma.controllers.BluetoothLeService;
import com.welnemex.amxtherma.events.BluetoothErrorCodeEvent;
import com.welnemex.amxtherma.events.bluetooth.ButtonPressedEvent;
import com.welnemex.amxtherma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.amxtherma.events.bluetooth.SpectralScanEvent;
import com.welnemex.amxtherma.events.bluetooth.SpectroScanCountEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Gatt Callbacks on Spectro Generic device
 */
public class SpectroGattCallback extends GenericBluetoothGattCallbacks {


    public SpectroGattCallback(BluetoothLeService service, Integer deviceType, String serviceUUID) {
        super(service, deviceType, serviceUUID);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Super runs first so serial, firmware, battery and charging reads still produce their
        // events.
        super.onCharacteristicRead(gatt, characteristic, status);

        String uuid = characteristic.getUuid().toString();
        byte[] value = characteristic.getValue();
        switch (uuid) {
            case Characteristics.CALIBRATION_CORRECTION_FACTOR:
                // The calibration factor bytes decode into floats between 0.2 and 1.2, one per two
                // bytes.
                EventBus.getDefault().post(new CalibrationSenseValueEvent(gatt.getDevice(), value));
                break;
            case Characteristics.SPECTRO_SCAN_COUNTS:
                EventBus.getDefault().post(new SpectroScanCountEvent(gatt.getDevice(), value));
                break;
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);

        // Unlike the color device, a failed descriptor write posts no state event here.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            return;
        }

        switch (descriptor.getCharacteristic().getUuid().toString()) {
            case Characteristics.BUTTON:
                // Requests high priority again regardless of Android version, while discovery only
                // does so on O and later.
                getController(gatt.getDevice()).requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                EventBus.getDefault().post(new ConnectionStateChangedEvent(
                        gatt.getDevice(),
                        ConnectionStateChangedEvent.STATE_CONNECTED_WITH_SERVICES,
                        status,
                        getController(gatt.getDevice())
                ));
                break;
        }
    }


    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Super posts battery and charging notifications before the spectro-specific ones below.
        super.onCharacteristicChanged(gatt, characteristic);

        String uuid = characteristic.getUuid().toString();
        byte[] value = characteristic.getValue();
        switch (uuid) {
            case Characteristics.BUTTON:
                EventBus.getDefault().post(new ButtonPressedEvent(gatt.getDevice(), uuid));
                break;
            case Characteristics.SPECTRAL_SCAN:
                EventBus.getDefault().post(new SpectralScanEvent(value, gatt.getDevice()));
                break;
            case Characteristics.ERROR_NOTIFICATION:
                EventBus.getDefault().post(new BluetoothErrorCodeEvent(gatt.getDevice(), value));
                break;
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // Only the size is checked and status is ignored; for example an MTU of 23 posts the
        // failure event, while 68 or more posts nothing.
        if (mtu < 68) {
            EventBus.getDefault().post(new ConnectionStateChangedEvent(
               gatt.getDevice(),
               ConnectionStateChangedEvent.STATE_FAILED_INITIALIZATION,
               ConnectionStateChangedEvent.STATUS_FAILED_MINIMUM_MTU_SIZE,
               getController(gatt.getDevice())
            ));
        }
    }
}
