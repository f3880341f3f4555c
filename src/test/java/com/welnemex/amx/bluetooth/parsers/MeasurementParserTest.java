/*
 * Feeds MeasurementParser one history record split into download packets, the way the device sends
 * them. It then checks the single DownloadMeasurementHistoryEvent that dispatch posts on the
 * default EventBus. The test registers itself only around dispatch, so onEvent just keeps the
 * event in downloaded for the assertions that follow.
 */
package com.welnemex.amx.bluetooth.parsers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norsazo.mixit.Readings;
import com.norsazo.standin.AmxDeviceStandIn;
import com.welnemex.amx.bluetooth.events.DownloadMeasurementHistoryEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class MeasurementParserTest {
    private DownloadMeasurementHistoryEvent downloaded;

    @Subscribe
    public void onEvent(DownloadMeasurementHistoryEvent event) {
        downloaded = event;
    }

    /** Parses a download packet [0x05, cmd, index, payload] as AmxHandler hands it on. */
    private static boolean parse(MeasurementParser parser, int cmd, int index, byte[] record, int from, int to) {
        // A 3-byte header plus the slice; for example, bytes 0 to 194 give a 197-byte packet.
        byte[] packet = new byte[3 + to - from];
        packet[0] = 0x05;
        packet[1] = (byte) cmd;
        packet[2] = (byte) index;
        System.arraycopy(record, from, packet, 3, to - from);
        // Passes the cmd byte and the packet from offset 2, so the parser sees the index and then
        // the payload, with length packet.length - 2.
        return parser.parse(packet[1], packet, 2, packet.length - 2);
    }

    @Test
    public void aResentPacketIsDroppedAndCommand4EndsTheRecord() {
        AmxDeviceStandIn.Reading reading = Readings.of(0.25f, 1_700_000_000, true);
        byte[] record = reading.toBytes();
        MeasurementParser parser = new MeasurementParser(1);

        // The record goes out as 194-byte slices 0–194 and 194–388, then the rest; parse stays
        // false until the cmd 4 packet.
        assertFalse(parse(parser, 3, 0, record, 0, 194));
        assertFalse(parse(parser, 3, 1, record, 194, 388));
        // Index 1 arrives twice; the spectra matching below shows the copy did not corrupt the
        // reassembled record.
        assertFalse(parse(parser, 3, 1, record, 194, 388));
        assertTrue(parse(parser, 4, 2, record, 388, record.length));

        EventBus.getDefault().register(this);
        parser.dispatch(null);
        EventBus.getDefault().unregister(this);
        assertEquals(1, downloaded.getMeasurements().size());
        assertArrayEquals(reading.spectra, downloaded.getMeasurements().get(0).getSpectra());
        // createdSeconds 1_700_000_000 times 1000 gives 1_700_000_000_000 ms.
        assertEquals(1_700_000_000_000L, downloaded.getMeasurements().get(0).getCreatedMillis());
        assertTrue(downloaded.getMeasurements().get(0).isContactFaultDetected());
    }
}
