/*
 * Builds and shows a message dialog from the custom_alert_dialog layout. Every public variant
 * passes through the private show method; they differ only in the second button's label and in the
 * Runnable that runs when confirm is pressed. The delegate field is shared by all dialogs this
 * object shows and is read when the button is pressed, not when the dialog is built, so callers
 * set it before showing and may reuse one instance for several prompts. The second button, when
 * shown, only dismisses.
 */
package it.brimeto.brimeto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Message dialogs of the app (layout custom_alert_dialog). Only the confirm button of the
 * showDialogWith... variants reports to the delegate.
 */
public class CustomAlertDialog {

    /**
     * Read inside each confirm Runnable at click time; when it is null the confirm press just
     * closes the dialog, or, in the Intent variant, starts the target activity.
     */
    public CustomAlertDelegate delegate;

    public void showDialog(Context ctx, String title, String message) {
        // A plain notice: OK button, no second button, color 0 so the button keeps the layout's
        // look, and a null action so the confirm press only dismisses.
        show(ctx, title, message, ctx.getString(R.string.ok), null, 0, null);
    }

    public void showDialogWithConfirmButton(Context ctx, String title, String message, String confirmText, boolean showCancel, int color) {
        show(ctx, title, message, confirmText, showCancel ? ctx.getString(R.string.cancel) : null, color, new Runnable() {
            public void run() {
                if (delegate != null)
                    delegate.customAlertAction("confirm");
            }
        });
    }

    public void showDialogWithConfirmButtonJoin(Context ctx, String title, String message, String confirmText, boolean showSecond, String secondText, int color) {
        // Unlike the other confirm variants, the caller supplies the second button's label instead
        // of the cancel string; that button still only dismisses.
        show(ctx, title, message, confirmText, showSecond ? secondText : null, color, new Runnable() {
            public void run() {
                if (delegate != null)
                    delegate.customAlertAction("confirm");
            }
        });
    }

    public void showDialogWithConfirmButtonIntent(Context ctx, String title, String message, String confirmText, boolean showCancel, int color, final Activity from, final Class<?> target) {
        show(ctx, title, message, confirmText, showCancel ? ctx.getString(R.string.cancel) : null, color, new Runnable() {
            public void run() {
                // Navigation is only a fallback: when a delegate is set it receives the "confirm"
                // action and the target activity is not started here.
                if (delegate != null)
                    delegate.customAlertAction("confirm");
                else
                    from.startActivity(new Intent(from, target));
            }
        });
    }

    // secondText null: no second button; color 0: default button look; action runs after dismiss.
    private void show(Context ctx, String title, String message, String confirmText, String secondText, int color, final Runnable action) {
        View view = LayoutInflater.from(ctx).inflate(R.layout.custom_alert_dialog, null);
        TextView txtTitle = (TextView) view.findViewById(R.id.cadTitle);
        Button confirm = (Button) view.findViewById(R.id.cadConfirm);
        Button second = (Button) view.findViewById(R.id.cadCancel);
        // A null or empty title hides the title view, so the message moves up.
        if (title == null || title.equals(""))
            txtTitle.setVisibility(View.GONE);
        else
            txtTitle.setText(title);
        ((TextView) view.findViewById(R.id.cadMessage)).setText(message);
        confirm.setText(confirmText);
        if (color != 0) {
            int resolved;
            // color is first treated as a colour resource id; when no such resource exists, the
            // value itself is used as an ARGB colour.
            try {
                resolved = ContextCompat.getColor(ctx, color);
            } catch (Resources.NotFoundException e) {
                resolved = color;
            }
            confirm.setBackgroundColor(resolved);
            // White text, or black on a light colour (e.g. sfondo_grey).
            boolean light = Color.red(resolved) * 299 + Color.green(resolved) * 587 + Color.blue(resolved) * 114 > 186000;
            // Weighted brightness runs from 0 to 255000. Pure white gives 255*299+255*587+255*114
            // = 255000, above 186000, so its text is black. Pure red gives 76245, so its text is
            // white.
            confirm.setTextColor(light ? Color.BLACK : Color.WHITE);
        }
        // The dialog is created before the listeners so both click handlers can capture it and
        // dismiss it.
        final AlertDialog dialog = new AlertDialog.Builder(ctx).setView(view).create();
        if (secondText != null) {
            second.setText(secondText);
            second.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        } else
            second.setVisibility(View.GONE);
        confirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Because the dialog is dismissed before the action runs, a delegate that opens
                // another dialog or finishes the activity does so with this one already closed.
                dialog.dismiss();
                if (action != null)
                    action.run();
            }
        });
        dialog.show();
    }
}
