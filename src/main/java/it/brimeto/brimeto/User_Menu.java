/*
 * A side-menu panel that inflates the user_menu layout into itself, wires every button to start an
 * activity, switches the app language, and confirms logout. Each constructor runs init outside
 * edit mode. init binds the views, reads login and VIP flags from the UserController singleton,
 * restores the saved language through loadLang, and reads the notification queue once from DBData.
 * Most listeners check Utils.isNetworkAvailable and USER_LOGGED, falling back to
 * goToNetworkActivity or Login. The flag buttons store a code in setLocale and call applicaLocale,
 * and the logout dialog's confirmation comes back through customAlertAction, because this view is
 * the dialog's delegate.
 */
package it.brimeto.brimeto;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User_Menu extends RelativeLayout implements CustomAlertDelegate {

	View main;

	/**
	 * Its delegate is set to this in init, so confirming the logout dialog calls customAlertAction
	 * below.
	 */
	CustomAlertDialog customDialog = new CustomAlertDialog();
	Button vip_desk,skipLine, account, view_card, getTax, faq, privacy, notification, logout, forms, where,settings,contactus;
	ImageButton ita, en, ru,zh;
	/**
	 * Every activity in this class is started from this context, and every Intent carries
	 * FLAG_ACTIVITY_NEW_TASK.
	 */
	Context instance;
	ImageView imgIT,imgEN,imgRU, imgZH;
	/**
	 * Two-letter language code. It stays empty until loadLang matches a saved value or a flag is
	 * tapped, and applicaLocale persists whatever it holds.
	 */
	String setLocale = "";
	RelativeLayout relLogout;
	/**
	 * Read once in init; only its size is used, to pick the notification icon.
	 */
	List<Utils> coda;
	DBData db;
	UserController user;
    ArrayList<String> arrayTag;

	public User_Menu(Context context) {
		super(context);
		// The layout editor preview skips init, which touches singletons, the database and shared
		// preferences.
		if (!this.isInEditMode())
			init();
	}

	public User_Menu(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!this.isInEditMode())
			init();
	}

	public User_Menu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!this.isInEditMode())
			init();
	}

	private void init() {
        arrayTag = new ArrayList<String>();
		// With this view as root, inflate attaches the layout and returns the root, so main and
		// this refer to the same view.
		main = inflate(getContext(), R.layout.user_menu, this);

		account = (Button) main.findViewById(R.id.btnAccount);
		view_card = (Button) main.findViewById(R.id.btnViewCard);
		getTax = (Button) main.findViewById(R.id.btnGetTax);
		faq = (Button) main.findViewById(R.id.btnFaq);
		notification = (Button) main.findViewById(R.id.btnNotifications);
		logout = (Button) main.findViewById(R.id.btnLogOut);
		vip_desk = (Button) main.findViewById(R.id.btnVip);
		forms = (Button) main.findViewById(R.id.btnForms);
		where = (Button) main.findViewById(R.id.btnWhere);
		skipLine = (Button) main.findViewById(R.id.btnSkipLine);
		settings = (Button) main.findViewById(R.id.btnSetting);
		privacy = (Button) main.findViewById(R.id.btnPrivacy);
		contactus = (Button)main.findViewById(R.id.btnContact);
		ita = (ImageButton) main.findViewById(R.id.btnita);
		en = (ImageButton) main.findViewById(R.id.btneng);
		ru = (ImageButton) main.findViewById(R.id.btnru);
		zh = (ImageButton)main.findViewById(R.id.btnzh);
		imgIT = (ImageView) main.findViewById(R.id.imgIta);
		imgZH = (ImageView)main.findViewById(R.id.imgzh);
		imgEN = (ImageView) main.findViewById(R.id.imgEn);
		imgRU = (ImageView) main.findViewById(R.id.imgRu);
		relLogout = (RelativeLayout) this.findViewById(R.id.relLog);

		user = UserController.getInstance();
		instance = GlobalContext.getInstance().getContext();

		// Set before any listener can open the dialog, so the first confirmation already reaches
		// customAlertAction.
		customDialog.delegate = this;
        // Must come after the four flag ImageViews are bound above, because loadLang changes their
        // visibility.
        loadLang();


		// Login state is read only when the menu is built; logging in later does not reveal the
		// logout row until the view is recreated.
		if (!user.USER_LOGGED)
			relLogout.setVisibility(View.GONE);

		// The database is opened here and closed once the queue is read.
		db = new DBData(instance.getApplicationContext());
		db.open();
		// The list is fully read into coda before close, so later code never needs the open
		// database.
		coda = db.getListDataInfo(1);
		db.close();
		
		if(coda.size()>0){
			ImageView img = (ImageView) main.findViewById(R.id.imgNotification);
			img.setImageDrawable(getResources().getDrawable(R.mipmap.menuiconotificationon));
		}

		// The button is disabled only when both flags are false. For example, VIP_DESK_ENABLED
		// false with VIP_DESK_CLOSED true still leaves it enabled.
		if(!user.VIP_DESK_ENABLED && !user.VIP_DESK_CLOSED){
			vip_desk.setEnabled(false);
			vip_desk.setClickable(false);
		}else{
			vip_desk.setEnabled(true);
			vip_desk.setClickable(true);
		}

		// Offline goes to the no-connection screen; online goes to Profile_edit when logged in,
		// otherwise to Login.
		account.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (Utils.isNetworkAvailable(instance)){
					if (user.USER_LOGGED) {
						Intent intent = new Intent(instance, Profile_edit.class);
						// NEW_TASK with CLEAR_TASK empties the task first, so Back does not return
						// to the screen that held this menu.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						instance.startActivity(intent);
					} else {
						Intent intent = new Intent(instance, Login.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						instance.startActivity(intent);
					}
				}
				else{
					goToNetworkActivity();
				}


			}
		});
		view_card.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// No network check here. A null or empty card_id in shared preferences sends the
				// user to Login instead of the card view.
				if (Utils.CaricaShared("card_id", instance) != null && !Utils.CaricaShared("card_id", instance).equals("")) {
					Intent intent = new Intent(instance, ViewCardProfile.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					instance.startActivity(intent);
				} else {
					Intent intent = new Intent(instance, Login.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					instance.startActivity(intent);
				}

			}
		});

		// This and the FAQ, privacy and contact buttons open WebViewLoader with no network check
		// and without clearing the task. The provenienza extra tells it which page to show.
		getTax.setOnClickListener(new OnClickListener() {

            

			public void onClick(View v) {

				Intent intent = new Intent(instance,WebViewLoader.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("provenienza","How");
				instance.startActivity(intent);
			}
		});

		faq.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(instance, WebViewLoader.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("provenienza", "Faq");
				instance.startActivity(intent);
			}
		});
		privacy.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(instance, WebViewLoader.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("provenienza", "Privacy");
				instance.startActivity(intent);
			}
		});

		notification.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (Utils.isNetworkAvailable(instance)) {
					Intent intent = new Intent(instance, Notification.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					instance.startActivity(intent);
				}
				else{
					goToNetworkActivity();
				}
			}
		});

		logout.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// When logged out the tap only makes the button unclickable, and nothing here
				// makes it clickable again.
				if (user.USER_LOGGED) {
					customDialog.showDialogWithConfirmButton(getContext(),
							getContext().getString(R.string.dialog_attenzione),
							getContext().getString(R.string.dialog_logout),
							getContext().getString(R.string.confirm), true,
							R.color.header_bg);
				} else
					v.setClickable(false);
			}
		});


		vip_desk.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (Utils.isNetworkAvailable(instance)) {
					if (user.USER_LOGGED) {
						Intent intent = new Intent(instance, vip_desk.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						instance.startActivity(intent);
					} else {
						Intent intent = new Intent(instance, Login.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						instance.startActivity(intent);
					}
				}
				else{
					goToNetworkActivity();
				}
			}
		});

		forms.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				if (Utils.isNetworkAvailable(instance)) {
					if (user.USER_LOGGED) {
						Intent intent = new Intent(instance, Forms.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						instance.startActivity(intent);
					} else {
						Intent intent = new Intent(instance, Login.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						instance.startActivity(intent);
					}
				}
				else{
					goToNetworkActivity();
				}
			}
		});

		// Decision order: offline leads to the no-connection screen, logged out to Login, a
		// missing required profile field to Profile_edit with cercaRequired set to "true".
		// Otherwise a null TRAVEL_DATA leads to Priority_desk and any travel data to Reserve_vip
		// with a title extra.
		skipLine.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				if (Utils.isNetworkAvailable(instance)) {
					if (user.USER_LOGGED){

                        // verifyRequiredFields returns true when something is missing, so this
                        // branch runs only on a complete profile.
                        if (!verifyRequiredFields()){
                            if (user.TRAVEL_DATA == null){

                                Intent intent = new Intent(instance, Priority_desk.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                instance.startActivity(intent);

                            }else{

                                    Intent intent = new Intent(instance, Reserve_vip.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    intent.putExtra("titolo", getResources().getString(R.string.forms_skip_line));
                                    instance.startActivity(intent);

                            }
                        }
                        else {
                            Intent intent = new Intent(instance,Profile_edit.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtra("cercaRequired","true");
                            instance.startActivity(intent);
                        }


                    }
					else{
						Intent intent = new Intent(instance, Login.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						instance.startActivity(intent);
					}
				}
				else{
					goToNetworkActivity();
				}
			}
		});

		where.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (Utils.isNetworkAvailable(instance)) {
					Intent intent = new Intent(instance, Where.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					instance.startActivity(intent);
				}
				else{
					goToNetworkActivity();
				}
			}
		});

		settings.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (Utils.isNetworkAvailable(instance)) {
					Intent intent = new Intent(instance, ChangeLanguage.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					instance.startActivity(intent);
				}
				else{
					goToNetworkActivity();
				}
			}
		});



		contactus.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

                Intent intent = new Intent(instance,WebViewLoader.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("provenienza","ContactUs");
                instance.startActivity(intent);
			}
		});
		

	
		// Each flag listener hides the image of its own language and shows the other three,
		// matching the loadLang case for the same code.
		ita.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				setLocale = "it";
				imgIT.setVisibility(GONE);
				imgEN.setVisibility(VISIBLE);
                imgZH.setVisibility(VISIBLE);
                imgRU.setVisibility(VISIBLE);
				applicaLocale();
			}
		});
		ru.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				setLocale = "ru";
				imgIT.setVisibility(VISIBLE);
				imgEN.setVisibility(VISIBLE);
                imgZH.setVisibility(VISIBLE);
                imgRU.setVisibility(GONE);
				applicaLocale();
			}
		});

        zh.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                setLocale = "zh";
                imgIT.setVisibility(VISIBLE);
                imgEN.setVisibility(VISIBLE);
                imgZH.setVisibility(GONE);
                imgRU.setVisibility(VISIBLE);
                applicaLocale();
            }
        });
		en.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				setLocale = "en";
				imgIT.setVisibility(VISIBLE);
				imgEN.setVisibility(GONE);
                imgZH.setVisibility(VISIBLE);
                imgRU.setVisibility(VISIBLE);
				applicaLocale();
			}
		});
	}

	public void applicaLocale() {

		// Persisted first so loadLang in the restarted screen's menu reads the new value. Tapping
		// ru stores "ru", which loadLang uppercases to "RU" and then hides imgRU.
		Utils.ScriviShared("default_lang", instance, setLocale);
		Locale locale = new Locale(setLocale);
		Configuration config = instance.getResources().getConfiguration();
		// The mutated configuration is applied to instance's resources, which later string lookups
		// through that context use.
		config.locale = locale;
		instance.getResources().updateConfiguration(config,
				instance.getResources().getDisplayMetrics());

        // Restart the activity currently on top so the new locale is applied
        ActivityManager am = (ActivityManager) instance.getSystemService(Context.ACTIVITY_SERVICE);
        // Takes the top activity of the most recent running task and resolves its class by name,
        // so the same screen is relaunched under the new locale.
        ComponentName cn = am.getRunningTasks(1).get(0).topActivity;

        Class activity = null;
        try {
            activity = Class.forName(cn.getClassName());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(instance, activity);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// A non-empty last web-view key is passed on under the same provenienza extra the web-page
		// buttons use, so a relaunched web view gets its page key again.
		if (!GlobalContext.getInstance().lastWebViewRedirection.equals("")){
			intent.putExtra("provenienza",  GlobalContext.getInstance().lastWebViewRedirection);
		}
		instance.startActivity(intent);
	}

	public void loadLang() {

		String id = Utils.CaricaShared("default_lang", instance);

		// CaricaShared returns "" if "default_lang" was never saved. An unknown or empty value
		// matches no case, leaving setLocale empty and all four flags as the layout set them.
		switch (id.toUpperCase()) {
			case "IT":
				setLocale = "it";
				imgIT.setVisibility(GONE);
				imgEN.setVisibility(VISIBLE);
                imgZH.setVisibility(VISIBLE);
                imgRU.setVisibility(VISIBLE);
				break;
			case "EN":
				setLocale = "en";
				imgIT.setVisibility(VISIBLE);
				imgEN.setVisibility(GONE);
                imgZH.setVisibility(VISIBLE);
                imgRU.setVisibility(VISIBLE);
				break;
			case "ZH":
				setLocale = "zh";
				imgIT.setVisibility(VISIBLE);
				imgEN.setVisibility(VISIBLE);
                imgZH.setVisibility(GONE);
                imgRU.setVisibility(VISIBLE);
				break;
			case "RU":
				setLocale = "ru";
				imgIT.setVisibility(VISIBLE);
				imgEN.setVisibility(VISIBLE);
                imgZH.setVisibility(VISIBLE);
                imgRU.setVisibility(GONE);
				break;
		}
	}

	@Override
	public void customAlertAction(String tag) {
		// The tag is ignored, so any confirmation from this dialog logs out and opens Where in a
		// cleared task.
		user.performLogout(instance);
		Intent intent = new Intent(instance, Where.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		instance.startActivity(intent);
	}
	
	//Check if there are some fields missing in the profile
    public boolean verifyRequiredFields(){
        // Works in two passes. It first collects CUSTOMER_FIELD entries whose obbligo is "R", then
        // looks up each one's campo in the profile. For fields
        // [{campo:"phone",obbligo:"R"},{campo:"fax",obbligo:"O"}] and profile {phone:""}, only
        // phone is collected, its value is empty, and the result is true.
        JSONArray requiredArray = user.CUSTOMER_FIELD;
        JSONObject profileData = user.logged_user_data;
        JSONArray requiredMancanti = new JSONArray();

        try {


            // Same bound as i < length(); an empty array adds nothing and the method returns
            // false.
            for (int i = 0; i <= requiredArray.length() - 1; i++) {
                if (requiredArray.getJSONObject(i).getString("obbligo").equals("R")) {
                    requiredMancanti.put(requiredArray.getJSONObject(i));
                }
            }

            for (int i = 0; i < requiredMancanti.length(); i++) {
                // A key the profile lacks reads as "", so it counts as an empty required field.
                String fieldValue = profileData.optString(requiredMancanti.getJSONObject(i).getString("campo"));
                if (fieldValue.equals("")) {
                    return true;
                }
            }

        } catch (JSONException e) {
            // A JSONException, such as an entry without obbligo or campo, falls through to return
            // false, so the profile is treated as complete.
            e.printStackTrace();
        }

        return false;
    }

    public void goToNetworkActivity(){
        // Shared by every network-gated listener; the task is cleared so the no-connection screen
        // replaces the current one.
        Intent intent = new Intent(instance, No_Internet_Connection.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        instance.startActivity(intent);
    }
}
