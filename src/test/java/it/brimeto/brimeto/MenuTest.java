/*
 * Checks the side menu that screens share: which screen each entry starts, the extras it passes,
 * and how login state, travel data, profile completeness and connectivity change the target. Every
 * tap goes through tap, which clicks inside menuView and collects the intent of the next started
 * screen. This lets one card screen serve many taps in a row. Tests that need a logged-in user
 * first wait until the UserController singleton holds travel data and the VIP desk flag, because
 * the skip-line and VIP entries depend on that state.
 */
package it.brimeto.brimeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class MenuTest extends AppTestBase {

    /**
     * The shared singleton: tests read its login flag and edit its profile and travel data
     * directly to steer the menu.
     */
    private final UserController user = UserController.getInstance();

    /** Taps a side-menu entry and returns the intent of the screen it starts. */
    private static Intent tap(Activity screen, int id) {
        screen.findViewById(R.id.menuView).findViewById(id).performClick();
        // Waits up to 5 seconds; a null result becomes an assertion error, so a missing screen
        // fails at the tap that should have opened it.
        Intent next = Screens.nextIntent(5000);
        if (next == null) {
            throw new AssertionError("no screen was opened");
        }
        return next;
    }

    private static void assertOpens(Class<?> screen, Intent intent) {
        // Compares the class name only, so extras are checked separately where they matter.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    private Activity loggedInCard() {
        Activity card = login(false);
        // Allows up to 30 seconds for the data loaded after login; without TRAVEL_DATA the skip
        // line would take the no-travel path.
        assertTrue(Screens.waitFor(() -> user.TRAVEL_DATA != null && user.VIP_DESK_ENABLED, 30000));
        return card;
    }

    @Test
    public void entriesOpenTheirScreens() {
        Activity card = loggedInCard();
        // Each row holds the entry id, the expected screen and the expected provenienza extra. A
        // null value expects no extra, and the four WebViewLoader rows differ only by that extra.
        Object[][] entries = {{R.id.btnAccount, Profile_edit.class, null}, {R.id.btnViewCard, ViewCardProfile.class, null},
                {R.id.btnVip, vip_desk.class, null}, {R.id.btnForms, Forms.class, null}, {R.id.btnWhere, Where.class, null},
                {R.id.btnNotifications, Notification.class, null}, {R.id.btnSetting, ChangeLanguage.class, null},
                {R.id.btnGetTax, WebViewLoader.class, "How"}, {R.id.btnFaq, WebViewLoader.class, "Faq"},
                {R.id.btnPrivacy, WebViewLoader.class, "Privacy"}, {R.id.btnContact, WebViewLoader.class, "ContactUs"}};
        for (Object[] e : entries) {
            Intent next = tap(card, (Integer) e[0]);
            assertOpens((Class<?>) e[1], next);
            assertEquals(e[2], next.getStringExtra("provenienza"));
        }
    }

    /** Skip line: a complete profile with a travel books (Reserve_vip), without one enters it first; a missing required field edits the profile. */
    @Test
    public void skipLineFollowsProfileAndTravel() throws Exception {
        Activity card = loggedInCard();
        user.logged_user_data.put("phone_number", ""); // suggested only
        Intent next = tap(card, R.id.btnSkipLine);
        assertOpens(Reserve_vip.class, next);
        // The titolo extra carries the localized skip-line title.
        assertEquals(card.getString(R.string.forms_skip_line), next.getStringExtra("titolo"));
        user.TRAVEL_DATA = null; // as for a customer who has no travel yet
        // With no travel data, the same tap goes to Priority_desk instead.
        assertOpens(Priority_desk.class, tap(card, R.id.btnSkipLine));
        user.logged_user_data.put("date_birth", ""); // the last required row of customer_fields
        next = tap(card, R.id.btnSkipLine);
        assertOpens(Profile_edit.class, next);
        // The cercaRequired extra tells the profile screen to look for the missing required field.
        assertEquals("true", next.getStringExtra("cercaRequired"));
    }

    @Test
    public void guestIsSentToLoginAndVipStaysDisabled() {
        // No login happens in this test, so the menu is built for a guest.
        Activity home = Screens.open(new Intent(RuntimeEnvironment.getApplication(), Home.class));
        View menu = home.findViewById(R.id.menuView);
        assertFalse(menu.findViewById(R.id.btnVip).isEnabled());
        // The relLog row is hidden for a guest.
        assertEquals(View.GONE, menu.findViewById(R.id.relLog).getVisibility());
        for (int id : new int[]{R.id.btnAccount, R.id.btnViewCard, R.id.btnForms, R.id.btnSkipLine}) {
            assertOpens(Login.class, tap(home, id));
        }
    }

    @Test
    public void offlineEntriesOpenNoInternetScreen() {
        Activity card = loggedInCard();
        // Removing the active network makes every following tap see no connection.
        shadowOf((ConnectivityManager) card.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Intent next = null;
        for (int id : new int[]{R.id.btnAccount, R.id.btnSkipLine, R.id.btnVip, R.id.btnForms, R.id.btnWhere,
                R.id.btnNotifications, R.id.btnSetting}) {
            next = tap(card, id);
            assertOpens(No_Internet_Connection.class, next);
        }
        // The last offline intent is opened to check that the offline screen still carries the
        // side menu.
        Activity offline = Screens.open(next);
        assertTrue(offline.findViewById(R.id.menuView) instanceof User_Menu);
    }

    @Test
    public void logoutAsksLogsOutAndOpensWhere() {
        Activity card = loggedInCard();
        card.findViewById(R.id.menuView).findViewById(R.id.btnLogOut).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(card.getString(R.string.dialog_logout), ((TextView) ask.findViewById(R.id.cadMessage)).getText().toString());
        // The user is still logged in after the tap, so logout waits for the confirmation.
        assertTrue(user.USER_LOGGED);
        ask.findViewById(R.id.cadConfirm).performClick();
        assertFalse(user.USER_LOGGED);
        // Logging out also clears the saved card_id.
        assertEquals("", Utils.CaricaShared("card_id", card));
        Activity where = Screens.next();
        assertEquals(Where.class, where.getClass());
        // The menu on Where is back in its guest state, with VIP disabled.
        assertFalse(where.findViewById(R.id.menuView).findViewById(R.id.btnVip).isEnabled());
    }
}
