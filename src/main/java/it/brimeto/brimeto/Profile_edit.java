/*
 * Profile editing screen. It fills each field tagged with a customer key, using the logged user's
 * data or, when the sourceData extra is present, the parameters of a queued edit. Edited values
 * are sent through the UserController singleton. Country and dialling-code fields are picked from
 * a searchable list, and the static usedtag, codes and viewSuggest let the static
 * compileAutoByList write the choice back and remember its code. Replies arrive in
 * customUserDelegate or customUserDelegateError. One confirm callback serves both exit and account
 * deletion; actionAlert tells them apart.
 */
package it.brimeto.brimeto;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

// Modifica del profilo. Ogni campo del layout ha come android:tag la sua chiave del cliente.
public class Profile_edit extends Activity implements CustomUserDelegate, CustomAlertDelegate {

    /**
     * compilePage relies on each key naming a tagged view inside relSlider: a RadioGroup for
     * choices, otherwise an EditText.
     */
    static final String[] KEYS = {"name", "surname", "gender", "address", "city", "country", "document_type", "passport", "doc_exp",
            "doc_country", "date_birth", "city_birth", "country_birth", "phone_number", "country_calling_code"};

    // campo aperto dalla ricerca e codici dei paesi scelti: li usa compileAutoByList (statico, chiamato dagli adapter)
    static String usedtag = "";
    /**
     * Maps a tag to its chosen code for country, doc_country and country_birth, and saveProfile
     * sends these codes beside the visible names. compileAutoByList also stores the dialling code
     * here, but saveProfile reads that one from the field text.
     */
    static HashMap<String, String> codes = new HashMap<>();
    /**
     * Static so that the static compileAutoByList can reach the view tree and hide the search
     * panel.
     */
    static View viewSuggest;

    EditText autoSuggest;
    ListView listSuggest;
    RelativeLayout relSlider;
    User_Menu menu;
    UserController user;
    Context instance;
    CustomAlertDialog customDialog = new CustomAlertDialog();
    ArrayList<String> arrCountries = new ArrayList<>(), arrPrefix = new ArrayList<>();
    /**
     * Both confirm prompts report to the same callback; this field records which one is open,
     * "delete" or "exit".
     */
    String actionAlert = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.header_bg));
        instance = GlobalContext.getInstance().getContext();
        user = UserController.getInstance();
        // The controller is shared, so replies go to whichever screen set itself as delegate last;
        // this screen must set it before sending any request.
        user.delegate = this;
        loadLanguage();
        setContentView(R.layout.profile_edit);

        relSlider = (RelativeLayout) findViewById(R.id.relSlideWrap);
        relSlider.setTranslationX(0);
        menu = (User_Menu) findViewById(R.id.menuView);
        ((RelativeLayout) menu.findViewById(R.id.relAcc)).setBackground(getResources().getDrawable(R.drawable.focus_on_button_yellow));
        viewSuggest = findViewById(R.id.viewAutocomplete);
        autoSuggest = (EditText) findViewById(R.id.autoSuggest);
        listSuggest = (ListView) findViewById(R.id.listSuggest);

        try {
            // Each entry reads "<code> <desc>", and compileAutoByList splits the code off at the
            // first space. With no countries loaded, the list stays empty.
            for (int i = 0; Utils.countries != null && i < Utils.countries.length(); i++)
                arrCountries.add(Utils.countries.getJSONObject(i).getString("code") + " " + Utils.countries.getJSONObject(i).getString("desc"));
            // A failed asset read yields "[]", which leaves the prefix list empty.
            JSONArray prefixes = new JSONArray(Utils.readJSONFromAsset(instance));
            for (int i = 0; i < prefixes.length(); i++)
                arrPrefix.add(prefixes.getJSONObject(i).getString("dial_code") + " " + prefixes.getJSONObject(i).getString("name"));

            // "sourceData": parametri di una edit_customer rimasta in coda (document/document_exp = passport/doc_exp)
            JSONObject d = user.logged_user_data;
            if (getIntent().hasExtra("sourceData")) {
                d = new JSONObject(getIntent().getStringExtra("sourceData"));
                // The queued parameters use document and document_exp. Copying them under passport
                // and doc_exp lets compilePage fill those fields; a missing value becomes an empty
                // string.
                d.put("passport", d.optString("document")).put("doc_exp", d.optString("document_exp"));
            }
            compilePage(d);

            // Runs only when the extra is exactly "true": each field marked obbligo "R" that is
            // still empty after filling gets a red border.
            if ("true".equals(getIntent().getStringExtra("cercaRequired")))
                for (int i = 0; i < user.CUSTOMER_FIELD.length(); i++) {
                    JSONObject f = user.CUSTOMER_FIELD.getJSONObject(i);
                    View v = relSlider.findViewWithTag(f.getString("campo"));
                    if (f.getString("obbligo").equals("R") && v != null && val(v).equals(""))
                        v.setBackground(getResources().getDrawable(R.drawable.border_message_red));
                }
        } catch (Exception e) {
            // A failure here skips the rest of the block, including the required-field marking,
            // but the screen still opens.
            e.printStackTrace();
        }

        autoSuggest.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke refilters the list for the open field: dialling codes for
                // country_calling_code, countries otherwise.
                fillSuggest(Utils.searchByFilterSuggest(s.toString(), usedtag.equals("country_calling_code") ? arrPrefix : arrCountries));
            }
            public void afterTextChanged(Editable s) {}
        });
    }

    public void loadLanguage() {
        Configuration config = getBaseContext().getResources().getConfiguration();
        config.locale = new Locale(Utils.CaricaShared("default_lang", instance));
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    void compilePage(JSONObject d) {
        for (String k : KEYS) {
            View v = relSlider.findViewWithTag(k);
            // For country_calling_code a non-empty value gains a leading plus, so "39" shows as
            // "+39"; an empty value stays empty.
            String s = d.optString(k);
            if (v instanceof RadioGroup)
                for (int i = 0; i < ((RadioGroup) v).getChildCount(); i++) {
                    RadioButton r = (RadioButton) ((RadioGroup) v).getChildAt(i);
                    // A button is checked only when its label equals the stored value exactly.
                    // Every other button is unchecked, so an unknown value leaves none checked.
                    r.setChecked(r.getText().toString().equals(s));
                }
            else ((EditText) v).setText(k.equals("country_calling_code") && !s.equals("") ? "+" + s : s);
        }
        // Codes are reset and reloaded from the *_code keys of the same data, for example
        // country_code for country.
        codes.clear();
        for (String k : new String[]{"country", "doc_country", "country_birth"}) codes.put(k, d.optString(k + "_code"));
    }

    String val(View v) {
        if (v instanceof RadioGroup) {
            // With nothing checked the id is -1, no view is found, and the value is empty.
            RadioButton r = findViewById(((RadioGroup) v).getCheckedRadioButtonId());
            return r == null ? "" : r.getText().toString();
        }
        return ((TextView) v).getText().toString().trim();
    }

    String val(String key) {
        return val(relSlider.findViewWithTag(key));
    }

    void fillSuggest(ArrayList<String> list) {
        // The adapter type follows the field being searched, as in the text watcher.
        listSuggest.setAdapter(usedtag.equals("country_calling_code") ? new adapter_suggested_prefix(this, instance, list, 1) : new adapter_suggested_profile(this, instance, list, 1));
    }

    // paesi (tag country, doc_country, country_birth) e prefisso (tag country_calling_code)
    public void openSearch(View view) {
        // The clicked view's tag names the field the choice will fill; it stays set until the next
        // search opens.
        usedtag = view.getTag().toString();
        viewSuggest.setVisibility(View.VISIBLE);
        fillSuggest(usedtag.equals("country_calling_code") ? arrPrefix : arrCountries);
    }

    public void closeSearch(View view) {
        viewSuggest.setVisibility(View.GONE);
    }

    // chiamato dagli adapter (provenienza 1) con "<code> <desc>" o "<dial_code> <name>"
    public static void compileAutoByList(String s) {
        // The text must contain a space. "IT Italia" stores code IT and writes Italia into the
        // field; for country_calling_code only the code part is written. Only the first space
        // splits the text, so names of several words stay whole.
        String code = s.substring(0, s.indexOf(" "));
        codes.put(usedtag, code);
        ((EditText) viewSuggest.getRootView().findViewWithTag(usedtag)).setText(usedtag.equals("country_calling_code") ? code : s.substring(s.indexOf(" ") + 1));
        viewSuggest.setVisibility(View.GONE);
    }

    // date_birth e doc_exp, "dd/MM/yyyy"
    public void pickDate(final View view) {
        Calendar c = Calendar.getInstance();
        try {
            // When the field text does not parse, the exception is caught and the picker opens on
            // the current date.
            c.setTime(Utils.getDateFormat(((EditText) view).getText().toString()));
        } catch (Exception e) {
            e.getMessage();
        }
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            // DatePicker months start at 0, hence month + 1: day 5 of month index 2 is written as
            // 05/03/<year>.
            public void onDateSet(DatePicker p, int year, int month, int day) {
                ((EditText) view).setText(String.format(Locale.US, "%02d/%02d/%d", day, month + 1, year));
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    public void saveProfile(View view) {
        // Email and password come from shared preferences, not from the form. The dialling code is
        // sent without its plus, so "+39" goes as "39". A false return shows the
        // connection-failed, operation-delayed message; otherwise the reply comes through the
        // delegate methods.
        if (!user.tryEditProfile(instance, val("name"), val("surname"), Utils.CaricaShared("login_email", instance), Utils.CaricaShared("login_password", instance),
                val("gender"), val("address"), val("city"), val("country"), codes.get("country"), val("document_type"), val("passport"), val("doc_exp"),
                val("doc_country"), codes.get("doc_country"), val("date_birth"), val("city_birth"), val("country_birth"), codes.get("country_birth"),
                val("phone_number"), val("country_calling_code").replace("+", ""), this))
            customDialog.showDialog(this, getString(R.string.connection_failed), getString(R.string.operation_delayed));
    }

    public void deleteAccount(View view) {
        // Set before the dialog is shown, so customAlertAction knows that a confirm press means
        // deletion.
        actionAlert = "delete";
        customDialog.delegate = this;
        customDialog.showDialogWithConfirmButton(this, getString(R.string.dialog_attenzione), getString(R.string.profile_delete_confirm), getString(R.string.confirm), true, R.color.header_bg);
    }

    @Override
    public void customUserDelegate(JSONObject data, int tag) {
        // On tag 9, logging in again with the stored credentials refreshes the profile data after
        // the edit, and the saved message is shown.
        if (tag == 9) {
            // rileggo il profilo (logged_user_data e shared) come fa Forms
            user.trylogin(instance, this, Utils.CaricaShared("login_email", instance), Utils.CaricaShared("login_password", instance));
            customDialog.showDialog(this, getString(R.string.menu_account), getString(R.string.profile_saved));
        } else if (tag == 21) {
            user.performLogout(instance);
            Intent intent = new Intent(this, Login.class);
            // Clearing the task puts Login at the root, so back cannot return to screens of the
            // logged-out user.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void customUserDelegateError(CustomError error) {
        String err = "", alert = "";
        // Messages are joined without separators, errors first and alerts after a single space;
        // the entity &agrave; becomes à.
        for (int i = 0; i < error.error.size(); i++) err += error.error.get(i).message;
        for (int i = 0; i < error.alert.size(); i++) alert += error.alert.get(i).message;
        customDialog.showDialog(this, getString(R.string.errore), err.replace("&agrave;", "à") + " " + alert.replace("&agrave;", "à"));
    }

    public void showHideMenu(View view) {
        Utils.showHideMenu(this, relSlider, menu);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open menu, and only asks to leave when the menu is closed.
        if (relSlider.getTranslationX() > 0) showHideMenu(null);
        else {
            actionAlert = "exit";
            customDialog.delegate = this;
            customDialog.showDialogWithConfirmButton(this, getString(R.string.dialog_attenzione), getString(R.string.dialog_exit), getString(R.string.close), true, R.color.header_bg);
        }
    }

    @Override
    public void customAlertAction(String action) {
        // Any action other than a pending delete finishes the screen. The delete request's reply
        // comes back through the delegate methods.
        if (actionAlert.equals("delete"))
            user.tryDeleteAccount(instance, Utils.CaricaShared("login_email", instance), Utils.CaricaShared("login_password", instance), this);
        else finish();
    }
}
