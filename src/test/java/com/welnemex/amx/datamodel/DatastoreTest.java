/*
 * Round-trips measurements through Datastore.store and loadMeasurements on the Robolectric
 * application. Each loaded item is compared with its original by the bytes writeToParcel produces,
 * so every parcelled field is checked without Measurement needing equals.
 */
package com.welnemex.amx.datamodel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.norsazo.mixit.Readings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatastoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The bytes are copied out by marshall before recycle returns the Parcel to its pool.
     */
    private static byte[] parcelled(Measurement measurement) {
        Parcel parcel = Parcel.obtain();
        measurement.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }

    @Test
    public void storedMeasurementsLoadBackValueForValue() {
        byte[] first = Readings.of(0.25f, 1_700_000_000, false).toBytes();
        byte[] second = Readings.of(0.5f, 1_750_000_000, true).toBytes();
        // The two records differ in value, time and contact fault, so a swapped or merged load
        // fails the per-index comparison.
        List<Measurement> measurements = List.of(new Measurement(first, 0, first.length), new Measurement(second, 0, second.length));

        Datastore.store(context, measurements);
        List<Measurement> loaded = Datastore.loadMeasurements(context);

        assertEquals(2, loaded.size());
        for (int i = 0; i < 2; i++)
            assertArrayEquals(parcelled(measurements.get(i)), parcelled(loaded.get(i)));
    }

    @Test
    public void withNothingStoredLoadGivesAnEmptyList() {
        // Relies on Robolectric giving each test a fresh application, so nothing stored by the
        // other test remains.
        assertTrue(Datastore.loadMeasurements(context).isEmpty());
    }
}
