/*
 * Background task that withdraws this device from a shared list. It decrements the connected-user
 * count of the shared model, then saves the list if users remain or deletes it otherwise, and
 * reports the result on the UI thread.
 */
package dravato.byebuy.backend;

import android.os.AsyncTask;

import com.backendless.Backendless;
import com.backendless.exceptions.BackendlessException;

import dravato.byebuy.Common;

public class UnshareShoppingList extends AsyncTask {

    public static boolean mActive = false;
    boolean mConnectedToBackend=false;
    boolean mUnshared = false;

    @Override
    protected Object doInBackground(Object... params) {
        mActive = true;
        mUnshared = false;
        mConnectedToBackend = false;
        try {
            // unshare = decrement connected users, remove the list when no users remain
            Common.mShoppingListModel.mConnectedUsers--;
            // Example: a count of 2 drops to 1 and the list is saved with the new count. A count
            // of 1 drops to 0 and the backend object is removed.
            if (Common.mShoppingListModel.mConnectedUsers > 0) {
                Backendless.Data.of("ShoppingListModel").save(Common.mShoppingListModel.toMap());
                mConnectedToBackend = true;
                mUnshared = true;
            }
            else {
                Backendless.Data.of("ShoppingListModel").remove(Common.mShoppingListModel.toMap());
                mConnectedToBackend = true;
                mUnshared = true;
            }
        }
        catch (BackendlessException e)
        {
            mConnectedToBackend = !e.getMessage().contains("Unable to resolve host");
            // The count is restored when the backend call fails, so a later retry decrements from
            // the original value.
            Common.mShoppingListModel.mConnectedUsers++;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        // Backend updates resume before the result is reported. mActive is cleared last, so
        // BackendService cannot start another unshare until this callback has finished.
        Common.resumeBackendUpdate();
        Common.mBackendResponseHandler.requestResult(BackendResponseHandler.BackendRequestType.UnshareShoppingList, mConnectedToBackend, mUnshared);
        mActive = false;
    }

}
