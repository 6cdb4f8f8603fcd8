/*
 * Runs the login screen. Login checks the email and password fields, stores the trimmed values in
 * shared preferences, calls user.trylogin and shows a progress overlay. The outcome comes back
 * through the UserController delegate callbacks: tag 4 opens ViewCardProfile, and an error shows a
 * dialog and clears the stored credentials. A slide-out menu is toggled by showHideMenu. The back
 * key closes that menu if it is open, or otherwise asks for confirmation before finishing the
 * activity.
 */
package it.brimeto.brimeto;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Locale;

import org.json.JSONObject;

public class Login extends FragmentActivity implements CustomUserDelegate,CustomAlertDelegate {

	/**
	 * Context taken from GlobalContext in onCreate, used for every shared-preference read and
	 * write and for the input method service.
	 */
	Context instance;
	UserController user;
	RelativeLayout relProgress;
	
	EditText email,pwd;
	RelativeLayout main,relYellow,relBlue,relJoin,relSlider;
	View incluHeader;
	TextView lblJoinNow,lblForgotPassword;
	ToggleButton ckRicordaLogin;
	User_Menu menu;
	/**
	 * customDialog shows validation and login errors; dialog is the exit confirmation, whose
	 * delegate is set to this activity so confirming reaches customAlertAction.
	 */
	CustomAlertDialog customDialog = new CustomAlertDialog();
	CustomAlertDialog dialog = new CustomAlertDialog();
		
	/**
	 * Runs at construction, before onCreate; loadLanguage applies the saved language again to the
	 * base context later.
	 */
	public Login() {
		LocaleUtils.updateConfig(this);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);	

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setStatusBarColor(ContextCompat.getColor(Login.this,R.color.header_bg));
	 	
        instance = GlobalContext.getInstance().getContext();
        user = UserController.getInstance();
        // The delegate is set before any login request is made, so trylogin results reach
        // customUserDelegate and customUserDelegateError here.
        user.delegate = this;
        
        // Must run before setContentView so the layout inflates its strings in the saved locale.
        loadLanguage();
        
        setContentView(R.layout.login);
                
		InizializeControl();
		
		// While the menu is open (slider translated right), a down or up touch on the content
		// calls showHideMenu; returning true consumes every touch, including those while the menu
		// is closed.
		relSlider.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// ACTION_MASK strips the pointer-index bits so the switch compares plain action
				// codes.
				int action = event.getAction() & MotionEvent.ACTION_MASK;
		        switch(action)
		        {
		        case MotionEvent.ACTION_DOWN:
		        case MotionEvent.ACTION_UP:
		        	if(v.getTranslationX() > 0)
		        		showHideMenu(null);
		        	break;
		        }
		        return true;
			}
		});
    }	
	
	public void InizializeControl() {	
		relSlider = ((RelativeLayout)findViewById(R.id.relSlideWrap));
		// Starts with the content untranslated, meaning the menu is closed; the back key and touch
		// handlers test translationX against zero.
		relSlider.setTranslationX(0);
		
		menu = (User_Menu) findViewById(R.id.menuView);
		relYellow = (RelativeLayout) findViewById(R.id.relYellow);
		relBlue = (RelativeLayout) findViewById(R.id.relBlue);
		relJoin = (RelativeLayout) findViewById(R.id.relJoin);
		
		email = (EditText)findViewById(R.id.editEmail);
		pwd= (EditText)findViewById(R.id.editPassword);
		
		lblJoinNow = (TextView) findViewById(R.id.lblJoinNow);
		lblForgotPassword = (TextView) findViewById(R.id.txtForgotPassword);
		
		incluHeader = findViewById(R.id.headerBar);
		ckRicordaLogin = (ToggleButton)findViewById(R.id.chkRicordaLogin);		
		main = (RelativeLayout) findViewById(R.id.rel);
		
		//IMPOSTO IL BACKGROUND DEL MENU IN FOCUS
		RelativeLayout relAcc = (RelativeLayout) menu.findViewById(R.id.relAcc);
		// Highlights this screen's entry inside the shared menu view.
		relAcc.setBackground(getResources().getDrawable(R.drawable.focus_on_button_yellow));
		
		relProgress = (RelativeLayout)findViewById(R.id.relProgress);
		// The overlay is semi-transparent and is made visible while a login request is in flight.
		relProgress.setAlpha((float) 0.7);
		
		lblForgotPassword.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(Login.this, ForgotPassword.class);
				startActivity(intent);				
			}
		});

	}
	
	public void loadLanguage() {
		String langcode = Utils.CaricaShared("default_lang", instance);
		Locale myLocale = new Locale(langcode);
		
		Configuration config = getBaseContext().getResources().getConfiguration();
	    config.locale = myLocale;
	    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());	
	}

	
    public void goJoin(View view) {
    	startActivity(new Intent(Login.this, Join.class));
    }
    
	/**
	 * Does nothing if VerificaCampi fails. Credentials are written to preferences before the
	 * request, and customUserDelegateError blanks them again if the login fails.
	 */
	public void Login (View v) {
		
		if (VerificaCampi())
		{
			Utils.ScriviShared("login_email", instance, email.getText().toString().trim());
			Utils.ScriviShared("login_password", instance, pwd.getText().toString().trim());
			user.trylogin(instance, this, email.getText().toString().trim(), pwd.getText().toString().trim());
			relProgress.setVisibility(View.VISIBLE);
	        InputMethodManager imm = (InputMethodManager) instance.getSystemService(Context.INPUT_METHOD_SERVICE);
	        // Hides the soft keyboard using the window token of the view that triggered the login.
	        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}
	
    /**
     * Returns false without any message when either field is exactly empty. A non-empty but
     * invalid trimmed email shows the email_incorrect dialog and also returns false.
     */
    public boolean VerificaCampi(){
    	if(email.getText().toString().equals("") || pwd.getText().toString().equals("")){
    		return false;
    	}
    	else
    	{
    		if (Utils.isValidEmail(email.getText().toString().trim())==false)
    		{
    			customDialog.showDialog(Login.this, getString(R.string.dialog_attenzione), getResources().getString(R.string.email_incorrect));
    			return false;
    		}
    		else
    			return true;
    	}
    }
    
	public void showHideMenu(View v) {
		Utils.showHideMenu(Login.this, relSlider, menu);
	}

	@Override
	public void customUserDelegate(JSONObject response, int requestTag) {
		// Tag 8 only records "login_remember" when the toggle is checked and leaves the progress
		// overlay up; tag 4 hides it and moves on. Any other tag is ignored.
		if(requestTag == 8)
		{
			if(ckRicordaLogin.isChecked())
				Utils.ScriviShared("login_remember", instance, "yes");		
		}
		else if(requestTag == 4)
		{
			relProgress.setVisibility(View.GONE);			
			Intent intent=new Intent(Login.this, ViewCardProfile.class);
			// Clearing the task removes Login from the back stack, so the back key cannot return
			// to it after a successful login.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);			
		}
	}

	@Override
	public void customUserDelegateError(CustomError error) {
		relProgress.setVisibility(View.GONE);
		// Shows only the first error message, so error.error must hold at least one entry or
		// get(0) throws.
		customDialog.showDialog(Login.this, getString(R.string.dialog_attenzione), error.error.get(0).message);

		Utils.ScriviShared("login_email", instance, "");
		Utils.ScriviShared("login_password", instance, "");
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}
	
	@Override
	public void onBackPressed() {	
		// The first back press closes an open menu; otherwise the exit confirmation is shown.
		if (relSlider.getTranslationX()>0) showHideMenu(null);
		else
		{
			dialog.delegate = Login.this;
			dialog.showDialogWithConfirmButton(Login.this, getString(R.string.dialog_attenzione), getString(R.string.dialog_exit),getString(R.string.close),true, R.color.header_bg);
		}
	}


	@Override
	public void customAlertAction(String action) {
		// The action string is ignored; any action from the confirmation dialog finishes the
		// activity.
		finish();
	}
}
