package it.brimeto.brimeto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// GESTIONE LOGICA DELL'ASSISTENZA VIP

@SuppressWarnings({"DefaultFileTemplate", "rawtypes", "ConstantConditions"})
public class vip_desk extends Activity implements CustomUserDelegate, CustomAlertDelegate {


    RelativeLayout relSlider, relProgress;
    User_Menu menu;

    ListView list;

    UserController user;
    SwipeRefreshLayout swipeContainer;
    TextView empty;
    Context instance;
    JSONArray arrayVipOpen;
    JSONArray arrayVipClosed;
    // Each flag becomes true once its own reply has arrived; the list is built only when both are
    // true.
    boolean statusClosed = false;
    boolean statusOpen = false;
    String openVipDesk = "false";
    CustomAlertDialog dialog = new CustomAlertDialog();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // modify the colour of the status bar
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.gialloSfondo));

        // Uses the global application context for preferences and requests, rather than this
        // activity.
        instance = GlobalContext.getInstance().getContext();

        user = UserController.getInstance();
        // UserController is a shared singleton, so this activity must register itself again on
        // resume to keep getting callbacks.
        user.delegate = this;
        // The locale has to be set before setContentView so the layout loads strings in the saved
        // language.
        loadLanguage();
        setContentView(R.layout.vip_desk);

        InizializeControl();

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clears both arrays before reloading so that refreshed results replace the old
                // rows.
                arrayVipClosed = new JSONArray();
                arrayVipOpen = new JSONArray();
                LoadAssistance();
            }
        });

        relSlider.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Any touch on the content while the menu is slid open closes the menu; every
                // event is consumed.
                final int action = event.getAction() & MotionEvent.ACTION_MASK;
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
                    if (view.getTranslationX() > 0) {
                        showHideMenu(null);
                        return true;
                    } else return true;
                }
                return true;
            }
        });
    }

    public void InizializeControl(){

        // vista principale, posizione iniziale per l'animazione del menu
        relSlider = (RelativeLayout) findViewById(R.id.relSlideWrap);
        relSlider.setTranslationX(0);

        menu = (User_Menu) findViewById(R.id.menuView);
        list = (ListView) findViewById(R.id.list);
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        empty = (TextView) findViewById(R.id.empty);
        relProgress = (RelativeLayout) findViewById(R.id.relProgress);
        relProgress.setAlpha(0.7f);
        LoadAssistance();


    }

    public void loadLanguage(){
        Locale locale = new Locale(Utils.CaricaShared("default_lang",instance));
        Configuration config = getBaseContext().getResources().getConfiguration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
    }

    @Override
    public void onResume()
    {
        super.onResume(); // Always call the superclass method first
        user = UserController.getInstance();
        user.delegate = this;
    }
    //region OnClickListener

    public void toReserveAssistance(View v){

        // With no travel data the user is sent to enter it; then either to book a new assistance
        // or, if one is open, to its details.
        if (user.TRAVEL_DATA == null) {
            // In questo caso NON ho dati di viaggio salvati, mostro allora la view di inserimento dati di viaggio
            // Passo il titolo e spedisco alla vista di inserimento dati viaggio
            Intent intent = new Intent(vip_desk.this, Priority_desk.class);
            intent.putExtra("titolo", getResources().getString(R.string.menu_vip));
            startActivity(intent);
        } else if (user.TRAVEL_DATA != null && !user.VIP_DESK_OPEN)
        {
            // Mi APRO la view di apertura assistenza vip
            // Passo il titolo e spedisco alla vista di prenotazione assistenza vip
            Intent intent = new Intent(vip_desk.this, Reserve_vip.class);
            intent.putExtra("titolo", getResources().getString(R.string.vip_reserve));
            startActivity(intent);

        } else if (user.TRAVEL_DATA != null && user.VIP_DESK_OPEN) {
            // Apro la view di dettaglio con i dati di VIP assistance, in questo caso mando avanti lo status 0 essendo aperto
            // Spedisco alla vista di visualizzazione dettagli assistenza aperta
            Intent intent = new Intent(vip_desk.this, vip_detail.class);
            Bundle data = new Bundle();
            try {
                // Assumes the open list's first entry is the open assistance; with an empty array
                // the exception is caught and vip_detail starts with no extras.
                data.putString("Array", arrayVipOpen.getJSONObject(0).getString("dict"));
                data.putString("status", "0");
                intent.putExtras(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            startActivity(intent);
        }
    }
    // Richiamiamo qua tutto cio che riguarda la gestione per il server
    // Metodi per caricare le assistenze vip, abbiamo 0 e 1 per gestirle
    public void LoadAssistance()
    {
        // Prima richiesta delle assistenze vip
        user.tryReadVipAssistance(instance,"", "", this);
        // Seconda richiesta delle assistenze vip, con il parametro "S"
        user.tryReadVipAssistance(instance,"", "S", this);


        // Mostro il progress
        relProgress.setVisibility(View.VISIBLE);
    }

    // Metodo per costruire l'array delle assistenze da mostrare nella lista
    public JSONArray PopolateList(final JSONObject result, int code)
    {
        // Turns the "vip_ass" map of id to data into rows of {"vip_id", "dict", "status"}; a
        // missing or non-object "vip_ass" gives an empty array.
        JSONArray arrayReturn;
        try
        {
            JSONArray arrayAss = new JSONArray();
            JSONObject objTemp = result.getJSONObject("vip_ass");
            Iterator<String> iter = objTemp.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                try {
                    // Ricordo che key è l'ID in vip_ass
                    Object value = objTemp.get(key);

                    // Costruisco l'oggetto di ritorno con l'id della riga
                    JSONObject objReturn = new JSONObject();
                    objReturn.put("vip_id", key);
                    // Sullo stesso livello dello status inserisco il valore letto tramite server con dict
                    objReturn.put("dict", value);
                    // code is stored as an int, while adapter_vip reads status with getString;
                    // org.json converts it to "0" or "1".
                    objReturn.put("status", code);
                    arrayAss.put(objReturn);
                } catch (JSONException e) {
                    // la voce viene saltata
                }
            }

            swipeContainer.setRefreshing(false);
            arrayReturn = arrayAss;
        }catch (Exception e)
        {
            e.printStackTrace();
            arrayReturn = new JSONArray();
        }
        return arrayReturn;
    }

//endregion

    @Override
    public void customUserDelegate(JSONObject data, int tags) {
        try {
            switch (tags) {
                case 6:
                    statusClosed = true;
                    // Numero 1 indica le assistenze chiuse
                    arrayVipClosed = PopolateList(data, 1);
                    break;
                case 5:
                    statusOpen = true;
                    // The server sends the string "false" when there is nothing open; getString
                    // would also throw if "vip_ass" were absent.
                    if (!data.getString("vip_ass").equals("false")) {
                        // Numero 0 indica le assistenze aperte
                        arrayVipOpen = PopolateList(data, 0);
                        // openVipDesk is set here but not read anywhere in this class.
                        openVipDesk = "true";
                    } else arrayVipOpen = new JSONArray();
                    break;
                default:
                    break;
            }

            // Se entrambi abbiamo finito di leggere carico la view con i valori appena portati
            if (statusOpen && statusClosed) {
                try {
                    // Closed rows are appended to the open array, so open ones always come first.
                    for (int i = 0; i < arrayVipClosed.length(); i++) {
                        arrayVipOpen.put(arrayVipClosed.getJSONObject(i));
                    }
                    // Controllo se ho delle assistenze da mostrare, quindi l'array e maggiore di 0
                    if (arrayVipOpen.length() > 0) {
                        list.setAdapter(new adapter_vip(this, this, arrayVipOpen));
                        empty.setVisibility(View.GONE);
                        swipeContainer.setEnabled(true);
                    } else {
                        empty.setVisibility(View.VISIBLE);
                        swipeContainer.setEnabled(false);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Appena dati arrivano nascondo il progress
            relProgress.setVisibility(View.GONE);
        } catch (JSONException ignored) {
        }
    }

    public void showHideMenu(View v){
        Utils.showHideMenu(this, relSlider, menu);
    }

    @Override
    public void onBackPressed() {
        // Se lo slider è aperto lo chiudo
        if(relSlider.getTranslationX() > 0){
            showHideMenu(null);
        } else {
            dialog.delegate = this;
            // Confirming this dialog reaches customAlertAction, which closes the activity.
            dialog.showDialogWithConfirmButton(this, getString(R.string.dialog_attenzione), getString(R.string.dialog_exit), getString(R.string.close), true, R.color.header_bg);
        }
    }

    @Override
    public void customAlertAction(String type) {
        finish();
    }

    @Override
    public void customUserDelegateError(CustomError error) {

    }
}
