package com.welnemex.amxtherma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.amxtherma.controllers.BlueGeckoController;

/**
 * Command to start the read / write process with this BluetoothDevice. This should be thought of as a STATE transition. The
 * {@link InternalConnectionStateChangedEvent} which subtypes has a {@code STATE_} property which is the transition which occurred.<br/>
 * transition reflected under the status property. <br/>
 * <br/>
 * Note the {@link InternalConnectionStateChangedEvent} can also be a generated internal value intended for other
 * objects as well which may care when the setup is complete. These {@code STATE_} property will have values
 * lower than zero. Any state greater than or equal to zero should be considered a Bluetooth
 * {@link BluetoothGattCallback#onConnectionStateChange(BluetoothGatt, int, int)} status.
 */
public class InternalConnectionStateChangedEvent extends BluetoothBusEvent {

    /**
     * The setup for this device failed to initialize the device. Often this is bad firmware or some other issue.
     */
    public static final int STATE_FAILED_INITIALIZATION = -1;

    /**
     * This is first published after the device successfully subscribes to notifications and write enables them to the Firmware in the order stated at {@link BluetoothDevice#connectGatt(Context, boolean, BluetoothGattCallback)}
     */
    public static final int STATE_CONNECTED_WITH_SERVICES = 0x06;

    /**
     * Internal status value, negative so it cannot be mistaken for a GATT status.
     */
    public static final int STATUS_FAILED_MINIMUM_MTU_SIZE = -10;

    private final int connectionState;
    private final int gattStatus;
    private final BlueGeckoController blueGeckoController;

    public InternalConnectionStateChangedEvent(BluetoothDevice bluetoothDevice, int connectionState,
                                               int gattStatus, BlueGeckoController device) {
        super(bluetoothDevice);
        this.connectionState = connectionState;
        this.gattStatus = gattStatus;
        this.blueGeckoController = device;
    }

    @Override
    public BluetoothDevice getBluetoothDevice() { return getDevice(); }
    public int getConnectionState() {return connectionState; }
    public BlueGeckoController getBlueGeckoController() { return blueGeckoController; }
    /**
     * Throws if the event was built with a null controller.
     */
    public int getDeviceType() {
        return blueGeckoController.getDeviceType();
    }
    public int getGattStatus() { return gattStatus; }
}
