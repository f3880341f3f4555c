package com.welnemex.amxtherma.controllers;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.welnemex.amxtherma.AdvertisingPacket;
import com.welnemex.amxtherma.controllers.BluetoothLeService.Characteristics;
import com.welnemex.amxtherma.events.SignalStrengthReadEvent;
import com.welnemex.amxtherma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.amxtherma.events.bluetooth.InternalConnectionStateChangedEvent;
import com.welnemex.amxtherma.util.BleConnectionCompat;
import com.welnemex.amxtherma.util.BlueRadUtil;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;

/**
 * A general purpose class that wraps BluetoothGatt to interact with the bluetooth-sensor.
 */

public class BlueGeckoController extends BluetoothGattCallback {

    private static final String API_TAG = "AMXSDK";

    /**
     * A set of values that represent different Device-Types
     */
    @SuppressWarnings("WeakerAccess")
    public interface Devices {
        /**
         * A color-muse device
         */
        int COLOR_MUSE = 0;
        /**
         * A PRO color-muse device
         */
        int COLOR_MUSE_PRO = 3;

        int SPECTRO = 2;

        int SPECTRO_PRINT = 4;

        int THERMA_2 = 1;

        /**
         * THERMA 3
         */
        int THERMA_3 = 16;

        /**
         * THERMA 3 Lite
         */
        int THERMA_3_LITE = 17;
    }

    private final Integer mDeviceType;
    private final Handler mMainHandler;
    private final com.welnemex.amxtherma.controllers.callbacks.BluetoothGattCallback mCallback;
    private BluetoothGatt mBluetoothGatt;
    private boolean isConnected;
    private boolean mUserDisconnect = false;

    AdvertisingPacket advertisingData;

    // connection retry count
    private int connectionRetries = 0;
    private final AtomicInteger mStatusCode = new AtomicInteger();
    // The characteristic whose read completed last; guarded by mStatusCode.
    private UUID mReadCharacteristic;

    private int rssiStrength;

    private boolean didDisconnect;

    public AdvertisingPacket getAdvertisingData() {
        return advertisingData;
    }

    /**
     * The RSSI starts at -100 until a read or a scan value replaces it.
     */
    BlueGeckoController(com.welnemex.amxtherma.controllers.callbacks.BluetoothGattCallback c) {
        super();
        mMainHandler = new Handler(Looper.getMainLooper());
        mDeviceType = c.getDeviceType();
        rssiStrength = -100;
        mCallback = c;
    }

    BlueGeckoController(com.welnemex.amxtherma.controllers.callbacks.BluetoothGattCallback c, AdvertisingPacket advertisingPacket, int RSSI) {
        this(c);
        rssiStrength = RSSI;
        advertisingData = advertisingPacket;
    }

    public void connect(Context appContext, BluetoothDevice b) {
        OperationManager.request(new ConnectionOperation(b, appContext));
    }

    /**
     * This function requests that the device implementation uses
     * the supplied connection-priority value to achieve certain
     * practical behaviors.
     *
     * @param connectionPriority such as: {@link android.bluetooth.BluetoothGatt#CONNECTION_PRIORITY_BALANCED}
     */
    public void requestConnectionPriority(int connectionPriority) {
        if (mBluetoothGatt == null) return;
        OperationManager.request(new ConnectionPriorityChangeOperation(mBluetoothGatt.getDevice(), connectionPriority));
    }

    /**
     * Requests a change in the negotiated MTU
     *
     * @param mtu the requested MTU size
     */
    public void requestMTU(int mtu) {
        if (mBluetoothGatt == null)
            return;
        OperationManager.request(new MtuOperation(mBluetoothGatt.getDevice(), mtu));
    }

    /**
     * Requests the rssi-value be read through the distant device
     */
    public void requestRSSI() {
        if (mBluetoothGatt == null) return;
        OperationManager.request(new ReadSignalStrengthOperation(mBluetoothGatt.getDevice()));
    }

    /**
     * Disconnect a Gatt Device
     */

    void disconnect(final BluetoothDevice d) {
        // Only a connected controller whose GATT belongs to this device starts a disconnect. Calls
        // for other devices are ignored.
        if (!isConnected)
            return;

        if (mBluetoothGatt == null) return;
        if (!d.equals(mBluetoothGatt.getDevice())) return;

        Log.d(API_TAG, "disconnected isConnected: " + isConnected + " addr: " +
                mBluetoothGatt.getDevice().getAddress());
        // Marks the disconnect as user-made and sets the retry count past the retry limit, so
        // onConnectionStateChange will not reconnect.
        mUserDisconnect = true;
        connectionRetries = 4;
        didDisconnect = false;

        // If no disconnected callback arrives within 2 seconds, this forces the teardown with
        // status 0.
        mMainHandler.postDelayed(() -> {
            if (didDisconnect || mBluetoothGatt == null) return;
            teardown(d, 0);
        }, TimeUnit.SECONDS.toMillis(2));

        mBluetoothGatt.disconnect();
    }

    //the disconnect function has the chance of 'failing' to result in a callback that confirms completion.
    private void teardown(BluetoothDevice d, int status) {
        // Must run before close, because isConnected(boolean) reads the device from
        // mBluetoothGatt. After that the field is set to null.
        isConnected(false);
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        mUserDisconnect = false;
        EventBus.getDefault().post(new ConnectionStateChangedEvent(d, BluetoothGatt.STATE_DISCONNECTED, status, this));
    }

    /**
     * Obtain the signal, or rssi-strength for this gatt-device.
     *
     * @return the last known rssi value.
     */
    public int getRssiStrength() {
        return rssiStrength;
    }

    public void setRssiStrength(int rssiStrength) {
        this.rssiStrength = rssiStrength;
    }

    private void isConnected(boolean connect) {
        if (connect != isConnected) {
            // On any change of state, this drops the handler messages keyed by the device hash. It
            // then resets the query semaphore to exactly one permit, so queued work does not
            // block.
            OperationManager.mHandler.removeMessages(mBluetoothGatt.getDevice().hashCode());
            //if we planned any reads & gets, flush them now.
            OperationManager.getQuerySemaphore().drainPermits();
            if (OperationManager.getQuerySemaphore().availablePermits() == 0)
                OperationManager.getQuerySemaphore().release();
        }
        isConnected = connect;
    }

    /**
     * @return a boolean value, indicating whether the gatt-device is connected.
     */
    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Obtains the type of the connected device
     *
     * @return The type flags. Possible values can be {@link BlueGeckoController.Devices}
     */
    public int getDeviceType() {
        return mCallback.getDeviceType();
    }

    /**
     * @return the primary-service's UUID for this device.
     */
    private UUID getServiceUUID() {
        return UUID.fromString(mCallback.getServiceUUID());
    }

    public boolean registerForNotification(String characteristic) {
        if (mBluetoothGatt == null) return false;
        OperationManager.request(new EnablesNotificationsOperation(mBluetoothGatt.getDevice(), characteristic));
        return true;
    }

    /**
     * Conditionally checks for the presence of the characteristic-uuid under the bt-primary service
     *
     * @param characteristic name of the service-characteristic
     * @return a boolean stating the characteristic is present.
     */
    public boolean has(String characteristic) {
        // Without a GATT this returns true, so a missing characteristic is not reported before
        // connecting.
        if (mBluetoothGatt == null)
            return true;

        // THERMA_3_LITE is reported as lacking this one characteristic, even if discovery lists
        // it.
        if (mDeviceType == BlueGeckoController.Devices.THERMA_3_LITE &&
                characteristic.equals(Characteristics.TEMPERATURE)) return false;

        UUID serviceUUID = getServiceUUID();
        UUID characteristicUUID = UUID.fromString(characteristic);
        // Throws NullPointerException when the primary service was not discovered.
        return Objects.requireNonNull(mBluetoothGatt.getService(serviceUUID), "gatt service is missing")
                .getCharacteristic(characteristicUUID) != null;
    }

    /**
     * Queries the characteristic (using Identifier), asynchronously
     *
     * @param characteristic identifying the characteristic (by uuid <code>String</code>object)
     */
    public void read(String characteristic) {
        if (mBluetoothGatt == null) return;
        OperationManager.request(new ReadOperation(mBluetoothGatt.getDevice(), characteristic));
    }

    /**
     * offset and count are not used. The whole value array is written.
     */
    public void write(String characteristic, byte[] value, int offset, int count) {
        if (mBluetoothGatt == null) return;
        OperationManager.request(new WriteOperation(mBluetoothGatt.getDevice(), characteristic, value));
    }


    /**
     * Interestingly, this function is more <code>.getter</code> than 'read'.
     * This is because we are both calling read, and immediately following that, performing
     * <code>BlueRadUtil.getValue(..)</code>
     *
     * @param characteristic identifies the characteristic
     * @return a byte[] containing the data from within this characteristic object.
     */
    @Deprecated
    public byte[] get(String characteristic) {
        read(characteristic);
        return waitForTransmission(getServiceUUID(), characteristic, 3000);
    }

    public byte[] get(String characteristic, int sendoffWait) {
        read(characteristic);
        return waitForTransmission(getServiceUUID(), characteristic, sendoffWait);
    }

    /**
     * Writes the connection-confirm value to its characteristic.
     */
    public void sendConnectionConfirm() {
        write(Characteristics.CONNECTION_CONFIRM, new byte[]{0x01}, 0, 1);
    }

    /**
     * Waits up to timeout milliseconds for a read to complete, and then retrieves data written to
     * the characteristic object.
     *
     * @param srv      used by getValue
     * @param bta      used by getValue
     * @param timeout duration to wait for a response
     * @return Bytes from the characteristic
     */
    private byte[] waitForTransmission(UUID srv, String bta, int timeout) {
        // Blocks the caller until the read of this characteristic completes or the timeout ends;
        // reads queued ahead of it also notify, and the wait goes on past them. In both cases it
        // returns the characteristic's cached value, which may be stale after a timeout. Do not
        // call this on the thread that delivers GATT callbacks.
        synchronized (mStatusCode) {
            try {
                UUID characteristic = UUID.fromString(bta);
                long end = System.currentTimeMillis() + timeout;
                mReadCharacteristic = null;
                while (!characteristic.equals(mReadCharacteristic) && System.currentTimeMillis() < end)
                    mStatusCode.wait(Math.max(1, end - System.currentTimeMillis()));
                return BlueRadUtil.getValue(mBluetoothGatt, srv, characteristic);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Starts the GATT call for the current operation. A true result means a callback should later
     * call OperationManager.operationComplete. False means nothing was started.
     */
    boolean perform(Operation operation) {
        if (operation instanceof DiscoveryOperation)
            //(on return true) and upon completion ->
            // this.onServicesDiscovered()
            return mBluetoothGatt.discoverServices();
        else if (operation instanceof ReadOperation)
            return BlueRadUtil.read(mBluetoothGatt, getServiceUUID(), ((ReadOperation) operation).getCharacteristicUUID());
        else if (operation instanceof WriteOperation) {
            WriteOperation data = (WriteOperation) operation;
            return BlueRadUtil.writeData(mBluetoothGatt, getServiceUUID(), data.getCharacteristicUUID(), data.getBytes());
        } else if (operation instanceof MtuOperation) {
            if (mBluetoothGatt == null)
                return false;
            return mBluetoothGatt.requestMtu(((MtuOperation) operation).getRequestedSize());
        } else if (operation instanceof EnablesNotificationsOperation) {
            return BlueRadUtil.setCharacteristicIndication(mBluetoothGatt, getServiceUUID(),
                    ((EnablesNotificationsOperation) operation).getCharacteristicUUID());
        } else if (operation instanceof ReadSignalStrengthOperation) {
            if (mBluetoothGatt == null) return false;
            return mBluetoothGatt.readRemoteRssi();
        } else if (operation instanceof ConnectionPriorityChangeOperation) {
            if (mBluetoothGatt == null) return false;
            int priority = ((ConnectionPriorityChangeOperation) operation).getConnectionPriority();
            boolean cr = mBluetoothGatt.requestConnectionPriority(priority);
            // Before Android O, onConnectionUpdated is not called back, so the operation is
            // completed after 2 seconds.
            if (cr && Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                mMainHandler.postDelayed(OperationManager::operationComplete, TimeUnit.SECONDS.toMillis(2));
            return cr;
        } else if (operation instanceof ConnectionOperation) {
            Log.d(API_TAG, "[connect] gatt: " + mBluetoothGatt + " isConnected: " + isConnected);
            // Refuses to connect again while already connected.
            if (isConnected) {
                Log.w(API_TAG, "ignore connect already connection in progress");
                return false;
            }
            if (mBluetoothGatt == null) {
                //the GATT object has not yet been assigned so we must use the currentOperation's params to construct a new one
                mBluetoothGatt = new BleConnectionCompat(((ConnectionOperation) operation).getAppContext()).connectGatt(operation.getBluetoothDevice(), false, this);
            } else {
                mBluetoothGatt.connect();
            }
            // If no connection is made within 2.5 seconds, this ends the pending operation only if
            // it is still the current one, and then tries to disconnect.
            mMainHandler.postDelayed(() -> {
                if (isConnected)
                    return;

                if (operation.equals(OperationManager.getCurrentOperation()))
                    OperationManager.operationComplete();

                if (mBluetoothGatt != null) {
                    Log.d(API_TAG, "connection timeout elapsed addr: " + mBluetoothGatt.getDevice().getAddress());
                    disconnect(mBluetoothGatt.getDevice());
                }
            }, 2500L);
            return true;
        } else if (operation instanceof DisconnectionOperation) {
            // nothing is performed for a disconnection operation
        }
        return false;
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);
        // Completes the operation before the status check, so a failed RSSI read does not stall
        // the queue.
        OperationManager.operationComplete();
        Log.w(API_TAG, "[onReadRemoteRssi] status: " + status + " addr: " + gatt.getDevice().getAddress());
        if (status != BluetoothGatt.GATT_SUCCESS)
            return;
        rssiStrength = rssi;
        EventBus.getDefault().post(new SignalStrengthReadEvent(gatt.getDevice(), rssi));
    }

    @Override
    public void onConnectionUpdated(BluetoothGatt gatt, int interval, int latency, int timeout, int status) {
        Log.d(API_TAG, "[onConnectionUpdated] interval: " + interval + " latency: " + latency + " timeout: " + timeout + " status: " + status);
        // Only a pending priority change is completed. Connection updates for other reasons are
        // just logged.
        if (OperationManager.mCurrentOp instanceof ConnectionPriorityChangeOperation)
            OperationManager.operationComplete();
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.d(API_TAG, "[onConnectionStateChange] status: " + status + "   new_state: " + newState + " addr: " + gatt.getDevice().getAddress());

        EventBus.getDefault().post(new InternalConnectionStateChangedEvent(gatt.getDevice(), newState, status, this));

        // Status 133 refreshes the device cache before the state is handled.
        if (status == 133)
            BlueRadUtil.refreshDeviceCache(gatt);

        if (newState == BluetoothGatt.STATE_CONNECTED) {
            // Signal completion for a ConnectionOperation.
            OperationManager.operationComplete();

            isConnected(true);
            EventBus.getDefault().post(new ConnectionStateChangedEvent(gatt.getDevice(), newState, status, this));
            // perform service discovery on the connected device
            OperationManager.request(new DiscoveryOperation(gatt.getDevice()));
            return;
        }

        if (newState == BluetoothGatt.STATE_DISCONNECTED) {
            // Without a user disconnect, this allows one retry: the first drop raises the count to
            // 1 and retries, the second raises it to 2 and stops. Status 19 never retries.
            boolean connectionRetry = !mUserDisconnect && ++connectionRetries < 2;
            if (status == 19) connectionRetry = false;

            if (!mUserDisconnect)
                gatt.disconnect();
            // indicate that it is done.
            didDisconnect = true;
            teardown(gatt.getDevice(), status);
            if (connectionRetry && OperationManager.mService.isBluetoothEnabled())
                // retry the connection
                mMainHandler.postDelayed(() -> connect(OperationManager.mService, gatt.getDevice()), 250);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int s) {
        super.onServicesDiscovered(g, s);

        OperationManager.operationComplete();

        if (s != BluetoothGatt.GATT_SUCCESS) {
            Log.wtf(API_TAG, "invalid use of bluetooth-framework");
            EventBus.getDefault().post(new ConnectionStateChangedEvent(g.getDevice(), ConnectionStateChangedEvent.STATE_FAILED_INITIALIZATION, s, this));
            return;
        }

        // Devices without the expected primary service are disconnected and reported with state
        // -1.
        if (g.getService(getServiceUUID()) == null) {
            disconnect(g.getDevice());
            EventBus.getDefault().post(new ConnectionStateChangedEvent(g.getDevice(), ConnectionStateChangedEvent.STATE_FAILED_INITIALIZATION, s, this));
            Log.d(API_TAG, String.format("bluetooth device (%s) services were detected, but missing the expected service-uuid %s", g.getDevice().getAddress(), getServiceUUID()));
            return;
        }

        // A successful discovery resets the retry count for later drops.
        connectionRetries = 0;

        try {
            mCallback.onServicesDiscovered(g, s);
        } catch(Exception e) {
            Log.e(API_TAG, "error in callback onServicesDiscovered", e);
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
        super.onMtuChanged(g, mtu, status);
        Log.d(API_TAG, "mtu changed: " + mtu + " status: " + status);
        // The finally block completes the operation even when the callback throws.
        try {
            mCallback.onMtuChanged(g, mtu, status);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            OperationManager.operationComplete();
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        try {
            super.onCharacteristicRead(g, c, status);
            // Wakes the thread waiting in waitForTransmission. This happens before the callback,
            // so the waiter is not held up by it.
            synchronized (mStatusCode) {
                mStatusCode.set(status);
                mReadCharacteristic = c.getUuid();
                mStatusCode.notify();
            }
            mCallback.onCharacteristicRead(g, c, status);
            // Status 133 drops the link and marks this controller disconnected.
            if (status == 133) {
                g.disconnect();
                isConnected(false);
            }
        } catch (Exception e) {
            //swallowing the exception in this case.
            Log.e(API_TAG, "error in onCharacteristicRead", e);
        } finally {
            OperationManager.operationComplete();
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
        super.onDescriptorWrite(g, d, status);
        // Completes the operation before the callback. An exception thrown here is not caught.
        OperationManager.operationComplete();
        mCallback.onDescriptorWrite(g, d, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        try {
            super.onCharacteristicWrite(g, c, status);

            mCallback.onCharacteristicWrite(g, c, status);

            // A write that is not permitted refreshes the device cache.
            if (status == BluetoothGatt.GATT_WRITE_NOT_PERMITTED)
                BlueRadUtil.refreshDeviceCache(g);

            if (status == 133) {
                g.disconnect();
                isConnected(false);
            }
        } catch (Exception e) {
            Log.e(API_TAG, "error in onCharacteristicWrite", e);
        } finally {
            OperationManager.operationComplete();
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
        try {
            mCallback.onCharacteristicChanged(g, c);
        } catch (Exception e) {
            Log.e(API_TAG, "error in onCharacteristicChanged", e);
        }
    }

    BluetoothDevice getDevice() {
        return mBluetoothGatt==null?null:mBluetoothGatt.getDevice();
    }
}
