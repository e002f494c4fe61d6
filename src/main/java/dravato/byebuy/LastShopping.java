/*
 * Records when each item name was last added, in epoch milliseconds, keyed by name so that adding
 * the name again replaces its time. getItems gives a snapshot mapping each name to its time as a
 * string for saving, and remove_oldies prunes entries past a fixed age.
 */
package dravato.byebuy;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

public class LastShopping {
	class Item {
		String mName;
		long mAddedTime;
		
		public Item(String name, long added_time) {
			mName = name;
			mAddedTime = added_time;
		}
	}
	
	Hashtable<String, Item> mItems = new Hashtable<String, Item>();
			
	public Hashtable<String, String> getItems() {
		Hashtable<String, String> res = new Hashtable<String, String>();
		for(Map.Entry<String, Item> item:mItems.entrySet()) {
			res.put(item.getKey(), Long.toString(item.getValue().mAddedTime));
		}
		return res;
	}
	void addItem(String name, long added_time) {
		if(mItems.containsKey(name)) {
			Item itemInfo = mItems.get(name);
			itemInfo.mAddedTime = added_time;
		} else {
			Item itemInfo = new Item(name, added_time);
			mItems.put(name, itemInfo);
		}
	}

	void removeItem(String name) {
		if(mItems.containsKey(name)) {
			mItems.remove(name);
		}
	}

	void reset() {
		mItems.clear();
	}

	boolean remove_oldies() {
		// 14 * 24 * 60 * 60 * 1000 = 1,209,600,000, which still fits in an int, so the int
		// multiplication does not overflow.
		long lastEezyShoppingTime = 14 * 24*60*60*1000;//14 days in millis
		
		long cur_time = (new Date()).getTime();
		ArrayList<String> to_del = new ArrayList<String>();
		for(Map.Entry<String, Item> item:mItems.entrySet()) {
			// An entry exactly 14 days old is removed too, because the test is >=.
			if((cur_time - item.getValue().mAddedTime) >= lastEezyShoppingTime) {
				to_del.add(item.getKey());
			}
		}
		// Deletion happens after the loop because removing from the Hashtable while iterating its
		// entry set would break the iteration.
		for(String str:to_del) {
			mItems.remove(str);
		}
		
		return (to_del.size() > 0);
	}
	
}
