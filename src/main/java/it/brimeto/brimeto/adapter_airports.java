/*
 * Lists airport strings in recycled rows, and each row has a button that hands its own string to
 * Priority_desk.compileAutoByList. Row views are inflated once and reused through a ViewHolder
 * kept in the view tag. The row position travels in the button's tag, so the click listener can
 * find the entry.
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

/**
 * Airports of Priority_desk ("FCO-Fiumicino,Rome-Italy") in the airports_view row; a tap on btnGo
 * passes the entry to Priority_desk.compileAutoByList.
 */
public class adapter_airports extends BaseAdapter implements AbsListView.OnScrollListener {

	ArrayList<String> source;
	Context context;
	Activity activity;

	public adapter_airports(Activity activity, Context context, ArrayList<String> source) {
	    this.source = source;
	    this.context = context;
	    this.activity = activity;
	}

	private class ViewHolder {
        TextView lblTitle;
        Button btnGo;
    }

	public View getView(final int position, View convertView, final ViewGroup parent) {
		//view holder pattern
		ViewHolder viewHolder = null;
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// Only a null convertView inflates a new row. A recycled row keeps the holder stored in
		// its tag, so the findViewById lookups run once per row view.
		if (convertView == null) {
	        convertView = mInflater.inflate(R.layout.airports_view, parent, false);
	        viewHolder = new ViewHolder();
	        viewHolder.lblTitle = (TextView) convertView.findViewById(R.id.lblTitle);
	        viewHolder.btnGo = (Button) convertView.findViewById(R.id.btnGo);
	        convertView.setTag(viewHolder);
	    } else {
	        viewHolder = (ViewHolder) convertView.getTag();
	    }

		viewHolder.lblTitle.setText(source.get(position));
		// The position is stored on the button because the listener is set again on every bind, so
		// a recycled button reports the row it shows now.
		viewHolder.btnGo.setTag(position);
		viewHolder.btnGo.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	             try {
	            	 //Recupero l'indice
	            	 int ind = Integer.parseInt(v.getTag().toString());
	            	 //Imposto il valore trovato nel campo di ricerca
	            	 Priority_desk.compileAutoByList(source.get(ind));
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
		// getItem gives back the position itself, not the airport string.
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
	public void onScroll(AbsListView view, int FirstVisibleItemCount, int VisibleItemCount, int TotalItemCount) {
		// Rows are redrawn on each scroll callback until the last row comes into view. For
		// example, first 10 plus 5 visible is 15 of 20, so the rows are refreshed, while first 15
		// plus 5 visible reaches 20 and they are not.
		if ((FirstVisibleItemCount + VisibleItemCount) != TotalItemCount)
			adapter_airports.this.notifyDataSetChanged();
	}

}
