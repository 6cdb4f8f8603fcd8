package it.brimeto.brimeto;

import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;

import java.util.Locale;

/**
 * Applies a locale chosen with setLocale; both updateConfig calls do nothing while none is set.
 */
public class LocaleUtils {

    private static Locale sLocale;

    public static void setLocale(Locale locale) {
        // null turns both updateConfig calls off but leaves the JVM default locale unchanged.
        sLocale = locale;
        if (sLocale != null)
            Locale.setDefault(sLocale);
    }

    // Called from an Activity constructor: only applyOverrideConfiguration is allowed there.
    public static void updateConfig(ContextThemeWrapper wrapper) {
        if (sLocale != null) {
            Configuration configuration = new Configuration();
            configuration.setLocale(sLocale);
            wrapper.applyOverrideConfiguration(configuration);
        }
    }

    public static void updateConfig(Application app, Configuration configuration) {
        if (sLocale != null) {
            // Copied so the Configuration passed in is not modified.
            Configuration config = new Configuration(configuration);
            config.setLocale(sLocale);
            Resources res = app.getBaseContext().getResources();
            // Changes the application's base resources in place; screens already inflated keep
            // their text.
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
    }
}
