/*
 * Lists the "citta" field of each object in a JSONArray, one row per object with a title and a
 * button. The description label is hidden, so each row shows only the title. A click reads the row
 * position from the button's tag and passes that object's "citta" string to compileAutoByList on
 * the activity given to the constructor, which must be a Where.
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

public class adapter_suggested_map  extends BaseAdapter implements AbsListView.OnScrollListener {
	
	JSONArray source;
	Context context;
	Activity activity;
	
	
	public adapter_suggested_map  (Activity activity, Context context,JSONArray source) {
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
		if (convertView == null) {
			// inflate the layout
	        convertView = mInflater.inflate(R.layout.airports_view, parent, false);
	        viewHolder = new ViewHolder();
	        viewHolder.lblTitle = (TextView) convertView.findViewById(R.id.lblTitle);
	        viewHolder.lblDesc = (TextView) convertView.findViewById(R.id.lblDesc);
	        // The label is hidden only when the row is inflated. Recycled rows were also made
	        // here, so the label stays hidden.
	        viewHolder.lblDesc.setVisibility(View.GONE);
	        viewHolder.btnGo = (Button) convertView.findViewById(R.id.btnGo);
	        // store the holder
	        convertView.setTag(viewHolder);

	    } else {
	        // recycle the already inflated view
	        viewHolder = (ViewHolder) convertView.getTag();

	    }
		// If the object or its "citta" key is missing, the exception is swallowed, and a recycled
		// row keeps the title it showed before.
		try {
			viewHolder.lblTitle.setText(source.getJSONObject(position).getString("citta"));
		} catch (JSONException e) {

		}
		
		viewHolder.btnGo.setTag(position);
		viewHolder.btnGo.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {

	             try {  
	            	 
	            	 //Recupero l'indice
	            	 Button clickedButton = (Button) v;
	            	 
	            	 int ind = Integer.parseInt(clickedButton.getTag().toString());
	            	 
	            	 
	            	 //Imposto il valore trovato nel campo di ricerca    
	            	 ((Where) activity).compileAutoByList(source.getJSONObject(ind).getString("citta"));

	             } catch (Exception ex) {  
	             ex.getMessage();

	             }  
		     }
	  });
		
		return convertView;
	}
	
	@Override
	public int getCount() {
		// The row count follows the array's current length, so objects added to the shared array
		// appear after notifyDataSetChanged.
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
		if((FirstVisibleItemCount + VisibleItemCount) == TotalItemCount) {

    	}else {
    		adapter_suggested_map.this.notifyDataSetChanged();
    	}

	}

}
