/*
 * Row model pairing a LastShopping.Item with a count that starts at 1 and its UserInput handler.
 */
package dravato.byebuy;

public class LastShoppingListItemInfo {
	int mCount;
	LastShopping.Item mRefItem;
	UserInput mUserInput;

	LastShoppingListItemInfo(LastShopping.Item refItem) {
		mCount = 1;
		mRefItem = refItem;
	}

	public String toString() {
		return mRefItem.mName;
	}
}
