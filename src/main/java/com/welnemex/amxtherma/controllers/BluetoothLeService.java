/*
 * Bound Android service that tracks BLE devices found by scanning. It pairs each device with a
 * BlueGeckoController and forwards connect, read, write and RSSI requests to that controller.
 * onCreate registers the GATT callbacks and detectors, then hands the service to OperationManager.
 * newBluetoothDevice runs a scan result through the detectors in registration order and, on the
 * first match, builds a controller around the callback whose device type matches. Most per-device
 * methods do nothing for a device that is not yet in the map, while requireBle throws for one.
 */
package com.welnemex.amxtherma.controllers;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.ArrayMap;
import android.util.Log;

import com.welnemex.amxtherma.controllers.callbacks.BluetoothGattCallback;
import com.welnemex.amxtherma.controllers.callbacks.ColorMuseGattCallback;
import com.welnemex.amxtherma.controllers.callbacks.DeviceFactory;
import com.welnemex.amxtherma.controllers.callbacks.SpectroGattCallback;
import com.welnemex.amxtherma.controllers.callbacks.ThermaGattCallback;
import com.welnemex.amxtherma.controllers.detectors.InternalDetectors;
import com.welnemex.amxtherma.events.bluetooth.SerialReadEvent;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

public class BluetoothLeService extends Service {
    /**
     * True only on API 26 or later when the companion device setup feature is also reported; the
     * SDK check comes first, so the package manager is only asked on those versions.
     */
    public static boolean useCompanionDeviceAPI(Context context) {
        return Build.VERSION.SDK_INT >= 26 && context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_COMPANION_DEVICE_SETUP);
    }
    /**
     * Returns true only when BLE is a declared system feature, the Bluetooth system service exists
     * and it has an adapter; each missing piece returns false rather than throwing.
     */
    public static boolean hasBluetoothHardware(Context context) {
        PackageManager packageManager = context.getPackageManager();
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            return false;
        }
        return bluetoothManager.getAdapter() != null;
    }
    /**
     * Unlike hasBluetoothHardware, this also needs the adapter to be switched on; it asks the
     * system service again on each call instead of using mBluetoothAdapter.
     */
    public boolean isBluetoothEnabled() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager != null && bluetoothManager.getAdapter() != null
                && bluetoothManager.getAdapter().isEnabled();
    }

    /**
     * Characteristic UUIDs in lowercase string form; callers pass these to readCharacteristic,
     * writeCharacteristic and hasCharacteristic, and the operation classes parse them with
     * UUID.fromString.
     */
    public interface Characteristics {
        String COLOR_SCAN = "1a0ad4bf-7bdc-49a3-81d0-ca96ab705ed2";
        String CALIBRATION_CORRECTION_FACTOR = "5357adb6-c11c-4c19-8bc0-a7c146003e5a";
        String EMISSIVE_SPECTRAL_SCAN = "ec4ca502-982a-4fc2-82ec-033e37ab4fe9";
        String OLED_CONTROL = "d48193b1-911e-4b27-90d4-395b28244fdf";
        String PREVIOUS_READING = "7f8fbd65-f026-404f-a786-895b630edfb1";
        String PROBE_ICE_CALIBRATION = "f3bb0f83-bba9-4cbe-9b81-5e4ce61832bf";
        String SPECTRAL_SCAN = "80db9d9a-6db9-43fa-ac23-c38062ef3c9e";
        String SPECTRO_SCAN_COUNTS = "baf9126c-68d0-413a-884f-d1da34bee3fc";
        String STATUS_CHARGING = "9e60ce27-9f77-40f8-a916-2c0b5f606a68";
        String STREAM_REQUEST = "d11e1160-6b54-4e92-ae41-d5686dff1514";
        String TEMPERATURE = "dffa1ad2-4c57-4bb7-b015-c3a388d98cc7";
        String TEMPERATURE_PROBE = "c5164e64-d7e3-4caf-96ff-2cdfdedba6b6";
        String TEMPERATURE_SCALE = "9e744af0-747a-4539-b65f-e6b9aae53394";
        String UV_SCAN = "2857946e-162b-4e95-a332-2a3995cbc829";
        String SERIAL = "06bee248-ac7e-439a-aa35-07a6a500750a";
        String BUTTON = "4229bdb5-8b55-4c6f-9216-d71ab06f246a";
        String BUTTON_THERMA = "48b34b0a-081f-46e7-b973-979908e0f681";
        String BATTERY = "4aecb80d-0f0a-45d4-a2da-4796f114b8d3";
        String CONNECTION_CONFIRM = "3a796671-b41b-4b54-a929-00f880c8833b";
        String ERROR_NOTIFICATION = "8d6bfa01-c14e-4079-96f5-57a5b136fbdc";
        @Deprecated
        String OTA_CONTROL = "f7bf3564-fb6d-4e53-88a4-5e37e0326063";
        @Deprecated
        String OTA_DATA = "984227f3-34fc-4045-a5d0-2c581f81a153";
        @Deprecated
        String OTA1 = "1d14d6ee-fd63-4fa1-bfa4-8f47b42119f0";
        @Deprecated
        String OTA2 = "a8a52e81-5c93-4f8f-b18f-96bba3387bab";
        String FIRMWARE_VERSION = "591eddc9-0ebe-4512-af25-b83ce44d24de";
    }

    /**
     * Service UUIDs handed to the GATT callbacks in onCreate; THERMA_3 is shared by the THERMA_3
     * and THERMA_3_LITE device types.
     */
    public interface GattServices {
        String COLOR_MUSE = "26db67ab-fc40-420a-b080-2ce709bfb7d0";
        String THERMA = "0b2785a6-b86f-4ccd-8385-accb93fc6988";
        String SPECTRO = "89504ca4-c879-446f-a10e-f6c2da131d41";
        String SPECTRO_2 = "74b995d7-5817-422d-aa37-fd298cc13197";
        String COLOR_MUSE_PRO = "ff5b4221-2321-4edc-8946-d53d1fc684e5";
        String THERMA_3 = "e931c127-df73-48c0-acc6-e598fc4450d3";
    }

    /**
     * Returned from onBind so that clients in the same process can reach this instance through
     * LocalBinder.getService.
     */
    private final IBinder mBinder = new LocalBinder();
    private final DeviceFactory factory = new DeviceFactory();
    /**
     * One controller per device; entries are added by newBluetoothDevice and putBluetoothDevice
     * and are never removed in this class, so a device stays known after it disconnects.
     */
    private final ArrayMap<BluetoothDevice, BlueGeckoController> deviceMap = new ArrayMap<>();
    /**
     * Searched in order by getCallback, so the first callback registered for a device type is the
     * one used.
     */
    private final List<BluetoothGattCallback> mGattCallbacks = new LinkedList<>();
    /**
     * Tried in order by newBluetoothDevice; the first detector that returns a type claims the
     * device.
     */
    private final List<DeviceFactory.Detector> mDetectors = new LinkedList<>();
    /**
     * Set in onCreate and used only for scanning; isBluetoothEnabled and getConnectionState query
     * the system service again.
     */
    private BluetoothAdapter mBluetoothAdapter;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // Registration order matters: getCallback returns the first callback whose device type
        // matches, so if two of these shared a type, only the earlier one would ever be chosen.
        registerGattCallbacks(new SpectroGattCallback(this, BlueGeckoController.Devices.SPECTRO_PRINT,
                GattServices.SPECTRO_2));
        registerGattCallbacks(new SpectroGattCallback(this, BlueGeckoController.Devices.COLOR_MUSE_PRO,
                GattServices.COLOR_MUSE_PRO));
        registerGattCallbacks(new ThermaGattCallback(this, BlueGeckoController.Devices.THERMA_3,
                GattServices.THERMA_3));
        registerGattCallbacks(new ThermaGattCallback(this, BlueGeckoController.Devices.THERMA_3_LITE,
                GattServices.THERMA_3));
        registerGattCallbacks(new SpectroGattCallback(this, BlueGeckoController.Devices.SPECTRO,
                GattServices.SPECTRO));
        registerGattCallbacks(new ThermaGattCallback(this, BlueGeckoController.Devices.THERMA_2,
                GattServices.THERMA));
        registerGattCallbacks(new ColorMuseGattCallback(this, BlueGeckoController.Devices.COLOR_MUSE,
                GattServices.COLOR_MUSE));
        // General comes last, so ColorMuse and Therma2 are asked first for each scan record.
        registerDetector(new InternalDetectors.ColorMuse());
        registerDetector(new InternalDetectors.Therma2());
        registerDetector(new InternalDetectors.General());
        // Must run before any queued operation is handled, since OperationManager looks up
        // controllers through this service.
        OperationManager.setService(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Counts map entries whose controller reports connected; requireBle cannot throw here because
     * every key comes from the map itself.
     */
    public int getConnectedCount() {
        int count = 0;
        for (BluetoothDevice d : deviceMap.keySet()) {
            BlueGeckoController controller = requireBle(d);
            if (controller.isConnected()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Starts from a copy of all known devices and drops the disconnected ones; the loop iterates
     * the map keys rather than the copy, so removing from the copy does not disturb iteration.
     */
    public List<BluetoothDevice> getConnectedDevices() {
        List<BluetoothDevice> devices = new ArrayList<>(deviceMap.keySet());
        for (BluetoothDevice d : deviceMap.keySet()) {
            BlueGeckoController controller = requireBle(d);
            if (!controller.isConnected()) {
                devices.remove(d);
            }
        }
        return devices;
    }

    /**
     * The state comes from the system BluetoothManager, not from the controller flag that
     * isDeviceConnected checks.
     */
    public int getConnectionState(BluetoothDevice device) {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
    }

    /**
     * The containsKey check comes first, so an unknown device yields false instead of reaching
     * requireBle and throwing.
     */
    public boolean isDeviceConnected(BluetoothDevice device) {
        return deviceMap.containsKey(device) && requireBle(device).isConnected();
    }

    /**
     * Unknown devices are ignored; a device must first be added by newBluetoothDevice or
     * putBluetoothDevice.
     */
    public void connectDevice(BluetoothDevice device) {
        if (!deviceMap.containsKey(device)) {
            return;
        }
        BlueGeckoController controller = requireBle(device);
        controller.connect(this, device);
    }

    public void disconnectDevice(BluetoothDevice device) {
        if (!deviceMap.containsKey(device)) {
            return;
        }
        BlueGeckoController controller = requireBle(device);
        controller.disconnect(device);
    }

    /**
     * Sorts in place by descending RSSI because the arguments are swapped in Integer.compare, so a
     * device at -40 comes before one at -70. Any device not in the map makes the comparator throw
     * IllegalArgumentException.
     */
    public void sortBySignalStrength(List<BluetoothDevice> devices) {
        Collections.sort(devices, (left, right) -> {
            BlueGeckoController leftController = getBleDevice(left);
            BlueGeckoController rightController = getBleDevice(right);

            if (leftController == null || rightController == null) {
                throw new IllegalArgumentException("unknown bluetooth device...");
            }
            int leftStrength = leftController.getRssiStrength();
            int rightStrength = rightController.getRssiStrength();
            return Integer.compare(rightStrength, leftStrength);
        });
    }

    /**
     * Adds a device known by type rather than from a scan record. An existing entry is kept
     * unchanged even if type differs, and getCallback throws if no registered callback has this
     * type.
     */
    public void putBluetoothDevice(BluetoothDevice device, int type) {
        if (!deviceMap.containsKey(device)) {
            deviceMap.put(device, new BlueGeckoController(getCallback(type)));
        }
    }

    /**
     * Returns true when the device is already known or newly recognised. It throws
     * NullPointerException when the result has no scan record, and returns false when the record
     * lists no service UUIDs or no detector knows it.
     */
    public boolean newBluetoothDevice(ScanResult result) {
        ScanRecord scanRecord = Objects.requireNonNull(result.getScanRecord(),
                "ScanResult has no scan record");
        if (scanRecord.getServiceUuids() == null) {
            return false;
        }
        final BluetoothDevice device = result.getDevice();
        // A known device is not detected again; only its RSSI is refreshed from this result.
        if (deviceMap.containsKey(device)) {
            BlueGeckoController controller = deviceMap.get(device);
            if (controller != null) {
                controller.setRssiStrength(result.getRssi());
            }
            return true;
        }
        Log.d("AMXSDK", "bluetooth_device: " + device.getName() + " address: " + device.getAddress());
        // For example, if ColorMuse returns null and Therma2 returns a type, Therma2's type and
        // advertising packet are used and General is never asked.
        for (DeviceFactory.Detector detector : mDetectors) {
            Integer type = detector.getDeviceType(scanRecord);
            if (type != null) {
                deviceMap.put(device,
                        new BlueGeckoController(getCallback(type), detector.getAdvertisingPacket(scanRecord), result.getRssi()));
                return true;
            }
        }
        Log.d("AMXSDK", "unrecognized device from scan record");
        return false;
    }

    /**
     * Does nothing when there is no adapter or Bluetooth is off, and in that case the callback
     * receives no results.
     */
    public void startLeScan(List<ScanFilter> filterList, ScanSettings scanSettings, ScanCallback callback) {
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.getBluetoothLeScanner().startScan(filterList, scanSettings, callback);
        }
    }

    /**
     * Same as the three-argument form, with balanced scan mode, few matches per filter and
     * aggressive matching.
     */
    public void startLeScan(List<ScanFilter> filterList, ScanCallback callback) {
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                    .setNumOfMatches(ScanSettings.MATCH_NUM_FEW_ADVERTISEMENT)
                    .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE).build();
            startLeScan(filterList, settings, callback);
        }
    }

    /**
     * Returns early when the adapter has no LE scanner, which Android reports while Bluetooth is
     * off.
     */
    public void stopLeScan(ScanCallback leScanCallback) {
        if (mBluetoothAdapter.getBluetoothLeScanner() == null) {
            return;
        }
        mBluetoothAdapter.getBluetoothLeScanner().stopScan(leScanCallback);
    }

    public BlueGeckoController getBleDevice(BluetoothDevice device) {
        return deviceMap.get(device);
    }

    /**
     * Use this where the device must already be known; it throws NullPointerException with a
     * message instead of returning null as getBleDevice does.
     */
    public BlueGeckoController requireBle(final BluetoothDevice device) {
        return Objects.requireNonNull(deviceMap.get(device), "Bluetooth device missing from map");
    }

    /**
     * Unknown devices are ignored rather than throwing.
     */
    public void requestSignalStrength(BluetoothDevice device) {
        BlueGeckoController controller = deviceMap.get(device);
        if (controller == null) {
            return;
        }
        controller.requestRSSI();
    }

    /**
     * Does nothing unless the device is known and connected. Each optional read is sent only if
     * the controller reports that characteristic, and the serial number is not read here but
     * requested by posting a SerialReadEvent. The connection confirm and RSSI request are sent
     * regardless.
     */
    public void refreshDevice(BluetoothDevice device) {
        BlueGeckoController controller = deviceMap.get(device);
        if (controller == null) {
            return;
        }
        if (!isDeviceConnected(device)) {
            return;
        }
        if (hasCharacteristic(device, Characteristics.BATTERY)) {
            controller.read(Characteristics.BATTERY);
        }
        if (hasCharacteristic(device, Characteristics.STATUS_CHARGING)) {
            controller.read(Characteristics.STATUS_CHARGING);
        }
        if (hasCharacteristic(device, Characteristics.FIRMWARE_VERSION)) {
            controller.read(Characteristics.FIRMWARE_VERSION);
        }
        if (hasCharacteristic(device, Characteristics.SERIAL)) {
            EventBus.getDefault().post(new SerialReadEvent(device));
        }
        controller.sendConnectionConfirm();
        controller.requestRSSI();
        if (hasCharacteristic(device, Characteristics.SPECTRO_SCAN_COUNTS)) {
            controller.read(Characteristics.SPECTRO_SCAN_COUNTS);
        }
    }

    /**
     * False for unknown devices, so refreshDevice can probe characteristics without checking the
     * map itself.
     */
    public boolean hasCharacteristic(BluetoothDevice device, String uuid) {
        BlueGeckoController ble = deviceMap.get(device);
        if (ble != null) {
            return ble.has(uuid);
        }
        return false;
    }

    /**
     * Read a characteristic from the device.
     */
    public void readCharacteristic(BluetoothDevice device, String characteristicUUID) {
        // Unknown devices are ignored; every put in this class stores a new controller, so ble
        // below is non-null.
        if (!deviceMap.containsKey(device)) {
            return;
        }
        BlueGeckoController ble = deviceMap.get(device);
        ble.read(characteristicUUID);
    }

    /**
     * Write a string to a characteristic of the device as ASCII bytes.
     */
    public void writeCharacteristic(BluetoothDevice device, String characteristicUUID, String data) {
        if (!deviceMap.containsKey(device)) {
            return;
        }
        // Characters outside US-ASCII become '?' because String.getBytes replaces unmappable
        // characters, and the whole array is written from offset 0.
        byte[] bytes = data.getBytes(StandardCharsets.US_ASCII);
        BlueGeckoController ble = requireBle(device);
        ble.write(characteristicUUID, bytes, 0, bytes.length);
    }

    /**
     * Writes the whole array from offset 0; a null array throws NullPointerException once the
     * device is known.
     */
    public void writeCharacteristic(BluetoothDevice device, String characteristicUUID, byte[] data) {
        if (!deviceMap.containsKey(device)) {
            return;
        }
        BlueGeckoController ble = requireBle(device);
        ble.write(characteristicUUID, data, 0, data.length);
    }

    /**
     * Unregister a GATT callback.
     */
    public void unregisterGattCallbacks(BluetoothGattCallback callback) {
        mGattCallbacks.remove(callback);
    }

    /**
     * Register a GATT callback.
     */
    public void registerGattCallbacks(BluetoothGattCallback callback) {
        mGattCallbacks.add(callback);
    }

    /**
     * Affects later scans only; devices already in the map keep their controllers.
     */
    public void unregister(DeviceFactory.Detector detector) {
        mDetectors.remove(detector);
    }

    /**
     * Register a device detector.
     */
    public void registerDetector(DeviceFactory.Detector detector) {
        mDetectors.add(detector);
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller change detection order.
     */
    public List<DeviceFactory.Detector> getDetectors() {
        return mDetectors;
    }

    /**
     * Returns the live list; adding or removing entries changes which callback getCallback finds.
     */
    public List<BluetoothGattCallback> getCallbacks() {
        return mGattCallbacks;
    }

    /**
     * Get the correct callback matching the device type.
     */
    private BluetoothGattCallback getCallback(Integer type) {
        // Compares by int value, so a boxed type is matched by value and not by identity; with no
        // match it throws, so a device of an unregistered type cannot be added.
        for (BluetoothGattCallback callback : mGattCallbacks) {
            if (callback.getDeviceType() == type.intValue()) {
                return callback;
            }
        }
        throw new RuntimeException("Device not supported (missing creator). "
                + "Did you forget to register the device type in the DeviceFactory.");
    }
}
