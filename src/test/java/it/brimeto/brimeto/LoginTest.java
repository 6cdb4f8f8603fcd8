/*
 * Exercises the login screen end to end: local e-mail validation, the server's rejection of a
 * wrong password, and a successful login with and without remembering. It also checks how
 * CustomError turns a KO reply into error items. Outcomes are read from the latest alert dialog's
 * message and from the shared preference keys login_email, login_password and login_remember.
 * typeIn and message are static, so other test classes reuse them to drive and read the same
 * screens.
 */
package it.brimeto.brimeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginTest extends AppTestBase {

    /** The message of the latest CustomAlertDialog, or "" when none shows. */
    static String message() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed dialog counts as none, so a wait on the text cannot match a message that has
        // already been closed.
        return d == null || !d.isShowing() ? "" : ((TextView) d.findViewById(R.id.cadMessage)).getText().toString();
    }

    static Login typeIn(String email, String password) {
        // Each call opens a new Login screen, so typed text never carries over from an earlier
        // attempt.
        Login login = Screens.open(new Intent(RuntimeEnvironment.getApplication(), Login.class));
        ((EditText) login.findViewById(R.id.editEmail)).setText(email);
        ((EditText) login.findViewById(R.id.editPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    @Test
    public void malformedEmailShowsEmailIncorrect() {
        Login login = typeIn("mario.rossi@", PASSWORD);
        // Checked at once with no wait: the malformed address is refused before any request is
        // made, and nothing is saved under login_email.
        assertEquals(login.getString(R.string.email_incorrect), message());
        assertEquals("", Utils.CaricaShared("login_email", login));
    }

    @Test
    public void wrongPasswordShowsTheServersErrorAndClearsTheSavedCredentials() {
        Context app = RuntimeEnvironment.getApplication();
        typeIn(EMAIL, "Wrong123!");
        // Polls up to 10 seconds for the server's reply text; the two empty keys then show that a
        // failed login also wipes any credentials saved earlier.
        assertTrue(Screens.waitFor(() -> message().equals("Wrong e-mail or password"), 10000));
        assertEquals("", Utils.CaricaShared("login_email", app));
        assertEquals("", Utils.CaricaShared("login_password", app));
        // No screen may start within half a second, so a failed login stays on Login.
        assertEquals(null, Screens.nextIntent(500));
    }

    @Test
    public void rightPasswordReachesTheCardAndRemembersOnlyWhenAsked() {
        Context app = RuntimeEnvironment.getApplication();
        Activity card = login(false);
        assertEquals(ViewCardProfile.class, card.getClass());
        assertEquals(StartTest.CARD, StartTest.card(card));
        // A login without remember leaves the flag empty; the second login, with remember, sets it
        // to yes and stores both credentials exactly as typed.
        assertEquals("", Utils.CaricaShared("login_remember", app));

        assertEquals(ViewCardProfile.class, login(true).getClass());
        assertEquals("yes", Utils.CaricaShared("login_remember", app));
        assertEquals(EMAIL, Utils.CaricaShared("login_email", app));
        assertEquals(PASSWORD, Utils.CaricaShared("login_password", app));
    }

    // Login (and every error handler) reads error.get(0): a KO reply must yield an error item even without a list.
    @Test
    public void koReplyWithoutErrorListStillGivesOneError() throws Exception {
        CustomError e = new CustomError();
        e.parseRequest(new JSONObject("{\"status\":\"KO\",\"msg\":\"Session expired\",\"suggested\":[{\"code\":\"name\",\"message\":\"Name\"}]}"));
        assertEquals(1, e.error.size());
        assertEquals("Session expired", e.error.get(0).message);
        assertEquals("name", e.suggesteds.get(0).code);

        CustomError bare = new CustomError();
        bare.parseRequest(new JSONObject("{\"status\":\"KO\"}"));
        // A reply holding only a status still yields exactly one error with a non-empty message,
        // so callers that read error.get(0) always get some text to show.
        assertEquals(1, bare.error.size());
        assertTrue(bare.error.get(0).message.length() > 0);
    }
}
