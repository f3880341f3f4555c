/*
 * Tests AmxGattProfile against a mocked BluetoothLeService that returns a mocked
 * BlueGeckoController for one Robolectric device. Outgoing requests are checked as writes on that
 * controller, and device replies are fed in as RxChar notifications. setUp runs before each test
 * so the device, the service lookup and the gatt all agree. The results list gathers what the
 * request callbacks deliver.
 */
package com.welnemex.amx.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.AdditionalMatchers.aryEq;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;

import com.welnemex.amxtherma.controllers.BlueGeckoController;
import com.welnemex.amxtherma.controllers.BluetoothLeService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Requests the profile sends for a device, and how it reads the device's replies. */
@RunWith(RobolectricTestRunner.class)
public class AmxGattProfileTest {
    private final BluetoothLeService service = mock(BluetoothLeService.class);
    private final BlueGeckoController controller = mock(BlueGeckoController.class);
    private final BluetoothGatt gatt = mock(BluetoothGatt.class);
    /**
     * Callback values in arrival order; a list rather than one field lets a test prove the
     * callback ran exactly once.
     */
    private final List<Object> results = new ArrayList<>();
    private AmxGattProfile profile;
    private BluetoothDevice device;

    @Before
    public void setUp() {
        device = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter()
                .getRemoteDevice("AA:BB:CC:DD:EE:FF");
        when(service.getBleDevice(device)).thenReturn(controller);
        // The gatt passed with each reply reports the same device the requests were made for.
        when(gatt.getDevice()).thenReturn(device);
        profile = new AmxGattProfile(service);
    }

    /**
     * Takes ints so bytes above 0x7F need no casts at the call site; each is narrowed with (byte),
     * so 0xFF becomes -1.
     */
    private void reply(int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            data[i] = (byte) bytes[i];
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(UUID.fromString(AmxGattProfile.RxChar), 0, 0);
        rx.setValue(data);
        profile.onCharacteristicChanged(gatt, rx);
    }

    @Test
    public void libraryVersionRequestIsSentToTheDevice() {
        profile.requestLibraryVersion(device, (d, version) -> results.add(version));

        // Expects the single command byte 0x0c on TxChar, with the two trailing arguments matched
        // exactly as 0 and 1.
        verify(controller).write(eq(AmxGattProfile.TxChar), aryEq(new byte[]{0x0c}), eq(0), eq(1));
    }

    @Test
    public void calibrationCompletesAfterAnErrorThatIsNotACalibrationError() {
        profile.requestCalibration(device, (d, ok) -> results.add(ok));
        // Error 0x10A, a measurement timeout, then the status "complete" for command 0x06.
        reply(0x00, 0x0A, 0x01);
        reply(0x04, 4, 0, 0x06, 1);

        // Exactly one true shows that the earlier error neither ended calibration with false nor
        // produced a second callback.
        assertEquals(List.of(true), results);
    }

    @Test
    public void selfDiagnosticsWithAnAllZeroCodeYieldsNull() {
        profile.requestSelfDiagnostics(device, (d, code) -> results.add(code));
        // Reply 0x0e with a three-byte all-zero code; the one callback must carry null rather than
        // a value.
        reply(0x0e, 0, 0, 0);

        assertEquals(1, results.size());
        assertNull(results.get(0));
    }
}
