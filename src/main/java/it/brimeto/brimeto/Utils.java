/*
 * Static helpers used across screens: shared-preference storage, a network check, request
 * parameters and URL-encoded bodies, the sliding menu, notifications, case-insensitive filters
 * over lists and JSON arrays, country lookups, and date conversions. Public static fields hold
 * app-wide state such as the country list, map points and search favourites, shared by every
 * screen that touches them. Instances serve another purpose: each one is a row of the offline call
 * queue, filled and read by DBData.
 */
package it.brimeto.brimeto;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Patterns;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers shared by the screens, plus one row of the offline queue (see DBData).
 */
public class Utils {

    public static int STATUS_SERVICE = 0;
    /**
     * Set through setCountries_data. Screens read it as objects with code and desc, and it may
     * still be null.
     */
    public static JSONArray countries;
    public static final int REQUEST_OCR = 1;
    public static final int REQUEST_GALLERY = 2;
    public static String CHOOSE_MAP_PIN;
    public static final String STATUS_MAP_COLLAPSE = "collapse";
    public static final String STATUS_MAP_EXPAND = "expand";
    public static final String STATUS_ORIENTATION_PORTRAIT = "portrait";
    public static final String STATUS_ORIENTATION_LANDSCAPE = "landscape";
    public static JSONArray ALL_POINT_STORE, ALL_POINT_STORE_INITIAL, ALL_POINT_REFUND, ALL_POINT_REFUND_INITIAL;
    public static JSONArray FAVORITE_CITY_SEARCH = new JSONArray();
    public static JSONArray FAVORITE_CITY_SEARCH_REFUND = new JSONArray();
    public static JSONArray FAVORITE_NATION_SEARCH_REFUND = new JSONArray();
    public static JSONArray ALL_CATEGORIES_LEGEND = new JSONArray();
    public static JSONArray STORE_POINT_PIN, REFUND_POINT_PIN;
    public static int RADIUS_KM;
    public static int ZOOM_MAP;

    /**
     * Every read and write below uses this one preferences file.
     */
    private static final String PREFS = "brimeto_prefs";

    public static String CaricaShared(String key, Context ctx) {
        // A missing key reads as an empty string.
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void ScriviShared(String key, Context ctx, String value) {
        // apply writes to disk asynchronously, but the next read in this process already sees the
        // new value.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static boolean isNetworkAvailable(Context ctx) {
        NetworkInfo info = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Returns false when there is no active network or it is not connected.
        return info != null && info.isConnected();
    }

    public static HashMap<String, String> SetUserParamsAsync(Context ctx) {
        // Base parameters for a request; callers add their own keys to the returned map.
        HashMap<String, String> params = new HashMap<>();
        params.put("lang", CaricaShared("default_lang", ctx));
        params.put("app_version", BuildConfig.VERSION_NAME);
        params.put("os", "android");
        return params;
    }

    // k1=v1&k2=v2, values URL-encoded: the body asyncHttpRequest sends, also stored for queued calls.
    public static String getPostData(HashMap<String, String> params) throws UnsupportedEncodingException {
        // HashMap order is unspecified, so the order of the pairs can vary. Only values are
        // encoded: {lang=it, os=android} may give lang=it&os=android, and a space in a value
        // becomes +.
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (result.length() > 0)
                result.append("&");
            result.append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), "utf-8"));
        }
        return result.toString();
    }

    // Open = slider moved right by the menu's width; the property is set at once, the animation is visual only.
    public static void showHideMenu(Activity activity, RelativeLayout slider, User_Menu menu) {
        float from = slider.getTranslationX();
        // Closing returns the slider to 0. Opening moves it by the menu width, at least 1, so that
        // a width of 0 before layout still leaves a positive translation that callers read as
        // open.
        float to = from > 0 ? 0 : Math.max(1, menu.getWidth());
        slider.setTranslationX(to);
        // The animation is relative to the new position: opening with width 300 runs from -300 to
        // 0, so the content is seen sliding from its old place to the new one.
        TranslateAnimation anim = new TranslateAnimation(from - to, 0, 0, 0);
        anim.setDuration(250);
        slider.startAnimation(anim);
    }

    public static boolean isValidEmail(CharSequence email) {
        // A null input counts as invalid.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static void overrideFont(Context ctx, String systemFontField, String assetPath) {
        try {
            Typeface font = Typeface.createFromAsset(ctx.getAssets(), assetPath);
            // systemFontField names a static Typeface field; replacing it by reflection changes
            // what later reads of that field return. Any failure is printed and the font stays as
            // it was.
            Field field = Typeface.class.getDeclaredField(systemFontField);
            field.setAccessible(true);
            field.set(null, font);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setCountries_data(JSONArray data) {
        countries = data;
    }

    public static void drawNotification(Context ctx, Class<?> target, String title, String text) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O a channel must exist before notifying; creating one with the same id
        // again only updates it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            nm.createNotificationChannel(new NotificationChannel("queue", title, NotificationManager.IMPORTANCE_DEFAULT));
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, new Intent(ctx, target), PendingIntent.FLAG_IMMUTABLE);
        // The fixed id 1 makes each new notification replace the previous one instead of stacking,
        // and auto-cancel removes it when tapped.
        nm.notify(1, new NotificationCompat.Builder(ctx, "queue")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build());
    }

    public static ArrayList<String> searchByFilterSuggest(String text, ArrayList<String> list) {
        ArrayList<String> out = new ArrayList<>();
        // A case-insensitive substring match that keeps the order of the source list.
        if (list != null)
            for (String s : list)
                if (s.toUpperCase().contains(text.toUpperCase()))
                    out.add(s);
        return out;
    }

    // type "store": label "insegna" (or "ragsoc" when empty); "refund": label "nome".
    public static JSONArray searchByFilterSuggestValue(String text, JSONArray points, String type) {
        JSONArray out = new JSONArray();
        for (int i = 0; points != null && i < points.length(); i++) {
            JSONObject p = points.optJSONObject(i);
            if (p == null)
                continue;
            // For store points an empty insegna falls back to ragsoc. Any type other than "refund"
            // is treated as store.
            String label = type.equals("refund") ? p.optString("nome")
                    : p.optString("insegna").equals("") ? p.optString("ragsoc") : p.optString("insegna");
            // A point matches when the text appears, ignoring case, in its label, indirizzo or
            // citta.
            if (matches(text, label, p.optString("indirizzo"), p.optString("citta")))
                out.put(p);
        }
        return out;
    }

    public static JSONArray searchByFilterSuggestJ(String text, JSONArray cities) {
        return filterByKey(text, cities, "citta");
    }

    public static JSONArray searchByFilterSuggestNation(String text, JSONArray nations) {
        return filterByKey(text, nations, "nazione");
    }

    private static JSONArray filterByKey(String text, JSONArray source, String key) {
        JSONArray out = new JSONArray();
        for (int i = 0; source != null && i < source.length(); i++) {
            JSONObject o = source.optJSONObject(i);
            // Non-object entries are skipped, and a missing key reads as an empty string.
            if (o != null && matches(text, o.optString(key)))
                out.put(o);
        }
        return out;
    }

    /**
     * Upper-casing both sides makes the match case-insensitive, and the first matching value ends
     * the search.
     */
    private static boolean matches(String text, String... values) {
        for (String v : values)
            if (v.toUpperCase().contains(text.toUpperCase()))
                return true;
        return false;
    }

    public static String GetCodeFromCountry(JSONArray countries, String desc) {
        return lookup(countries, "desc", desc, "code");
    }

    public static String GetCountryFromCode(JSONArray countries, String code) {
        return lookup(countries, "code", code, "desc");
    }

    private static String lookup(JSONArray list, String key, String value, String wanted) {
        // A case-insensitive exact match where the first hit wins. No hit, a null list or a null
        // value gives an empty string.
        for (int i = 0; list != null && value != null && i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o != null && o.optString(key).equalsIgnoreCase(value))
                return o.optString(wanted);
        }
        return "";
    }

    public static String readJSONFromAsset(Context ctx) {
        try {
            InputStream in = ctx.getAssets().open("CountryCodes.json");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            // On any failure callers get the text of an empty JSON array, so new JSONArray on the
            // result still works.
            return "[]";
        }
    }

    // "dd/MM/yyyy" (lenient: "5/3/2024" too); null if unparsable.
    public static Date getDateFormat(String date) {
        try {
            return new SimpleDateFormat("dd/MM/yyyy", Locale.US).parse(date);
        } catch (Exception e) {
            return null;
        }
    }

    // "dd/MM/<MRZ year, 1-2 digits>" -> "dd/MM/yyyy": 20yy unless that is over 20 years ahead, then 19yy.
    public static String getYearFromValue(String value) {
        int slash = value.lastIndexOf('/');
        // Only the part after the last slash is parsed, and a non-numeric part throws. Four-digit
        // years skip the adjustment. While the current year is below 2079, "01/02/99" becomes
        // 2099, more than 20 years ahead, so it turns into 1999; "01/02/05" stays 2005 from 1985
        // on.
        int year = Integer.parseInt(value.substring(slash + 1).trim());
        if (year < 100) {
            year += 2000;
            if (year > Calendar.getInstance().get(Calendar.YEAR) + 20)
                year -= 100;
        }
        return value.substring(0, slash + 1) + year;
    }

    public static String getDataCustom(String date, String fromPattern, String toPattern) {
        try {
            // Both patterns use the default locale. On any parse or pattern failure, the input is
            // returned unchanged.
            return new SimpleDateFormat(toPattern).format(new SimpleDateFormat(fromPattern).parse(date));
        } catch (Exception e) {
            return date;
        }
    }

    // "yyyy-MM-dd[...]" -> "dd/MM/yyyy"; anything else (already dd/MM/yyyy) is returned as is.
    public static String getData(String serverDate) {
        // For example, "2024-03-05 10:00" becomes "05/03/2024"; a null or shorter value is
        // returned as is.
        if (serverDate != null && serverDate.length() >= 10 && serverDate.charAt(4) == '-')
            return serverDate.substring(8, 10) + "/" + serverDate.substring(5, 7) + "/" + serverDate.substring(0, 4);
        return serverDate;
    }

    /**
     * The window token of any view in the window is enough to close the keyboard.
     */
    public static void CloseKeyBoard(Context ctx, View view) {
        ((InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static float convertDpToPixel(float dp, Context ctx) {
        // density is the screen's scale factor, so at 2.0 a value of 10 dp becomes 20 px.
        return dp * ctx.getResources().getDisplayMetrics().density;
    }

    /**
     * Any orientation other than landscape, including an undefined one, counts as portrait.
     */
    public static String getRotation(Context ctx) {
        return ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? STATUS_ORIENTATION_LANDSCAPE : STATUS_ORIENTATION_PORTRAIT;
    }

    // One row of the offline queue.
    private long id;
    /**
     * Together with id, these mirror the queue table's columns. status holds "1" or "2" as text,
     * and message is non-null only on rows marked failed.
     */
    private String url, params, method, operation, status, object, message;

    public long getID() { return id; }
    public void setID(long id) { this.id = id; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getParams() { return params; }
    public void setParams(String params) { this.params = params; }
    public String getMethod() { return method; }
    public void setMethod(String method) { this.method = method; }
    public String getOperation() { return operation; }
    public void setOperation(String operation) { this.operation = operation; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getObject() { return object; }
    public void setObject(String object) { this.object = object; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
}
