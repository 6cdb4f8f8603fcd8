/*
 * Robolectric tests for Profile_edit, each opened through the app menu after login. The helpers
 * find the form's fields by their tag in relSlider, check the red error border and read the shown
 * dialog. The saved profile is checked in UserController's logged_user_data, which is refreshed
 * from the server after a save. The tests also cover required fields, account deletion and an
 * offline save that goes into the DBData queue and is reopened from its stored data.
 */
package it.brimeto.brimeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Profile_edit: save, required fields, delete account, a queued edit reopened. */
public class ProfileEditTest extends AppTestBase {

    /**
     * The shared UserController singleton; its logged_user_data is the profile as last read from
     * the server.
     */
    final UserController user = UserController.getInstance();

    static String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no dialog has been shown yet, or when the latest one has been
        // dismissed.
        return d == null || !d.isShowing() ? null : ((TextView) d.findViewById(R.id.cadMessage)).getText().toString();
    }

    static EditText field(Profile_edit p, String key) {
        // Each profile field carries its data key as its tag, such as "passport" or "city".
        return (EditText) p.relSlider.findViewWithTag(key);
    }

    static boolean marked(View v) {
        // Robolectric records the resource each drawable was loaded from; a null background counts
        // as not marked.
        return v.getBackground() != null && shadowOf(v.getBackground()).getCreatedFromResId() == R.drawable.border_message_red;
    }

    JSONObject saved() {
        return user.logged_user_data;
    }

    @Test
    public void countryPickedAndSavedReachesTheServer() {
        Screens.open(new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class));
        Screens.next();
        // The splash loads Utils.countries in the background, and the country picker lists only
        // those, so the test waits up to 5 s for them.
        assertTrue(Screens.waitFor(() -> Utils.countries != null, 5000));
        Profile_edit p = menu(login(false), R.id.btnAccount);
        field(p, "country").performClick();
        ((EditText) p.findViewById(R.id.autoSuggest)).setText("franc");
        ListView list = p.findViewById(R.id.listSuggest);
        // The filter "franc" leaves France as the first row; its Go button fills the field with
        // FRANCE.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnGo).performClick();
        assertEquals("FRANCE", field(p, "country").getText().toString());
        p.findViewById(R.id.btnSave).performClick();
        // the profile is read again from the server
        assertTrue(Screens.waitFor(() -> saved().optString("country").equals("FRANCE"), 5000));
        assertEquals("FRA", saved().optString("country_code"));
        assertEquals("YA1234567", saved().optString("passport"));
        assertEquals("31/12/2030", saved().optString("doc_exp"));
        assertEquals("ITA", saved().optString("doc_country_code"));
        assertEquals("39", saved().optString("country_calling_code"));
        assertEquals("M", saved().optString("gender"));
        assertEquals(p.getString(R.string.profile_saved), dialogMessage());
    }

    @Test
    public void emptyRequiredFieldsAreMarkedWhenTheMenuSendsTheProfileBack() {
        Profile_edit p = menu(login(false), R.id.btnAccount);
        field(p, "passport").setText("");
        field(p, "phone_number").setText("");
        p.findViewById(R.id.btnSave).performClick();
        // The "-" default keeps a missing key from looking empty, so the wait passes only once an
        // empty passport has been stored.
        assertTrue(Screens.waitFor(() -> saved().optString("passport", "-").isEmpty(), 5000));
        // skip-line with an incomplete profile opens Profile_edit with cercaRequired=true
        Profile_edit again = menu(p, R.id.btnSkipLine);
        // The extra is passed as the string "true", not as a boolean.
        assertEquals("true", again.getIntent().getStringExtra("cercaRequired"));
        assertTrue(marked(field(again, "passport")));
        assertFalse(marked(field(again, "phone_number"))); // suggested only
        assertFalse(marked(field(again, "name")));
    }

    @Test
    public void deletedAccountLogsOutAndNoLongerLogsIn() {
        Profile_edit p = menu(login(true), R.id.btnAccount);
        p.findViewById(R.id.btnDeleteAccount).performClick();
        // Confirms the delete in the app's CustomAlertDialog, which then opens Login.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.cadConfirm).performClick();
        Login login = Screens.next();
        assertFalse(user.USER_LOGGED);
        // The remember flag is cleared, so the next start does not log in again.
        assertEquals("", Utils.CaricaShared("login_remember", login));
        ((EditText) login.findViewById(R.id.editEmail)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.editPassword)).setText(PASSWORD);
        login.findViewById(R.id.btnLogin).performClick();
        assertTrue(Screens.waitFor(() -> "Wrong e-mail or password".equals(dialogMessage()), 5000));
    }

    @Test
    public void offlineSaveIsQueuedAndReopensFilledFromItsData() {
        Profile_edit p = menu(login(false), R.id.btnAccount);
        Context app = RuntimeEnvironment.getApplication();
        // With no active network the save cannot reach the server, so it is queued.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        field(p, "city").setText("TORINO");
        p.findViewById(R.id.btnSave).performClick();
        assertEquals(p.getString(R.string.operation_delayed), dialogMessage());
        // The offline save is the only row with status 1.
        List<Utils> queue = new DBData(app).open().getListDataInfo(1);
        assertEquals(1, queue.size());
        // the Notification screen reopens the screen with the queued call's data
        Profile_edit again = Screens.open(new Intent(app, Profile_edit.class).putExtra("sourceData", queue.get(0).getObject()));
        assertEquals("TORINO", field(again, "city").getText().toString());
        assertEquals("YA1234567", field(again, "passport").getText().toString());
        assertEquals("31/12/2030", field(again, "doc_exp").getText().toString());
        // The calling code is stored as 39 but shown with a leading plus.
        assertEquals("+39", field(again, "country_calling_code").getText().toString());
        assertTrue(((android.widget.RadioButton) again.findViewById(R.id.rdM)).isChecked());
    }
}
