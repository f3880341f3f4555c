/*
 * Signals that a measurement started. The option is read as an ordinal from byte 3, the same
 * offset MeasurementStatusEvent uses, and the event is always active.
 */
package com.welnemex.amx.bluetooth.events;

import android.bluetooth.BluetoothDevice;

import com.welnemex.amx.bluetooth.constants.MeasurementOptions;
import com.welnemex.amxtherma.events.bluetooth.BluetoothBusEvent;

public class MeasurementTriggeredEvent extends BluetoothBusEvent {

    private final MeasurementOptions measurement;
    private final boolean isActive;

    public MeasurementTriggeredEvent(BluetoothDevice target, byte[] data) {
        super(target);
        measurement = MeasurementOptions.values()[data[3]];
        isActive = true;
    }

    public MeasurementOptions getMeasurement() {
        return measurement;
    }

    public boolean isActive() {
        return isActive;
    }
}
