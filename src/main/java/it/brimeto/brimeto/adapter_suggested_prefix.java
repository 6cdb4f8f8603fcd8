/*
 * Lists suggestion strings, splitting each at its first space into a title and a description, with
 * a button per row. The click handler reads the row position from the button's tag. It then sends
 * the full entry to one of three static compileAutoByList methods, chosen by the provenienza value
 * given to the constructor.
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

public class adapter_suggested_prefix extends BaseAdapter implements AbsListView.OnScrollListener {
	
	ArrayList<String> source;
	Context context;
	Activity activity;
	/**
	 * Picks the click target: 1 sends to Profile_edit, 2 to Reserve_vip, and any other value to
	 * vip_detail.
	 */
	int provenienza;
	
	public adapter_suggested_prefix(Activity activity, Context context,ArrayList<String> source,int prov) {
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
		// The inflater is fetched on every call, including when the row is recycled and nothing is
		// inflated.
		LayoutInflater mInflater = (LayoutInflater)
                context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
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
		// The description keeps the space: "AB CD" shows "AB" and " CD". An entry without a space
		// makes indexOf return -1, and substring then throws, uncaught here.
		viewHolder.lblDesc.setText(source.get(position).substring(source.get(position).indexOf(" "),source.get(position).length()));
		viewHolder.btnGo.setTag(position);
		viewHolder.btnGo.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {

	             try {  
	            	 
	            	 //Recupero l'indice
	            	 Button clickedButton = (Button) v;
	            	 
	            	 // The tag was set as a boxed Integer during binding. Parse or index errors
	            	 // fall into the catch, and the click is dropped.
	            	 int ind = Integer.parseInt(clickedButton.getTag().toString());
	            	 
	            	 //Imposto il valore trovato nel campo di ricerca
	            	if(provenienza == 1){
	            		
	            		Profile_edit.compileAutoByList(source.get(ind));
	            	}else if(provenienza == 2){
	            		Reserve_vip.compileAutoByList(source.get(ind));
	            	}else{
	            		vip_detail.compileAutoByList(source.get(ind));
	            	}

	             } catch (Exception ex) {  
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
		// Refreshes on every scroll event unless first + visible equals the total, which means the
		// last row is on screen.
		if((FirstVisibleItemCount + VisibleItemCount) == TotalItemCount) {

    	}else {
    		adapter_suggested_prefix.this.notifyDataSetChanged();
    	}

	}

}
