/*
 * Holds one shopping list, with its items stored as comma-separated name:quantity pairs, along
 * with sharing credentials and backend identity. It mirrors the list to SharedPreferences under
 * keys that end with the current list id. addOrUpdate and remove can also record pending local
 * additions and removals. syncBackendAndLocalLists then merges a backend copy into the local list,
 * lets the pending edits win, and clears them. The backend tasks use fromMap and toMap to convert
 * to and from backend maps, and share and load start backend requests through BackendService.
 */
package dravato.byebuy.backend;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import dravato.byebuy.Common;

public class ShoppingListModel {

    public String objectId;
    public java.util.Date created;
    public java.util.Date updated;
    public int mConnectedUsers;
    public String mLabel;
    /**
     * Items in the form "milk:2,eggs:12". Every parser here splits on "," and then ":", so a name
     * must not contain either character.
     */
    public String mItemsAsString;
    public String mEmail;
    public String mPassword;
    /**
     * Plain text kept only to be written to the last-password preference, while mPassword holds
     * the Base64 form.
     */
    private String mLastPassword;// A password visible to user, not encoded.

    /**
     * Pending local additions, in the same name:quantity format as mItemsAsString.
     */
    private String mAddedLocalItems;
    /**
     * Names of the pending additions, which mergeLists checks so that backend values do not
     * overwrite them.
     */
    private ArrayList<String> mAddedLocalItemsName;
    /**
     * Names removed locally that mergeLists must not restore from the backend copy.
     */
    private ArrayList<String> mRemovedLocalItems;

    public ShoppingListModel()
    {
        mItemsAsString = "";
        // The default label is the creation timestamp. load and syncBackendAndLocalLists replace
        // it.
        mLabel = new SimpleDateFormat("MM-dd-yyyy-HH-mm-ss").format(new Date());
        mAddedLocalItems = "";
        mAddedLocalItemsName = new ArrayList<String>();
        mRemovedLocalItems = new ArrayList<String>();
    }

    public void clear()
    {
        // Each item goes through removeLocalItem so that the deletions are recorded as pending
        // removals before the list is emptied.
        String[] items = mItemsAsString.trim().split(",");
        for(String item : items)
        {
            String[] parts = item.trim().split(":");
            removeLocalItem(parts[0]);
        }
        mItemsAsString = "";
    }

    public void share(String email, String password) {
        mEmail = email;
        mLastPassword = password;
        // The backend matches the stored password text exactly in where clauses, so every path
        // that queries by it must encode it the same way.
        mPassword = Base64.encodeToString(password.getBytes(), Base64.DEFAULT);
        // The credentials are saved to preferences before the share request, so a restart in the
        // meantime still finds them.
        updateLocal();
        BackendService.request(BackendResponseHandler.BackendRequestType.ShareShoppingList);
    }

    /**
     * Clears the sharing state locally only and makes no backend call. The last-email and
     * last-password preferences are left as they were.
     */
    public void unshared() {
        mEmail = "";
        mPassword = "";
        objectId = null;
        mConnectedUsers = 0;
        updateLocal();
    }

    public void updateLocal() {
        String id = Common.get_current_list_id();
        SharedPreferences.Editor e = Common.mSettings.edit();
        e.putString("shoppinglist_label_" + id, mLabel);
        e.putString("shoppinglist_connectedUsers_" + id, Integer.toString(mConnectedUsers));
        e.putString("shoppinglist_items_" + id, mItemsAsString);
        e.putString("shoppinglist_email_" + id, mEmail);
        e.putString("shoppinglist_pswd_" + id, mPassword);
        // mEmail must not be null here. The last-used email and password are written only when
        // non-empty, so after unshared they keep their previous values.
        if (mEmail.length() > 0)
            e.putString("shoppinglist_last_email_" + id, mEmail);
        if (mLastPassword != null && mLastPassword.length() > 0)
            e.putString("shoppinglist_last_password_" + id, mLastPassword);
        e.putString("shoppinglist_objectid_" + id, (objectId == null) ? "" : objectId);

        e.commit();
    }

    public boolean wasDataChanged()
    {
        // This is true when pending additions or removals exist. syncBackendAndLocalLists uses it
        // to decide whether the merged list must be saved back.
        return (mAddedLocalItems.length()>0 || mRemovedLocalItems.size()>0);
    }

    // save only items
    public void save()
    {
        // Writes only the items key and leaves the label, credentials and pending edits untouched.
        String id = Common.get_current_list_id();
        SharedPreferences.Editor e = Common.mSettings.edit();
        e.putString("shoppinglist_items_" + id, mItemsAsString);
        e.commit();
    }

    public void saveLocalChanges() {
        String id = Common.get_current_list_id();

        // Pending names are stored as comma-joined strings, which load splits back into lists.
        String s1="", s2="";
        for(String item : mAddedLocalItemsName)
        {
            if (s1.length() > 0)
                s1 += ",";
            s1 += item;
        }
        for(String item : mRemovedLocalItems)
        {
            if (s2.length() > 0)
                s2 += ",";
            s2 += item;
        }
        SharedPreferences.Editor e = Common.mSettings.edit();
        e.putString("shoppinglist_addedLocalItems_" + id, mAddedLocalItems);
        e.putString("shoppinglist_addedLocalItemsName_" + id, s1);
        e.putString("shoppinglist_removedLocalItemsName_" + id, s2);
        e.commit();
    }

    public boolean load() {
        String id = Common.get_current_list_id();
        mLabel = Common.mSettings.getString("shoppinglist_label_" + id, "");
        // A missing or non-numeric value makes parseInt throw, so the stored count must always be
        // written with Integer.toString, as updateLocal does.
        mConnectedUsers = Integer.parseInt(Common.mSettings.getString("shoppinglist_connectedUsers_" + id, "0"));
        mItemsAsString = Common.mSettings.getString("shoppinglist_items_" + id, "");
        mEmail = Common.mSettings.getString("shoppinglist_email_" + id, "");
        mPassword = Common.mSettings.getString("shoppinglist_pswd_" + id, "");
        objectId = Common.mSettings.getString("shoppinglist_objectid_" + id, "");
        mAddedLocalItems = Common.mSettings.getString("shoppinglist_addedLocalItems_" + id, "");
        String tmp = Common.mSettings.getString("shoppinglist_addedLocalItemsName_" + id, "");
        // Names are appended to the existing lists without clearing them first, and duplicates and
        // empty pieces are skipped.
        for (String sub : tmp.trim().split(",")) {
            if (sub.length() > 0 && !mAddedLocalItemsName.contains(sub))
                mAddedLocalItemsName.add(sub);
        }
        tmp = Common.mSettings.getString("shoppinglist_removedLocalItemsName_" + id, "");
        for (String sub : tmp.trim().split(",")) {
            if (sub.length() > 0 && !mRemovedLocalItems.contains(sub))
                mRemovedLocalItems.add(sub);
        }
        // objectId is stored as "" when absent, and it is turned back to null here so callers can
        // test it against null.
        if (objectId.length() == 0)
            objectId = null;

        // get list from backend
        if (mEmail.length()>0 && mPassword.length()>0) {
            // we may have new items (either in backend, or in local backup)
            BackendService.request(BackendResponseHandler.BackendRequestType.GetShoppingList);
            return true;
        }

        return false;
    }

    public boolean isItemInList(String itemName)
    {
        // This match is case-sensitive, whereas addOrUpdate and remove ignore case.
        for (String item : mItemsAsString.split(","))
            if (item.trim().split(":")[0].equals(itemName))
                return true;

        return false;
    }

    // add new item or update quantity of existing item
    public void addOrUpdate(String itemName, int qnty, boolean addToLocalItems)
    {
        // Example: with "milk:2,eggs:12", the call addOrUpdate("Milk", 3, true) rewrites the first
        // entry to "Milk:3" and records Milk:3 as pending. Calling it again with 3 changes nothing
        // and records nothing.
        String[] items = mItemsAsString.trim().split(",");
        boolean found = false;
        itemName = itemName.trim();
        for(int i = 0; i < items.length; i++) {
            String[] parts = items[i].trim().split(":");
            if (parts[0].equalsIgnoreCase(itemName)) {
                // Every stored entry needs a numeric part after ":", or parseInt throws here.
                if (Integer.parseInt(parts[1]) != qnty) {
                    items[i] = itemName+":"+Integer.toString(qnty);
                    mItemsAsString = TextUtils.join(",", items);
                    if (addToLocalItems) {
                        addOrUpdateLocalItem(itemName, qnty);
                    }
                }
                found = true;
                break;
            }
        }
        // item does not exists in list, add new
        if (!found) {
            // On an empty list, split returns a single empty entry that matches no name, so the
            // new item is appended without a leading comma.
            if (mItemsAsString.length() > 0)
                mItemsAsString += ",";

            mItemsAsString += itemName+":"+Integer.toString(qnty);

            if (addToLocalItems)
                addOrUpdateLocalItem(itemName, qnty);
        }
    }

    public void remove(String itemName, boolean addToLocalItems) {
        // Every entry whose name differs, ignoring case, is rebuilt into a new string. Example:
        // removing "EGGS" from "milk:2,eggs:12" leaves "milk:2".
        String[] items = mItemsAsString.trim().split(",");
        itemName = itemName.trim();
        String tmp = "";
        for(String item : items)
        {
            String[] parts = item.trim().split(":");
            if (!parts[0].equalsIgnoreCase(itemName)) {
                if (tmp.length()>0)
                    tmp += ",";
                tmp += item;
            }
        }
        mItemsAsString = tmp;

        if(addToLocalItems)
            removeLocalItem(itemName);
    }

    // update local item, i.e. item was added or removed while no connectivity to backend
    public boolean syncBackendAndLocalLists(ShoppingListModel slBackend, BackendResponseHandler.BackendRequestType fromUpdate)
    {
        // sync local with new backend
        boolean save2backend = wasDataChanged();
        // backend migration?
        if (Common.need2handle_backend_migration())
        {
            // This is a fixed cutoff for the backend migration. GregorianCalendar months are
            // zero-based.
            Date backendMigrationDate = new GregorianCalendar(2017, 7, 4).getTime();
            // list is before (or not equal) backendMigrationDate
            Date slBackendDate = slBackend.updated != null ? slBackend.updated : slBackend.created;
            // Items on a backend copy older than the cutoff are discarded, and a save is forced so
            // the local items replace them.
            if (slBackendDate.before(backendMigrationDate)) {
                slBackend.mItemsAsString = "";
                save2backend = true;
            }
            // The migration check runs once. Later calls skip it once Common records that it was
            // handled.
            Common.handled_backend_migration();
        }

        // The backend identity, count and label are adopted before the items are merged, so a
        // following save targets the backend object.
        objectId = slBackend.objectId;
        created = slBackend.created;
        updated = slBackend.updated;
        mConnectedUsers = slBackend.mConnectedUsers;
        mLabel = slBackend.mLabel;
        mergeLists(slBackend.mItemsAsString, fromUpdate);
        return save2backend;
    }

    private void mergeLists(String itemsAsStringOther, BackendResponseHandler.BackendRequestType fromUpdate)
    {
        String[] itemsOther = itemsAsStringOther.trim().split(",");
        ArrayList<String> itemsOtherName = new ArrayList<String>();
        for(String item : itemsOther) {
            String[] parts = item.trim().split(":");
            if (parts.length>1) {
                // Backend entries are applied only for names with no pending local addition or
                // removal, so offline edits win. These checks are case-sensitive.
                if (!mAddedLocalItemsName.contains(parts[0])) {
                    if (!mRemovedLocalItems.contains(parts[0])) {
                        itemsOtherName.add(parts[0]);
                        addOrUpdate(parts[0], Integer.parseInt(parts[1]), false);
                    }
                }
            }
        }

        // in case we get from backend and some other user removed items from list
        if (fromUpdate == BackendResponseHandler.BackendRequestType.GetShoppingList) {
            String[] mItems = mItemsAsString.trim().split(",");
            String tmp = "";
            for (String item : mItems) {
                String[] parts = item.trim().split(":");
                String itemName = parts[0];
                if (parts.length == 2) {
                    if (itemsOtherName.indexOf(itemName) > -1 || mAddedLocalItemsName.contains(itemName)) {
                        if (tmp.length() > 0)
                            tmp += ",";
                        tmp += item;
                    }
                }
            }
            mItemsAsString = tmp;
        }


        // reset local items
        mAddedLocalItemsName.clear();
        mAddedLocalItems="";
        mRemovedLocalItems.clear();

    }

    public int localItemsCount() { return mAddedLocalItemsName.size(); }

    private void addOrUpdateLocalItem(String itemName, int qnty)
    {
        // Pending changes are recorded only while Common.isConnected() returns true. Otherwise
        // nothing is tracked.
        if (!Common.isConnected())
            return;

        // Adding an item back cancels its pending removal.
        if (mRemovedLocalItems.contains(itemName))
            mRemovedLocalItems.remove(itemName);

        String[] items = mAddedLocalItems.trim().split(",");
        boolean found = false;
        itemName = itemName.trim();
        for(int i = 0; i < items.length; i++) {
            String[] parts = items[i].trim().split(":");
            if (parts[0].equalsIgnoreCase(itemName)) {
                if (Integer.parseInt(parts[1]) != qnty) {
                    items[i] = itemName+":"+Integer.toString(qnty);
                    mAddedLocalItems = TextUtils.join(",", items);
                }
                found = true;
                break;
            }
        }
        // item does not exists in list, add new
        if (!found) {
            // The name list grows only for a new name. A quantity change rewrites the existing
            // entry in place.
            mAddedLocalItemsName.add(itemName);
            if (mAddedLocalItems.length() > 0)
                mAddedLocalItems += ",";

            mAddedLocalItems += itemName+":"+Integer.toString(qnty);
        }
    }

    public void removeLocalItem(String itemName)
    {
        if (!Common.isConnected())
            return;

        // The entry is dropped from the pending-addition string, while the name list is left
        // unchanged.
        if (mAddedLocalItemsName.contains(itemName)) {
            String[] items = mAddedLocalItems.trim().split(",");
            itemName = itemName.trim();
            String tmp = "";
            for (String item : items) {
                String[] parts = item.trim().split(":");
                if (!parts[0].equalsIgnoreCase(itemName)) {
                    if (tmp.length() > 0)
                        tmp += ",";
                    tmp += item;
                }
            }
            mAddedLocalItems = tmp;
        }
        // Each removed name is recorded once, in the form it had on entry.
        if (!mRemovedLocalItems.contains(itemName))
            mRemovedLocalItems.add(itemName);
    }

    /**
     * Builds a model from a backend map. mConnectedUsers must be present, because unboxing a null
     * value throws. The pending lists start empty and mLastPassword stays null.
     */
    public static ShoppingListModel fromMap(Map map)
    {
        ShoppingListModel model = new ShoppingListModel();

        model.objectId = (String) map.get("objectId");
        model.created = (Date) map.get("created");
        model.updated = (Date) map.get("updated");
        model.mConnectedUsers = (int) map.get("mConnectedUsers");
        model.mLabel = (String) map.get("mLabel");
        model.mItemsAsString = (String) map.get("mItemsAsString");
        model.mEmail = (String) map.get("mEmail");
        model.mPassword = (String) map.get("mPassword");
        return model;
    }

    /**
     * Takes the identity returned when a new list is first saved. A failed cast is swallowed,
     * leaving whichever fields were already assigned.
     */
    public void firstShare(Map map) {
        try {
            objectId = (String) map.get("objectId");
            created = (Date) map.get("created");
            updated = (Date) map.get("updated");
        }
        catch(Exception e) {}
    }

    /**
     * objectId is left out when null, so a save creates a new backend object. The created and
     * updated times are never sent.
     */
    public Map toMap()
    {
        Map map=new HashMap();
        if (objectId != null)
            map.put("objectId", objectId);
        map.put("mEmail", mEmail);
        map.put("mPassword", mPassword);
        map.put("mConnectedUsers", mConnectedUsers);
        map.put("mLabel", mLabel);
        map.put("mItemsAsString", mItemsAsString);
        return map;
    }
}
