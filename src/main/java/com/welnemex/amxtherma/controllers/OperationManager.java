/*
 * Serialises Bluetooth operations. request posts each Operation to a single background Looper, and
 * handleMessage takes the one semaphore permit before handing the operation to its device's
 * controller through the registered service. The permit comes back only through operationComplete,
 * so the next message waits in acquire until the current operation is reported done or fails.
 * mCurrentOp holds the operation in flight and is shared through the static methods.
 */
package com.welnemex.amxtherma.controllers;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.concurrent.Semaphore;

/**
 * Allows performing operations one-at-a-time on a background thread.
 */
class OperationManager extends Handler {
    final static String TAG = "OperationManager";
    /**
     * Created in the static block on its own HandlerThread, so all handleMessage calls run one at
     * a time off the main thread.
     */
    static final OperationManager mHandler;

    static {
        HandlerThread thread = new HandlerThread("Bluetooth Operation Manager");
        thread.start();
        mHandler = new OperationManager(thread.getLooper());
    }

    static BluetoothLeService mService;
    static Operation mCurrentOp;

    static void setService(BluetoothLeService service) {
        mService = service;
    }

    /**
     * Start time of the current operation, read by operationComplete to log how long it took.
     */
    long millis;
    private final Semaphore querySemaphore = new Semaphore(1);

    OperationManager(Looper l) {
        super(l);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        try {
            querySemaphore.acquire();
            mCurrentOp = (Operation) msg.obj;
            if (mCurrentOp == null) {
                return;
            }
            millis = System.currentTimeMillis();
            Log.d(TAG, "[op started] current op: " + mCurrentOp +
                    " permits: " + querySemaphore.availablePermits());
            BlueGeckoController controller = mService.requireBle(mCurrentOp.getBluetoothDevice());
            // A false return means the controller did not start the operation, so the permit is
            // released at once instead of waiting for a completion.
            if (!controller.perform(mCurrentOp)) {
                String address = mCurrentOp.getBluetoothDevice().getAddress();
                Log.wtf(TAG, "[op failed] " + mCurrentOp + "  addr: " + address
                        + " permits: " + querySemaphore.availablePermits());
                operationComplete();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // An operation that threw after taking the permit never completes; release it here.
            operationComplete();
        }
    }

    static void request(Operation operation) {
        String opString = String.valueOf(operation);
        int remaining = OperationManager.mHandler.querySemaphore.availablePermits();
        Log.d(TAG, "[op request] op: " + opString + " permits: " + remaining);
        // The message what is the hash of the device address; handleMessage reads only obj.
        Message.obtain(OperationManager.mHandler,
                operation.getBluetoothDevice().getAddress().hashCode(), operation).sendToTarget();
    }

    static Semaphore getQuerySemaphore() {
        return mHandler.querySemaphore;
    }

    static Operation getCurrentOperation() {
        return mCurrentOp;
    }

    static void operationComplete() {
        // The guard makes repeated calls harmless: after the first call clears mCurrentOp, later
        // calls return before releasing, so the count does not climb above one.
        if (mCurrentOp == null)
            return;
        long delta = System.currentTimeMillis() - mHandler.millis;
        // Adds one to show the count after the release below.
        int permits = mHandler.querySemaphore.availablePermits() + 1;
        Log.d(TAG, "[op completed]  took: " + delta + " ms " + mCurrentOp + " permits: " + permits);
        // package private BUT also NULL out the op
        mCurrentOp = null;
        mHandler.querySemaphore.release();
    }
}
