/*
 * Maps layout keys to resource ids, using the Hebrew table when Common.mUILanguage is "hebrew" and
 * the English table otherwise.
 */
package dravato.byebuy;

import java.util.Hashtable;

import dravato.ezshopping_il.R;

public class UIHelper {
    static Hashtable<String, Integer> mHebrewLayouts = new Hashtable<String, Integer>() {
        {
            put("main", R.layout.main_view);
            put("help", R.layout.help_screen);
            put("list_item", R.layout.list_item);
            put("history_list_item", R.layout.history_list_item);
        }
    };

    static Hashtable<String, Integer> mEnglishLayouts = new Hashtable<String, Integer>();
    
    public static int getLayout(String key) {
        
        // Calling equals on the literal means a null language selects the English table. A key
        // missing from the chosen table gives null, and unboxing that to int throws
        // NullPointerException.
        if ("hebrew".equals(Common.mUILanguage))
            return mHebrewLayouts.get(key);
        else
            return mEnglishLayouts.get(key);
    }

    public static int getString(String key) {

        if ("hebrew".equals(Common.mUILanguage))
            return mHebrewLayouts.get(key);
        else
            return mEnglishLayouts.get(key);
    }
}
