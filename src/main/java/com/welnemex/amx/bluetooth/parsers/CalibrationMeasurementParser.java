/*
 * Gathers eight device records through the inherited packet reassembly and decodes each one into a
 * Measurement. It then posts all eight together in one CalibrationMeasurements event on the
 * EventBus. A slot is null where its record is empty, lacks a 1 in its first byte, or is too short
 * to decode.
 */
package com.welnemex.amx.bluetooth.parsers;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.welnemex.amx.bluetooth.events.CalibrationMeasurements;
import com.welnemex.amx.datamodel.Measurement;

import java.nio.BufferUnderflowException;

import org.greenrobot.eventbus.EventBus;

public class CalibrationMeasurementParser extends MeasurementParser{

	public CalibrationMeasurementParser() {
		super(8);
	}

	private Measurement createMeasurement(int index) {
		byte[] measurementRecord = this.records.get(index);
		// The empty check comes first so that reading byte 0 of an empty record cannot throw.
		if (measurementRecord.length == 0 || measurementRecord[0] != 1) {
			return null;
		}
		try {
			return new Measurement(measurementRecord,0,measurementRecord.length);
		} catch (IndexOutOfBoundsException | BufferUnderflowException e) {
			Log.w("AMXSDK","invalid calibration measurement record at index " + index);
			return null;
		}
	}

	@Override
	public void dispatch(BluetoothDevice device){
		// Posts nothing unless exactly eight records were gathered.
		if(records.size() != expectedCount){
			Log.wtf("AMXSDK","invalid number of parsed records. expected 4 got " + records.size());
			return;
		}
		EventBus.getDefault().post(new CalibrationMeasurements(device,createMeasurement(0),createMeasurement(1),createMeasurement(2),createMeasurement(3),createMeasurement(4),createMeasurement(5),createMeasurement(6),createMeasurement(7)));
	}
}
