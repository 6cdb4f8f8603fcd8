/*
 * Robolectric tests for the Priority_desk flight form, reached from a deep link or from
 * Reserve_vip's edit button. The static helpers open, fill and read the screen: they pick airports
 * from filtered lists, set dates and times through the platform picker dialogs, and read or
 * confirm the shown CustomAlertDialog. Each test fills the form and confirms it, then reopens it
 * through Reserve_vip so the checked values are the ones read back from the server. The tests also
 * cover the validation that keeps the form from being sent.
 */
package it.brimeto.brimeto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

public class PriorityDeskTest extends AppTestBase {

    /**
     * Deep-link tests that insert a new travel log in with this account, so the desk opens with
     * empty fields.
     */
    static final String NEW_EMAIL = "anna.bianchi@example.com", NEW_PASSWORD = "Password2!"; // seed: no travel yet

    /** Starts the app from a deep link with credentials and returns the screen it opens. */
    static <T extends Activity> T deepLink(String link, String email, String password) {
        Screens.open(new Intent(Intent.ACTION_VIEW, Uri.parse("brimeto://open?link=" + link + "&u=" + email + "&p=" + password),
                RuntimeEnvironment.getApplication(), SplashScreen.class));
        return Screens.next();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The texts of the screen's views, joined by "|". */
    static String texts(Activity a, int... ids) {
        StringBuilder out = new StringBuilder();
        // The separator is added only once something has been written, so a single id gives its
        // plain text, as in "09:05".
        for (int id : ids) out.append(out.length() > 0 ? "|" : "").append(text(a.getWindow().getDecorView(), id));
        return out.toString();
    }

    /** Taps the shown button with the string (buttons wired by android:onClick have no id). */
    static void tap(Activity a, int stringId) {
        String label = a.getString(stringId);
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // FIND_VIEWS_WITH_TEXT also matches views whose text only contains the label, so the
        // exact-text and isShown filter picks the visible button; get() throws if none matches,
        // which fails the test.
        found.stream().filter(v -> v.isShown() && ((TextView) v).getText().toString().equals(label)).findFirst().get().performClick();
    }

    /** Message of the shown CustomAlertDialog (null if none); confirm taps its confirm button. */
    static String dialogMessage(boolean confirm) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d == null || !d.isShowing()) return null;
        // The message is read before the confirm click, because confirming may dismiss the dialog
        // or move to another screen.
        String msg = text(d.getWindow().getDecorView(), R.id.cadMessage);
        if (confirm) d.findViewById(R.id.cadConfirm).performClick();
        return msg;
    }

    static View row(ListView list, int position) {
        // Builds a fresh row view from the adapter, without scrolling the list, so even rows that
        // are off screen can be clicked.
        return list.getAdapter().getView(position, null, list);
    }

    static boolean red(View v) {
        // Drawables loaded from the same resource share one ConstantState, so an identity check
        // tells whether the background is the red error border.
        return v.getBackground().getConstantState() == v.getResources().getDrawable(R.drawable.border_message_red).getConstantState();
    }

    static Priority_desk loaded(Priority_desk desk) {
        // The progress overlay turns GONE once the desk has finished loading; waiting up to 10 s
        // keeps the server's reply from racing the assertions.
        assertTrue(Screens.waitFor(() -> desk.findViewById(R.id.relProgress).getVisibility() == View.GONE, 10000));
        return desk;
    }

    /** Opens the airport list of the field (tag departure/destination), filters it and taps the only row. */
    static void chooseAirport(Priority_desk desk, String tag, String filter) {
        // The tag picks the departure or the destination field inside the slide wrapper; tapping
        // it opens the shared airport list with its filter box.
        desk.findViewById(R.id.relSlideWrap).findViewWithTag(tag).performClick();
        ((EditText) desk.findViewById(R.id.autoSuggest)).setText(filter);
        ListView list = desk.findViewById(R.id.list);
        // The filter must narrow the list to a single airport, so a vague filter fails here
        // instead of picking the wrong row.
        assertEquals(1, list.getAdapter().getCount());
        row(list, 0).findViewById(R.id.btnGo).performClick();
    }

    static void pick(Priority_desk desk, int pickerId, int a, int b, int c) {
        desk.findViewById(pickerId).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // For the date dialog a, b and c are year, zero-based month and day; for the time dialog a
        // and b are hour and minute, and c is ignored.
        if (d instanceof DatePickerDialog) ((DatePickerDialog) d).updateDate(a, b, c);
        else ((TimePickerDialog) d).updateTime(a, b);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the main looper run the work posted by the OK click, such as a validation dialog,
        // before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deepLinkDeskInsertsTheTravelAndOpensReserveVip() {
        Priority_desk desk = loaded(deepLink("fast-track-priority", NEW_EMAIL, NEW_PASSWORD));
        // departures: the tax airports only; destinations: all
        desk.findViewById(R.id.relSlideWrap).findViewWithTag("departure").performClick();
        // Departures show 5 airports; the list stays open here, and chooseAirport filters it next.
        assertEquals(5, ((ListView) desk.findViewById(R.id.list)).getAdapter().getCount());
        chooseAirport(desk, "departure", "Malpensa");
        chooseAirport(desk, "destination", "New York");
        assertEquals("MXP|JFK", texts(desk, R.id.autoDeparture, R.id.autoDestination));
        assertEquals(View.GONE, desk.findViewById(R.id.viewAutocomplete).getVisibility());
        // Next year keeps the date in the future, because the date picker refuses past days.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        pick(desk, R.id.txtDepartureDate, year, Calendar.JUNE, 15);
        pick(desk, R.id.txtDepartureTime, 9, 5, 0);
        // Calendar.JUNE is month 5, shown as JUN; hour 9 and minute 5 are shown zero-padded as
        // 09:05.
        assertEquals("15/JUN/" + year + "|09:05", texts(desk, R.id.txtDepartureDate, R.id.txtDepartureTime));
        desk.findViewById(R.id.radioTK).performClick();
        desk.findViewById(R.id.toggleLayover).performClick();
        ((EditText) desk.findViewById(R.id.edtDocN)).setText("YB7654321");

        // the flight number is required: marked, nothing sent
        desk.findViewById(R.id.btnConfirm).performClick();
        // An empty flight number stops the send: the field gets the red border, the progress
        // overlay stays hidden and no screen starts within 500 ms.
        assertTrue(red(desk.findViewById(R.id.edtFlightNumber)));
        assertEquals(View.GONE, desk.findViewById(R.id.relProgress).getVisibility());
        assertNull(Screens.nextIntent(500));

        ((EditText) desk.findViewById(R.id.edtFlightNumber)).setText("AZ608");
        desk.findViewById(R.id.btnConfirm).performClick();
        Reserve_vip vip = Screens.next();
        assertEquals("09:05", texts(vip, R.id.txtdeptime));
        // The edit button reopens the desk with data fetched again, so the next assertions prove
        // what the server stored, including the TK radio and the layover toggle.
        tap(vip, R.string.edit_flight); // read again from the server
        Priority_desk again = loaded(Screens.next());
        assertEquals("AZ608|15/JUN/" + year + "|09:05|MXP|JFK|YB7654321", texts(again, R.id.edtFlightNumber,
                R.id.txtDepartureDate, R.id.txtDepartureTime, R.id.autoDeparture, R.id.autoDestination, R.id.edtDocN));
        assertTrue(((CompoundButton) again.findViewById(R.id.radioTK)).isChecked());
        assertTrue(((CompoundButton) again.findViewById(R.id.toggleLayover)).isChecked());
    }

    @Test
    public void updateChecksAirportCodeAndAsksForSuggestedFields() {
        Reserve_vip vip = menu(login(false), R.id.btnSkipLine);
        tap(vip, R.string.edit_flight);
        Priority_desk desk = loaded(Screens.next());
        assertEquals("AZ610", texts(desk, R.id.edtFlightNumber));
        ((EditText) desk.findViewById(R.id.edtFlightNumber)).setText("AZ612");
        ((EditText) desk.findViewById(R.id.edtDocN)).setText("");
        ((EditText) desk.findViewById(R.id.autoDestination)).setText("Beijing");
        desk.findViewById(R.id.btnConfirm).performClick();
        // A name typed by hand is not a chosen airport, so the field is marked and the confirm
        // stops before any dialog.
        assertTrue(red(desk.findViewById(R.id.autoDestination)));
        assertNull(dialogMessage(false));

        chooseAirport(desk, "destination", "Beijing");
        desk.findViewById(R.id.btnConfirm).performClick();
        // A picked airport but an empty document number only raises the suggested-fields dialog;
        // confirming it sends the update anyway.
        assertTrue(dialogMessage(true).contains(desk.getString(R.string.travel_doc_numebr)));
        tap(Screens.next(), R.string.edit_flight);
        Priority_desk again = loaded(Screens.next());
        // The document number was sent empty, so the joined text ends with an empty part after the
        // last separator.
        assertEquals("AZ612|15/JUN/2030|PEK|", texts(again, R.id.edtFlightNumber, R.id.txtDepartureDate,
                R.id.autoDestination, R.id.edtDocN));
    }

    @Test
    public void suggestionPickKeepsTheCodeAndBackThenLeavesWithoutSending() {
        Reserve_vip vip = menu(login(false), R.id.btnSkipLine);
        tap(vip, R.string.edit_flight);
        Priority_desk desk = loaded(Screens.next());
        // typed, then picked from the field's own suggestions
        AutoCompleteTextView destination = desk.findViewById(R.id.autoDestination);
        destination.requestFocus();
        destination.setText("JF");
        // The field's own adapter filters in the background, so the test waits up to 5 s until
        // "JF" leaves one suggestion.
        assertTrue(Screens.waitFor(() -> destination.getAdapter().getCount() == 1, 5000));
        destination.showDropDown();
        ListView suggestions = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        // performItemClick returns true only if the popup's item listener ran.
        assertTrue(suggestions.performItemClick(row(suggestions, 0), 0, 0));
        assertEquals("JFK", texts(desk, R.id.autoDestination));

        // the suggested-fields dialog is dismissed, then Back's exit dialog is confirmed
        ((EditText) desk.findViewById(R.id.edtDocN)).setText("");
        desk.findViewById(R.id.btnConfirm).performClick();
        // A code taken from the field's suggestions counts as chosen, so the destination is not
        // marked.
        assertFalse(red(destination));
        AlertDialog suggested = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(text(suggested.getWindow().getDecorView(), R.id.cadMessage).contains(desk.getString(R.string.travel_doc_numebr)));
        suggested.findViewById(R.id.cadCancel).performClick();
        desk.onBackPressed();
        // Back asks for confirmation; confirming finishes the desk without showing progress or
        // starting any screen within 1000 s, checked as 1000 ms.
        assertEquals(desk.getString(R.string.dialog_exit), dialogMessage(true));
        assertTrue(desk.isFinishing());
        assertEquals(View.GONE, desk.findViewById(R.id.relProgress).getVisibility());
        assertNull(Screens.nextIntent(1000));
    }

    @Test
    public void datePickerStartsAtTheTravelDateAndRefusesPastDays() {
        Priority_desk desk = loaded(deepLink("fast-track-priority", EMAIL, PASSWORD));
        desk.findViewById(R.id.txtDepartureDate).performClick();
        DatePicker shown = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
        // DatePicker months are zero-based, so 15/5/2030 is the stored travel date of 15 June
        // 2030.
        assertEquals("15/5/2030", shown.getDayOfMonth() + "/" + shown.getMonth() + "/" + shown.getYear());
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        pick(desk, R.id.txtDepartureDate, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // Yesterday is refused with the invalid-date message, and the field keeps the previous
        // date.
        assertEquals(desk.getString(R.string.data_not_valid), dialogMessage(true));
        assertEquals("15/JUN/2030", texts(desk, R.id.txtDepartureDate));
        day.add(Calendar.DAY_OF_MONTH, 1);
        pick(desk, R.id.txtDepartureDate, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // Adding a day back gives today, which is accepted; the display uses dd/MMM/yyyy in upper
        // case, such as 15/JUN/2030.
        assertEquals(new SimpleDateFormat("dd/MMM/yyyy").format(day.getTime()).toUpperCase(), texts(desk, R.id.txtDepartureDate));
    }
}
