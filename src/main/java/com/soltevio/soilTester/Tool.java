/*
 * Builds a context for one language by copying the current configuration and replacing only its
 * locale.
 */
package com.soltevio.soilTester;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class Tool {
    /**
     * Returns a context whose configuration carries the locale of the given language code, for
     * attachBaseContext. The code is the one stored under "language", e.g. "zh" or "iw".
     */
    public static Context initAppLanguage(Context context, String language) {
        // Working on a copy leaves the resources' own configuration object unchanged.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(new Locale(language));
        return context.createConfigurationContext(config);
    }
}
