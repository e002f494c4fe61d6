/*
 * Adapts LastShoppingListItemInfo entries to list rows that each show a name, a count spinner, an
 * add button and a delete button. It passes add and delete actions to the entry's UserInput along
 * with the row index. Each row widget carries its row position as its view id, and getView resets
 * that id on every bind so listeners created once per inflated row find the current entry. The
 * overridden notifyDataSetChanged sorts by the referenced item's name without redrawing, and
 * refresh pairs it with the base notification.
 */
package dravato.byebuy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;

import dravato.ezshopping_il.R;

public class LastShoppingListAdapter extends ArrayAdapter<LastShoppingListItemInfo>
{
	/**
	 * Caches a row's widgets in the row's tag so a recycled row skips the findViewById lookups.
	 */
	static class PlaceHolder {
		TextView mName;
		Spinner mCountSpinner;
		ImageButton mAddBt;
		ImageButton mDeleteBt;
	}

	/**
	 * Read when the adapter is built, so the layout follows the UI language set at that moment.
	 */
	int layoutResourceId = UIHelper.getLayout("history_list_item");
	Context context;
	ArrayList<LastShoppingListItemInfo> mItems = null;
	boolean mSingleChoice;

	/**
	 * The context must be an Activity, because getView casts it to get a layout inflater.
	 */
	public LastShoppingListAdapter(Context context, ArrayList<LastShoppingListItemInfo> items, boolean singleChoice) {
		super(context, UIHelper.getLayout("history_list_item"), items);
		this.context = context;
		this.mItems = items;
		this.mSingleChoice = singleChoice;
	}

	/**
	 * With true, the entries are sorted by name and then redrawn; with false, they are redrawn in
	 * their current order.
	 */
	public void refresh(boolean alwaysRefresh)
	{
		if (alwaysRefresh)
		{
			notifyDataSetChanged();
			super.notifyDataSetChanged();
		}
		else
			super.notifyDataSetChanged();
	}
	
	@Override
	public int getCount()
	{
		return mItems.size();
	}
	
	@Override
	public LastShoppingListItemInfo getItem(int position)
	{
		return mItems.get(position);
	}
	
	/**
	 * The id is the position, so after a sort the same id names whichever entry now sits there.
	 */
	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	@Override
	public boolean hasStableIds()
	{
		return true;
	}
	/**
	 * Turning automatic notification off stops sort from calling back into this override, and
	 * turning it on again restores the base behaviour; the list is reordered but no redraw is
	 * sent. Every entry needs a non-null referenced item name for compareTo.
	 */
	@Override 
	public void notifyDataSetChanged()
	{
		setNotifyOnChange(false);
		sort(new Comparator<LastShoppingListItemInfo>() { 
			public int compare(LastShoppingListItemInfo object1, LastShoppingListItemInfo object2) {
				return object1.mRefItem.mName.compareTo(object2.mRefItem.mName);
			}
		});
		setNotifyOnChange(true);
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		PlaceHolder holder = null;
		
		LastShoppingListItemInfo itemInfo = mItems.get(position);
		// Listeners are attached only when a row is inflated, and they read the row index from the
		// view's id at event time rather than capturing position.
		if(row == null)
		{
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			
			holder = new PlaceHolder();
			holder.mName = (TextView)row.findViewById(R.id.item_name);
			holder.mName.setId(position);
			holder.mName.setTag(holder);
			
			holder.mCountSpinner = (Spinner)row.findViewById(R.id.itemCount);
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(Common.mMainActivity, R.layout.spinner_item, Common.mMainActivity.getResources().getStringArray(R.array.spinnerItems));
	        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
	        holder.mCountSpinner.setAdapter(spinnerArrayAdapter);
	        
	        holder.mCountSpinner.setId(position);
	        // Spinner index i stores a count of i + 1, the inverse of setSelection(mCount - 1)
	        // below, so picking index 2 sets the count to 3. Selections are ignored while
	        // Common.mUserUpdate is set.
	        holder.mCountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (!Common.mUserUpdate)
						mItems.get(parent.getId()).mCount = position + 1;
				}
	
				public void onNothingSelected(AdapterView<?> parent) {}
			});
	        
	        // Reads Spinner's private popup by reflection and caps its list at 300 pixels high. If
	        // the field is absent or is not a ListPopupWindow, the exception is swallowed and the
	        // default popup stays.
	        try
	        {
	        	// Make the spinner to display more items
	            Field popup = Spinner.class.getDeclaredField("mPopup");
	            popup.setAccessible(true);
	
	            // Get private mPopup member variable and try cast to ListPopupWindow
	            android.widget.ListPopupWindow popupWindow = (android.widget.ListPopupWindow) popup.get(holder.mCountSpinner);
	
	            // Set popupWindow height to 300px
	            popupWindow.setHeight(300); 
	        }
	        catch (Exception e)
	        {
	        }
	        
	        holder.mAddBt = (ImageButton)row.findViewById(R.id.add_item_bt);
	        holder.mAddBt.setId(position);
	        holder.mAddBt.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// While Common.mUserUpdate is set, taps on add are ignored.
					if (!Common.mUserUpdate)
					{
						int position = v.getId();
						mItems.get(position).mUserInput.addItem(position);
					}
				}
			});
	        
	        holder.mDeleteBt = (ImageButton)row.findViewById(R.id.delete_item_bt);
	        holder.mDeleteBt.setId(position);
	        holder.mDeleteBt.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// The index is read at tap time and captured for the dialog callback.
					final int position = v.getId();
					AlertDialog alert = new AlertDialog.Builder(Common.mMainActivity).create();
					alert.setTitle(Common.getText(R.string.remove_item_title));
					alert.setMessage(Common.getText(R.string.delete_item_2) + " " + mItems.get(position).mRefItem.mName + " " + Common.getText(R.string.delete_item_1));
					// The negative button carries the yes label and performs the delete, while the
					// positive button, labelled no, only closes the dialog.
					alert.setButton(AlertDialog.BUTTON_NEGATIVE, Common.getText(R.string.yes_bt), new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							mItems.get(position).mUserInput.deleteLastShoppingItem(position);
						}
					});
					alert.setButton(AlertDialog.BUTTON_POSITIVE, Common.getText(R.string.no_bt), new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {}
					});
					alert.show();
				}
			});
	        
			row.setTag(holder);
		}
		else
		{
			holder = (PlaceHolder)row.getTag();
		}

		// Binding runs for new and recycled rows alike; a count of 1 selects spinner index 0.
		holder.mName.setText(itemInfo.mRefItem.mName);
		holder.mCountSpinner.setSelection(itemInfo.mCount - 1);
		// The ids are reset because a recycled row still holds the position it was last bound to.
		holder.mCountSpinner.setId(position);	
		holder.mName.setId(position);
		holder.mAddBt.setId(position);
		holder.mDeleteBt.setId(position);
		// Restores the default look and enabled state so a reused row keeps no changes made to it
		// before.
		row.setBackgroundColor(Color.TRANSPARENT);
		holder.mName.setPaintFlags(0);
		holder.mAddBt.setEnabled(true);
		holder.mDeleteBt.setEnabled(true);
		holder.mCountSpinner.setEnabled(true);
		holder.mCountSpinner.setAlpha(1);
		holder.mName.setEnabled(true);
		return row;
	}
}
