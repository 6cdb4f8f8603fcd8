package it.brimeto.brimeto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import java.util.Locale;

import org.json.JSONObject;

/**SPLASH SCREEN contieme stampato il messaggio di presentazione al passo logo.
* Al fine di gestire: Link - Scadenze Sessione - Prima Installazione **/
public class SplashScreen extends Activity implements HttpRequestDelegate, CustomUserDelegate{

	/**
	 * A Thread can be started only once; a second start throws IllegalThreadStateException.
	 */
	private Thread splashTread;
	/**
	 * Wait in milliseconds before leaving the splash; a touch ends it early.
	 */
	protected int _splashTime = 1500;
	Context ctx;
	UserController user;
	CustomAlertDialog customDialog = new CustomAlertDialog();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.splash);

		ctx = GlobalContext.getInstance().getContext();

		// *** imposto il delegate del controller utente *** //
		user = UserController.getInstance();
		user.delegate = this;

		// On first run en is stored as the language, so later screens reading default_lang find a
		// value.
		if (Utils.CaricaShared("default_lang",ctx).equals("")) {

			Utils.ScriviShared("default_lang", ctx, "en");
			loadLanguage("en");
		}else{

			loadLanguage(Utils.CaricaShared("default_lang", ctx));
		}

		// *** Thread Splash *** //
		splashTread = new Thread(){
			@Override
			public void run() {
				try {
					// Waits on the thread object itself. onTouchEvent locks the same object, which
					// notifyAll requires.
					synchronized(this)
					{
						wait(_splashTime);
					}
				} catch(InterruptedException e) {}
				finally {
					// finally runs on both timeout and interruption, so the next screen always
					// opens.
					finish();
					startFromLogin();
				}
				finish();
			}
		};

		// Countries are requested only when online.
		if (Utils.isNetworkAvailable(ctx))
		{
			// ***** RECUPERO I PAESI  *** //
			getCountry();
		}

		Uri data = this.getIntent().getData();
		if(data!=null){

			// Only links containing open are handled; any other link starts nothing from here.
			if(data.toString().contains("open")){

				// *** CASO IN CUI IL LINK SIA ESTERNO, QUINDI VIENE RICEVUTO SOLO LINK E PARAMETRI *** //

				// See if there are parameters that we care about
				String link = data.getQueryParameter("link");
				String username = data.getQueryParameter("u");
				String password = data.getQueryParameter("p");

				// A missing or empty u or p, or a login.php link, sends the user to the login
				// screen instead.
				if(link != null && username != null && password != null && !link.equalsIgnoreCase("login.php") && !username.equalsIgnoreCase("") && !password.equalsIgnoreCase("")){

					// *** LE CREDENZIALI DEL LINK VALGONO SOLO PER LA SESSIONE: NON SONO RICORDATE, E UN UTENTE GIA RICORDATO RESTA IL SUO *** //
					if(!Utils.CaricaShared("login_remember", this).equals("yes")){
						Utils.ScriviShared("login_email", this,username);
						Utils.ScriviShared("login_password", this,password);
					}

					// *** SENZA CONNESSIONE NESSUN LOGIN: PROSEGUO COME checkUserParams *** //
					if (Utils.isNetworkAvailable(ctx))
						user.trylogin(ctx,this,Utils.CaricaShared("login_email", this),Utils.CaricaShared("login_password", this));
					else
						splashTread.start();

				}else{

					// *** APRO ACTIVITY LOGIN *** //
					Intent login = new Intent(this,Login.class);
					startActivity(login);

					// *** CHIUDO SPLASH *** //
					finish();
				}
			}
		}else{

			checkUserParams();
		}
	}

	/**
	* *** RIMPOSTO LO STRINGS RELATIVO ALLA LINGUA - PER ESSERE SICURO DI AVERE SEMPRE I NOMI
	 * CORETTI RELATIVI ALLA LINGUA IMPOSTATA *** **/
	public void loadLanguage(String language){

		Locale locale = new Locale(language);
		Configuration config = getBaseContext().getResources().getConfiguration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config,getBaseContext().getResources().getDisplayMetrics());
	}

	// *** CARICO I PAESI CHE CI TRASMETTE IL SERVER *** //
	public void getCountry(){

		user.getCountry();
	}

	// *** MI INDIRIZZO VERSO I DATI DI LOGIN *** //
	public void startFromLogin(){

		Intent home;

		// ***** LEGGO CAMPO PRESENZA USER *** //
		String user_saved = Utils.CaricaShared("login_remember",ctx);

		// *** VADO IN CERCA DELLA VARIABILE LOGIN_REMEMBER - SE NO NESSUN USER ATTIVO APRO HOME *** //
		if (Utils.isNetworkAvailable(ctx))
		{
			// *** APRO VIEW CARDS PROFILE *** //
			if (user_saved.equals("yes")) {

				// Only this branch finishes explicitly. The others rely on CLEAR_TASK with
				// NEW_TASK to remove the splash from the task.
				home = new Intent(this, ViewCardProfile.class);
				home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				home.putExtra("provenienza", "splash");
				overridePendingTransition(0, 0);
				startActivity(home);
				finish();
			}else{

				// apro main home login
				home = new Intent(this,Home.class);
				home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(home);
			}

		}else{

			if(user_saved.equals("yes"))
			{
				// NESSUN ACCESSO AD INTERNET 
				// APRO IL PROFILO SALVATO 
				home = new Intent(this, ViewCardProfile.class);
				home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				home.putExtra("provenienza", "splash");
				startActivity(home);
			}else{

				home = new Intent(this,Home.class);
				home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(home);
			}	
		}	
	}

	// *** SE CONNESSIONE ATTIVA CHIAMATA AL SERVER FATTA PER LOGGARE L'USERNAME SE SALVATO NELLE SUE CUSTOM SHARED*** //
	private void checkUserParams() {

		// ***** LEGGO CAMPO PRESENZA USER *** //
		String user_saved = Utils.CaricaShared("login_remember",ctx);

		// *** VADO IN CERCA DELLA VARIABILE LOGIN_REMEMBER - SE NO NESSUN USER ATTIVO APRO HOME *** //
		if (Utils.isNetworkAvailable(ctx))
		{
			// The login reply arrives in customUserDelegate with status 4, which then starts the
			// splash thread.
			if (user_saved.equals("yes"))
				// APPLICO LE PREFERENZE RICHIAMANDO UN USER GIA PRESENTE NEL SISTEMA
				UserController.getInstance().trylogin(ctx,this,Utils.CaricaShared("login_email",ctx),Utils.CaricaShared("login_password",ctx));
			else
				// SNCORO SULLA SPLASH
				splashTread.start();	
		}else
			splashTread.start();
	}

	// *** TOCCO LO SCHERMO PER CHIUDERE LA SPLASH *** //
	@Override
	public boolean onTouchEvent(MotionEvent evt)
	{
		// Wakes the waiting thread early. notifyAll needs splashTread's lock, which is held here.
		if(evt.getAction() == MotionEvent.ACTION_DOWN)
		{
			synchronized(splashTread){
				splashTread.notifyAll();
			}
		}
		return true;
	}

	@Override
	public void httpResponseData(JSONObject message,int _status)
	{
	}

	@Override
	public void customUserDelegate(JSONObject message,int _status)
	{
		// Status 4 is the login reply. Without a link the splash continues. With a link, link is
		// non-null here, because trylogin runs on the link path only after that check.
		if(_status == 4)
		{
			if(this.getIntent().getData() == null){

				splashTread.start();
			}else{

				Intent viewCardProfile;
				String nameScreen = this.getIntent().getData().getQueryParameter("link");

				// *** APRO TUTTI I LINK CON APP *** //
				if(nameScreen.equalsIgnoreCase("view-your-card")){

					viewCardProfile = new Intent(this,ViewCardProfile.class);
					viewCardProfile.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					viewCardProfile.putExtra("provenienza", "splash");
					overridePendingTransition(0, 0);
					startActivity(viewCardProfile);

				}else if(nameScreen.equalsIgnoreCase("track-your-refunds")){

					Intent sendForm = new Intent(this,Forms.class);
					sendForm.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(sendForm);

				}else if (nameScreen.equalsIgnoreCase("fast-track-priority")){

					Intent fastTrack = new Intent(this,Priority_desk.class);
					fastTrack.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(fastTrack);

				}else if(nameScreen.equalsIgnoreCase("change-password")){

					Intent newPassword = new Intent(this,ChangePassword.class);
					newPassword.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(newPassword);

				}else{

					// *** LINK SCONOSCIUTO: APRO ACTIVITY LOGIN E CHIUDO SPLASH *** //
					Intent login = new Intent(this,Login.class);
					startActivity(login);
					finish();
				}
			}
		}
	}

	@Override
	public void customUserDelegateError(CustomError errorCheck)
	{
		// IN CASO DI ERRORE APRO COMUNQUE IL PROFILO 
		Intent viewCardProfile = new Intent(this,ViewCardProfile.class);
		viewCardProfile.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		viewCardProfile.putExtra("provenienza", "splash");
		startActivity(viewCardProfile);
	}

	@Override
	public void httpResponseMessage(CustomError errorCheck) {
	}
}
