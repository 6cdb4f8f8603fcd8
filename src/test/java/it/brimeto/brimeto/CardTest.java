/*
 * Drives the app through Robolectric. A fresh install lands on Home, whose buttons open Login and
 * Join. After a remembered login the card shows saved data, both online and after a simulated
 * restart with no session and no network.
 */
package it.brimeto.brimeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Home (the guest's landing screen) and the card (ViewCardProfile). */
public class CardTest extends AppTestBase {

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void newInstallShowsHomeWithLoginAndJoin() {
        Screens.open(new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class));
        Home home = Screens.next();
        assertTrue(Screens.texts(home).containsAll(java.util.List.of("Log in", "Join now")));
        home.findViewById(R.id.btnLogin).performClick();
        // After each tap, the started intent is checked by the class name of its target.
        assertEquals(Login.class.getName(), Screens.nextIntent(1000).getComponent().getClassName());
        home.findViewById(R.id.btnJoin).performClick();
        assertEquals(Join.class.getName(), Screens.nextIntent(1000).getComponent().getClassName());
    }

    @Test
    public void cardAfterLoginAndOfflineFromSavedPrefs() {
        // remember is true here, and the second half then expects the card data to be read from
        // saved preferences.
        ViewCardProfile online = login(true);
        assertEquals("4000123456789", text(online, R.id.txtCardId));
        assertEquals("MARIO ROSSI", text(online, R.id.txtName));
        online.finish();
        // the app starts again in a new process, without network
        UserController.getInstance().USER_LOGGED = false;
        UserController.getInstance().setLogged_user_data(new JSONObject());
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Screens.open(new Intent(app, SplashScreen.class));
        ViewCardProfile card = Screens.next();
        assertEquals("4000123456789", text(card, R.id.txtCardId));
        assertEquals("MARIO ROSSI", text(card, R.id.txtName));
        assertEquals("YA1234567", text(card, R.id.txtPassport));
        assertEquals("ITALY", text(card, R.id.txtCountryDoc));
    }
}
