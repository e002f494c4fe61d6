package dravato.byebuy.backend;

import android.os.AsyncTask;

import com.backendless.Backendless;
import com.backendless.exceptions.BackendlessException;
import com.backendless.persistence.DataQueryBuilder;

import java.util.List;
import java.util.Map;

import dravato.byebuy.Common;

public class ShareShoppingList extends AsyncTask {

    public static boolean mActive = false;
    boolean mConnectedToBackend=false;
    String mStatus="";

    // check if email already exists & sync the list, otherwise share new list
    @Override
    protected Object doInBackground(Object... params) {

        mActive=true;
        mConnectedToBackend = false;
        try {
            // check if email & pswd already exists
            // quotes are doubled so the values cannot break out of the where clause
            String whereClause = "mEmail = '" + String.valueOf(Common.mShoppingListModel.mEmail).replace("'", "''")
                    + "' AND mPassword='" + String.valueOf(Common.mShoppingListModel.mPassword).replace("'", "''") + "'";
            DataQueryBuilder queryBuilder = DataQueryBuilder.create();
            queryBuilder.setWhereClause( whereClause );
            List<Map> results = Backendless.Persistence.of( "ShoppingListModel" ).find(queryBuilder);
            // anyway, we connected to backend
            mConnectedToBackend = true;

            if(results.size() > 0)
            {
                if (results.size() == 1) {
                    // increment connected users
                    Map mapUpdate = results.get(0);
                    mapUpdate.put("mConnectedUsers", ((int)mapUpdate.get("mConnectedUsers")+1));
                    try {
                        Backendless.Persistence.save(mapUpdate);
                    }
                    catch (BackendlessException e) {};

                    ShoppingListModel slBackend = ShoppingListModel.fromMap(mapUpdate);
                    Common.mShoppingListModel.syncBackendAndLocalLists(slBackend, BackendResponseHandler.BackendRequestType.ShareShoppingList);
                    Common.mShoppingListModel.updateLocal();
                    mStatus = "existing_list";
                    // saved local shopping list to existing list in backend, do not create a new list

                    try {
                        Backendless.Persistence.save(Common.mShoppingListModel);
                    } catch (BackendlessException e) {};
                }
            }
        }
        catch (BackendlessException e)
        {
            // any error other than an unresolved host means the backend was reached
            mConnectedToBackend = !e.getMessage().contains("Unable to resolve host");
        }
        catch(Exception ex)
        {
        }

        if (!mStatus.equalsIgnoreCase("existing_list") && mConnectedToBackend) {
            try {
                // create a new list
                Common.mShoppingListModel.mConnectedUsers = 1;
                Map newList = Backendless.Data.of("ShoppingListModel").save(Common.mShoppingListModel.toMap());
                mStatus = "new_list";

                Common.mShoppingListModel.firstShare(newList);
                Common.mShoppingListModel.updateLocal();
            }
            catch (BackendlessException e) {
                // any error other than an unresolved host means the backend was reached
                mConnectedToBackend = !e.getMessage().contains("Unable to resolve host");
                if (mConnectedToBackend) {
                    if (e.getMessage().contains("Duplicate entry"))
                        mStatus = "email_exists";
                }
                // backend not updated, set local back as before
                Common.mShoppingListModel.mConnectedUsers = 0;
                Common.mShoppingListModel.updateLocal();

            }
        }

        return null;
    }


    @Override
    protected void onPostExecute(Object result) {
        Common.resumeBackendUpdate();
        Common.mBackendResponseHandler.requestResult(BackendResponseHandler.BackendRequestType.ShareShoppingList, mConnectedToBackend, mStatus);
        mActive=false;
    }

}
