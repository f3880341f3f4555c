/*
 * Connection and scan phases passed to IConnectionStateListener.
 */
package com.norsazo.amxframework;

public enum ConnectionState {
    Disconnected, ScanningForDevices, ConnectingToDevices, DeviceReady, FinishedScanningForDevices
}
