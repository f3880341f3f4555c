/*
 * Per-device dispatcher for frames from the device: onCharacteristicChanged looks up a callback by
 * the frame's first byte and runs it. The constructor registers default callbacks, most of which
 * turn a frame into an event posted on the EventBus. AmxGattProfile replaces or removes entries
 * with put and remove for the length of a request. 0x05 download frames go to the DataParser given
 * to setParser, which must be set before they arrive and is cleared after the last one.
 */
package com.welnemex.amx.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.util.Log;

import com.welnemex.amx.bluetooth.constants.Stages;
import com.welnemex.amx.bluetooth.events.AmxClockEvent;
import com.welnemex.amx.bluetooth.events.AmxErrorEvent;
import com.welnemex.amx.bluetooth.events.CalibrationStateEvent;
import com.welnemex.amx.bluetooth.events.MeasurementStatusEvent;
import com.welnemex.amx.bluetooth.parsers.DataParser;
import com.welnemex.amx.util.AppUtils;
import com.welnemex.amxtherma.controllers.BlueGeckoController;
import com.welnemex.amxtherma.events.bluetooth.BatteryVoltageReadEvent;
import com.welnemex.amxtherma.events.bluetooth.FirmwareReadEvent;
import com.welnemex.amxtherma.util.ByteUtilities;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;

import org.greenrobot.eventbus.EventBus;

public class AmxHandler {
    private DataParser bulkParser;
    /**
     * Defaults exist only for 0x00, 0x01, 0x02, 0x04, 0x05, 0x06 and 0x08; other codes are handled
     * only while a request has put a callback for them.
     */
    private final Map<Byte,BiConsumer<BluetoothGatt,byte[]>> handlers;

    public AmxHandler() {
        handlers = new HashMap<>();
        handlers.put((byte)0x00, this::onError);
        handlers.put((byte)0x01, this::onVersion);
        handlers.put((byte)0x02, this::onBattery);
        handlers.put((byte)0x04, this::onMeasureStatusChange);
        handlers.put((byte)0x05, this::onDownload);
        handlers.put((byte)0x06, this::onTimestamp);
        handlers.put((byte)0x08, this::onCalibrationStatus);
    }

    void setParser(DataParser parser) {
        this.bulkParser = parser;
    }

    public void remove(byte handlerKey) {
        handlers.remove(handlerKey);
    }

    void put(byte handlerKey, BiConsumer<BluetoothGatt,byte[]> callback) {
        handlers.put(handlerKey, callback);
    }

    private BlueGeckoController getController(BluetoothDevice device) {
        return AmxGattProfile.instance().getController(device);
    }

    void onCharacteristicChanged(BluetoothGatt gatt, byte[] data) {
        // The byte is boxed to match the Byte keys; an unregistered code is logged with Log.wtf
        // and dropped, and an empty frame throws ArrayIndexOutOfBoundsException.
        BiConsumer<BluetoothGatt, byte[]> handler = handlers.get(data[0]);
        if (handler == null) {
            Log.wtf("AMXSDK", "unexpected command from RX BLE", new Exception("code: " + data[0] + " is missing from handlers"));
        } else {
            handler.accept(gatt, data);
        }
    }

    private void onDownload(BluetoothGatt gatt, byte[] data) {
        Objects.requireNonNull(bulkParser, "got download request from amx, but missing parser to handle data");
        // Byte 1 goes to the parser as its first argument and the payload runs from byte 2 to the
        // end, e.g. a 20-byte frame gives 18 payload bytes.
        boolean isEOF = bulkParser.parse(data[1], data, 2, data.length - 2);
        if (isEOF) {
            // At the end the priority returns to balanced and the result is dispatched. The parser
            // is then cleared, so a further 0x05 frame fails the null check above.
            getController(gatt.getDevice()).requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
            bulkParser.dispatch(gatt.getDevice());
            bulkParser = null;
        }
    }

    void onMeasureStatusChange(BluetoothGatt gatt, byte[] data) {
        MeasurementStatusEvent event = new MeasurementStatusEvent(gatt.getDevice(), data);
        EventBus.getDefault().post(event);
        // Every completed active measurement fetches stored measurement 1 through
        // requestMeasurementHistory, which installs its own parser.
        if (event.isActive() && event.getStage() == Stages.Complete) {
            AmxGattProfile.instance().requestMeasurementHistory(gatt.getDevice(), 1);
        }
    }

    void onError(BluetoothGatt gatt, byte[] data) {
        EventBus.getDefault().post(new AmxErrorEvent(gatt.getDevice(), data));
    }

    private void onCalibrationStatus(BluetoothGatt gatt, byte[] data) {
        EventBus.getDefault().post(new CalibrationStateEvent(gatt.getDevice(), data));
    }

    private void onTimestamp(BluetoothGatt gatt, byte[] data) {
        AmxClockEvent event = new AmxClockEvent(gatt.getDevice(), data);
        // An unsynced clock is set from the phone's time instead of being posted; only a synced
        // clock reaches the event bus.
        if (!event.isClockSynced()) {
            AmxGattProfile.instance().setSystemClock(gatt.getDevice());
        } else {
            EventBus.getDefault().post(event);
        }
    }

    void onWorkListItemDescriptorChange(BluetoothGatt gatt, byte[] data) {
        Log.d("AMXSDK", "onWorkListItemDescriptorChange" + AppUtils.toDeepString(data));
        // Removing the callback first lets requestDescriptors install its own 0x07 callback for
        // the reload.
        if (data[1] == (byte)0x07) {
            handlers.remove((byte)0x07);
            // validate changes
            AmxGattProfile.instance().requestDescriptors(gatt.getDevice());
        }
    }

    private void onBattery(BluetoothGatt gatt, byte[] data) {
        char batteryLevel = ByteUtilities.byteArrayToCharLE(data, 1);
        // The integer read from offset 3 becomes the voltage without scaling; multiplying by 1d
        // only converts it to double.
        double voltage = ByteUtilities.byteArrayToIntLE(data, 3) * 1d;
        Log.d("AMXSDK", String.format(Locale.getDefault(),"onBattery: %.4f, %d", voltage, (int) batteryLevel));
        EventBus.getDefault().post(new BatteryVoltageReadEvent(gatt.getDevice(), voltage, batteryLevel));
    }

    private void onVersion(BluetoothGatt gatt, byte[] data) {
        Log.d("AMXSDK", String.format("onVersion: %s", Arrays.toString(data)));
        // Each byte is printed as hex, negatives as their unsigned value, e.g. bytes 1, 0x0A, 2, 3
        // give "1.0A-2.03".
        String frontendVersion = String.format("%01X.%02X-%01X.%02X", data[1], data[2], data[3], data[4]);
        EventBus.getDefault().post(new FirmwareReadEvent(frontendVersion, gatt.getDevice()));
    }
}
