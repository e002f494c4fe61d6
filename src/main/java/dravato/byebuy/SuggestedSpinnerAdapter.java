/*
 * Spinner adapter for SuggestedItemInfo entries that builds both the closed view and every
 * drop-down row with getCustomView. Each call inflates a new row and ignores convertView. Position
 * 0 shows a fixed prompt instead of an entry name, so the first list element serves as a
 * placeholder.
 */
package dravato.byebuy;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import dravato.ezshopping_il.R;

public class SuggestedSpinnerAdapter extends ArrayAdapter<SuggestedItemInfo> {
	public Resources res;
	/**
	 * Holds the entry of the most recently built row and is overwritten on each getCustomView
	 * call.
	 */
	SuggestedItemInfo currRowVal = null;
	private ArrayList<SuggestedItemInfo> items = null;
	private Context context = null;
	LayoutInflater inflater; // Inflator for the custom spinnerlayout

	public SuggestedSpinnerAdapter(Context context, int textViewResourceId,
			ArrayList<SuggestedItemInfo> objects, Resources resLocal) {
		super(context, textViewResourceId, objects);
		this.context = context;
		items = objects;
		res = resLocal;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView, parent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView, parent);
	}

	public View getCustomView(int position, View convertView, ViewGroup parent) {
		View row = inflater.inflate(R.layout.suggested_spinner_item, parent,
				false);
		currRowVal = null;
		currRowVal = items.get(position);
		TextView name = (TextView) row.findViewById(R.id.suggestedSpinnerItem);
		// Only the first position gets the prompt, while position 2, for example, shows
		// items.get(2).mName.
		if (position == 0) {
			name.setText("Please select status");
		} else {
			name.setText(currRowVal.mName);
		}
		return row;
	}
}
