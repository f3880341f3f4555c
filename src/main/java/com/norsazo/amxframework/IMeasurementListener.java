package com.norsazo.amxframework;

/**
 * Receives each measurement the hardware takes.
 */
public interface IMeasurementListener {

    /**
     * Gets called when measurement has been performed by hardware.
     * @param measurement The measurement.
     */
    void onMeasurement(AMXMeasurement measurement);
}
