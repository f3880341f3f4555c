/*
 * Builds a full reading from one base: spectra rise by one per angle and one sixty-fourth per
 * point, values are base times three plus the index, and gloss and fluorescence are base times 100
 * and 10, truncated to byte.
 */
package com.norsazo.mixit;

import com.norsazo.standin.AmxDeviceStandIn;

/** Measurement records for the device stand-in, whose values all differ with base. */
public class Readings {
    public static AmxDeviceStandIn.Reading of(float base, int createdSeconds, boolean contactFault) {
        AmxDeviceStandIn.Reading reading = new AmxDeviceStandIn.Reading();
        for (int angle = 0; angle < reading.spectra.length; angle++)
            for (int i = 0; i < reading.spectra[angle].length; i++)
                reading.spectra[angle][i] = base + angle + i / 64f;
        for (int i = 0; i < reading.values.length; i++)
            reading.values[i] = base * 3 + i;
        reading.createdSeconds = createdSeconds;
        reading.gloss = (byte) (base * 100);
        reading.fluorescence = (byte) (base * 10);
        reading.contactFault = contactFault;
        return reading;
    }
}
