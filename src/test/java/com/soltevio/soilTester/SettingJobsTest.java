/*
 * Robolectric tests of SettingActivity, opened the way a user opens it, from MainActivity's gear.
 * They cover the tabs, the long press that shows the version and sheet path, saving offsets on
 * back, and choosing a language. Values are read back through the "soilTester" preferences, which
 * Robolectric starts empty for each test.
 */
package com.soltevio.soilTester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/** Jobs 8 to 10: the settings screen as the gear of MainActivity opens it. */
@RunWith(RobolectricTestRunner.class)
public class SettingJobsTest {
    private final SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("soilTester", Context.MODE_PRIVATE);

    private static SettingActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.imgSetting).performClick();
        // Builds the settings screen from the intent the gear click started, so whatever
        // MainActivity put in it arrives.
        return Robolectric.buildActivity(SettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void tabsSwitchAndTheLastOneIsReopened() {
        SettingActivity setting = open();
        assertEquals(View.VISIBLE, setting.findViewById(R.id.offset_tab).getVisibility());
        setting.findViewById(R.id.language_btn).performClick();
        assertEquals(View.GONE, setting.findViewById(R.id.offset_tab).getVisibility());
        assertEquals(View.VISIBLE, setting.findViewById(R.id.language_tab).getVisibility());
        assertTrue(setting.findViewById(R.id.language_btn).isSelected());
        // A second open() shows the language tab, so the chosen tab outlives the activity.
        assertEquals(View.VISIBLE, open().findViewById(R.id.language_tab).getVisibility());
    }

    @Test
    public void longPressOnLanguageShowsVersionAndATabSwitchClearsIt() {
        SettingActivity setting = open();
        View language = setting.findViewById(R.id.language_btn);
        long down = SystemClock.uptimeMillis();
        language.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Holding for a second runs past the long-press timeout before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        language.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1.0", text(setting, R.id.ver));
        // The path shown is the app's external files folder.
        assertEquals(setting.getExternalFilesDir(null).getAbsolutePath(), text(setting, R.id.excel_path));
        setting.findViewById(R.id.calibration_btn).performClick();
        // Switching tabs empties both texts again.
        assertEquals("", text(setting, R.id.ver));
        assertEquals("", text(setting, R.id.excel_path));
    }

    @Test
    public void backStoresTheOffsetsAndMainActivityAddsThem() throws InterruptedException {
        SettingActivity setting = open();
        int[] fields = {R.id.temperature_offset, R.id.moisture_offset, R.id.ec_offset, R.id.ph_offset, R.id.n_offset, R.id.p_offset, R.id.k_offset};
        String[] typed = {"-1.5", "2", "40", "0.5", "1", "-2", "3"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) setting.findViewById(fields[i])).setText(typed[i]);
        }
        setting.findViewById(R.id.backView).performClick();
        assertEquals(-1.5f, sp.getFloat("temp_offset", 0), 0);
        assertEquals(40, sp.getInt("ec_offset", 0));
        assertEquals(-2, sp.getInt("p_offset", 0));

        Intent back = shadowOf(setting).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        MainActivity main = SensorJobsTest.connected(Robolectric.buildActivity(MainActivity.class, back));
        // The typed offsets give 23.5 - 1.5 = 22.0, 35.2 + 2 = 37.2, 460 + 40 = 500, 6.8 + 0.5 =
        // 7.3, 38 + 1 = 39, 21 - 2 = 19, 112 + 3 = 115, and salinity keeps 230.
        assertEquals("[37.2 %, 22.0 °C, 500, 7.3, 39, 19, 115, 230]", Arrays.toString(SensorJobsTest.shown(main)));
    }

    @Test
    public void aFieldThatIsNotANumberIsToastedAndNothingStored() {
        SettingActivity setting = open();
        ((EditText) setting.findViewById(R.id.ec_offset)).setText("");
        // Clears the starts left over from building the screen, so the null check below sees only
        // what back did.
        shadowOf(setting).clearNextStartedActivities();
        setting.findViewById(R.id.backView).performClick();
        assertEquals(setting.getString(R.string.offset_tip), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(setting).getNextStartedActivity());
        setting.findViewById(R.id.calibration_btn).performClick();
        // Even the valid temperature field was not stored, so every field is checked before any is
        // written.
        assertFalse(sp.contains("temp_offset"));
    }

    @Test
    public void aChosenLanguageIsStoredAndBothScreensShowIt() {
        SettingActivity setting = open();
        setting.findViewById(R.id.radio_hebrew).performClick();
        assertEquals("iw", sp.getString("language", ""));
        // Choosing a language restarts the settings screen; building it from that intent shows it
        // in Hebrew.
        SettingActivity restarted = Robolectric.buildActivity(SettingActivity.class, shadowOf(setting).getNextStartedActivity()).setup().get();
        assertEquals("כיול", text(restarted, R.id.calibration_btn));
        assertTrue(((RadioGroup) restarted.findViewById(R.id.lan_group)).getCheckedRadioButtonId() == R.id.radio_hebrew);
        // A MainActivity built from scratch shows Hebrew too, taken from the stored code.
        assertEquals("שמירה", text(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.saveView));
    }

    @Test
    @Config(qualifiers = "fr")
    public void theSystemLanguageIsCheckedWhenNoneIsStored() {
        SettingActivity setting = open();
        // With a French device locale and nothing stored, the French button is checked.
        assertEquals(R.id.radio_french, ((RadioGroup) setting.findViewById(R.id.lan_group)).getCheckedRadioButtonId());
        assertEquals("Étalonnage", text(setting, R.id.calibration_btn));
    }

    @Test
    public void languageButtonsStandInColumnNumColumns() {
        SettingActivity setting = open();
        setting.findViewById(R.id.language_btn).performClick();
        // Idling lets the tab that has just become visible be measured and laid out.
        shadowOf(Looper.getMainLooper()).idle();
        RadioGroup group = setting.findViewById(R.id.lan_group);
        // Indexes 0, 1, 3 and 16 check three columns: index 3 starts row two under index 0, and 16
        // % 3 = 1 puts the last button in column 1 of the sixth row.
        View first = group.getChildAt(0), second = group.getChildAt(1), fourth = group.getChildAt(3), last = group.getChildAt(16);
        assertEquals(first.getTop(), second.getTop());
        assertEquals(first.getLeft(), fourth.getLeft());
        assertTrue(fourth.getTop() >= first.getBottom());
        assertEquals(second.getLeft(), last.getLeft());
        // The group's height must hold every row, and the last cell must have a width.
        assertTrue(last.getBottom() <= group.getHeight() && last.getWidth() > 0);
    }
}
