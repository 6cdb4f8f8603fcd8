/*
 * Shows a list of suggestion strings, one row each with a title and a button. getView inflates or
 * recycles a row, shows the string at that position and stores the position in the button's tag. A
 * click reads the index back and passes that string to the static Join.compileAutoByList. The
 * constructor keeps the caller's list by reference and does not copy it.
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

public class adapter_suggested_join extends BaseAdapter implements AbsListView.OnScrollListener {
	
	ArrayList<String> source;
	Context context;
	Activity activity;
	
	
	public adapter_suggested_join(Activity activity, Context context,ArrayList<String> source) {
	    this.source = source;
	    this.context= context;
	    this.activity = activity;
	}
	
	private class ViewHolder {
 
        TextView lblTitle;
        Button btnGo;
    }
	
	public View getView(final int position, View convertView, final ViewGroup parent) {
		//view holder pattern
		ViewHolder viewHolder = null;
		LayoutInflater mInflater = (LayoutInflater)
                context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// No recycled row is available here, so a new row is built and given a ViewHolder in its
		// tag; later reuse then skips findViewById.
		if (convertView == null) {
			// inflate the layout
	        convertView = mInflater.inflate(R.layout.airports_view, parent, false);
	        viewHolder = new ViewHolder();
	        viewHolder.lblTitle = (TextView) convertView.findViewById(R.id.lblTitle);
	        viewHolder.btnGo = (Button) convertView.findViewById(R.id.btnGo);
	        // store the holder
	        convertView.setTag(viewHolder);

	    } else {
	        // recycle the already inflated view
	        viewHolder = (ViewHolder) convertView.getTag();

	    }
		
		// Bind the data efficiently with the holder.
		viewHolder.lblTitle.setText(source.get(position));
		// The tag is reset on every bind, so a recycled button reports the row it now shows and
		// not an earlier one.
		viewHolder.btnGo.setTag(position);
		viewHolder.btnGo.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {

	             try {  
	            	 
	            	 //Recupero l'indice
	            	 Button clickedButton = (Button) v;
	            	 
	            	 // The boxed Integer tag is turned back into an int. Any exception here or in
	            	 // the call below is caught, and the click has no further effect.
	            	 int ind = Integer.parseInt(clickedButton.getTag().toString());
	            	 
	            	 //Imposto il valore trovato nel campo di ricerca
	            	 Join.compileAutoByList(source.get(ind));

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
		// The sum equals the total only when the last row is on screen. For example, first 3 +
		// visible 5 with a total of 8 does nothing, while a total of 10 refreshes the list on each
		// scroll callback.
		if((FirstVisibleItemCount + VisibleItemCount) == TotalItemCount) {

    	}else {
    		adapter_suggested_join.this.notifyDataSetChanged();
    	}

	}

}
