/*
 * Tests the vip_detail screen under Robolectric against the test server's seeded VIP requests.
 * Each test reaches a detail screen in one of two ways: by tapping the first row of the vip_desk
 * list, or by opening vip_detail directly with an "id" extra that holds a JSON array of one
 * request. It then checks the fields shown and what the server keeps after an edit or a cancel.
 * The helpers read view and dialog texts and poll for the desk's adapter, because the list has no
 * adapter until its data arrives.
 */
package it.brimeto.brimeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** vip_detail: a VIP request's phone edited, the request cancelled, the payload of a new request. */
public class VipDetailTest extends AppTestBase {

    /**
     * Gives null when no dialog has been shown or the latest one is no longer showing, so a
     * waitFor on it stays false until a showing dialog's cadMessage text matches.
     */
    static String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || !d.isShowing() ? null : ((TextView) d.findViewById(R.id.cadMessage)).getText().toString();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Waits only for an adapter to exist, not for a row count, so callers check rows themselves.
     * The test fails after five seconds.
     */
    static ListView list(vip_desk desk) {
        ListView list = desk.findViewById(R.id.list);
        assertTrue(Screens.waitFor(() -> list.getAdapter() != null, 5000));
        return list;
    }

    /** Taps the button of the first row of the desk list (the open request comes first). */
    static vip_detail firstRow(vip_desk desk) {
        ListView list = list(desk);
        // getView builds row 0 without it being on screen, so the click goes straight to that
        // row's btnGo listener.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnGo).performClick();
        return Screens.next();
    }

    @Test
    public void phoneEditedIsReadBackFromTheServer() {
        // The seed's open request must come first, with its note and a date in dd/MMM/yyyy form
        // upper-cased.
        vip_detail d = firstRow(menu(login(false), R.id.btnVip));
        assertEquals("Wheelchair at the gate", text(d.getWindow().getDecorView(), R.id.txtNote));
        assertEquals("10/JUN/2026", text(d.getWindow().getDecorView(), R.id.txtData));
        ((EditText) d.findViewById(R.id.edtphone)).setText("3479876543");
        // Tapping the prefix field opens a country search. Typing France leaves the wanted country
        // as row 0, which the read-back later expects as +33.
        d.findViewById(R.id.edtPref).performClick();
        ((EditText) d.findViewById(R.id.autoSuggest)).setText("France");
        ListView prefixes = d.findViewById(R.id.listSuggest);
        prefixes.getAdapter().getView(0, null, prefixes).findViewById(R.id.btnGo).performClick();
        d.findViewById(R.id.btnEditVip).performClick();
        // Success is seen only through the confirmation dialog's text, polled for up to five
        // seconds.
        assertTrue(Screens.waitFor(() -> d.getString(R.string.vip_detail_edit_done).equals(dialogMessage()), 5000));
        // A new desk and detail are opened through the menu, so the phone and prefix checked next
        // come from a new read rather than from the edited views.
        vip_detail again = firstRow(menu(d, R.id.btnVip));
        assertEquals("3479876543", text(again.getWindow().getDecorView(), R.id.edtphone));
        assertEquals("+33", text(again.getWindow().getDecorView(), R.id.edtPref));
    }

    @Test
    public void cancelledRequestIsGoneFromTheDesk() {
        vip_detail d = firstRow(menu(login(false), R.id.btnVip));
        d.findViewById(R.id.btnDeleteVip).performClick();
        // The cancel asks for confirmation, and cadConfirm in the latest dialog sends it; the app
        // then moves to a desk.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.cadConfirm).performClick();
        vip_desk desk = Screens.next();
        ListView list = list(desk);
        // Only the closed request is left, so there is one row, with the close status text.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(desk.getString(R.string.close), text(list.getAdapter().getView(0, null, list), R.id.txtStatus));
    }

    @Test
    public void newRequestPayloadIsShownAndEditsThatRequest() {
        login(false);
        // what Reserve_vip sends after inserting a request (here the seed's open request 2)
        String payload = "[{\"note\":\"Wheelchair at the gate\",\"tel\":\"3331234567\",\"pref\":\"+39\",\"idvip\":\"2\",\"status\":\"0\"}]";
        vip_detail d = Screens.open(new Intent(RuntimeEnvironment.getApplication(), vip_detail.class).putExtra("id", payload));
        View root = d.getWindow().getDecorView();
        assertEquals("Wheelchair at the gate", text(root, R.id.txtNote));
        assertEquals("3331234567", text(root, R.id.edtphone));
        assertEquals("+39", text(root, R.id.edtPref));
        // The payload has no date, and the expected text is today's date in the default locale,
        // upper-cased; both sides must use the same month abbreviation.
        assertEquals(new SimpleDateFormat("dd/MMM/yyyy").format(new Date()).toUpperCase(), text(root, R.id.txtData));
        ((EditText) d.findViewById(R.id.edtphone)).setText("3470000000");
        // The edit targets idvip 2 taken from the payload, and the same success dialog confirms
        // it.
        d.findViewById(R.id.btnEditVip).performClick();
        assertTrue(Screens.waitFor(() -> d.getString(R.string.vip_detail_edit_done).equals(dialogMessage()), 5000));
    }
}
