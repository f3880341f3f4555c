/*
 * Rebuilds measurement records from a stream of Bluetooth packets and, once the transfer ends,
 * decodes them and posts a DownloadMeasurementHistoryEvent. Each packet's first byte is a packet
 * index. A command 3 packet with index 0 opens a new record, and later command 3, 4 or 6 packets
 * append their payload to the newest record. parse keeps the last index and the record list
 * between calls, so packets must arrive in order, and dispatch decodes that same list.
 */
package com.welnemex.amx.bluetooth.parsers;

import android.bluetooth.BluetoothDevice;

import com.welnemex.amx.bluetooth.events.DownloadMeasurementHistoryEvent;
import com.welnemex.amx.datamodel.Measurement;

import java.nio.BufferUnderflowException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class MeasurementParser implements DataParser{
	protected final int expectedCount;
	protected final List<byte[]> records = new LinkedList<>();

	public MeasurementParser(int expectedCount) {
		this.expectedCount = expectedCount;
	}

	private byte previousPacketIndex = -1;

	@Override
	public boolean parse(byte parsingCommandId, byte[] data, int dataStartOffset, int dataLength) {
		// The bound is written as a subtraction so that offset plus length cannot overflow int.
		// For example, a 10-byte array with offset 8 and length 3 is rejected because 8 > 7.
		if (data == null || dataLength < 1 || dataStartOffset < 0 || dataStartOffset > data.length - dataLength) {
			return false;
		}
		int dataOffset = dataStartOffset;
		byte packetIndex = data[dataOffset++];
		dataLength--;

		// Only the immediately previous index is compared, so a resent packet is dropped but the
		// same index seen again later is accepted.
		if(previousPacketIndex == packetIndex) {
			return false;
		}
		previousPacketIndex = packetIndex;
		//start parsing new record
		switch(parsingCommandId){
			case 3:
				if(packetIndex == 0) {
					this.records.add(Arrays.copyOfRange(data, dataOffset, dataOffset + dataLength));
					return false;
				}
				break;
			case 4:
			case 6:
				break;
			default:
				throw new RuntimeException("Unsupported parsingCommandID " + parsingCommandId);
		}

		// A continuation packet that arrives before any opening packet is discarded.
		if (this.records.isEmpty()) {
			return false;
		}

		byte[] currentRecord = this.records.get(this.records.size() - 1);
		int currentRecordLength = currentRecord.length;

		// Grows the record by copying. For example, a 5-byte record plus a 3-byte payload becomes
		// 8 bytes with the payload at 5..7.
		byte[] newRecord = Arrays.copyOf(currentRecord, currentRecord.length + dataLength);
		System.arraycopy(data, dataOffset, newRecord, currentRecordLength, dataLength);

		this.records.set(this.records.size() - 1, newRecord);

		// Command 6 always ends the transfer, while command 4 ends it only when exactly one record
		// is expected.
		if (parsingCommandId == 6 || (parsingCommandId == 4 && this.expectedCount == 1)){
			return true;
		}
		return false;
	}

	protected List<Measurement> createMeasurements(){
		List<Measurement> results = new LinkedList<>();
		for(byte[] data : this.records){
			try {
				results.add(new Measurement(data,0,data.length));
			} catch (IndexOutOfBoundsException | BufferUnderflowException e) {
				e.printStackTrace();
			}
		}
		return results;
	}

	@Override
	public void dispatch(BluetoothDevice device){
		List<Measurement> measurements = createMeasurements();
		// Posts the records in the reverse of their arrival order. Records that fail to decode are
		// already skipped.
		Collections.reverse(measurements);
		EventBus.getDefault().post(new DownloadMeasurementHistoryEvent(device,measurements));
	}
}
