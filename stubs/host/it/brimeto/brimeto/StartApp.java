// The start command's host: Robolectric stands in for an Android device. Starts the web-service replacement,
// launches SplashScreen (with the deep link of -Dapp.deeplink, if any), then follows the screens the app opens
// and prints each screen's class and visible texts. Run it with the README's start command.
package it.brimeto.brimeto;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import webservice.WebServiceReplacement;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() {
        WebServiceReplacement.start();
        String link = System.getProperty("app.deeplink", "");
        Intent intent = link.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        intent.setClass(RuntimeEnvironment.getApplication(), SplashScreen.class);
        Activity screen = Screens.open(intent);
        for (int hop = 0; screen != null && hop < 6; hop++) {
            System.out.println("== " + screen.getClass().getSimpleName() + " " + Screens.texts(screen));
            Intent next = Screens.nextIntent(15000);
            screen = next == null ? null : Screens.open(next);
        }
    }
}
