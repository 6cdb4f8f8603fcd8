/*
 * Asks the server for a password reset for the typed user or email and shows the reply in a
 * dialog. The send button's listener ignores blank input, shows the progress overlay and calls
 * tryForgotPassword on the shared UserController, with this activity set as its delegate. Both
 * delegate callbacks hide the overlay first. A success with tag 22 shows the reply's "msg" field,
 * and an error shows all error messages followed by all alert messages.
 */
package it.brimeto.brimeto;

import android.content.Context;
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

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPassword  extends AppCompatActivity implements CustomUserDelegate  {

    TextView lblTitle;
    Button btnSend;

    /**
     * Static, so it holds the application context from GlobalContext for every instance of this
     * screen.
     */
    static Context instance;

    EditText txtUser;

    CustomAlertDialog customDialog      = new CustomAlertDialog();
    RelativeLayout relProgress;

    UserController user;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance =  GlobalContext.getInstance().getContext();

        user          = UserController.getInstance();
        user.delegate = this;

        loadLanguage();
        setContentView(R.layout.forgotpassword);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.bg_grey));

        InitializeControl();

    }

    public void loadLanguage(){
        Locale locale   = new Locale(Utils.CaricaShared("default_lang", instance));
        Configuration config = getBaseContext().getResources().getConfiguration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    private void InitializeControl() {

        lblTitle = (TextView) findViewById(R.id.loginlbl);
        txtUser  = (EditText) findViewById(R.id.editEmail );
        btnSend  = (Button) findViewById(R.id.btnLogin);
        relProgress  = (RelativeLayout) findViewById(R.id.relProgress);
        // At 0.7 alpha the screen behind the overlay stays partly visible while the request runs.
        relProgress.setAlpha(0.7f);

        btnSend.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // The input is trimmed first, so a value of only spaces sends nothing and leaves
                // the overlay hidden.
                if(txtUser.getText().toString().trim().equalsIgnoreCase(""))
                    return;

                relProgress.setVisibility(View.VISIBLE);
                user.tryForgotPassword(instance, txtUser.getText().toString().trim(), ForgotPassword.this);

            }

        });


    }

    @Override
    public void customUserDelegate(JSONObject res, int tag) {

        relProgress.setVisibility(View.GONE);

        // Only tag 22 shows a dialog. Any other tag just hides the progress overlay.
        if(tag==22) {

            try {
                String message = res.getString("msg");
                // A reply without "msg" throws JSONException, which is caught, so no dialog
                // appears.
                customDialog.showDialogWithConfirmButton(this, "", message, getResources().getString(R.string.close), false, getResources().getColor(R.color.sfondo_grey));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void customUserDelegateError(CustomError er) {

        String message ="";

        relProgress.setVisibility(View.GONE);

        try {

            for(int x=0; x<=er.error.size()-1; x++){
                message += er.error.get(x).message;
            }

            String messageAlert ="";
            // Alert texts follow the error texts after one space, so errors "X" and "Y" with alert
            // "Z" read "XY Z".
            if(er.alert.size()>0) {

                for(int z=0; z<=er.alert.size()-1; z++){
                    messageAlert += er.alert.get(z).message;
                }
            }

            // Only the "&agrave;" entity is decoded. Any other HTML entities in the messages are
            // shown as raw text.
            customDialog.showDialog(this, getResources().getString(R.string.errore), message.replace("&agrave;", "à") + " " + messageAlert.replace("&agrave;", "à"));


        }catch (Exception e) {
                // The message is read and discarded, so any failure while building the text leaves
                // the user with no dialog.
                e.getMessage();
        }

    }
}
