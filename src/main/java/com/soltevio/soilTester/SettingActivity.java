/*
 * Settings screen with two tabs: one edits seven sensor calibration offsets and one picks the app
 * language. All state lives in the private "soilTester" preferences: the last open tab, the
 * language code, and the offsets. attachBaseContext runs before onCreate and applies the stored
 * language (or the system one) to the context. onCreate then finds the views, restores the tab,
 * checks the radio button for the current language and loads the offsets. Picking a language
 * stores its code and starts this activity again, so a new start passes back through
 * attachBaseContext. back() validates and saves the offsets, then opens MainActivity.
 */
package com.soltevio.soilTester;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.HashMap;
import java.util.Objects;

public class SettingActivity extends AppCompatActivity {
    Button calibrationBtn = null;
    Button languageBtn = null;
    SharedPreferences sp = null;
    LinearLayout offsetLayout = null;
    LinearLayout languageLayout = null;
    GridRadioGroup languageRadioGroup = null;
    EditText tempOffsetView = null;
    EditText humView = null;
    EditText ecView = null;
    EditText phView = null;
    EditText nView = null;
    EditText pView = null;
    EditText kView = null;
    TextView excelPathText = null;
    TextView versionText = null;
    SharedPreferences.Editor editor = null;

    /**
     * Radio button id to language code; these codes are both what gets stored under "language" and
     * what set_default_language compares with the system locale.
     */
    HashMap<Integer, String> languageMap = new HashMap<Integer, String>() {
        {
            put(R.id.radio_chinese, "zh");
            put(R.id.radio_korean, "ko");
            put(R.id.radio_japanese, "ja");
            put(R.id.radio_thai, "th");
            put(R.id.radio_indonesia, "in");
            put(R.id.radio_vietnamese, "vi");
            put(R.id.radio_english, "en");
            put(R.id.radio_russian, "ru");
            put(R.id.radio_german, "de");
            put(R.id.radio_french, "fr");
            put(R.id.radio_italian, "it");
            put(R.id.radio_spanish, "es");
            put(R.id.radio_portuguese, "pt");
            put(R.id.radio_arabic, "ar");
            put(R.id.radio_hebrew, "iw");
            put(R.id.radio_polski, "pl");
            put(R.id.radio_bengali, "bn");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_setting);
        // Pads the root view by the system bar insets so content drawn edge to edge is not hidden
        // under the status or navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.setting), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // attachBaseContext may already have set sp to the same file; this just opens it again
        // from the activity context.
        sp = getSharedPreferences("soilTester", MODE_PRIVATE);
        editor = sp.edit();
        this.offsetLayout = findViewById(R.id.offset_tab);
        this.languageLayout = findViewById(R.id.language_tab);
        this.languageRadioGroup = findViewById(R.id.lan_group);
        this.calibrationBtn = findViewById(R.id.calibration_btn);
        this.languageBtn = findViewById(R.id.language_btn);
        this.tempOffsetView = findViewById(R.id.temperature_offset);
        this.humView = findViewById(R.id.moisture_offset);
        this.ecView = findViewById(R.id.ec_offset);
        this.phView = findViewById(R.id.ph_offset);
        this.nView = findViewById(R.id.n_offset);
        this.pView = findViewById(R.id.p_offset);
        this.kView = findViewById(R.id.k_offset);
        this.excelPathText = findViewById(R.id.excel_path);
        this.versionText = findViewById(R.id.ver);

        // First launch gets "calibration"; selectTab treats any other stored value as the language
        // tab.
        String tab = sp.getString("setting_tab", "calibration");
        selectTab(tab);

        // Runs before the listener is attached, so its programmatic check() does not fire
        // onCheckedChanged and restart the activity in a loop.
        set_default_language();
        this.languageRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                String language = get_language_by_id(checkedId);
                // A checked id missing from languageMap gives null here, which falls back to "en".
                editor.putString("language", (language == null ? "en" : language));
                editor.apply();
                Intent i = new Intent(SettingActivity.this, SettingActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });

        this.calibrationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab("calibration");
            }
        });

        this.languageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab("language");
            }
        });
        this.languageBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showVersion("language");
                // Consumed, so the release does not also click the tab and clear what was shown.
                return true;
            }
        });
        read_config();
    }

    /**
     * Returns null for any id not in languageMap.
     */
    public String get_language_by_id(int checkedId) {
        return languageMap.get(checkedId);
    }

    /**
     * Uses the stored code, or, if none is stored, the first system locale's language. If a map
     * entry matches, its button is checked and the code is saved; with no match nothing is checked
     * or stored. Codes are unique, so HashMap order does not change the result.
     */
    public void set_default_language(){
        String language = sp.getString("language", "");
        if (language.isEmpty()){
            language = getResources().getConfiguration().getLocales().get(0).getLanguage();
        }
        for (Integer key : languageMap.keySet()) {
            if (Objects.equals(languageMap.get(key), language)) {
                languageRadioGroup.check(key);
                editor.putString("language", language);
                editor.apply();
                break;
            }
        }
    }

    /**
     * Each tab switch first clears the path and version text shown by a long press, and the chosen
     * tab is saved so the screen reopens on it.
     */
    public void selectTab(String name){
        showVersion("");
        if (name.equals("calibration")) {
            calibrationBtn.setSelected(true);
            languageBtn.setSelected(false);
            calibrationBtn.setBackgroundColor(Color.BLACK);
            calibrationBtn.setTextColor(Color.WHITE);
            languageBtn.setBackgroundColor(Color.WHITE);
            languageBtn.setTextColor(Color.BLACK);
            this.offsetLayout.setVisibility(LinearLayout.VISIBLE);
            this.languageLayout.setVisibility(LinearLayout.GONE);
        }
        else{
            languageBtn.setSelected(true);
            calibrationBtn.setSelected(false);
            calibrationBtn.setBackgroundColor(Color.WHITE);
            calibrationBtn.setTextColor(Color.BLACK);
            languageBtn.setBackgroundColor(Color.BLACK);
            languageBtn.setTextColor(Color.WHITE);
            this.offsetLayout.setVisibility(LinearLayout.GONE);
            this.languageLayout.setVisibility(LinearLayout.VISIBLE);
        }
        editor.putString("setting_tab", name);
        editor.apply();
    }

    /**
     * Keys and types must match what back() writes: temp, hum and ph are floats, while ec, n, p
     * and k are ints. Reading a key with the wrong getter throws ClassCastException. Unset keys
     * show as "0.0" for floats and "0" for ints.
     */
    private void read_config(){
        float temp_offset = sp.getFloat("temp_offset", 0.f);
        float hum_offset = sp.getFloat("hum_offset", 0.f);
        int ec_offset = sp.getInt("ec_offset", 0);
        float ph_offset = sp.getFloat("ph_offset", 0.f);
        int n_offset = sp.getInt("n_offset", 0);
        int p_offset = sp.getInt("p_offset", 0);
        int k_offset = sp.getInt("k_offset", 0);
        this.tempOffsetView.setText("" + temp_offset);
        this.humView.setText("" + hum_offset);
        this.ecView.setText("" + ec_offset);
        this.phView.setText("" + ph_offset);
        this.nView.setText("" + n_offset);
        this.pView.setText("" + p_offset);
        this.kView.setText("" + k_offset);
    }

    /**
     * Works as a toggle: with tab "language" and no version shown, it fills in the app-specific
     * external files path and the version name; any other call clears both. A second long press
     * therefore hides them again.
     */
    public void showVersion(String tab) {
        if ("language".equals(tab) && this.versionText.getText().toString().isEmpty()) {
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                // Strips the primary shared storage prefix, so
                // "/storage/emulated/0/Android/data/x/files" shows as "Android/data/x/files".
                this.excelPathText.setText(getExternalFilesDir(null).getAbsolutePath().replace("/storage/emulated/0/", ""));
                this.versionText.setText(packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("VersionInfo", "获取版本号失败");
            }
        }else{
            this.excelPathText.setText("");
            this.versionText.setText("");
        }
    }

    /**
     * Each field is parsed in turn. Empty or non-numeric text shows offset_tip, drops the values
     * put so far and stays on this screen: nothing is stored and MainActivity is not opened.
     */
    public void back(View view){
        // 校准温度
        try {
            editor.putFloat("temp_offset", Float.parseFloat(this.tempOffsetView.getText().toString()));
            editor.putFloat("hum_offset", Float.parseFloat(this.humView.getText().toString()));
            // Integer fields reject decimals, so entering "1.5" for EC throws here, while "1.5" is
            // accepted for temperature, humidity and pH.
            editor.putInt("ec_offset", Integer.parseInt(this.ecView.getText().toString()));
            editor.putFloat("ph_offset", Float.parseFloat(this.phView.getText().toString()));
            editor.putInt("n_offset", Integer.parseInt(this.nView.getText().toString()));
            editor.putInt("p_offset", Integer.parseInt(this.pView.getText().toString()));
            editor.putInt("k_offset", Integer.parseInt(this.kView.getText().toString()));
        } catch (NumberFormatException e) {
            // A fresh editor is needed because the old one still holds the partial puts, and any
            // later apply() on it, such as from selectTab or a language change, would commit them.
            editor = sp.edit();
            Toast.makeText(this, getString(R.string.offset_tip), Toast.LENGTH_SHORT).show();
            return;
        }
        editor.apply();

        // This activity is not finished here, so it stays in the back stack beneath MainActivity.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Below API 26 the base context is used unchanged, so the stored language is not applied
        // on those versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            super.attachBaseContext(newBase);
        else {
            // This runs before onCreate, so sp is normally still null and has to be opened from
            // newBase.
            if (this.sp == null) {
                this.sp = newBase.getSharedPreferences("soilTester", Context.MODE_PRIVATE);
            }
            String systemLanguage = newBase.getResources().getConfiguration().getLocales().get(0).getLanguage();
            // If no language has been stored yet, the system's primary language is passed on, so
            // the app follows the device setting until the user picks one.
            String language = sp.getString("language", systemLanguage);
            super.attachBaseContext(Tool.initAppLanguage(newBase, language));
        }
    }
}
