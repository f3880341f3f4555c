/*
 * Rebuilds work-list records from Bluetooth packets and posts them as WorkListItems in a
 * DownloadWorkListEvent. The first byte of each packet is a packet index, and a packet repeating
 * the previous index is ignored. A command 3 packet with index 0 starts a new record, and other
 * command 3, 5 or 7 packets append to the newest record. State persists across parse calls until
 * dispatch is called, so one instance serves one transfer.
 */
package com.welnemex.amx.bluetooth.parsers;

import android.bluetooth.BluetoothDevice;

import com.welnemex.amx.bluetooth.events.DownloadWorkListEvent;
import com.welnemex.amx.datamodel.WorkListItem;

import java.nio.BufferUnderflowException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class WorkListParser implements DataParser{
	  
	 private byte previousPacketIndex = -1;
	 private final int expectedCount;

	 private final List<byte[]> records = new LinkedList<>();

	 public WorkListParser(int expectedCount) {
		this.expectedCount = expectedCount;
	}


	 @Override
	  public boolean parse(byte parsingCommandId, byte[] data, int dataStartOffset, int dataLength) {
		 // The subtraction form avoids int overflow and rejects any range that runs past the array
		 // end.
		 if (data == null || dataLength < 1 || dataStartOffset < 0 || dataStartOffset > data.length - dataLength) {
			 return false;
		 }
		 int dataOffset = dataStartOffset;
		 
		 // The index byte is consumed here, so the payload that is stored or appended excludes it.
		 byte packetIndex = data[dataOffset++];
		 dataLength--;
		 
		 if(previousPacketIndex == packetIndex){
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
		  	case 5:
		  	case 7:
		  		break;
		  	default:
		  		// The index has already been recorded by this point, even though an unsupported
		  		// command throws.
		  		throw new RuntimeException("Unsupported parsingCommandID " + parsingCommandId);
		  }
		 
		  if (this.records.isEmpty()) {
			  return false;
		  }

		  byte[] currentRecord = this.records.get(this.records.size() - 1);
		  int currentRecordLength = currentRecord.length;

		  byte[] newRecord = Arrays.copyOf(currentRecord, currentRecord.length + dataLength);
		  System.arraycopy(data, dataOffset, newRecord, currentRecordLength, dataLength);

		  this.records.set(this.records.size() - 1, newRecord);
		  
		  // Command 7 always finishes the list, while command 5 finishes it only when one item is
		  // expected.
		  if(parsingCommandId == 7 || (parsingCommandId == 5 && this.expectedCount == 1)){
			  return true;
		  }
		  return false;
	  }

	 private List<WorkListItem> createItems(){
		List<WorkListItem> items = new LinkedList<>();
		for(byte[] data : records){
			try {
				items.add(new WorkListItem(data,0,data.length));
			} catch (IndexOutOfBoundsException | BufferUnderflowException e) {
				e.printStackTrace();
			}
		}
		// Sorts ascending by signed display order, so -1 comes before 0. Collections.sort is
		// stable, so items with equal order keep their arrival order. Records that fail to decode
		// are left out.
		Collections.sort(items, (workListItemA, workListItemB) -> Byte.compare(workListItemA.getDescriptor().getDisplayOrder(), workListItemB.getDescriptor().getDisplayOrder()));
		return items;
	 }

	@Override
	public void dispatch(BluetoothDevice device){
		EventBus.getDefault().post(new DownloadWorkListEvent(device,createItems()));
	}
}
