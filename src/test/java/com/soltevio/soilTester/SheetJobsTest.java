/*
 * Robolectric tests of saving readings to the .xls sheet and opening it from MainActivity, driven
 * by clicks and dialog answers. The sheet is read back with JExcelApi from the public external
 * storage folder, and the tests check the toasts and the started intent.
 */
package com.soltevio.soilTester;

import static com.soltevio.soilTester.SensorJobsTest.answerDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import jxl.Sheet;
import jxl.Workbook;

/** Jobs 6 and 7: saving a reading to the sheet and opening it, as a user drives MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SheetJobsTest {
    /**
     * The place the app is expected to write the sheet.
     */
    private final File sheet = new File(Environment.getExternalStoragePublicDirectory("."), "soilTester_data.xls");

    private static String[] row(Sheet sheet, int row) {
        // Returns the cell contents of one row as plain strings; the header is row 0.
        return Arrays.stream(sheet.getRow(row)).map(cell -> cell.getContents()).toArray(String[]::new);
    }

    @Test
    public void eachSaveAddsARowUnderTheHeader() throws Exception {
        MainActivity activity = SensorJobsTest.connected(Robolectric.buildActivity(MainActivity.class));
        for (String project : new String[]{"Field A", "Field B"}) {
            activity.findViewById(R.id.saveView).performClick();
            answerDialog(project);
            assertEquals(activity.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
        }
        Sheet saved = Workbook.getWorkbook(sheet).getSheet(0);
        // One header row plus one row per save.
        assertEquals(3, saved.getRows());
        assertEquals("[Project, Time, Moisture, Temperature, EC, pH, N, P, K, Salinity]", Arrays.toString(row(saved, 0)));
        String[] second = row(saved, 2);
        assertEquals("Field B", second[0]);
        // The values come from SoilSensor's registers with tenths divided out (352 gives 35.2 %)
        // and units added; column 1 holds the time.
        assertEquals("[35.2 %, 23.5 °C, 460 µS/cm, 6.8, 38 mg/kg, 21 mg/kg, 112 mg/kg, 230 mg/kg]",
                Arrays.toString(Arrays.copyOfRange(second, 2, 10)));
    }

    @Test
    public void blankNameOrUnreadableSheetSavesNothing() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.saveView).performClick();
        // A name made only of spaces counts as blank.
        answerDialog("  ");
        assertFalse(sheet.exists());
        assertEquals("输入格式不正确", ShadowToast.getTextOfLatestToast());

        // A directory in the sheet's place makes the write fail, so the toast starts with
        // save_fail, possibly followed by more text.
        sheet.mkdirs();
        activity.findViewById(R.id.saveView).performClick();
        answerDialog("Field A");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.save_fail)));
    }

    @Test
    public void openHandsTheSheetToASpreadsheetApp() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.openView).performClick();
        assertEquals(activity.getString(R.string.file_not_exist), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.saveView).performClick();
        answerDialog("Field A");
        activity.findViewById(R.id.openView).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The content URI's authority is the package name plus ".fileprovider", as FileTool builds
        // it.
        assertTrue(view.getData().toString().startsWith("content://com.soltevio.soilTester.fileprovider/"));
        assertTrue(view.getData().toString().endsWith("/soilTester_data.xls"));
        assertEquals("application/vnd.ms-excel", view.getType());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // From here on, startActivity throws ActivityNotFoundException when nothing resolves the
        // intent, and FileTool turns that into the no_excel_app toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.findViewById(R.id.openView).performClick();
        assertEquals(activity.getString(R.string.no_excel_app), ShadowToast.getTextOfLatestToast());
    }
}
