/*
 * Guest start screen: applies the saved language, shows the layout, and offers buttons that open
 * Login or Join, plus a sliding side menu. Back first closes an open menu. Otherwise it asks for
 * confirmation, and the activity finishes when the dialog's confirm button calls
 * customAlertAction.
 */
package it.brimeto.brimeto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.Locale;

// Schermata iniziale dell'ospite (aperta dalla SplashScreen): porta al Login o al Join.
public class Home extends Activity implements CustomAlertDelegate {

    Context instance;
    RelativeLayout relSlider;
    User_Menu menu;
    CustomAlertDialog dialog = new CustomAlertDialog();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.header_bg));
        instance = GlobalContext.getInstance().getContext();
        // The locale is set before setContentView so the inflated layout uses the strings of the
        // saved default_lang.
        loadLanguage();
        setContentView(R.layout.home);
        relSlider = (RelativeLayout) findViewById(R.id.relSlideWrap);
        // Starting at 0 marks the menu closed; onBackPressed treats any positive translation as
        // open.
        relSlider.setTranslationX(0);
        menu = (User_Menu) findViewById(R.id.menuView);
    }

    public void loadLanguage() {
        Configuration config = getBaseContext().getResources().getConfiguration();
        config.locale = new Locale(Utils.CaricaShared("default_lang", instance));
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    public void goLogin(View v) {
        startActivity(new Intent(this, Login.class));
    }

    public void goJoin(View v) {
        startActivity(new Intent(this, Join.class));
    }

    public void showHideMenu(View v) {
        Utils.showHideMenu(this, relSlider, menu);
    }

    @Override
    public void onBackPressed() {
        if (relSlider.getTranslationX() > 0) showHideMenu(null);
        else {
            // Set each time, because the dialog reports the confirm press only to its current
            // delegate.
            dialog.delegate = this;
            dialog.showDialogWithConfirmButton(this, getString(R.string.dialog_attenzione), getString(R.string.dialog_exit), getString(R.string.close), true, R.color.header_bg);
        }
    }

    @Override
    public void customAlertAction(String action) {
        // Only the exit prompt sets this activity as delegate, so any action finishes it.
        finish();
    }
}
