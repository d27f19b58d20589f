/*
 * The README's start command (not run by the test command): the host's part only. Plugs the
 * stand-in sensor into Robolectric's UsbManager with permission, launches MainActivity, lets it
 * poll for five seconds of the looper and prints, once a second, what the eight value views show.
 */
package com.soltevio.sensor;

import android.widget.TextView;

import com.soltevio.soilTester.MainActivity;
import com.soltevio.soilTester.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SensorRun {
    @Test
    public void run() throws InterruptedException {
        SoilSensor.plugIn(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] views = {R.id.humidityValue, R.id.temperatureValue, R.id.ecValue, R.id.phValue,
                R.id.nValue, R.id.pValue, R.id.kValue, R.id.fValue};
        String[] names = {"moisture", "temperature", "EC", "pH", "N", "P", "K", "salinity"};
        for (int second = 1; second <= 5; second++) {
            SoilSensor.run(Duration.ofSeconds(1));
            StringBuilder line = new StringBuilder(second + " s:");
            for (int i = 0; i < views.length; i++) {
                line.append("  ").append(names[i]).append(" ").append(((TextView) activity.findViewById(views[i])).getText());
            }
            System.out.println(line);
        }
    }
}
