/*
 * Shows a static screen with the slide-out menu and no other logic. The saved language is applied
 * before the layout is inflated. The back key closes the menu when it is open and otherwise shows
 * an exit confirmation that finishes the activity.
 */
package it.brimeto.brimeto;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.util.Locale;

public class No_Internet_Connection extends Activity implements CustomAlertDelegate{
	User_Menu menu;
	Context instance;
	RelativeLayout relSlider;
	CustomAlertDialog dialog = new CustomAlertDialog();
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);	

        instance = GlobalContext.getInstance().getContext();
        
        // Called before setContentView so the inflated strings use the language stored under
        // "default_lang".
        loadLanguage();

        setContentView(R.layout.no_internet_connection);
        
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setStatusBarColor(ContextCompat.getColor(No_Internet_Connection.this,R.color.gialloSfondo));
        
        relSlider = ((RelativeLayout)findViewById(R.id.relSlideWrap));
		// Resets the slider to the closed position; onBackPressed treats any positive translationX
		// as an open menu.
		relSlider.setTranslationX(0);
        menu = (User_Menu) findViewById(R.id.menuView);
    }

	/**
	 * Reads the language code from preferences and writes it into the base context's
	 * configuration.
	 */
	public void loadLanguage() {
		String langcode = Utils.CaricaShared("default_lang", instance);
		Locale myLocale = new Locale(langcode);
		
		Configuration config = getBaseContext().getResources().getConfiguration();
	    config.locale = myLocale;
	    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());	
	}

    public void showHideMenu(View v) {
		Utils.showHideMenu(No_Internet_Connection.this, relSlider, menu);
	}
        
	@Override
	public void onBackPressed() {	
		// Closes the open menu first; only when it is closed does back ask to exit.
		if (relSlider.getTranslationX()>0) showHideMenu(null);
		else
		{
			dialog.delegate = No_Internet_Connection.this;
			dialog.showDialogWithConfirmButton(No_Internet_Connection.this, getString(R.string.dialog_attenzione), getString(R.string.dialog_exit),getString(R.string.close),true, R.color.header_bg);
		}
	}
	
	@Override
	public void customAlertAction(String action) {
			// Finishes regardless of the action string passed back by the dialog.
			finish();
	}
}
