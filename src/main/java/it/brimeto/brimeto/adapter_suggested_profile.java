/*
 * Lists suggestion strings split at their first space into a title and a description, one button
 * per row. getView reuses rows through a ViewHolder and stores the row position on the button. A
 * click parses it back and sends the whole entry to Profile_edit, Join or Join_ocr, chosen by the
 * provenienza value fixed at construction.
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

import java.util.ArrayList;

public class adapter_suggested_profile extends BaseAdapter implements AbsListView.OnScrollListener {
	
	ArrayList<String> source;
	Context context;
	Activity activity;
	/**
	 * 1 routes clicks to Profile_edit, 2 to Join, and every other value, including 0 or a negative
	 * number, to Join_ocr.
	 */
	int provenienza;
	
	public adapter_suggested_profile(Activity activity, Context context,ArrayList<String> source,int prov) {
	    this.source = source;
	    this.context= context;
	    this.activity = activity;
	    this.provenienza = prov;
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
		// A null convertView needs a new row; otherwise the ViewHolder stored in its tag is
		// reused.
		if (convertView == null) {
			// inflate the layout
	        convertView = mInflater.inflate(R.layout.airports_view, parent, false);
	        viewHolder = new ViewHolder();
	        viewHolder.lblTitle = (TextView) convertView.findViewById(R.id.lblTitle);
	        viewHolder.lblDesc = (TextView) convertView.findViewById(R.id.lblDesc);
	        viewHolder.btnGo = (Button) convertView.findViewById(R.id.btnGo);
	        // store the holder
	        convertView.setTag(viewHolder);

	    } else {
	        // recycle the already inflated view
	        viewHolder = (ViewHolder) convertView.getTag();

	    }
		
		// Bind the data efficiently with the holder.
		viewHolder.lblTitle.setText(source.get(position).substring(0,source.get(position).indexOf(" ")));
		// Both labels split at indexOf(" "): for "AB CD" the title is "AB" and the description is
		// " CD", space included. Without a space the index is -1, and substring throws out of
		// getView.
		viewHolder.lblDesc.setText(source.get(position).substring(source.get(position).indexOf(" "),source.get(position).length()));
		// The tag is overwritten on each bind, so the click uses the row currently shown by a
		// recycled button.
		viewHolder.btnGo.setTag(position);
		viewHolder.btnGo.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {

	             try {  
	            	 
	            	 //Recupero l'indice
	            	 Button clickedButton = (Button) v;
	            	 
	            	 int ind = Integer.parseInt(clickedButton.getTag().toString());
	            	 
	            	 //Imposto il valore trovato nel campo di ricerca
	            	if(provenienza == 1){
	            		Profile_edit.compileAutoByList(source.get(ind));


	            	}else if(provenienza == 2){
	            		Join.compileAutoByList(source.get(ind));
	            	}else{
	            		Join_ocr.compileAutoByList(source.get(ind));
	            	}

	             } catch (Exception ex) {  
	             // The exception's message is read and discarded, and the click simply ends.
	             ex.getMessage();

	             }  
		     }
	  });
		
		return convertView;
	}
	
	@Override
	public int getCount() {
		return source.size();
	}
	@Override
	public Object getItem(int position) {
		// Returns the position, not the string at it, so callers of getItem get an Integer.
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
    		adapter_suggested_profile.this.notifyDataSetChanged();
    	}

	}

}
