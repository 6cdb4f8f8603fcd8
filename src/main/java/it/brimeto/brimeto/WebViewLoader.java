/*
 * Shows one informational web page, chosen by the "provenienza" extra, in the language saved in
 * shared preferences. While the page is in front it publishes that extra in
 * GlobalContext.lastWebViewRedirection. It clears the value when the user leaves by back, or when
 * the instance resumed last is destroyed.
 */
package it.brimeto.brimeto;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.util.Locale;

// Pagine web How / Faq / Privacy / ContactUs ("provenienza") nella lingua salvata.
public class WebViewLoader extends Activity {

    // l'ultima istanza mostrata: solo lei azzera lastWebViewRedirection alla chiusura
    static WebViewLoader current;

    Context instance;
    RelativeLayout relSlider;
    User_Menu menu;
    String provenienza;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.header_bg));
        instance = GlobalContext.getInstance().getContext();
        provenienza = getIntent().getStringExtra("provenienza");
        loadLanguage();
        setContentView(R.layout.webviewloader);
        relSlider = (RelativeLayout) findViewById(R.id.relSlideWrap);
        relSlider.setTranslationX(0);
        menu = (User_Menu) findViewById(R.id.menuView);

        // ContactUs maps to contact_us and any other value is only lowercased, so Faq becomes faq
        // and the page loaded is faq.php.
        String page = provenienza.equals("ContactUs") ? "contact_us" : provenienza.toLowerCase();
        WebView web = (WebView) findViewById(R.id.webView);
        // With a WebViewClient set, links followed inside the page load in this WebView and are
        // not handed to another app.
        web.setWebViewClient(new WebViewClient());
        web.loadUrl("https://webservices.service-host.example/pages/" + page + ".php?lang=" + Utils.CaricaShared("default_lang", instance));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // User_Menu.applicaLocale rilancia la pagina con questo valore
        current = this;
        GlobalContext.getInstance().lastWebViewRedirection = provenienza;
    }

    @Override
    protected void onDestroy() {
        // Only the instance resumed last clears the shared value, so an older page destroyed after
        // a newer one resumed leaves the newer page's value in place.
        if (current == this) {
            current = null;
            GlobalContext.getInstance().lastWebViewRedirection = "";
        }
        super.onDestroy();
    }

    public void loadLanguage() {
        Configuration config = getBaseContext().getResources().getConfiguration();
        config.locale = new Locale(Utils.CaricaShared("default_lang", instance));
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    public void showHideMenu(View v) {
        Utils.showHideMenu(this, relSlider, menu);
    }

    @Override
    public void onBackPressed() {
        if (relSlider.getTranslationX() > 0) showHideMenu(null);
        else {
            // Cleared here as well, so the value is already empty when back leaves the page,
            // before onDestroy runs.
            GlobalContext.getInstance().lastWebViewRedirection = "";
            super.onBackPressed();
        }
    }
}
