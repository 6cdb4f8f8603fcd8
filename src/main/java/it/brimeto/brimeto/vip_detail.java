/*
 * Shows one open VIP assistance request taken from the intent and lets the user change its phone
 * prefix and number, or cancel it. The request comes either as a JSON object in the "Array" extra
 * or as a one-element JSON array in the "id" extra, and each field is read under both key
 * spellings. Prefixes come from a country list asset and are chosen in a search panel whose rows
 * call compileAutoByList. Edits and cancellations go through the UserController singleton, whose
 * replies arrive in customUserDelegate by tag. One confirm dialog serves both cancel and exit, and
 * actionAlert tells them apart.
 */
package it.brimeto.brimeto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

// Dettaglio di un'assistenza VIP aperta: modifica di telefono e prefisso, annullamento.
public class vip_detail extends Activity implements CustomUserDelegate, CustomAlertDelegate {

    /**
     * Static so that compileAutoByList, itself static, can reach them. They always point at the
     * views of the instance created last.
     */
    static EditText phone, prefix;
    static View viewSuggest;
    EditText autoSuggest;
    ListView listSuggest;
    RelativeLayout relSlider;
    User_Menu menu;

    UserController user;
    Context instance;
    CustomAlertDialog customDialog = new CustomAlertDialog();
    ArrayList<String> arrPrefix = new ArrayList<>();
    /**
     * actionAlert records which confirm dialog is open, "delete" or "exit", for customAlertAction.
     */
    String idVip = "", actionAlert = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.gialloSfondo));
        instance = GlobalContext.getInstance().getContext();
        user = UserController.getInstance();
        // Set before any request so UserController replies reach this screen.
        user.delegate = this;
        loadLanguage();
        setContentView(R.layout.vip_detail);

        relSlider = (RelativeLayout) findViewById(R.id.relSlideWrap);
        relSlider.setTranslationX(0);
        menu = (User_Menu) findViewById(R.id.menuView);
        phone = (EditText) findViewById(R.id.edtphone);
        prefix = (EditText) findViewById(R.id.edtPref);
        viewSuggest = findViewById(R.id.viewAutocomplete);
        autoSuggest = (EditText) findViewById(R.id.autoSuggest);
        listSuggest = (ListView) findViewById(R.id.listSuggest);

        // due forme: "Array" (dict con chiavi turvip_*) oppure "id" ([{note,tel,pref,idvip,status}] dopo l'inserimento)
        try {
            JSONArray jsonArray = new JSONArray(Utils.readJSONFromAsset(instance));
            for (int i = 0; i < jsonArray.length(); i++)
                arrPrefix.add(jsonArray.getJSONObject(i).getString("dial_code") + " " + jsonArray.getJSONObject(i).getString("name"));

            JSONObject d = getIntent().hasExtra("id") ? new JSONArray(getIntent().getStringExtra("id")).getJSONObject(0) : new JSONObject(getIntent().getStringExtra("Array"));
            // optString falls back to the second key when the first is missing, so both intent
            // shapes fill the same fields.
            idVip = d.optString("turvip_id", d.optString("idvip"));
            ((TextView) findViewById(R.id.txtNote)).setText(d.optString("turvip_note", d.optString("note")));
            phone.setText(d.optString("turvip_telefono", d.optString("tel")));
            // Any plus sign is stripped and one is put back, so 39 and +39 both show as +39.
            prefix.setText("+" + d.optString("turvip_prefisso", d.optString("pref")).replace("+", ""));
            // appena inserita la richiesta non ha ancora turvip_data: e' di oggi
            String data = d.optString("turvip_data");
            // A stored value is parsed as yyyy-MM-dd HH:mm:ss and shown as day, abbreviated month
            // and year, in upper case.
            Date date = data.equals("") ? new Date() : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(data);
            ((TextView) findViewById(R.id.txtData)).setText(new SimpleDateFormat("dd/MMM/yyyy").format(date).toUpperCase());
        } catch (Exception e) {
            // A failure stops the fill where it happened, and any prefixes already loaded stay
            // available for the search.
            e.printStackTrace();
        }

        autoSuggest.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke replaces the list adapter with the prefixes that match the
                // current text.
                listSuggest.setAdapter(new adapter_suggested_prefix(vip_detail.this, instance, Utils.searchByFilterSuggest(s.toString(), arrPrefix), 3));
            }
            public void afterTextChanged(Editable s) {}
        });
    }

    public void loadLanguage() {
        Configuration config = getBaseContext().getResources().getConfiguration();
        config.locale = new Locale(Utils.CaricaShared("default_lang", instance));
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    public void openSearch(View view) {
        viewSuggest.setVisibility(View.VISIBLE);
        listSuggest.setAdapter(new adapter_suggested_prefix(this, instance, arrPrefix, 3));
    }

    public void closeSearch(View view) {
        viewSuggest.setVisibility(View.GONE);
    }

    // chiamato da adapter_suggested_prefix (provenienza 3) con "<dial_code> <name>"
    public static void compileAutoByList(String s) {
        viewSuggest.setVisibility(View.GONE);
        // Keeps the text before the first space, so "+39 Italy" becomes "+39". Every entry built
        // in onCreate has that space.
        prefix.setText(s.substring(0, s.indexOf(" ")));
        phone.requestFocus();
    }

    public void editVip(View view) {
        // The prefix is sent without its plus sign. A false return shows the delayed-operation
        // notice here, while the outcome of a sent request comes back through customUserDelegate.
        if (!user.tryEditVipAssistance(instance, idVip, phone.getText().toString().trim(), prefix.getText().toString().replace("+", ""), this))
            customDialog.showDialog(this, getString(R.string.connection_failed), getString(R.string.operation_delayed));
    }

    public void deleteVip(View view) {
        actionAlert = "delete";
        customDialog.delegate = this;
        customDialog.showDialogWithConfirmButton(this, getString(R.string.dialog_attenzione), getString(R.string.vip_detail_cancel_confirm), getString(R.string.confirm), true, R.color.header_bg);
    }

    @Override
    public void customUserDelegate(JSONObject data, int tag) {
        if (tag == 16)
            customDialog.showDialog(this, getString(R.string.vip_assistance), getString(R.string.vip_detail_edit_done));
        else if (tag == 17) {
            // Tag 17 follows a cancellation: the VIP desk flag is reset and vip_desk starts as the
            // only screen in a new task.
            user.VIP_DESK_OPEN = false;
            Intent intent = new Intent(this, vip_desk.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void customUserDelegateError(CustomError error) {
        String messageError = "";
        for (int i = 0; i < error.error.size(); i++)
            messageError += error.error.get(i).message;
        customDialog.showDialog(this, getString(R.string.dialog_attenzione), messageError);
    }

    public void showHideMenu(View view) {
        Utils.showHideMenu(this, relSlider, menu);
    }

    @Override
    public void onBackPressed() {
        if (relSlider.getTranslationX() > 0) showHideMenu(null);
        else {
            actionAlert = "exit";
            customDialog.delegate = this;
            customDialog.showDialogWithConfirmButton(this, getString(R.string.dialog_attenzione), getString(R.string.dialog_exit), getString(R.string.close), true, R.color.header_bg);
        }
    }

    @Override
    public void customAlertAction(String action) {
        // Only a confirmed "delete" sends the cancellation, and the exit dialog closes the screen.
        if (actionAlert.equals("delete")) user.tryDeleteVipAssistance(instance, idVip, this);
        else finish();
    }
}
