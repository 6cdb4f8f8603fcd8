/*
 * Android screen where a traveller enters or edits flight data (flight number, departure date and
 * time, departure and destination airport codes, travel document number and type, layover flag)
 * and sends it through the shared UserController. On start it fills the form from a JSON string
 * passed as the "sourceData" intent extra, or else asks the server for it. It then loads airport
 * lists that feed both the autocomplete fields and a searchable list overlay. checkForm applies
 * the per-field rules held in user.TRAVEL_FIELD before confirmDesk inserts or updates the record.
 * Server replies arrive in customUserDelegate, sorted by a numeric tag, and dialog buttons come
 * back through customAlertAction, which acts on the actionAlert value set just before the dialog
 * was shown.
 */
package it.brimeto.brimeto;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the callback target for both UserController requests and CustomAlertDialog buttons, so
 * results land in customUserDelegate and customAlertAction on this same instance.
 */
public class Priority_desk extends Activity implements CustomUserDelegate, CustomAlertDelegate {

    UserController user;
    TextView txtDepartureDate,txtDepartureTime,txtDocType;
    ToggleButton toggleLayover;
    /**
     * Holds "S" for a layover and "N" otherwise; the toggle listener and CompilePage keep it in
     * step with the toggle, and confirmDesk sends it as is.
     */
    String layover="N";
    EditText edtFlightN,edtDocN;
    /**
     * Static so that the static compileAutoByList can reach these views; they are assigned in
     * InitializeControl, which must run first.
     */
    static AutoCompleteTextView autoDeparture,autoDestination;
    Button btnVip;
    /**
     * Airport codes sent by confirmDesk, set from a suggestion pick, from the list overlay or from
     * the server data.
     */
    static String departureAirport,destinationAirport;
    ArrayAdapter<String> adapterDeparture,adapterDestination;
    RelativeLayout relProgress;
    ListView listAirport;
    /**
     * Created when the activity is created; getDepartureTime reads its hour and minute as the
     * picker default, and the date listener writes into it.
     */
    Calendar myCalendar = Calendar.getInstance();
    boolean statusDepartureData,statusDestinationData;
    /**
     * source is the raw JSON from the intent extra; depDate is the chosen departure date as a
     * day/month/year string, written by the date listener and read back by getDepartureDate and
     * confirmDesk.
     */
    String source,depDate;
    boolean errorDate;
    CustomAlertDialog customDialog=new CustomAlertDialog();
    /**
     * Rebuilt on each checkForm call with the labels of empty "suggested" fields shown before
     * confirming.
     */
    ArrayList<String> arraySuggested=new ArrayList<>();
    ArrayList<String> arrayError=new ArrayList<>();
    /**
     * Server airport arrays; arrayDestination is also the list of valid codes that checkForm
     * checks both airport fields against.
     */
    JSONArray arrayDeparture=new JSONArray();
    JSONArray arrayDestination=new JSONArray();
    /**
     * Display strings of the form code-airport,city-country built by PopolateList for the
     * autocomplete adapters and the search overlay.
     */
    ArrayList<String> arrayDest=new ArrayList<>();
    ArrayList<String> arrayDep=new ArrayList<>();
    /**
     * Either "departure" or "destination", set by openSearch; it picks which list the overlay
     * filters and which field compileAutoByList fills.
     */
    private static String TYPE_SEARCH_AIRPORT="";
    static RelativeLayout relSearchAirport;
    Button closeSearchAirport;
    static EditText autoAirportSearch;
    TextView titoloAutocomplete;
    static Button btnConfirm;
    /**
     * Names the pending dialog action: "confirm" sends the data, while "return" and "exit" end the
     * screen through customAlertAction.
     */
    String actionAlert="";
    static RelativeLayout relSlider;
    RadioButton radioBP,radioTK;
    /**
     * Document type sent to the server, either "BP" or "TK".
     */
    String typePass="";
    User_Menu menu;
    /**
     * Application context from GlobalContext, used for shared preferences, adapters, server calls
     * and closing the keyboard.
     */
    static Context instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Leaves fullscreen and pans the window for the keyboard so focused fields stay visible.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.gialloSfondo));
        instance= GlobalContext.getInstance().getContext();

        //user
        user=UserController.getInstance();
        // Routes every UserController result for this screen to customUserDelegate and
        // customUserDelegateError.
        user.delegate=this;

        // Must precede setContentView so the layout is inflated with the stored language already
        // applied.
        loadLanguage();
        setContentView(R.layout.priority_desk);
        // Runs before the listeners below, which attach to views it looks up; it also starts
        // reading the travel data.
        InitializeControl();

        //listener toggle
        toggleLayover.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                {
                    // The layover state is kept as the same "S"/"N" letters the server uses in its
                    // transit field.
                    layover="S";

                }
                else
                {
                    layover="N";
                }
            }
        });

        // The two radio buttons are kept exclusive by hand: checking one unchecks the other, and
        // an uncheck event leaves typePass untouched.
        radioBP.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                {
                    typePass="BP";
                    radioTK.setChecked(false);
                }
            }
        });
        radioTK.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                {
                    typePass="TK";
                    radioBP.setChecked(false);
                }
            }
        });

        autoDeparture.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Suggestion entries start with the three-letter airport code, e.g.
                // "FCO-Fiumicino,Rome-Italy", so only the first three characters are kept as the
                // code, in the field too.
                departureAirport= (String) parent.getItemAtPosition(pos);
                departureAirport=departureAirport.substring(0,3);
                autoDeparture.setText(departureAirport,false);
            }
        });

        autoDestination.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                destinationAirport= (String) parent.getItemAtPosition(pos);
                destinationAirport=destinationAirport.substring(0,3);
                autoDestination.setText(destinationAirport,false);
            }
        });

        autoDestination.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is the number of characters just inserted, so typing restores the grey
                // border that checkForm may have turned red; deleting text leaves the border as it
                // is.
                if (count > 0) {
                    autoDestination.setBackground(getResources().getDrawable(R.drawable.border_message_grey_btn));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        autoDeparture.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count > 0) {
                    autoDeparture.setBackground(getResources().getDrawable(R.drawable.border_message_grey_btn));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        autoAirportSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-filters the overlay list on every keystroke, using the list that openSearch
                // chose, and replaces the adapter each time.
                if(TYPE_SEARCH_AIRPORT.equals("departure")){
                    listAirport.setAdapter(new adapter_airports( Priority_desk.this,instance, Utils.searchByFilterSuggest(autoAirportSearch.getText().toString(),arrayDep)));
                }else{
                    listAirport.setAdapter(new adapter_airports( Priority_desk.this, instance, Utils.searchByFilterSuggest(autoAirportSearch.getText().toString(),arrayDest)));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        edtFlightN.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count > 0) {
                    // Typing again clears the red error border set by checkForm.
                    edtFlightN.setBackground(getResources().getDrawable(R.drawable.border_message_round_white));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        edtDocN.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count > 0) {
                    edtDocN.setBackground(getResources().getDrawable(R.drawable.border_message_round_white));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        txtDepartureDate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Once a date is set, the red background from a failed check is made transparent
                // again.
                if (s.length() != 0)
                    txtDepartureDate.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        txtDepartureTime.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() != 0)
                    txtDepartureTime.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //CONTROL TOUCHES ON SCREEN
        relSlider.setOnTouchListener(new View.OnTouchListener() {
            // While the menu is open (translation above zero), a press or release on the sliding
            // content closes it; returning true consumes every touch on this container.
            public boolean onTouch(View v, MotionEvent event) {

                final int action = event.getAction();

                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:

                    {
                        if(v.getTranslationX()>0)
                        {
                            Priority_desk.this.showHideMenu(null);

                        }
                        break;}

                }


                // indicate event was handled


                return true;


            }});
    }

    /**
     * Looks up the views, highlights the menu entry, sets BP as the default document type and then
     * starts loading the travel data.
     */
    public void InitializeControl() {
        relSlider=(RelativeLayout)findViewById(R.id.relSlideWrap);
        relSlider.setTranslationX(0);
        menu=(User_Menu)findViewById(R.id.menuView);

        //MENU SELECT
        RelativeLayout relSkip=(RelativeLayout)menu.findViewById(R.id.relSkip);
        // Gives the relSkip menu entry the yellow focus background.
        relSkip.setBackground(getResources().getDrawable(R.drawable.focus_on_button_yellow));

        edtDocN=(EditText)findViewById(R.id.edtDocN);
        autoDeparture=(AutoCompleteTextView)findViewById(R.id.autoDeparture);
        autoDestination=(AutoCompleteTextView)findViewById(R.id.autoDestination);
        txtDocType=(TextView)findViewById(R.id.txtDocType);
        txtDepartureDate=(TextView)findViewById(R.id.txtDepartureDate) ;
        txtDepartureTime=(TextView)findViewById(R.id.txtDepartureTime) ;
        edtFlightN=(EditText)findViewById(R.id.edtFlightNumber) ;
        toggleLayover=(ToggleButton)findViewById(R.id.toggleLayover);
        btnVip=(Button) findViewById(R.id.btnVip);
        relSearchAirport=(RelativeLayout)findViewById(R.id.viewAutocomplete);
        closeSearchAirport=(Button)findViewById(R.id.closeAutoSearch);
        autoAirportSearch=(EditText)findViewById(R.id.autoSuggest);
        btnConfirm=(Button)findViewById(R.id.btnConfirm);
        listAirport=(ListView)findViewById(R.id.list);
        titoloAutocomplete=(TextView)findViewById(R.id.titleAutocomplete);
        relProgress=(RelativeLayout)findViewById(R.id.relProgress);
        // Makes the progress overlay partly see-through.
        relProgress.setAlpha((float) 0.7);
        radioBP=(RadioButton)findViewById(R.id.radioBP);
        radioBP.setChecked(true);
        // The radio listeners are attached only after this method returns, so checking BP here
        // fires none of them and typePass has to be set directly.
        typePass="BP";
        radioTK=(RadioButton)findViewById(R.id.radioTK);

        // Must run last, because the data may be written straight into the views found above.
        ReadDataTravel();
    }

    //LANGUAGE
    public void loadLanguage(){
        // Reads the language code saved under "default_lang" and updates the base context's
        // resource configuration to that locale.
        String language=Utils.CaricaShared("default_lang",instance);
        Locale locale = new Locale(language);
        Resources res = getBaseContext().getResources();
        Configuration conf = res.getConfiguration();
        conf.locale = locale;
        res.updateConfiguration(conf, res.getDisplayMetrics());
    }

    /**
     * Shows the progress overlay, then fills the form from the "sourceData" extra when one exists;
     * otherwise it asks the server using the stored login, and the reply comes back as tag 4.
     */
    public void ReadDataTravel(){
        try {
            relProgress.setVisibility(View.VISIBLE);
            //read data travel from the intent extras, otherwise from the server
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                source=bundle.getString("sourceData");
                if(source!=null) {
                    // Same sequence as the tag 4 server path: fill the form first, then load
                    // airports.
                    CompilePage(new JSONObject(source));
                    LoadAirports();
                }else{
                    user.tryReadDataTravel(instance, Utils.CaricaShared("login_email", instance), Utils.CaricaShared("login_password", instance), this);
                }
            }else{
                user.tryReadDataTravel(instance, Utils.CaricaShared("login_email", instance), Utils.CaricaShared("login_password", instance), this);
            }
        }catch (JSONException e) {
            // A malformed extra is only logged; the form is not filled.
            e.printStackTrace();
        }
    }

    /**
     * Copies the server fields into the form and the state fields; getString throws on a missing
     * key, which stops filling at that point.
     */
    public void CompilePage(JSONObject result) {
        try {
            if(result!=null) {
                edtFlightN.setText(result.getString("flight_number"));
                //--Formatto la data di partenza
                depDate= Utils.getData(result.getString("departure_date"));
                // Reformats the date from day/month-number/year to day/abbreviated-month/year and
                // upper-cases it for display, while depDate keeps the numeric form.
                txtDepartureDate.setText(Utils.getDataCustom(depDate,"dd/MM/yyyy","dd/MMM/yyyy").toUpperCase());
                txtDepartureTime.setText(result.getString("departure_time"));
                autoDestination.setText(result.getString("destination_airport"));
                // Codes from the server are stored as given, with no three-character cut.
                destinationAirport=result.getString("destination_airport");
                autoDeparture.setText(result.getString("departure_airport"));
                departureAirport=result.getString("departure_airport");
                edtDocN.setText(result.getString("travel_doc_number"));
                //set layover S/N
                layover=result.getString("transit");
                // Only "S" checks the toggle; layover itself keeps whatever value the server sent.
                if(layover.equals("S")){
                    toggleLayover.setChecked(true);
                }else{
                    toggleLayover.setChecked(false);
                }
                // Any document type other than "BP" is treated as "TK".
                if(result.getString("travel_doc_type").equals("BP")){
                    typePass="BP";
                    radioBP.setChecked(true);
                }else{
                    typePass="TK";
                    radioTK.setChecked(true);
                }
            }
            relProgress.setVisibility(View.GONE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the airport list overlay unfiltered; the clicked view's tag picks the list, and any
     * tag other than "departure" selects destination. The confirm button is hidden while the
     * overlay is shown.
     */
    public void openSearch(View view){
        relSearchAirport.setVisibility(View.VISIBLE);
        titoloAutocomplete.setText(getResources().getString(R.string.select_autocomplete_airports));

        if (view.getTag().toString().equals("departure")) {
            TYPE_SEARCH_AIRPORT = "departure";
            listAirport.setAdapter(new adapter_airports(  this, instance,  arrayDep));
        } else {
            TYPE_SEARCH_AIRPORT="destination";
            listAirport.setAdapter(new adapter_airports(  this, instance,  arrayDest));
        }
        btnConfirm.setVisibility(View.GONE);
    }

    /**
     * Clearing the search text fires the search watcher, which resets the list filter; the confirm
     * button is shown again.
     */
    public void closeSearch(View view){
        relSearchAirport.setVisibility(View.GONE);
        autoAirportSearch.setText("");
        btnConfirm.setVisibility(View.VISIBLE);
        Utils.CloseKeyBoard(instance, view);
    }

    /**
     * Fills the field chosen by openSearch with the first three characters of the picked entry,
     * taken to be the airport code, and closes the overlay. Being static, it reaches the views
     * only through the static fields.
     */
    public static void compileAutoByList(String data){

        relSearchAirport.setVisibility(View.GONE);
        btnConfirm.setVisibility(View.VISIBLE);
        //set the airport code chosen from the list
        if (TYPE_SEARCH_AIRPORT.equals("departure")) {
            autoDeparture.setText(data.substring(0,3));
            departureAirport=autoDeparture.getText().toString();
        } else {
            autoDestination.setText(data.substring(0,3));
            destinationAirport=autoDestination.getText().toString();
        }

        Utils.CloseKeyBoard(instance,relSlider);
    }

    /**
     * Only hides the overlay; it does not change the fields or the confirm button.
     */
    public void confirmChooseByList(View view){

        relSearchAirport.setVisibility(View.GONE);

    }

    /**
     * Does nothing when checkForm fails. If suggested fields are empty, their labels are appended
     * one per line to the message, and sending waits for the dialog's confirm button (actionAlert
     * "confirm").
     */
    public void confirmTravelData(View view){
        if(checkForm()){
            if(arraySuggested.size()>0){
                String msg=getString(R.string.suggested_edit);
                for(String s:arraySuggested){
                    msg+=s+"\n";
                }
                customDialog.delegate=this;
                actionAlert="confirm";
                customDialog.showDialogWithConfirmButton(this,getString(R.string.priority_desk_title),msg,getString(R.string.suggested_mex_not_now),true,R.color.gialloButton);
            }else{
                confirmDesk();
            }
        }
    }

    /**
     * Inserts a new record when TRAVEL_ID is 0 and updates it otherwise; a false return from the
     * try call means the request was not started and shows a connection dialog, while real replies
     * arrive through the delegate.
     */
    private void confirmDesk(){
        relProgress.setVisibility(View.VISIBLE);
        String depD=depDate;
        // With no date picked, the insert path sends an empty string.
        if(depD== null){
            depD="";
        }
        if(user.TRAVEL_ID==0){
            if(!user.tryInsertDataTravel(instance,Utils.CaricaShared("login_email",instance),Utils.CaricaShared("login_password",instance),edtFlightN.getText().toString().trim(),txtDepartureTime.getText().toString().trim(),depD,departureAirport,destinationAirport,typePass,edtDocN.getText().toString().trim(),layover,Priority_desk.this)){
                customDialog.showDialog(Priority_desk.this,getString(R.string.connection_failed),getString(R.string.operation_delayed));
            }
        }else{
            // The update path sends depDate with every dash replaced by a slash.
            if(!user.tryUpdateDataTravel(instance,Utils.CaricaShared("login_email",instance),Utils.CaricaShared("login_password",instance),edtFlightN.getText().toString().trim(),txtDepartureTime.getText().toString().trim(),depDate.replace("-","/"),departureAirport,destinationAirport,typePass,edtDocN.getText().toString().trim(),layover,Priority_desk.this)){
                customDialog.showDialog(Priority_desk.this,getString(R.string.connection_failed),getString(R.string.operation_delayed));
            }
        }
    }

    /**
     * Opens the date picker on the stored depDate if there is one, else on today.
     */
    public void getDepartureDate(View v)
    {
        Calendar cal;
        int day, month,year;

        if (depDate!=null && !depDate.equals("")) {
            Date date = Utils.getDateFormat(depDate);
            day = Integer.parseInt((String) DateFormat.format("dd",date));
            month = Integer.parseInt((String) DateFormat.format("MM",date));
            year = Integer.parseInt((String) DateFormat.format("yyyy",date));
            // DatePickerDialog counts months from zero, so the parsed month number is lowered by
            // one; month 03 opens as index 2.
            DatePickerDialog dialog = new DatePickerDialog(Priority_desk.this, dep_date, year, month-1, day);
            dialog.show();
        } else {
            cal = Calendar.getInstance();
            year = cal.get(Calendar.YEAR);
            month = cal.get(Calendar.MONTH);
            day = cal.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog dialog = new DatePickerDialog(Priority_desk.this, dep_date, year, month, day);
            dialog.show();
        }
    }
    /**
     * Starts the time picker from the field's "HH:mm" text, for example "09:30" gives hour 9 and
     * minute 30, or else from myCalendar. The picker is shown in 12-hour mode, but the result is
     * written as zero-padded 24-hour time.
     */
    public void getDepartureTime(View v) {
        Calendar now;
        int hour, minute;
        if (!txtDepartureTime.getText().toString().equals("")){
            String[] time = txtDepartureTime.getText().toString().split(":");
            hour = Integer.parseInt(time[0].trim());
            minute = Integer.parseInt(time[1].trim());
        }
        else{
            now = myCalendar;
            hour = now.get(Calendar.HOUR_OF_DAY);
            minute = now.get(Calendar.MINUTE);
        }
        TimePickerDialog dialog = new TimePickerDialog(Priority_desk.this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                String time = String.format("%02d:%02d", hourOfDay, minute);
                txtDepartureTime.setText(time);
            }
        }, hour, minute, false);
        dialog.show();
    }

    /**
     * Handles the picked date. Today's date and later dates are accepted; earlier dates only show
     * a warning and leave the field and depDate unchanged.
     */
    DatePickerDialog.OnDateSetListener dep_date = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear + 1);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            // monthOfYear is zero-based, so one is added to build the day/month/year string that
            // is parsed.
            Date date = Utils.getDateFormat(dayOfMonth+"/"+(monthOfYear+1)+"/"+year);
            Calendar cal = Calendar.getInstance();
            Date dataToday = cal.getTime();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            String todayDate = sdf.format(dataToday);
            // The yyyyMMdd strings are compared first, so a date on today's calendar day is
            // accepted even though dataToday also holds the current time of day, which before()
            // would count against it.
            if (sdf.format(date).equals(todayDate)){//data uguale a quella di oggi
                String mese = new DateFormatSymbols().getMonths()[monthOfYear];
                // Shows the day zero-padded and the first three letters of the default locale's
                // month name, upper-cased; for day 5 and index 2 in English the display starts
                // "05/MAR/" and depDate becomes "05/03/" plus the year.
                txtDepartureDate.setText(String.format("%02d",dayOfMonth)+"/"+ mese.substring(0,3).toUpperCase() +"/"+year);
                depDate = String.format("%02d",dayOfMonth)+"/"+ String.format("%02d",monthOfYear+1) +"/"+year;
            }else {
                if( date.before(dataToday)){//data inferiore rispetto a quella di oggi
                    customDialog.showDialog(Priority_desk.this, getString(R.string.dialog_attenzione), getString(R.string.data_not_valid));
                }
                else{//altre date
                    String mese = new DateFormatSymbols().getMonths()[monthOfYear];
                    txtDepartureDate.setText(String.format("%02d",dayOfMonth)+"/"+ mese.substring(0,3).toUpperCase() +"/"+year);
                    depDate = String.format("%02d",dayOfMonth)+"/"+ String.format("%02d",monthOfYear+1) +"/"+year;
                }

            }
        }
    };




    /**
     * Walks the rule objects in user.TRAVEL_FIELD, maps each "campo" name to its view and label,
     * and applies its "obbligo" rule. Returns false if any required field is empty or any airport
     * field fails the code check. A name that maps to no view leaves view null, and instanceof on
     * null is false, so that rule has no effect.
     */
    public boolean checkForm(){
        boolean status=true;
        try {
            JSONArray fields=user.TRAVEL_FIELD;
            arraySuggested=new ArrayList<>();
            View view=null;
            JSONArray arrayCountry=Utils.countries;
            for(int i=0;i<fields.length();i++){
                view=null;
                boolean isAdt=false;
                String label="";
                if(fields.getJSONObject(i).getString("campo").equals("destination_airport")){
                    isAdt=true;
                    view=autoDestination;
                    label=getString(R.string.dest_airport);
                }

                if(fields.getJSONObject(i).getString("campo").equals("departure_airport")){
                    isAdt=true;
                    view=autoDeparture;
                    label=getString(R.string.departure_airport);
                }

                if(fields.getJSONObject(i).getString("campo").equals("departure_date")){
                    view=txtDepartureDate;
                    label=getString(R.string.departure_date);
                }
                if(fields.getJSONObject(i).getString("campo").equals("departure_time")){
                    view=txtDepartureTime;
                    label=getString(R.string.departure_time);
                }

                if(fields.getJSONObject(i).getString("campo").equals("travel_doc_number")){
                    view=edtDocN;
                    label=getString(R.string.travel_doc_numebr);
                }

                if(fields.getJSONObject(i).getString("campo").equals("flight_number")){
                    view=edtFlightN;
                    label=getString(R.string.flight_number);
                }

                if(fields.getJSONObject(i).getString("campo").equals("travel_doc_type")){
                    view=txtDocType;
                    label=getString(R.string.travel_doc_type);
                }

                //check if airport correct
                if(isAdt){
                    boolean statusAdt=false;
                    // Matches the field text exactly, case included, against the "i3" code of each
                    // destination entry; with an empty arrayDestination, for example before the
                    // lists arrive, no airport field can pass.
                    for(int h=0;h<=arrayDestination.length()-1;h++){
                        if(view instanceof EditText){
                            if(((EditText)view).getText().toString().equals(arrayDestination.getJSONObject(h).getString("i3"))){
                                statusAdt=true;
                            }
                        }
                    }

                    // A field with no matching code is marked red and forces the form invalid.
                    if(!statusAdt){
                        view.setBackground(getResources().getDrawable(R.drawable.border_message_red));
                        arrayError.add(view.toString());
                        status=false;
                    }
                }

                // "R" marks a required field. Because EditText extends TextView, the second check
                // also runs for text inputs, while txtDocType, date and time reach only the
                // TextView branch.
                if(fields.getJSONObject(i).getString("obbligo").equals("R")){
                    if(view instanceof EditText){
                        if(((EditText)view).getText().toString().equals("")){
                            view.setBackground(getResources().getDrawable(R.drawable.border_message_red));
                            status=false;
                        }
                    }

                    if(view instanceof TextView){
                        if(((TextView)view).getText().toString().equals("")){
                            view.setBackground(getResources().getDrawable(R.drawable.border_message_red));
                            status=false;
                        }
                    }
                }
                // "S" marks a suggested field: emptiness is only collected for the warning. Only
                // EditText fields qualify, which includes the airport autocompletes but not date,
                // time or document type.
                if(fields.getJSONObject(i).getString("obbligo").equals("S")){
                    if(view instanceof EditText){
                        if(((EditText)view).getText().toString().equals("")){
                            arraySuggested.add(label);
                        }
                    }
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }

        return status;
    }

    /**
     * Shows the progress overlay; it is hidden again when the tag 15 airport reply arrives or an
     * error is reported.
     */
    public void LoadAirports() {
        relProgress.setVisibility(View.VISIBLE);
        user.tryReadAirportData(instance,"tax", this);
    }

    public void showHideMenu(View v) {
        Utils.showHideMenu(this,relSlider,menu);
    }

    //INIZIO REGION CUSTOM USER DELEGATE
    @Override
    public void customUserDelegate(JSONObject result, int callTag) {
        // Tags 14 and 15 are tested separately from tags 4, 3 and 2. Tag 14 stores the departure
        // list and then asks for all airports; tag 15 stores the destination list and hides the
        // overlay. So destinations are loaded only after departures.
        try {
            //Get all airport
            if (callTag == 15) {
                statusDestinationData = true;
                arrayDestination = result.getJSONArray("airports");
                PopolateList(15);
                relProgress.setVisibility(View.GONE);
            } else if (callTag == 14) {
                statusDepartureData = true;
                arrayDeparture = result.getJSONArray("airports");
                PopolateList(14);
                user.tryReadAirportData(instance,"all", this); //get all airports

            }
            //travel data read from the server
            if(callTag==4){
                // Server travel data takes the same path as the intent extra: fill the form, then
                // load airports.
                CompilePage(result);
                LoadAirports();
            }else if (callTag == 3) {
                relProgress.setVisibility(View.GONE);
                // Tags 3 and 2 both open Reserve_vip titled "FAST TRACK" in a new task; only tag 3
                // hides the overlay first.
                Intent intent = new Intent(this, Reserve_vip.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("titolo", "FAST TRACK");
                startActivity(intent);

            }else if(callTag==2){

                //open the vip activity
                Intent intent = new Intent(this, Reserve_vip.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("titolo", "FAST TRACK");
                startActivity(intent);

            }

        } catch (JSONException e) {

        }

    }

    /**
     * Appends one "i3-aeroporto,city-nazione" string per airport to arrayDep (code 14) or
     * arrayDest (any other code) without clearing it first, then attaches an adapter that suggests
     * after one typed character.
     */
    public void PopolateList(int code) {
        try {
            JSONArray elenco;
            if (code == 14) { //Départ
                elenco = arrayDeparture;
                for (int i = 0; i < elenco.length(); i++) {
                    arrayDep.add(elenco.getJSONObject(i).getString("i3") + "-" + elenco.getJSONObject(i).getString("aeroporto")+","+elenco.getJSONObject(i).getString("city")+"-"+elenco.getJSONObject(i).getString("nazione"));

                }
                adapterDeparture = new ArrayAdapter<String>(instance, android.R.layout.simple_spinner_item, arrayDep);

                autoDeparture.setAdapter(adapterDeparture);
                autoDeparture.setThreshold(1);

            } else {//Destination
                elenco = arrayDestination;
                for (int i = 0; i < elenco.length(); i++) {
                    arrayDest.add(elenco.getJSONObject(i).getString("i3") + "-" + elenco.getJSONObject(i).getString("aeroporto")+","+elenco.getJSONObject(i).getString("city")+"-"+elenco.getJSONObject(i).getString("nazione"));

                }
                adapterDestination = new ArrayAdapter<String>(instance, android.R.layout.simple_spinner_item, arrayDest);

                autoDestination.setAdapter(adapterDestination);
                autoDestination.setThreshold(1);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void customUserDelegateError(CustomError error) {
        // Joins every error message with a newline; error code "E00144" in the first entry gets a
        // dialog whose confirm action ("return") closes the screen, while any other error gets a
        // plain dialog.
        relProgress.setVisibility(View.GONE);
        String msg="";
        for (int i=0;i<=error.error.size()-1;i++){
            msg+=error.error.get(i).message+"\n";
        }
        if(error.error.get(0).code.equals("E00144")){
            actionAlert="return";
            customDialog.delegate=this;
            customDialog.showDialogWithConfirmButton(this,getString(R.string.dialog_attenzione),msg,getString(R.string.cancel),false,R.color.header_bg);
        }else{
            customDialog.delegate=this;
            customDialog.showDialog(this,getString(R.string.dialog_attenzione),msg);
        }
    }
    //FINE REGION CUSTOM USER DELEGATE

    //START CUSTOM DIALOG DELEGATE
    @Override
    public void customAlertAction(String type) {
        // The button type passed in is ignored; only actionAlert decides, and any value other than
        // "confirm" finishes the activity.
        if(actionAlert.equals("confirm")){
            confirmDesk();
        }else{
            finish();
        }

    }

    @Override
    public void onBackPressed() {

        // Back closes the menu first, then the search overlay, and only otherwise asks before
        // leaving; super is never called, so the screen closes only through that dialog.
        if (relSlider.getTranslationX() > 0) {
            this.showHideMenu(null);
        } else if (relSearchAirport.getVisibility() == View.VISIBLE) {
            relSearchAirport.setVisibility(View.GONE);
        } else {
            customDialog.delegate=Priority_desk.this;
            actionAlert="exit";
            customDialog.showDialogWithConfirmButton(Priority_desk.this,getString(R.string.dialog_attenzione),getString(R.string.dialog_exit),getString(R.string.close),true,R.color.header_bg);
        }
    }

    //END CUSTOM DIALOG DELEGATE

}
