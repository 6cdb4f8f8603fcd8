/*
 * Drives the join flow from a passport MRZ: Join's picture dialog, a file returned as the gallery
 * result, and the reading activity. The data then fills either Join_ocr or Join's own second step,
 * and the account is created. A picked picture is a cache file of MRZ text, sent back to Join
 * through Robolectric's receiveResult. Country names come from Utils.countries, so each test first
 * walks SplashScreen, Home and Join and waits for those lists and the join field rules. Results
 * are checked on the form, on the card screen, in Join's static fields and in the profile the
 * server returns after login.
 */
package it.brimeto.brimeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import it.brimeto.brimeto.ocr_from_gallery.GetOCRFromGallery;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Join from a passport MRZ: picked from the gallery (Join_ocr), or read on Join's second step. */
public class OcrJoinTest extends AppTestBase {

    @Before
    public void noFieldRules() {
        // The singleton can keep rules from an earlier test; clearing them makes openJoin's wait
        // see a fresh load instead of passing at once.
        UserController.getInstance().CUSTOMER_FIELD_JOIN = null;
    }

    /** SplashScreen (countries) → Home → Join, with the join field rules loaded. */
    private static Join openJoin() {
        Screens.open(new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class));
        Activity home = Screens.next();
        home.findViewById(R.id.btnJoin).performClick();
        Join join = Screens.next();
        // Waits up to 10 seconds for both the country list and the join field rules; the forms
        // rely on that list to show a code such as ITA as a name such as ITALY.
        assertTrue(Screens.waitFor(() -> Utils.countries != null
                && UserController.getInstance().CUSTOMER_FIELD_JOIN != null, 10000));
        return join;
    }

    /** Opens Join's picture dialog, taps the button and returns the intent started for a result. */
    private static Intent pick(Join join, int button) {
        // getOcr is called with a null view. The tap on the chosen dialog button starts an
        // activity for a result, and that intent is returned, or null if none starts within 2
        // seconds.
        join.getOcr(null);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(button).performClick();
        return Screens.nextIntent(2000);
    }

    /** A picked picture: a file holding the MRZ text the OCR stand-in reads. */
    private static Intent picture(Join join, String mrz) throws Exception {
        File file = new File(join.getCacheDir(), "mrz.txt");
        // The text is written as UTF-8 and handed back as a file Uri in the result data, the shape
        // a gallery pick returns.
        Files.write(file.toPath(), mrz.getBytes(StandardCharsets.UTF_8));
        return new Intent().setData(Uri.fromFile(file));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void galleryPassportFillsJoinOcrThenCardIsShown() throws Exception {
        Join join = openJoin();
        // Passing the started intent lets Robolectric match this result to Join's pending request.
        shadowOf(join).receiveResult(pick(join, R.id.btnGallery), Activity.RESULT_OK, picture(join,
                "P<ITADE<LUCA<<MARIO<GIUSEPPE<<<<<<<<<<<<<<<<\nYA12345670ITA8503121M3001013<<<<<<<<<<<<<<04\n"));
        Screens.next(); // GetOCRFromGallery reads the picture and opens Join_ocr
        Join_ocr ocr = Screens.next();
        assertEquals("MARIO GIUSEPPE", text(ocr, R.id.txtName));
        assertEquals("DE LUCA", text(ocr, R.id.txtSurname));
        assertEquals("YA1234567", text(ocr, R.id.editDoc));
        // The MRZ dates 850312 and 300101 are shown with month names, as 12/MAR/1985 and
        // 01/JAN/2030, while the filler in DE<LUCA becomes a space.
        assertEquals("12/MAR/1985", text(ocr, R.id.editDocBirth));
        assertEquals("01/JAN/2030", text(ocr, R.id.editDocExpire));
        assertEquals("ITALY", text(ocr, R.id.autoDocCountry));
        assertEquals("ITALY", text(ocr, R.id.editDocumentCountry));
        assertTrue(((RadioButton) ocr.findViewById(R.id.togglePA)).isChecked());

        ((EditText) ocr.findViewById(R.id.editEmail)).setText("mario.deluca@example.com");
        // confirmJoin is called with a null view, as getOcr was.
        ocr.confirmJoin(null);
        Activity card = Screens.next();
        assertEquals(ViewCardProfile.class, card.getClass());
        assertEquals("MARIO GIUSEPPE DE LUCA", text(card, R.id.txtName));
        assertEquals("YA1234567", text(card, R.id.txtPassport));
        UserController user = UserController.getInstance();
        // Polls for the login that follows the join before reading the saved profile.
        assertTrue(Screens.waitFor(() -> user.USER_LOGGED, 10000));
        JSONObject saved = user.logged_user_data;
        assertEquals(Utils.CaricaShared("card_id", card), saved.getString("card_id"));
        // The profile stores dates as dd/MM/yyyy, along with the PA document type and the
        // three-letter country codes, unlike the month names shown on the form.
        assertEquals("12/03/1985 01/01/2030 PA ITA ITA", saved.getString("date_birth") + " " + saved.getString("doc_exp")
                + " " + saved.getString("document_type") + " " + saved.getString("doc_country_code")
                + " " + saved.getString("country_birth_code"));
    }

    /** Back with the country panel open closes the panel and keeps the form; a second back leaves for Login. */
    @Test
    public void backClosesTheCountryPanelFirst() {
        openJoin();
        // Opened directly with an empty MrzInfo, so the form starts with no passport data.
        Join_ocr ocr = Screens.open(new Intent(RuntimeEnvironment.getApplication(), Join_ocr.class).putExtra("MrzInfo", ""));
        ocr.findViewById(R.id.btnCountry).performClick();
        assertEquals(View.VISIBLE, ocr.findViewById(R.id.viewAutocomplete).getVisibility());
        ocr.onBackPressed();
        assertEquals(View.GONE, ocr.findViewById(R.id.viewAutocomplete).getVisibility());
        // The first back only hides the panel, and no screen starts within half a second.
        assertEquals(null, Screens.nextIntent(500));
        ocr.onBackPressed();
        assertEquals(Login.class.getName(), Screens.nextIntent(500).getComponent().getClassName());
    }

    @Test
    public void galleryPassportFillsJoinStepTwoAndIsSaved() throws Exception {
        Join join = openJoin();
        ((EditText) join.findViewById(R.id.editName)).setText("Erika");
        ((EditText) join.findViewById(R.id.editSurname)).setText("Mustermann");
        ((EditText) join.findViewById(R.id.editEmail)).setText("erika@example.com");
        join.findViewById(R.id.btnContinueJoin).performClick();
        // The first step goes to the server, and polling waits until the second step becomes
        // visible.
        assertTrue(Screens.waitFor(() -> join.findViewById(R.id.seocondViewJoin).getVisibility() == View.VISIBLE, 10000));

        shadowOf(join).receiveResult(pick(join, R.id.btnGallery), Activity.RESULT_OK, picture(join,
                "P<D<<MUSTERMANN<<ERIKA<<<<<<<<<<<<<<<<<<<<<<\nC01X00T478D<<6408125F2702283<<<<<<<<<<<<<<<4"));
        // The host runs GetOCRFromGallery for Join's result and hands its result back.
        Intent read = Screens.nextIntent(2000);
        ActivityController<GetOCRFromGallery> reader = Robolectric.buildActivity(GetOCRFromGallery.class, read);
        // Setting the calling activity lets the reader's result code and intent be read from its
        // shadow after create.
        shadowOf(reader.get()).setCallingActivity(join.getComponentName());
        reader.create();
        shadowOf(join).receiveResult(read, shadowOf(reader.get()).getResultCode(), shadowOf(reader.get()).getResultIntent());
        assertEquals("ERIKA MUSTERMANN", text(join, R.id.editName) + " " + text(join, R.id.editSurname));
        // The document number is the first nine characters, C01X00T47; the check digit 8 that
        // follows is not part of it.
        assertEquals("C01X00T47", text(join, R.id.editDoc));
        assertEquals("28/FEB/2027", text(join, R.id.editDocExpire));
        assertEquals("GERMANY", text(join, R.id.editDocumentCountry));
        assertEquals("GERMANY", text(join, R.id.editNationality));
        // Join's own fields keep numeric months, so 640812 becomes 12/08/1964, and D is kept as
        // both country codes.
        assertEquals("12/08/1964 28/02/2027 D D", Join.birthValue + " " + join.expire + " "
                + Join.doc_country_code + " " + Join.country_code);

        // "not now" for the suggested phone number: the passport's data reach the server.
        join.confirmJoin(null);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.cadConfirm).performClick();
        assertEquals(ViewCardProfile.class, Screens.next().getClass());
        UserController user = UserController.getInstance();
        // Logs in again with the password Join saved under login_password, to read the profile as
        // the server stored it.
        user.trylogin(join, join, "erika@example.com", Utils.CaricaShared("login_password", join));
        // Polls until the profile carries the passport number read from the MRZ.
        assertTrue(Screens.waitFor(() -> "C01X00T47".equals(user.logged_user_data.optString("passport")), 10000));
        assertEquals("12/08/1964 D", user.logged_user_data.getString("date_birth") + " " + user.logged_user_data.getString("doc_country_code"));
    }
}
