/*
 * Counts how often each item name was added and indexes every item under every prefix of its name,
 * so a typed prefix finds its matches with one lookup. mHistoryItems maps the full name to its
 * entry, and mDictionary maps each prefix to the entries that share it; both hold the same
 * HistoryItem objects, so a count change shows under every prefix. Suggestions sort a prefix's
 * entries by count, highest first, and skip names already in the current shopping list.
 */
package dravato.byebuy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Map;

public class History {
	class HistoryItem {
		String mName;
		long mAppearanceCount;
		
		public HistoryItem(String name, int count) {
			mName = name;
			mAppearanceCount = count;
		}
	}
	
	Hashtable<String, ArrayList<HistoryItem>> mDictionary = new Hashtable<String, ArrayList<HistoryItem>>();
	Hashtable<String, HistoryItem> mHistoryItems = new Hashtable<String, HistoryItem>();
			
	public void initBasicDictionary(String[] items) {
		for(String str:items) {
			initItem(str, 0);
		}
	}

	public Hashtable<String, String> getHistoryItems() {
		Hashtable<String, String> res = new Hashtable<String, String>();
		for(Map.Entry<String, HistoryItem> item:mHistoryItems.entrySet()) {
			res.put(item.getKey(), Long.toString(item.getValue().mAppearanceCount));
		}
		return res;
	}
	
	void initItem(String name, int appearance_count) {
		// Sets an exact count, as when loading saved data; an existing name keeps its dictionary
		// entries and only has its count replaced.
		if(mHistoryItems.containsKey(name)) {
			HistoryItem itemInfo = mHistoryItems.get(name);
			itemInfo.mAppearanceCount = appearance_count;
		} else {
			HistoryItem itemInfo = new HistoryItem(name, appearance_count);
			mHistoryItems.put(name, itemInfo);
			_addItemToDictionary(name, itemInfo);
		}
	}
	
	void addItem(String name) {
		if(mHistoryItems.containsKey(name)) {
			HistoryItem itemInfo = mHistoryItems.get(name);
			itemInfo.mAppearanceCount++;
		} else {
			initItem(name, 1);			
		}
	}

	void removeItem(String name) {
		// Removes the entry by object identity from every prefix list; prefix keys whose list
		// becomes empty stay in mDictionary.
		if(mHistoryItems.containsKey(name)) {
			HistoryItem itemInfo = mHistoryItems.remove(name);
			for(ArrayList<HistoryItem> itemsInfo:mDictionary.values()) {
				itemsInfo.remove(itemInfo);
			}
		}
	}

	String suggestItem(String prefix) {
		HistoryItem item = null;
		
		if(mDictionary.containsKey(prefix)) {
			ArrayList<HistoryItem> itemsInfo =  mDictionary.get(prefix);
			// Sorts the stored list in place, descending by count: counts 3, 7, 1 become 7, 3, 1.
			Collections.sort(itemsInfo, new Comparator<HistoryItem>() {

				@Override
				public int compare(HistoryItem lhs, HistoryItem rhs) {
					return (lhs.mAppearanceCount < rhs.mAppearanceCount ? 1 : (lhs.mAppearanceCount > rhs.mAppearanceCount ? -1 : 0));
				}
				
			});
			HistoryItem maxItem = null;
			// Picks the most frequent name not already in the list; the result is null when every
			// candidate is present or the prefix is unknown.
			for(HistoryItem itemInfo:itemsInfo) {
				if(!Common.mShoppingListModel.isItemInList(itemInfo.mName)) {
					maxItem = itemInfo;
					break;
				}
			}
			
			item = maxItem;
		}
		
		return (item != null ? item.mName:null);
	}
	
	public void suggestedItems(String prefix, ArrayList<SuggestedItemInfo> candidates) {
		// The caller's list is cleared first, so it ends up empty for an unknown prefix.
		candidates.clear();
		
		if(mDictionary.containsKey(prefix)) {
			ArrayList<HistoryItem> itemsInfo =  mDictionary.get(prefix);
			Collections.sort(itemsInfo, new Comparator<HistoryItem>() {

				@Override
				public int compare(HistoryItem lhs, HistoryItem rhs) {
					return (lhs.mAppearanceCount < rhs.mAppearanceCount ? 1 : (lhs.mAppearanceCount > rhs.mAppearanceCount ? -1 : 0));
				}
				
			});
			for(HistoryItem itemInfo:itemsInfo) {
				if(!Common.mShoppingListModel.isItemInList(itemInfo.mName)) { 
					candidates.add(new SuggestedItemInfo(itemInfo.mName));
				}
			}
		}
	}
	
	// Registers the item under every prefix of its name
	private void _addItemToDictionary(String key, HistoryItem item) {
		// For example, "milk" is added under "milk", "mil", "mi" and "m"; the empty string ends
		// the recursion.
		if(key.length() == 0) {
			return;
		}
		if(!mDictionary.containsKey(key)) {
			mDictionary.put(key, new ArrayList<HistoryItem>());
		}
		mDictionary.get(key).add(item);

		String nextKey = key.substring(0, key.length() - 1);
		_addItemToDictionary(nextKey, item);
	}
}
