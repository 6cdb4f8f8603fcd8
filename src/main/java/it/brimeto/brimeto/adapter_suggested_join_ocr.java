/*
 * Lists suggestion strings and splits each entry at its first space into a title and a
 * description. A button click reads the row position from the button's tag and passes the whole,
 * unsplit entry to the static Join_ocr.compileAutoByList. Each entry must contain a space, or
 * binding its row throws.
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

public class adapter_suggested_join_ocr extends BaseAdapter implements AbsListView.OnScrollListener {
	
	ArrayList<String> source;
	Context context;
	Activity activity;
	
	
	public adapter_suggested_join_ocr(Activity activity, Context context,ArrayList<String> source) {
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
		// Only fresh rows are inflated. The ViewHolder in the tag holds all three child views for
		// reuse.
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
		// The description starts at the space itself, so it keeps the leading space: "AB CD" gives
		// the title "AB" and the description " CD". With no space, indexOf returns -1 and
		// substring throws, and nothing here catches it.
		viewHolder.lblDesc.setText(source.get(position).substring(source.get(position).indexOf(" "),source.get(position).length()));
		viewHolder.btnGo.setTag(position);
		viewHolder.btnGo.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {

	             try {  
	            	 
	            	 //Recupero l'indice
	            	 Button clickedButton = (Button) v;
	            	 
	            	 // Any failure from the parse or the call, such as an index no longer in
	            	 // source, is caught and ignored.
	            	 int ind = Integer.parseInt(clickedButton.getTag().toString());
	            	 
	            	 //Imposto il valore trovato nel campo di ricerca
	            	 Join_ocr.compileAutoByList(source.get(ind));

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
		// Returns the position, not the entry string.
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
		// First 4 + visible 6 = total 10 means the last row is visible, and nothing happens. Any
		// other sum calls notifyDataSetChanged on every scroll event.
		if((FirstVisibleItemCount + VisibleItemCount) == TotalItemCount) {

    	}else {
    		adapter_suggested_join_ocr.this.notifyDataSetChanged();
    	}

	}

}
