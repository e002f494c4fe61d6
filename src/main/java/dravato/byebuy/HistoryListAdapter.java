/*
 * Binds HistoryListItemInfo entries to rows that show a name, a quantity spinner, an add button
 * and a delete button. On every bind each view's id is set to the row position, and the click and
 * selection listeners use that id to index mItems, then forward add and delete to the entry's
 * UserInput. The selection and add handlers do nothing while Common.mUserUpdate is true. Calling
 * refresh(true) sorts the items by name before the list is redrawn.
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
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;

import dravato.ezshopping_il.R;

public class HistoryListAdapter extends ArrayAdapter<HistoryListItemInfo> {
	Context context;
    ArrayList<HistoryListItemInfo> mItems;

    int layoutResourceId = UIHelper.getLayout("history_list_item");
    boolean mSingleChoice;
    
    
    public HistoryListAdapter(Context context, ArrayList<HistoryListItemInfo> items, boolean singleChoice) {
		super(context, UIHelper.getLayout("history_list_item"), items);

		this.context = context;
		mItems = items;
        mSingleChoice = singleChoice;
	}

    public void refresh(boolean notifyNow) {
    	// With notifyNow, this first runs the overridden notifyDataSetChanged, which sorts by
    	// name, then notifies the list through the base class; otherwise it notifies without
    	// sorting.
    	if(notifyNow) {
    	    notifyDataSetChanged();
    	    super.notifyDataSetChanged();
    	} else {
    		super.notifyDataSetChanged();
    	}
    }

	@Override
    public int getCount() {
        return mItems.size();
    }

	@Override
    public HistoryListItemInfo getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
   
    // Only sorts the items; the actual notification is done by refresh()
    @Override 
    public void notifyDataSetChanged() {
    	
    	// Turning auto-notify off keeps sort() from calling notifyDataSetChanged, which would
    	// re-enter this override; it is turned back on so later add or remove calls still notify.
    	setNotifyOnChange(false);
    
		sort(new Comparator<HistoryListItemInfo>() {
			@Override
			public int compare(HistoryListItemInfo lhs, HistoryListItemInfo rhs) {
				return lhs.mRefHistoryItem.mName.compareTo(rhs.mRefHistoryItem.mName);
			}
		});

		setNotifyOnChange(true);
    }
    
    static class PlaceHolder {
        ImageButton mAddBt;
        ImageButton mDeleteBt;
        TextView mName;
        Spinner mCountSpinner;
    }
    
	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
		HistoryListItemInfo item = mItems.get(position);

		PlaceHolder holder;
		// A recycled row reuses the PlaceHolder stored in its tag, so findViewById and listener
		// setup run only when a row is first inflated.
		if (convertView != null) {
			holder = (PlaceHolder) convertView.getTag();
		} else {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
	        convertView = inflater.inflate(layoutResourceId, parent, false);
			
			holder = new PlaceHolder();       
			holder.mName = (TextView)convertView.findViewById(R.id.item_name);
			holder.mName.setId(position);
			
			holder.mName.setTag(holder);			
	    	holder.mCountSpinner = (Spinner) convertView.findViewById(R.id.itemCount);

	    	// Each new row gets its own ArrayAdapter over the spinnerItems array; spinner position
	    	// p stands for quantity p + 1.
	    	ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(Common.mMainActivity, R.layout.spinner_item, Common.mMainActivity.getResources().getStringArray(R.array.spinnerItems));
	    	adapter.setDropDownViewResource(R.layout.spinner_item);
			holder.mCountSpinner.setAdapter(adapter);
	    	
			holder.mCountSpinner.setId(position);	    
			holder.mCountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

				@Override
				public void onItemSelected(
						AdapterView<?> parent,
						View view,
						int pos, long id) {
					if(!Common.mUserUpdate) {
						// parent.getId() is the row position set at bind time, and position 0
						// stores a count of 1.
						mItems.get(parent.getId()).mCount = pos + 1;
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
				
			});
            // Limit the height of the spinner's drop-down popup
            try {
				// Reads Spinner's private mPopup field through reflection to cap the drop-down
				// height at 300 pixels; any failure, such as the field being absent or not a
				// ListPopupWindow, is ignored and the spinner keeps its default height.
				Field popup = Spinner.class.getDeclaredField("mPopup");
				popup.setAccessible(true);

				ListPopupWindow popupWindow = (ListPopupWindow) popup.get(holder.mCountSpinner);

				popupWindow.setHeight(300);
			} catch(Exception _ex) {			
			};

			
	    	holder.mAddBt = (ImageButton) convertView.findViewById(R.id.add_item_bt);
	    	holder.mAddBt.setId(position);
	    	
	    	holder.mAddBt.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {	
					if(!Common.mUserUpdate) {
						// The button's id holds its current row position.
						int pos = v.getId();
						
						mItems.get(pos).mUserInput.addItem(pos);
					}
				}
			});
	    
	    	holder.mDeleteBt = (ImageButton) convertView.findViewById(R.id.delete_item_bt);
	    	holder.mDeleteBt.setId(position);

	       	holder.mDeleteBt.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {	
					// Captured as final so the dialog callback deletes the row that was clicked,
					// even if the view is rebound to another position before the user answers.
					final int pos = v.getId();
					
		        	AlertDialog alert = new AlertDialog.Builder(Common.mMainActivity).create();
		        	alert.setTitle(Common.getText(R.string.remove_history_item_title));
		        	alert.setMessage(Common.getText(R.string.delete_history_item_2) + " " + mItems.get(pos).mRefHistoryItem.mName + " " + Common.getText(R.string.delete_history_item_1));
		        	// The yes label sits on BUTTON_NEGATIVE and the no label on BUTTON_POSITIVE;
		        	// only the yes button acts, deleting through the row's UserInput.
		        	alert.setButton(AlertDialog.BUTTON_NEGATIVE, Common.getText(R.string.yes_bt), new DialogInterface.OnClickListener() {
		        	   public void onClick(DialogInterface dialog, int which) {
		        		   mItems.get(pos).mUserInput.deleteHistoryItem(pos);
		        	   }
		        	});
		        	
		        	alert.setButton(AlertDialog.BUTTON_POSITIVE, Common.getText(R.string.no_bt), new DialogInterface.OnClickListener() {
		          	   public void onClick(DialogInterface dialog, int which) {
			        	  }
		        	});
		        	alert.show();		        	
				}
			});
	    	convertView.setTag(holder);
		}
		
		holder.mName.setText(item.mRefHistoryItem.mName);
		// Maps the stored count back to a spinner position, e.g. count 3 selects position 2.
		holder.mCountSpinner.setSelection(item.mCount - 1);
    	// Ids are rewritten on every bind because a recycled row may have shown a different
    	// position before, and the listeners read them.
    	holder.mCountSpinner.setId(position);
    	holder.mName.setId(position);
    	holder.mAddBt.setId(position);
    	holder.mDeleteBt.setId(position);

		// Resets background, text flags, enabled state and alpha on every bind so a recycled row
		// shows the default look.
		convertView.setBackgroundColor(Color.TRANSPARENT);
		holder.mName.setPaintFlags(0);
		holder.mAddBt.setEnabled(true);
		holder.mDeleteBt.setEnabled(true);
		holder.mCountSpinner.setEnabled(true);
		holder.mCountSpinner.setAlpha(1.0f);
		holder.mName.setEnabled(true);
				
        return convertView;
	}
}
