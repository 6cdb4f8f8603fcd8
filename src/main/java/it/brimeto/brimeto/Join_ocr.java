/*
 * Runs a sign-up screen that fills a customer form by hand or from a machine-readable zone (MRZ)
 * string, then sends it to UserController.tryJoin. On creation it applies the saved language,
 * binds the views, builds the country list and, when the launching intent carries "MrzInfo", fills
 * the form from it; the camera OCR result is fed to the same compilePage. Country picks go through
 * one shared overlay list, and the static used_tag decides which field the static
 * compileAutoByList writes back into. confirmJoin runs checkForm against the server-supplied field
 * rules before sending; the reply comes back through customUserDelegate, which stores the profile,
 * logs in and opens the card profile. Dates are kept twice: shown as dd/MMM/yyyy in the fields and
 * held as dd/MM/yyyy in birthValue and expireValue.
 */
package it.brimeto.brimeto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.brimeto.brimeto.mrz.MrzParser;
import it.brimeto.brimeto.mrz.MrzRecord;
import it.brimeto.brimeto.ocr.CaptureActivity;
import it.brimeto.brimeto.ocr_from_gallery.GetOCRFromGallery;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives join and login replies as the UserController delegate and dialog actions as the
 * CustomAlertDialog delegate.
 */
public class Join_ocr extends Activity implements CustomUserDelegate, CustomAlertDelegate{
    /**
     * Intent extra key under which nextStep passes the picked gallery image URI to
     * GetOCRFromGallery.
     */
    public static final  String EXTRA_MESSAGE = " it.brimeto.brimeto";
    Context instance;
    LinearLayout firstViewJoin, secondViewJoin;
    EditText edtName, birth, edtSurname, edtEmail, editExpire, edtDoc;
    /**
     * Several views and the country selections are static so the static compileAutoByList can
     * reach them; they point at whatever this activity bound most recently in init.
     */
    static EditText editNation;
    RelativeLayout relProgress, relSlider;
    /**
     * Either "country_doc" or "country", set when the overlay is opened; any other value makes
     * compileAutoByList fill the residence country.
     */
    static String used_tag = "";
    RadioGroup radioDocType, radioGender;
    RadioButton toggleM, toggleF, toggleCI, togglePA;
    User_Menu menu;
    UserController user;
    static AutoCompleteTextView autoDoCountry;
    Button confirmSuggest, closeSuggestView, btnCountry, btnDocCountry;
    TextView titoloAutocomplete;
    JSONArray arrayCountries;
    /**
     * gender starts as "M" and doctype stays empty until a radio button or compilePage sets it.
     */
    String doctype = "", gender = "M", birthValue="";
    Calendar myCalendar = Calendar.getInstance();
    static EditText autoSuggest;
    static String country = "", country_code = "", doc_country = "", doc_country_code = "";
    ListView listSuggest;
    /**
     * arrayAppoggio holds one "code desc" string per country from loadCountries; arraySuggested
     * and arrayError are rebuilt on every checkForm call.
     */
    ArrayList<String> arrayAppoggio, arraySuggested, arrayError;
    CustomAlertDialog customDialog = new CustomAlertDialog();
    /**
     * Expiry date in dd/MM/yyyy form, which is the form sent to tryJoin and parsed back by
     * getExpire.
     */
    String expireValue="";

    /**
     * Display size in pixels and the second panel's width, the latter known only after the first
     * layout pass.
     */
    int width, height, widthSecondJoin;
    static View viewSuggest;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Application-wide context, used for shared preferences, adapters and the join and login
        // calls.
        instance = GlobalContext.getInstance().getContext();
        user = UserController.getInstance();
        // Join and login replies are delivered to whichever delegate the singleton holds, so this
        // screen must register before confirmJoin runs.
        user.delegate = this;
        // Runs before setContentView so the layout is inflated with strings in the stored
        // language.
        loadLanguage();
        setContentView(R.layout.join_ocr);
        getWindow().setStatusBarColor(ContextCompat.getColor(this,R.color.sfondo_grey));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Must run before the listeners below, since the radio groups and the search field are
        // null until init binds them.
        init();
        radioDocType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton btnSelect = (RadioButton) findViewById(checkedId);
                // doctype takes the checked button's displayed text, whereas compilePage sets the
                // codes "PA" or "CI" directly.
                doctype = btnSelect.getText().toString();
            }
        });
        radioGender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton btnSelect = (RadioButton) findViewById(checkedId);
                // gender likewise becomes the checked button's label.
                gender = btnSelect.getText().toString();
            }
        });
        autoSuggest.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke rebuilds the adapter from the full country list filtered by the
                // typed text, so the list always matches the current query.
                adapter_suggested_profile adapter = new adapter_suggested_profile(Join_ocr.this, instance, Utils.searchByFilterSuggest(autoSuggest.getText().toString(), arrayAppoggio),3);
                listSuggest.setAdapter(adapter);

                titoloAutocomplete.setText(getResources().getString(R.string.select_autocomplete_country));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    public void init() {
        edtName = (EditText)findViewById(R.id.txtName);
        edtSurname = (EditText)findViewById(R.id.txtSurname);
        editExpire = (EditText)findViewById(R.id.editDocExpire);
        edtDoc = (EditText)findViewById(R.id.editDoc);
        birth = (EditText)findViewById(R.id.editDocBirth);
        editNation = (EditText)findViewById(R.id.editDocumentCountry);
        autoDoCountry = (AutoCompleteTextView)findViewById(R.id.autoDocCountry);
        edtEmail = (EditText)findViewById(R.id.editEmail);
        radioDocType = (RadioGroup)findViewById(R.id.rdDocType);
        radioGender = (RadioGroup)findViewById(R.id.rdGender);
        // Shared JSON array of country objects, each read through its "code" and "desc" keys.
        arrayCountries = Utils.countries;
        toggleF = (RadioButton)findViewById(R.id.toggleF);
        toggleM = (RadioButton)findViewById(R.id.toggleM);
        toggleCI = (RadioButton)findViewById(R.id.toggleCI);
        togglePA = (RadioButton)findViewById(R.id.togglePA);
        btnDocCountry = (Button)findViewById(R.id.btnDocCountry);
        btnCountry = (Button)findViewById(R.id.btnCountry);
        viewSuggest = findViewById(R.id.viewAutocomplete);
        listSuggest = (ListView) findViewById(R.id.listSuggest);
        closeSuggestView = (Button) findViewById(R.id.closeAutoSearch);
        autoSuggest = (EditText) findViewById(R.id.autoSuggest);
        titoloAutocomplete = (TextView) findViewById(R.id.titleAutocomplete);
        relProgress = (RelativeLayout) findViewById(R.id.relProgress);
        // Makes the progress overlay partly see-through over the form.
        relProgress.setAlpha(0.7F);
        firstViewJoin = (LinearLayout) findViewById(R.id.firstView);
        secondViewJoin = (LinearLayout) findViewById(R.id.seocondViewJoin);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;
        height = size.y;
        // A view's width is zero before layout, so the width is read in a layout callback that
        // removes itself on its first call.
        secondViewJoin.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Ensure you call it only once :
                secondViewJoin.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                widthSecondJoin = secondViewJoin.getWidth();
            }
        });

        // Fills arrayAppoggio, which openSearch and the TextWatcher need before the overlay can
        // list anything.
        loadCountries();

        //Autofill by MRZ
        if (getIntent().getExtras().getString("MrzInfo") != null){
            // The MRZ text passed in by the launching screen is parsed and spread over the form.
            compilePage(getIntent().getExtras().getString("MrzInfo"));
        }
    }

    /**
     * The clicked view's tag picks which field the overlay will fill; both known tags show the
     * full, unfiltered list, and any other tag shows the overlay with used_tag and the adapter
     * left as they were.
     */
    public void openSearch(View v) {
        viewSuggest.setVisibility(View.VISIBLE);
        // Clearing the text fires the TextWatcher, whose adapter is then replaced by the full list
        // in the switch below.
        autoSuggest.setText("");
        switch (v.getTag().toString()) {
            case "country_doc":
                used_tag = "country_doc";
                adapter_suggested_profile adapter = new adapter_suggested_profile(Join_ocr.this, instance, arrayAppoggio,3);
                listSuggest.setAdapter(adapter);
                titoloAutocomplete.setText(getResources().getString(R.string.select_autocomplete_country));
                break;
            case "country":
                used_tag = "country";
                adapter = new adapter_suggested_profile(Join_ocr.this, instance, arrayAppoggio,3);
                listSuggest.setAdapter(adapter);
                titoloAutocomplete.setText(getResources().getString(R.string.select_autocomplete_country));
                break;
        }
    }

    /**
     * Hides the overlay without touching any field or selection.
     */
    public void closeSearch(View v) {viewSuggest.setVisibility(View.GONE);}

    /**
     * Hides the overlay and resets its list and title in the same way as openSearch, ready for the
     * next opening.
     */
    public void confirmChooseByList(View v) {
        viewSuggest.setVisibility(View.GONE);
        switch (v.getTag().toString()) {
            case "country_doc":
                used_tag = "country_doc";
                adapter_suggested_profile adapter = new adapter_suggested_profile(Join_ocr.this, instance, arrayAppoggio,3);
                listSuggest.setAdapter(adapter);
                titoloAutocomplete.setText(getResources().getString(R.string.select_autocomplete_country));
                break;
            case "country":
                used_tag = "country";
                adapter = new adapter_suggested_profile(Join_ocr.this, instance, arrayAppoggio,3);
                listSuggest.setAdapter(adapter);
                titoloAutocomplete.setText(getResources().getString(R.string.select_autocomplete_country));
                break;
        }
    }

    /**
     * Called with a list entry in "code desc" form; everything after the first space is the
     * country description, so "AB Foo Land" gives "Foo Land", and an entry with no space keeps its
     * whole text because indexOf returns -1 and -1 + 1 is 0.
     */
    public static void compileAutoByList(String value) {
        JSONArray arrayCountries = Utils.countries;
        autoSuggest.setText(value);
        if (used_tag.equals("country_doc")) {
            autoDoCountry.setText(value.substring(value.indexOf(" ")+1, value.length()));
            // The assignment inside the argument also stores the description in doc_country before
            // its code is looked up.
            doc_country_code = Utils.GetCodeFromCountry(arrayCountries,doc_country=value.substring(value.indexOf(" ")+1, value.length()));

        } else {
            editNation.setText(value.substring(value.indexOf(" ")+1, value.length()));
            // Same split for the residence country, storing both country and country_code.
            country_code = Utils.GetCodeFromCountry(arrayCountries,country=value.substring(value.indexOf(" ") + 1,value.length()));
        }
        viewSuggest.setVisibility(View.GONE);
    }

    /**
     * Turns each country object into a "code desc" string, the form that compileAutoByList later
     * splits at the first space.
     */
    public void loadCountries() {
        try {
            arrayCountries = Utils.countries;
            arrayAppoggio = new ArrayList<>();
            if (arrayCountries.length() > 0) {
                for (int i = 0; i < arrayCountries.length(); i++) {
                    arrayAppoggio.add(arrayCountries.getJSONObject(i).getString("code") + " " + arrayCountries.getJSONObject(i).getString("desc"));
                }
            }
        } catch (JSONException e) {
            // A malformed entry stops the loop, leaving only the entries built before it in the
            // list.
            e.printStackTrace();
        }
    }

    //Import image by Ocr
    public void getOcr(View v){
        // Starts the image source choice; the text it yields comes back through onActivityResult.
        showPickImageDialog();
    }

    /**
     * Builds a dialog with a camera button and a gallery button, each starting an activity for a
     * result under its own request code.
     */
    private void showPickImageDialog(){
        final AlertDialog.Builder builderPicker = new AlertDialog.Builder(this);
        View viewSingle = getLayoutInflater().inflate(R.layout.custom_dialog_choose, null);
        builderPicker.setView(viewSingle);
        TextView title = (TextView)viewSingle.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.dialog_choose_title));
        TextView txtDesc = (TextView)viewSingle.findViewById(R.id.txtDesc);
        txtDesc.setText(getResources().getString(R.string.dialog_choose_desc));
        Button btnCamera = (Button)viewSingle.findViewById(R.id.btnCamera);
        btnCamera.setText(getResources().getString(R.string.dialog_choose_camera));
        Button btnGallery = (Button)viewSingle.findViewById(R.id.btnGallery);
        btnGallery.setText(getResources().getString(R.string.dialog_choose_gallery));


        btnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Join_ocr.this, CaptureActivity.class);
                // The captured MRZ text comes back in onActivityResult under the "ocr" extra.
                startActivityForResult(intent, Utils.REQUEST_OCR);
            }
        });

        btnGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // Any image type is accepted; the chosen item's URI returns under REQUEST_GALLERY.
                startActivityForResult(Intent.createChooser(intent, "Select File"), Utils.REQUEST_GALLERY);
            }
        });
        builderPicker.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Camera text fills the form only on RESULT_OK; a cancelled capture leaves the form
        // unchanged.
        if (requestCode == Utils.REQUEST_OCR){
            if (resultCode == Activity.RESULT_OK){
                compilePage(data.getStringExtra("ocr"));
            }
        } else if (requestCode == Utils.REQUEST_GALLERY){
            // A cancelled gallery pick returns no data, so the null check keeps getData from being
            // called on null.
            Uri uri = data == null ? null : data.getData();
            if (uri != null) {
                // The URI is passed on as a string rather than read here.
                nextStep(uri.toString());
            }
        }
    }

    private void nextStep(String uri){
        Intent intent = new Intent(this, GetOCRFromGallery.class);
        intent.putExtra(EXTRA_MESSAGE, uri);
        // Started without a result request, so this screen gets no OCR text back from the gallery
        // path.
        startActivity(intent);
    }

    /**
     * Parses the MRZ and copies names, document number, dates, countries and document type into
     * the fields and the values sent on join.
     */
    public void compilePage(String mrzInfo){
        try {
            MrzRecord mrz = MrzParser.parse(mrzInfo);
            edtName.setText(mrz.givenNames);
            edtSurname.setText(mrz.surname);
            // Zero-pads day and month, so day 5 and month 3 become "05/03/" followed by the MRZ
            // year, before Utils.getYearFromValue turns it into the stored value.
            String expire = String.format("%02d", mrz.expirationDate.day) + "/" +  String.format("%02d", mrz.expirationDate.month) + "/" + mrz.expirationDate.year;
            String newExpire = Utils.getYearFromValue(expire);
            // The field shows the stored dd/MM/yyyy value reformatted as dd/MMM/yyyy in upper
            // case.
            editExpire.setText(Utils.getDataCustom(newExpire, "dd/MM/yyyy", "dd/MMM/yyyy").toUpperCase());
            expireValue = newExpire;
            edtDoc.setText(mrz.documentNumber);
            String birthDate = String.format("%02d", mrz.dateOfBirth.day) + "/" +  String.format("%02d", mrz.dateOfBirth.month) + "/" + mrz.dateOfBirth.year;
            String newBirth = Utils.getYearFromValue(birthDate);
            birth.setText(Utils.getDataCustom(newBirth, "dd/MM/yyyy", "dd/MMM/yyyy").toUpperCase());
            birthValue = newBirth;
            // The issuing country fills both the document country and the residence country, each
            // shown as its looked-up description in upper case.
            String document_country = mrz.issuingCountry.toString();
            autoDoCountry.setText(Utils.GetCountryFromCode(Utils.countries, mrz.issuingCountry.toString()).toUpperCase());
            doc_country = Utils.GetCountryFromCode(Utils.countries, mrz.issuingCountry.toString());
            // The code is left empty when the issuing country text is empty, so no code is sent
            // without a country.
            doc_country_code = document_country.equals("") ? "" : mrz.issuingCountry.toString();
            String issue_country = mrz.issuingCountry.toString();
            editNation.setText(Utils.GetCountryFromCode(Utils.countries, mrz.issuingCountry.toString()).toUpperCase());
            country = Utils.GetCountryFromCode(Utils.countries, mrz.issuingCountry.toString()).toUpperCase();
            country_code = issue_country.equals("") ? "" : mrz.issuingCountry.toString();
            // Birth nationality is taken from the MRZ nationality; manual entry never sets these
            // two fields.
            birthNation = Utils.GetCountryFromCode(Utils.countries, mrz.nationality.toString().toUpperCase());
            birthNationCode = mrz.nationality;
            // A first MRZ code of "P" marks a passport and selects PA; any other code selects CI.
            if (String.valueOf(mrz.code1).equals("P")){
                togglePA.setChecked(true);
                doctype = "PA";
            } else {
                toggleCI.setChecked(true);
                doctype = "CI";
            }
        }catch (NullPointerException nex){
        }
        catch (Exception e){
            e.getMessage();
        }
    }


    /**
     * Sends the join only when checkForm passes and no suggested field is left empty; otherwise
     * the user sees a dialog and nothing is sent.
     */
    public void confirmJoin(View v) {
        if (checkForm()){
            if (arraySuggested.size() > 0){
                // Lists the labels of suggested fields that are still empty, one per line, after
                // the intro text.
                String contentSuggested = getString(R.string.suggested_edit);
                for (String label: arraySuggested) {
                    contentSuggested += label+"\n";
                }
                customDialog.delegate = this;
                customDialog.showDialogWithConfirmButton(Join_ocr.this, getString(R.string.menu_account), contentSuggested, getString(R.string.suggested_mex_not_now), true, R.color.bluSfondo);
            } else {
                // Rebuilds the country name from its code, so the name sent matches the country
                // list even when the field shows it in upper case.
                country = Utils.GetCountryFromCode(arrayCountries, country_code);
                relProgress.setVisibility(View.VISIBLE);
                // The reply is handled in customUserDelegate, which acts only on requestTag 7.
                user.tryJoin(instance, edtName.getText().toString().trim(), edtSurname.getText().toString().trim(), edtEmail.getText().toString().trim(),
                        "M", "", "", country, country_code,
                        doctype, edtDoc.getText().toString().trim(), expireValue.trim(), doc_country, doc_country_code, birthValue, "",
                        birthNation, birthNationCode, "", "", this);
            }
        }
    }

    public void  loadLanguage(){
        // The language code is read from the shared preference "default_lang".
        Locale loc = new Locale(Utils.CaricaShared("default_lang", instance));
        Configuration conf = getBaseContext().getResources().getConfiguration();

        conf.locale = loc;
        // Changes the locale on the base context's resources, so later resource lookups use the
        // chosen language.
        getBaseContext().getResources().updateConfiguration(conf, getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * Applies the rules in user.CUSTOMER_FIELD_JOIN: each entry names a form field under "campo"
     * and a level under "obbligo", where "R" makes an empty field invalid and "S" only lists it as
     * suggested.
     */
    public boolean checkForm() {
        boolean valid = true;
        String fieldLabel;
        arraySuggested = new ArrayList<>();
        arrayError = new ArrayList<>();
        String document_country;
        EditText field;
        try {
            JSONArray fieldsJoin = user.CUSTOMER_FIELD_JOIN;
            for(int i = 0; i < fieldsJoin.length(); i++) {
                // Reset on each entry so a field name with no matching view skips both rule
                // checks.
                field = null;
                fieldLabel = "";
                if (fieldsJoin.getJSONObject(i).getString("campo").equals("email")) {
                    field = edtEmail;
                    fieldLabel = getString(R.string.email);
                }
                if (fieldsJoin.getJSONObject(i).getString("campo").equals("surname")) {
                    field = edtSurname;
                    fieldLabel = getString(R.string.surname);
                }
                if (fieldsJoin.getJSONObject(i).getString("campo").equals("name")) {
                    field = edtName;
                    fieldLabel = getString(R.string.name);
                }

                if (fieldsJoin.getJSONObject(i).getString("campo").equals("date_birth")) {
                    field = birth;
                    fieldLabel = getString(R.string.date_birth);
                }
                if (fieldsJoin.getJSONObject(i).getString("campo").equals("passport")) {
                    field = edtDoc;
                    fieldLabel = getString(R.string.passport);
                }
                if (fieldsJoin.getJSONObject(i).getString("campo").equals("doc_exp")) {
                    field = editExpire;
                    fieldLabel = getString(R.string.doc_exp);
                }
                if (fieldsJoin.getJSONObject(i).getString("campo").equals("doc_country")) {
                    field = autoDoCountry;
                    fieldLabel = getString(R.string.doc_country);
                    // A typed document country must equal one country's "desc" exactly, including
                    // case; an empty field skips this check and is left to the rules below.
                    document_country = autoDoCountry.getText().toString();
                    if (!document_country.equals("")) {
                        boolean found = false;
                        for (int iCountry = 0; iCountry <= arrayCountries.length() - 1; iCountry++) {
                            if (arrayCountries.getJSONObject(iCountry).getString("desc").equals(document_country)) {
                                found = true;
                                break;
                            }
                        }
                        // the document country must be one of the known countries
                        if (!found) {
                            autoDoCountry.setBackground(getResources().getDrawable(R.drawable.border_message_red));
                            arrayError.add(getResources().getString(R.string.codice_failed_country));
                            valid = false;
                        }
                    }
                }
                // An empty required field gets a red border and fails the form but adds no message
                // to the error dialog.
                if (fieldsJoin.getJSONObject(i).getString("obbligo").equals("R") && field != null) {
                    if (field.getText().toString().equals("")) {
                        field.setBackground(getResources().getDrawable(R.drawable.border_message_red));
                        valid = false;
                    }
                }
                if (fieldsJoin.getJSONObject(i).getString("obbligo").equals("S") && field != null) {
                    if (field.getText().toString().equals("")) {
                        // Suggested labels let confirmJoin ask before sending instead of blocking.
                        arraySuggested.add(fieldLabel);
                    }
                }
            }
        } catch (JSONException e) {
            // A JSON failure ends the loop early, and the result reflects only the entries checked
            // before it.
            e.printStackTrace();
        }
        // The dialog shows only messages added to arrayError, which here come from the document
        // country check.
        if (arrayError.size() > 0){
            String contentError = "";
            for (String error: arrayError) {
                contentError = contentError+error+"\n";
            }
            customDialog.showDialog(Join_ocr.this, getString(R.string.dialog_attenzione), contentError);
        }
        return valid;
    }

    /**
     * Opens the picker on the stored birth date, or on myCalendar when none is set, and myCalendar
     * holds the last date picked in either picker.
     */
    public void getBirth(View v) {
        if(birthValue.equals(""))
            new DatePickerDialog(this,  dateBirth, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show();
        else {
            Date date = Utils.getDateFormat(birthValue);
            CharSequence day = DateFormat.format("dd",  date);
            CharSequence month  = DateFormat.format("MM", date);
            CharSequence year = DateFormat.format("yyyy", date);
            // DatePicker months start at 0, so "07/11/1990" opens at year 1990, month index 10,
            // day 7.
            new DatePickerDialog(this,  dateBirth, Integer.parseInt(year.toString()), Integer.parseInt(month.toString())-1, Integer.parseInt(day.toString())).show();
        }
    }

    public void getExpire(View v) {
        if(expireValue.equals(""))
            new DatePickerDialog(this,  docExp, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show();
        else {
            Date date = Utils.getDateFormat(expireValue);
            CharSequence day = DateFormat.format("dd",  date);
            CharSequence month  = DateFormat.format("MM", date);
            CharSequence year = DateFormat.format("yyyy", date);
            new DatePickerDialog(this,  docExp, Integer.parseInt(year.toString()), Integer.parseInt(month.toString())-1, Integer.parseInt(day.toString())).show();
        }
    }

    /**
     * Set only by compilePage from the MRZ nationality and sent on join as they stand, empty when
     * the form was filled by hand.
     */
    String birthNation = "";
    String birthNationCode = "";
    DatePickerDialog.OnDateSetListener dateBirth =  new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            // The field shows the first three letters of the month name in the default locale,
            // while birthValue keeps the month as a number; day 3 of monthOfYear 0 in 2001 is
            // stored as "03/01/2001".
            String monthName = new DateFormatSymbols().getMonths()[monthOfYear];
            birth.setText((String.format("%02d", dayOfMonth)+"/"+monthName.substring(0, 3).toUpperCase()+"/"+year));
            // monthOfYear is 0-based, hence the + 1 in the stored value.
            birthValue = (String.format("%02d", dayOfMonth)+"/"+String.format("%02d", monthOfYear + 1)+"/"+year);
        }
    };

    /**
     * Same handling as dateBirth, writing the expiry field and expireValue.
     */
    DatePickerDialog.OnDateSetListener docExp =  new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            String monthName = new DateFormatSymbols().getMonths()[monthOfYear];
            editExpire.setText((String.format("%02d", dayOfMonth)+"/"+monthName.substring(0, 3).toUpperCase()+"/"+year));
            expireValue = (String.format("%02d", dayOfMonth)+"/"+String.format("%02d", monthOfYear + 1)+"/"+year);
        }
    };

//SECTION COSTUM INTERFACE
    @Override
    public void customUserDelegate(JSONObject response, int requestTag) {
        // Only tag 7 is acted on, the join reply; replies with other tags are ignored here.
        if (requestTag == 7) {
            try {
                // The password for the new account is read from the reply and later used for the
                // automatic login.
                String password = response.getJSONObject("customer").getString("psw_serv_mod");
                relProgress.setVisibility(View.GONE);
                // The suggested messages are read from a newly created CustomError, not from the
                // reply.
                CustomError customError = new CustomError();
                String intro = getString(R.string.suggested_intro);
                if (customError.suggesteds.size() > 0){
                    for (int i = 0; i < customError.suggesteds.size(); i++){
                        intro += customError.suggesteds.get(i).message+"\n";
                    }
                    customDialog.delegate = this;
                    customDialog.showDialogWithConfirmButtonIntent(instance, getString(R.string.suggested_title), intro, getString(R.string.suggested_mex_not_now), false, R.color.bluSfondo, this, ViewCardProfile.class);
                } else {
                    // Saves the entered profile, card id and password in shared preferences, then
                    // logs in with the new password.
                    Utils.ScriviShared("name", instance, edtName.getText().toString().trim());
                    Utils.ScriviShared("surname", instance, edtSurname.getText().toString().trim());
                    Utils.ScriviShared("login_email", instance, edtEmail.getText().toString().trim());
                    Utils.ScriviShared("card_id", instance, response.getJSONObject("customer").getString("ecard"));
                    Utils.ScriviShared("passport", instance, edtDoc.getText().toString());
                    Utils.ScriviShared("countryDoc", instance, autoDoCountry.getText().toString());
                    Utils.ScriviShared("login_password", instance, password);
                    relProgress.setVisibility(View.GONE);
                    // The login reply also comes back through this delegate.
                    user.trylogin(instance, this, edtEmail.getText().toString(), password);
                    Utils.ScriviShared("login_remember", instance, "yes");
                    // Opens the card profile screen.
                    startActivity(new Intent(Join_ocr.this, ViewCardProfile.class));
                }
            } catch (JSONException e) {

            }
        }
    }

    @Override
    public void customUserDelegateError(CustomError customError){
        // Only hides the progress overlay; no message is shown here.
        relProgress.setVisibility(View.GONE);
    }

    @Override
    public void customAlertAction(String action){
        // Any dialog action opens the card profile on a new task, clearing the back stack.
        Intent viewIntent = new Intent(Join_ocr.this, ViewCardProfile.class);
        viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Join_ocr.this.startActivity(viewIntent);
    }

    @Override
    public void onBackPressed(){
        // Back first closes the country overlay when it is open.
        if (viewSuggest.getVisibility() == View.VISIBLE)
            viewSuggest.setVisibility(View.GONE);
        else {
            // Otherwise leaves this screen and starts Login on a fresh task.
            super.onBackPressed();
            Intent intent = new Intent(Join_ocr.this, Login.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }
}
