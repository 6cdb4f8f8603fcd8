/*
 * Shows a legend of categories from a JSON array. Each row has an icon found from the category
 * "id" and a toggle button that shows a check when that id is selected. The selection is kept in
 * the static list_cat array, which every instance of this class shares, so checks stay in place
 * across rebinds and across new adapters. Tapping a row adds or removes its id. An id that
 * contains an underscore acts on every id in source that has the same prefix, up to and including
 * the first underscore, and then redraws the whole list.
 */
package it.brimeto.brimeto;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONException;

public class adapter_legend extends BaseAdapter implements AbsListView.OnScrollListener {

    JSONArray source;
    Context context;
    Activity activity;
    String tipo;
    /**
     * Because this is static, the selected ids are shared by all adapter_legend instances and last
     * as long as the class stays loaded.
     */
    static JSONArray list_cat= new JSONArray();
    JSONArray filtri;

    public adapter_legend(Activity activity,Context ctx, JSONArray jlist,String tipo, JSONArray filtri){
        source = jlist;
        context = ctx;
        this.activity=activity;
        this.tipo= tipo;
        this.filtri = filtri;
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

    private class ViewHolder {
        ImageView imgIco;
        ImageButton btnOk;
    }
    /**
     * The holder is a field reset on each getView call rather than a local variable. The click
     * listener does not use it and reads the tapped button instead.
     */
    ViewHolder holder;
    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        holder=null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.custom_legend, parent, false);

            holder = new ViewHolder();

            holder.btnOk = (ImageButton) convertView.findViewById(R.id.btnOk);
            holder.imgIco = (ImageView) convertView.findViewById(R.id.imgIcona);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The position is stored on the button so the listener can find the row's record from the
        // button that was tapped.
        holder.btnOk.setTag(position);

        try {
            // The icon is looked up by name, e.g. id "A_1" gives mipmap "categoria_a_1"; if no
            // such resource exists, getIdentifier returns 0 and the row shows no icon.
            String nomeicona = "categoria_" + source.getJSONObject(position).getString("id").toLowerCase();
            int idIcona = context.getResources().getIdentifier(nomeicona, "mipmap", context.getPackageName());
            holder.imgIco.setImageDrawable((idIcona != 0) ? context.getDrawable(idIcona) : null);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The loop looks for this row's id in the selection. A match shows the check and stops the
        // loop. Each non-match before that clears the button, so the final state depends only on
        // whether the id was found. For example, with list_cat ["B","A"] and id "A", the first
        // pass clears and the second pass sets and stops.
        if(list_cat.length() > 0 ) {
            for (int i = 0;i < list_cat.length(); i++) {
                try {
                    if (source.getJSONObject(position).getString("id").equals(list_cat.get(i).toString())) {
                        holder.btnOk.setImageResource(R.mipmap.completecheck);
                        holder.btnOk.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.alpha_legend));
                        break;
                    } else {
                        holder.btnOk.setImageResource(0);
                        holder.btnOk.setBackgroundColor(Color.TRANSPARENT);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }else {
            // With nothing selected every row is cleared, which also resets checks left on
            // recycled views.
            holder.btnOk.setImageResource(0);
            holder.btnOk.setBackgroundColor(Color.TRANSPARENT);
        }
        holder.btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    ImageButton btn = (ImageButton) v;
                try{
                    // The row index comes from the button's tag set in getView.
                    String cat_sel=source.getJSONObject(Integer.parseInt(btn.getTag().toString())).getString("id");
                    boolean esiste= checkIfExist(cat_sel);
                    if(!esiste){
                        // A plain id toggles only itself and updates just the tapped button, so no
                        // list redraw is needed.
                        if(!cat_sel.contains("_")){
                            list_cat.put(cat_sel);
                            btn.setImageResource(R.mipmap.completecheck);
                            btn.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.alpha_legend));
                        }
                        else{
                            // This keeps the prefix up to and including the first underscore. For
                            // example, "A_1" gives "A_", which adds "A_1" and "A_2" but not "AB".
                            cat_sel=cat_sel.substring(0,cat_sel.indexOf("_")+1);
                            for (int i = 0; i < source.length(); i++) {
                                if(source.getJSONObject(i).getString("id").startsWith(cat_sel)){
                                    list_cat.put(source.getJSONObject(i).getString("id"));
                                }
                            }
                            // Other rows' buttons have changed state, so the whole list is redrawn
                            // to show their checks.
                            notifyDataSetChanged();
                        }

                    }else{
                        if(!cat_sel.contains("_")) {
                            // Only the first matching entry is removed and the tapped button is
                            // cleared.
                            for (int index = 0; index < list_cat.length(); index++) {
                                String entry = list_cat.get(index).toString();
                                if (cat_sel.equals(entry)) {
                                    list_cat.remove(index);
                                    btn.setImageResource(0);
                                    btn.setBackgroundColor(Color.TRANSPARENT);
                                    break;
                                }
                            }
                        }
                        else{
                            // The existence check above tested only the tapped id. So tapping any
                            // selected member of a group removes every entry with that group's
                            // prefix.
                            cat_sel=cat_sel.substring(0,cat_sel.indexOf("_")+1);
                            // Looping backwards keeps the remaining indexes valid while entries
                            // are removed. Looping forward would skip the entry that slides into
                            // each removed slot.
                            for (int i = list_cat.length()-1; i >=0; i--) {
                                if(list_cat.get(i).toString().startsWith(cat_sel)) {
                                    //remove do percorso della cat
                                    list_cat.remove(i);
                                    btn.setBackgroundColor(Color.TRANSPARENT);
                                }
                            }
                            notifyDataSetChanged();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        return convertView;
    }

    /**
     * Searches the shared selection for an exact string match. It returns false when the selection
     * is empty.
     */
    public boolean checkIfExist(String cerca)
    {
        for (int index = 0; index < list_cat.length(); index++)
        {
            try {
                String entry=list_cat.get(index).toString();
                if (cerca.equals(entry))
                {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The list redraws unless the last item is visible. For example, 0 + 8 of 20 redraws, but
        // 12 + 8 of 20 does not.
        if(firstVisibleItem + visibleItemCount != totalItemCount)
            notifyDataSetChanged();
    }
}
