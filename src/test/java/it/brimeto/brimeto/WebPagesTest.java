/*
 * Checks that each web-page button of the home side menu loads its page, with the language as a
 * query parameter, into WebViewLoader's WebView. It also checks that switching language while a
 * page is on top reloads the same page in Italian. home() starts at SplashScreen and takes the
 * Home it leads to. The loaded URL is read from Robolectric's WebView shadow.
 */
package it.brimeto.brimeto;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** WebViewLoader: the menu's web pages How, FAQ, Privacy, Contact us. */
public class WebPagesTest extends AppTestBase {

    static final String PAGES = "https://webservices.service-host.example/pages/";

    static Home home() {
        Screens.open(new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class));
        return Screens.next();
    }

    static String url(WebViewLoader page) {
        return shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void eachMenuPageLoadsItsUrl() {
        Home home = home();
        // buttons and pages are parallel arrays matched by index, so their order must stay
        // aligned.
        int[] buttons = {R.id.btnGetTax, R.id.btnFaq, R.id.btnPrivacy, R.id.btnContact};
        String[] pages = {"how", "faq", "privacy", "contact_us"};
        for (int i = 0; i < pages.length; i++) {
            WebViewLoader page = menu(home, buttons[i]);
            assertEquals(PAGES + pages[i] + ".php?lang=en", url(page));
            // Going back returns to Home, so the next menu() call again starts from Home.
            page.onBackPressed();
        }
    }

    @Test
    public void pageIsKeptAcrossALanguageChange() {
        WebViewLoader page = menu(home(), R.id.btnPrivacy);
        // what the system reports as the top screen
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = page.getComponentName();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(top));
        WebViewLoader italian = menu(page, R.id.btnita);
        assertEquals(PAGES + "privacy.php?lang=it", url(italian));
        italian.onBackPressed();
        // Leaving the page must clear lastWebViewRedirection.
        assertEquals("", GlobalContext.getInstance().lastWebViewRedirection);
    }
}
