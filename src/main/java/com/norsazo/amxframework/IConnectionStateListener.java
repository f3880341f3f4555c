package com.norsazo.amxframework;

/**
 * Receives each change of connection state.
 */
public interface IConnectionStateListener {

    /**
    * A callback that communicates the connection status has changed.
    * @param status The new status.
    */
    void onConnectionStateChanged(ConnectionState status);
}
