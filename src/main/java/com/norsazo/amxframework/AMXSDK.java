package com.norsazo.amxframework;

import android.content.Context;

import com.norsazo.amxframework.error.DeviceNotBluetoothCapableException;
import com.norsazo.amxframework.error.IErrorListener;
import com.welnemex.amxtherma.controllers.BluetoothLeService;

/**
 * Instances are created only by initialize; callers receive one through IInitializeListener.
 */
public class AMXSDK {

	private Context mContext;

	private AMXConnectionManager mConnectionManager;

	Context getContext() {
		return mContext;
	}

	/**
	 * Gets the Connection Manager for making connections and configuring device settings.
	 * @return An instance of the Connection Manager.
	 */
	public AMXConnectionManager getConnectionManager() {
		return mConnectionManager;
	}

	/**
	 * Initializes and returns an AMXSDK instance.
	 *
	 * @param context A reference to the current UI and its Context.
	 * @param listener An object interface that will receive connection status notifications.
	 * @param initializeListener An object that will receive notification on when the SDK is initialized.
	 */
	public static void initialize(Context context, IConnectionStateListener listener, IInitializeListener initializeListener, IErrorListener errorListener) {
		// On hardware without Bluetooth, only the error listener is called and no SDK instance is
		// built, so onInitialized never fires.
		if (!BluetoothLeService.hasBluetoothHardware(context.getApplicationContext())) {
			errorListener.onError(new DeviceNotBluetoothCapableException());
			return;
		}

		AMXSDK instance = new AMXSDK(context);
		// The connection manager decides when the initialize listener is told the SDK is ready.
		instance.getConnectionManager().initialize(instance, listener, initializeListener, errorListener);
	}

	private AMXSDK(Context context) {
		mContext = context;
		mConnectionManager = new AMXConnectionManager();
	}
}
