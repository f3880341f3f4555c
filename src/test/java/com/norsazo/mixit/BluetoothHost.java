package com.norsazo.mixit;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.welnemex.amx.bluetooth.AmxGattProfile;
import com.welnemex.amxtherma.controllers.BluetoothLeService;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What Android gives the app on a phone with Bluetooth LE: the feature, an adapter that is on, the
 * Bluetooth permissions granted and BluetoothLeService ready to bind, in a fresh app process.
 */
public class BluetoothHost {
    /**
     * BLUETOOTH_SCAN and BLUETOOTH_CONNECT apply from API 31, and location applies to scanning on
     * earlier levels. start grants all four, and tests deny them to check the request.
     */
    public static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    public static Application start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Statics outlive a test in this JVM; a new app process has a new default bus and no profile.
        Field defaultBus = EventBus.class.getDeclaredField("defaultInstance");
        defaultBus.setAccessible(true);
        defaultBus.set(null, null);
        AmxGattProfile.instance = null;

        shadowOf(app).grantPermissions(PERMISSIONS);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter(app)).setEnabled(true);
        // The real service is created and its binder is handed to bindService, so the SDK's
        // binding connects to it on the main looper.
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                service.onBind(new Intent(app, BluetoothLeService.class)));
        return app;
    }

    /**
     * Runs the main looper, where EventBus delivers MAIN events and the service connects, with its
     * clock kept at about real time, until the condition holds or the time is up; GATT work goes on
     * meanwhile on its own threads.
     */
    public static boolean runMainLooperUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // idleFor moves the looper clock by 10 ms, and the sleep gives the other threads 10 ms
            // of real time, keeping the two clocks close.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // The condition is checked again after the deadline, so one met in the last step is
        // reported true.
        return condition.getAsBoolean();
    }

    public static BluetoothAdapter adapter(Application app) {
        return app.getSystemService(BluetoothManager.class).getAdapter();
    }
}
