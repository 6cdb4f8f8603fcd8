/*
 * Drives the language choice through the app's screens, then checks both the saved preference and
 * the text the next screen shows. Expected texts are never hard-coded: the helper in resolves a
 * string resource under a given locale, so each assertion compares against what that locale really
 * yields. One test uses the settings screen's flags and its Apply button. The other taps each
 * side-menu flag in turn, carrying the resulting screen into the next round.
 */
package it.brimeto.brimeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Configuration;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LanguageTest extends AppTestBase {

    /**
     * Builds a configuration context with only the locale set, so getString returns the
     * translation for lang; for example, in("it", R.string.apply) gives the Italian Apply label.
     */
    static String in(String lang, int id) {
        Configuration c = new Configuration();
        c.setLocale(new Locale(lang));
        return RuntimeEnvironment.getApplication().createConfigurationContext(c).getString(id);
    }

    @Test
    public void changeLanguageStoresTheChoiceAndTheScreenShowsIt() {
        StartTest.splash();
        Activity settings = menu(Screens.next(), R.id.btnSetting);
        assertEquals(ChangeLanguage.class, settings.getClass());
        assertTrue(Screens.texts(settings).contains(in("en", R.string.apply)));

        settings.findViewById(R.id.IT).performClick();
        // Apply is found as the last child of the flags' parent view rather than by its own id.
        ViewGroup list = (ViewGroup) settings.findViewById(R.id.IT).getParent();
        list.getChildAt(list.getChildCount() - 1).performClick(); // "Apply"
        assertEquals("it", Utils.CaricaShared("default_lang", settings));
        Activity next = Screens.next();
        assertEquals(ChangeLanguage.class, next.getClass());
        // Guards the next check: if both languages shared the label, finding the Italian one would
        // prove nothing.
        assertNotEquals(in("en", R.string.apply), in("it", R.string.apply));
        assertTrue(Screens.texts(next).contains(in("it", R.string.apply)));
    }

    @Test
    public void eachMenuFlagStoresItsLanguageAndTheScreenShowsIt() {
        Context app = RuntimeEnvironment.getApplication();
        StartTest.splash();
        Activity screen = Screens.next();
        // Each pair holds the language code and the button id as text, and the id is parsed back
        // to an int before the tap.
        String[][] flags = {{"ru", "" + R.id.btnru}, {"zh", "" + R.id.btnzh}, {"it", "" + R.id.btnita}, {"en", "" + R.id.btneng}};
        for (String[] flag : flags) {
            // The menu restarts the task's top activity, which the system reports through getRunningTasks.
            ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
            top.topActivity = new ComponentName(app, screen.getClass());
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
            // The screen that menu returns becomes the starting screen of the next round, so every
            // flag after the first is tapped from the Home the previous one produced.
            screen = menu(screen, Integer.parseInt(flag[1]));
            assertEquals(flag[0], Utils.CaricaShared("default_lang", app));
            assertEquals(Home.class, screen.getClass());
            // The language code is the failure message, so a failure names the flag whose screen
            // lacked its login text.
            assertTrue(flag[0], Screens.texts(screen).contains(in(flag[0], R.string.login)));
        }
    }
}
