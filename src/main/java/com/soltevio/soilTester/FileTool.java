/*
 * Static helpers for three separate chores: appending time-stamped lines to a log in the app's
 * private files folder, requesting read and write external-storage access together, and handing an
 * .xls file to whichever app views that type. They share no state, since each call builds what it
 * needs and returns. Failures end in a logcat line or a toast, never in an exception thrown to the
 * caller.
 */
package com.soltevio.soilTester;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileTool {
    /**
     * A bare name resolved against getFilesDir(), so writing the log needs no storage permission.
     */
    private static final String log_name = "soilTester_log.txt";

    /**
     * Appends the message with a time stamp to the log file in the app's files folder.
     */
    public static void SaveLog(Context context, String msg) {
        // The US locale fixes the stamp's format regardless of the language the app switches to.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        // The true flag opens the file for appending and creates it on first use;
        // try-with-resources closes it even when write throws.
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), log_name), true)) {
            writer.write(time + " " + msg + "\n");
        } catch (IOException e) {
            // The failure reaches only logcat, so a caller can't tell that the line was lost.
            Log.e("SaveLog", "log write error:" + e.getLocalizedMessage());
        }
    }

    /**
     * Asks for the storage permissions with request code 1024 unless both are held; the answer
     * arrives in MainActivity.onRequestPermissionsResult.
     */
    public static void check_permission(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // If either permission is missing, both are requested; 1024 is the code the result
            // handler has to match.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1024);
        }
    }

    /**
     * Hands the sheet to an app that views .xls files, through the FileProvider of the manifest.
     */
    public static void openExcelWithSystem(File file, Context context) {
        if (!file.exists()) {
            Toast.makeText(context, context.getString(R.string.file_not_exist), Toast.LENGTH_SHORT).show();
            return;
        }
        // The authority must match the provider declared in the manifest, and the file must lie
        // under one of its configured paths, or getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.ms-excel");
        // Without this flag the receiving app could not read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, context.getString(R.string.no_excel_app), Toast.LENGTH_SHORT).show();
        }
    }
}
