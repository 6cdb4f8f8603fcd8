package it.brimeto.brimeto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
* Schermata che raccoglie i dati dall'utente per una richiesta di assistenza. Queste
* saranno dati accessori alla prenotazione.**/
public class Reserve_vip extends Activity implements CustomUserDelegate ,CustomAlertDelegate{


    // *** GRAFICA *** //
    Button btnvip;
    ToggleButton toggleSpeak;
    User_Menu menu;
    RelativeLayout relSlider,relVip,relInfo,relProgress,relContainer;
    TextView departureDate,departureTime,titoloSchermata,flightN;
    EditText note;
    /**
     * phone, autoSuggest, prefix and viewSuggest are static so that compileAutoByList can reach
     * them without an instance. They hold the views of the most recently created screen.
     */
    static EditText phone;
    static EditText autoSuggest;
    Button confirmReserve,btnPref;
    ListView listSuggest;
    static AutoCompleteTextView prefix;
    static View viewSuggest;

    // *** VARIABILI PERSONALI *** //
    boolean openVipDesk = false;
    /**
     * Filled by PopolateList when the server reports open assistances. It is read only while
     * openVipDesk is true.
     */
    JSONArray arrayVipOpen;


    // DATA IN ENGLISH
    // YES - NO (S-N)
    String speakEnglish = "N";

    // Controller
    UserController user;
    CustomAlertDialog customDialog = new CustomAlertDialog();
    Context instance;

    // suggested countries prefix
    ArrayList<String> arrPrefix;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.gialloSfondo));

        // instance must be set before loadLanguage, which reads the stored language through it.
        instance = GlobalContext.getInstance().getContext();

        // Inizializzo apiCaller le risposte saran gestite nella classe ove implementato il delegate
        user = UserController.getInstance();
        // UserController is shared, so whichever screen set delegate last receives the responses.
        // It is set here before InizializeControl sends the first requests.
        user.delegate = this;

        // The locale is applied before setContentView so the inflated layout already takes its
        // strings in the stored language.
        loadLanguage();

        setContentView(R.layout.reserve_vip);

        InizializeControl();

        // *** GESTISCO LO STATO DELLA TOGGLE RIGUARDO LA LINGUA *** //
        toggleSpeak.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The value is sent to the server as S or N.
                if (isChecked) {speakEnglish = "S";
                }else {speakEnglish = "N";
                }
            }
        });

        // *** APRO IL FORM DI ASSISTENZA VIP O IL DETTAGLIO DI QUELLA GIA' APERTA *** //
        btnvip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //se non esiste gia' una richiesta di assistenza aperta
                if(!openVipDesk) {

                    titoloSchermata.setText(getString(R.string.vip_assistance));

                    // *** MOSTRO IL FORM DI RICHIESTA *** //
                    relInfo.setVisibility(View.VISIBLE);
                    confirmReserve.setVisibility(View.VISIBLE);
                }else{

                    // richiesta gia' aperta: apro il dettaglio della prima assistenza

                    Intent vipDetail = new Intent(Reserve_vip.this,vip_detail.class);
                    // Only the first open assistance is passed on: its dict goes as a JSON string,
                    // with status 0.
                    Bundle bundle = new Bundle();

                    try {
                        bundle.putString("Array", arrayVipOpen.getJSONObject(0).getString("dict"));
                        bundle.putString("status","0");
                        vipDetail.putExtras(bundle);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    startActivity(vipDetail);
                }
            }
        });

        // *** CUSTOM AUTOSUGGEST PER IL PREFISSO TELEFONICO *** //
        autoSuggest.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                listSuggest.setAdapter(new adapter_suggested_prefix(Reserve_vip.this,instance,Utils.searchByFilterSuggest(autoSuggest.getText().toString(),arrPrefix),2));
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // *** METODO PER SWIPE - IN CASO DI MENU APERTO VIENE CHIUSO AUTOMATICAMENTE *** //
        relSlider.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Masking strips the pointer index bits, so only the action code is compared.
                final int action = (event.getAction()) & MotionEvent.ACTION_MASK;
                switch (action){
                    case (MotionEvent.ACTION_DOWN):
                    // A positive translation means the menu is open and the content is shifted. A
                    // tap on the content then closes the menu.
                    case (MotionEvent.ACTION_UP):

                        // *** chiudo il menu se aperto *** //
                        if(v.getTranslationX()>0)
                            showHideMenu(null);

                        break;
                }

                // Returning true claims the whole gesture, so this view keeps receiving its later
                // events.
                return true;
            }
        });

        // *** ALLA DIGITAZIONE DEL NUMERO RIPRISTINO IL BORDO *** //
        phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is above zero only when characters are inserted, so typing clears the red
                // border set by checkAssistance. Deleting text does not.
                if(count>0){
                    phone.setBackground(getResources().getDrawable(R.drawable.border_message_rect_grey));}
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // *** ALLA DIGITAZIONE DEL PREFISSO RIPRISTINO IL BORDO *** //
        prefix.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same rule as for phone: only inserted characters restore the grey border.
                if(count>0){
                    prefix.setBackground(getResources().getDrawable(R.drawable.border_message_rect_grey));}
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    // *** PULSANTE CHE M'INDIRIZZA VERSO LA MODIFICA DEI DATI DI VOLO ***//
    public void editFlight(View view){
        startActivity(new Intent(this,Priority_desk.class));
    }

    /**
     * *** RIMPOSTO LO STRINGS RELATIVO ALLA LINGUA - PER ESSERE SICURO DI AVERE SEMPRE I NOMI
     * CORETTI RELATIVI ALLA LINGUA IMPOSTATA *** **/
    public void loadLanguage(){

        Locale locale = new Locale(Utils.CaricaShared("default_lang",instance));
        Configuration config = getBaseContext().getResources().getConfiguration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
    }

    // *** PULSANTE PER CONFERMARE LA RICHIESTA DI ASSISTENZA *** //
    public void confirmVipReserve(View view){

        // The prefix is sent without its plus sign, so +39 goes as 39. Phone and note are trimmed
        // first.
        try{

            // se telefono o prefisso mancanti esco
            if (!checkAssistance())
                return;

            // invio la richiesta; se non parte mostro l'avviso
            if(!user.tryInsertVipAssistance(this,String.valueOf(user.TRAVEL_ID),note.getText().toString().trim(),speakEnglish,phone.getText().toString().trim(),prefix.getText().toString().replace("+",""),this))
                customDialog.showDialog(this,getString(R.string.connection_failed),getString(R.string.operation_delayed));

            // The overlay is shown even when the request did not start. Only customUserDelegate
            // cases 5 and 11 or customUserDelegateError hide it again.
            relProgress.setVisibility(View.VISIBLE);

        }catch (Exception e){
            e.getMessage();}
    }

    // *** STABILISCO SE TUTTI I PARAMETRI SONO STATI POPOLATI *** //
    public boolean checkAssistance(){

        // Both fields are checked before returning, so every empty field gets its red border at
        // once.
        boolean valid = true;

        // *** LETTURA NUMERO DI TELEFONO *** //
        if(phone.getText().toString().equals("")){

            phone.setBackground(getResources().getDrawable(R.drawable.border_message_red));
            valid = false;
        }

        // *** LETTURA PREFISSO TELEFONICO *** //
        if(prefix.getText().toString().equals("")){

            prefix.setBackground(getResources().getDrawable(R.drawable.border_message_red));
            valid = false;
        }

        return valid;
    }

    // *** LOAD XML LAYOUT *** //
    public void InizializeControl(){

        relSlider = (RelativeLayout)findViewById(R.id.relSlideWrap);
        // Starts with the menu closed: a translation of zero is what the open-menu checks compare
        // against.
        relSlider.setTranslationX(0);

        menu = (User_Menu)findViewById(R.id.menuView);
        note = (EditText)findViewById(R.id.note);
        phone = (EditText)findViewById(R.id.edtphone);
        prefix = (AutoCompleteTextView)findViewById(R.id.edtPref);
        toggleSpeak = (ToggleButton)findViewById(R.id.toggleEnglish);
        btnvip = (Button)findViewById(R.id.btnvip);
        relVip = (RelativeLayout)findViewById(R.id.relativeVip);
        // relInfo and relContainer are bound to the same view.
        relInfo = (RelativeLayout)findViewById(R.id.relContainer);
        titoloSchermata =(TextView)findViewById(R.id.titoloSchermata);
        departureDate = (TextView)findViewById(R.id.txtdepdate);
        departureTime = (TextView)findViewById(R.id.txtdeptime);
        btnPref = (Button)findViewById(R.id.btnPref);
        viewSuggest = findViewById(R.id.viewAutocomplete);
        autoSuggest = (EditText)findViewById(R.id.autoSuggest);
        listSuggest = (ListView)findViewById(R.id.listSuggest);
        relContainer = (RelativeLayout)findViewById(R.id.relContainer);
        confirmReserve = (Button)findViewById(R.id.confirmReserve);
        relProgress = (RelativeLayout)findViewById(R.id.relProgress);
        relProgress.setAlpha(0.7f);

        // The titolo extra is optional; without it the title keeps its layout text.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
            titoloSchermata.setText(bundle.getString("titolo"));

        // The overlay stays up until the assistance read answers in case 5 or fails.
        relProgress.setVisibility(View.VISIBLE);

        // *** VADO IN CERCA DI VIP_ASSISTANCE AL FINE DI VEDERE SE ABBIAMO GIA' ASSISTANCE *** //
        user.tryReadVipAssistance(instance, "", "", this);

        // *** LEGGO TUTTI I PREFISSI PER COMPILARE L'AUTOSUGGEST *** //
        loadPrefix();

        // *** SE NON INCLUSA NELLE VIP NON MI VISUALIZZO *** //
        if(!user.VIP_DESK_ENABLED)
            relVip.setVisibility(View.GONE);

        // *** SE DATI TRAVEL NON IMPOSTATI LI RILEGGO *** //
        if(user.TRAVEL_DATA==null){

            // Answered in customUserDelegate case 4, which fills the departure fields. It uses the
            // stored login credentials.
            user.tryReadDataTravel(instance,Utils.CaricaShared("login_email",instance),Utils.CaricaShared("login_password",instance),this);
        }else{

            try{

                // A missing key or a failing date conversion leaves the departure fields unset.
                String departure = user.TRAVEL_DATA.getString("departure_date");
                departureDate.setText(Utils.getDataCustom(Utils.getData(departure),"dd/MM/yyyy","dd/MMM/yyyy"));
                departureTime.setText(user.TRAVEL_DATA.getString("departure_time"));

            }catch(Exception e){e.getMessage();}

        }
    }

    // *** METODO PER APRIRE L'AUTOSUGGEST - IL PREFISSO RAPPRESENTA LA RICERCA PER LISTA *** //
    public void openSearch (View view){

        viewSuggest.setVisibility(View.VISIBLE);
        // Opening the search shows the full, unfiltered prefix list.
        listSuggest.setAdapter(new adapter_suggested_prefix(this,instance,arrPrefix,2));
    }

    // *** METODO PER CHIUDERE L'AUTOSUGGEST - PREFISSO MAPPA *** //
    public void closeSearch (View view){

        viewSuggest.setVisibility(View.GONE);
    }

    // *** METODO PER DAR L'OK QUANDO SCELTO IL CODI COUNTRY WSENZA USARE LA LISTVIEW *** //
    public void confirmChooseByList(View view){

        viewSuggest.setVisibility(View.GONE);
    }

    // *** METODO PER LA COMPILAZIONE DEL PREFISSO CONTROLLATA TRAMITE CLICK SULL'ITEM *** //
    public static void compileAutoByList(String s){

        // s must contain a space, as the entries built by loadPrefix do. For example, "+39 Italy"
        // puts +39 in the prefix field; without a space, substring throws.
        viewSuggest.setVisibility(View.GONE);
        prefix.setText(s.substring(0,s.indexOf(" ")));
        phone.requestFocus();
    }

    // *** LEGGO I PREFISSI DAL FILE JSON IN ASSET *** //
    public void loadPrefix(){

        try{

            // If the asset text is not a JSON array, arrPrefix stays null. A bad entry stops the
            // loop and keeps the entries read so far.
            JSONArray jsonArray = new JSONArray(Utils.readJSONFromAsset(instance));
            arrPrefix = new ArrayList<>();

            for (int i=0;i<jsonArray.length();i++){
                // Each entry is dial_code, one space, then name. compileAutoByList cuts at that
                // first space.
                arrPrefix.add(jsonArray.getJSONObject(i).getString("dial_code")+" "+jsonArray.getJSONObject(i).getString("name"));
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    // *** PULSANTE PER INSERIRE I DATI DI PHONE E PREFIX REGISTRATI IN FASE DI LOGIN *** //
    public void loadUserNumber(View view){

        try {

            // The plus sign is added here because confirmVipReserve strips it before sending. If a
            // key is missing, fields already set stay filled.
            phone.setText(user.logged_user_data.getString("phone_number"));
            prefix.setText("+"+user.logged_user_data.getString("country_calling_code"));
        }catch(JSONException e){
            e.printStackTrace();
        }

    }

    // *** GESTISCO LE RISPOSTE DEL SERVER (DATI VOLO, INSERIMENTO E LETTURA VIP_ASSISTANCE) *** //
    @Override
    public void customUserDelegate(JSONObject message, int typeService){

        try{

            switch (typeService){

                case 4:{

                    // Reply with travel data; a null message leaves the fields as they are.
                    if(message==null)
                        return;

                    try{
                        departureDate.setText(Utils.getDataCustom(Utils.getData(message.getString("departure_date")),"dd/MM/yyyy","dd/MMM/yyyy"));
                        departureTime.setText(message.getString("departure_time"));
                    }catch(JSONException e){e.printStackTrace();}
                }
                break;

                case 11:{

                    relProgress.setVisibility(View.GONE);
                    Intent vipDetail = new Intent(this,vip_detail.class);
                    // Clearing the task means going back from the detail does not return to this
                    // form.
                    vipDetail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    // The detail gets a single-entry array built from the form values and the new
                    // insert_id, with status 0.
                    JSONObject object = new JSONObject();
                    JSONArray array = new JSONArray();

                    object.put("note",note.getText().toString());
                    object.put("tel",phone.getText().toString());
                    object.put("pref",prefix.getText().toString());
                    object.put("idvip",message.getString("insert_id"));
                    object.put("status","0");
                    array.put(object);

                    vipDetail.putExtra("id",array.toString());
                    startActivity(vipDetail);
                }
                break;

                case 5:{

                    // Reply to the assistance read. The click runs while openVipDesk is still
                    // false, so it shows the form. Only after the flag is set do later presses
                    // open the detail.
                    relProgress.setVisibility(View.GONE);

                    // *** mostro il form di richiesta *** //
                    btnvip.performClick();

                    // The value false means no assistance is open. Any other value is read as an
                    // object of assistances keyed by id.
                    if (!message.getString("vip_ass").equals("false")){
                        arrayVipOpen = PopolateList(message,0);
                        openVipDesk = true;
                    }
                }
                break;
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    // *** STABILISCO SE POPOLARE L'ARRAY PER REQUEST O DETAIL - CAMPO STATUS STABILISCE *** //
    public JSONArray PopolateList(JSONObject message, int statusReserve){

        try{

            // For example, {"vip_ass":{"7":{...}}} gives [{"vip_id":"7","dict":{...},"status":0}].
            // A key whose value cannot be read is skipped, and any other failure returns an empty
            // array.
            JSONArray startArray = new JSONArray();
            JSONObject obj = message.getJSONObject("vip_ass");
            Iterator<String> keys = obj.keys();

            // *** Concateno l'oggetto al JSONArray - Al fine di usare un Parser per listview *** //
            while(keys.hasNext()) {

                String key = keys.next();
                Object value = null;

                try{
                    value = obj.get(key);

                    // *** Creo l'oggetto da aggiungere*** //
                    JSONObject addDict = new JSONObject();
                    addDict.put("vip_id",key);
                    addDict.put("dict",value);
                    addDict.put("status",statusReserve);

                    startArray.put(addDict);

                }catch(JSONException exJason){}

            }
            return startArray;
        }catch(Exception e){

            e.printStackTrace();
            return new JSONArray();
        }
    }

    @Override
    public void customUserDelegateError(CustomError errorCheck){

        relProgress.setVisibility(View.GONE);

        String messageError = "";
        // Messages are joined with no separator; an empty list shows an empty message.
        for (int cont =0;cont<=errorCheck.error.size()-1;cont++){
            messageError += errorCheck.error.get(cont).message; }

        customDialog.showDialog(this,getString(R.string.dialog_attenzione),messageError);
    }

    // *** METODO PER APERTURA E CHIUSURA DEL MENU *** //
    public void showHideMenu(View view){
        Utils.showHideMenu(this,relSlider,menu);}

    // ** BACK: CHIUDO IL MENU SE APERTO, ALTRIMENTI CHIEDO CONFERMA DI USCITA *** //
    @Override
    public void onBackPressed(){

        // Back closes an open menu first. It asks to exit only when the menu is closed.
        if(relSlider.getTranslationX()>0)
            showHideMenu(null);
        else{

            // The delegate is set so that the confirm button reaches customAlertAction.
            customDialog.delegate = this;
            customDialog.showDialogWithConfirmButton(this,getString(R.string.dialog_attenzione),getString(R.string.dialog_exit),getString(R.string.close),true,R.color.header_bg);
        }
    }

    // *** CONFERMA DELL'ALERT DI USCITA: CHIUDO LA SCHERMATA *** //
    @Override
    public void customAlertAction(String type){
        // Any confirmation type closes the screen.
        finish();
    }


    @Override
    public void onResume(){
        // Runs after onCreate and on every return to this screen, so the departure fields refresh
        // from TRAVEL_DATA each time.
        super.onResume();

        // se dati travel non impostati li rileggo
        if(user.TRAVEL_DATA==null){

            user.tryReadDataTravel(instance,Utils.CaricaShared("login_email",instance),Utils.CaricaShared("login_password",instance),this);
        }else{

            try{

                String departure = user.TRAVEL_DATA.getString("departure_date");
                departureDate.setText(Utils.getDataCustom(Utils.getData(departure),"dd/MM/yyyy","dd/MMM/yyyy"));
                departureTime.setText(user.TRAVEL_DATA.getString("departure_time"));

            }catch(Exception e){e.getMessage();}
        }
    }
}
