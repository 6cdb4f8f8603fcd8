/*
 * Runs a two-step sign-up screen. In step one, name, surname and email are checked against the
 * server's field list and sent with user.tryJoin. The success callback (tag 7) slides to step two,
 * saves the returned card id and password, logs in, and sets RETURN_OCR to "1". Step two collects
 * personal and document data, validates it with checkForm and sends it with tryEditProfile; tag 9
 * then opens ViewCardProfile. Camera or gallery OCR can fill the document fields from an MRZ. The
 * static fields are shared with the static compileAutoByList.
 */
package it.brimeto.brimeto;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import it.brimeto.brimeto.mrz.MrzParser;
import it.brimeto.brimeto.mrz.MrzRecord;
import it.brimeto.brimeto.ocr.CaptureActivity;
import it.brimeto.brimeto.ocr_from_gallery.GetOCRFromGallery;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives UserController results through customUserDelegate and customUserDelegateError, and
 * CustomAlertDialog button presses through customAlertAction.
 */
public class Join extends AppCompatActivity implements CustomUserDelegate,CustomAlertDelegate {

    /**
     * The application context from GlobalContext. It is used for shared preferences, adapters,
     * system services and the activities started from compileData.
     */
    static Context instance;
    private float x1, x2;
    static final int MIN_DISTANCE = 150;
    LinearLayout secondJoin,firstViewJoin,secondViewJoin;
    /**
     * The screen size in pixels is read once in InitializeControl. widthSecondJoin stays 0 until
     * the second view's first layout pass, and both values set the slide distances in the tag 7
     * callback.
     */
    int width, height,widthSecondJoin;
    TextView titoloAutocomplete;
    ListView listSuggest;
    Calendar myCalendar = Calendar.getInstance();
    static EditText birth;
    EditText editExpire, edtName, edtSurname, edtEmail, edtAddress, edtCity, edtCityBirth, edtPhone, edtDoc,edtnameSecondView,edtsurnameSecondView;
    static AutoCompleteTextView autoCountries, autoDoCountry;
    AutoCompleteTextView autoBirth, autoPrefix;
    RadioGroup radioDocType,rdPage,radioGender;
    CustomAlertDialog customDialog = new CustomAlertDialog();
    /**
     * Holds the label of the checked document-type radio button. It stays empty until one is
     * checked and is sent unchanged.
     */
    String doctype = "";
    /**
     * Holds the expiry as dd/MM/yyyy for the server, apart from the month-name text shown in
     * editExpire.
     */
    String expire = "";
    UserController user;
    User_Menu menu;
    RelativeLayout relProgress;
    /**
     * Chooses what customAlertAction does: false sends the profile, true restarts at Login. Only
     * onBackPressed sets it to true.
     */
    boolean exit = false;
    Button closeSuggestView,confirm;
    /**
     * arrayAppoggio holds "<code> <desc>" country entries from loadCountries. arrPrefix holds
     * "<dial_code> <name>" entries. arrayError and arraySuggested are rebuilt on each check.
     */
    ArrayList<String> arrPrefix, arrayError, arraySuggested,arrayAppoggio = new ArrayList<>();
    ImageButton getOcr;
    static View viewSuggest;
    RelativeLayout relSlider;
    ScrollView scrollMain;
    public static final String EXTRA_MESSAGE = " it.brimeto.brimeto";
    public static final String EXTRA_OCR_RETURN = "ocr";
    Button btnContinueJoin,btnAutoCountry;
    /**
     * The chosen country names and codes, and the birth date as dd/MM/yyyy. compileAutoByList,
     * compileData and the date picker write them; sendProfile reads them.
     */
    static String country = "", country_code = "", doc_country = "", doc_country_code = "",birthValue = "";
    JSONArray arrayCountries;
    /**
     * "2" while on step one and "1" after a successful join. compileData and nextStep both branch
     * on it.
     */
    String RETURN_OCR ="2";
    static EditText autoSuggest;
    /**
     * usedtag is the tag of the view that opened the country search. gender starts as "M" and
     * afterwards holds the label text of the checked gender button.
     */
    static String usedtag,gender = "M";
    RadioButton rd1,rd2;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // instance and the delegate are set before loadLanguage, which reads the language
        // preference through instance. The locale must be applied before setContentView so the
        // layout inflates with it.
        instance = GlobalContext.getInstance().getContext();
        user = UserController.getInstance();
        // UserController is a singleton, so its answers go to whichever screen last set itself as
        // the delegate.
        user.delegate = this;
        loadLanguage();
        setContentView(R.layout.join);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getWindow().setStatusBarColor(ContextCompat.getColor(this,R.color.bg_grey));
        // Every view field is assigned here, so the listeners below can only be attached after
        // this call.
        InitializeControl();
    radioGender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // findViewById is resolved against this activity, and the checked button's label
            // becomes the gender value.
            RadioButton rdbtn = findViewById(checkedId);
gender = rdbtn.getText().toString();
        }
    });
        radioDocType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rdbtn = findViewById(checkedId);
                doctype = rdbtn.getText().toString();
            }
        });
        // On each edit, the search list is rebuilt from arrayAppoggio filtered by the typed text.
        // The step is skipped while no countries are loaded, but the title is reset either way.
        autoSuggest.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (arrayAppoggio.size()>0){
                    ArrayList<String> countries = Utils.searchByFilterSuggest(autoSuggest.getText().toString(),arrayAppoggio );
                    listSuggest.setAdapter(new adapter_suggested_profile(Join.this,instance,countries, 2));
                }
                titoloAutocomplete.setText(Join.this.getResources().getString(R.string.select_autocomplete_country));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Detects the soft keyboard from the visible frame. With a root height of 2000 and
        // r.bottom of 1200, the 800-pixel gap exceeds 300 (15%), so both action buttons are
        // hidden.
        relSlider.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                relSlider.getWindowVisibleDisplayFrame(r);
                int screenHeight = relSlider.getRootView().getHeight();
                int keypadHeight = screenHeight - r.bottom;
                if (keypadHeight > screenHeight * 0.15) {
                    btnContinueJoin.setVisibility(View.GONE);
                    confirm.setVisibility(View.GONE);
                }
                else {
                    // With the keyboard closed, the buttons reappear after one 100 ms tick. Every
                    // layout pass in that state starts a new timer.
                    new CountDownTimer(100, 100) {
                        public void onTick(long millisUntilFinished) {
                        }
                        public void onFinish() {
                            btnContinueJoin.setVisibility(View.VISIBLE);
                            confirm.setVisibility(View.VISIBLE);
                        }
                    }.start();
                }
            }
        });
        // Adding characters restores the normal border that checkForm or checkStepOne may have
        // turned red. Deleting text (count 0) leaves the border as it is.
        edtEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count>0){
                    edtEmail.setBackground(getResources().getDrawable(R.drawable.border_message_alpha));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        edtName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count>0){
                    edtName.setBackground(getResources().getDrawable(R.drawable.border_message_alpha));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        edtSurname.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count>0){
                    edtSurname.setBackground(getResources().getDrawable(R.drawable.border_message_alpha));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        edtDoc.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count>0){
                    edtDoc.setBackground(getResources().getDrawable(R.drawable.border_message_alpha));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        editExpire.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count>0){
                    editExpire.setBackground(getResources().getDrawable(R.drawable.border_message_alpha));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        autoCountries.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count>0){
                    autoCountries.setBackground(getResources().getDrawable(R.drawable.border_message_alpha));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // birth is also filled by the date picker and by compileData, and those setText calls fire
        // this watcher too.
        birth.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count>0){
                    birth.setBackground(getResources().getDrawable(R.drawable.border_message_alpha));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        autoDoCountry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count>0){
                    autoDoCountry.setBackground(getResources().getDrawable(R.drawable.border_message_alpha));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }
    /**
     * Opening or closing the side menu is handed to Utils together with the slider and the menu
     * view.
     */
    public void showHideMenu(View v){
        Utils.showHideMenu(this,relSlider,menu);
    }

    public void InitializeControl() {
        relSlider = (RelativeLayout) findViewById(R.id.relSlideWrap);
        relSlider.setTranslationX(0);
        menu = (User_Menu) findViewById(R.id.menuView);
        // secondJoin and secondViewJoin are looked up by the same id, so both fields refer to one
        // view.
        secondJoin = (LinearLayout) findViewById(R.id.seocondViewJoin);
        birth = (EditText) findViewById(R.id.editDocBirth);
        editExpire = (EditText) findViewById(R.id.editDocExpire);
        edtName = (EditText) findViewById(R.id.editName);
        edtSurname = (EditText) findViewById(R.id.editSurname);
        edtEmail = (EditText) findViewById(R.id.editEmail);
        edtAddress = (EditText) findViewById(R.id.editAddress);
        edtCity = (EditText) findViewById(R.id.editCity);
        edtCityBirth = (EditText) findViewById(R.id.editCityBirth);
        edtPhone = (EditText) findViewById(R.id.editPhonenumber);
        edtDoc = (EditText) findViewById(R.id.editDoc);
        edtnameSecondView = (EditText) findViewById(R.id.txtName);
        edtsurnameSecondView = (EditText) findViewById(R.id.txtSurname);
        radioDocType = (RadioGroup) findViewById(R.id.rdDocType);
        radioGender = (RadioGroup) findViewById(R.id.rdGender);
        autoCountries = (AutoCompleteTextView) findViewById(R.id.editNationality);
        autoBirth = (AutoCompleteTextView) findViewById(R.id.autoEditCountryBirth);
        autoDoCountry = (AutoCompleteTextView) findViewById(R.id.editDocumentCountry);
        autoPrefix = (AutoCompleteTextView) findViewById(R.id.autoPrefix);
        getOcr = (ImageButton) findViewById(R.id.getOcr);
        viewSuggest = findViewById(R.id.viewAutocomplete);
        listSuggest = (ListView) findViewById(R.id.listSuggest);
        closeSuggestView = (Button) findViewById(R.id.closeAutoSearch);
        autoSuggest = (EditText) findViewById(R.id.autoSuggest);
        btnAutoCountry = (Button) findViewById(R.id.btnAutoCountry);
        firstViewJoin = (LinearLayout) findViewById(R.id.firstView);
        secondViewJoin = (LinearLayout) findViewById(R.id.seocondViewJoin);
        scrollMain = (ScrollView) findViewById(R.id.scrollMain);
        relProgress = (RelativeLayout) findViewById(R.id.relProgress);
        relProgress.setAlpha(0.7F);
        btnContinueJoin = (Button) findViewById(R.id.btnContinueJoin);
        confirm = (Button) findViewById(R.id.confirm);
        rdPage = (RadioGroup) findViewById(R.id.rdPage);
        rd1 = (RadioButton) findViewById(R.id.rd1Page);
        rd2 = (RadioButton) findViewById(R.id.rd2Page);
        // The page indicator starts on step one; the tag 7 callback checks rd2 instead.
        rd1.setChecked(true);
        titoloAutocomplete = (TextView) findViewById(R.id.titleAutocomplete);
        ((RelativeLayout) menu.findViewById(R.id.relAcc)).
                setBackground(getResources().getDrawable(R.drawable.focus_on_button_yellow));
        Animation fadein = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        fadein.setDuration(600);
        fadein.start();
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
         width = size.x;
         height = size.y;
        // The listener removes itself on the first layout pass, so the second view's width is
        // measured only once.
        secondViewJoin.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                secondViewJoin.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                widthSecondJoin =  secondViewJoin.getWidth();
            }
        });
        // The country lists are built first. The required-field request then answers through
        // customUserDelegate with tag 13, which fills the CUSTOMER_FIELD_JOIN list that both check
        // methods read.
        loadCountries();
        user.tryReadRequiredFieldsJoin(instance,this);
    }

    /**
     * Applies the language code saved under "default_lang" to the resources' configuration. This
     * changes the strings loaded from resources, not the JVM default locale.
     */
    public void loadLanguage(){
        Locale myLocale = new Locale(Utils.CaricaShared("default_lang",instance));
        Resources res = this.getBaseContext().getResources();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, res.getDisplayMetrics());
    }
    /**
     * Sends only when checkForm passes. If any suggested field is empty, the user sees a dialog
     * listing those field names, and the profile is sent only when the dialog reports back through
     * customAlertAction with exit false.
     */
    public void confirmJoin(View view){
        if (checkForm()){
            if (arraySuggested.size()>0){
                String message = getString(R.string.suggested_edit);
                for(String s : arraySuggested)
                {
                    // With two suggested fields, the message is the suggested_edit text followed
                    // by "City\nAddress\n".
                    message += s + "\n";
                }
                customDialog.delegate = this;
                customDialog.showDialogWithConfirmButtonJoin(this,getString(R.string.menu_account),message,getString(R.string.suggested_mex_not_now),true,getString(R.string.suggested_mex_add_now),R.color.bluSfondo);
            }
            else {
                relProgress.setVisibility(View.VISIBLE);
                sendProfile();
                // Kept false so that a later dialog action sends the profile instead of going to
                // Login.
                exit = false;
            }
        }
    }
    // The country of birth is an entry of its list, "<code> <name>", or a name typed in full; the
    // prefix is sent as its dial-code digits, without "+".
    private void sendProfile() {
        String birthCountry = autoBirth.getText().toString().trim();
        // If the lookup by the whole text returns "", the part after the first space is kept. For
        // example, "IT Italia" becomes "Italia", whose code is then looked up again for the
        // request. Text with no space is kept whole, because indexOf gives -1 and the substring
        // starts at 0.
        if (Utils.GetCodeFromCountry(Utils.countries, birthCountry).equals(""))
            birthCountry = birthCountry.substring(birthCountry.indexOf(" ") + 1);
        // The password comes from "login_password", saved in the tag 7 callback. For the prefix,
        // "+39 Italy" gives "+39" and then "39". A field left at its starting "+" sends an empty
        // prefix.
        user.tryEditProfile(instance, edtName.getText().toString().trim(), edtSurname.getText().toString().trim(), edtEmail.getText().toString().trim(), Utils.CaricaShared("login_password", instance), gender, edtAddress.getText().toString().trim(), edtCity.getText().toString().trim(),country, country_code, doctype, edtDoc.getText().toString().trim(),expire, doc_country, doc_country_code,birthValue,edtCityBirth.getText().toString().trim(),birthCountry,Utils.GetCodeFromCountry(Utils.countries, birthCountry),edtPhone.getText().toString().trim(),autoPrefix.getText().toString().split(" ")[0].replace("+", ""),this);
    }
    /**
     * The clicked view's tag decides which field compileAutoByList fills. The panel opens with the
     * full, unfiltered country list.
     */
    public void openSearch(View view){
        usedtag = view.getTag().toString();
        viewSuggest.setVisibility(View.VISIBLE);
        listSuggest.setAdapter(new adapter_suggested_profile(Join.this,instance,arrayAppoggio, 2));
        titoloAutocomplete.setText(this.getResources().getString(R.string.select_autocomplete_country));
    }
    public void closeSearch(View view){
        viewSuggest.setVisibility(View.GONE);
    }
    /**
     * Only hides the panel; no text is copied to any field.
     */
    public void confirmChooseByList(View view){
        viewSuggest.setVisibility(View.GONE);
    }
    /**
     * Expects entries of the form "<code> <name>". For "nationality", "IT Italia" sets the field
     * and country to "Italia" and country_code to "IT". For "issuing", the name is kept and its
     * code is looked up from Utils.countries. Any other tag changes no field but still closes the
     * panel.
     */
    public static void compileAutoByList(String text){
        switch (usedtag){
            case "nationality":
                // Only the bare name is put into the field, which is the form checkForm accepts as
                // a known country.
                autoCountries.setText(text.substring(text.indexOf(" ") + 1, text.length()));
                country = text.substring(text.indexOf(" ") + 1, text.length());
                country_code = text.substring(0,text.indexOf(" "));
                // Focus moves on to the next field to fill: date of birth after nationality,
                // nationality after issuing country.
                birth.requestFocus();
                break;
            case "issuing":
                autoDoCountry.setText(text.substring(text.indexOf(" ") + 1, text.length()));
                doc_country = text.substring(text.indexOf(" ") + 1, text.length());
                doc_country_code = Utils.GetCodeFromCountry(Utils. countries, doc_country);
                autoCountries.requestFocus();
                break;
        }
// Clearing the search text fires its TextWatcher again, so the list is rebuilt for the next
// search.
autoSuggest.setText("");
        // The keyboard is hidden using the panel's window token before the panel is made
        // invisible.
        InputMethodManager imm = (InputMethodManager)instance.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(viewSuggest.getWindowToken(), 0);
        viewSuggest.setVisibility(View.GONE);
    }
    public void RegisterManuallyAndShowSecondView(View view){
        // The progress overlay is shown before the network check and hidden again when the
        // connection is missing.
        if (checkStepOne()){
            relProgress.setVisibility(View.VISIBLE);
            if (Utils.isNetworkAvailable(instance)) {
                // Only name, surname and email are sent; every other argument is empty. The answer
                // arrives as tag 7 in customUserDelegate or in customUserDelegateError, and both
                // hide the progress overlay.
                user.tryJoin(instance,edtName.getText().toString().trim(),edtSurname.getText().toString().trim(), edtEmail.getText().toString().trim(), "","", "", "", "", "", "","" ,"","", "", "","", "", "", "",this);
                exit = false;
            } else {
                relProgress.setVisibility(View.GONE);
                Toast.makeText(instance, getString(R.string.connection_failed), Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * With no birth date yet, the picker opens at myCalendar, which is today or the last date
     * picked in either picker. Otherwise birthValue is parsed and its 1-based month converted:
     * "05/03/1990" opens on March 5, 1990 with month index 2.
     */
    public void getBirth(View v) {
        if (birthValue == null || (birthValue != null && birthValue.equals(""))) {
            new DatePickerDialog(this, dateBirth, myCalendar
                    .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                    myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            return;
        }
        Date date =  Utils.getDateFormat(birthValue);
        String day = (String) DateFormat.format("dd",date);
        String monthString  = (String) DateFormat.format("MM",  date);
        String year = (String) DateFormat.format("yyyy", date);
        new DatePickerDialog(this, dateBirth, Integer.parseInt(year), Integer.parseInt(monthString)-1,  Integer.parseInt(day)).show();
    }
    /**
     * Shows the date with a three-letter month and keeps the numeric form for the server. For
     * example, 5 March 1990 (monthOfYear 2) displays as "05/MAR/1990" and is stored as
     * "05/03/1990". The month name comes from DateFormatSymbols for the JVM default locale.
     */
    DatePickerDialog.OnDateSetListener dateBirth = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // myCalendar is shared with the expiry picker, so an empty picker later opens at this
            // date.
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            String monthName = new DateFormatSymbols().getMonths()[monthOfYear];
            birth.setText(String.format("%02d", dayOfMonth) + "/" + monthName.substring(0, 3).toUpperCase() + "/" + year);
            birthValue =  String.format("%02d", dayOfMonth) + "/" + String.format("%02d", monthOfYear + 1) + "/" + year;
        }
    };
    /**
     * Works like getBirth, but reads and writes expire and reports back through docExp.
     */
    public void getExpire(View v) {
        if (expire == null || (expire != null && expire.equals(""))) {
            new DatePickerDialog(this, docExp, myCalendar
                    .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                    myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            return;
        }
        Date date =  Utils.getDateFormat(expire);
        String day = (String) DateFormat.format("dd",date);
        String monthString  = (String) DateFormat.format("MM",  date);
        String year = (String) DateFormat.format("yyyy", date);
        new DatePickerDialog(this, docExp, Integer.parseInt(year), Integer.parseInt(monthString)-1, Integer.parseInt(day)).show();
    }

    /**
     * Uses the same display and stored formats as dateBirth, writing editExpire and expire.
     */
    DatePickerDialog.OnDateSetListener docExp = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            String monthName = new DateFormatSymbols().getMonths()[monthOfYear];
            editExpire.setText(String.format("%02d", dayOfMonth) + "/" + monthName.substring(0, 3).toUpperCase() + "/" + year);
            expire = String.format("%02d", dayOfMonth) + "/" + String.format("%02d", monthOfYear + 1) + "/" + year;
        }
    };


    /**
     * Builds one "<code> <desc>" adapter from Utils.countries and shares it among three fields.
     * Threshold 1 makes suggestions appear after the first typed character. Picking a suggestion
     * puts the full "<code> <desc>" text in the field.
     */
    public void loadCountries() {
        try {
            if (Utils.countries !=null){
                arrayCountries = Utils. countries;
                arrayAppoggio = new ArrayList<>();
                if (arrayCountries.length() > 0) {
                    for (int i = 0; i < arrayCountries.length(); i++) {
                        // Each country entry must have "code" and "desc"; a missing key throws
                        // JSONException and ends the whole method.
                        arrayAppoggio.add(arrayCountries.getJSONObject(i).getString("code") + " " + arrayCountries.getJSONObject(i).getString("desc"));
                    }
                }
                ArrayAdapter NationalityAdapter = new ArrayAdapter(instance, android.R.layout.simple_spinner_item, arrayAppoggio);
                autoCountries.setThreshold(1);
                autoCountries.setAdapter(NationalityAdapter);
                autoBirth.setThreshold(1);
                autoBirth.setAdapter(NationalityAdapter);
                autoDoCountry.setThreshold(1);
                autoDoCountry.setAdapter(NationalityAdapter);
            }
            JSONArray obj = null;
            // The dial-code list is read from an asset even when Utils.countries is null. A
            // JSONException from either part leaves a list that was not yet built as it was
            // (arrayAppoggio empty, arrPrefix null).
            obj = new JSONArray(Utils.readJSONFromAsset(instance));
            arrPrefix = new ArrayList<>();
            for (int i = 0; i < obj.length(); i++) {
                arrPrefix.add(obj.getJSONObject(i).getString("dial_code") + " " + obj.getJSONObject(i).getString("name"));
            }
            ArrayAdapter PrefixAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, arrPrefix);
            autoPrefix.setThreshold(1);
            autoPrefix.setAdapter(PrefixAdapter);
            // The prefix field starts as "+", which sendProfile turns into an empty prefix if left
            // unchanged.
            autoPrefix.setText("+");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the server field list, where each entry has "campo" (the field key) and "obbligo". An
     * entry with "R" and empty text turns the field red and fails the check. An entry with "S" and
     * empty text only adds the field name to arraySuggested. Unknown keys leave campo null, and
     * instanceof is false for null, so those entries are skipped.
     */
    public boolean checkForm() {
        boolean check = true;
        arraySuggested = new ArrayList<>();
        arrayError = new ArrayList<>();
        JSONArray list = null;
        try {
            list = user.CUSTOMER_FIELD_JOIN;
            for (int i = 0; i < list.length(); i++) {
                // campo and nomecampo are reset on each pass so that one entry's view never
                // carries over to the next.
                Object campo = null;
                String nomecampo = "";
                boolean isSpinner = false;
                if (list.getJSONObject(i).getString("campo").equals("city")) {
                    campo = edtCity;
                    nomecampo = getString(R.string.city);
                }
                if (list.getJSONObject(i).getString("campo").equals("country")) {
                    campo = autoCountries;
                    nomecampo = getString(R.string.country);
                    isSpinner = true;
                }
                if (list.getJSONObject(i).getString("campo").equals("date_birth")) {
                    campo = birth;
                    nomecampo = getString(R.string.date_birth);
                }
                if (list.getJSONObject(i).getString("campo").equals("address")) {
                    campo = edtAddress;
                    nomecampo = getString(R.string.address);
                }
                if (list.getJSONObject(i).getString("campo").equals("passport")) {
                    campo = edtDoc;
                    nomecampo = getString(R.string.passport);
                }
                if (list.getJSONObject(i).getString("campo").equals("phone_number")) {
                    campo = edtPhone;
                    nomecampo = getString(R.string.phone_number);
                }
                if (list.getJSONObject(i).getString("campo").equals("city_birth")) {
                    campo = edtCityBirth;
                    nomecampo = getString(R.string.city_birth);
                }
                if (list.getJSONObject(i).getString("campo").equals("doc_exp")) {
                    campo = editExpire;
                    nomecampo = getString(R.string.doc_exp);
                }
                if (list.getJSONObject(i).getString("campo").equals("doc_country")) {
                    campo = autoDoCountry;
                    nomecampo = getString(R.string.doc_country);
                    isSpinner = true;
                }
                if (list.getJSONObject(i).getString("campo").equals("country_birth")) {
                        campo = autoBirth;
                        nomecampo = getString(R.string.country_birth);
                        isSpinner = true;

                }
                // Only the three country fields get this check. Non-empty text must equal some
                // "desc" exactly, so "Italia" passes while "IT Italia" is marked red and reported.
                if (isSpinner) {
                        String textSpinner = "";
                        // AutoCompleteTextView extends EditText, so the text of the country fields
                        // is always read here.
                        if (campo instanceof EditText) {
                            textSpinner = ((EditText) campo).getText().toString();
                        }
                        boolean checkSpinner = false;
                        if (!textSpinner.equals("")) {
                            for (int y = 0; y <= arrayCountries.length() - 1; y++) {
                                if (arrayCountries.getJSONObject(y).getString("desc").equals(textSpinner)) {
                                    checkSpinner = true;
                                    break;
                                }
                            }
                            if (!checkSpinner) {
                                ((AutoCompleteTextView) campo).setBackground(getResources().getDrawable(R.drawable.border_message_red));
                                arrayError.add(getResources().getString(R.string.codice_failed_country));
                                check = false;
                            }
                        }
                    }
                if (list.getJSONObject(i).getString("obbligo").equals("R") && (campo instanceof EditText && ((EditText) campo).getText().toString().equals(""))) {
                    ((EditText) campo).setBackground(getResources().getDrawable(R.drawable.border_message_red));
                    ((EditText) campo).setAlpha(0.6f);
                    check = false;
                }
                if (list.getJSONObject(i).getString("obbligo").equals("S") && (campo instanceof EditText && ((EditText) campo).getText().toString().equals(""))) {
                    arraySuggested.add(nomecampo);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only country-name failures go into arrayError. A required field that is empty shows only
        // a red border, with no dialog.
        String errors ="";
        if (arrayError.size()> 0){
            for(String error : arrayError)
            {
                errors += error + "\n";
            }
            customDialog.showDialog(this, getResources().getString(R.string.dialog_attenzione), errors);
        }
        return check;
    }
    /**
     * Uses the same R/S rules as checkForm, applied only to email, surname and name, with no
     * country check. A false result only leaves the empty required fields red.
     */
    public boolean checkStepOne() {
        boolean check = true;
        arraySuggested = new ArrayList<>();
        arrayError = new ArrayList<>();
        JSONArray list = null;
        try {
            list = user.CUSTOMER_FIELD_JOIN;
            for (int i = 0; i < list.length(); i++) {
                Object campo = null;
                String nomecampo = "";
                if (list.getJSONObject(i).getString("campo").equals("email")) {
                    campo = edtEmail;
                    nomecampo = getString(R.string.email);
                }
                if (list.getJSONObject(i).getString("campo").equals("surname")) {
                    campo = edtSurname;
                    nomecampo = getString(R.string.surname);
                }
                if (list.getJSONObject(i).getString("campo").equals("name")) {
                    campo = edtName;
                    nomecampo = getString(R.string.name);
                }
                if (list.getJSONObject(i).getString("obbligo").equals("R") && (campo instanceof EditText && ((EditText) campo).getText().toString().equals(""))) {
                    ((EditText) campo).setBackground(getResources().getDrawable(R.drawable.border_message_red));
                    ((EditText) campo).setAlpha(0.6f);
                    check = false;
                }
                if (list.getJSONObject(i).getString("obbligo").equals("S") && (campo instanceof EditText && ((EditText) campo).getText().toString().equals(""))) {
                    arraySuggested.add(nomecampo);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String errors ="";
        if (arrayError.size()> 0){
            for(String error : arrayError)
            {
                errors += error + "\n";
            }
            customDialog.showDialog(this, getResources().getString(R.string.dialog_attenzione), errors);
        }
        return check;
    }
    @Override
    public void customUserDelegate(JSONObject data, int requestTag) {
        try {
            // Tag 13 answers the required-field request from InitializeControl and replaces the
            // list that both check methods read.
            if (requestTag == 13) {
                user.CUSTOMER_FIELD_JOIN = data.getJSONArray("join_fields");
            }
            if (requestTag == 7) {
                relProgress.setVisibility(View.GONE);
                secondViewJoin.setVisibility(View.VISIBLE);
                // Slides both views together for 1000 ms with deceleration. With width 1080 and
                // widthSecondJoin 1000, the first view moves to -1080 and the second to -540 - 500
                // = -1040. The halves use integer division before conversion to float.
                ObjectAnimator stepOne = ObjectAnimator.ofFloat(firstViewJoin, "translationX", -width);
                stepOne.setDuration(1000);
                stepOne.setInterpolator(new DecelerateInterpolator());
                ObjectAnimator  stepTwo =  ObjectAnimator.ofFloat(secondViewJoin, "translationX", -width/2-widthSecondJoin/2);
                stepTwo.setDuration(1000);
                stepTwo.setInterpolator(new DecelerateInterpolator());
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(stepOne,stepTwo);
                animatorSet.start();
                // From now on, OCR results fill this screen's fields instead of opening Join_ocr.
                RETURN_OCR = "1";
                edtnameSecondView.setText(edtName.getText().toString());
                edtsurnameSecondView.setText(edtSurname.getText().toString());
                // The server's reply carries the password and card id under "customer". They are
                // stored so the following login and sendProfile can use them.
                String password = data.getJSONObject("customer").getString("psw_serv_mod");
                Utils.ScriviShared("card_id", instance, data.getJSONObject("customer").getString("ecard"));
                Utils.ScriviShared("login_email", instance, edtEmail.getText().toString().trim());
                Utils.ScriviShared("login_password", instance,password);
                Utils.ScriviShared("name", instance, edtName.getText().toString());
                Utils.ScriviShared("surname", instance, edtSurname.getText().toString());
                Utils.ScriviShared("countryDoc",instance,autoDoCountry.getText().toString());
                // The login is made with the stored email and the password the server returned;
                // its answer also comes back through this delegate.
                user.trylogin(instance,this,edtEmail.getText().toString(),password);
                Utils.ScriviShared("login_remember", instance, "yes");
                rd2.setChecked(true);
            }
            // Tag 9 answers tryEditProfile. The document number and issuing country are saved
            // before the card screen opens, and Join stays below it in the back stack.
            if (requestTag == 9) {
                relProgress.setVisibility(View.GONE);
                Utils.ScriviShared("passport",instance,edtDoc.getText().toString());
                Utils.ScriviShared("countryDoc",instance,autoDoCountry.getText().toString());
                startActivity(new Intent(this,ViewCardProfile.class));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void customUserDelegateError(CustomError error) {
        try {
            // The overlay is hidden first, so it goes away whether or not building the message
            // throws.
            relProgress.setVisibility(View.GONE);
            String err = "";
            String alert = "";
            // All error messages are joined with no separator, then the alerts follow after one
            // space. Only the "&agrave;" entity is turned into "à".
            for (int i = 0; i <= error.error.size() - 1; i++) {
                err += error.error.get(i).message;
            }
            if (error.alert.size() > 0) {
                for (int i = 0; i <= error.alert.size() - 1; i++) {
                    alert += error.alert.get(i).message;
                }
            }
            // For example, errors "A" and "B" with alert "C" produce "AB C"; with no alerts the
            // text ends in a single space.
            customDialog.showDialog(this, getResources().getString(R.string.errore), err.replace("&agrave;", "à") + " " + alert.replace("&agrave;", "à"));
        } catch (Exception e) {
            e.getMessage();
        }

    }

    public void compileData(String result) {
        // On step one the raw MRZ text is handed to Join_ocr. Because instance is an application
        // context, that start needs FLAG_ACTIVITY_NEW_TASK.
        if (RETURN_OCR == "2") {
            Intent intent = new Intent(instance, Join_ocr.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("MrzInfo", result);
            startActivity(intent);
        }else {

        // On step two the MRZ is parsed and the document fields are filled directly.
        MrzRecord rec = MrzParser.parse(result);
        secondJoin.setTranslationX(width);
        // Every digit "1" in the names becomes a lowercase "i".
        edtName.setText(rec.givenNames.replace("1","i"));
        edtSurname.setText(rec.surname.replace("1","i"));
        // The date is built as dd/MM/ plus the parsed year, passed through Utils.getYearFromValue,
        // then kept as expire. It is also reformatted with a three-letter month and upper-cased
        // for display.
        String expiry = String.format("%02d", rec.expirationDate.day) + "/" + String.format("%02d", rec.expirationDate.month) + "/" + rec.expirationDate.year;
            expiry = Utils.getYearFromValue(expiry);
        String appExpiry = Utils.getDataCustom(expiry,"dd/MM/yyyy","dd/MMM/yyyy");
        editExpire.setText(appExpiry.toUpperCase());
        expire = expiry;
        edtDoc.setText(rec.documentNumber);
        String birthDate = String.format("%02d", rec.dateOfBirth.day) + "/" + String.format("%02d", rec.dateOfBirth.month) + "/" + rec.dateOfBirth.year;
        birthDate = Utils.getYearFromValue(birthDate);
        String appBirth = Utils.getDataCustom(birthDate,"dd/MM/yyyy","dd/MMM/yyyy");
        // The birth date is displayed with the same dd/MMM/yyyy conversion but is not upper-cased.
        birth.setText(appBirth);
        birthValue = birthDate;
        String doc_co = Utils. GetCountryFromCode(Utils. countries,rec.issuingCountry.toString());
            autoDoCountry.setText(doc_co);
        doc_country = doc_co;
        // If the issuing code is not found in Utils.countries, both the name and the code stay
        // empty. An empty field passes checkForm's country check, but is still caught by the
        // required-field rule.
        doc_country_code = doc_co.equals("") ? "" :rec.issuingCountry.toString();
        String country_co = Utils. GetCountryFromCode(Utils. countries,rec.nationality.toString());
            autoCountries.setText(country_co);
        country = country_co;
            // Nationality follows the same rule: an unknown code leaves both country and
            // country_code empty.
            country_code = country_co.equals("") ? "" :rec.nationality.toString();
        }
    }

    /**
     * Lets the user choose between camera OCR and a gallery image.
     */
    public void getOcr(View view){
        showPickImageDialog();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQUEST_OCR results are used only when RESULT_OK is returned; the MRZ text arrives in
        // the "ocr" extra.
        if (requestCode == Utils.REQUEST_OCR ) {
            if (resultCode == RESULT_OK) {
                String result = data.getStringExtra(EXTRA_OCR_RETURN);
                compileData(result);
            }
        } else if  (requestCode ==  Utils.REQUEST_GALLERY) {
            // A cancelled gallery pick can return null data, so no URI is read and nothing
            // follows.
            Uri selectedImage = data ==null ? null :data.getData();// get the image from gallery
            if (selectedImage !=null) {
                nextStep(selectedImage.toString());
            }
        }
    }
    private void nextStep(String image){
        // On the second step the chosen image goes to GetOCRFromGallery and the OCR result comes
        // back through onActivityResult. Before that, the image URI and mode go to it without
        // expecting a result.
        if (RETURN_OCR == "1"){
            // The image URI travels as a string under EXTRA_MESSAGE, without the "ocr" extra.
            Intent getOcrFromGallery = new Intent(this, GetOCRFromGallery.class);
            getOcrFromGallery.putExtra(EXTRA_MESSAGE, image);
            startActivityForResult (getOcrFromGallery, Utils.REQUEST_OCR);
        }
        else {
            Intent intent = new Intent(this, GetOCRFromGallery.class);
            intent.putExtra(EXTRA_MESSAGE, image);
            // On step one RETURN_OCR is "2", so GetOCRFromGallery receives "2" in the "ocr" extra.
            intent.putExtra(EXTRA_OCR_RETURN,RETURN_OCR);
            startActivity(intent);
        }
    }
    /**
     * Shows a custom two-button layout. The camera button leads to a REQUEST_OCR result, and the
     * gallery button to a REQUEST_GALLERY result that nextStep handles.
     */
    private void showPickImageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.custom_dialog_choose, null);
        builder.setView(dialogLayout);
        TextView title = dialogLayout.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.dialog_choose_title));
        TextView text = dialogLayout.findViewById(R.id.txtDesc);
        text.setText(getResources().getString(R.string.dialog_choose_desc));
        Button cam = dialogLayout.findViewById(R.id.btnCamera);
        cam.setText(getResources().getString(R.string.dialog_choose_camera));
        Button gallery = dialogLayout.findViewById(R.id.btnGallery);
        gallery.setText(getResources().getString(R.string.dialog_choose_gallery));
        cam.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // CaptureActivity's result returns to onActivityResult under REQUEST_OCR.
                Intent intent = new Intent(Join.this, CaptureActivity.class);
                startActivityForResult (intent, Utils.REQUEST_OCR);
            }
        });
        gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Show only images, no videos or anything else
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // Always show the chooser (if there are multiple options available)
                startActivityForResult(Intent.createChooser(intent, "Select File"), Utils.REQUEST_GALLERY);
            }
        });
        builder.show();
    }

    @Override
    public void customAlertAction(String result) {
        // The reported result is not read. With exit false, as set by confirmJoin, the profile is
        // sent; otherwise Login starts on a cleared task.
        if (exit == false) {
            relProgress.setVisibility(View.VISIBLE);
            sendProfile();
        }
        else {
            Intent intent = new Intent(this, Login.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }
    @Override
    public void onBackPressed() {
        // Back first closes the side menu or the search panel; only with both closed does it set
        // exit and restart at Login with a cleared task.
        if (relSlider.getTranslationX() > 0) {
            // A slider moved right means the side menu is open, so that is closed first.
            showHideMenu(null);
        } else if (viewSuggest.getVisibility() == View.VISIBLE) {
            viewSuggest.setVisibility(View.GONE);
        } else {
            // exit is set to true before leaving, so any later alert action from customDialog also
            // leads to Login.
            customDialog.delegate = this;
            exit = true;
            Intent intent = new Intent(this, Login.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }
}
