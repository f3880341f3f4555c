/*
 * Carries the measurements downloaded from a device's history; the list is stored and returned as
 * the same reference, so every caller shares it.
 */
package com.welnemex.amx.bluetooth.events;

import android.bluetooth.BluetoothDevice;

import com.welnemex.amx.datamodel.Measurement;
import com.welnemex.amxtherma.events.bluetooth.BluetoothBusEvent;

import java.util.List;

public class DownloadMeasurementHistoryEvent extends BluetoothBusEvent {

    private final List<Measurement> measurements;

    public DownloadMeasurementHistoryEvent(BluetoothDevice target, List<Measurement> measurements) {
        super(target);
        this.measurements = measurements;
    }

    public List<Measurement> getMeasurements() {
        return measurements;
    }
}
