/*
 * Shows one feedback entry passed in through intent extras and, where allowed, lets the user send
 * a star rating with a note. onCreate makes this activity the UserController singleton's delegate,
 * applies the stored language, inflates the layout and fills it from the extras through
 * InizializeControl and CompileMask. confirmFeedback checks the note and calls tryInsertVipRating.
 * The reply comes back through customUserDelegate or customUserDelegateError, and confirming the
 * success dialog leads to customAlertAction, which restarts vip_desk as a new task.
 */
package it.brimeto.brimeto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

public class FeedBack extends Activity implements CustomUserDelegate, CustomAlertDelegate {

    RatingBar ratingBar;
    RelativeLayout relSlider;
    Button btnConfirmRate;
    /**
     * Application context taken from GlobalContext, used for the stored-language lookup and passed
     * to the rating request.
     */
    Context instance;
    User_Menu menu;
    EditText note;
    /**
     * One dialog instance is reused for every message on this screen, and its delegate is set only
     * when the success dialog is shown.
     */
    CustomAlertDialog customDialog = new CustomAlertDialog();

    /**
     * id, grading and review come from the "id", "rate" and "opinion" extras in CompileMask, and
     * id is sent back with the rating.
     */
    String id;
    String grading;
    String review;

    UserController     user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.header_bg));

        instance = GlobalContext.getInstance().getContext();


        user          = UserController.getInstance();
        // delegate is a single field on a shared controller, so replies go to whichever activity
        // assigned it last, and it is set here before any request is made.
        user.delegate = this;


        // Runs before setContentView so the inflated layout resolves its strings with the stored
        // locale.
        loadLanguage();
        setContentView(R.layout.feedback);
        InizializeControl();


        note.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after){

            }


            public void onTextChanged(CharSequence s, int start, int before, int count) {
               // count is the number of characters just inserted, so deleting text leaves the
               // background from checkForm in place and only typing resets it.
               if(count>0 ){
                   note.setBackgroundColor(Color.parseColor("#e9e8e8"));

               }

            }

            public void afterTextChanged(Editable s) {
            }


        });


    }

    public void confirmFeedback(View self){
        if(checkForm()){
            // The rating is rounded to a whole number before sending, so 3.5 stars goes out as
            // "4". A false result means the request was not sent.
            boolean sended = user.tryInsertVipRating(instance, note.getText().toString().trim(), String.valueOf(Math.round(ratingBar.getRating())), id, this);

            if(!sended)
                customDialog.showDialog(this, getString(R.string.connection_failed), getString(R.string.operation_delayed));

        }

    }

    /**
     * Compares the untrimmed text, so only a fully empty note fails and gets the alternate
     * background.
     */
    public boolean checkForm(){

        boolean check = true;

        if((note.getText().toString().equals(""))){
            note.setBackgroundColor(Color.parseColor("#99C00000"));
            check=false;
        }

        return check;
    }


    public void loadLanguage(){
        // The language code is read from shared preferences under "default_lang" and written into
        // the base context's resources.
        Locale locale   = new Locale(Utils.CaricaShared("default_lang", instance));
        Configuration config = getBaseContext().getResources().getConfiguration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }
    public void InizializeControl() {
        relSlider =  findViewById(R.id.relSlideWrap);
        // A translation of 0 is the closed-menu position that onBackPressed tests against.
        relSlider.setTranslationX(0);
        menu        =  findViewById(R.id.menuView);
        note = (EditText) findViewById(R.id.note);


        ratingBar = (RatingBar)findViewById(R.id.ratingBar);
        LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
        // Layer 2 of a RatingBar's progress drawable is the filled-star layer, so only the
        // selected stars are tinted.
        stars.getDrawable(2).setColorFilter(getResources().getColor(R.color.bluSfondo), PorterDuff.Mode.SRC_ATOP);

        btnConfirmRate = (Button) findViewById(R.id.btnConfirmRate);


        // Must run after note, ratingBar and btnConfirmRate are found, since CompileMask writes
        // into all three.
        CompileMask();
    }

    public void CompileMask() {


        final Bundle extras = getIntent().getExtras();
        if(extras!=null){
            id          = extras.getString("id");
            grading     = extras.getString("rate");
            // The opinion is upper-cased before it is shown, and the same value decides below
            // whether the note stays editable.
            review      = extras.getString("opinion").toUpperCase();

            note.setText(review);

            boolean ratingEditable = true;
            boolean noteEditable   = true;

            note.setClickable(true);
            note.setFocusableInTouchMode(true);

        // hide button and set value rating if exists
            if(!grading.equals("")){
                // An existing rate such as "4" is shown as 4.0 stars and the bar is locked, with
                // the confirm button and title hidden.
                ratingBar.setRating(Float.parseFloat(grading));
                ratingBar.setEnabled(false);
                ratingBar.setClickable(false);

                btnConfirmRate.setVisibility(View.GONE);

                ((TextView) findViewById(R.id.title)).setVisibility(View.GONE);


                ratingEditable = false;

            }else{
                ratingBar.setRating(0f);
            }

        // make text not editable
            if(!review.equals("")){
                // A non-empty review makes the note read-only by removing both click and focus.
                note.setClickable(false);
                note.setFocusable(false);
                note.setFocusableInTouchMode(false);

                noteEditable = false;

            }

        // if you just rated avoid to review and viceversa
            if(!noteEditable && !ratingEditable){
                // Reached only when both the rating and the note are already filled, and the
                // button is then disabled as well as hidden.
                btnConfirmRate.setClickable(false);
                btnConfirmRate.setEnabled(false);

            }

        }else{
            // Without extras there is nothing to show, so the task, this activity included, is
            // cleared and the user goes back to vip_desk.
            Intent vipDesk = new Intent(this, vip_desk.class);
            vipDesk.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(vipDesk);
        }

    }

    @Override
    public void customUserDelegate(JSONObject json, int tag) {
        // Setting the delegate makes the dialog's confirmation call customAlertAction, which
        // returns to vip_desk.
        customDialog.delegate = this;
        customDialog.showDialogWithConfirmButtonIntent(this, getString(R.string.dialog_attenzione), getString(R.string.feedback_mex), getString(R.string.cancel), false, R.color.header_bg, this, vip_desk.class);
    }

    @Override
    public void customUserDelegateError(CustomError er) {
        String messages = "";

        for(int x=0; x<=er.error.size()-1; x++){
           // Messages are joined with no separator, so "A" and "B" are shown as "AB".
           messages += er.error.get(x).message;
        }

        customDialog.showDialog(this, getString(R.string.dialog_attenzione), messages);
    }



    /**@MENU_SLIDER**/
    public void showHideMenu(View self){

        Utils.showHideMenu(this, relSlider, menu);

    }

    @Override
    public void onBackPressed() {
        // A positive translation means the side menu is open, so back closes it before leaving the
        // screen.
        if(relSlider.getTranslationX() > 0){
            showHideMenu(null);
        }else{
            super.onBackPressed();
        }
    }
    /**@ENDMENU_SLIDER**/

    @Override
    public void customAlertAction(String action) {
        // Clears the task, this activity included, and starts vip_desk as the only screen.
        Intent vipDesk = new Intent(this, vip_desk.class);
        vipDesk.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(vipDesk);
    }
}
