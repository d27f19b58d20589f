/*
 * Reads a soil sensor over a USB serial link, shows its readings and appends them to a spreadsheet
 * on demand. check_and_init_device opens the first serial port found at 9600 baud and starts a
 * SerialInputOutputManager, whose callbacks onNewData and onRunError are posted to the UI thread.
 * The exchange is request and reply: send_data sends an identification frame until a 9-byte reply
 * matches a fixed pattern, then each data reply is decoded, has the stored calibration offsets
 * added, is shown, and triggers the next request. A 2-second timer restarts identification when
 * replies stop. Saving reads the displayed text back into a new workbook row, writing a header
 * first when the file is new or empty.
 */
package com.soltevio.soilTester;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

public class MainActivity extends AppCompatActivity implements SerialInputOutputManager.Listener {
    /**
     * The PendingIntent in check_and_init_device and the receiver's IntentFilter in onCreate both
     * use this action, so they must stay equal.
     */
    public static final String ACTION_USB_PERMISSION = "com.soltevio.soilTester.USB_PERMISSION";
    /**
     * onCreate checks only whether a file of this name exists in the app's external files
     * directory; that turns on the raw test display and the register-write dialog.
     */
    private static final String cwt_key_file = "soltevio_26719954.xls";
    /**
     * Workbook file name; onCreate picks its directory from savePrivatePath.
     */
    private static final String excel_name = "soilTester_data.xls";
    /**
     * Shared cell formats built by initJxlFormat in onCreate, before any save can run;
     * addHeaderRow uses the title format and addDataRow the content format.
     */
    private static WritableCellFormat titleFormat = null;
    private static WritableCellFormat contentFormat = null;
    /**
     * Preferences named "soilTester" hold the language, the calibration offsets and the last
     * register text; attachBaseContext and onCreate both set this.
     */
    SharedPreferences sp;

    /**
     * Filled by updateUIValue; addDataRow reads their text back, so the spreadsheet stores the
     * displayed, formatted values.
     */
    TextView temp_text, hum_text, ec_text, ph_text;
    TextView n_text, p_text, k_text, f_text;
    /**
     * Replaced on each successful open in check_and_init_device; send_data does nothing while port
     * is null.
     */
    UsbDeviceConnection usbDeviceConnection = null;
    UsbSerialPort port;
    //校准
    float temp_offset = 0, hum_offset = 0;
    /**
     * Calibration offsets are read once by read_config in onCreate and added to raw readings in
     * onNewData; the f value has no offset.
     */
    int ec_offset = 0;
    float ph_offset = 0;
    int n_offset = 0, p_offset = 0, k_offset = 0;
    /**
     * False until an identification reply matches; it picks the frame send_data sends when given
     * null and the branch onNewData takes.
     */
    private boolean valid_device = false;
    /**
     * Set from the key file in onCreate; when true, raw identification bytes are shown in the
     * temperature and humidity views and writeTV is made visible.
     */
    private boolean soltevio = false;
    /**
     * True after a successful open and cleared by onRunError; onStop re-probes only while it is
     * false.
     */
    private boolean usb_state = false;
    /**
     * Time in milliseconds of the last send_data call made with a port; the watchdog compares the
     * current time against it.
     */
    private long last_send_time = 0;
    /**
     * Fixed at false here, so onCreate takes the public-directory branch.
     */
    private boolean savePrivatePath = false;
    // Excel文件路径
    private File excelFile = null;
    /**
     * One Timer for the activity; timer_started keeps the task from being scheduled twice, and
     * onDestroy cancels it.
     */
    private Timer timer = new Timer();
    private boolean timer_started = false;
    /**
     * Runs every 2000 ms once the device is recognised. last_send_time is only refreshed by
     * send_data, so a gap over 5000 ms means no reply triggered a new request. For example, a last
     * send at 10000 and a check at 16000 gives 6000 > 5000. The display is then zeroed, and
     * valid_device is cleared and the identification frame is sent again, so polling resumes once
     * the device answers.
     */
    TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            // Timer runs its task on its own background thread, so the check moves to the UI
            // thread, where onNewData and the dialogs also touch these fields and views.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (System.currentTimeMillis() - last_send_time > 5000) {
                        updateUIValue(0, 0, 0, 0, 0, 0, 0, 0);
                        valid_device = false;
                        send_data(null);
                    }
                }
            });
        }
    };
    /**
     * Only reports the user's answer with a toast; opening the device is left to the next
     * check_and_init_device call.
     */
    private final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        Toast.makeText(MainActivity.this, getString(R.string.permission_granted), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(MainActivity.this, getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };

    /**
     * A null argument means "send the next poll frame", chosen by valid_device; other arrays are
     * sent as given. Write failures are logged to FileTool and logcat and not rethrown.
     */
    public void send_data(byte[] send) {
        if (port == null) return;
        // Stamped before writing, so a write that throws still holds off the watchdog for another
        // 5000 ms.
        last_send_time = System.currentTimeMillis();
        if (send == null) {
            if (!valid_device) {
                //无效设备，发送获取设备型号指令
                send = new byte[]{(byte) 0x01, (byte) 0x03, (byte) 0x00, (byte) 0x28, (byte) 0x00, (byte) 0x02, (byte) 0x44, (byte) 0x03};
            } else {
                //有效设备,发送获取数据指令
                send = new byte[]{(byte) 0x01, (byte) 0x03, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x08, (byte) 0x44, (byte) 0x0C};
            }
        }
        try {
            // Blocks for at most 1000 ms waiting for the write to complete.
            port.write(send, 1000);
        } catch (Exception e) {
            FileTool.SaveLog(MainActivity.this, "Send error:" + e.getLocalizedMessage());
            Log.e("send_data", "send error:" + e.getLocalizedMessage());
        }
    }

    /**
     * Order matters: no device gives a toast and returns; no permission sends a request and
     * returns; otherwise the old port is closed, the new one opened and configured, the reader
     * started and the first frame sent. An exception leaves usb_state false, so a later onStop
     * tries again.
     */
    public void check_and_init_device() {
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
        if (availableDrivers.isEmpty()) {
            //没有插入有效的USB设备
            Toast.makeText(this, getString(R.string.tip), Toast.LENGTH_SHORT).show();
            return;
        }
        // Only the first driver found is used, even when several devices are attached.
        UsbSerialDriver driver = availableDrivers.get(0);
        if (!usbManager.hasPermission(driver.getDevice())) {
            // usbPermissionReceiver gets the answer; the next onStop opens the device once granted.
            PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0,
                    new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()), PendingIntent.FLAG_MUTABLE);
            usbManager.requestPermission(driver.getDevice(), permissionIntent);
            return;
        }

        // A re-probe first releases the port that is still open, so the new connection can claim it.
        close_port();
        usbDeviceConnection = usbManager.openDevice(driver.getDevice());
        // Only the first port of the driver is used.
        port = driver.getPorts().get(0);

        try {
            port.open(usbDeviceConnection);
            // 9600 baud, 8 data bits, 1 stop bit, no parity; these must match the sensor's
            // settings for any reply to decode.
            port.setParameters(9600, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
            // The manager reads on its own thread and reports through onNewData and onRunError,
            // which both hand their work to the UI thread.
            SerialInputOutputManager ioManager = new SerialInputOutputManager(port, MainActivity.this);
            ioManager.start();
            // valid_device is false here on the paths from onCreate and onStop, so this sends the
            // identification frame that starts the request and reply cycle.
            send_data(null);
            // Reached only when every step above succeeded.
            usb_state = true;
        } catch (Exception e) {
            FileTool.SaveLog(MainActivity.this, "Open usb error:" + e.getLocalizedMessage());
            Log.e("SerialInputOutputManager", "open error");
        }
    }

    private void close_port() {
        // Nothing to close before the first open.
        if (port == null) return;
        try {
            port.close();
        } catch (Exception e) {
            Log.e("SerialInputOutputManager", "close error:" + e.getLocalizedMessage());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancel();
        unregisterReceiver(usbPermissionReceiver);
        close_port();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!usb_state) {
            valid_device = false;
            check_and_init_device();
        }
    }

    @Override
    public void onNewData(byte[] data) {
        runOnUiThread(() -> {
            if (!valid_device) {
                //无效设备处理
                if (data.length == 9) {
                    if (soltevio) {//测试用
                        temp_text.setText(data[3] * 256 + data[4] + "");
                        hum_text.setText(data[5] * 256 + data[6] + "");

                    }
                    //查询是否是有效设备
                    if (data[1] == (byte) 0x03 && data[2] == (byte) 0x04 && data[3] == (byte) 0x0a &&
                            data[4] == (byte) 0x6f && data[5] == (byte) 0x26 && data[6] == (byte) 0xE2) {
                        valid_device = true;
                        // valid_device is now true, so this sends the first data request at once.
                        send_data(null);
                        // A TimerTask can be scheduled only once; a later recognition reuses it.
                        if (!timer_started) {
                            timer_started = true;
                            // The first watchdog run comes at once, right after the send above, so
                            // its gap is near 0 and nothing is reset.
                            timer.schedule(timerTask, 0, 2000);
                        }
                    }
                }
                return;
            }
            // Data replies shorter than 19 bytes are ignored, and no new request goes out for
            // them, so the watchdog later resets the device state and asks again.
            if (data.length < 19) return;
            //数据帧: 0x01,0x03,0x0E, 湿度, 温度, 电导, PH, N, P, K, 盐度 (各两字节, 高字节在前), 校验
            float hum_value = (0xff & data[3]) * 256 + (0xff & data[4]);
            // Temperature is in tenths: 0x00 and 0xFA give 250, so 25.0, then temp_offset is
            // added.
            float tem_value = ((0xff & data[5]) * 256 + (0xff & data[6])) / 10.0f;
            tem_value = tem_value + this.temp_offset;
            hum_value = hum_value / 10.0f;
            hum_value = hum_value + this.hum_offset;
            // Only humidity is clamped to 0 to 100 after its offset, so 98.5 plus an offset of 3
            // shows as 100; the other values are not clamped and a negative offset can make them
            // negative.
            hum_value = hum_value > 100 ? 100 : hum_value;
            hum_value = hum_value < 0 ? 0 : hum_value;
            // EC, N, P, K and f are whole numbers with no scaling.
            int ec_value = (0xff & data[7]) * 256 + (0xff & data[8]);
            ec_value = ec_value + this.ec_offset;
            float ph_value = (0xff & data[9]) * 256 + (0xff & data[10]);
            // pH is in tenths like humidity, then ph_offset is added.
            ph_value = ph_value / 10.0f;
            ph_value = ph_value + this.ph_offset;
            int n_value = (0xff & data[11]) * 256 + (0xff & data[12]);
            n_value = n_value + this.n_offset;
            int p_value = (0xff & data[13]) * 256 + (0xff & data[14]);
            p_value = p_value + this.p_offset;
            int k_value = (0xff & data[15]) * 256 + (0xff & data[16]);
            k_value = k_value + this.k_offset;
            int f_value = (0xff & data[17]) * 256 + (0xff & data[18]);
            updateUIValue(hum_value, tem_value, ec_value, ph_value, n_value, p_value, k_value, f_value);
            // Each decoded reply sends the next request, which also refreshes last_send_time and
            // keeps the watchdog quiet while replies keep arriving.
            send_data(null);
        });
    }

    private void updateUIValue(float hum_value, float tem_value, int ec_value, float ph_value,
                               int n_value, int p_value, int k_value, int f_value) {
        DecimalFormat df1 = new DecimalFormat("#0.0");
        // Only exactly 100, the clamped maximum, is shown as "100"; 99.96 is not equal to 100 and
        // formats as "100.0".
        if (hum_value != 100) {
            hum_text.setText(df1.format(hum_value) + " " + getString(R.string.hum_unit));
        } else {
            hum_text.setText("100" + " " + getString(R.string.hum_unit));
        }

        temp_text.setText(df1.format(tem_value) + " " + getString(R.string.temp_unit));

        ec_text.setText(ec_value + "");
        // pH gets no unit here; addDataRow adds units only to EC, N, P, K and f, since humidity
        // and temperature already carry theirs.
        ph_text.setText(df1.format(ph_value));
        n_text.setText(n_value + "");
        p_text.setText(p_value + "");
        k_text.setText(k_value + "");
        f_text.setText(f_value + "");
    }

    @Override
    public void onRunError(Exception e) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                usb_state = false;
                FileTool.SaveLog(MainActivity.this, "Run error:" + e.getLocalizedMessage());
                Log.e("SerialInputOutputManager", "run error:" + e.getLocalizedMessage());
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            super.attachBaseContext(newBase);
            return;
        }

        // This runs before onCreate, so sp is normally still null here and is built from newBase.
        if (sp == null) {
            sp = newBase.getSharedPreferences("soilTester", MODE_PRIVATE);
        }
        String language = newBase.getResources().getConfiguration().getLocales().get(0).getLanguage();
        language = sp.getString("language", language);

        super.attachBaseContext(Tool.initAppLanguage(newBase, language));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        sp = getSharedPreferences("soilTester", MODE_PRIVATE);
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        // Replaces the default handler for every thread: uncaught exceptions are logged, the
        // activity finishes and the platform's handler then ends the process.
        Thread.setDefaultUncaughtExceptionHandler(new MyHandler());
        setContentView(R.layout.activity_main);
        // Edge-to-edge drawing lets content run under the system bars, so the root view is padded
        // by their insets.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        temp_text = findViewById(R.id.temperatureValue);
        hum_text = findViewById(R.id.humidityValue);
        ec_text = findViewById(R.id.ecValue);
        ph_text = findViewById(R.id.phValue);
        n_text = findViewById(R.id.nValue);
        p_text = findViewById(R.id.pValue);
        k_text = findViewById(R.id.kValue);
        f_text = findViewById(R.id.fValue);

        // The app-specific directory needs no storage permission; the public branch asks through
        // FileTool first. excelFile is set whatever the outcome of that request.
        if (savePrivatePath) {
            excelFile = new File(getExternalFilesDir("."), excel_name);
        } else {
            FileTool.check_permission(this);
            excelFile = new File(Environment.getExternalStoragePublicDirectory("."), excel_name);
        }

        TextView writeTV = findViewById(R.id.writeTV);
        File keyFile = new File(getExternalFilesDir(""), cwt_key_file);
        // Only the file's presence is tested; its contents are not read.
        soltevio = keyFile.exists();
        if (soltevio) {
            writeTV.setVisibility(View.VISIBLE);
        }
        writeTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWriteRegisterDialog();
            }
        });
        TextView saveView = findViewById(R.id.saveView);
        // Saving happens only after a name is confirmed in the dialog.
        saveView.setOnClickListener(v -> input_project_name(null));

        TextView openView = findViewById(R.id.openView);
        openView.setOnClickListener(v -> {
            // Hands the current workbook path to FileTool.
            FileTool.openExcelWithSystem(excelFile, MainActivity.this);
        });

        ImageView settingView = findViewById(R.id.imgSetting);
        settingView.setOnClickListener(v -> {
            Intent intent = new Intent(MainActivity.this, SettingActivity.class);
            startActivity(intent);
        });

        // Offsets are read only here, so changed settings take effect once the activity is created
        // again.
        read_config();
        initJxlFormat();

        // The receiver is not exported; the permission PendingIntent is addressed to this package,
        // so its broadcast still arrives.
        ContextCompat.registerReceiver(this, usbPermissionReceiver, new IntentFilter(ACTION_USB_PERMISSION),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        check_and_init_device();
    }

    private void read_config() {
        // Missing keys give 0, which means no calibration; the getter type must match how each key
        // was stored.
        this.temp_offset = sp.getFloat("temp_offset", 0);
        this.hum_offset = sp.getFloat("hum_offset", 0);
        this.ec_offset = sp.getInt("ec_offset", 0);
        this.ph_offset = sp.getFloat("ph_offset", 0);
        this.n_offset = sp.getInt("n_offset", 0);
        this.p_offset = sp.getInt("p_offset", 0);
        this.k_offset = sp.getInt("k_offset", 0);
    }

    private void initJxlFormat() {
        // Builds a bold header format with a grey background and a plain content format, both
        // centred with thin borders; a WriteException is logged and ends the build early.
        try {
            WritableFont titleFont = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD);
            titleFormat = new WritableCellFormat(titleFont);
            titleFormat.setAlignment(Alignment.CENTRE);//水平居中
            titleFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
            titleFormat.setBackground(Colour.GRAY_25);

            WritableFont contentFont = new WritableFont(WritableFont.ARIAL, 10);
            contentFormat = new WritableCellFormat(contentFont);
            contentFormat.setAlignment(Alignment.CENTRE);//水平居中
            contentFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
        } catch (WriteException e) {
            FileTool.SaveLog(MainActivity.this, "initJxlFormat err:" + e.getLocalizedMessage());
            Log.e("initJxlFormat", "excel init err:" + e.getLocalizedMessage());
        }
    }

    private void addHeaderRow(WritableSheet sheet, int rowIndex) throws WriteException {
        // Writes 10 header cells in row rowIndex, 20 wide for name and time and 12 for the eight
        // readings; the column order must match addDataRow.
        int columnIndex = 0;
        sheet.setColumnView(columnIndex, 20);
        sheet.addCell(new Label(columnIndex++, rowIndex, getString(R.string.project_name), titleFormat));

        sheet.setColumnView(columnIndex, 20);
        sheet.addCell(new Label(columnIndex++, rowIndex, getString(R.string.time), titleFormat));

        sheet.setColumnView(columnIndex, 12);
        sheet.addCell(new Label(columnIndex++, rowIndex, getString(R.string.moisture), titleFormat));

        sheet.setColumnView(columnIndex, 12);
        sheet.addCell(new Label(columnIndex++, rowIndex, getString(R.string.temp), titleFormat));

        sheet.setColumnView(columnIndex, 12);
        sheet.addCell(new Label(columnIndex++, rowIndex, getString(R.string.ec), titleFormat));

        sheet.setColumnView(columnIndex, 12);
        sheet.addCell(new Label(columnIndex++, rowIndex, getString(R.string.ph), titleFormat));

        sheet.setColumnView(columnIndex, 12);
        sheet.addCell(new Label(columnIndex++, rowIndex, getString(R.string.n), titleFormat));

        sheet.setColumnView(columnIndex, 12);
        sheet.addCell(new Label(columnIndex++, rowIndex, getString(R.string.p), titleFormat));

        sheet.setColumnView(columnIndex, 12);
        sheet.addCell(new Label(columnIndex++, rowIndex, getString(R.string.k), titleFormat));

        sheet.setColumnView(columnIndex, 12);
        sheet.addCell(new Label(columnIndex, rowIndex, getString(R.string.f), titleFormat));
    }

    private void addDataRow(String project, WritableSheet sheet, int rowIndex) throws WriteException {
        // Fills the same 10 columns from the displayed text, so a row holds exactly what the
        // screen shows, with units added to EC, N, P, K and f.
        int columnIndex = 0;
        // 获取当前日期
        String time;
        String timeFormat = "yyyy-MM-dd HH:mm:ss";
        // java.time needs API 26; older versions format the same pattern with SimpleDateFormat in
        // the default locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DateTimeFormatter formatter =
                    DateTimeFormatter.ofPattern(timeFormat, Locale.getDefault());
            time = formatter.format(LocalDateTime.now());
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat(timeFormat, Locale.getDefault());
            time = sdf.format(new Date());
        }

        // 添加项目名称和日期
        sheet.addCell(new Label(columnIndex++, rowIndex, project, contentFormat));
        sheet.addCell(new Label(columnIndex++, rowIndex, time, contentFormat));
        sheet.addCell(new Label(columnIndex++, rowIndex, hum_text.getText().toString(), contentFormat));
        sheet.addCell(new Label(columnIndex++, rowIndex, temp_text.getText().toString(), contentFormat));
        sheet.addCell(new Label(columnIndex++, rowIndex, ec_text.getText().toString() + " " + getString(R.string.ec_unit), contentFormat));
        sheet.addCell(new Label(columnIndex++, rowIndex, ph_text.getText().toString(), contentFormat));
        sheet.addCell(new Label(columnIndex++, rowIndex, n_text.getText().toString() + " " + getString(R.string.n_unit), contentFormat));
        sheet.addCell(new Label(columnIndex++, rowIndex, p_text.getText().toString() + " " + getString(R.string.p_unit), contentFormat));
        sheet.addCell(new Label(columnIndex++, rowIndex, k_text.getText().toString() + " " + getString(R.string.k_unit), contentFormat));
        sheet.addCell(new Label(columnIndex, rowIndex, f_text.getText().toString() + " " + getString(R.string.f_unit), contentFormat));
    }

    private void showAdvancedInputDialog() {
        // 构建 AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.input_project_name));

        // 创建自定义布局
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 20, 40, 20);

        // 添加输入框
        final EditText input = new EditText(this);
        input.setHint(getString(R.string.input_project_name));
        layout.addView(input);

        // 设置对话框布局
        builder.setView(layout);

        // 设置确定按钮
        builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Trimmed first, so a name of only spaces counts as empty.
                String inputValue = input.getText().toString().trim();
                if (!validateInput(inputValue)) {
                    Toast.makeText(MainActivity.this, "输入格式不正确", Toast.LENGTH_SHORT).show();
                    return;
                }
                saveExcel(inputValue);
            }
        });

        // 设置取消按钮
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // 显示对话框
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showWriteRegisterDialog() {
        // 构建 AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请输入密码");

        // 创建自定义布局
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 20, 40, 20);

        // 添加输入框
        final EditText input = new EditText(this);
        // Letters are capitalised as they are typed.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        String password = sp.getString("register", "");
        input.setText(password);
        layout.addView(input);

        // 设置对话框布局
        builder.setView(layout);

        // 设置确定按钮
        builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String inputValue = input.getText().toString().trim();
                // Stored before sending, so the text is kept even when a write fails.
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("register", inputValue);
                editor.apply();

                byte[] send = new byte[]{(byte) 0x01, (byte) 0x06, (byte) 0x00, (byte) 0x28,
                        (byte) 0x0a, (byte) 0x6f, (byte) 0x4f, (byte) 0x4e};
                if (!inputValue.equals("26719954")) {
                    send = new byte[]{(byte) 0x01, (byte) 0x06, (byte) 0x00, (byte) 0x28,
                            (byte) 0x00, (byte) 0x00, (byte) 0x09, (byte) 0xC2};
                }
                // send_data logs and swallows write failures, so this catch reports other
                // exceptions such as an interrupted sleep.
                try {
                    send_data(send);
                    // The pause runs in the click handler on the UI thread, so replies posted
                    // through runOnUiThread wait until it ends.
                    Thread.sleep(1000);
                    send = new byte[]{(byte) 0x01, (byte) 0x06, (byte) 0x00, (byte) 0x29,
                            (byte) 0x26, (byte) 0xe2, (byte) 0xc2, (byte) 0x2b};
                    if (!inputValue.equals("26719954")) {
                        send = new byte[]{(byte) 0x01, (byte) 0x06, (byte) 0x00, (byte) 0x29,
                                (byte) 0x00, (byte) 0x00, (byte) 0x58, (byte) 0x02};
                    }
                    send_data(send);
                    Toast.makeText(MainActivity.this, "已发送,请重新连接", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, "写入错误,重新连接后重试:" + e.getLocalizedMessage(),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        // 设置取消按钮
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // 显示对话框
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private boolean validateInput(String input) {
        // 验证输入非空
        return !input.isEmpty();
    }

    public void input_project_name(View view) {
        // The view argument is ignored; saveView passes null.
        showAdvancedInputDialog();
    }

    public void saveExcel(String project) {
        // Appends one row. An existing file is reopened and its first sheet extended after its
        // last used row; a new file gets "Sheet1" with the header in row 0 and data in row 1. Any
        // exception is logged and shown in a toast.
        try {
            WritableWorkbook workbook;
            WritableSheet sheet;
            int rowIndex = 0;

            if (excelFile.exists()) {
                // 如果文件存在，打开现有文件并找到最后一行
                Workbook existingWorkbook = Workbook.getWorkbook(excelFile);
                // A writable copy aimed at the same file is built from the read-only workbook,
                // which is then closed; the file changes only when write runs.
                workbook = Workbook.createWorkbook(excelFile, existingWorkbook);
                existingWorkbook.close();
                sheet = workbook.getSheet(0);
                // getRows is the number of rows in use, so it is also the index of the first empty
                // row: a header plus three data rows gives 4, and the new row goes to row 4.
                rowIndex = sheet.getRows();

                // 如果是空文件，添加表头
                if (rowIndex == 0) {
                    // Passes 0 for the header, then leaves rowIndex at 1 for the data row.
                    addHeaderRow(sheet, rowIndex++);
                }
            } else {
                // 创建新文件
                workbook = Workbook.createWorkbook(excelFile);
                sheet = workbook.createSheet("Sheet1", 0);
                addHeaderRow(sheet, rowIndex++);
            }

            // 添加数据行
            addDataRow(project, sheet, rowIndex);

            // 写入文件并关闭
            workbook.write();
            workbook.close();

            // Shown only after write and close returned without an exception.
            Toast.makeText(this, getString(R.string.save_success), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            FileTool.SaveLog(MainActivity.this, getString(R.string.save_fail) + e.getLocalizedMessage());
            Toast.makeText(this, getString(R.string.save_fail) + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1024) {
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, getString(R.string.permission_granted), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Logs only the message, not the stack trace, then hands the exception on to the handler that
     * was in place before the first MyHandler, so a dead main thread does not leave the app frozen.
     */
    public class MyHandler implements Thread.UncaughtExceptionHandler {
        /**
         * Resolved when the handler is built, before onCreate installs it; taking an existing
         * MyHandler's next keeps a recreated activity from chaining through earlier MyHandlers.
         */
        private final Thread.UncaughtExceptionHandler next = Thread.getDefaultUncaughtExceptionHandler() instanceof MyHandler
                ? ((MyHandler) Thread.getDefaultUncaughtExceptionHandler()).next : Thread.getDefaultUncaughtExceptionHandler();

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            FileTool.SaveLog(MainActivity.this, "Exception: " + e.getMessage());
            Log.e("SoilTester", "Exception: " + e.getMessage());
            finish();
            // When no handler was in place before, next is null and nothing further handles the
            // exception.
            if (next != null) next.uncaughtException(t, e);
        }
    }
}
