/*
 * Walks the Join screen end to end against the web-service replacement. It covers the two-step
 * form that creates an account, logs in and saves the documents, and the checks that stop the form
 * when a required field or a known country is missing. It also covers how back, the side menu and
 * the search panel behave without countries or network. Helpers type into fields, pick dates and
 * countries through the real dialogs and panel, and recognise an invalid field by its red border.
 * Each test waits for the server's field list in CUSTOMER_FIELD_JOIN before using the form.
 */
package it.brimeto.brimeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class JoinTest extends AppTestBase {

    /**
     * The same singleton the screens use, so its flags and data show what Join has done.
     */
    private final UserController user = UserController.getInstance();

    @Before
    public void resetJoin() {
        // These are static and outlive a test, so they are cleared here, or the previous test's
        // choices would fill this form.
        user.CUSTOMER_FIELD_JOIN = null;
        Join.country = Join.country_code = Join.doc_country = Join.doc_country_code = Join.birthValue = "";
    }

    private static boolean red(View v) {
        // A field is marked invalid when its background was created from border_message_red.
        return shadowOf(v.getBackground()).getCreatedFromResId() == R.drawable.border_message_red;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Opens the Join screen's country list from its button, filters it and taps the first row. */
    private static void pickCountry(Join join, int button, String filter) {
        join.findViewById(button).performClick();
        type(join, R.id.autoSuggest, filter);
        ListView list = join.findViewById(R.id.listSuggest);
        // The first row of the filtered list is built directly from the adapter and its btnGo is
        // clicked, which stands for a tap on the top result.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnGo).performClick();
    }

    private static void pickDate(Join join, int field, int year, int month, int day) {
        join.findViewById(field).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based here, so 2 is March and 0 is January.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted, so the field holds the date before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void joinByHandCreatesAccountSavesDocumentsAndOpensCard() throws Exception {
        Screens.open(new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class));
        Activity home = Screens.next();
        // Waits for the country list to arrive after SplashScreen opens, because the country
        // pickers below depend on it.
        assertTrue(Screens.waitFor(() -> Utils.countries != null, 30000));
        home.findViewById(R.id.btnJoin).performClick();
        Join join = Screens.next();
        // Join fetches the server's field rules and validation runs against them, so the form is
        // not used before they arrive.
        assertTrue(Screens.waitFor(() -> user.CUSTOMER_FIELD_JOIN != null, 30000));

        // Step one: the account is created (get_card, tag 7) and the app logs in with the server's password (tag 8).
        type(join, R.id.editName, "GIULIA");
        type(join, R.id.editSurname, "VERDI");
        type(join, R.id.editEmail, "giulia.verdi@example.com");
        join.findViewById(R.id.btnContinueJoin).performClick();
        assertTrue(Screens.waitFor(() -> user.USER_LOGGED, 30000));
        assertEquals("VERDI", ((EditText) join.findViewById(R.id.txtSurname)).getText().toString());
        assertTrue(((RadioButton) join.findViewById(R.id.rd2Page)).isChecked());
        // The password comes from the server and is saved in preferences, and it is reused at the
        // end to log in again.
        String password = Utils.CaricaShared("login_password", join);
        assertFalse(password.isEmpty());
        assertEquals(user.logged_user_data.getString("card_id"), Utils.CaricaShared("card_id", join));

        // Step two: pickers fill the documents; the passport (required) is still empty, so nothing is sent.
        pickDate(join, R.id.editDocBirth, 1990, 2, 5);
        // Month 2 from the picker shows as MAR.
        assertEquals("05/MAR/1990", ((EditText) join.findViewById(R.id.editDocBirth)).getText().toString());
        pickDate(join, R.id.editDocExpire, 2031, 0, 31);
        pickCountry(join, R.id.btnDocCountry, "ital");
        pickCountry(join, R.id.btnAutoCountry, "fran");
        assertEquals("ITALY", ((EditText) join.findViewById(R.id.editDocumentCountry)).getText().toString());
        assertEquals(View.GONE, join.findViewById(R.id.viewAutocomplete).getVisibility());
        AutoCompleteTextView prefix = join.findViewById(R.id.autoPrefix);
        // Picking the countries leaves the prefix field at a bare +, with +39 Italy first among
        // its suggestions.
        assertEquals("+", prefix.getText().toString());
        assertEquals("+39 Italy", prefix.getAdapter().getItem(0));
        join.findViewById(R.id.confirm).performClick();
        assertTrue(red(join.findViewById(R.id.editDoc)));
        assertEquals(View.GONE, join.findViewById(R.id.relProgress).getVisibility());
        // No screen starts in the next 500 ms, so the form did not move on.
        assertNull(Screens.nextIntent(500));

        // With the passport typed, the empty phone number (suggested) is offered; "add now", the phone, then it saves (tag 9) and shows the card.
        type(join, R.id.editDoc, "YC1112223");
        ((RadioButton) join.findViewById(R.id.toggleF)).setChecked(true);
        type(join, R.id.editCity, "LYON");
        type(join, R.id.editCityBirth, "PARIS");
        type(join, R.id.autoEditCountryBirth, "FRA FRANCE");
        type(join, R.id.autoPrefix, "+33 France");
        // A nationality typed that is no known country stops the form at its error.
        type(join, R.id.editNationality, "FRANCIA");
        join.findViewById(R.id.confirm).performClick();
        assertTrue(red(join.findViewById(R.id.editNationality)));
        // The error dialog's message must include the unknown-country text, and the dialog is
        // dismissed before the corrected try.
        assertTrue(LoginTest.message().contains(join.getString(R.string.codice_failed_country)));
        assertEquals(View.GONE, join.findViewById(R.id.relProgress).getVisibility());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        type(join, R.id.editNationality, "FRANCE");
        join.findViewById(R.id.confirm).performClick();
        // With every required field valid, the dialog now names the empty suggested phone number.
        AlertDialog suggested = ShadowAlertDialog.getLatestAlertDialog();
        String asked = ((TextView) suggested.findViewById(R.id.cadMessage)).getText().toString();
        assertTrue(asked.contains(join.getString(R.string.phone_number)));
        suggested.findViewById(R.id.cadCancel).performClick();
        assertNull(Screens.nextIntent(500));
        type(join, R.id.editPhonenumber, "612345678");
        join.findViewById(R.id.confirm).performClick();
        assertEquals(ViewCardProfile.class, Screens.next().getClass());

        // The server kept the documents: a new login reads them back.
        user.trylogin(join, join, "giulia.verdi@example.com", password);
        assertTrue(Screens.waitFor(() -> "YC1112223".equals(user.logged_user_data.optString("passport")), 30000));
        // Dates come back as dd/MM/yyyy, so picker month 2 is stored as 03 and month 0 as 01.
        assertEquals("05/03/1990", user.logged_user_data.getString("date_birth"));
        assertEquals("31/01/2031", user.logged_user_data.getString("doc_exp"));
        assertEquals("ITA", user.logged_user_data.getString("doc_country_code"));
        assertEquals("FRA", user.logged_user_data.getString("country_code"));
        // A single assertion covers gender, city, birth city, birth country name and code, phone
        // and calling code, joined by spaces. The calling code comes back without its plus sign.
        assertEquals("F LYON PARIS FRANCE FRA 612345678 33", user.logged_user_data.getString("gender") + " "
                + user.logged_user_data.getString("city") + " " + user.logged_user_data.getString("city_birth") + " "
                + user.logged_user_data.getString("country_birth") + " " + user.logged_user_data.getString("country_birth_code") + " "
                + user.logged_user_data.getString("phone_number") + " " + user.logged_user_data.getString("country_calling_code"));
    }

    /** Without the country list or the network the form stays usable; back closes the menu or the search panel first. */
    @Test
    public void joinWithoutCountriesOrNetworkAndBackClosesPanelsFirst() {
        Login login = Screens.open(new Intent(RuntimeEnvironment.getApplication(), Login.class));
        login.findViewById(R.id.lblJoinNow).performClick();
        Join join = Screens.next();
        assertTrue(Screens.waitFor(() -> user.CUSTOMER_FIELD_JOIN != null, 30000));

        join.findViewById(R.id.btnAutoCountry).performClick();
        type(join, R.id.autoSuggest, "ital");
        // The country list reset before the test is not loaded on this path, so even a matching
        // filter returns no rows.
        assertEquals(0, ((ListView) join.findViewById(R.id.listSuggest)).getAdapter().getCount());
        // Back first hides the open search panel.
        join.onBackPressed();
        assertEquals(View.GONE, join.findViewById(R.id.viewAutocomplete).getVisibility());
        join.showHideMenu(null);
        // With the menu slid open, back closes it and returns the offset to 0, and no screen
        // starts.
        join.onBackPressed();
        assertEquals(0f, join.findViewById(R.id.relSlideWrap).getTranslationX(), 0f);
        assertNull(Screens.nextIntent(500));

        type(join, R.id.editName, "GIULIA");
        type(join, R.id.editSurname, "VERDI");
        type(join, R.id.editEmail, "giulia.verdi@example.com");
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network the progress overlay never appears after continue.
        join.findViewById(R.id.btnContinueJoin).performClick();
        assertEquals(View.GONE, join.findViewById(R.id.relProgress).getVisibility());

        join.onBackPressed();
        // Once no panel or menu is open, back leaves for Login.
        assertEquals(Login.class.getName(), Screens.nextIntent(500).getComponent().getClassName());
    }

    /** The server's own list ends with a dummy row, so only a list whose last row is a real field shows the loop's end. */
    @Test
    public void lastFieldOfTheServerListIsChecked() throws Exception {
        Login login = Screens.open(new Intent(RuntimeEnvironment.getApplication(), Login.class));
        login.findViewById(R.id.lblJoinNow).performClick();
        Join join = Screens.next();
        assertTrue(Screens.waitFor(() -> user.CUSTOMER_FIELD_JOIN != null, 30000));

        // After the server's list has loaded it is replaced by one required field, so that field
        // is also the last row the loop checks.
        user.CUSTOMER_FIELD_JOIN = new JSONArray("[{\"campo\":\"email\",\"obbligo\":\"R\"}]");
        type(join, R.id.editName, "GIULIA");
        type(join, R.id.editSurname, "VERDI");
        join.findViewById(R.id.btnContinueJoin).performClick();
        assertTrue(red(join.findViewById(R.id.editEmail)));
        assertEquals(View.GONE, join.findViewById(R.id.relProgress).getVisibility());

        user.CUSTOMER_FIELD_JOIN = new JSONArray("[{\"campo\":\"passport\",\"obbligo\":\"R\"}]");
        // The same happens on the second page: a required passport left empty marks editDoc and
        // stops before the progress overlay shows.
        join.findViewById(R.id.confirm).performClick();
        assertTrue(red(join.findViewById(R.id.editDoc)));
        assertEquals(View.GONE, join.findViewById(R.id.relProgress).getVisibility());
    }
}
