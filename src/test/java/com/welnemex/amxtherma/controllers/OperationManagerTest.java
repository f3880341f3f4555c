/*
 * Queues two signal-strength operations on the static OperationManager. The first is for a device
 * whose requireBle throws; the test checks that the second still reaches its controller's perform.
 * Because the manager is static, setService must come before request. The test ends with
 * operationComplete once the second operation has been performed.
 */
package com.welnemex.amxtherma.controllers;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OperationManagerTest {
    @Test
    public void anOperationThatThrowsDoesNotHoldUpTheQueue() {
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice gone = adapter.getRemoteDevice("11:22:33:44:55:66");
        BluetoothDevice known = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF");
        BluetoothLeService service = mock(BluetoothLeService.class);
        BlueGeckoController controller = mock(BlueGeckoController.class);
        // The exception makes the first queued operation fail before any controller is reached.
        when(service.requireBle(gone)).thenThrow(new NullPointerException("no controller"));
        when(service.requireBle(known)).thenReturn(controller);
        // perform reports success for any operation.
        when(controller.perform(any())).thenReturn(true);
        OperationManager.setService(service);

        OperationManager.request(new ReadSignalStrengthOperation(gone));
        OperationManager.request(new ReadSignalStrengthOperation(known));

        // Waits up to 2 s, since the queue may run operations off the test thread; it passes once
        // perform has been called.
        verify(controller, timeout(2000)).perform(any());
        OperationManager.operationComplete();
    }
}
