package com.welnemex.amxtherma.controllers.callbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.welnemex.amxtherma.controllers.BluetoothLeService;
import com.welnemex.amxtherma.events.BluetoothErrorCodeEvent;
import com.welnemex.amxtherma.events.bluetooth.ButtonPressedEvent;
import com.welnemex.amxtherma.events.bluetooth.SpectralScanEvent;

import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

/**
 * Gatt Callbacks on SpectroPrint device
 */
public class SpectroPrintGattCallback extends SpectroGattCallback {

    SpectroPrintGattCallback(BluetoothLeService service, Integer mDeviceType, String mServiceUUID) {
        super(service, mDeviceType, mServiceUUID);
    }

    /**
     * Does not call super, so battery notifications are not posted for this device.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        switch (characteristic.getUuid().toString()) {
            case "4229bdb5-8b55-4c6f-9216-d71ab06f246a":
                EventBus.getDefault().post(new ButtonPressedEvent(gatt.getDevice(), characteristic.getUuid().toString()));
                break;
            case "80db9d9a-6db9-43fa-ac23-c38062ef3c9e":
                // A scan notification triggers a one-byte zero write to the second characteristic;
                // the scan event is posted when that characteristic notifies.
                byte[] sC = new byte[1];
                sC[0] = 0x00;
                getController(gatt.getDevice()).write("2857946e-162b-4e95-a332-2a3995cbc829", sC, 0, 1);
                break;
            case "2857946e-162b-4e95-a332-2a3995cbc829":
                // Combines the new value with the cached value of the first scan characteristic,
                // so that characteristic must have notified first.
                EventBus.getDefault().post(new SpectralScanEvent(characteristic.getValue(), gatt.getService(UUID.fromString(mServiceUUID)).getCharacteristic(UUID.fromString("80db9d9a-6db9-43fa-ac23-c38062ef3c9e")).getValue(), gatt.getDevice()));
                break;
            case "8d6bfa01-c14e-4079-96f5-57a5b136fbdc":
                EventBus.getDefault().post(new BluetoothErrorCodeEvent(gatt.getDevice(), characteristic.getValue()));
                break;
        }
    }
}
