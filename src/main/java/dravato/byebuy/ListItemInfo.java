/*
 * Row model for ListAdapter holding a name, a count, the entry kind, a marked flag and the
 * UserInput that handles row actions.
 */
package dravato.byebuy;

public class ListItemInfo {
	String mName;
	int mCount;
	ListItemType mType;
	boolean mMarked;
	UserInput mUserInput;

	ListItemInfo(ListItemType type, String name, int count) {
		mName = name;
		mCount = count;
		mType = type;
	}

	public enum ListItemType {
		Item, ShoppingList;
	}

	public String toString() {
		return mName;
	}
}
