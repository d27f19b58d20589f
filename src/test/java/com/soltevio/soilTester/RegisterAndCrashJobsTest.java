/*
 * Robolectric tests of four paths: writing the sensor's model registers through a hidden view of
 * MainActivity, the storage permission result, logging an uncaught exception, and recording crash
 * broadcasts. They drive the screen with the click and dialog helpers of SensorJobsTest and let
 * SoilSensor run. They then read its registers, the shared preferences, the latest toast or the
 * log file.
 */
package com.soltevio.soilTester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.soltevio.sensor.SoilSensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** Jobs 11 to 14: the model-register write, the storage permission result, the error log and the crash receiver. */
@RunWith(RobolectricTestRunner.class)
public class RegisterAndCrashJobsTest {
    @Test
    public void theHiddenWriteViewWritesTheModelRegisters() throws InterruptedException {
        MainActivity activity = SensorJobsTest.connected(Robolectric.buildActivity(MainActivity.class));
        View writeView = activity.findViewById(R.id.writeTV);
        // performClick works on a GONE view, so the test reaches a control the user never sees.
        assertEquals(View.GONE, writeView.getVisibility());
        writeView.performClick();
        SensorJobsTest.answerDialog("other");
        SoilSensor.run(Duration.ofMillis(200));
        // Answering "other" is expected to write 0 to both model registers.
        assertEquals(0, SoilSensor.register(0x28));
        assertEquals(0, SoilSensor.register(0x29));

        writeView.performClick();
        // The second dialog opens already holding the previous answer.
        assertEquals("other", SensorJobsTest.dialogInput().getText().toString());
        SensorJobsTest.answerDialog("26719954");
        SoilSensor.run(Duration.ofMillis(200));
        // The eight digits split into two decimal halves: 2671 is 0x0a6f and 9954 is 0x26e2, the
        // model SoilSensor starts with.
        assertEquals(0x0a6f, SoilSensor.register(0x28));
        assertEquals(0x26e2, SoilSensor.register(0x29));
        assertEquals("26719954", activity.getSharedPreferences("soilTester", Context.MODE_PRIVATE).getString("register", ""));
        // The toast is compared with a literal rather than a string resource.
        assertEquals("已发送,请重新连接", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storagePermissionResultNeedsBothPermissions() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup() alone has already requested storage access with FileTool's code.
        assertEquals(1024, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(activity.getApplication()).grantPermissions(storage);
        activity.onRequestPermissionsResult(1024, storage, new int[]{0, 0});
        assertEquals(activity.getString(R.string.permission_granted), ShadowToast.getTextOfLatestToast());
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With one of the two answers denied (-1), the result must be treated as a refusal.
        activity.onRequestPermissionsResult(1024, storage, new int[]{0, -1});
        assertEquals(activity.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uncaughtExceptionIsLoggedAndFinishesTheActivity() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FileTool.SaveLog(activity, "first");
        // Calls the default handler directly, which the activity must have installed during setup.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("boom"));
        assertTrue(activity.isFinishing());
        String log = Files.readString(new File(activity.getFilesDir(), "soilTester_log.txt").toPath());
        // (?s) lets .* span lines, so the check needs the earlier "first" line kept, which shows
        // the file is appended, and the log has to end with a line closing in " Exception: boom".
        assertTrue(log, log.matches("(?s).* first\n.* Exception: boom\n"));
    }

    @Test
    public void crashBroadcastStoresTheTimeForExcelOnly() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences crash = context.getSharedPreferences("crash", Context.MODE_PRIVATE);
        context.sendBroadcast(new Intent("android.intent.action.APP_CRASH").putExtra("package", "com.example.other"));
        // Broadcasts are delivered on the main looper, so the looper is idled before the check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(crash.contains("excel_crash_time"));
        context.sendBroadcast(new Intent("android.intent.action.APP_CRASH").putExtra("package", "com.microsoft.office.excel"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(crash.getLong("excel_crash_time", 0) > 0);
    }
}
