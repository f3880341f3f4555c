package com.norsazo.amxframework;

/**
 * Notified once the SDK has set itself up.
 */
public interface IInitializeListener {

    /**
     * Callback that communicates when the SDK is initialized.
     * @param sdk An instance of the SDK.
     */
    void onInitialized(AMXSDK sdk);

}
