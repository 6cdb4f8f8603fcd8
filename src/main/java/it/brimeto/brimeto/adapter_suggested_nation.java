/*
 * Shows the "nazione" field of each object in a JSONArray, one title row per object with the
 * description label hidden. getView recycles rows through a ViewHolder and stores the position in
 * the button's tag. A click reads it back and passes that object's "nazione" string to
 * compileCitybyNation on the activity, which must be a Where.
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
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;

public class adapter_suggested_nation extends BaseAdapter implements AbsListView.OnScrollListener {
	
	JSONArray source;
	Context context;
	Activity activity;
	
	
	public adapter_suggested_nation(Activity activity, Context context,JSONArray source) {
	    this.source = source;
	    this.context= context;
	    this.activity = activity;
	}
	
	private class ViewHolder {
 
        TextView lblTitle;
        TextView lblDesc;
        Button btnGo;
    }
	
	public View getView(final int position, View convertView, final ViewGroup parent) {
		//view holder pattern
		ViewHolder viewHolder = null;
		LayoutInflater mInflater = (LayoutInflater)
                context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// Fresh rows are inflated with the parent so its layout params apply, but they are not
		// attached; the list view attaches them.
		if (convertView == null) {
			// inflate the layout
	        convertView = mInflater.inflate(R.layout.airports_view, parent, false);
	        viewHolder = new ViewHolder();
	        viewHolder.lblTitle = (TextView) convertView.findViewById(R.id.lblTitle);
	        viewHolder.lblDesc = (TextView) convertView.findViewById(R.id.lblDesc);
	        viewHolder.lblDesc.setVisibility(View.GONE);
	        viewHolder.btnGo = (Button) convertView.findViewById(R.id.btnGo);
	        // store the holder
	        convertView.setTag(viewHolder);

	    } else {
	        // recycle the already inflated view
	        viewHolder = (ViewHolder) convertView.getTag();

	    }
		// A missing key or index throws JSONException, which is ignored. A recycled row then keeps
		// its previous title.
		try {
			viewHolder.lblTitle.setText(source.getJSONObject(position).getString("nazione"));
		} catch (JSONException e) {

		}
		
		viewHolder.btnGo.setTag(position);
		viewHolder.btnGo.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {

	             try {  
	            	 
	            	 //Recupero l'indice
	            	 Button clickedButton = (Button) v;
	            	 
	            	 // Parses the boxed Integer tag. An index past the array's end, a missing
	            	 // "nazione" key or a non-Where activity all end in the catch below.
	            	 int ind = Integer.parseInt(clickedButton.getTag().toString());
	            	 
	            	 
	            	 //Imposto il valore trovato nel campo di ricerca    
	            	 ((Where) activity).compileCitybyNation(source.getJSONObject(ind).getString("nazione"));

	             } catch (Exception ex) {  
	             ex.getMessage();

	             }  
		     }
	  });
		
		return convertView;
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
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		
	}
	@Override
	public void onScroll(AbsListView view, int FirstVisibleItemCount,
			int VisibleItemCount, int TotalItemCount) {
		// For example, first 0 + visible 7 = total 7 leaves the list alone, while a total of 12
		// calls notifyDataSetChanged on each scroll callback until the last row comes into view.
		if((FirstVisibleItemCount + VisibleItemCount) == TotalItemCount) {

    	}else {
    		adapter_suggested_nation.this.notifyDataSetChanged();
    	}

	}

}
