/*
 * Pairs a History entry with its row's chosen quantity, which starts at 1, and its UserInput.
 */
package dravato.byebuy;

public class HistoryListItemInfo {
    History.HistoryItem mRefHistoryItem;
	int mCount;
    UserInput mUserInput;
	
	HistoryListItemInfo(History.HistoryItem refHistoryItem) {
		mCount = 1;
		mRefHistoryItem = refHistoryItem;
	}
	
	@Override
	public String toString() {
		return mRefHistoryItem.mName;
	}
	
}
