/*
 * Smoke tests showing that both screens build with no sensor attached. MainActivity must hold all
 * of its value and control views and toast its tip, and SettingActivity must offer 17 language
 * radio buttons.
 */
package com.soltevio.soilTester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void mainScreenOpensWithoutSensor() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int id : new int[]{R.id.temperatureValue, R.id.humidityValue, R.id.ecValue, R.id.phValue, R.id.nValue,
                R.id.pValue, R.id.kValue, R.id.fValue, R.id.saveView, R.id.openView, R.id.writeTV, R.id.imgSetting}) {
            assertNotNull(activity.findViewById(id));
        }
        // With no adapter attached, the tip toast is the last one shown after setup.
        assertEquals(activity.getString(R.string.tip), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingScreenOpensWithItsLanguages() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        RadioGroup group = activity.findViewById(R.id.lan_group);
        assertEquals(17, group.getChildCount());
        for (int i = 0; i < group.getChildCount(); i++) {
            assertTrue(group.getChildAt(i) instanceof RadioButton);
            // Every child must map to a non-null language, so a new button needs
            // get_language_by_id to know its id.
            assertNotNull(activity.get_language_by_id(group.getChildAt(i).getId()));
        }
    }
}
