/*
 * Shows notification entries from a JSON array. Each entry's "title" code is mapped to a heading,
 * and its "error" text is shown as the message. The row's go button maps the same code to an
 * activity class and starts it, passing the entry's "object" string in the "sourceData" extra. The
 * two switch statements must stay in step: codes 2 and 3 go to Priority_desk, 7 to Join, 9 to
 * Profile_edit, 10 to FeedBack and 11 to vip_desk.
 */
package it.brimeto.brimeto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;

public class adapter_notifications extends BaseAdapter implements AbsListView.OnScrollListener {
    JSONArray source;
    Context context;
    Activity activity;

    private class ViewHolder {
        TextView lblTitle;
        TextView lblMessage;
        Button btnGo;
    }

    public adapter_notifications(Activity activity, Context ctx, JSONArray jlist) {
        source = jlist;
        context = ctx;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return source.length();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final ViewHolder holder;
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.notification_list_custom, parent, false);

            holder = new ViewHolder();
            holder.lblMessage = (TextView) convertView.findViewById(R.id.lblPlace);
            holder.lblTitle = (TextView) convertView.findViewById(R.id.lblTitle);
            holder.btnGo = (Button) convertView.findViewById(R.id.btnGo);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        try {
            String operation = source.getJSONObject(position).getString("title");
            String title = "";
            // "title" holds a numeric code stored as a string. A code not listed here leaves the
            // heading empty.
            switch (operation) {
                case "2":
                case "3":
                    title = "PRIORITY DESK";
                    break;
                case "7":
                    title = "REGISTRATION";
                    break;
                case "9":
                    title = "PROFILE EDIT";
                    break;
                case "10":
                    title = "RATING VIP";
                    break;
                case "11":
                    title = "VIP DESK";
                    break;
            }
                holder.lblTitle.setText(title);
                holder.lblMessage.setText(source.getJSONObject(position).getString("error"));
                // The tag is set only after both reads above succeed. An entry missing "title" or
                // "error" does not get a tag from this bind.
                holder.btnGo.setTag(position);
            } catch(JSONException e){
                e.printStackTrace();
            }
            holder.btnGo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    Button btn = (Button) v;
                    // cls stays null for any code not listed in the switch, so no target is
                    // chosen.
                    Class<?> cls = null;
                    switch (source.getJSONObject(Integer.parseInt(btn.getTag().toString())).getString("title")) {
                        /* priority desk */
                        case "2":
                        case "3":
                            cls = Priority_desk.class;
                            break;
                        case "7":
                            cls = Join.class;
                            break;
                        case "9":
                            cls = Profile_edit.class;
                            break;
                        case "10":
                            cls = FeedBack.class;
                            break;
                        /* vip desk */
                        case "11":
                            cls = vip_desk.class;
                            break;
                    }
                    Intent intent = new Intent(activity, cls);
                    Bundle inserimento = new Bundle();
                    // The "object" value is passed as a string, under the key the target activity
                    // must read.
                    inserimento.putString("sourceData",source.getJSONObject(Integer.parseInt(btn.getTag().toString())).getString("object"));
                    intent.putExtras(inserimento);
                    // This flag lets startActivity work even when context is not an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (Exception e) {
                    // Every failure here is dropped, because only its message is read, so the tap
                    // has no visible effect.
                    e.getMessage();
                }
            }
        });
        return convertView;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The list redraws unless the last item is visible. For example, 0 + 6 of 15 redraws, but
        // 9 + 6 of 15 does not.
        if (firstVisibleItem + visibleItemCount != totalItemCount) notifyDataSetChanged();
    }
}
