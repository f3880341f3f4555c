/*
 * Decodes a device clock packet into epoch milliseconds and checks it against the phone's clock.
 * The constructor reads a little-endian seconds count at byte 1, so byte 0 is not read here.
 */
package com.welnemex.amx.bluetooth.events;

import android.bluetooth.BluetoothDevice;

import com.welnemex.amxtherma.events.bluetooth.BluetoothBusEvent;
import com.welnemex.amxtherma.util.ByteUtilities;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class AmxClockEvent extends BluetoothBusEvent {
    public static long THRESHOLD = TimeUnit.MINUTES.toMillis(2);

    private final long deviceMillis;

    public AmxClockEvent(BluetoothDevice target, byte[] data) {
        super(target);
        // Multiplying by 1000L does the math in long, so 1,700,000,000 seconds gives
        // 1,700,000,000,000 ms without int overflow.
        deviceMillis = ByteUtilities.byteArrayToIntLE(data, 1) * 1000L;
    }

    public long getDeviceMillis() {
        return deviceMillis;
    }

    public Date getTime() {
        return new Date(deviceMillis);
    }

    public boolean isClockSynced() {
        // Synced when the two clocks differ by less than THRESHOLD in either direction: 119 s
        // apart is synced, 120 s is not.
        return Math.abs(System.currentTimeMillis() - deviceMillis) < THRESHOLD;
    }
}
