/*
 * Manages one Bluetooth LE discovery session and one connected AMXDevice on top of a bound
 * BluetoothLeService. initialize binds the service, and onServiceConnected stores it, sets up
 * AmxGattProfile with a DiscoveryScanDetector and the profile as GATT callback, then hands the SDK
 * to the initialize listener, so discovery and connect work only after that callback.
 * discoverBluetoothDevices runs a filtered scan whose callback fills mDiscoveredDevices, keeping
 * one entry per address, until stopDiscoveringDevices, a scan failure or the optional timeout ends
 * it. connect registers the chosen device on the EventBus and asks the service to connect, and
 * ConnectionStateChangedEvent handled on the main thread then starts device initialization or
 * clears the connection. State changes go to the connection-state listener and failures to the
 * error listener.
 */
package com.norsazo.amxframework;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.annotation.Nullable;

import com.norsazo.amxframework.error.BluetoothDisabledException;
import com.norsazo.amxframework.error.BluetoothServiceDisconnectedException;
import com.norsazo.amxframework.error.ConnectionFailedException;
import com.norsazo.amxframework.error.DeviceDiscoveryFailedException;
import com.norsazo.amxframework.error.IErrorListener;
import com.norsazo.amxframework.error.LocationDeniedException;
import com.norsazo.amxframework.error.SdkUninitializedException;
import com.welnemex.amx.bluetooth.AmxGattProfile;
import com.welnemex.amx.bluetooth.DiscoveryScanDetector;
import com.welnemex.amxtherma.controllers.BluetoothLeService;
import com.welnemex.amxtherma.events.bluetooth.ConnectionStateChangedEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements ServiceConnection so it receives the service binder itself, and is also an EventBus
 * subscriber for connection-state events.
 */
public class AMXConnectionManager implements ServiceConnection {
    @Nullable private IConnectionStateListener mConnectionStateListener;
    @Nullable private IErrorListener mErrorListener;
    @Nullable private IInitializeListener mInitializeListener;
    /**
     * Non-null only while a scan is active; stopBluetoothScan sets it to null, and the scan
     * callback checks it so results arriving afterwards are dropped.
     */
    @Nullable private List<AMXDevice> mDiscoveredDevices;
    /**
     * The single device whose connection events are handled; set in connect and cleared by
     * disconnect or by a disconnected event.
     */
    @Nullable private AMXDevice mConnectedDevice;

    @Nullable private Context mContext;
    /**
     * mSdk and mInitializeListener are kept only until onServiceConnected reports initialization,
     * then set to null.
     */
    @Nullable private AMXSDK mSdk;
    @Nullable private BluetoothLeService mService;
    /**
     * Identifies the current scan: stopBluetoothScan uses it to stop the scan, and the timeout
     * compares against it to tell its own scan from a later one.
     */
    @Nullable private ScanCallback scanCallback;

    /**
     * Blocks a second discovery while one runs; it is reset by stopBluetoothScan, onScanFailed and
     * stopDiscoveringDevices.
     */
    private Boolean mIsScanning = false;

    AMXConnectionManager() {
        // Registering here is what lets onEvent receive ConnectionStateChangedEvent for the
        // connected device.
        EventBus.getDefault().register(this);
    }

    public BluetoothLeService getService() {
        return mService;
    }

    @Nullable
    public AMXDevice getConnectedDevice() {
        return mConnectedDevice;
    }

    @Override
    protected void finalize() throws Throwable {
        EventBus.getDefault().unregister(this);
        mConnectionStateListener = null;
        mErrorListener = null;
        super.finalize();
    }

    /**
     * Only stores references and requests the bind; the service is usable once onServiceConnected
     * runs, and until then verifySdkInitialized reports SdkUninitializedException.
     */
    void initialize(AMXSDK sdk, IConnectionStateListener listener, IInitializeListener initializeListener, IErrorListener errorListener) {
        mSdk = sdk;
        mConnectionStateListener = listener;
        mInitializeListener = initializeListener;
        mErrorListener = errorListener;
        mContext = sdk.getContext();
        Intent intent = new Intent(mContext, BluetoothLeService.class);
        mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    /**
     * Starts a scan only when none is running and both checks pass; a failing check reports its
     * own error and nothing starts. A maxDiscoveryMillis of zero or less sets no time limit.
     */
    public void discoverBluetoothDevices(final IDiscoveryListener listener, long maxDiscoveryMillis) {
        // if a new discovery is already active, do nothing.
        Log.d("AMXConnectionManager", "discoverBluetoothDevices called");
        if (mIsScanning) return;

        if (verifySdkInitialized() && verifyBluetoothOn()) {
            Log.d("AMXConnectionManager", "Starting device discovery");
            // A fresh list per scan, so devices from an earlier session are reported as discovered
            // again.
            mDiscoveredDevices = new ArrayList<>();

            // Set before startLeScan so a repeated call made meanwhile returns at the guard above.
            mIsScanning = true;
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    Log.d("AMXConnectionManager", "onScanResult");
                    // Fields are read on each result, so results after the scan stopped are ignored
                    BluetoothLeService service = mService;
                    List<AMXDevice> devices = mDiscoveredDevices;
                    if(service != null && devices != null) {
                        // Every result is also handed to the service, before the duplicate check
                        // below.
                        service.newBluetoothDevice(result);

                        BluetoothDevice bluetoothDevice = result.getDevice();
                        // A device keeps advertising, so its results repeat: for example three
                        // results from one address give one onDeviceDiscovered and then two
                        // onDeviceRssiUpdated calls.
                        AMXDevice amxDevice = getExistingDevice(bluetoothDevice);

                        if (amxDevice == null) {
                            amxDevice = new AMXDevice(bluetoothDevice, result.getRssi());
                            devices.add(amxDevice);
                            listener.onDeviceDiscovered(amxDevice);
                        }
                        else {
                            amxDevice.setRssi(result.getRssi());
                            listener.onDeviceRssiUpdated(amxDevice);
                        }
                    }
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                    // Batch results are only logged; no devices are added from them.
                    Log.d("AMXConnectionManager", "OnBatchScanResults with " + results.size() + " results");
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    Log.d("AMXConnectionManager", "Scanning for devices failed with errorCode " + errorCode);
                    // Clearing the flag lets a new discovery call be accepted again.
                    mIsScanning = false;
                    mErrorListener.onError(new DeviceDiscoveryFailedException(errorCode));
                }

                @Nullable
                private AMXDevice getExistingDevice(BluetoothDevice btDevice) {
                    List<AMXDevice> devices = mDiscoveredDevices;
                    if (devices == null) return null;
                    String address = btDevice.getAddress();
                    for (AMXDevice d : devices) {
                        if (d.getAddress().equalsIgnoreCase(address)) {
                            return d;
                        }
                    }
                    return null;
                }
            };

            // The filter limits the scan to devices advertising the AmxGattProfile service UUID.
            List<ScanFilter> filters = getScanFilters();
            mService.startLeScan(filters, scanCallback);

            if (maxDiscoveryMillis > 0) {
                // Ends only this scan; a scan started after it keeps its own limit.
                final ScanCallback callback = scanCallback;
                // The timeout runs on the main looper and, when it ends the scan, reports the
                // collected list to the same listener that started it.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (mIsScanning && scanCallback == callback)
                        stopDiscoveringDevices(listener);
                }, maxDiscoveryMillis);
            }

            // Reported right after the scan is requested; a failure arrives later through
            // onScanFailed.
            mConnectionStateListener.onConnectionStateChanged(ConnectionState.ScanningForDevices);
        }
    }

    /**
     * Only an active scan is reported: it is stopped and the collected list goes to the listener
     * before the state change. Otherwise the flag is just reset and no callback fires.
     */
    public void stopDiscoveringDevices(IDiscoveryListener listener) {
        // The list is captured first because stopBluetoothScan sets the field to null.
        final List<AMXDevice> devices = mDiscoveredDevices;
        if (mIsScanning && devices != null) {
            stopBluetoothScan();

            listener.onDeviceDiscoveryCompleted(devices);
            mConnectionStateListener.onConnectionStateChanged(ConnectionState.FinishedScanningForDevices);
        }
        else {
            mIsScanning = false;
        }
    }

    /**
     * Drops any previous device first, so at most one device is registered and connected; if the
     * service is not bound nothing else happens. A running scan is stopped without
     * onDeviceDiscoveryCompleted.
     */
    public void connect(AMXDevice device) {
        disconnect();
        BluetoothDevice btDevice = device.getBluetoothDevice();
        BluetoothLeService service = mService;
        if (btDevice != null && service != null) {
            stopBluetoothScan();
            mConnectedDevice = device;
            // Only the device being connected listens for replies; disconnect lets it go again.
            if (!EventBus.getDefault().isRegistered(device))
                EventBus.getDefault().register(device);
            mConnectionStateListener.onConnectionStateChanged(ConnectionState.ConnectingToDevices);
            // The outcome arrives later as ConnectionStateChangedEvent, handled by onEvent.
            service.connectDevice(btDevice);
        }
    }

    /**
     * Does nothing when no device is held. Otherwise the service disconnects only a
     * still-connected device, but the state is cleared, the device unregistered and Disconnected
     * reported in every case, even with the service gone.
     */
    public void disconnect() {
        // Disconnect existing device if any
        AMXDevice connectedDevice = mConnectedDevice;
        if (connectedDevice == null) return;

        BluetoothDevice btDevice = connectedDevice.getBluetoothDevice();
        BluetoothLeService service = mService;
        if (btDevice != null && service != null) {
            if (service.isDeviceConnected(btDevice)) {
                service.disconnectDevice(btDevice);
            }
        }

        mConnectedDevice = null;
        EventBus.getDefault().unregister(connectedDevice);
        mConnectionStateListener.onConnectionStateChanged(ConnectionState.Disconnected);
    }

    //region interface ServiceConnection

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.d("AMXConnectionManager", "onServiceConnected: " + name);

        // The binder is cast to BluetoothLeService.LocalBinder, so the service must run in this
        // process.
        mService = ((BluetoothLeService.LocalBinder) service).getService();

        AmxGattProfile.init(mService);
        AmxGattProfile.instance().setService(mService);

        // Clearing first means a repeated bind leaves one detector and one GATT callback instead
        // of duplicates.
        mService.getCallbacks().clear();
        mService.getDetectors().clear();
        mService.registerDetector(new DiscoveryScanDetector());
        mService.registerGattCallbacks(AmxGattProfile.instance());

        // The initialize listener is called once, then it and the SDK reference are released.
        mInitializeListener.onInitialized(mSdk);
        mSdk = null;
        mInitializeListener = null;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.d("AMXConnectionManager", "onServiceDisconnected: " + name);
        // With the service gone, later discovery calls fail verifySdkInitialized and connect does
        // nothing.
        mService = null;
        mErrorListener.onError(new BluetoothServiceDisconnectedException());
    }

    //endregion
    //region interface EventBus callbacks

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectionStateChangedEvent event) {
        Log.d("AMXConnectionManager", "onEvent - ConnectionStateChanged new_state: " + event.getConnectionState()
            + " gatt_status: " + event.getGattStatus());

        AMXDevice connectedDevice = mConnectedDevice;
        // Events for any other device, or when none is connected, are ignored; devices are
        // compared by reference, not by address.
        if (connectedDevice == null || event.getBluetoothDevice() != connectedDevice.getBluetoothDevice()) return;

        int connectionState = event.getConnectionState();
        // States other than the three below are ignored.
        switch (connectionState) {
            case ConnectionStateChangedEvent.STATE_CONNECTED_WITH_SERVICES:
                // Services are ready, so the device starts reading its information and reports
                // DeviceReady itself once all reads arrive.
                connectedDevice.initialize(mConnectionStateListener);
                break;
            case BluetoothProfile.STATE_DISCONNECTED:
                // A disconnect from the device side clears the same state as disconnect(), without
                // calling the service.
                mConnectedDevice = null;
                EventBus.getDefault().unregister(connectedDevice);
                mConnectionStateListener.onConnectionStateChanged(ConnectionState.Disconnected);
                break;
            case ConnectionStateChangedEvent.STATE_FAILED_INITIALIZATION:
                mErrorListener.onError(new ConnectionFailedException());
                break;
        }
    }

    //endregion
    //region internal/private methods

    private List<ScanFilter> getScanFilters() {
        List<ScanFilter> filters = new ArrayList<>();

        filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(AmxGattProfile.BLUETOOTH_SERVICE_UUID)).build());

        return filters;
    }

    /**
     * Passes only after onServiceConnected has set the service and initialize has set the context.
     */
    private boolean verifySdkInitialized() {
        BluetoothLeService service = mService;
        Context context = mContext;
        if (service == null || context == null) {
            mErrorListener.onError(new SdkUninitializedException());
            return false;
        }

        Log.d("AMXConnectionManager", "Verified SDK initialized");
        return true;
    }

    /**
     * Runs after verifySdkInitialized, which ensures the context and service are set. Scanning is
     * allowed if BLUETOOTH_SCAN is granted, or if both coarse and fine location are granted;
     * otherwise LocationDeniedException is reported.
     */
    private boolean verifyBluetoothOn() {
        BluetoothLeService service = mService;
        Context context = mContext;

        boolean hasCoarse = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean hasFine = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED && !(hasFine && hasCoarse)) {
            mErrorListener.onError(new LocationDeniedException());
            return false;
        }

        if (!service.isBluetoothEnabled()) {
            mErrorListener.onError(new BluetoothDisabledException());
            return false;
        }

        Log.d("AMXConnectionManager", "Verified bluetooth enabled");
        return true;
    }

    /**
     * The scan is stopped only when both service and callback exist, but the flag and list are
     * cleared either way, which makes the scan callback ignore later results.
     */
    private void stopBluetoothScan() {
        BluetoothLeService service = mService;
        ScanCallback callback = scanCallback;
        if (service != null && callback != null) {
            service.stopLeScan(callback);
            scanCallback = null;
        }

        mIsScanning = false;
        mDiscoveredDevices = null;
    }

    //endregion
}
