/*
 * Lists the entries that DBData returns for list type 2. loadNotifications reads them, converts
 * each one to a JSONObject appended to arrayNotifications, and hands the array to
 * adapter_notifications. InitializeControl performs the first load. Pull-to-refresh resets the
 * array and loads again. When the list is empty, the empty text is shown and refreshing is
 * disabled. Back closes the slide menu or asks to exit.
 */
package it.brimeto.brimeto;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notification extends Activity implements CustomAlertDelegate{

	Context instance;
	DBData db;
	ListView listView;
	TextView empty;
	RelativeLayout relSlider;
	User_Menu menu;
	UserController user;
	SwipeRefreshLayout swipeContainer;
	/**
	 * Accumulates items across calls, because loadNotifications appends without clearing; any
	 * reload must first replace this array, as the refresh listener does.
	 */
	JSONArray arrayNotifications = new JSONArray();
	CustomAlertDialog dialog = new CustomAlertDialog();
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = GlobalContext.getInstance().getContext();
        user = UserController.getInstance();
        
        loadLanguage();
        
        setContentView(R.layout.notification);
        
        getWindow().setStatusBarColor(ContextCompat.getColor(Notification.this,R.color.gialloSfondo));
        
        InitializeControl();
                    
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
            	// Without this reset, each refresh would append a second copy of every entry.
            	arrayNotifications = new JSONArray();
        		loadNotifications();
            }
        });
    }
    
    public void InitializeControl(){
        
    	relSlider = ((RelativeLayout)findViewById(R.id.relSlideWrap));
		relSlider.setTranslationX(0);
		
		menu = (User_Menu) findViewById(R.id.menuView);
        listView = (ListView) findViewById(R.id.list);       
        // The ListView shows this TextView by itself while its adapter has no rows.
        listView.setEmptyView(findViewById(R.id.empty));
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        empty =  (TextView)findViewById(R.id.empty);

        //IMPOSTO IL BACKGROUND DEL MENU IN FOCUS
  		RelativeLayout relNot = (RelativeLayout) menu.findViewById(R.id.relNot);
  		// Marks this screen's entry inside the shared menu view.
  		relNot.setBackground(getResources().getDrawable(R.drawable.focus_on_button_yellow));
        
        // First load happens here, before the refresh listener is attached in onCreate.
        loadNotifications(); 
    }
    
    public void loadLanguage() {
		String langcode = Utils.CaricaShared("default_lang", instance);
		Locale myLocale = new Locale(langcode);
		
		Configuration config = getBaseContext().getResources().getConfiguration();
	    config.locale = myLocale;
	    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());	
	}
    
    public void loadNotifications(){

		try {
			// A new DBData is opened on every load and closed right after reading, before the JSON
			// is built.
			db = new DBData(getApplicationContext());
			db.open();
			
			// Type 2 selects this screen's rows; QueueHandler reads the same table with type 1.
			List<Utils> listNotifications = db.getListDataInfo(2);
			db.close();
			for(int i=0; i<=listNotifications.size()-1;i++)
        	{
        		JSONObject item = new JSONObject();
        		item.put("id", listNotifications.get(i).getID());
        		item.put("title", listNotifications.get(i).getOperation());
        		// The message is stored under the key "error" and the operation under "title"; the
        		// adapter receives these key names as built here.
        		item.put("error", listNotifications.get(i).getMessage());
        		item.put("params", listNotifications.get(i).getParams());
        		item.put("object", listNotifications.get(i).getObject());

        		arrayNotifications.put(item);
        		
        	}
        	
    	// A new adapter is installed on every non-empty load. Swipe is enabled only when there is
    	// something listed, so an empty list cannot be refreshed by gesture.
    	if(arrayNotifications.length()>0) {  
    		listView.setAdapter(new adapter_notifications(Notification.this,instance,arrayNotifications));
    		swipeContainer.setEnabled(true);
    		empty.setVisibility(View.GONE);
    	}
    	else {
    		empty.setVisibility(View.VISIBLE);
    		swipeContainer.setEnabled(false);
    	}
    	// Stops the refresh spinner after either branch.
    	swipeContainer.setRefreshing(false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
        

    public void showHideMenu(View v) {
		Utils.showHideMenu(Notification.this, relSlider, menu);
	}
    
	@Override
	public void onBackPressed() {	
		// Back closes an open menu first; otherwise it shows the exit confirmation.
		if (relSlider.getTranslationX()>0) showHideMenu(null);
		else
		{
			dialog.delegate = Notification.this;
			dialog.showDialogWithConfirmButton(Notification.this, getString(R.string.dialog_attenzione), getString(R.string.dialog_exit),getString(R.string.close),true, R.color.header_bg);
		}
	}
	
	@Override
	public void customAlertAction(String action) {
			finish();
	}
}
