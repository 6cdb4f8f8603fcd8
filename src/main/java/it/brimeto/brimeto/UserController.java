/*
 * Builds the user-related web-service requests and sends them: login, sign-up, profile, travel,
 * VIP assistance, forms, files, map points and password or account changes. It also turns the
 * replies into shared state. Each try* method starts from Utils.SetUserParamsAsync, adds its own
 * fields and fires an asyncHttpRequest with an operation number, with this class as its delegate.
 * When the network is down, the write methods store the request in the DBData queue through
 * addJobToQueue and return false. Replies come back through httpResponseData keyed by that number:
 * some tags update fields such as TRAVEL_ID or the VIP flags before the result is passed to the
 * CustomUserDelegate, and errors go through httpResponseMessage.
 */
package it.brimeto.brimeto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Classe per la gestione dei servizi (contattare e comunicare con il server) relativi all'utente

class UserController implements HttpRequestDelegate {

    private static boolean STATUS_DB;
    /**
     * The single shared instance is created eagerly when the class loads. Its field initializers
     * run at that moment, so GlobalContext must already hold a context before getInstance is first
     * called.
     */
    private static final UserController ourInstance = new UserController();
    /**
     * This delegate receives every parsed reply and every error. It must be assigned before any
     * reply arrives, because httpResponseData and httpResponseMessage both call it with no null
     * check.
     */
    CustomUserDelegate delegate;
    public boolean USER_LOGGED = false;
    /**
     * VIP_DESK_ENABLED and VIP_DESK_CLOSED are set from the presence of the vip_assistance and
     * closed_assistance objects in the login reply. VIP_DESK_OPEN is set from the tag 5 reply.
     */
    public boolean VIP_DESK_ENABLED = false;
    public boolean VIP_DESK_CLOSED = false;
    public boolean VIP_DESK_OPEN = false;


    public JSONObject LAST_VIP_ID;
    public String LAST_STATUS_VIP;

    /**
     * Both arrays are filled only by the login reply (tag 8), and each is null when its key is
     * missing from that reply.
     */
    public JSONArray TRAVEL_FIELD;
    public JSONArray CUSTOMER_FIELD;

    /**
     * This array is filled from the join_fields array of the tag 19 reply requested by
     * tryReadRequiredFieldsJoin.
     */
    public JSONArray CUSTOMER_FIELD_JOIN; // fields per Join

    public String USER_AREA;
    public String USER_AREA_COUNTRY;

    /**
     * Holds the login reply's customer object with card_id added. On logout it becomes an empty
     * JSONObject rather than null, so later reads get an empty object instead of a
     * NullPointerException.
     */
    public JSONObject logged_user_data;
    /**
     * Holds the form_exp object from the login reply, or null when the reply has no filled-in
     * form.
     */
    public JSONObject USER_MODULE;
    public JSONObject TRAVEL_DATA;
    /**
     * A value of 0 means no travel is known. The field is set from the first key of the tag 4
     * reply or from travel_id in the tag 2 and tag 3 replies, and tryUpdateDataTravel sends it as
     * the id.
     */
    public int TRAVEL_ID= 0;

    /**
     * This field is shared by all requests and overwritten by every try* method that takes an
     * Activity. An error is therefore posted to whichever activity was stored last, not
     * necessarily the one that started the failing request.
     */
    Activity activity;
    DBData db;
    /**
     * This context is captured once, at construction, and is used for shared preferences, the job
     * database and the service start, whatever context a caller passes in.
     */
    Context instance = GlobalContext.getInstance().getContext();

    private UserController() { } // costruttore

    static UserController getInstance() {
        return ourInstance;
    }

    public void setLogged_user_data(JSONObject logged_user_data) {
        this.logged_user_data = logged_user_data;

    }

    /**
     * Blanks the four stored login keys and resets the in-memory session flags and travel data. No
     * request is sent to the server.
     */
    public void performLogout(Context instance){

        Utils.ScriviShared("login_remember", instance, "");
        Utils.ScriviShared("login_password", instance, "");
        Utils.ScriviShared("login_email", instance, "");
        Utils.ScriviShared("card_id", instance, "");
        USER_LOGGED = false;
        VIP_DESK_ENABLED = false;
        VIP_DESK_CLOSED = false;
        TRAVEL_ID =0;
        TRAVEL_DATA = null;
        setLogged_user_data(new JSONObject());

    }


    // Metodo per la lista dei paesi
    public void getCountry(){

        // Unlike the other requests, this one starts from an empty map with only the europe=EU
        // pair. It skips the network check and uses operation 0, which has no special handling in
        // httpResponseData, so the raw reply goes straight to the delegate.
        HashMap<String, String> HashMapParams = new HashMap<>();

        HashMapParams.put("europe", "EU");

        asyncHttpRequest HttpRequestCompilazione = new asyncHttpRequest(null, null, 0, "get_countries.php", HashMapParams);
        HttpRequestCompilazione.delegate = this;

        // esegue la richiesta
        HttpRequestCompilazione.execute();

    }


    // Metodo per il login
    public void trylogin(Context caller,Activity activity,String user, String password){

        // The reply comes back as tag 8, which sets the whole logged-in state in httpResponseData.
        // When offline, nothing is sent and no callback of any kind follows.
        HashMap<String, String> HashMapParams = Utils.SetUserParamsAsync(caller);

        HashMapParams.put("user_customer", user);
        HashMapParams.put("password_customer", password);



        // The activity is stored before the network check, so an error for this request is posted
        // to its UI thread.
        this.activity = activity;

        if(Utils.isNetworkAvailable(caller)) {


            asyncHttpRequest HttpRequestLogin = new asyncHttpRequest(null, null, 8, "read_customer.php", HashMapParams);
            HttpRequestLogin.delegate = this;

            // esegue la richiesta
            HttpRequestLogin.execute();

        }

    }



    // Metodo per Join
    public void tryJoin(Context caller, String name, String surname, String user, String gender, String address, String city, String country,String country_code,String DocType,String Doc,String DocExp, String Docntry,String DocntryCod, String nascita,String born_city, String country_born,String country_born_code, String phone_number, String cell_pref, Activity activity){


        // Sign-up request, sent as operation 7. The user argument goes out under the email key.
        // When offline it is neither sent nor queued, and the caller gets no result value.
        HashMap<String, String> HashMapParams = Utils.SetUserParamsAsync(caller);

        HashMapParams.put("name", name);
        HashMapParams.put("surname", surname);
        HashMapParams.put("address", address);
        HashMapParams.put("gender", gender);

        HashMapParams.put("city", city);

        HashMapParams.put("country_code", country_code);
        HashMapParams.put("country", country);

        HashMapParams.put("document_type", DocType);
        HashMapParams.put("document", Doc);

        HashMapParams.put("document_expire", DocExp);
        HashMapParams.put("doc_country", Docntry);
        HashMapParams.put("doc_country_cod", DocntryCod);

        HashMapParams.put("date_birth", nascita);
        HashMapParams.put("city_birth", born_city);
        HashMapParams.put("country_birth", country_born);
        HashMapParams.put("country_birth_code", country_born_code);

        HashMapParams.put("email", user);

        HashMapParams.put("phone_number", phone_number);
        HashMapParams.put("country_calling_code", cell_pref);

        HashMapParams.put("mod_service", "YOUR_MOD_SERVICE_KEY");

        this.activity = activity;



        if(Utils.isNetworkAvailable(caller)) {


            // Tag 7 has no special handling in httpResponseData, so the server's reply reaches the
            // delegate unchanged.
            asyncHttpRequest HttpRequestJoin = new asyncHttpRequest(null, null, 7, "get_card.php", HashMapParams);
            HttpRequestJoin.delegate = this;

            // esegue la richiesta
            HttpRequestJoin.execute();

        }
    }



    // Metodo per la lettura dei campi obbligato nel Join
    public void tryReadRequiredFieldsJoin(Context caller,Activity activity){

        // Reads the fields required for sign-up as operation 19. The reply's join_fields array is
        // stored in CUSTOMER_FIELD_JOIN before the delegate is called.
        HashMap<String, String> HashMapParams = Utils.SetUserParamsAsync(caller);

        this.activity = activity;

        if(Utils.isNetworkAvailable(caller)) {


            // This is the same endpoint that tryReadAirportData uses, but without the airports
            // parameter and under its own tag.
            asyncHttpRequest HttpRequestCampi = new asyncHttpRequest(null, null, 19, "get_tourists_conf.php", HashMapParams);
            HttpRequestCampi.delegate = this;

            // esegue la richiesta
            HttpRequestCampi.execute();

        }
    }


    // Metodo per la modifica del profilo
    public boolean tryEditProfile(Context caller,  String name, String surname, String user, String pw, String DocGenere,  String DocAddress, String DocCity, String DocCountry,
                                 String DocCountryCode,
                                 String DocType,
                                 String DocNr,
                                 String DocExp,
                                 String DocIssuingCountry,
                                 String DocIssuingCountryCode,
                                 String DocNascita,
                                 String DocLuogoNascita,
                                 String DocPaeseNascita,
                                 String DocPaeseNascitaCod,
                                 String CellNo,
                                 String CellPref,
                                 Activity activity){


        //  Update profile su area Login
        HashMap<String, String> HashMapParams = Utils.SetUserParamsAsync(caller);

        // The stored credentials are sent along with the profile fields, so the server can check
        // them on the update.
        HashMapParams.put("user_customer", user);
        HashMapParams.put("password_customer", pw);
        HashMapParams.put("name", name);
        HashMapParams.put("surname", surname);
        HashMapParams.put("address", DocAddress);
        HashMapParams.put("gender", DocGenere);
        HashMapParams.put("city", DocCity);
        HashMapParams.put("country_code", DocCountryCode);
        HashMapParams.put("country", DocCountry);
        HashMapParams.put("document_type",DocType);
        HashMapParams.put("document", DocNr);
        HashMapParams.put("document_exp", DocExp);
        HashMapParams.put("doc_country", DocIssuingCountry);
        HashMapParams.put("doc_country_code", DocIssuingCountryCode);
        HashMapParams.put("date_birth", DocNascita);
        HashMapParams.put("city_birth", DocLuogoNascita);
        HashMapParams.put("country_birth", DocPaeseNascita);
        HashMapParams.put("country_birth_code", DocPaeseNascitaCod);
        HashMapParams.put("phone_number", CellNo);
        HashMapParams.put("country_calling_code", CellPref);

        this.activity = activity;



        // A true result only means the request was started; success or failure arrives later
        // through the delegate. When offline, the same parameters are queued under operation 9 and
        // false is returned.
        if(Utils.isNetworkAvailable(caller)) {


            asyncHttpRequest HttpRequestProfile = new asyncHttpRequest(null, null, 9, "edit_customer.php", HashMapParams);
            HttpRequestProfile.delegate = this;

            // esegue la richiesta
            HttpRequestProfile.execute();

            return true;

        }
        else{

            // if the network is not available, the job is saved into the database

            try {

                // The job keeps both the encoded POST body and a JSON copy of the same parameters.
                // If Utils.getPostData throws UnsupportedEncodingException, the stack trace is
                // printed, nothing is queued, and the method still returns false.
                JSONObject obJ = new JSONObject(HashMapParams);

                addJobToQueue( Utils.getPostData(HashMapParams) , "edit_customer.php", 9, obJ);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return false;
        }

    }




    // Metodo per il volo
    public void tryReadDataTravel(Context caller,String user, String pw, Activity activity){

        // Reads the customer's travel as operation 4. httpResponseData keeps only the first travel
        // in the reply and passes that travel object, not the whole reply, to the delegate.
        HashMap<String, String> HashMapParams = Utils.SetUserParamsAsync(caller);

        HashMapParams.put("user_customer", user);
        HashMapParams.put("password_customer", pw);

        this.activity = activity;



        if(Utils.isNetworkAvailable(caller)) {


            asyncHttpRequest HttpRequestTravel = new asyncHttpRequest(activity, caller, 4, "read_travel_customer_app.php", HashMapParams);
            HttpRequestTravel.delegate = this;

            // esegue la richiesta
            HttpRequestTravel.execute();

        }

    }


    // Metodo per il volo
    public boolean tryInsertDataTravel(Context caller,String user, String pw, String flight, String departure_time, String departure_date, String departure_airport, String destination_airport,String type_doc, String number_doc, String transit, Activity activity){


        // Creates a travel as operation 2. The reply's travel_id and travel_customer replace
        // TRAVEL_ID and TRAVEL_DATA. If either key is missing, the delegate gets an error instead
        // of the reply.
        HashMap<String, String> HashMapParams = Utils.SetUserParamsAsync(caller);

        HashMapParams.put("password_customer", pw);
        HashMapParams.put("user_customer", user);
        HashMapParams.put("flight_number", flight);
        HashMapParams.put("departure_time", departure_time);
        HashMapParams.put("departure_date", departure_date);
        HashMapParams.put("departure_airport", departure_airport);
        HashMapParams.put("destination_airport", destination_airport);
        HashMapParams.put("travel_doc_type", type_doc);
        HashMapParams.put("travel_doc_number", number_doc);
        HashMapParams.put("transit", transit);

        this.activity = activity;



        if(Utils.isNetworkAvailable(caller)) {


            asyncHttpRequest HttpRequestTravel = new asyncHttpRequest(activity, caller, 2, "travel_customer_app.php", HashMapParams);
            HttpRequestTravel.delegate = this;

            // esegue la richiesta
            HttpRequestTravel.execute();


            return true;


        }
        else{

            // if the network is not available, the job is saved into the database

            try {

                JSONObject obJ = new JSONObject(HashMapParams);

                addJobToQueue( Utils.getPostData(HashMapParams) , "travel_customer_app.php", 2, obJ);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return false;
        }

    }


    // Metodo per il volo
    public boolean tryUpdateDataTravel(Context caller,String user, String pw, String flight, String departure_time, String departure_date, String departure_airport, String destination_airport,String type_doc, String number_doc, String transit, Activity activity){


        HashMap<String, String> HashMapParams = Utils.SetUserParamsAsync(caller);

        HashMapParams.put("password_customer", pw);
        HashMapParams.put("user_customer", user);
        HashMapParams.put("flight_number", flight);
        HashMapParams.put("departure_time", departure_time);
        HashMapParams.put("departure_date", departure_date);
        HashMapParams.put("departure_airport", departure_airport);
        HashMapParams.put("destination_airport", destination_airport);
        HashMapParams.put("travel_doc_type", type_doc);
        HashMapParams.put("travel_doc_number", number_doc);
        HashMapParams.put("transit", transit);
        // The id comes from the last travel that was read or saved. For example, if the tag 4
        // reply had the key "42", then id=42 is sent. If no travel has been loaded, or after a
        // logout, "0" is sent.
        HashMapParams.put("id", String.valueOf(TRAVEL_ID));

        this.activity = activity;



        if(Utils.isNetworkAvailable(caller)) {


            asyncHttpRequest HttpRequestTravel = new asyncHttpRequest(activity, caller, 3, "edit_travel_customer_app.php", HashMapParams);
            HttpRequestTravel.delegate = this;

            // esegue la richiesta
            HttpRequestTravel.execute();

            return true;

        }
        else{

            // if the network is not available, the job is saved into the database

            try {

                JSONObject obJ = new JSONObject(HashMapParams);

                addJobToQueue( Utils.getPostData(HashMapParams) , "edit_travel_customer_app.php", 3, obJ);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return false;
        }

    }


    // Metodo per l'invio del modulo
    public boolean trySendForm(Context caller,String xml){

        // The credentials are read from shared preferences instead of being passed in, so they
        // must have been stored under login_email and login_password beforehand. No activity is
        // stored, so an error is posted to whatever activity was saved last.
        HashMap<String, String> HashMapParams = Utils.SetUserParamsAsync(caller);


        HashMapParams.put("user_customer", Utils.CaricaShared("login_email",caller));
        HashMapParams.put("password_customer", Utils.CaricaShared("login_password",caller));
        HashMapParams.put("form_turist", xml);




        // Network availability is checked against the context captured at construction, not
        // against caller.
        if(Utils.isNetworkAvailable(instance)) {


            asyncHttpRequest HttpRequestForm = new asyncHttpRequest(null, null, 12, "ins_form_turist_app.php", HashMapParams);
            HttpRequestForm.delegate = this;

            // esegue la richiesta
            HttpRequestForm.execute();


            return true;


        }
        else{

            // if the network is not available, the job is saved into the database

            try {

                JSONObject obJ = new JSONObject(HashMapParams);

                addJobToQueue( Utils.getPostData(HashMapParams) , "ins_form_turist_app.php", 12, obJ);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return false;
        }

    }


    // Metodo per i dati degli aeroporti
    public void tryReadAirportData(Context caller,String opt, Activity activity){


        HashMap<String, String> HashMapParams = Utils.SetUserParamsAsync(caller);


        HashMapParams.put("user_customer", Utils.CaricaShared("login_email",caller));
        HashMapParams.put("password_customer", Utils.CaricaShared("login_password",caller));


        this.activity = activity;


        // The opt value picks the tag: "tax" gives 14, and any other value, such as "refund",
        // gives 15. Either way the same airports=opt value is sent.
        int Operazione = (opt.equals("tax")) ? 14 : 15; // setto il numero dell'operazione in base alla richiesta dell'utente


        if(Utils.isNetworkAvailable(caller)) {

            // The airports parameter is added only on the online branch. When offline, nothing is
            // sent or queued.
            HashMapParams.put("airports", opt);

            asyncHttpRequest HttpRequestAirports = new asyncHttpRequest(activity, caller, Operazione, "get_tourists_conf.php", HashMapParams);
            HttpRequestAirports.delegate = this;

            // esegue la richiesta
            HttpRequestAirports.execute();

        }

    }


    // Metodo per la lettura della vip assistance
    public void tryReadVipAssistance(Context caller,String IdVip, String Stato, Activity activity){

        HashMap<String, String> HashMapParams = Utils.SetUserParamsAsync(caller);

        HashMapParams.put("user_customer", Utils.CaricaShared("login_email",caller));
        HashMapParams.put("password_customer", Utils.CaricaShared("login_password",caller));

        this.activity = activity;


        int Operazione;

        // When both arguments are empty the request only checks whether the desk is enabled, using
        // tag 5, and its vip_ass reply sets VIP_DESK_OPEN. If either one is non-empty, tag 6 is
        // used with closed_vip set to Stato. For example, IdVip "" with Stato "S" still takes tag
        // 6.
        if(IdVip.equals("") && Stato.equals("")) {
            // Devo vedere se il cliente ha abilitato il desk (SENZA ALCUNA RICHIESTA)
            Operazione = 5;
        }
        else {
            // prelevo lo stato dello IdVip con una chiamata (RELATIVA AD UNA VIP DESK ATTIVA)
            Operazione = 6;
            HashMapParams.put("closed_vip", Stato);
        }



        if(Utils.isNetworkAvailable(caller)) {


            asyncHttpRequest HttpRequestVip = new asyncHttpRequest(activity, caller, Operazione, "search_vipass_app.php", HashMapParams);
            HttpRequestVip.delegate = this;

            // esegue la richiesta
            HttpRequestVip.execute();

        }

    }

    // Metodo per l'inserimento della vip assistance
    public boolean tryInsertVipAssistance(Context caller,String IdTravel, String Nota, String Lingua, String telefono, String cell_pref, Activity activity){

        // The request credentials come from shared preferences. A true result means the request
        // was sent now; false means it was queued under operation 11 or could not be encoded.
        HashMap<String, String> HashMapParams = Utils.SetUserParamsAsync(caller);

        HashMapParams.put("user_customer", Utils.CaricaShared("login_email",caller));
        HashMapParams.put("password_customer", Utils.CaricaShared("login_password",caller));
        HashMapParams.put("id_travel", IdTravel);
        HashMapParams.put("note", Nota);
        HashMapParams.put("phone_number", telefono);
        HashMapParams.put("country_calling_code", cell_pref);

        this.activity = activity;



        if(Utils.isNetworkAvailable(caller)) {


            asyncHttpRequest HttpRequestVip = new asyncHttpRequest(activity, caller, 11, "vip_assistance_app.php", HashMapParams); // operazione 11
            HttpRequestVip.delegate = this;

            // esegue la richiesta
            HttpRequestVip.execute();


            return true;


        }
        else{

            // if the network is not available, the job is saved into the database

            try {

                JSONObject obJ = new JSONObject(HashMapParams);

                addJobToQueue( Utils.getPostData(HashMapParams) , "vip_assistance_app.php", 11, obJ);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return false;
        }

    }

    // Metodo per il modifica vip assistance
    public boolean tryEditVipAssistance(Context caller,String IdVip, String telefono, String cell_pref, Activity activity){

        // Edits an existing VIP request as operation 16. Like the insert, it is queued when
        // offline and reports only whether it was sent immediately.
        HashMap<String, String> HashMapParams = Utils.SetUserParamsAsync(caller);

        HashMapParams.put("user_customer", Utils.CaricaShared("login_email",caller));
        HashMapParams.put("password_customer", Utils.CaricaShared("login_password",caller));
        HashMapParams.put("id_vip", IdVip);
        HashMapParams.put("phone_number", telefono);
        HashMapParams.put("country_calling_code", cell_pref);

        this.activity = activity;



        if(Utils.isNetworkAvailable(caller)) {

            asyncHttpRequest HttpRequestVip = new asyncHttpRequest(activity, caller, 16, "edit_vipassistance_app.php", HashMapParams); // operazione 16
            HttpRequestVip.delegate = this;

            // esegue la richiesta
            HttpRequestVip.execute();


            return true;


        }
        else{

            try {

                JSONObject obJ = new JSONObject(HashMapParams);

                addJobToQueue( Utils.getPostData(HashMapParams) , "edit_vipassistance_app.php", 16, obJ);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return false;
        }

    }

    // Metodo per il delete vip assistance
    public void tryDeleteVipAssistance(Context caller,String IdVip, Activity activity){

        // This shares the edit endpoint and tells the server to delete through delete=S, under tag
        // 17. When offline it is neither sent nor queued, and there is no result value.
        HashMap<String, String> HashMapParams = Utils.SetUserParamsAsync(caller);

        HashMapParams.put("user_customer", Utils.CaricaShared("login_email",caller));
        HashMapParams.put("password_customer", Utils.CaricaShared("login_password",caller));
        HashMapParams.put("id_vip", IdVip);
        HashMapParams.put("delete", "S");

        this.activity = activity;



        if(Utils.isNetworkAvailable(caller)) {


            asyncHttpRequest HttpRequestVip = new asyncHttpRequest(activity, caller, 17, "edit_vipassistance_app.php", HashMapParams); // operazione 17
            HttpRequestVip.delegate = this;

            // esegue la richiesta
            HttpRequestVip.execute();

        }

    }


    // Metodo per il voto vip desk
    public boolean tryInsertVipRating(Context caller,String Commento, String voto, String IdVip, Activity activity){

        // Submits a rating and review for a VIP request as operation 10. It is queued when
        // offline.
        HashMap<String, String> HashMapParams = Utils.SetUserParamsAsync(caller);

        HashMapParams.put("user_customer", Utils.CaricaShared("login_email",caller));
        HashMapParams.put("password_customer", Utils.CaricaShared("login_password",caller));
        HashMapParams.put("review", Commento);
        HashMapParams.put("id_vip", IdVip);
        HashMapParams.put("grading", voto);

        this.activity = activity;



        if(Utils.isNetworkAvailable(caller)) {

            asyncHttpRequest HttpRequestRating = new asyncHttpRequest(activity, caller, 10, "ins_gradingvip_app.php", HashMapParams); // operazione 10
            HttpRequestRating.delegate = this;

            // esegue la richiesta
            HttpRequestRating.execute();


            return true;


        }
        else{

            try {

                JSONObject obJ = new JSONObject(HashMapParams);

                addJobToQueue( Utils.getPostData(HashMapParams) , "ins_gradingvip_app.php", 10, obJ);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return false;
        }

    }

    // Serve per le mappe
    public void tryReadStore_point(Context caller, Activity activity){

        // Map store points are requested under tag 11, the same number used by
        // tryInsertVipAssistance. The delegate sees both replies under that tag, with no special
        // handling in httpResponseData.
        HashMap<String, String> HashMapParams = Utils.SetUserParamsAsync(caller);

        this.activity = activity;

        if(Utils.isNetworkAvailable(caller)) {



            asyncHttpRequest HttpRequestStores = new asyncHttpRequest(activity, caller, 11, "exp_maps.php", HashMapParams);
            HttpRequestStores.delegate = this;

            // esegue la richiesta
            HttpRequestStores.execute();

        }

    }

    // Serve per le mappe
    public void tryReadRefund_point(Context caller,Activity activity){

        // Refund points are requested under tag 12, the same number used by trySendForm.
        HashMap<String, String> HashMapParams = Utils.SetUserParamsAsync(caller);

        this.activity = activity;

        if(Utils.isNetworkAvailable(caller)) {



            asyncHttpRequest HttpRequestRefunds = new asyncHttpRequest(activity, caller, 12, "exp_punti.php", HashMapParams);
            HttpRequestRefunds.delegate = this;

            // esegue la richiesta
            HttpRequestRefunds.execute();

        }

    }


    // private method for adding a job to the queue
    private void addJobToQueue(String params, String method, int Operation, JSONObject object) {

        // A new DBData is created for each job and opened and closed around a single insert, so no
        // connection stays open between calls.
        db = new DBData(instance);
        // apro il database
        db.open();

        Utils u = new Utils();

        u.setUrl("https://webservices.example/");
        u.setParams(params);
        u.setMethod(method);
        u.setOperation(String.valueOf(Operation));
        // Each job is stored with status "1" and its operation number as text, so the queued job
        // keeps the same tag it would have had when sent directly.
        u.setStatus(String.valueOf(1));
        u.setObject(object.toString());

        // inserisco il job
        db.insertData(u);
        db.close();


        // The Utils.STATUS_SERVICE flag makes sure QueueHandler is started only once. After the
        // first queued job the flag is set to 1, so later offline calls only add rows to the
        // database.
        if (Utils.STATUS_SERVICE == 0) {

            // start the queue handler
            instance.startService(new Intent(instance, QueueHandler.class));
        }

        Utils.STATUS_SERVICE = 1;

    }


    // Metodo per ricevere i dati (file)
    public void tryGetFile(Context caller,String tipo, String n_modulo, Activity activity){

        // Requests a file of the given type as operation 18. The num_form parameter is added only
        // when n_modulo is not empty, so "" asks without a form number.
        HashMap<String, String> HashMapParams = Utils.SetUserParamsAsync(caller);

        HashMapParams.put("user_customer", Utils.CaricaShared("login_email",caller));
        HashMapParams.put("password_customer", Utils.CaricaShared("login_password",caller));
        HashMapParams.put("type", tipo);

        this.activity = activity;


        if (!n_modulo.equals(""))
            HashMapParams.put("num_form", n_modulo);



        if(Utils.isNetworkAvailable(caller)) {

            asyncHttpRequest HttpRequestFile = new asyncHttpRequest(activity, caller, 18, "get_tourist_file.php", HashMapParams);
            HttpRequestFile.delegate = this;

            // esegue la richiesta
            HttpRequestFile.execute();

        }


    }


    // Metodo che serve per generare la password
    public boolean tryForgotPassword(Context caller, String email, Activity activity){

        // Sends the e-mail under tag 22 without credentials. When offline it returns false and
        // nothing is queued.
        HashMap<String, String> HashMapParams = Utils.SetUserParamsAsync(caller);
        HashMapParams.put("email", email);

        this.activity = activity;



        if(Utils.isNetworkAvailable(caller)) {

            asyncHttpRequest HttpRequestPassword = new asyncHttpRequest(null, null, 22, "get_forgotten_password.php", HashMapParams);
            HttpRequestPassword.delegate = this;

            // esegue la richiesta
            HttpRequestPassword.execute();


            return true;


        }
        else {


            return false;
        }

    }


    // Metodo che serve per cambiare la password
    public boolean tryChangePassword(Context caller, String email, String old_password, String new_password, Activity activity){

        // This uses the same endpoint as the profile edit, adding password_customer_mod, but under
        // tag 20. The reply therefore reaches the delegate unchanged and does not touch the
        // profile state.
        HashMap<String, String> HashMapParams = Utils.SetUserParamsAsync(caller);

        HashMapParams.put("user_customer", email);
        HashMapParams.put("password_customer", old_password);
        HashMapParams.put("password_customer_mod", new_password);

        this.activity = activity;



        if(Utils.isNetworkAvailable(caller)) {

            asyncHttpRequest HttpRequestPassword = new asyncHttpRequest(null, null, 20, "edit_customer.php", HashMapParams);
            HttpRequestPassword.delegate = this;

            // esegue la richiesta
            HttpRequestPassword.execute();


            return true;


        }
        else {


            return false;
        }

    }


    // Metodo che serve per cancellare l'account
    public boolean tryDeleteAccount(Context caller, String email, String password, Activity activity){

        // Account deletion under tag 21. It is sent only when online and is never queued, and the
        // result only says whether it was sent.
        HashMap<String, String> HashMapParams = Utils.SetUserParamsAsync(caller);

        HashMapParams.put("user_customer", email);
        HashMapParams.put("password_customer", password);

        this.activity = activity;



        if(Utils.isNetworkAvailable(caller)) {

            asyncHttpRequest HttpRequestAccount = new asyncHttpRequest(null, null, 21, "get_delete_account.php", HashMapParams);
            HttpRequestAccount.delegate = this;

            // esegue la richiesta
            HttpRequestAccount.execute();


            return true;


        }
        else {


            return false;
        }

    }



    /**
     * Tags 8 and 4 are processed first and then still continue into the shared block below. There,
     * tags 2, 3, 19 and 5 update state, and every tag that reaches that point is passed on to the
     * delegate.
     */
    @Override
    public void httpResponseData(JSONObject response, int Tag) {


        // Verifica il tipo di risposta (OPERAZIONE)
        if(Tag == 8){

            try {
                // The logged-in flag is raised before any parsing and reset in the catch, so any
                // failure to read customer, card_id or the four stored values leaves the user
                // logged out.
                USER_LOGGED = true;
                setLogged_user_data( response.getJSONObject("customer"));
                // The card_id is copied both into logged_user_data and into shared preferences, so
                // it is still available after the in-memory object is replaced.
                logged_user_data.put("card_id", response.getString("card_id")); // inserisco il campo (card_id) nell'oggetto JLoggedUser
                Utils.ScriviShared("card_id", instance, response.getString("card_id")); // salvo il valore nelle shared
                Utils.ScriviShared("name", instance, response.getJSONObject("customer").getString("name")); // salvo il valore nelle shared
                Utils.ScriviShared("surname", instance, response.getJSONObject("customer").getString("surname")); // salvo il valore nelle shared
                Utils.ScriviShared("passport", instance, response.getJSONObject("customer").getString("passport")); // salvo il valore nelle shared
                Utils.ScriviShared("countryDoc", instance, response.getJSONObject("customer").getString("doc_country")); // salvo il valore nelle shared


                // valorizzo gli altri campi
                try {
                    // Each of these optional sections has its own try block, so a missing key sets
                    // only that field to null and does not fail the login.
                    USER_MODULE = response.getJSONObject("form_exp"); // se esiste un modulo compilato
                } catch (Exception ex) {
                    USER_MODULE = null; // non ho nessun modulo
                }

                try {
                    TRAVEL_FIELD = response.getJSONArray("travel_fields");  // necessario perché a volte non viene ritornato nulla
                } catch (Exception ex) {
                    TRAVEL_FIELD = null;
                }

                try {
                    CUSTOMER_FIELD = response.getJSONArray("customer_fields");  // necessario perché a volte non viene ritornato nulla
                } catch (Exception ex) {
                    CUSTOMER_FIELD = null;
                }

                // Verifica il Vip Desk Enable
                try {
                    // Only the presence of the object matters here; its contents are discarded and
                    // the lookup only decides the flag.
                    response.getJSONObject("vip_assistance");
                    VIP_DESK_ENABLED = true;

                } catch (JSONException e) {
                    VIP_DESK_ENABLED = false;
                }

                // Verifica il Vip Desk Closed
                try {
                    response.getJSONObject("closed_assistance");
                    VIP_DESK_CLOSED = true;

                } catch (JSONException e) {
                    VIP_DESK_CLOSED = false;
                }

                // Verifico se la richiesta è aperta o meno
                tryReadVipAssistance(instance, "", "", null); // richiamo il servizio subito dopo la login


                // Verifico il viaggio (compilare il campo che lo contiene)
                tryReadDataTravel(instance, Utils.CaricaShared("login_email", instance), Utils.CaricaShared("login_password", instance), null);

            } catch (JSONException e) {
                // A failed login returns early. The delegate gets only the error built from the
                // reply and no success callback for tag 8.
                e.printStackTrace();
                USER_LOGGED = false;
                CustomError error = new CustomError();
                error.parseRequest(response);
                httpResponseMessage(error);
                return;
            }


        }

        // OPERAZIONE READ TRAVEL DATA
        if(Tag == 4){

            try {

                // Only the first travel is used. For example, with travel_customer
                // {"42":{...},"57":{...}}, TRAVEL_ID becomes 42 and TRAVEL_DATA becomes the object
                // under "42". An empty travel_customer leaves both fields as they were.
                JSONObject prevTravels = response.getJSONObject("travel_customer");

                Iterator<String> iter = prevTravels.keys();
                // prendo solo il primo viaggio
                if (iter.hasNext()) {
                    String key = iter.next();

                    TRAVEL_ID = Integer.parseInt(key); // prendo l'ID del viaggio

                    Object value = prevTravels.get(key);

                    TRAVEL_DATA = new JSONObject(value.toString());
                }

            } catch (JSONException e) {
                // A missing or non-object travel_customer is not reported as an error. It clears
                // the travel, and the delegate then receives a null response for tag 4.
                TRAVEL_ID = 0; // assegno comunque 0
                TRAVEL_DATA = null;
            }

            // al delegate passo i dati del viaggio
            response = TRAVEL_DATA;

        }



        try {

            // When a create or update succeeds, the returned travel becomes the current one, so a
            // later tryUpdateDataTravel sends this travel_id.
            if (Tag == 2 || Tag == 3) {

                TRAVEL_ID = response.getInt("travel_id");
                TRAVEL_DATA = response.getJSONObject("travel_customer");

            }

            if (Tag == 19) {

                CUSTOMER_FIELD_JOIN = response.getJSONArray("join_fields");
            }

            if (Tag == 5)   {
                // Any vip_ass value other than the text "false" counts as an open request. For
                // example, "false" gives false, while "12" or "true" gives true.
                if (!response.getString("vip_ass").equals("false")) {
                    VIP_DESK_OPEN = true;
                } else {
                    VIP_DESK_OPEN = false;
                }
            }


            // This is reached for every tag whose handling above did not throw, including the
            // login and travel tags, so the delegate must be ready for any operation number.
            delegate.customUserDelegate(response, Tag);
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSONException in the tag 2, 3, 19 or 5 handling, or thrown by the delegate itself,
            // becomes an error built from the reply.
            CustomError error = new CustomError();
            error.parseRequest(response);
            httpResponseMessage(error);
        }


    }



    @Override
    public void httpResponseMessage(final CustomError error) {

        // When an activity is stored, the delegate's error callback runs on that activity's UI
        // thread. Otherwise it runs directly on the thread that called httpResponseMessage.
        if (activity != null){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    delegate.customUserDelegateError(error);
                }
            });
        } else{
            delegate.customUserDelegateError(error);
        }


    }


}
