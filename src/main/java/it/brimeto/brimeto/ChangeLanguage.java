/*
 * Lets the user pick one of four interface languages (ru, en, zh, it) and apply it. onCreate loads
 * the settings layout and calls initControl, which reads the stored default_lang preference and
 * highlights the matching button. change moves the highlight and the pending code in setLocale
 * when a button is tapped, and applicaLocale then saves that code, switches the resource locale
 * and relaunches the screen. setLocale is the only state shared between these steps, so nothing is
 * saved or applied until applicaLocale runs. A sliding menu is toggled through Utils.showHideMenu,
 * and back toggles it first while the slider is shifted.
 */
package it.brimeto.brimeto;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

public class ChangeLanguage extends Activity implements CustomUserDelegate {

    RelativeLayout ru, en, zh, it, relSlider;
    TextView labelRU, labelEN, labelZH, ita;
    /**
     * Pending two-letter language code. It starts empty and is set only by initControl or change.
     */
    String setLocale = "";
    Context instance;
    User_Menu menu;
    UserController user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.gialloSfondo));
        setContentView(R.layout.settings);

        // Preferences are read and written through the application-wide context rather than
        // through this activity.
        instance = GlobalContext.getInstance().getContext();
        user = UserController.getInstance();
        // The controller is a shared instance, so assigning its delegate sends its callbacks to
        // the empty methods below; a screen that assigns it later takes them over.
        user.delegate = this;
        initControl();
    }

    public void initControl(){
        relSlider = (RelativeLayout)findViewById(R.id.relSlideWrap);
        // Starts the slider at its unshifted position, which onBackPressed treats as the state
        // where back leaves the screen.
        relSlider.setTranslationX(0);
        menu = (User_Menu)findViewById(R.id.menuView);
        RelativeLayout relSett = (RelativeLayout)menu.findViewById(R.id.relSett);
        // Marks the settings entry of the side menu as the current one.
        relSett.setBackground(getResources().getDrawable(R.drawable.focus_on_button_yellow));



        it = (RelativeLayout)findViewById(R.id.IT);
        ita = (TextView) findViewById(R.id.txtITA);

        zh = (RelativeLayout)findViewById(R.id.ZH);
        labelZH = (TextView)findViewById(R.id.txtZH);

        ru = (RelativeLayout)findViewById(R.id.RU);
        labelRU = (TextView)findViewById(R.id.txtRU);


        en = (RelativeLayout)findViewById(R.id.EN);
        labelEN = (TextView)findViewById(R.id.txtEN);
        String currentLang = Utils.CaricaShared("default_lang", instance);
        // The stored code is upper-cased, so "en" and "EN" both match. If it matches none of the
        // four cases, no button is highlighted and setLocale stays empty. Each case gives the
        // chosen button the grey background and white text, and resets the other three to white
        // with bluSfondo text. For example, a stored "zh" selects ZH and sets setLocale to "zh".
        switch (currentLang.toUpperCase()){
            case "RU":
                setLocale = "ru";
                ru.setBackground(getResources().getDrawable(R.drawable.border_message_grey_btn));
                it.setBackground(getResources().getDrawable(R.drawable.border_message_round_white));
                en.setBackground(getResources().getDrawable(R.drawable.border_message_round_white));
                zh.setBackground(getResources().getDrawable(R.drawable.border_message_round_white));

                labelRU.setTextColor(Color.parseColor("#ffffff"));
                ita.setTextColor(getResources().getColor(R.color.bluSfondo));
                labelZH.setTextColor(getResources().getColor(R.color.bluSfondo));
                labelEN.setTextColor(getResources().getColor(R.color.bluSfondo));
                break;
            case "EN":
                setLocale = "en";
                en.setBackground(getResources().getDrawable(R.drawable.border_message_grey_btn));
                ru.setBackground(getResources().getDrawable(R.drawable.border_message_round_white));
                it.setBackground(getResources().getDrawable(R.drawable.border_message_round_white));
                zh.setBackground(getResources().getDrawable(R.drawable.border_message_round_white));

                labelEN.setTextColor(Color.parseColor("#ffffff"));
                ita.setTextColor(getResources().getColor(R.color.bluSfondo));
                labelRU.setTextColor(getResources().getColor(R.color.bluSfondo));
                labelZH.setTextColor(getResources().getColor(R.color.bluSfondo));
                break;
            case "ZH":
                setLocale = "zh";
                zh.setBackground(getResources().getDrawable(R.drawable.border_message_grey_btn));
                ru.setBackground(getResources().getDrawable(R.drawable.border_message_round_white));
                it.setBackground(getResources().getDrawable(R.drawable.border_message_round_white));
                en.setBackground(getResources().getDrawable(R.drawable.border_message_round_white));

                labelZH.setTextColor(Color.parseColor("#ffffff"));
                ita.setTextColor(getResources().getColor(R.color.bluSfondo));
                labelRU.setTextColor(getResources().getColor(R.color.bluSfondo));
                labelEN.setTextColor(getResources().getColor(R.color.bluSfondo));
                break;
            case "IT":
                setLocale = "it";
                it.setBackground(getResources().getDrawable(R.drawable.border_message_grey_btn));
                en.setBackground(getResources().getDrawable(R.drawable.border_message_round_white));
                ru.setBackground(getResources().getDrawable(R.drawable.border_message_round_white));
                zh.setBackground(getResources().getDrawable(R.drawable.border_message_round_white));

                ita.setTextColor(Color.parseColor("#ffffff"));
                labelRU.setTextColor(getResources().getColor(R.color.bluSfondo));
                labelZH.setTextColor(getResources().getColor(R.color.bluSfondo));
                labelEN.setTextColor(getResources().getColor(R.color.bluSfondo));
                break;
        }

    }


    /**
     * Tap handler for the four language buttons, keyed by the view's tag upper-cased, with the
     * same branches as initControl. It only updates the highlight and setLocale. For example, tag
     * "ru" makes setLocale "ru", but the preference and locale stay unchanged until applicaLocale
     * runs. A tag outside the four codes leaves everything as it was.
     */
    public void change(View v){

        switch (v.getTag().toString().toUpperCase()){
            case "RU":
                setLocale = "ru";
                ru.setBackground(getResources().getDrawable(R.drawable.border_message_grey_btn));
                it.setBackground(getResources().getDrawable(R.drawable.border_message_round_white));
                en.setBackground(getResources().getDrawable(R.drawable.border_message_round_white));
                zh.setBackground(getResources().getDrawable(R.drawable.border_message_round_white));

                labelRU.setTextColor(Color.parseColor("#ffffff"));
                ita.setTextColor(getResources().getColor(R.color.bluSfondo));
                labelZH.setTextColor(getResources().getColor(R.color.bluSfondo));
                labelEN.setTextColor(getResources().getColor(R.color.bluSfondo));
                break;
            case "EN":
                setLocale = "en";
                en.setBackground(getResources().getDrawable(R.drawable.border_message_grey_btn));
                ru.setBackground(getResources().getDrawable(R.drawable.border_message_round_white));
                it.setBackground(getResources().getDrawable(R.drawable.border_message_round_white));
                zh.setBackground(getResources().getDrawable(R.drawable.border_message_round_white));

                labelEN.setTextColor(Color.parseColor("#ffffff"));
                ita.setTextColor(getResources().getColor(R.color.bluSfondo));
                labelRU.setTextColor(getResources().getColor(R.color.bluSfondo));
                labelZH.setTextColor(getResources().getColor(R.color.bluSfondo));
                break;
            case "ZH":
                setLocale = "zh";
                zh.setBackground(getResources().getDrawable(R.drawable.border_message_grey_btn));
                ru.setBackground(getResources().getDrawable(R.drawable.border_message_round_white));
                it.setBackground(getResources().getDrawable(R.drawable.border_message_round_white));
                en.setBackground(getResources().getDrawable(R.drawable.border_message_round_white));

                labelZH.setTextColor(Color.parseColor("#ffffff"));
                ita.setTextColor(getResources().getColor(R.color.bluSfondo));
                labelRU.setTextColor(getResources().getColor(R.color.bluSfondo));
                labelEN.setTextColor(getResources().getColor(R.color.bluSfondo));
                break;
            case "IT":
                setLocale = "it";
                it.setBackground(getResources().getDrawable(R.drawable.border_message_grey_btn));
                en.setBackground(getResources().getDrawable(R.drawable.border_message_round_white));
                ru.setBackground(getResources().getDrawable(R.drawable.border_message_round_white));
                zh.setBackground(getResources().getDrawable(R.drawable.border_message_round_white));

                ita.setTextColor(Color.parseColor("#ffffff"));
                labelRU.setTextColor(getResources().getColor(R.color.bluSfondo));
                labelZH.setTextColor(getResources().getColor(R.color.bluSfondo));
                labelEN.setTextColor(getResources().getColor(R.color.bluSfondo));
                break;
        }
    }

    /**
     * Commits the pending choice. The code is saved first so that screens reading default_lang
     * when they are created, such as ChangePassword.loadLanguage, pick it up; then the base
     * context's configuration is updated in place.
     */
    public void applicaLocale(View view){
        Utils.ScriviShared("default_lang", instance, setLocale);
        Locale localeToSwitchTo = new Locale(setLocale);
        Configuration config = getBaseContext().getResources().getConfiguration();
        config.locale = localeToSwitchTo;

        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
        // Finishing and restarting with the same intent recreates the layout, so its texts are
        // loaded again under the new locale.
        finish();
        startActivity(getIntent());
    }

    public void showHideMenu(View view){
        Utils.showHideMenu(this, relSlider, menu);
    }

    @Override
    public void onBackPressed() {
        // A positive translation means the slider is shifted, so back toggles it with showHideMenu
        // instead of leaving the screen.
        if(relSlider.getTranslationX() > 0){
            showHideMenu(null);

        }else {
            super.onBackPressed();
        }
    }

    /**
     * Controller responses and errors are ignored on this screen.
     */
    @Override
    public void customUserDelegate(JSONObject risp, int requestTag) {

    }

    @Override
    public void customUserDelegateError(CustomError error) {

    }
}
