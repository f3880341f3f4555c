/*
 * Wraps one BluetoothDevice, exposing its identity, signal strength and device operations, and
 * turns EventBus events from the GATT layer into calls on listeners the client passed in. Each
 * operation sends a request through AmxGattProfile.instance() and stores its listener; the answer
 * comes later as an event handled on the main thread. Events reach it only while it is registered
 * on EventBus, which the connection manager does on connect and undoes on disconnect. initialize
 * clears three read flags and requests device information; the clock, battery and firmware events
 * each set one flag, and finishInitialization reports DeviceReady once all three have arrived.
 */
package com.norsazo.amxframework;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norsazo.amxframework.error.AMXException;
import com.norsazo.amxframework.error.IErrorListener;
import com.welnemex.amx.bluetooth.AmxGattProfile;
import com.welnemex.amx.bluetooth.constants.MeasurementOptions;
import com.welnemex.amx.bluetooth.events.AmxClockEvent;
import com.welnemex.amx.bluetooth.events.AmxErrorEvent;
import com.welnemex.amx.bluetooth.events.DownloadMeasurementHistoryEvent;
import com.welnemex.amx.bluetooth.events.DownloadWorkListEvent;
import com.welnemex.amx.bluetooth.events.MeasurementStatusEvent;
import com.welnemex.amx.datamodel.Measurement;
import com.welnemex.amx.datamodel.WorkListItem;
import com.welnemex.amxtherma.events.bluetooth.BatteryVoltageReadEvent;
import com.welnemex.amxtherma.events.bluetooth.FirmwareReadEvent;
import com.welnemex.amxtherma.util.BlueRadUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/* A client-facing view of an AMX Device - exposing the device information and operations
    without exposing the internals that handle Bluetooth LE communication
 */

public class AMXDevice {

    @NonNull private final BluetoothDevice mBluetoothDevice;
    /**
     * Updated by the connection manager each time a scan sees this device again.
     */
    private int mRssi;

    @Nullable private IConnectionStateListener mConnectionStateListener;
    @Nullable private IMeasurementListener mMeasurementListener;
    @Nullable private IErrorListener mErrorListener;
    @Nullable private IWorklistListener mWorklistListener;

    @Nullable private String mFirmware;
    private double mBatteryLevel;
    private double mBatteryPercentage;
    @Nullable private Date mDateOnDevice;

    /**
     * One flag per initialization read; the reads may arrive in any order.
     */
    private boolean mReadTime = false;
    private boolean mReadBattery = false;
    private boolean mReadFirmware = false;

    public AMXDevice(@NonNull BluetoothDevice device, int rssi) {
        mBluetoothDevice = device;
        mRssi = rssi;
    }

    @Override
    protected void finalize() throws Throwable {
        EventBus.getDefault().unregister(this);
        super.finalize();
    }

    public String getName() {
        return mBluetoothDevice == null ? "n/a" : mBluetoothDevice.getName();
    }

    public String getSerial() {
        return mBluetoothDevice == null ? "n/a" : BlueRadUtil.parseSerial(mBluetoothDevice);
    }

    // Firmware is read during initialization
    public String getFirmwareMain() {
        String firmware = mFirmware;
        return firmware == null ? "n/a" : firmware;
    }

    /**
     * Returns true without consulting the device.
     */
    public boolean isCalibrated() {
        return true;
    }

    public String getAddress() {
        return mBluetoothDevice == null ? "n/a" : mBluetoothDevice.getAddress();
    }

    public int getRssi() {
        return mRssi;
    }

    /**
     * Package-private so only the connection manager updates it while scanning.
     */
    void setRssi(int rssi) {
        mRssi = rssi;
    }

    @NonNull
    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    //region client interface methods

    public void startMeasurement(final IMeasurementListener listener) {
        // The listener is used once: the history event handler clears it after passing on one
        // measurement.
        mMeasurementListener = listener;
        AmxGattProfile.instance().measure(mBluetoothDevice, MeasurementOptions.Regular);
    }

    /**
     * The descriptors come back as a list event; the listeners given here replace earlier ones and
     * receive all later worklist events and errors.
     */
    public void getWorklistDescriptors(IWorklistListener listener, IErrorListener errorListener) {
        mWorklistListener = listener;
        mErrorListener = errorListener;
        AmxGattProfile.instance().requestDescriptors(mBluetoothDevice);
    }

    /**
     * The reply arrives as DownloadWorkListEvent; an empty reply reaches errorListener as
     * ERROR_NO_DATA.
     */
    public void downloadWorklistItem(byte index, IWorklistListener listener, IErrorListener errorListener) {
        mWorklistListener = listener;
        mErrorListener = errorListener;
        AmxGattProfile.instance().requestWorkListItem(mBluetoothDevice, index);
    }

    public void createWorklistItem(String name, String label, String label2, IWorklistListener listener, IErrorListener errorListener) {
        mWorklistListener = listener;
        mErrorListener = errorListener;
        // Only the name and two labels come from the caller; the other descriptor fields are fixed
        // at zero, zero and false.
        AmxGattProfile.instance().createDescriptor(mBluetoothDevice, new WorkListItem.Descriptor((byte) 0, (byte) 0, false, name, label, label2));
    }

    /**
     * Only the error listener is replaced; no success callback is made.
     */
    public void clearWorklist(IErrorListener errorListener) {
        mErrorListener = errorListener;
        AmxGattProfile.instance().clearWorkList(mBluetoothDevice);
    }

    //endregion
    //region AMXManager-Only interface-level details

    void initialize(IConnectionStateListener listener) {
        mConnectionStateListener = listener;
        // Reset so a reconnect waits for fresh reads instead of values from an earlier connection.
        mReadTime = mReadBattery = mReadFirmware = false;
        AmxGattProfile.instance().requestDeviceInformation(mBluetoothDevice);
    }

    void finishInitialization() {
        // Called after each read and does nothing until all three flags are set; clearing the
        // listener afterwards makes DeviceReady fire once per initialize, even if more information
        // events arrive.
        if (mConnectionStateListener != null && mReadTime && mReadBattery && mReadFirmware) {
            String batteryString = String.format("Firmware = %s, Battery = %s%%, Time = %s", mFirmware, mBatteryPercentage, mDateOnDevice);
            Log.d("AMXDevice", "Finished initialization; " + batteryString);

            mConnectionStateListener.onConnectionStateChanged(ConnectionState.DeviceReady);

            mConnectionStateListener = null;
        }
    }

    //endregion
    //region event handlers

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AmxClockEvent event) {
        // Each of the three read handlers stores its value, sets its flag and then checks whether
        // initialization is complete.
        mDateOnDevice = event.getTime();
        mReadTime = true;
        finishInitialization();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BatteryVoltageReadEvent event) {
        mBatteryLevel = event.getVoltage();
        mBatteryPercentage = event.getPercent();
        mReadBattery = true;
        finishInitialization();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FirmwareReadEvent event) {
        mFirmware = event.getFirmwareText(null);
        mReadFirmware = true;
        finishInitialization();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MeasurementStatusEvent event) {
        // Progress of a measurement is only logged; no listener is told.
        String status = String.format("%s with camera angle (%s) ", event.getStage().toString(), event.getCameraAngle().toString());
        Log.d("AMXDevice", status);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DownloadMeasurementHistoryEvent event) {
        // Only handled while a measurement has been requested
        if (mMeasurementListener == null) return;

        // Only the first measurement of the event is passed on
        Measurement measurement = event.getMeasurements().get(0);
        // The measurement keeps a reference to this device.
        AMXMeasurement amxMeasurement = new AMXMeasurement(measurement, this);
        mMeasurementListener.onMeasurement(amxMeasurement);
        // Later history events are ignored until startMeasurement sets a listener again.
        mMeasurementListener = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(List<WorkListItem.Descriptor> items) {
        // Ignored when no worklist request was made; the listener is kept, so later descriptor
        // lists also reach it.
        if (mWorklistListener == null) return;

        // Translate into AMX list of worklist items
        List<AMXWorklistItem> itemsToReturn = new ArrayList<>();
        for (WorkListItem.Descriptor workListItem : items) {
            AMXWorklistItem amxWorklistItem = new AMXWorklistItem(workListItem.getId(), workListItem.getDisplayOrder(), workListItem.getName(), workListItem.getLabel(), workListItem.getLabel2());
            // Copies each descriptor's fields and its measurement flag into a client-side item.
            amxWorklistItem.setHasMeasurement(workListItem.hasMeasurement());
            itemsToReturn.add(amxWorklistItem);
        }
        mWorklistListener.onWorklistDescriptors(itemsToReturn);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DownloadWorkListEvent event) {
        // Only the first item is passed on; an empty event becomes ERROR_NO_DATA for the error
        // listener.
        if(event.getItems().size() > 0) {
            IWorklistListener worklistListener = mWorklistListener;
            if (worklistListener != null) {
                WorkListItem item = event.getItemAt(0);
                AMXWorklistItem amxWorklistItem = new AMXWorklistItem(item, this);
                worklistListener.onWorklistItem(amxWorklistItem);
            }
        }
        else
        {
            IErrorListener errorListener = mErrorListener;
            if(errorListener != null) {
                errorListener.onError(new AMXException(AmxErrorEvent.ERROR_NO_DATA));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AmxErrorEvent event) {
        // Device errors reach only the error listener set by the last worklist or clear call;
        // startMeasurement sets none.
        IErrorListener errorListener = mErrorListener;
        if (errorListener != null) {
            errorListener.onError(new AMXException(event.getErrorCode()));
        }
    }

    //endregion
}
