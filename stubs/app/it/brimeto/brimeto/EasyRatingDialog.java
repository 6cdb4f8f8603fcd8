// Stand-in for the rating-prompt library (not served here).
package it.brimeto.brimeto;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class EasyRatingDialog {
    static final int LAUNCHES_BEFORE_PROMPT = 3;
    private final Context context;
    private final SharedPreferences prefs;

    public EasyRatingDialog(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("easy_rating_dialog", Context.MODE_PRIVATE);
    }

    public void onStart() {
        prefs.edit().putInt("launches", prefs.getInt("launches", 0) + 1).apply();
    }

    public void showIfNeeded() {
        if (prefs.getBoolean("rated", false) || prefs.getBoolean("never", false)
                || prefs.getInt("launches", 0) < LAUNCHES_BEFORE_PROMPT) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.rating_dialog_title)
                .setMessage(R.string.rating_dialog_message)
                .setPositiveButton(R.string.rating_dialog_rate, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("rated", true).apply();
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                    }
                })
                .setNeutralButton(R.string.rating_dialog_later, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putInt("launches", 0).apply();
                    }
                })
                .setNegativeButton(R.string.rating_dialog_never, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("never", true).apply();
                    }
                })
                .show();
    }
}
