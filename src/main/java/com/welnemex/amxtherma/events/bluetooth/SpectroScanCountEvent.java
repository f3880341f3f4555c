/*
 * Decodes two counters from one payload with ByteUtilities.byteArrayToIntLE at offsets 0 and 4.
 * The first is the lifetime scan count and the second is the count since the last calibration.
 */
package com.welnemex.amxtherma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.amxtherma.util.ByteUtilities;

public class SpectroScanCountEvent extends BluetoothBusEvent {
    private final long lifetimeScanCount;
    private final long lastCalibratedScanCount;

    public SpectroScanCountEvent(BluetoothDevice bluetoothDevice, byte[] bytes) {
        super(bluetoothDevice);
        lifetimeScanCount = ByteUtilities.byteArrayToIntLE(bytes, 0);
        lastCalibratedScanCount = ByteUtilities.byteArrayToIntLE(bytes, 4);
    }

    public long getLastCalibratedScanCount() {
        return lastCalibratedScanCount;
    }

    public long getLifetimeScanCount() {
        return lifetimeScanCount;
    }
}
