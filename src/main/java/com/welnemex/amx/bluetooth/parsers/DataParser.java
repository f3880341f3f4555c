package com.welnemex.amx.bluetooth.parsers;

import android.bluetooth.BluetoothDevice;

/**
 * {@link #parse(byte, byte[], int, int)} returns true when completely parsed
 * {@link #dispatch(BluetoothDevice)} once completely parsed, send out required events
 */
public interface DataParser {
	/**
	 * Called once per packet. The first byte at offset is the packet index. Returns true only when
	 * the whole transfer is complete.
	 */
	boolean parse(byte parsingCommandID, byte[] data, int offset, int length);

	/**
	 * Call only after parse has returned true.
	 */
	void dispatch(BluetoothDevice currentDevice);

}
