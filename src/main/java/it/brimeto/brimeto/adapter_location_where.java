/*
 * Shows a list of places from a JSON array. Each row has a title, an "indirizzo - citta" line and
 * an icon. When tipo is 1, entries are treated as stores, with a strip of category icons from
 * "cat_merce". Any other tipo reads a "nome" and a per-entry "tipo" that picks an airplane or a
 * city icon. The hosting activity must be a Where: the visibility of its relGroupHeader decides
 * whether a grouped entry is shown under its group label. Each row's go button reads coordinates
 * and labels from the same entry and passes them to Where.moveMapToSpecificPinMap.
 */
package it.brimeto.brimeto;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class adapter_location_where extends BaseAdapter implements AbsListView.OnScrollListener {

    JSONArray source;
    Context context;
    /**
     * 1 selects the store fields and icons. Any other value selects the named-place fields.
     */
    int tipo;
    Activity activity;

    private class ViewHolder {
        TextView lblTitle;
        TextView lblPlace;
        Button btnGo;
        LinearLayout linCat;
        ImageView imgIco;
    }

    public adapter_location_where(Activity activity, Context ctx, JSONArray jlist, int tipo){
        source = jlist;
        context = ctx;
        this.activity=activity;
        this.tipo=tipo;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.location_custom_list, parent, false);

            holder = new ViewHolder();
            holder.lblTitle = (TextView) convertView.findViewById(R.id.lblTitle);
            holder.lblPlace = (TextView) convertView.findViewById(R.id.lblPlace);
            holder.btnGo = (Button) convertView.findViewById(R.id.btnGo);
            holder.linCat = (LinearLayout) convertView.findViewById(R.id.linCategorie);
            holder.imgIco = (ImageView) convertView.findViewById(R.id.imgIco);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Removes the category icons the recycled view kept from the row it showed before, so they
        // do not pile up.
        holder.linCat.removeAllViews();

        String result = "";
        try {
            // Grouped titles are used only while the activity's group header is hidden. While it
            // is visible, each store shows its own name.
            boolean singolo=true;
            // Grouped titles and icons are used only while the activity's group header is hidden:
            // a group's own list shows each store's name.
            if((((Where)activity).relGroupHeader.getVisibility())==View.VISIBLE){
                singolo=false;
            }
            if (tipo == 1) {
                holder.imgIco.setImageDrawable(context.getResources().getDrawable(R.mipmap.pointermap_list));
                // A group entry has "raggruppa" equal to "S" in any letter case. It shows the
                // "etichetta_cc" label and the group pin only when singolo is still true.
                if(source.getJSONObject(position).has("raggruppa") && source.getJSONObject(position).getString("raggruppa").equalsIgnoreCase("S") && singolo==true){
                    result = source.getJSONObject(position).getString("etichetta_cc");
                    holder.imgIco.setImageDrawable(context.getResources().getDrawable(R.mipmap.pinstoregrouplist));
                }
                else{
                    // An empty "insegna" falls back to "ragsoc". Otherwise "insegna" is shown.
                    result =(source.getJSONObject(position).getString("insegna").equals("")) ? source.getJSONObject(position).getString("ragsoc"): source.getJSONObject(position).getString("insegna");
                }

                holder.lblTitle.setText(result);
                // Customize place line
                String place=source.getJSONObject(position).getString("indirizzo") + " - "+ source.getJSONObject(position).getString("citta");
                holder.lblPlace.setText(place);

                // getJSONArray throws if "cat_merce" is missing, which skips the icon strip. The
                // title and place line have already been set by then.
                JSONArray categories = source.getJSONObject(position).getJSONArray("cat_merce");
        /* get and add categories' icons */
                LinearLayout.LayoutParams params=null;
                if(categories.length() > 0 ) {
                    // A new horizontal row is built on each bind and placed in linCat, which was
                    // emptied above.
                    LinearLayout lin= new LinearLayout(context);
                    lin.setOrientation(LinearLayout.HORIZONTAL);
                    for (int i = 0; i < categories.length(); i++) {
                        ImageView img = new ImageView(context);
                        // The size is a fixed 60 by 60 pixels, while the right margin is 5 dp
                        // converted to pixels. So the gap scales with screen density but the icon
                        // size does not.
                        params = new LinearLayout.LayoutParams(60,60);
                        params.setMargins(0, 0, Math.round(Utils.convertDpToPixel(5, context)), 0);
                        img.setLayoutParams(params);
                        String nomeicona = "categoria_" + categories.get(i).toString().toLowerCase();
                        int idIcona = context.getResources().getIdentifier(nomeicona, "mipmap", context.getPackageName());
                        // A category with no icon of its own (getIdentifier gives 0) is skipped.
                        if (idIcona != 0) {
                            img.setImageDrawable(context.getDrawable(idIcona));
                            lin.addView(img);
                        }
                    }
                    holder.linCat.addView(lin);
                }
            } else {
                result = source.getJSONObject(position).getString("nome");
                holder.lblTitle.setText(result);
                // Customize place line
                String place=source.getJSONObject(position).getString("indirizzo") + " - "+ source.getJSONObject(position).getString("citta");
                holder.lblPlace.setText(place);
                // Only "A" gets the airplane icon. Any other value, including an empty one, gets
                // the city icon.
                if(source.getJSONObject(position).getString("tipo").equals("A")){
                    holder.imgIco.setImageDrawable(context.getResources().getDrawable(R.mipmap.iconairplane));
                }else{
                    holder.imgIco.setImageDrawable(context.getResources().getDrawable(R.mipmap.iconcitylist));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The position is stored on the button so the shared listener can find the entry of the
        // row it belongs to.
        holder.btnGo.setTag(position);
        holder.btnGo.setOnClickListener(new View.OnClickListener() {
            // These fields belong to the listener object and are overwritten on every click.
            Button btn;
            String title = "";
            String info= null;
            LatLng coords = null;
            JSONObject info_gruppo=null;
            @Override
            /* onClick to show location on map */
            public void onClick(View v) {
                try{
                    btn=(Button) v;
                    int currentPosition = Integer.parseInt(btn.getTag().toString());
                    // The coordinates come from keys "lat" and "long". A missing or non-numeric
                    // value throws, and the click then does nothing.
                    coords= new LatLng(source.getJSONObject(currentPosition).getDouble("lat"), source.getJSONObject(currentPosition).getDouble("long"));
                    if(tipo == 1) {
                        // This title does not check the header's visibility: a group entry always
                        // gets "etichetta_cc" here, even when the row shows the store name.
                        title =(source.getJSONObject(currentPosition).has("raggruppa") && source.getJSONObject(currentPosition).getString("raggruppa").equalsIgnoreCase("S")) ?  source.getJSONObject(currentPosition).getString("etichetta_cc") :((source.getJSONObject(currentPosition).getString("insegna").equals("")) ? source.getJSONObject(currentPosition).getString("ragsoc") : source.getJSONObject(currentPosition).getString("insegna"));
                    } else {
                        title = source.getJSONObject(currentPosition).getString("nome");
                    }
                    info= source.getJSONObject(currentPosition).getString("indirizzo") + " - "+ source.getJSONObject(currentPosition).getString("citta");
                    // The whole entry is passed only for groups. For any other entry null is
                    // passed.
                    info_gruppo=(source.getJSONObject(currentPosition).has("raggruppa") && source.getJSONObject(currentPosition).getString("raggruppa").equalsIgnoreCase("S")) ? source.getJSONObject(currentPosition) : null;
                    // Activity call to show on map location
                    ( (Where) activity).moveMapToSpecificPinMap(coords,title,info,info_gruppo );
                } catch (Exception e) {
                    // Every exception ends the click with no visible result, because only its
                    // message is read.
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
        // The list redraws unless the last item is visible. For example, 5 + 10 of 40 redraws, but
        // 30 + 10 of 40 does not.
        if(firstVisibleItem + visibleItemCount != totalItemCount)
            notifyDataSetChanged();
    }

}
