package it.brimeto.brimeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTestBase {

    /**
     * The card number that the login returns for the default test account.
     */
    static final String CARD = "4000123456789";

    static Activity splash() {
        return Screens.open(new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class));
    }

    /** Opens brimeto://open?link=LINK&u=…&p=… the way the system resolves it (through the manifest). */
    static Activity deepLink(String link) {
        return openLink("brimeto://open?link=" + link + "&u=" + EMAIL + "&p=" + PASSWORD);
    }

    static Activity openLink(String uri) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // The manifest's link filter is resolved with the browsable category, as a browser would
        // send it; resolveActivity returns null when nothing matches, which fails the test at the
        // next line.
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        // Making the intent explicit lets Screens.open start the activity that resolveActivity
        // found.
        view.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        return Screens.open(view);
    }

    static String card(Activity screen) {
        return ((TextView) screen.findViewById(R.id.txtCardId)).getText().toString();
    }

    static void remember(Context ctx) {
        // These three keys are the ones the splash reads to log in again without the login screen.
        Utils.ScriviShared("login_remember", ctx, "yes");
        Utils.ScriviShared("login_email", ctx, EMAIL);
        Utils.ScriviShared("login_password", ctx, PASSWORD);
    }

    @Test
    public void firstLaunchStoresEnglishLoadsCountriesAndOpensHome() {
        Activity splash = splash();
        // A first start stores "en" as the default language before it moves on.
        assertEquals("en", Utils.CaricaShared("default_lang", splash));
        Activity home = Screens.next();
        assertEquals(Home.class, home.getClass());
        // The countries load in the background after Home opens, so the test waits up to 5 s for a
        // non-empty list.
        assertTrue(Screens.waitFor(() -> Utils.countries != null && Utils.countries.length() > 0, 5000));
    }

    @Test
    public void rememberedUserIsLoggedInAgainAndReachesTheCard() {
        remember(RuntimeEnvironment.getApplication());
        splash();
        Activity card = Screens.next();
        assertEquals(ViewCardProfile.class, card.getClass());
        assertEquals(CARD, card(card)); // card_id comes only from the new login
        assertTrue(UserController.getInstance().USER_LOGGED);
    }

    /** The link's credentials serve its session only: they are not remembered for the next start. */
    @Test
    public void deepLinkLogsInAndOpensForms() {
        deepLink("track-your-refunds");
        assertEquals(Forms.class, Screens.next().getClass());
        assertTrue(UserController.getInstance().USER_LOGGED);
        // The remember flag stays empty after a link login.
        assertEquals("", Utils.CaricaShared("login_remember", RuntimeEnvironment.getApplication()));
    }

    /** A remembered user stays remembered, with the own credentials and card, whatever account a link names. */
    @Test
    public void deepLinkKeepsTheRememberedUser() {
        Context app = RuntimeEnvironment.getApplication();
        Utils.ScriviShared("login_remember", app, "yes");
        Utils.ScriviShared("login_email", app, "anna.bianchi@example.com");
        Utils.ScriviShared("login_password", app, "Password2!");
        deepLink("view-your-card");
        Activity card = Screens.next();
        assertEquals(ViewCardProfile.class, card.getClass());
        // The remembered account's card is shown, not that of the account named in the link.
        assertEquals("4000123456790", card(card));
        assertEquals("anna.bianchi@example.com yes", Utils.CaricaShared("login_email", app) + " " + Utils.CaricaShared("login_remember", app));
    }

    /** A link without one of its parameters, or naming no known screen, opens Login as the login.php link does. */
    @Test
    public void incompleteOrUnknownLinkOpensLogin() {
        // The link has no p parameter, so it opens Login.
        openLink("brimeto://open?link=view-your-card&u=" + EMAIL);
        assertEquals(Login.class, Screens.next().getClass());
        // "view-your-trips" names no known screen, so it also opens Login.
        deepLink("view-your-trips");
        assertEquals(Login.class, Screens.next().getClass());
    }

    @Test
    public void offlineAGuestGetsHomeAndARememberedUserTheSavedCard() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        splash();
        assertEquals(Home.class, Screens.next().getClass());
        // Offline the link cannot log in, so the splash opens Home as a plain start would.
        deepLink("track-your-refunds"); // a link opened offline cannot log in: the start goes on as without it
        assertEquals(Home.class, Screens.next().getClass());

        remember(app);
        // The card id is stored locally here, because offline there is no login to return it.
        Utils.ScriviShared("card_id", app, CARD);
        splash();
        Activity card = Screens.next();
        assertEquals(ViewCardProfile.class, card.getClass());
        assertEquals(CARD, card(card));
        // The saved card is shown but the user is not logged in, since no login call could be
        // made.
        assertEquals(false, UserController.getInstance().USER_LOGGED);
    }
}
