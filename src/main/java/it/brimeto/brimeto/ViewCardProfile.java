/*
 * Shows the user's card by filling card id, full name, passport and document country only from
 * values stored in shared preferences, so nothing here waits on the network or a session. The
 * saved language is applied before the layout is inflated, and back either closes the slide-in
 * menu or asks to confirm leaving.
 */
package it.brimeto.brimeto;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

// La carta dell'utente, letta solo dalle shared: funziona anche offline e senza login.
public class ViewCardProfile extends Activity implements CustomAlertDelegate {

    Context instance;
    RelativeLayout relSlider;
    User_Menu menu;
    CustomAlertDialog dialog = new CustomAlertDialog();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.header_bg));
        // Shared preferences are read through the context held by GlobalContext, and loadLanguage
        // below needs it, so it must be set first.
        instance = GlobalContext.getInstance().getContext();
        // Runs before setContentView so the strings inflated with the layout already come from the
        // saved language.
        loadLanguage();
        setContentView(R.layout.view_card_profile);
        relSlider = (RelativeLayout) findViewById(R.id.relSlideWrap);
        // A zero offset means the menu starts closed, and onBackPressed treats any positive offset
        // as open.
        relSlider.setTranslationX(0);
        menu = (User_Menu) findViewById(R.id.menuView);

        ((TextView) findViewById(R.id.txtCardId)).setText(Utils.CaricaShared("card_id", instance));
        ((TextView) findViewById(R.id.txtName)).setText(Utils.CaricaShared("name", instance) + " " + Utils.CaricaShared("surname", instance));
        ((TextView) findViewById(R.id.txtPassport)).setText(Utils.CaricaShared("passport", instance));
        ((TextView) findViewById(R.id.txtCountryDoc)).setText(Utils.CaricaShared("countryDoc", instance));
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
            // The delegate is set before the dialog is shown so its confirm button reaches
            // customAlertAction.
            dialog.delegate = this;
            dialog.showDialogWithConfirmButton(this, getString(R.string.dialog_attenzione), getString(R.string.dialog_exit), getString(R.string.close), true, R.color.header_bg);
        }
    }

    @Override
    public void customAlertAction(String action) {
        // The exit confirmation is the only dialog this screen opens, so any action closes the
        // screen.
        finish();
    }
}
