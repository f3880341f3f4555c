/*
 * Carries the downloaded work list items for a device; the list is kept and returned by reference.
 */
package com.welnemex.amx.bluetooth.events;

import android.bluetooth.BluetoothDevice;

import com.welnemex.amx.datamodel.WorkListItem;
import com.welnemex.amxtherma.events.bluetooth.BluetoothBusEvent;

import java.util.List;

public class DownloadWorkListEvent extends BluetoothBusEvent {

    private final List<WorkListItem> items;

    public DownloadWorkListEvent(BluetoothDevice target, List<WorkListItem> items) {
        super(target);
        this.items = items;
    }

    public List<WorkListItem> getItems() {
        return items;
    }

    /**
     * Index is zero-based and is passed straight to List.get, which throws for any index outside 0
     * to size minus one.
     */
    public WorkListItem getItemAt(int i) {
        return items.get(i);
    }
}
