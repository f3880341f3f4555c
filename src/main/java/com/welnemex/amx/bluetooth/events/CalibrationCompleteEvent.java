/*
 * Marks that calibration finished; the packet bytes are accepted, but nothing is read from them.
 */
package com.welnemex.amx.bluetooth.events;

import android.bluetooth.BluetoothDevice;

import com.welnemex.amxtherma.events.bluetooth.BluetoothBusEvent;

public class CalibrationCompleteEvent extends BluetoothBusEvent {

    protected CalibrationCompleteEvent(BluetoothDevice target, byte[] event) {
        super(target);
    }
}
