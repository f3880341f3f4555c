/*
 * Specializes the spectro callback for a device whose scan arrives in two parts. A spectral scan
 * notification triggers a one-byte zero write to the UV scan characteristic, and the UV scan
 * notification then posts a single event holding both values. Super is not called, so battery and
 * charging notifications post nothing here.
 */
package com.welnemex.amxtherma.controllers.callbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.welnemex.amxtherma.controllers.BluetoothLeService.Characteristics;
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

    /**
     * Package-private, so only classes in this package can create it.
     */
    SpectroPrintGattCallback(BluetoothLeService service, Integer deviceType, String serviceUUID) {
        super(service, deviceType, serviceUUID);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        switch (characteristic.getUuid().toString()) {
            case Characteristics.BUTTON:
                EventBus.getDefault().post(new ButtonPressedEvent(gatt.getDevice(), characteristic.getUuid().toString()));
                break;
            case Characteristics.SPECTRAL_SCAN:
                // Writes a single zero byte to UV_SCAN; that characteristic's later notification
                // completes the scan.
                byte[] value = new byte[1];
                value[0] = 0x00;
                getController(gatt.getDevice()).write(Characteristics.UV_SCAN, value, 0, 1);
                break;
            case Characteristics.UV_SCAN:
                // The spectral part is read from the value cached on the GATT characteristic by
                // the earlier notification, paired with the UV bytes just received.
                EventBus.getDefault().post(new SpectralScanEvent(characteristic.getValue(), gatt.getService(UUID.fromString(mServiceUUID)).getCharacteristic(UUID.fromString(Characteristics.SPECTRAL_SCAN)).getValue(), gatt.getDevice()));
                break;
            case Characteristics.ERROR_NOTIFICATION:
                EventBus.getDefault().post(new BluetoothErrorCodeEvent(gatt.getDevice(), characteristic.getValue()));
                break;
        }
    }
}
