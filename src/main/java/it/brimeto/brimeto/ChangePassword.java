/*
 * Lets a logged-in user set a new password, then forces a fresh login. onCreate applies the stored
 * language before inflating the layout. The send button validates the two fields with checkForm,
 * then asks UserController to change the password using the email and password saved at login. The
 * controller answers through customUserDelegate or customUserDelegateError. A success with request
 * tag 20 shows a confirm dialog whose button lands in customAlertAction, which logs out and
 * returns to the Login screen.
 */
package it.brimeto.brimeto;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

public class ChangePassword extends AppCompatActivity implements CustomUserDelegate, CustomAlertDelegate {

    TextView lblTitle;
    EditText txtPassword, txtConfirmPassword;
    Button btnSend;

    static Context instance;



    RelativeLayout relProgress;
    UserController user;


    CustomAlertDialog customDialog = new CustomAlertDialog();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = GlobalContext.getInstance().getContext();


        user = UserController.getInstance();
        user.delegate = this;
        // Must run before setContentView so the inflated texts use the locale saved in
        // default_lang.
        loadLanguage();
        setContentView(R.layout.changepassword);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);


        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.bg_grey));
        InitializeControl();
    }

    public void loadLanguage()
    {

        Locale localeToSwitchTo = new Locale(Utils.CaricaShared("default_lang",instance));
        Configuration config = getBaseContext().getResources().getConfiguration();
        config.locale = localeToSwitchTo;

        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
    }


    private void InitializeControl() {
        lblTitle = (TextView) findViewById(R.id.loginlbl);
        txtPassword = (EditText)findViewById(R.id.editEmail);
        txtConfirmPassword = (EditText)findViewById(R.id.editPassword);
        btnSend = (Button)findViewById(R.id.btnLogin);
        relProgress = (RelativeLayout)findViewById(R.id.relProgress);
        relProgress.setAlpha(.7f);

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If either field is blank after trimming, the tap is silently ignored.
                if(!txtPassword.getText().toString().trim().equalsIgnoreCase("") && !txtConfirmPassword.getText().toString().trim().equalsIgnoreCase("")) {

                    if(checkForm()==false) {
                        customDialog.showDialog(ChangePassword.this, "", ChangePassword.this.getResources().getString(R.string.password_format_error));

                    }
                    else
                    {

                        // The progress overlay stays up until one of the controller callbacks
                        // hides it.
                        relProgress.setVisibility(View.VISIBLE);
                        // The old password sent is the one stored in preferences at login, not one
                        // typed here; the new one is trimmed.
                        user.tryChangePassword(instance, Utils.CaricaShared("login_email", instance), Utils.CaricaShared("login_password", instance), txtPassword.getText().toString().trim(), ChangePassword.this);

                    }
                }

            }
        });


    }

    /**
     * Returns true only when every rule below holds. Length is measured on the trimmed text, while
     * the pattern checks use the raw text. For example, "Secret1!" confirmed as "Secret1!" passes,
     * while "Passw0rd" fails because it lacks one of the listed symbols.
     */
    private boolean checkForm() {

        // Rules, all required: at least 8 characters after trimming, an uppercase letter, a digit,
        // one of ! ? - # @, and a confirmation that matches exactly, letter case included.
        if(txtPassword.getText().toString().trim().length() < 8){
            return false;
        }else{
            //must contain at least one uppercase letter
            if(!txtPassword.getText().toString().matches(".*[A-Z]+.*")){
                return false;
            }else{
                //must contain at least one number 0-9
                if(!txtPassword.getText().toString().matches(".*[0-9]+.*")){
                    return false;
                }else{ if(!txtPassword.getText().toString().matches(".*[!?\\-#@]+.*")){
                    return false;
                }
                else
                {
                    if(!txtPassword.getText().toString().equals(txtConfirmPassword.getText().toString()))
                    {
                        return false;
                    }
                }
                }
            }
        }

        return true;
    }

    @Override
    public void customUserDelegate(JSONObject risp, int requestTag) {
        relProgress.setVisibility(View.GONE);

        // Only tag 20 opens the confirmation dialog; other tags just hide the overlay. Setting the
        // dialog delegate first routes its button to customAlertAction.
        if(requestTag == 20){
            try {
                customDialog.delegate = this;
                customDialog.showDialogWithConfirmButton(this, getResources().getString((R.string.password_edit)),getResources().getString((R.string.password_edit_confirm)), this.getString(R.string.close), false, this.getResources().getColor(R.color.help_view));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void customUserDelegateError(CustomError error) {
        relProgress.setVisibility(View.GONE);
        String errore = "";
        // Any exception while building or showing the message is caught, and then no dialog is
        // shown.
        try {
            for (int x = 0; x<=error.error.size()-1; x++) {
                errore = errore + error.error.get(x).message;
            }
            String alert = "";
            // Error and alert messages are joined with no separator. Only the "&agrave;" entity is
            // turned back into "à".
            if(error.alert.size()>0) {
                for (int x = 0; x <= error.alert.size() - 1; x++) {
                    alert = alert + error.alert.get(x).message;
                }
            }
            customDialog.showDialog(this, getResources().getString(R.string.errore),errore.replace("&agrave;","à") + " " + alert.replace("&agrave;","à"));


        } catch (Exception e) {
            e.getMessage();
        }

    }

    @Override
    public void customAlertAction(String type) {

        user.performLogout(instance);
        Intent main = new Intent(this, Login.class);
        main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(main);
        finish();

    }



}
