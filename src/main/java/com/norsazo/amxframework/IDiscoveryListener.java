package com.norsazo.amxframework;

import java.util.List;

/**
 * Receives scan results: each new device, later signal-strength updates for it, and the final list
 * when discovery ends.
 */
public interface IDiscoveryListener {

    /**
     * Callback that communicates that a device has been discovered.
     * @param device The discovered device instance.
     */
    void onDeviceDiscovered(AMXDevice device);

    /**
     * Communicates that the RSSI value from the device has been updated.
     * @param device The device instance.
     */
    void onDeviceRssiUpdated(AMXDevice device);

    /**
     * Callback that communicates that device discovery has completed.
     * @param devices The list of devices that were discovered.
     */
    void onDeviceDiscoveryCompleted(List<AMXDevice> devices);

}
