/*
 * Adapts ListItemInfo entries to list rows with a name, a count spinner, an edit button and a
 * delete button. It routes edits, count changes and deletes to the entry's UserInput along with
 * the row index. Tapping the name does the same as the edit button. Row widgets carry the row
 * position as their view id, which is reset on every bind so listeners attached at inflation find
 * the current entry. The overridden notifyDataSetChanged reorders entries by name without
 * redrawing, and refresh adds the base notification.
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

public class ListAdapter extends ArrayAdapter<ListItemInfo>
{
	/**
	 * Holds a row's widgets in the row's tag so a reused row needs no new lookups.
	 */
	static class PlaceHolder {
		TextView mName;
		Spinner mCountSpinner;
		ImageButton mEditBt;
		ImageButton mDeleteBt;
	}

	/**
	 * Resolved at construction, so it uses the UI language current at that time.
	 */
	int layoutResourceId = UIHelper.getLayout("list_item");
	Context context;
	ArrayList<ListItemInfo> mItems = null;
	boolean mSingleChoice;

	/**
	 * The context must be an Activity, because getView casts it to inflate rows.
	 */
	public ListAdapter(Context context, ArrayList<ListItemInfo> items, boolean singleChoice) {
		super(context, UIHelper.getLayout("list_item"), items);
		this.context = context;
		this.mItems = items;
		this.mSingleChoice = singleChoice;
	}
	
	/**
	 * Appends the entry and sorts by name, but through the override no redraw is sent; the screen
	 * updates only when the base notification runs, as refresh does.
	 */
	public void add(ListItemInfo item)
	{
		mItems.add(item);
		notifyDataSetChanged();
	}

	/**
	 * True sorts and then redraws, and false only redraws in the current order.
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
	public ListItemInfo getItem(int position)
	{
		return mItems.get(position);
	}
	
	/**
	 * The id is the row position, so after sorting it follows the slot, not the entry.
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
	 * Notification is switched off around sort so sort does not call this override again, then
	 * switched back on. compareTo needs a non-null mName on every entry.
	 */
	@Override 
	public void notifyDataSetChanged()
	{
		setNotifyOnChange(false);
		sort(new Comparator<ListItemInfo>() { 
			public int compare(ListItemInfo object1, ListItemInfo object2) {
				return object1.mName.compareTo(object2.mName);
			}
		});
		setNotifyOnChange(true);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		PlaceHolder holder = null;
		
		ListItemInfo itemInfo = mItems.get(position);
		// Listeners are created only for a freshly inflated row and take the index from the view's
		// id when they fire.
		if(row == null)
		{
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			
			holder = new PlaceHolder();
			holder.mName = (TextView)row.findViewById(R.id.item_name);
			holder.mName.setId(position);
			holder.mName.setTag(holder);
			holder.mName.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// Name taps are ignored while Common.mUserUpdate is set, and otherwise open
					// the edit for that row.
					if (!Common.mUserUpdate)
					{
						int position = v.getId();
						mItems.get(position).mUserInput.editItem(position);
					}
				}
			});
			
			holder.mCountSpinner = (Spinner)row.findViewById(R.id.itemCount);
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(Common.mMainActivity, R.layout.spinner_item, Common.mMainActivity.getResources().getStringArray(R.array.spinnerItems));
	        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
	        holder.mCountSpinner.setAdapter(spinnerArrayAdapter);
	        
	        holder.mCountSpinner.setId(position);
	        // Converts the picked index to a count, so index 0 gives 1 and index 4 gives 5, then
	        // reports the row to updateItem. The listener is skipped while Common.mUserUpdate is
	        // set.
	        holder.mCountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (!Common.mUserUpdate) {
						mItems.get(parent.getId()).mCount = position + 1;
						mItems.get(parent.getId()).mUserInput.updateItem(parent.getId());
					}
				}
	
				public void onNothingSelected(AdapterView<?> parent) {}
			});
	        
	        // Uses reflection on Spinner's private popup to limit its height to 300 pixels; any
	        // failure, including a popup that is not a ListPopupWindow, is swallowed and the
	        // default height stays.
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
	        
	        holder.mDeleteBt = (ImageButton)row.findViewById(R.id.delete_item_bt);
	        holder.mDeleteBt.setId(position);
	        holder.mDeleteBt.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Captures the index at tap time for use in the confirmation callback.
					final int position = v.getId();
					AlertDialog alert = new AlertDialog.Builder(Common.mMainActivity).create();
					alert.setTitle(Common.getText(R.string.remove_item_title));
					alert.setMessage(Common.getText(R.string.delete_item_2) + " " + mItems.get(position).mName + " " + Common.getText(R.string.delete_item_1));
					// The negative button holds the yes label and deletes the entry, and the
					// positive button, labelled no, does nothing.
					alert.setButton(AlertDialog.BUTTON_NEGATIVE, Common.getText(R.string.yes_bt), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mItems.get(position).mUserInput.deleteItem(position);
						}
					});
					alert.setButton(AlertDialog.BUTTON_POSITIVE, Common.getText(R.string.no_bt), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {}
					});
					alert.show();
				}
			});
			
			holder.mEditBt = (ImageButton)row.findViewById(R.id.edit_item_bt);
			holder.mEditBt.setId(position);
			// Does the same as tapping the name: edits the row unless Common.mUserUpdate is set.
			holder.mEditBt.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!Common.mUserUpdate)
					{
						int position = v.getId();
						mItems.get(position).mUserInput.editItem(position);
					}
				}
			});
	        
			row.setTag(holder);
		}
		else
		{
			holder = (PlaceHolder)row.getTag();
		}

		// Runs on every bind, so a count of 3 selects spinner index 2.
		holder.mName.setText(itemInfo.mName);
		holder.mCountSpinner.setSelection(itemInfo.mCount - 1);
		// The ids are refreshed because a recycled row still carries its old position.
		holder.mCountSpinner.setId(position);	
		holder.mEditBt.setId(position);	
		holder.mName.setId(position);
		holder.mDeleteBt.setId(position);
		// Resets the background, text paint flags, enabled state and alpha so a recycled row shows
		// defaults.
		row.setBackgroundColor(Color.TRANSPARENT);
		holder.mName.setPaintFlags(0);
		holder.mDeleteBt.setEnabled(true);
		holder.mEditBt.setEnabled(true);
		holder.mCountSpinner.setEnabled(true);
		holder.mCountSpinner.setAlpha(1);
		holder.mName.setEnabled(true);

		return row;
	}

}
