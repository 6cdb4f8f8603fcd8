/*
 * Fills a list with one row per form record in a JSON array. Each row shows the record's "status"
 * text, a coloured circle picked from that status, and its "form_n" number. Rows are inflated once
 * and then reused through a ViewHolder kept in the view's tag. A row's download button asks the
 * hosting activity, cast to Forms, to download that form number, but only when Utils reports a
 * network connection. The adapter is also the list's scroll listener and asks for a redraw during
 * scrolling.
 */
package it.brimeto.brimeto;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;

public class adapter_forms extends BaseAdapter implements AbsListView.OnScrollListener {

    JSONArray source;
    Context context;
    Activity activity;

    private class ViewHolder {
        TextView lblStatus;
        ImageView imgStatus;
        TextView lblN;
        ImageButton btnDownload;
    }

    public adapter_forms(Activity activity, Context ctx, JSONArray jlist){
        source = jlist;
        context = ctx;
        this.activity=activity;
    }

    @Override
    public int getCount() {
        // The count is read from the array each time it is asked for, so records added to the same
        // array appear after notifyDataSetChanged.
        return source.length();
    }

    @Override
    public Object getItem(int position) {
        // This returns the position, not the JSON record, so callers must read source themselves.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A null convertView means there is no recycled row to reuse. Passing attachToRoot false
        // lets the list attach the view itself.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.form_list_custom, parent, false);

            holder = new ViewHolder();
            holder.lblStatus = (TextView) convertView.findViewById(R.id.txtStatus);
            holder.imgStatus = (ImageView) convertView.findViewById(R.id.imgStatus);
            holder.lblN = (TextView) convertView.findViewById(R.id.lblNumber);
            holder.btnDownload = (ImageButton) convertView.findViewById(R.id.btnDownload);

            convertView.setTag(holder);

        } else {
            // A recycled row carries the holder stored in its tag, so its child views are not
            // looked up again.
            holder = (ViewHolder) convertView.getTag();
        }

        try {
            holder.lblStatus.setText(source.getJSONObject(position).getString("status"));
            // Only these three statuses set a background. Any other status leaves the background
            // this view had from the row it last showed.
            switch (source.getJSONObject(position).getString("status")) {
                case "OK":
                    holder.imgStatus.setBackground(context.getResources().getDrawable(R.drawable.green_circle));
                    break;
                case "PROCESSING":
                    holder.imgStatus.setBackground(context.getResources().getDrawable(R.drawable.yellow_circle));
                    break;
                case "VIP DESK":
                    holder.imgStatus.setBackground(context.getResources().getDrawable(R.drawable.red_circle));
                    break;
            }
            holder.lblN.setText(source.getJSONObject(position).getString("form_n"));

            // The listener is replaced on every bind, so a recycled button always uses the final
            // position of the row it now shows.
            holder.btnDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   if(!Utils.isNetworkAvailable( context) ) {
                       return;
                   }
                    // Any failure here is only printed, including a cast failure if the activity
                    // is not a Forms or a missing "form_n".
                    try{
                        ((Forms) activity).downloadFile(source.getJSONObject(position).getString("form_n"));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });

        } catch (JSONException e) {
            // One missing key stops the rest of the binding for this row. For example, a record
            // without "form_n" shows its status but gets no number and no new click listener.
            e.printStackTrace();
        }

        return convertView;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The redraw happens whenever the last visible row is not the last item. For example, 0 +
        // 10 of 30 redraws, but 20 + 10 of 30 does not.
        if(firstVisibleItem + visibleItemCount != totalItemCount)
            notifyDataSetChanged();
    }

}
