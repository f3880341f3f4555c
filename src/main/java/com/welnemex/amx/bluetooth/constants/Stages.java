/*
 * Measurement stages in order; MeasurementStatusEvent maps packet stage byte 1 to SpectralCapture
 * and byte 4 to Complete.
 */
package com.welnemex.amx.bluetooth.constants;

public enum Stages {
    SpectralCapture,
    ImageCapture,
    ProcessImage,
    Complete
}
