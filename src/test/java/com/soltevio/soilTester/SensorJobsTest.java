/*
 * Robolectric tests of MainActivity reading the sensor that SoilSensor plays over USB: the
 * offsets, the model check, the watchdog, recovery after a failed read, release on destroy and the
 * USB permission request. SoilSensor.run advances the main looper in 100 ms steps and sleeps
 * briefly between them, so the app's reader thread gets real time. The static helpers are shared
 * with the other job tests: connected() waits for the first reading, answerDialog() fills and
 * confirms the latest dialog, and shown() returns the eight value texts.
 */
package com.soltevio.soilTester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.soltevio.sensor.SoilSensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Jobs 2 to 5 through MainActivity, with the stand-in sensor on the USB serial adapter. */
@RunWith(RobolectricTestRunner.class)
public class SensorJobsTest {
    /**
     * Order of shown(): moisture, temperature, EC, pH, N, P, K, salinity, the same order as
     * SoilSensor's registers 0 to 7.
     */
    private static final int[] VALUES = {R.id.humidityValue, R.id.temperatureValue, R.id.ecValue, R.id.phValue,
            R.id.nValue, R.id.pValue, R.id.kValue, R.id.fValue};

    static String[] shown(MainActivity activity) {
        String[] texts = new String[VALUES.length];
        for (int i = 0; i < VALUES.length; i++) {
            texts[i] = ((TextView) activity.findViewById(VALUES[i])).getText().toString();
        }
        return texts;
    }

    /** Runs the looper until the condition holds, for ten seconds of real time at most. */
    static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // Nothing fails here when time runs out; the assertion the caller makes next reports it.
        long end = System.nanoTime() + Duration.ofSeconds(10).toNanos();
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            SoilSensor.run(Duration.ofMillis(100));
        }
    }

    /** The text field of the dialog on screen. */
    static EditText dialogInput() {
        // Assumes the dialog's custom view is a ViewGroup whose first child is the text field.
        return (EditText) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0);
    }

    /** Types the text into the field of the dialog on screen and presses its positive button. */
    static void answerDialog(String text) throws InterruptedException {
        dialogInput().setText(text);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Gives the work started by the positive button time to reach the sensor or the file.
        SoilSensor.run(Duration.ofMillis(100));
    }

    static MainActivity connected(ActivityController<MainActivity> controller) throws InterruptedException {
        // The adapter must be attached with permission before setup, so the activity finds it when
        // it starts.
        SoilSensor.plugIn(true);
        MainActivity activity = controller.setup().get();
        // A non-empty moisture text marks the first reading as shown.
        runUntil(() -> !shown(activity)[0].isEmpty());
        return activity;
    }

    @Test
    public void readingsCarryTheStoredOffsets() throws InterruptedException {
        RuntimeEnvironment.getApplication().getSharedPreferences("soilTester", Context.MODE_PRIVATE).edit()
                .putFloat("temp_offset", 1.5f).putFloat("hum_offset", 70f).putInt("ec_offset", -60)
                .putFloat("ph_offset", 0.3f).putInt("n_offset", 2).putInt("p_offset", 3).putInt("k_offset", -12).apply();
        MainActivity activity = connected(Robolectric.buildActivity(MainActivity.class));
        // Moisture 35.2 + 70 would be 105.2 but shows 100 %, so it is capped; 23.5 + 1.5 = 25.0,
        // 460 - 60 = 400, 6.8 + 0.3 = 7.1, 38 + 2 = 40, 21 + 3 = 24, 112 - 12 = 100, and salinity
        // 230 has no offset.
        assertEquals("[100 %, 25.0 °C, 400, 7.1, 40, 24, 100, 230]", Arrays.toString(shown(activity)));
    }

    @Test
    public void otherModelIsNeverAskedForData() throws InterruptedException {
        SoilSensor.plugIn(true);
        // A model word other than 0x26e2 must stop the app from asking for readings, so after two
        // seconds every value is still blank.
        SoilSensor.setRegister(0x29, 0x1234);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SoilSensor.run(Duration.ofSeconds(2));
        assertEquals("[, , , , , , , ]", Arrays.toString(shown(activity)));
    }

    @Test
    public void watchdogZeroesTheValuesOfASilentSensorAndAsksAgain() throws InterruptedException {
        MainActivity activity = connected(Robolectric.buildActivity(MainActivity.class));
        SoilSensor.setSilent(true);
        runUntil(() -> shown(activity)[2].equals("0"));
        // A sensor that stops answering has all eight values zeroed, each in its usual format.
        assertEquals("[0.0 %, 0.0 °C, 0, 0.0, 0, 0, 0, 0]", Arrays.toString(shown(activity)));
        SoilSensor.setSilent(false);
        runUntil(() -> !shown(activity)[2].equals("0"));
        // Once the sensor answers again, the reading comes back, with EC at 460 from register 2.
        assertEquals("460", shown(activity)[2]);
    }

    @Test
    public void sensorIsReadAgainAfterAReaderError() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = connected(controller);
        // Makes the reader's next bulk IN transfer return -1.
        SoilSensor.failRead();
        SoilSensor.run(Duration.ofMillis(500));
        SoilSensor.setRegister(4, 99);
        // The activity is only paused and stopped, so reading is expected to go on, and the
        // changed N register must still reach the screen.
        controller.pause().stop();
        runUntil(() -> shown(activity)[4].equals("99"));
        assertEquals("99", shown(activity)[4]);
    }

    @Test
    public void aDestroyedScreenReleasesTheSensor() throws InterruptedException {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class);
        connected(first);
        // Destroying the first screen must close its connection; otherwise SoilSensor refuses the
        // second screen's claim of the interface.
        first.pause().stop().destroy();
        // There is no plugIn here, so the adapter from the first screen stays attached and the
        // sensor's registers are not reset.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        runUntil(() -> !shown(second)[0].isEmpty());
        assertEquals("460", shown(second)[2]);
    }

    @Test
    public void usbPermissionIsAskedAndItsAnswerToasted() throws Exception {
        SoilSensor.plugIn(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // FLAG_NO_CREATE gives null unless the activity already created a matching broadcast
        // PendingIntent, so a non-null result proves the permission was requested.
        PendingIntent asked = PendingIntent.getBroadcast(activity, 0, new Intent(MainActivity.ACTION_USB_PERMISSION)
                .setPackage(activity.getPackageName()), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        assertNotNull(asked);
        // Sending the intent with the grant extra plays the system's answer to the app's receiver.
        asked.send(activity, 0, new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        SoilSensor.run(Duration.ofMillis(100));
        assertEquals(activity.getString(R.string.permission_granted), ShadowToast.getTextOfLatestToast());
        asked.send(activity, 0, new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        SoilSensor.run(Duration.ofMillis(100));
        assertEquals(activity.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
    }
}
