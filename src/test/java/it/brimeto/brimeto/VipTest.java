/*
 * Tests the VIP assistance flow against the seeded test server: booking from the skip-line form,
 * queuing the booking when offline, listing requests on vip_desk, rating a closed request in
 * FeedBack, and which screen the desk's reserve button opens. That choice depends on whether an
 * open request and travel data exist. The helpers build a filled booking form and wait until the
 * desk list holds an exact row count. Several tests rely on server state that an earlier step in
 * the same test changes, such as cancelling request 2 before asking the desk for a new one.
 */
package it.brimeto.brimeto;

import static it.brimeto.brimeto.PriorityDeskTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.*;

import java.util.List;

import org.junit.Test;

public class VipTest extends AppTestBase {

    static ListView waitList(vip_desk desk, int rows) {
        ListView list = desk.findViewById(R.id.list);
        // Requires the exact count, so a list that is loaded only in part or has an extra row
        // fails after ten seconds instead of passing early.
        assertTrue(Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows, 10000));
        return list;
    }

    static Reserve_vip reserveForm() {
        Reserve_vip vip = menu(login(false), R.id.btnSkipLine);
        // The form is filled only once confirmReserve is visible; the tests treat that as the form
        // being ready for input.
        assertTrue(Screens.waitFor(() -> vip.findViewById(R.id.confirmReserve).getVisibility() == View.VISIBLE, 10000));
        ((EditText) vip.findViewById(R.id.note)).setText("Wheelchair please");
        // The tests expect this to put the account's number 3331234567 and prefix +39 into the
        // form, as the first test reads back.
        tap(vip, R.string.use_my_number);
        return vip;
    }

    @Test
    public void skipLineBooksAssistanceAndOpensItsDetail() {
        Reserve_vip vip = reserveForm();
        // Departure date and time come from the travel data loaded at login.
        assertEquals("15/Jun/2030|10:35", texts(vip, R.id.txtdepdate, R.id.txtdeptime));
        vip.findViewById(R.id.confirmReserve).performClick();
        vip_detail detail = Screens.next();
        assertEquals("Wheelchair please|3331234567|+39", texts(detail, R.id.txtNote, R.id.edtphone, R.id.edtPref));
        // The seed holds one open and one closed request, so the new booking makes three rows.
        waitList(menu(detail, R.id.btnVip), 3); // the server has it: one more open request
    }

    @Test
    public void travelNotYetReadIsReadForItsDateAndTime() {
        login(false).findViewById(R.id.menuView).findViewById(R.id.btnSkipLine).performClick();
        // Cleared between the tap and taking the started Reserve_vip, so the form finds no travel
        // data. The assertion then needs the same date and time to appear once the form's own read
        // answers.
        UserController.getInstance().TRAVEL_DATA = null; // as while the login's travel read is on its way
        Reserve_vip vip = Screens.next();
        assertTrue(Screens.waitFor(() -> texts(vip, R.id.txtdepdate, R.id.txtdeptime).equals("15/Jun/2030|10:35"), 10000));
    }

    @Test
    public void offlineRequestIsQueued() {
        Reserve_vip vip = reserveForm();
        // With no active network info, the app sees the device as offline.
        shadowOf((ConnectivityManager) vip.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        vip.findViewById(R.id.confirmReserve).performClick();
        // Instead of a detail screen, the user gets the delayed-operation message.
        assertEquals(vip.getString(R.string.operation_delayed), dialogMessage(false));
        // The queued row is read from the app's local database. It must carry operation "11" and
        // the form-encoded note, in which the space becomes +.
        List<Utils> queued = new DBData(vip.getApplication()).open().getListDataInfo(1);
        assertEquals(1, queued.size());
        assertEquals("11", queued.get(0).getOperation());
        assertTrue(queued.get(0).getParams().contains("note=Wheelchair+please"));
        // The queue is handed to QueueHandler, which is started as a service.
        assertEquals(QueueHandler.class.getName(), shadowOf(vip.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void vipDeskListsRequestsAndNewRequestFollowsTheOpenOne() {
        vip_desk desk = menu(login(false), R.id.btnVip);
        ListView list = waitList(desk, 2);
        // Row 0 is the open request, shown as pending, and row 1 is the closed one, so any change
        // to the desk's ordering breaks these checks.
        assertEquals(desk.getString(R.string.vip_assistance_status_pending) + " 10/JUN/2026",
                text(row(list, 0), R.id.txtStatus) + " " + text(row(list, 0), R.id.txtData));
        assertEquals(desk.getString(R.string.close) + " 02/MAR/2026", text(row(list, 1), R.id.txtStatus) + " " + text(row(list, 1), R.id.txtData));
        // While a request is open, the reserve button leads to that request's detail, not to a new
        // booking form.
        tap(desk, R.string.vip_reserve);
        vip_detail detail = Screens.next();
        assertEquals("Wheelchair at the gate", texts(detail, R.id.txtNote));
        // once the open request is cancelled, the button offers a new one
        detail.findViewById(R.id.btnDeleteVip).performClick();
        dialogMessage(true);
        // After the cancel, the desk holds only the closed request, and reserve now starts
        // Reserve_vip.
        vip_desk again = Screens.next();
        waitList(again, 1);
        tap(again, R.string.vip_reserve);
        // Only the target class of the next intent is checked; the screen itself is not opened.
        assertEquals(Reserve_vip.class.getName(), Screens.nextIntent(5000).getComponent().getClassName());
    }

    @Test
    public void newRequestWithoutTravelGoesToPriorityDesk() {
        // A newly registered account, reached through the view-your-card deep link, has no
        // requests, so the desk shows its empty view.
        vip_desk desk = menu(deepLink("view-your-card", NEW_EMAIL, NEW_PASSWORD), R.id.btnVip);
        assertTrue(Screens.waitFor(() -> desk.findViewById(R.id.empty).getVisibility() == View.VISIBLE, 10000));
        tap(desk, R.string.vip_reserve);
        // With no travel, the reserve button sends the user to Priority_desk instead of
        // Reserve_vip.
        assertEquals(Priority_desk.class.getName(), Screens.nextIntent(5000).getComponent().getClassName());
    }

    @Test
    public void closedRequestIsRatedOnceThenShownReadOnly() {
        // Row 1 is the closed request, and its button opens FeedBack.
        row(waitList(menu(login(false), R.id.btnVip), 2), 1).findViewById(R.id.btnGo).performClick();
        FeedBack feedback = Screens.next();
        EditText note = feedback.findViewById(R.id.note);
        // Confirming with no rating and an empty note must put the fixed warning background on the
        // note and send nothing, so the one-second wait for a dialog is expected to time out.
        feedback.findViewById(R.id.btnConfirmRate).performClick();
        assertEquals(0x99C00000, ((ColorDrawable) note.getBackground()).getColor());
        assertFalse(Screens.waitFor(() -> dialogMessage(false) != null, 1000)); // nothing sent

        ((RatingBar) feedback.findViewById(R.id.ratingBar)).setRating(4);
        note.setText("Very kind staff");
        feedback.findViewById(R.id.btnConfirmRate).performClick();
        // With a rating of 4 and a note, the feedback is accepted and the thanks message appears.
        assertTrue(Screens.waitFor(() -> feedback.getString(R.string.feedback_mex).equals(dialogMessage(false)), 10000));
        dialogMessage(true);
        Intent home = Screens.nextIntent(5000); // back to the desk, on a cleared task
        // The whole flag set is compared: NEW_TASK with CLEAR_TASK starts the desk on a task with
        // nothing beneath it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
        View rated = row(waitList(Screens.open(home), 2), 1);
        // The rated row shows the stored rating as text in imgRate.
        assertEquals("4", text(rated, R.id.imgRate));
        rated.findViewById(R.id.btnGo).performClick();
        Activity readOnly = Screens.next();
        assertEquals(View.GONE, readOnly.findViewById(R.id.btnConfirmRate).getVisibility());
        assertEquals(4f, ((RatingBar) readOnly.findViewById(R.id.ratingBar)).getRating(), 0f);
        // The read-only feedback screen shows the note upper-cased and not focusable, and has no
        // confirm button, so the rating cannot be sent a second time.
        assertEquals("VERY KIND STAFF", texts(readOnly, R.id.note));
        assertFalse(readOnly.findViewById(R.id.note).isFocusable());
    }

    @Test
    public void requestEndedElsewhereLetsTheDeskOfferANewOne() {
        Activity card = login(false);
        UserController user = UserController.getInstance();
        // Waits until login has both flagged an open VIP request and loaded travel, so the desk's
        // later choice starts from that state.
        assertTrue(Screens.waitFor(() -> user.VIP_DESK_OPEN && user.TRAVEL_DATA != null, 10000));
        // the open request ends on the server (here cancelled through the app's call, as from another device)
        boolean[] done = {false};
        // The delegate only records that the delete has answered. Errors are ignored, so a failed
        // delete shows up as the ten-second wait failing.
        user.delegate = new CustomUserDelegate() {
            public void customUserDelegate(org.json.JSONObject data, int tag) {
                done[0] = true;
            }

            public void customUserDelegateError(CustomError error) {
            }
        };
        // Request 2 is cancelled on the server behind the desk's back. The desk must then offer
        // Reserve_vip even though the flag set at login still says a request is open.
        user.tryDeleteVipAssistance(card, "2", null);
        assertTrue(Screens.waitFor(() -> done[0], 10000));
        vip_desk desk = menu(card, R.id.btnVip);
        waitList(desk, 1);
        tap(desk, R.string.vip_reserve);
        assertEquals(Reserve_vip.class.getName(), Screens.nextIntent(5000).getComponent().getClassName());
    }
}
