/*
 * Spinner entry holding a suggestion's name and its UserInput handler.
 */
package dravato.byebuy;

public class SuggestedItemInfo {
	String mName;
	UserInput mUserInput;

	SuggestedItemInfo(String name) {
		mName = name;
	}

	public String toString() {
		return mName;
	}
}
