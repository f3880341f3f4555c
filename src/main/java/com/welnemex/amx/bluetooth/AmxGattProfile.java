/*
 * Drives the command protocol of one kind of BLE device. Each request method writes a frame (a
 * command byte, then any payload) to the Tx characteristic through the device's
 * BlueGeckoController. Notifications from the Rx characteristic go to that device's AmxHandler,
 * which picks a callback by the frame's first byte. Requests expecting a particular reply put
 * their own callback into that handler before writing, and it removes itself or puts the default
 * back once the reply is complete. init must run before instance(), and so before AmxHandler calls
 * back into this class. During connection setup onServicesDiscovered asks for an MTU of 200 and
 * registers notifications, and the Rx descriptor write and a too-small MTU each post a connection
 * state event.
 */
package com.welnemex.amx.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.welnemex.amx.bluetooth.constants.MeasurementOptions;
import com.welnemex.amx.bluetooth.constants.Stages;
import com.welnemex.amx.bluetooth.events.AmxErrorEvent;
import com.welnemex.amx.bluetooth.events.DeviceAnalyticsEvent;
import com.welnemex.amx.bluetooth.events.LibraryVersionEvent;
import com.welnemex.amx.bluetooth.events.MeasurementStatusEvent;
import com.welnemex.amx.bluetooth.parsers.CalibrationMeasurementParser;
import com.welnemex.amx.bluetooth.parsers.MeasurementParser;
import com.welnemex.amx.bluetooth.parsers.WorkListParser;
import com.welnemex.amx.datamodel.WorkListItem;
import com.welnemex.amx.util.AppUtils;
import com.welnemex.amxtherma.controllers.BlueGeckoController;
import com.welnemex.amxtherma.controllers.BluetoothLeService;
import com.welnemex.amxtherma.controllers.callbacks.BluetoothGattCallback;
import com.welnemex.amxtherma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.amxtherma.util.BlueRadUtil;
import com.welnemex.amxtherma.util.ByteUtilities;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiConsumer;

import org.greenrobot.eventbus.EventBus;

/**
 * GATT profile for the AMX device: writes commands to the device
 * and posts its responses on the event bus.
 */
public class AmxGattProfile implements BluetoothGattCallback {
    /**
     * Parsed with UUID.fromString in onServicesDiscovered, which accepts either letter case, so
     * the uppercase form works.
     */
    public static final String BLUETOOTH_SERVICE_UUID = "593C7B06-AB20-40BE-8177-4AB1AB132020";

    /**
     * Compared by string equality with UUID.toString(), which yields lowercase hex, so this value
     * must stay lowercase for Rx notifications and the connected event to be recognised.
     */
    public static final String RxChar = "7a29ccdd-8f3a-43bd-b05c-38f493300776";
    /**
     * Every command frame is written to this characteristic through the device's controller.
     */
    public static final String TxChar = "92ae3a57-c018-4f90-b954-f620f5880f32";

    /**
     * Returned by getDeviceType and matched against the second manufacturer-data byte in
     * DiscoveryScanDetector.
     */
    public static final int AMX_PRODUCT = 6;

    /**
     * Shared instance read by AmxHandler through instance(); it stays null until init runs.
     */
    public static AmxGattProfile instance;

    /**
     * Only the first call creates the instance; later calls leave it and its service unchanged, so
     * setService is the way to swap the service.
     */
    public static void init(BluetoothLeService bluetoothService) {
        if (instance == null) {
            instance = new AmxGattProfile(bluetoothService);
        }
    }

    /**
     * Throws NullPointerException with a hint when init has not run yet.
     */
    public static AmxGattProfile instance() {
        return Objects.requireNonNull(instance, "AmxGattProfile.instance is null, did you forget to call init?");
    }

    protected final String mServiceUUID;
    protected final int mDeviceType;
    private BluetoothLeService service;
    /**
     * Keyed by the device's address string, so every request for the same device shares one
     * AmxHandler and the callbacks it holds.
     */
    private final Map<String, AmxHandler> handlers = new HashMap<>();

    public AmxGattProfile(BluetoothLeService bluetoothService) {
        this.service = bluetoothService;
        mDeviceType = AMX_PRODUCT;
        mServiceUUID = BLUETOOTH_SERVICE_UUID;
    }

    /**
     * A null from getBleDevice becomes a NullPointerException with a message here rather than a
     * failure further on.
     */
    public BlueGeckoController getController(BluetoothDevice device) {
        return Objects.requireNonNull(service.getBleDevice(device), "BluetoothService is missing controller for BluetoothDevice");
    }

    @Override
    public String getServiceUUID() {
        return mServiceUUID;
    }

    @Override
    public int getDeviceType() {
        return mDeviceType;
    }

    /**
     * Creates the handler on first use for an address and returns that same instance afterwards,
     * so callbacks installed by one request stay active until replaced or removed.
     */
    private AmxHandler ensureCachedHandler(BluetoothDevice device) {
        AmxHandler handler = handlers.get(device.getAddress());
        if (handler == null) {
            handlers.put(device.getAddress(), handler = new AmxHandler());
        }
        return handler;
    }

    /**
     * Send keep alive signal to the AMX
     *
     * @param device the BluetoothDevice to communicate with
     */
    public void sendKeepAlive(BluetoothDevice device) {
        this.writeCommand(device, 0x0A);
    }

    /**
     * The parser has to be set before the write, because AmxHandler.onDownload feeds it the 0x05
     * download frames that answer this request and drops the priority back to balanced once it
     * reports the end; the frame sent is 0x05, 0x02, 0xFF.
     */
    public void requestCalibrationMeasurements(BluetoothDevice device) {
        ensureCachedHandler(device).setParser(new CalibrationMeasurementParser());
        getController(device).requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        writeCommand(device, 0x05, new byte[]{0x02, (byte) 0xFF});
    }

    /**
     * Measure with the given options
     *
     * @param device the BluetoothDevice to communicate with
     * @param options the MeasurementOptions to use
     */
    public void measure(BluetoothDevice device, MeasurementOptions options) {
        // The work-list option needs an item id in its payload, which only the byte overload below
        // sends.
        if (options == MeasurementOptions.WorkListItem) {
            throw new RuntimeException("Don't use this method for measurement with WorkListItem");
        }
        // The option is sent as its enum ordinal, so reordering MeasurementOptions changes the
        // bytes sent to the device.
        this.writeCommand(device,0x03, new byte[]{ (byte) options.ordinal() });
    }


    /**
     * Shared flow behind the calibration, verification, black and texture requests: it sends
     * command 0x03 with the given code and temporarily replaces the 0x00 and 0x04 callbacks. Every
     * error frame is still posted, but only a calibration error restores the defaults and reports
     * false. A status frame whose byte 3 echoes the code and whose byte 1 is 4 restores them and
     * reports true. Until then status frames are not posted to the event bus.
     */
    private void request(BluetoothDevice device, BiConsumer<BluetoothDevice, Boolean> onComplete, byte command) {
        AmxHandler handler = ensureCachedHandler(device);
        handler.put((byte)0x00, (gatt, data) -> {
            AmxErrorEvent errorEvent = new AmxErrorEvent(gatt.getDevice(), data);
            EventBus.getDefault().post(errorEvent);
            if (errorEvent.isCalibrationError()) {
                handler.put((byte)0x04, handler::onMeasureStatusChange);
                handler.put((byte)0x00, handler::onError);
                onComplete.accept(gatt.getDevice(), false);
            }
        });
        handler.put((byte)0x04, (gatt, data) -> {
            // Status frames for other codes are logged and ignored, leaving the temporary
            // callbacks in place.
            if (data[3] != command) {
                Log.e("AMXSDK", "unrecognized measurement status for calibration request");
                return;
            }
            if (data[1] == 4) {
                handler.put((byte)0x00, handler::onError);
                handler.put((byte)0x04, handler::onMeasureStatusChange);
                onComplete.accept(device, true);
            }
        });
        writeCommand(device, 0x03, new byte[]{ command });
    }

    /**
     * Installs a one-shot 0x0e callback that removes itself on the first reply and reports null or
     * the code as hex text split after four characters, e.g. hex "12345678" becomes "1234-5678".
     */
    public void requestSelfDiagnostics(BluetoothDevice device, BiConsumer<BluetoothDevice, String> onComplete) {
        AmxHandler handler = ensureCachedHandler(device);
        handler.put((byte)0x0e, (gatt, data) -> {
            handler.remove((byte)0x0e);
            // An all-zero code after the command byte means no diagnostic code and yields null.
            if (ByteUtilities.byteArrayToLongLE(Arrays.copyOfRange(data, 1, data.length)) == 0) {
                onComplete.accept(gatt.getDevice(), null);
            } else {
                String hexString = ByteUtilities.bytesToHexString(data, 1, data.length - 1);
                onComplete.accept(gatt.getDevice(), hexString.substring(0, 4) + "-" + hexString.substring(4));
            }
        });
        writeCommand(device, 0x0e);
    }

    public void requestCatalogNumber(BluetoothDevice device, BiConsumer<BluetoothDevice, Integer> onComplete) {
        AmxHandler handler = ensureCachedHandler(device);
        handler.put((byte)0x0b, (gatt, data) -> {
            handler.remove((byte)0x0b);
            // The number is read as a char from the bytes starting at offset 1, and the cast
            // widens it to a non-negative int.
            onComplete.accept(gatt.getDevice(), (int) ByteUtilities.byteArrayToCharLE(data, 1));
        });
        writeCommand(device, 0x0b);
    }

    public void requestLibraryVersion(BluetoothDevice device, BiConsumer<BluetoothDevice, LibraryVersionEvent> onComplete) {
        AmxHandler handler = ensureCachedHandler(device);
        // The callback is removed before the event is built; 0x0c has no default callback, so a
        // later 0x0c frame is logged as unexpected.
        handler.put((byte)0x0c, (gatt, data) -> {
            handler.remove((byte)0x0c);
            onComplete.accept(gatt.getDevice(), new LibraryVersionEvent(data, 1, data.length - 1));
        });
        writeCommand(device, 0x0c);
    }

    public void requestDeviceAnalytics(BluetoothDevice device, BiConsumer<BluetoothDevice, DeviceAnalyticsEvent> onComplete) {
        AmxHandler handler = ensureCachedHandler(device);
        handler.put((byte)0x0d, (gatt, data) -> {
            // Unlike the other one-shot callbacks, this one is removed after onComplete, so an
            // exception thrown there leaves the callback registered.
            onComplete.accept(gatt.getDevice(), new DeviceAnalyticsEvent(data, 1, data.length - 1));
            handler.remove((byte)0x0d);
        });
        writeCommand(device, 0x0d);
    }

    public void requestCalibration(BluetoothDevice device, BiConsumer<BluetoothDevice, Boolean> onComplete) {
        // These four methods differ only in the code sent after command 0x03: 0x06 here, then
        // 0x07, 0x09 and 0x08 below.
        request(device, onComplete, (byte)0x06);
    }

    public void requestVerification(BluetoothDevice device, BiConsumer<BluetoothDevice, Boolean> onComplete) {
        request(device, onComplete, (byte)0x07);
    }

    public void requestBlack(BluetoothDevice device, BiConsumer<BluetoothDevice, Boolean> onComplete) {
        request(device, onComplete, (byte)0x09);
    }

    public void requestTextureSpecific(BluetoothDevice device, BiConsumer<BluetoothDevice, Boolean> onComplete) {
        request(device, onComplete, (byte)0x08);
    }

    /**
     * Measure using the work list item descriptor id
     *
     * @param device          the BluetoothDevice to communicate with
     * @param workListItemId the descriptor id of the work list item to use
     */
    public void measure(BluetoothDevice device, byte workListItemId) {
        // While installed, this callback posts every status frame like the default one, but on
        // completion it requests the work-list item instead of measurement history 1 and then puts
        // the default status callback back.
        AmxHandler handler = ensureCachedHandler(device);
        // register handler for onMeasureStatusChange
        handler.put((byte)0x04, (gatt, data) -> {
            MeasurementStatusEvent event = new MeasurementStatusEvent(gatt.getDevice(), data);
            EventBus.getDefault().post(event);
            if (event.isActive() && event.getStage() == Stages.Complete) {
                requestWorkListItem(gatt.getDevice(), workListItemId);
                AmxHandler deleteHandler = ensureCachedHandler(gatt.getDevice());
                deleteHandler.put((byte)0x04, deleteHandler::onMeasureStatusChange);
            }
        });
        writeCommand(device, 0x03, new byte[]{ (byte) MeasurementOptions.WorkListItem.ordinal(), workListItemId });
    }

    /**
     * Request a single work list item from the AMX
     *
     * @param device the BluetoothDevice to communicate with
     * @param workListItemId the 1-byte id of the work list item
     */
    public void requestWorkListItem(BluetoothDevice device, byte workListItemId) {
        // The WorkListParser must be in place before the write so it collects the 0x05 download
        // frames that answer it.
        ensureCachedHandler(device).setParser(new WorkListParser(1));
        writeCommand(device, 0x05, new byte[]{ 0x01, workListItemId });
    }

    /**
     * Request a single measurement history stored on the AMX
     *
     * @param device the BluetoothDevice to communicate with
     * @param measurementId the id of the measurement history, sent as a single byte
     */
    public void requestMeasurementHistory(BluetoothDevice device, int measurementId) {
        ensureCachedHandler(device).setParser(new MeasurementParser(measurementId));
        getController(device).requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        // The id is narrowed to one byte on the wire, e.g. 257 is sent as 1, while the parser
        // still receives the full int.
        writeCommand(device,0x05, new byte[]{ 0x00, (byte)(measurementId) });
    }

    /**
     * Create a work list item descriptor on the AMX.
     *
     * @param device      the BluetoothDevice to communicate with
     * @param descriptor the new descriptor to be created on the AMX.
     */
    public void createDescriptor(BluetoothDevice device, WorkListItem.Descriptor descriptor) throws IllegalArgumentException {
        // Layout after command 0x07: sub-command 0x01, then two 0xFF bytes where updateDescriptor
        // puts id and display order, then name and both labels, each followed by a 0x00
        // terminator. Unused bytes stay zero. The three strings may take at most 88 bytes together
        // (94 minus 3 header bytes and 3 terminators); beyond that ByteBuffer throws
        // BufferOverflowException.
        byte[] command = ByteBuffer.allocate(94)
            .put((byte)0x01)
            .put((byte)0xff)
            .put((byte)0xff)
            .put(descriptor.getNameBytes()).put((byte)0x00)
            .put(descriptor.getLabel1Bytes()).put((byte)0x00)
            .put(descriptor.getLabel2Bytes()).put((byte)0x00)
            .array();

        AmxHandler handler = ensureCachedHandler(device);
        // The callback waits for a reply whose byte 1 is 0x07, then removes itself and reloads the
        // full list through requestDescriptors.
        handler.put((byte)0x07, handler::onWorkListItemDescriptorChange);
        writeCommand(device, 0x07, command);
    }

    /**
     * Update an existing descriptor to change the display order
     *
     * @param device the BluetoothDevice to communicate with
     * @param descriptor the descriptor to update
     */
    public void updateDescriptor(BluetoothDevice device, WorkListItem.Descriptor descriptor) {
        AmxHandler handler = ensureCachedHandler(device);
        handler.put((byte)0x07, handler::onWorkListItemDescriptorChange);
        // Same 94-byte layout as createDescriptor, but with sub-command 0x03 and the real id and
        // display order.
        writeCommand(device, 0x07, ByteBuffer.allocate(94)
            .put((byte)0x03)
            .put(descriptor.getId())
            .put(descriptor.getDisplayOrder())
            .put(descriptor.getNameBytes()).put((byte)0x00)
            .put(descriptor.getLabel1Bytes()).put((byte)0x00)
            .put(descriptor.getLabel2Bytes()).put((byte)0x00)
            .array());
    }

    /**
     * Request all descriptors created on the AMX
     *
     * @param device the BluetoothDevice to communicate with
     */
    @SuppressWarnings("ConstantConditions")
    public void requestDescriptors(BluetoothDevice device) {
        // The callback captures this list and adds one descriptor per 0x07 reply.
        final List<WorkListItem.Descriptor> descriptors = new ArrayList<>();

        AmxHandler handler = ensureCachedHandler(device);
        handler.put((byte)0x07, (gatt, data) -> {
            Log.d("AMXSDK", "onDescriptors " + AppUtils.toDeepString(data));
            // Each reply carries id, display order and enabled flag in bytes 2 to 4. It then holds
            // UTF-8 strings, each read up to a null terminator, from offsets 5, 35 and 65.
            byte id = data[2];
            byte displayOrder = data[3];
            boolean enabled = data[4] == 1;
            String name = ByteUtilities.bytesToNullTerminatedString(StandardCharsets.UTF_8, data, 5);
            String label1 = ByteUtilities.bytesToNullTerminatedString(StandardCharsets.UTF_8, data, 35);
            String label2 = ByteUtilities.bytesToNullTerminatedString(StandardCharsets.UTF_8, data, 65);
            descriptors.add(new WorkListItem.Descriptor(id, displayOrder, enabled, name, label1, label2));
            // A reply with 0x07 in byte 1 ends the listing: the list is sorted, posted as a plain
            // List and the callback removed.
            if (data[1] == 0x07) {
                handlers.remove((byte)0x07);
                // Byte.compare is signed, so display orders of 0x80 and up sort first, e.g. 0x80
                // (-128) comes before 0x01.
                Collections.sort(descriptors, (o1, o2) -> Byte.compare(o1.getDisplayOrder(), o2.getDisplayOrder()));
                EventBus.getDefault().post(descriptors);
                ensureCachedHandler(gatt.getDevice()).remove((byte)0x07);
            }
        });
        writeCommand(device, 0x07, new byte[]{0});
    }

    public void deleteDescriptor(BluetoothDevice device, WorkListItem.Descriptor descriptor) {
        AmxHandler handler = ensureCachedHandler(device);
        handler.put((byte)0x07, handler::onWorkListItemDescriptorChange);
        // Sub-command 0x04 with the descriptor id; clearWorkList below sends 0x04 without an id.
        writeCommand(device, 0x07, new byte[]{ 0x04, descriptor.getId() });
    }

    public void clearWorkList(BluetoothDevice device) {
        handlers.remove((byte)0x07);
        // No 0x07 callback is installed here, so the reply goes to whatever 0x07 callback the
        // device's handler already holds, or is logged as unexpected.
        writeCommand(device, 0x07, new byte[]{0x04});
    }

    /**
     * Request device information of connected AMX
     *
     * @param device the BluetoothDevice to communicate with
     */
    public void requestDeviceInformation(BluetoothDevice device) {
        // Signal strength is requested from the controller separately from the 0x09 command frame.
        getController(device).requestRSSI();
        writeCommand(device, 0x09);
    }

    /**
     * Request the system clock.
     *
     * @param device the BluetoothDevice to communicate with
     */
    public void requestSystemClock(BluetoothDevice device) {
        writeCommand(device, 0x06);
    }

    /**
     * Request the calibration status.
     *
     * @param device the BluetoothDevice to communicate with
     */
    public void requestCalibrationStatus(BluetoothDevice device) {
        writeCommand(device, 0x08);
    }

    /**
     * Set system clock with the current system clock
     *
     * @param device the BluetoothDevice to communicate with
     */
    public void setSystemClock(BluetoothDevice device) {
        // Seconds since the Unix epoch; the int cast keeps the low 32 bits before
        // intToLittleEndian turns the value into bytes.
        long epochTime = System.currentTimeMillis() / 1000L;
        this.writeCommand(device, 0x06, ByteUtilities.intToLittleEndian((int)epochTime));
    }


    /**
     * Send command over the Tx characteristic to communicate with the AMX device
     * @param device the BluetoothDevice to communicate with
     * @param command the command to be sent
     * @param data the data to be sent
     */
    private void writeCommand(BluetoothDevice device, int command, byte[] data) {
        // Builds the frame as command byte then payload, e.g. command 0x05 with {0x02, 0xFF}
        // becomes {0x05, 0x02, 0xFF}.
        byte[] dataWithCommand = new byte[1 + data.length];
        dataWithCommand[0] = (byte) command;
        System.arraycopy(data, 0, dataWithCommand, 1, data.length);
        Log.d("AMXSDK", "writeCommand: " + AppUtils.toDeepString(dataWithCommand));
        getController(device).write(TxChar, dataWithCommand, 0, dataWithCommand.length);
    }

    /**
     * Send short command to communicate with the AMX device
     * @param device the BluetoothDevice to communicate with
     * @param command the command to be sent
     */
    private void writeCommand(BluetoothDevice device, int command) {
        Log.d("AMXSDK", "writeCommand: " + command);
        getController(device).write(TxChar, new byte[]{(byte) command}, 0, 1);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        String uuid = characteristic.getUuid().toString();
        byte[] data = characteristic.getValue();
        Log.d("AMXSDK", "onCharacteristicChanged: " + AppUtils.toDeepString(data));
        // Only Rx notifications reach the device's handler; others are just logged.
        if (uuid.equals(RxChar)) {
            AmxHandler handler = ensureCachedHandler(gatt.getDevice());
            handler.onCharacteristicChanged(gatt, data);
        }
    }

    /**
     * Reads and write completions are ignored, so no command here waits for or checks a write
     * status.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        String uuid = descriptor.getCharacteristic().getUuid().toString();
        // A completed descriptor write on Rx is reported as connected with services, carrying the
        // write status; descriptor writes on other characteristics post nothing.
        if (uuid.equals(RxChar)) {
            EventBus.getDefault().post(new ConnectionStateChangedEvent(gatt.getDevice(), ConnectionStateChangedEvent.STATE_CONNECTED_WITH_SERVICES, status, getController(gatt.getDevice())));
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Asks for an MTU of 200, the minimum onMtuChanged accepts, then registers every
        // characteristic of the service that supports notify or indicate.
        getController(gatt.getDevice()).requestMTU(200);
        BluetoothGattService service = gatt.getService(UUID.fromString(mServiceUUID));
        for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
            if (BlueRadUtil.hasIndicateOrNotification(c)) {
                getController(gatt.getDevice()).registerForNotification(c.getUuid().toString());
            }
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // A smaller MTU only posts a failure event; this method does nothing else about the
        // connection.
        if (mtu < 200) {
            EventBus.getDefault().post(new ConnectionStateChangedEvent(gatt.getDevice(), ConnectionStateChangedEvent.STATE_FAILED_INITIALIZATION, ConnectionStateChangedEvent.STATUS_FAILED_MINIMUM_MTU_SIZE, getController(gatt.getDevice())));
        }
        Log.d("AMXSDK", "onMtuChanged: " + mtu + " status: " + status);
    }

    /**
     * Replaces the service that getController uses, both here and in AmxHandler through
     * instance().
     */
    public void setService(BluetoothLeService service) {
        this.service = service;
    }
}
