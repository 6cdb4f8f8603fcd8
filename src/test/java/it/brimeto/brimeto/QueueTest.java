/*
 * Robolectric tests for the offline call queue: a save made without a network is stored in DBData
 * with status 1, and the QueueHandler service replays it once the network is back. Rows whose
 * replay fails move to status 2, raise a notification and are listed on the Notification screen,
 * from which their form can be reopened with the queued data. The before method keeps the real
 * network info, so replayOnline can restore it after a test has gone offline. The password is
 * changed before the replay to make the server refuse the queued call.
 */
package it.brimeto.brimeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Offline queue: DBData, QueueHandler, the menu's notification icon, the Notification screen. */
public class QueueTest extends AppTestBase {

    static final String ANNA = "anna.bianchi@example.com"; // the seed customer with no travel yet

    /**
     * The test's ConnectivityManager shadow switches between offline (null) and the saved network.
     */
    ConnectivityManager cm;
    NetworkInfo network;

    @Before
    public void saveNetwork() {
        cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that replayOnline can put the same network back after a test has set it to null.
        network = cm.getActiveNetworkInfo();
    }

    static List<Utils> rows(int status) {
        // Opens DBData each time and returns the rows with the given status: 1 for queued, 2 for
        // failed in these tests.
        return new DBData(RuntimeEnvironment.getApplication()).open().getListDataInfo(status);
    }

    static EditText field(Activity screen, String tag) {
        return (EditText) screen.getWindow().getDecorView().findViewWithTag(tag);
    }

    /** Logged in, the profile screen from the menu, then offline: a new passport number is saved. */
    Profile_edit editOffline() {
        Profile_edit edit = menu(login(false), R.id.btnAccount);
        shadowOf(cm).setActiveNetworkInfo(null);
        field(edit, "passport").setText("YC1112223");
        edit.findViewById(R.id.btnSave).performClick();
        return edit;
    }

    /** Starts QueueHandler as the system would (offline it waits), goes online and lets its 30 s timer run. */
    QueueHandler replayOnline(Runnable meanwhile) {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(QueueHandler.class.getName(), started.getComponent().getClassName());
        // Starts the service with flags 0 and start id 1, as the system would; it starts while the
        // network is still off.
        QueueHandler service = Robolectric.buildService(QueueHandler.class, started).create().startCommand(0, 1).get();
        shadowOf(cm).setActiveNetworkInfo(network);
        meanwhile.run();
        // Advancing the main looper by 30 s fires the service's timer once, with the network
        // already back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        return service;
    }

    static boolean isOpen(DBData data) throws Exception {
        // DBData's db field is private, so reflection reads it to check whether the service closed
        // its database.
        Field db = DBData.class.getDeclaredField("db");
        db.setAccessible(true);
        return ((SQLiteDatabase) db.get(data)).isOpen();
    }

    /** The password changes (through the app's own call) before the queued call goes out, so the server says KO. */
    static void changePassword(String email, String password) {
        // A one-element array lets the anonymous delegate record the reply from inside its method.
        boolean[] done = {false};
        UserController user = UserController.getInstance();
        user.delegate = new CustomUserDelegate() {
            public void customUserDelegate(JSONObject data, int tag) {
                done[0] = true;
            }

            public void customUserDelegateError(CustomError error) {
            }
        };
        // Sets "Changed1!" as the new password, so the queued call, which still holds the old one,
        // is refused.
        user.tryChangePassword(user.instance, email, password, "Changed1!", null);
        // Waits up to 10 s for the success callback; the error callback is left empty, so a failed
        // change shows up as a timeout.
        assertTrue(Screens.waitFor(() -> done[0], 10000));
    }

    static Activity signIn(String email, String password) {
        Login login = Screens.open(new Intent(RuntimeEnvironment.getApplication(), Login.class));
        ((EditText) login.findViewById(R.id.editEmail)).setText(email);
        ((EditText) login.findViewById(R.id.editPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        // Returns the screen that Login opens after a successful login.
        return Screens.next();
    }

    static void pickAirport(Priority_desk desk, String tag, String code) {
        desk.getWindow().getDecorView().findViewWithTag(tag).performClick();
        ((EditText) desk.findViewById(R.id.autoSuggest)).setText(code);
        ListView list = desk.findViewById(R.id.list);
        // Takes the first row of the filtered list, so the code must sort its airport first.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnGo).performClick();
    }

    @Test
    public void offlineEditIsQueuedLightsTheMenuIconAndIsReplayed() throws Exception {
        Profile_edit edit = editOffline();
        // The queued profile edit is stored with operation "9"; the queued travel insert uses "2".
        assertEquals("9", rows(1).get(0).getOperation());
        Activity card = menu(edit, R.id.btnViewCard);
        ImageView icon = card.findViewById(R.id.menuView).findViewById(R.id.imgNotification);
        // With a row waiting, the menu shows the notification icon in its "on" state.
        assertEquals(R.mipmap.menuiconotificationon, shadowOf(icon.getDrawable()).getCreatedFromResId());

        QueueHandler service = replayOnline(() -> { });
        // A successful replay removes the row and adds no failed row.
        assertTrue(Screens.waitFor(() -> rows(1).isEmpty(), 10000));
        assertTrue(rows(2).isEmpty());
        assertFalse(isOpen(service.db)); // the pass is over: its database is closed
        // the next pass finds the queue empty: the service stops itself and opens nothing more
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // On the second timer tick the queue is empty, so the service stops itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(isOpen(service.db));
        // A fresh login shows the passport number saved by the replay.
        assertTrue(Screens.texts(login(false)).contains("YC1112223"));
    }

    /** A reply with an error status (the server's 404 for a page it has not) reaches the delegate as an error. */
    @Test
    public void replyWithAnErrorStatusReachesTheDelegateAsAnError() {
        CustomError[] got = {null};
        // Only the error callback records anything; the test waits up to 10 s for it and then
        // expects one entry in its error list.
        asyncHttpRequest http = new asyncHttpRequest(null, null, 4, "pages/none.php", new HashMap<>());
        http.delegate = new HttpRequestDelegate() {
            public void httpResponseData(JSONObject data, int tag) {
            }

            public void httpResponseMessage(CustomError error) {
                got[0] = error;
            }
        };
        http.execute();
        assertTrue(Screens.waitFor(() -> got[0] != null, 10000));
        assertEquals(1, got[0].error.size());
    }

    @Test
    public void failedReplayIsNotifiedListedWithTheServerMessageAndReopensTheEdit() throws Exception {
        editOffline();
        // The password changes after the service has started but before its timer fires, so the
        // replay fails.
        replayOnline(() -> changePassword(EMAIL, PASSWORD));
        assertTrue(Screens.waitFor(() -> rows(2).size() == 1, 10000));

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The tap intent saved in notification 1's PendingIntent opens the Notification screen.
        Intent tap = shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent();
        assertEquals(Notification.class.getName(), tap.getComponent().getClassName());
        Notification list = Screens.open(tap);
        assertTrue(String.join("|", Screens.texts(list)).contains("Wrong e-mail or password"));

        // A pull to refresh: the spinner shows, the screen's listener reloads, the row stays and the spinner stops.
        SwipeRefreshLayout swipe = list.findViewById(R.id.swipeContainer);
        swipe.setRefreshing(true);
        // setRefreshing(true) does not call the listener, so the private mListener is read by
        // reflection and called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        ListView rowsView = list.findViewById(R.id.list);
        assertEquals(1, rowsView.getAdapter().getCount());
        // The reload stops the spinner and keeps the failed row in the list.
        assertFalse(swipe.isRefreshing());

        // The row's Go button reopens the profile form with the queued passport number.
        rowsView.getAdapter().getView(0, null, rowsView).findViewById(R.id.btnGo).performClick();
        Profile_edit reopened = Screens.next();
        assertEquals("YC1112223", field(reopened, "passport").getText().toString());
    }

    @Test
    public void emptyQueueShowsTheEmptyView() {
        Notification list = menu(login(false), R.id.btnNotifications);
        assertEquals(View.VISIBLE, list.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void queuedTravelInsertReopensPriorityDeskWithItsDataAndAirports() {
        Priority_desk desk = menu(signIn(ANNA, "Password2!"), R.id.btnSkipLine);
        // The destination list loads in the background and the airport picker needs it.
        assertTrue(Screens.waitFor(() -> desk.arrayDestination.length() > 0, 10000));
        desk.edtFlightN.setText("AZ200");
        // Month 5 is June because months are zero-based, so the field shows 15/JUN/2030.
        desk.dep_date.onDateSet(null, 2030, 5, 15);
        desk.txtDepartureTime.setText("09:05");
        pickAirport(desk, "departure", "FCO");
        pickAirport(desk, "destination", "JFK");
        desk.edtDocN.setText("YB7654321");
        shadowOf(cm).setActiveNetworkInfo(null);
        desk.findViewById(R.id.btnConfirm).performClick();
        // Offline, the travel insert is queued with operation "2".
        assertEquals("2", rows(1).get(0).getOperation());

        // The account's password changes before the replay, so the insert fails, and the new
        // password is needed to log in afterwards.
        replayOnline(() -> changePassword(ANNA, "Password2!"));
        assertTrue(Screens.waitFor(() -> rows(2).size() == 1, 10000));
        // Signs in with the new password, then opens the list of failed calls.
        Notification list = menu(signIn(ANNA, "Changed1!"), R.id.btnNotifications);
        ListView rowsView = list.findViewById(R.id.list);
        rowsView.getAdapter().getView(0, null, rowsView).findViewById(R.id.btnGo).performClick();
        Priority_desk reopened = Screens.next();
        assertTrue(Screens.waitFor(() -> reopened.arrayDestination.length() > 0, 10000));
        assertEquals("AZ200|15/JUN/2030|09:05|FCO|JFK", reopened.edtFlightN.getText() + "|" + reopened.txtDepartureDate.getText()
                + "|" + reopened.txtDepartureTime.getText() + "|" + Priority_desk.autoDeparture.getText() + "|" + Priority_desk.autoDestination.getText());
        // The reopened form passes checkForm with the restored values and airports.
        assertTrue(reopened.checkForm());
    }
}
