/*
 * Decodes a measurement progress packet into a stage, a camera angle, a measurement option and an
 * active flag, taken from bytes 1 to 4.
 */
package com.welnemex.amx.bluetooth.events;

import android.bluetooth.BluetoothDevice;

import com.welnemex.amx.bluetooth.constants.CameraAngles;
import com.welnemex.amx.bluetooth.constants.MeasurementOptions;
import com.welnemex.amx.bluetooth.constants.Stages;
import com.welnemex.amxtherma.events.bluetooth.BluetoothBusEvent;

public class MeasurementStatusEvent extends BluetoothBusEvent {

    private final Stages stage;
    private final CameraAngles cameraAngle;
    private final MeasurementOptions measurement;
    private final boolean isActive;

    public MeasurementStatusEvent(BluetoothDevice target, byte[] data) {
        super(target);
        // Stage byte is one-based: 1 gives SpectralCapture and 4 gives Complete, while 0 or any
        // value above 4 throws ArrayIndexOutOfBoundsException.
        stage = Stages.values()[data[1] - 1];
        // Camera angle and option bytes are zero-based ordinals, so byte 2 equal to 1 gives
        // FortyFive.
        cameraAngle = CameraAngles.values()[data[2]];
        measurement = MeasurementOptions.values()[data[3]];
        isActive = (data[4] == 1);
    }

    public MeasurementOptions getMeasurement() {
        return measurement;
    }

    public CameraAngles getCameraAngle() {
        return cameraAngle;
    }

    public Stages getStage() {
        return stage;
    }

    public boolean isActive() {
        return isActive;
    }
}
