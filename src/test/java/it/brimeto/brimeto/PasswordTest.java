/*
 * Covers the forgotten-password and change-password screens, both driven through the field and
 * button ids that Login uses, via type. Server replies are read with LoginTest.message and polled
 * for up to 10 seconds, while the local format rule is checked at once. The change test ends with
 * a login using the new password.
 */
package it.brimeto.brimeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class PasswordTest extends AppTestBase {

    /**
     * Passing null for second leaves the second field untouched, as the forgot-password test does.
     */
    static void type(Activity screen, String first, String second) {
        ((EditText) screen.findViewById(R.id.editEmail)).setText(first);
        if (second != null)
            ((EditText) screen.findViewById(R.id.editPassword)).setText(second);
        screen.findViewById(R.id.btnLogin).performClick();
    }

    @Test
    public void forgotPasswordShowsTheServersReply() {
        Login login = Screens.open(new Intent(RuntimeEnvironment.getApplication(), Login.class));
        login.findViewById(R.id.txtForgotPassword).performClick();
        Activity forgot = Screens.next();
        assertEquals(ForgotPassword.class, forgot.getClass());

        type(forgot, "nobody@example.com", null);
        assertTrue(Screens.waitFor(() -> LoginTest.message().startsWith("This e-mail address is not registered"), 10000));
        // After the dismissal, message returns an empty string until the next reply dialog shows.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        type(forgot, EMAIL, null);
        assertTrue(Screens.waitFor(() -> LoginTest.message().equals("Your password has been sent to " + EMAIL), 10000));
    }

    @Test
    public void changePasswordChecksTheRulesChangesItLogsOutAndOpensLogin() {
        Context app = RuntimeEnvironment.getApplication();
        // The change-password screen is reached by deep link, not through the menu.
        StartTest.deepLink("change-password");
        Activity change = Screens.next();
        assertEquals(ChangePassword.class, change.getClass());

        type(change, "newpass1!", "newpass1!"); // no upper-case letter
        // Checked without waiting, because the rule is enforced before any request is made.
        assertEquals(change.getString(R.string.password_format_error), LoginTest.message());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        type(change, "NewPass1!", "NewPass1!");
        assertTrue(Screens.waitFor(() -> LoginTest.message().equals(change.getString(R.string.password_edit_confirm)), 10000));
        // Confirming the success dialog logs the user out and opens Login with the saved password
        // cleared.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.cadConfirm).performClick();
        assertEquals(Login.class, Screens.next().getClass());
        assertFalse(UserController.getInstance().USER_LOGGED);
        assertEquals("", Utils.CaricaShared("login_password", app));

        LoginTest.typeIn(EMAIL, "NewPass1!"); // the server took the new password
        assertEquals(ViewCardProfile.class, Screens.next().getClass());
    }
}
