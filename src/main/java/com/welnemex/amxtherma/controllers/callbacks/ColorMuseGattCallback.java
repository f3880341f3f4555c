/*
 * Adds device-specific event posting on top of the shared GATT callbacks for a device with button
 * and color scan characteristics. Each override first runs the base handler for logging and the
 * common serial, firmware and battery events, then matches the characteristic UUID. A descriptor
 * write on the button characteristic marks setup as done, a color scan read posts a scan event,
 * and a button notification posts a button press.
 */
package com.welnemex.amxtherma.controllers.callbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.welnemex.amxtherma.controllers.BluetoothLeService.Characteristics;
import com.welnemex.amxtherma.controllers.BluetoothLeService;
import com.welnemex.amxtherma.events.bluetooth.ButtonPressedEvent;
import com.welnemex.amxtherma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.amxtherma.events.bluetooth.ScanEvent;

import org.greenrobot.eventbus.EventBus;

public class ColorMuseGattCallback extends GenericBluetoothGattCallbacks {

    public ColorMuseGattCallback(BluetoothLeService service, Integer deviceType, String serviceUUID) {
        super(service, deviceType, serviceUUID);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);

        // The write status is not checked here; it is carried inside the connected-with-services
        // event for subscribers to inspect.
        switch (descriptor.getCharacteristic().getUuid().toString()) {
            case Characteristics.BUTTON:
                // getController throws if the service holds no controller for this device, so the
                // controller must be registered before descriptor writes arrive.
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
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        switch (characteristic.getUuid().toString()) {
            case Characteristics.COLOR_SCAN:
                // Posts the raw characteristic bytes with the device; any decoding is left to the
                // event.
                EventBus.getDefault().post(new ScanEvent(characteristic.getValue(), gatt.getDevice()));
                break;
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);

        String uuid = characteristic.getUuid().toString();
        switch (uuid) {
            case Characteristics.BUTTON:
                // The event carries the button characteristic UUID, so subscribers can tell which
                // characteristic fired.
                EventBus.getDefault().post(new ButtonPressedEvent(gatt.getDevice(), uuid));
                break;
        }
    }
}
