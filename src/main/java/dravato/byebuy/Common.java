/*
 * Holds the app's global state in static fields and wraps SharedPreferences reads and writes for
 * it, so mSettings must be assigned before any method runs, and mShoppingListModel and
 * mMainActivity before the methods that use them. Most per-list settings are stored under a key
 * suffixed with the id from get_current_list_id, so switching lists changes which history,
 * last-shopping, credential and background values are read. History and last-shopping entries
 * round-trip through comma-separated "name@value" strings: load methods parse them into mHistory
 * and mLastShopping, and save methods serialize them back. A nesting counter lets callers suspend
 * and resume backend updates.
 */
package dravato.byebuy;

import android.content.SharedPreferences;

import java.util.Hashtable;
import java.util.Map;

import dravato.byebuy.backend.BackendResponseHandler;
import dravato.byebuy.backend.ShoppingListModel;
import dravato.ezshopping_il.R;

public class Common {

	/**
	 * Nesting depth of stopBackendUpdate calls; canApplyBackendUpdate allows updates only while it
	 * is 0.
	 */
	private static int mNoBackendUpdateCounter = 0;
	
	/**
	 * While true, HistoryListAdapter's spinner-selection and add-button handlers do nothing.
	 */
	public static boolean mUserUpdate;
	public static MainView mMainActivity;
	public static ShoppingListModel mShoppingListModel;
	public static History mHistory = new History();
	public static LastShopping mLastShopping = new LastShopping();
	public static BackendResponseHandler mBackendResponseHandler;
	public static SharedPreferences mSettings;
	public static String mUILanguage = "hebrew";
	
	public static boolean check_if_need_to_show_splash_alert() {		
		// Any stored value other than "0", including the absent default "1", means the alert
		// should show; no_need_to_show_splash_alert writes that "0".
		return !"0".equals(mSettings.getString("show_splash_alert", "1"));
	}
	public static void no_need_to_show_splash_alert() {
    	SharedPreferences.Editor edit = mSettings.edit();
    	edit.putString("show_splash_alert", "0");
		edit.commit();		
		return;
	}

	public static void resumeBackendUpdate() {
		// Undoes one stopBackendUpdate; the clamp keeps extra resumes from driving the counter
		// negative, e.g. two stops then three resumes end at 0, not -1.
		--mNoBackendUpdateCounter;

		if (mNoBackendUpdateCounter < 0) {
			mNoBackendUpdateCounter = 0;
		}
	}

	public static void stopBackendUpdate() {
		++mNoBackendUpdateCounter;
	}

	public static boolean canApplyBackendUpdate() {
		return (mNoBackendUpdateCounter == 0);
	}
	
	public static boolean isConnected() {
		return (mShoppingListModel.mEmail != null && mShoppingListModel.mEmail.length() > 0 && 
				mShoppingListModel.mPassword != null && mShoppingListModel.mPassword.length() > 0);
	}
	
	public static boolean hasCredentials() {
		// True when the model holds credentials now, or when credentials saved for the current
		// list can be recovered through getLastEmail and getLastPassword.
		return (isConnected() || (getLastEmail().length() > 0 && getLastPassword().length() > 0));
	}
	
	public static String getLastEmail() {
		String id = get_current_list_id();

		// The in-memory email wins when non-empty; otherwise the value saved for the current list
		// is used, or "" if none was saved.
		return (mShoppingListModel.mEmail.length() > 0 ? mShoppingListModel.mEmail : mSettings.getString("shoppinglist_last_email_" + id, ""));
	}
	
	public static String getLastPassword() {
		String id = get_current_list_id();
				
		return (mShoppingListModel.mPassword.length() > 0 ? mShoppingListModel.mPassword : mSettings.getString("shoppinglist_last_password_" + id, ""));
	}
	
	public static int getBackgroundIndex() {
		String id = get_current_list_id();
		
		// Defaults to 0 when the current list has no stored index.
		return Integer.parseInt(Common.mSettings.getString("shoppinglist_background_index_" + id, "0"));
	}
	public static int switchBackground() {
		String id = get_current_list_id();
		// Flips the stored index between 0 and 1: "0" gives 1 and "1" gives 0; the new value is
		// persisted and returned.
		int res = 1 - Integer.parseInt(Common.mSettings.getString("shoppinglist_background_index_" + id, "0"));
    	SharedPreferences.Editor edit = mSettings.edit();
    	edit.putString("shoppinglist_background_index_" + id, Integer.toString(res));
		edit.commit();
		
		return res;
	}

	
	
	public static void init_current_version(String ver) {
		String old_version = Common.get_version();
		// compareTo uses lexicographic string order; an empty stored version, meaning none was
		// saved yet, sorts below "2.0", so the two-list upgrade runs on that path.
		if(old_version.compareTo("2.0") < 0) {
			upgrade_to_2_lists();
		}
		
		// The version is written only when it changed.
		if(old_version.compareTo(ver) != 0) {
			
	    	SharedPreferences.Editor edit = mSettings.edit();
	    	edit.putString("ezshopping_version", ver);
			edit.commit();
		}

	}


	public static String get_version() {
		return Common.mSettings.getString("ezshopping_version", "");
	}
		
	public static void handled_backend_migration() {
		SharedPreferences.Editor edit = mSettings.edit();
		edit.putString("handle_backend_migration", "false");
		edit.commit();
	}

	public static boolean need2handle_backend_migration() {
		// Set to "true" by upgrade_to_2_lists and back to "false" by handled_backend_migration.
		return "true".equals(mSettings.getString("handle_backend_migration", "false"));
	}

	public static String get_current_list_id() {
		return mSettings.getString("shoppinglist_id", "1");
	}
	public static void switch_to_other_list() {
		String id = get_current_list_id();
		SharedPreferences.Editor edit = mSettings.edit();
		// Any id other than "1" maps to "1", so the toggle always lands on one of the two lists.
		edit.putString("shoppinglist_id", id.equals("1") ? "2" : "1");
		edit.commit();
	}

	public static void upgrade_to_2_lists() {
		// "-" marks a missing list id, as in data stored before lists existed; writing
		// "shoppinglist_id" at the end makes later calls skip this block.
		String id = Common.mSettings.getString("shoppinglist_id", "-");
		if(id.equals("-")) {
			String label, connectedUsers, items, email, pswd, objectId;
			int connectedUsersCount;
			String itemsHistory;

			label = Common.mSettings.getString("shoppinglist_label", "");
			connectedUsers = Common.mSettings.getString("shoppinglist_connectedUsers", "0");
			// A non-numeric stored count makes parseInt throw here, before anything is written.
			connectedUsersCount = Integer.parseInt(connectedUsers);
			items = Common.mSettings.getString("shoppinglist_items", "");
			email = Common.mSettings.getString("shoppinglist_email", "");
			pswd = Common.mSettings.getString("shoppinglist_pswd", "");
			objectId = Common.mSettings.getString("shoppinglist_objectid", "");
			itemsHistory = Common.mSettings.getString("items_hsitory", "");
			String last_email = Common.mSettings.getString("shoppinglist_last_email", "");
			String last_pswd = Common.mSettings.getString("shoppinglist_last_password", "");
			
	    	// Copies each unsuffixed key to its "_1" form and flags the backend migration, all in
	    	// one commit.
	    	SharedPreferences.Editor edit = Common.mSettings.edit();
	    	edit.putString("handle_backend_migration", "true");
	    	edit.putString("shoppinglist_label_1", label);
	    	edit.putString("shoppinglist_connectedUsers_1", Integer.toString(connectedUsersCount));
			edit.putString("shoppinglist_items_1", items);
	    	edit.putString("shoppinglist_email_1", email);
	    	edit.putString("shoppinglist_pswd_1", pswd);
	    	edit.putString("shoppinglist_objectid_1", objectId);
	    	edit.putString("shoppinglist_last_email_1", last_email);
	    	edit.putString("shoppinglist_last_password_1", last_pswd);
	    	edit.putString("items_hsitory_1", itemsHistory);
	    	edit.putString("shoppinglist_id", "1");
			edit.commit();
		}		
	}

	public static String getText(int id) {
		return mMainActivity.getResources().getString(id);
	}

	public static void loadHistory() {
		mHistory = new History();
		// Seeds every basic dictionary word with count 0 so it can be suggested before it was ever
		// added; the stored counts below then overwrite these.
		mHistory.initBasicDictionary(mMainActivity.getResources().getStringArray(R.array.basic_dictionary));
		
		String id = get_current_list_id();
		String history = Common.mSettings.getString("items_hsitory_"+id, "");
		if(history.length() > 0) {
			// Stored format is "name@count,name@count", e.g. "milk@3,eggs@1" gives milk 3 and eggs
			// 1; an entry with no '@' or a non-numeric count throws and is skipped by the empty
			// catch.
			String items[] = history.trim().split(",");
			for(String item:items) {
				String info[] = item.trim().split("@");
				try {
					String str = info[0];
					int count = Integer.parseInt(info[1]);
					mHistory.initItem(str, count);
				}catch(Exception ex){}; 
			}
		} else {
			initHistoryFromShoppingList();
		}
	}

	public static void saveItemsHistory() {
		Hashtable<String, String> hitems = mHistory.getHistoryItems();
		// An empty history is first rebuilt from the current shopping list, so the save stores
		// those items instead of an empty string.
		if(hitems.size() == 0) {
			initHistoryFromShoppingList();
			hitems = mHistory.getHistoryItems();
		}
		
		String str = "";

		if(hitems.size() > 0) {
			// Hashtable iteration order is unspecified, so the saved order varies; loading does
			// not depend on it. Names containing ',' or '@' would split into the wrong fields when
			// read back.
			for(Map.Entry<String, String> item:hitems.entrySet()) {
				if(str.length() > 0) {
					str += ",";
				}
				str += item.getKey() + "@" + item.getValue();
			}
		}
		
    	SharedPreferences.Editor edit = mSettings.edit();
		String id = get_current_list_id();
		edit.putString("items_hsitory_"+id, str);
		edit.commit();
	}

	public static void initHistoryFromShoppingList() {
		// Acts only when the history has no entries at all, so after loadHistory seeds the basic
		// dictionary it adds nothing unless that array was empty. Each comma-separated item
		// contributes the text before its first ':', and a repeated name is counted again through
		// addItem.
		if(mHistory.getHistoryItems().size() == 0) {
			String items[] = mShoppingListModel.mItemsAsString.split(",");
			for(String item:items) {
				String info[] = item.trim().split(":");
				try {
					if(info[0].length() > 0) {
						mHistory.addItem(info[0]);
					}
				}catch(Exception ex) {};				
			}
		}
	}
	
	public static void removeHistoryItem(String key) {
		mHistory.removeItem(key);
		saveItemsHistory();
	}


	public static void loadLastShopping() {
		String id = get_current_list_id();
		String last_shopping_items = Common.mSettings.getString("items_last_shopping_"+id, "");
		// Cleared first so entries from the previously active list do not carry over.
		mLastShopping.reset();
		if(last_shopping_items.length() > 0) {
			// Entries are "name@millis", and malformed ones are skipped; remove_oldies then drops
			// entries aged 14 days or more, and the pruned set is saved back at once.
			String items[] = last_shopping_items.trim().split(",");
			for(String item:items) {
				String info[] = item.trim().split("@");
				try {
					String str = info[0];
					long added_time = Long.parseLong(info[1]);
					mLastShopping.addItem(str, added_time);
				}catch(Exception ex){}; 
			}
			if(mLastShopping.remove_oldies()) {
				saveLastShoppingItems();
			}
		}
	}

	public static void saveLastShoppingItems() {
		// Uses the same comma and '@' format as saveItemsHistory, with the added time in
		// milliseconds as the value; an empty set stores "".
		Hashtable<String, String> lst = mLastShopping.getItems();
		
		String str = "";

		if(lst.size() > 0) {
			for(Map.Entry<String, String> item:lst.entrySet()) {
				if(str.length() > 0) {
					str += ",";
				}
				str += item.getKey() + "@" + item.getValue();
			}
		}
		
    	SharedPreferences.Editor edit = mSettings.edit();
		String id = get_current_list_id();
		edit.putString("items_last_shopping_"+id, str);
		edit.commit();
	}

	
	public static void removeLastShoppingItem(String key) {
		mLastShopping.removeItem(key);
		saveLastShoppingItems();
	}
	
	private static String getAddItemActionType() {
		return mSettings.getString("add_item_action_type", "manually");
	}
	
	private static void setAddItemActionType(String type) {
    	SharedPreferences.Editor edit = mSettings.edit();
    	edit.putString("add_item_action_type", type);
		edit.commit();
	}
	
	public static boolean isAddItemManually() {
		// The three checks compare one stored value, so at most one is true; the default is
		// "manually", and any other stored value makes all three false.
		return getAddItemActionType().equals("manually");
	}
	public static boolean isAddItemFromList() {
		return getAddItemActionType().equals("from_list");
	}
	public static boolean isAddItemFromLastShopping() {
		return getAddItemActionType().equals("from_last_shopping");
	}
		
	public static void switchToAddItemManually() {
		setAddItemActionType("manually");
	}
	
	public static void switchToAddItemFromList() {
		setAddItemActionType("from_list");
	}
	
	public static void switchToAddItemFromLastShopping() {
		setAddItemActionType("from_last_shopping");
	}
	
	public static boolean isKeyboardOpen() {
		return mSettings.getString("keyboard_open", "0").equals("1");
	}
	public static void switchKeyboardState() {
    	SharedPreferences.Editor edit = mSettings.edit();
    	// Toggles between "1" and "0"; an absent value counts as "0".
    	edit.putString("keyboard_open", isKeyboardOpen() ? "0" : "1");
		edit.commit();
	}
	
	
}
