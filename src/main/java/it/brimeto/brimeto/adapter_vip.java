/*
 * Binds a JSON array of VIP assistance entries to list rows, each entry holding a "status" value
 * and a "dict" object of turvip_* fields. getView reuses row views through a ViewHolder kept in
 * the view tag. It sets the status indicator, status label and rating button by status, and
 * reformats the date. It also wires a button whose click stores the tapped entry on the shared
 * UserController singleton and opens FeedBack for status "1" or vip_detail for status "0". The row
 * count follows the source array length, while getItem and getItemId only echo the position.
 */
package it.brimeto.brimeto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressWarnings("DefaultFileTemplate")
public class adapter_vip extends BaseAdapter implements AbsListView.OnScrollListener {

    /**
     * activity is the Intent context for vip_detail; user is the UserController singleton where
     * the click handler leaves the selected entry for the next screen.
     */
    Activity activity;
    UserController user;

    //region DefaultListAdapter: metodi/proprietà da non editare

    Context context;
    /**
     * Each element must be an object with "status" and a "dict" object; the constructor replaces
     * this default with the caller's array reference, so entries added to that array later appear
     * on the next redraw.
     */
    JSONArray source = new JSONArray();

    public adapter_vip(Activity activity, Context context, JSONArray listValues) {
        this.source = listValues;
        this.context = context;
        this.activity = activity;
        this.user = UserController.getInstance();
    }


    /**
     * Override the getView method of BaseAdapter that returns the final cell
     * (the row on ListView) to show for every index.
     */
    @Override
    public View getView(final int index, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
// specify an XML file to use
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Only a freshly inflated row looks up its child views; a recycled row gets them back from
        // its tag, so findViewById is not repeated while scrolling.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.vip_list_custom, parent, false);
            holder = new ViewHolder();
            holder.lblStatus = (TextView) convertView.findViewById(R.id.txtStatus);
            holder.lblData = (TextView) convertView.findViewById(R.id.txtData);
            holder.imgStatus = (ImageView) convertView.findViewById(R.id.imgStatus);
            holder.Seleziona = (Button) convertView.findViewById(R.id.btnGo);
            holder.imgRate = (Button) convertView.findViewById(R.id.imgRate);
            convertView.setTag(holder);
        } else holder = (ViewHolder) convertView.getTag();

        // Ora popolo le label con i dati presenti e passatimi
        holder.Seleziona.setTag(index);
        // A missing "status", "dict" or field throws JSONException and skips the rest of the
        // binding, including the date; since rows are recycled, such a row keeps whatever its
        // previous entry displayed.
        try {
            // getString coerces numbers, so a status stored as the integer 0 or 1 still matches
            // the string cases "0" and "1".
            switch (source.getJSONObject(index).getString("status")) {
                // Se lo status è 1 (assistenza chiusa)
                case "1":
                    holder.imgStatus.setBackground(context.getResources().getDrawable(R.drawable.green_circle));
                    holder.lblStatus.setText(context.getString(R.string.close));
                    // With an empty rating the button shows empty text over the empty-feedback
                    // icon; otherwise the star icon shows the rating itself, e.g. a
                    // turvip_gradimento of "4" is drawn as "4" on the star.
                    if (source.getJSONObject(index).getJSONObject("dict").getString("turvip_gradimento").equals(""))
                    {
                        holder.imgRate.setText(source.getJSONObject(index).getJSONObject("dict").getString("turvip_gradimento"));
                        holder.imgRate.setTextColor(Color.parseColor("#2e4246"));
                        holder.imgRate.setBackground(context.getResources().getDrawable(R.mipmap.icoratefeedbackempty));

                    }
                    else
                    {
                        holder.imgRate.setBackground(context.getResources().getDrawable(R.mipmap.icostarfeeback));
                        holder.imgRate.setText(source.getJSONObject(index).getJSONObject("dict").getString("turvip_gradimento"));
                        holder.imgRate.setTextColor(Color.parseColor("#FFFFFF"));

                    }
                    break;
                // Se lo status è 0 (assistenza in attesa)
                case "0":
                    holder.imgStatus.setBackground(context.getResources().getDrawable(R.drawable.yellow_circle));
                    holder.lblStatus.setText(context.getString(R.string.vip_assistance_status_pending));
                    // Pending rows hide the rating button by giving it a fully transparent
                    // background and no text.
                    holder.imgRate.setBackgroundColor(Color.parseColor("#00000000"));
                    holder.imgRate.setText("");
                    break;
                // Altri valori dello status
                default:
                    // Any other status leaves the indicator, label and rating button exactly as
                    // the recycled view had them.
                    break;

            }

            // turvip_data must match yyyy-MM-dd HH:mm:ss; it is shown as day/abbreviated month
            // name/year in upper case, with the month name in the default locale.
            SimpleDateFormat formatterSource = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat formatterDest = new SimpleDateFormat("dd/MMM/yyyy");

            // A date that fails to parse leaves lblData with its previous text while the rest of
            // the row stays bound.
            try {
                Date date = formatterSource.parse(source.getJSONObject(index).getJSONObject("dict").getString("turvip_data"));
                holder.lblData.setText(formatterDest.format(date).toUpperCase());
            } catch (ParseException e) {
                e.printStackTrace();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A fresh listener is attached on every bind, replacing the one from the row's previous
        // position; most lookups inside use the button tag set above rather than the captured
        // index.
        holder.Seleziona.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // Pending entries (status "0") pass empty rating and opinion; other statuses
                    // read both from the entry's dict.
                    String gradimento = "";
                    String opinione = "";
                    Button objetto = (Button) v;
                    if(source.getJSONObject(Integer.parseInt(objetto.getTag().toString())).getString("status").equals("0"))
                    {
                        gradimento = "";
                        opinione = "";
                    }
                    else
                    {
                        gradimento = source.getJSONObject(Integer.parseInt(objetto.getTag().toString())).getJSONObject("dict").getString("turvip_gradimento");
                        opinione = source.getJSONObject(Integer.parseInt(objetto.getTag().toString())).getJSONObject("dict").getString("turvip_opinione");
                    }
                    String id = source.getJSONObject(Integer.parseInt(objetto.getTag().toString())).getJSONObject("dict").getString("turvip_id");
                    // The whole dict object and the status string are left on the singleton so the
                    // opened screen can read them.
                    user.LAST_VIP_ID = source.getJSONObject(index).getJSONObject("dict");
                    user.LAST_STATUS_VIP = source.getJSONObject(Integer.parseInt(objetto.getTag().toString())).getString("status");

                    // Both status "1" branches build the same FeedBack intent with id, rate and
                    // opinion; whether the rating is empty only changes the rate value passed. A
                    // status other than "0" or "1" opens nothing.
                    if(source.getJSONObject(Integer.parseInt(objetto.getTag().toString())).getString("status").equals("1") && gradimento.equals(""))
                    {
                        Intent intent = new Intent(context, FeedBack.class);
                        Bundle b = new Bundle();
                        b.putString("id", id);
                        b.putString("rate", gradimento);
                        b.putString("opinion", opinione);
                        intent.putExtras(b);
                        context.startActivity(intent);
                    }
                    else if(source.getJSONObject(Integer.parseInt(objetto.getTag().toString())).getString("status").equals("1") && !gradimento.equals(""))
                    {
                        Intent intent = new Intent(context, FeedBack.class);
                        Bundle b = new Bundle();
                        b.putString("id", id);
                        b.putString("rate", gradimento);
                        b.putString("opinion", opinione);
                        intent.putExtras(b);
                        context.startActivity(intent);
                    }
                    else if(source.getJSONObject(Integer.parseInt(objetto.getTag().toString())).getString("status").equals("0"))
                    {
                        // vip_detail receives the dict serialised as a JSON string under "Array",
                        // plus the status.
                        Intent intent = new Intent(activity, vip_detail.class);
                        Bundle data = new Bundle();
                        data.putString("Array", source.getJSONObject(index).getJSONObject("dict").toString());
                        data.putString("status", source.getJSONObject(Integer.parseInt(objetto.getTag().toString())).getString("status"));
                        intent.putExtras(data);
                        context.startActivity(intent);
                    }
                } catch (JSONException e) {
                    // A JSON error in the click is swallowed, so the tap simply opens no screen.
                    e.getMessage();
                }
            }
        });


        return convertView;

    }

    /**
     * View used to display rows on the ListView.
     */
    private class ViewHolder {
        /**
         * Child views cached once per inflated row and reused for whatever position the row is
         * rebound to.
         */
        ImageView imgStatus;
        Button imgRate;
        TextView lblStatus;
        TextView lblData;
        Button Seleziona;

    }

    /**
     * Method used by the system to know how many items he must draw on the
     * ListView.
     */
    @Override
    public int getCount() {
        return source.length();
    }


    /**
     * Method used by the system to get the item at a specified position;
     * here the position itself is returned.
     */
    @Override
    public Object getItem(int pos) {
        // Returns the position as an Integer, not the JSON entry; callers must index source
        // themselves.
        return pos;
    }

    /**
     * Method used by the system to know the identifier for each item on
     * ListView; here the position is used.
     */
    @Override
    public long getItemId(int pos) {
        return pos;
    }

    /**
     * Callback method to be invoked when the scroll state changes.
     */

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Callback method to be invoked while the list view is scrolling.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // When called while the last row is not in view, the list is told to rebind its visible
        // rows; once the last item is visible nothing happens.
        if (firstVisibleItem + visibleItemCount != totalItemCount) {

            notifyDataSetChanged();
        }
    }

    //endregion
}
