/*
 * Checks that BlueGeckoController.get blocks its caller until a read arrives for the
 * characteristic it asked for, and ignores reads of others. The caller runs on its own thread.
 * Reads are delivered only once that thread is in TIMED_WAITING, so each one lands while get is
 * waiting.
 */
package com.welnemex.amxtherma.controllers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.welnemex.amxtherma.controllers.callbacks.BluetoothGattCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BlueGeckoControllerTest {
    private static final String SERVICE = "593C7B06-AB20-40BE-8177-4AB1AB132020";
    private static final String WANTED = "591eddc9-0ebe-4512-af25-b83ce44d24de";
    private static final String AHEAD = "4aecb80d-0f0a-45d4-a2da-4796f114b8d3";

    private static BluetoothGattCharacteristic characteristic(String uuid) {
        return new BluetoothGattCharacteristic(UUID.fromString(uuid), 0, 0);
    }

    @Test
    public void getWaitsForTheReadOfItsOwnCharacteristic() throws Exception {
        BluetoothGattCallback callback = mock(BluetoothGattCallback.class);
        when(callback.getServiceUUID()).thenReturn(SERVICE);
        BlueGeckoController controller = new BlueGeckoController(callback);
        BluetoothGatt gatt = mock(BluetoothGatt.class);
        Thread caller = new Thread(() -> controller.get(WANTED, 5000));
        caller.start();
        // Polls every 5 ms; the 5000 ms timeout puts the thread in TIMED_WAITING. Without this
        // wait, a read could arrive before get starts waiting.
        while (caller.getState() != Thread.State.TIMED_WAITING)
            Thread.sleep(5);

        // A successful read of another UUID; the thread still alive after 300 ms shows it was not
        // taken as the answer.
        controller.onCharacteristicRead(gatt, characteristic(AHEAD), BluetoothGatt.GATT_SUCCESS);
        caller.join(300);
        assertTrue(caller.isAlive());

        controller.onCharacteristicRead(gatt, characteristic(WANTED), BluetoothGatt.GATT_SUCCESS);
        // Up to 1000 ms, far below get's 5000 ms timeout, so the thread ending shows the matching
        // read released it.
        caller.join(1000);
        assertFalse(caller.isAlive());
    }
}
