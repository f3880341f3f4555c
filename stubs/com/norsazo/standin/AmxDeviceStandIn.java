// Stand-in for the AMX colour-measurement device, which does not exist here; compiled with the tests only (see README).
package com.norsazo.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A plain stand-in for the AMX colour-measurement device, which does not exist here. It advertises
 * on Robolectric's Bluetooth LE scanner, accepts GATT connections with the AMX service, and answers
 * each command that the app writes to TxChar from its own state, as notifications on RxChar sent
 * from its own thread.
 */
public class AmxDeviceStandIn {
    static final UUID SERVICE = UUID.fromString("593C7B06-AB20-40BE-8177-4AB1AB132020");
    static final UUID RX_CHAR = UUID.fromString("7a29ccdd-8f3a-43bd-b05c-38f493300776");
    static final UUID TX_CHAR = UUID.fromString("92ae3a57-c018-4f90-b954-f620f5880f32");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final int COMPANY = 767;
    static final byte PRODUCT = 6;
    static final short NO_DATA = 0x10E;
    static final int RECORD_SIZE = 832;
    static final int PACKET_PAYLOAD = 194;

    /** A measurement record: the values the device measured and its clock's time then. */
    public static class Reading {
        public final float[][] spectra = new float[6][31];
        /**
         * coarseness, diffusedCoarseness, glints 25/45/75, bodyTemperature, bodyHumidity,
         * panelTemperature, graininess, sparklingArea, sparklingGrade and sparklingIntensity 15/45/75
         */
        public final float[] values = new float[18];
        public int createdSeconds;
        public byte gloss;
        public byte fluorescence;
        public boolean contactFault;
        public boolean motionFault;

        /** The 832-byte record: byte 1 hasSpectra, floats from byte 8, then time and flags. */
        public byte[] toBytes() {
            ByteBuffer record = packet(RECORD_SIZE).put(1, (byte) 1);
            record.position(8);
            for (float[] curve : spectra)
                for (float value : curve)
                    record.putFloat(value);
            for (float value : values)
                record.putFloat(value);
            return record.putInt(createdSeconds).put(gloss).put(fluorescence)
                    .put((byte) (contactFault ? 1 : 0)).put((byte) (motionFault ? 1 : 0)).array();
        }
    }

    /** One worklist item as the device stores it. */
    public static class Item {
        public final byte id;
        public final byte order;
        public final String name;
        public final String label1;
        public final String label2;
        /** The measurement stored with the item; null when it has none. */
        public Reading measurement;

        Item(byte id, byte order, String name, String label1, String label2) {
            this.id = id;
            this.order = order;
            this.name = name;
            this.label1 = label1;
            this.label2 = label2;
        }
    }

    public final String address;
    public byte[] firmware = {1, 2, 3, 4};
    public int batteryLevel = 80;
    public int batteryMillivolts = 3900;
    /** Seconds since 1970 on the device's clock; 0 until the app sets it, so it starts unsynced. */
    public volatile int clockSeconds;
    /** Every command the app wrote, in order. */
    public final List<byte[]> commands = new CopyOnWriteArrayList<>();
    /** The worklist in the order the device stores it; the display order is each item's own. */
    public final List<Item> worklist = new CopyOnWriteArrayList<>();
    /** What the device measures when asked to: the surface under it. */
    public Reading surface = new Reading();
    /** The measurement history as records, newest first. */
    public final List<byte[]> history = new CopyOnWriteArrayList<>();

    private final ExecutorService deviceThread = Executors.newSingleThreadExecutor();
    private BluetoothManager manager;
    private volatile BluetoothGatt gatt;
    private BluetoothGattCharacteristic rx;

    public AmxDeviceStandIn(String address) {
        this.address = address;
    }

    /** Advertises the AMX service and manufacturer data; connections are accepted from now on. */
    public void advertise(Context context) {
        manager = context.getSystemService(BluetoothManager.class);
        BluetoothDevice device = manager.getAdapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        ScanRecord record = ScanRecord.parseFromBytes(advertisement());
        shadowOf(manager.getAdapter().getBluetoothLeScanner()).addScanResult(new ScanResult(device, record, -50, 0));
    }

    /** Stores a new item under the next free id, as an operator would on the device. */
    public Item addItem(int order, String name, String label1, String label2) {
        byte id = 1;
        for (Item item : worklist)
            id = (byte) Math.max(id, item.id + 1);
        Item item = new Item(id, (byte) order, name, label1, label2);
        worklist.add(item);
        return item;
    }

    /** Whether the app holds an open link to the device. */
    public boolean isLinked() {
        BluetoothGatt current = gatt;
        return current != null && shadowOf(current).isConnected() && !shadowOf(current).isClosed();
    }

    private byte[] advertisement() {
        return ByteBuffer.allocate(29).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[]{2, 0x01, 0x06})
                .put(new byte[]{17, 0x07}).putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits())
                .put(new byte[]{7, (byte) 0xFF}).putShort((short) COMPANY).put(new byte[]{0, PRODUCT, 0, 0})
                .array();
    }

    private void accept(BluetoothGatt newGatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        rx = new BluetoothGattCharacteristic(RX_CHAR, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        rx.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX_CHAR,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                byte[] command = value.clone();
                commands.add(command);
                deviceThread.execute(() -> answer(command));
                return super.setValue(value);
            }
        };
        service.addCharacteristic(rx);
        service.addCharacteristic(tx);
        shadowOf(newGatt).addDiscoverableService(service);
        shadowOf(newGatt).allowCharacteristicNotification(rx);
        gatt = newGatt;
        // The app keeps its gatt only once connectGatt has returned, so the link comes up a moment later.
        deviceThread.execute(() -> {
            pause();
            shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, newGatt.getDevice());
            shadowOf(newGatt).notifyConnection(address);
        });
    }

    private void answer(byte[] command) {
        switch (command[0]) {
            case 0x09:
                send(packet(5).put((byte) 0x01).put(firmware));
                send(packet(7).put((byte) 0x02).putShort((short) batteryLevel).putInt(batteryMillivolts));
                send(packet(5).put((byte) 0x06).putInt(clockSeconds));
                break;
            case 0x06:
                if (command.length >= 5)
                    clockSeconds = ByteBuffer.wrap(command, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                send(packet(5).put((byte) 0x06).putInt(clockSeconds));
                break;
            case 0x07:
                answerWorklist(command);
                break;
            case 0x03:
                // Measures, reporting stages 1 to 4, and keeps the result as history record 1.
                byte[] taken = surface.toBytes();
                ByteBuffer.wrap(taken).order(ByteOrder.LITTLE_ENDIAN).putInt(824, clockSeconds);
                history.add(0, taken);
                for (byte stage = 1; stage <= 4; stage++)
                    send(packet(5).put((byte) 0x04).put(stage).put((byte) 0).put(command[1]).put((byte) 1));
                break;
            case 0x05:
                answerDownload(command);
                break;
        }
    }

    private void answerDownload(byte[] command) {
        byte[] record = null;
        if (command[1] == 0x00 && command[2] >= 1 && command[2] <= history.size()) {
            record = history.get(command[2] - 1);
        } else if (command[1] == 0x01) {
            for (Item item : worklist)
                if (item.id == command[2] && item.measurement != null)
                    record = itemRecord(item);
        }
        if (record == null) {
            sendError(NO_DATA);
            return;
        }
        // [0x05, cmd, index, payload]: cmd 3 until the last packet, which is 4 for history, 5 for an item
        byte last = (byte) (command[1] == 0x00 ? 4 : 5);
        for (int index = 0, offset = 0; offset < record.length; index++, offset += PACKET_PAYLOAD) {
            int length = Math.min(PACKET_PAYLOAD, record.length - offset);
            byte cmd = offset + length == record.length ? last : 3;
            send(packet(3 + length).put((byte) 0x05).put(cmd).put((byte) index).put(record, offset, length));
        }
    }

    /** [id, order, name\0 label1\0 label2\0, zeros up to byte 60, measurement record] */
    private static byte[] itemRecord(Item item) {
        ByteBuffer record = packet(60 + RECORD_SIZE).put(item.id).put(item.order);
        for (String text : new String[]{item.name, item.label1, item.label2})
            record.put(text.getBytes(StandardCharsets.UTF_8)).put((byte) 0);
        record.position(60);
        return record.put(item.measurement.toBytes()).array();
    }

    private void answerWorklist(byte[] command) {
        switch (command[1]) {
            case 0x00:
                if (worklist.isEmpty())
                    sendError(NO_DATA);
                for (int i = 0; i < worklist.size(); i++) {
                    Item item = worklist.get(i);
                    ByteBuffer packet = packet(95).put((byte) 0x07).put((byte) (i == worklist.size() - 1 ? 0x07 : 0x00))
                            .put(item.id).put(item.order).put((byte) (item.measurement != null ? 1 : 0));
                    putText(packet, 5, item.name);
                    putText(packet, 35, item.label1);
                    putText(packet, 65, item.label2);
                    send(packet);
                }
                break;
            case 0x01:
                // [0x07, 0x01, 0xFF, 0xFF] and then name, label1 and label2 in 30 bytes each
                addItem(worklist.size(), text(command, 4), text(command, 34), text(command, 64));
                send(packet(2).put((byte) 0x07).put((byte) 0x07));
                break;
            case 0x04:
                worklist.clear();
                sendError(NO_DATA);
                break;
        }
    }

    /** Writes at most 29 bytes of text and its NUL terminator. */
    private static void putText(ByteBuffer packet, int offset, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        packet.position(offset);
        packet.put(bytes, 0, Math.min(bytes.length, 29)).put((byte) 0);
    }

    private static String text(byte[] data, int offset) {
        int end = offset;
        while (end < Math.min(data.length, offset + 30) && data[end] != 0)
            end++;
        return new String(data, offset, end - offset, StandardCharsets.UTF_8);
    }

    private void sendError(short code) {
        send(packet(3).put((byte) 0x00).putShort(code));
    }

    private static ByteBuffer packet(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private void send(ByteBuffer packet) {
        byte[] value = packet.array();
        rx.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, rx, value);
    }

    private static void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
