package it.brimeto.brimeto;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.ToggleButton;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import webservice.WebServiceReplacement;

/** Common set-up: the web-service replacement with its seed data, and a signed-out app. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static final String EMAIL = "mario.rossi@example.com";
    static final String PASSWORD = "Password1!";

    @Before
    public void resetApp() {
        // Reset restores the seed data, so every test starts from the same server state.
        WebServiceReplacement.start();
        WebServiceReplacement.reset();
        // On a device the process keeps one Application; Robolectric makes a new one per test.
        UserController user = UserController.getInstance();
        user.instance = RuntimeEnvironment.getApplication();
        user.performLogout(user.instance);
        user.delegate = null;
        user.VIP_DESK_OPEN = false;
        // Static fields outlive a test within the same JVM, so they are set back by hand.
        Utils.STATUS_SERVICE = 0;
        Utils.countries = null;
    }

    /** Lets the web-service calls still on their way end here, or their replies would reach the next test's screens. */
    @After
    public void finishPendingCalls() throws Exception {
        // A no-op queued on SERIAL_EXECUTOR runs only after every task queued before it, so
        // waiting on it waits for all of them. The two-minute cap fails the test instead of
        // hanging it.
        FutureTask<Void> last = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(last);
        last.get(2, TimeUnit.MINUTES);
    }

    /** Opens Login, signs in with the seed customer and returns the screen that follows (the card). */
    static <T extends Activity> T login(boolean remember) {
        Login login = Screens.open(new Intent(RuntimeEnvironment.getApplication(), Login.class));
        ((EditText) login.findViewById(R.id.editEmail)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.editPassword)).setText(PASSWORD);
        ((ToggleButton) login.findViewById(R.id.chkRicordaLogin)).setChecked(remember);
        login.findViewById(R.id.btnLogin).performClick();
        // Returns whatever screen opened next; the caller's declared type must match it, or the
        // cast fails.
        return Screens.next();
    }

    /** Taps a side-menu entry of the screen and returns the screen it opens. */
    static <T extends Activity> T menu(Activity screen, int buttonId) {
        screen.findViewById(R.id.menuView).findViewById(buttonId).performClick();
        return Screens.next();
    }
}
