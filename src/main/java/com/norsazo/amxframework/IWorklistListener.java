package com.norsazo.amxframework;

import java.util.List;

/**
 * Receives parsed worklist data, either a single item or the full list of items.
 */
public interface IWorklistListener {

    /**
     * Callback which contains freshly parsed worklist item and associated descriptor.
     * @param item The deserialized worklist item.
     */
    void onWorklistItem(AMXWorklistItem item);

    /**
     * Callback which contains list of freshly parsed worklist items and their associated descriptors.
     * @param items The deserialized worklist items.
     */
    void onWorklistDescriptors(List<AMXWorklistItem> items);

}
