/*
 * Implements the GATT callbacks common to every device type and turns their results into EventBus
 * events. After service discovery it registers for notifications on every characteristic of the
 * configured service that supports them. Reads and notifications for serial, firmware, battery and
 * charging characteristics become read events, and writes on OTA characteristics and the
 * connection-confirm characteristic become write events. Subclasses override each callback, call
 * super first, and then handle their own characteristics. Controllers are looked up from the
 * shared BluetoothLeService for each device.
 */
package com.welnemex.amxtherma.controllers.callbacks;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.util.Log;

import com.welnemex.amxtherma.controllers.BlueGeckoController;
import com.welnemex.amxtherma.controllers.BluetoothLeService.Characteristics;
import com.welnemex.amxtherma.controllers.BluetoothLeService;
import com.welnemex.amxtherma.events.ConnectionConfirmEvent;
import com.welnemex.amxtherma.events.bluetooth.BatteryChargingIndicatorReadEvent;
import com.welnemex.amxtherma.events.bluetooth.BatteryVoltageReadEvent;
import com.welnemex.amxtherma.events.bluetooth.FirmwareReadEvent;
import com.welnemex.amxtherma.events.bluetooth.SerialReadEvent;
import com.welnemex.amxtherma.events.ota.OtaCharacteristicWriteEvent;
import com.welnemex.amxtherma.util.BlueRadUtil;

import java.util.Objects;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

/**
 * Gatt callbacks shared by all devices: battery, serial, firmware, OTA and connection confirm events
 */
public abstract class GenericBluetoothGattCallbacks implements BluetoothGattCallback {
    /**
     * Shared service that owns one controller per connected device; getController looks it up by
     * device.
     */
    protected final BluetoothLeService service;
    protected final Integer mDeviceType;
    /**
     * Selects which GATT service's characteristics get notification registration after discovery.
     */
    protected final String mServiceUUID;

    public GenericBluetoothGattCallbacks(BluetoothLeService service, Integer deviceType, String serviceUUID) {
        this.service = service;
        this.mDeviceType = deviceType;
        this.mServiceUUID = serviceUUID;
    }

    @Override
    public String getServiceUUID() {
        return mServiceUUID;
    }

    @Override
    public int getDeviceType() {
        return mDeviceType;
    }

    /**
     * Throws NullPointerException with a message rather than returning null, so callers can chain
     * calls on the result.
     */
    public BlueGeckoController getController(BluetoothDevice device) {
        return Objects.requireNonNull(service.getBleDevice(device), "controller missing for BluetoothDevice");
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Requesting high connection priority here happens only on Android O and later; older
        // versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getController(gatt.getDevice()).requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        }
        // Only the service named at construction is scanned; characteristics of other services are
        // never registered for notifications.
        BluetoothGattService gattService = gatt.getService(UUID.fromString(mServiceUUID));
        for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
            // Each characteristic that supports notify or indicate is registered through the
            // controller, which triggers the descriptor writes handled in onDescriptorWrite.
            if (BlueRadUtil.hasIndicateOrNotification(characteristic)) {
                getController(gatt.getDevice()).registerForNotification(characteristic.getUuid().toString());
            }
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Only logs; subclasses call this and then react to their own characteristics.
        Log.d("AMXSDK", "onDescriptorWrite uuid: " + descriptor.getCharacteristic().getUuid().toString());
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.d("AMXSDK", String.format("onCharacteristicRead uuid: %s status: %d", characteristic.getUuid().toString(), status));
        switch (characteristic.getUuid().toString()) {
            case Characteristics.SERIAL:
                EventBus.getDefault().post(new SerialReadEvent(characteristic.getValue(),
                        gatt.getDevice()));
                break;
            case Characteristics.FIRMWARE_VERSION:
                EventBus.getDefault().post(new FirmwareReadEvent(characteristic.getValue(),
                        gatt.getDevice()));
                break;
            case Characteristics.BATTERY:
                EventBus.getDefault().post(new BatteryVoltageReadEvent(characteristic.getValue(),
                        gatt.getDevice(), getDeviceType()));
                break;
            case Characteristics.STATUS_CHARGING:
                EventBus.getDefault().post(new BatteryChargingIndicatorReadEvent(characteristic.getValue(), gatt.getDevice()));
                break;
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        String uuid = characteristic.getUuid().toString();
        Log.d("AMXSDK", "onCharacteristicChanged uuid: " + uuid + " device: " + gatt.getDevice().getAddress());
        // Charging and battery notifications post the same event types as reads, so subscribers
        // see one stream for both.
        if (Characteristics.STATUS_CHARGING.equals(uuid)) {
            EventBus.getDefault().post(new BatteryChargingIndicatorReadEvent(characteristic.getValue(), gatt.getDevice()));
        } else if (Characteristics.BATTERY.equals(uuid)) {
            EventBus.getDefault().post(new BatteryVoltageReadEvent(characteristic.getValue(), gatt.getDevice(), getDeviceType()));
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        String uuid = characteristic.getUuid().toString();
        Log.d("AMXSDK", "onCharacteristicWrite status: " + status + " device: " + gatt.getDevice().getName());
        // OTA writes are posted before the status check, so the OTA flow also learns about failed
        // writes.
        if (Characteristics.OTA_DATA.equals(uuid) || Characteristics.OTA_CONTROL.equals(uuid)) {
            EventBus.getDefault().post(new OtaCharacteristicWriteEvent(
                uuid,
                characteristic.getValue(),
                status,
                gatt.getDevice()
            ));
        }
        // A failed write posts no connection-confirm event.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            return;
        }

        switch (uuid) {
            case Characteristics.CONNECTION_CONFIRM:
                EventBus.getDefault().post(new ConnectionConfirmEvent(gatt.getDevice(), getDeviceType()));
                break;
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
    }
}
