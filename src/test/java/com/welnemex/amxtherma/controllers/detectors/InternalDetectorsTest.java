/*
 * Checks that Therma2.getDeviceType gives null for a scan record that advertises no service UUIDs.
 */
package com.welnemex.amxtherma.controllers.detectors;

import static org.junit.Assert.assertNull;

import android.bluetooth.le.ScanRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InternalDetectorsTest {
    @Test
    public void aRecordWithoutServiceUuidsIsNotTheDevice() {
        // Only the flags field: no service UUIDs are advertised.
        ScanRecord record = ScanRecord.parseFromBytes(new byte[]{0x02, 0x01, 0x06});

        // The bytes form one AD structure: length 2 covers type 0x01 (flags) and its value 0x06.
        assertNull(new InternalDetectors.Therma2().getDeviceType(record));
    }
}
