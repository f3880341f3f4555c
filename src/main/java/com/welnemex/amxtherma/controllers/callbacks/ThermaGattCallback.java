/*
 * Handles GATT callbacks for a thermometer device on top of the shared handlers. A descriptor
 * write on the probe characteristic announces the connected-with-services state. Reads and
 * notifications of temperature, probe, scale, display state and previous readings become events.
 * Button notifications are decoded from byte index 4 into a press event, sometimes followed by a
 * reading built from the same bytes. Readings from reads and plain notifications pass false as the
 * last flag, while readings that come with a button press pass true.
 */
package com.welnemex.amxtherma.controllers.callbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.welnemex.amxtherma.controllers.BluetoothLeService.Characteristics;
import com.welnemex.amxtherma.controllers.BluetoothLeService;
import com.welnemex.amxtherma.events.ProbeFieldIceCalibrationEvent;
import com.welnemex.amxtherma.events.bluetooth.ButtonPressedEvent;
import com.welnemex.amxtherma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.amxtherma.events.bluetooth.OledStatusEvent;
import com.welnemex.amxtherma.events.bluetooth.TemperatureProbeReadingEvent;
import com.welnemex.amxtherma.events.bluetooth.TemperatureReadingEvent;
import com.welnemex.amxtherma.events.bluetooth.TemperatureScaleReadingEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Gatt Callbacks on Therma device
 */
public class ThermaGattCallback extends GenericBluetoothGattCallbacks {
    public ThermaGattCallback(BluetoothLeService service, Integer deviceType, String serviceUUID) {
        super(service, deviceType, serviceUUID);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        // No status check: a failed write still posts the connected state, with the status inside
        // the event.
        switch (descriptor.getCharacteristic().getUuid().toString()) {
            case Characteristics.TEMPERATURE_PROBE:
                EventBus.getDefault().post(new ConnectionStateChangedEvent(
                        gatt.getDevice(),
                        ConnectionStateChangedEvent.STATE_CONNECTED_WITH_SERVICES,
                        status,
                        getController(gatt.getDevice())
                ));
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        switch (characteristic.getUuid().toString()) {
            case Characteristics.TEMPERATURE_SCALE:
                EventBus.getDefault().post(new TemperatureScaleReadingEvent(gatt.getDevice(), characteristic.getValue()));
                break;
            case Characteristics.TEMPERATURE:
                EventBus.getDefault().post(new TemperatureReadingEvent(characteristic.getValue(), gatt.getDevice(), false));
                break;
            case Characteristics.OLED_CONTROL:
                EventBus.getDefault().post(new OledStatusEvent(gatt.getDevice(),
                        characteristic.getValue()[0] == 0x01));
                break;
            case Characteristics.TEMPERATURE_PROBE:
                EventBus.getDefault().post(new TemperatureProbeReadingEvent(characteristic.getValue(), gatt.getDevice(), false));
                break;
            case Characteristics.PREVIOUS_READING:
                // Byte index 4 picks the reading kind: 0x49 posts a temperature reading, 0x50 a
                // probe reading, and any other value posts nothing; values shorter than five bytes
                // throw.
                switch (characteristic.getValue()[4]) {
                    case 0x49:
                        EventBus.getDefault().post(new TemperatureReadingEvent(characteristic.getValue(), gatt.getDevice(), false));
                        break;
                    case 0x50:
                        EventBus.getDefault().post(new TemperatureProbeReadingEvent(characteristic.getValue(), gatt.getDevice(), false));
                        break;
                }
                break;
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Super posts battery and charging notifications first.
        super.onCharacteristicChanged(gatt, characteristic);
        String uuid = characteristic.getUuid().toString();
        byte[] value = characteristic.getValue();
        switch (uuid) {
            case Characteristics.TEMPERATURE_PROBE:
                EventBus.getDefault().post(new TemperatureProbeReadingEvent(value, gatt.getDevice(), false));
                break;
            case Characteristics.TEMPERATURE:
                EventBus.getDefault().post(new TemperatureReadingEvent(value, gatt.getDevice(), false));
                break;
            case Characteristics.BUTTON_THERMA:
                // Codes 0x00 and 0x01 concern TEMPERATURE, and 0x02 and 0x03 concern
                // TEMPERATURE_PROBE; the odd codes also post a reading from the same bytes with
                // the flag true. Unknown codes post nothing.
                switch (value[4]) {
                    case 0x00:
                        EventBus.getDefault().post(new ButtonPressedEvent(gatt.getDevice(), Characteristics.TEMPERATURE));
                        break;
                    case 0x01:
                        EventBus.getDefault().post(new ButtonPressedEvent(gatt.getDevice(), Characteristics.TEMPERATURE));
                        EventBus.getDefault().post(new TemperatureReadingEvent(value, gatt.getDevice(), true));
                        break;
                    case 0x02:

                        EventBus.getDefault().post(new ButtonPressedEvent(gatt.getDevice(), Characteristics.TEMPERATURE_PROBE));
                        break;
                    case 0x03:
                        EventBus.getDefault().post(new ButtonPressedEvent(gatt.getDevice(), Characteristics.TEMPERATURE_PROBE));
                        EventBus.getDefault().post(new TemperatureProbeReadingEvent(value, gatt.getDevice(), true));
                        break;
                }
                break;
            case Characteristics.PROBE_ICE_CALIBRATION:
                // Posts the raw calibration bytes; decoding is left to the event.
                EventBus.getDefault().post(new ProbeFieldIceCalibrationEvent(gatt.getDevice(), characteristic.getValue()));
                break;
        }
    }
}
