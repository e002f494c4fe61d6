package dravato.byebuy.backend;

import android.os.AsyncTask;

import com.backendless.Backendless;
import com.backendless.exceptions.BackendlessException;
import com.backendless.persistence.DataQueryBuilder;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import dravato.byebuy.Common;
import dravato.ezshopping_il.R;

public class GetShoppingList extends AsyncTask {

    public static boolean mActive = false;
    public static int mSkippedCounter = 0;
    public static boolean mSkipNextUpdate = false;

    private final int BACKEND_ERROR_EXCEEDED_REQUESTS_LIMIT = 999;
    boolean mConnectedToBackend = false;
    boolean mFound = false;
    boolean mOtherShoppingList = false;
    boolean mUpdateAvailable = false;
    int mUserMsgId = 0;

    // read the shopping list from backend if possible
    // execution of the request may be delayed (due to backend requests limit)
    // if backendless limit of max simultaneous request exceeded, do not try again immediately as it will not resolve quickly.
    // instead, skip the next scheduled request
    @Override
    protected Object doInBackground(Object... params) {
        mActive=true;
        mFound=false;
        mConnectedToBackend=false;
        mUserMsgId = 0;
        mUpdateAvailable = false;

        if (mSkipNextUpdate) {
            mConnectedToBackend = true;
            mSkipNextUpdate = false;
            mSkippedCounter += 1;
            return null;
        }
        ShoppingListModel slBackend = null;
        try {
            // get by object id
            if (Common.mShoppingListModel.objectId != null && Common.mShoppingListModel.objectId.length() > 0)
            {
                slBackend = Backendless.Persistence.of(ShoppingListModel.class).findById(Common.mShoppingListModel.objectId);
                mOtherShoppingList = !Common.mShoppingListModel.objectId.equals(slBackend.objectId);
                mConnectedToBackend = true;
                mFound = true;
            }
            else if (Common.isConnected())
            {
                // quotes are doubled so the values cannot break out of the where clause
                String whereClause = "mEmail = '" + String.valueOf(Common.mShoppingListModel.mEmail).replace("'", "''")
                        + "' AND mPassword='" + String.valueOf(Common.mShoppingListModel.mPassword).replace("'", "''") + "'";
                DataQueryBuilder queryBuilder = DataQueryBuilder.create();
                queryBuilder.setWhereClause( whereClause );
                List<Map> results = Backendless.Persistence.of( "ShoppingListModel" ).find(queryBuilder);
                // anyway, we connected to backend
                mConnectedToBackend = true;

                if (results != null && results.size() > 0) {
                    if (results.size() == 1) {
                        slBackend = ShoppingListModel.fromMap(results.get(0));
                        mOtherShoppingList = !Common.mShoppingListModel.mEmail.equals(slBackend.mEmail) || !Common.mShoppingListModel.mPassword.equals(slBackend.mPassword);
                        mFound = true;
                    }
                }
            }

            // sync the shopping list
            if (mOtherShoppingList || slBackend == null) {
                // switch to the other shopping list, not our list
            } else if(mFound) {
                // double check we need an update
                if (Common.canApplyBackendUpdate() && Common.isConnected()) {

                    boolean save2Backend = Common.mShoppingListModel.syncBackendAndLocalLists(slBackend, BackendResponseHandler.BackendRequestType.GetShoppingList);

                    Common.mShoppingListModel.updateLocal();

                    if (save2Backend)
                        Backendless.Data.of("ShoppingListModel").save(Common.mShoppingListModel.toMap());
                    // application should update the screen according to changes (e.g., new items)
                    mUpdateAvailable=true;
                    mSkippedCounter = 0;
                }
            }
        }
        catch (BackendlessException e)
        {
            // any error other than an unresolved host means the backend was reached
            mConnectedToBackend = !e.getMessage().contains("Unable to resolve host");
            // check if exceeded requests limit
            try {
                JSONObject jObject = new JSONObject(e.getDetail());
                if (jObject.getInt("code") == BACKEND_ERROR_EXCEEDED_REQUESTS_LIMIT) {
                    // we will skip the next scheduled request
                    mSkipNextUpdate = true;
                    mSkippedCounter += 1;
                }
            } catch (Exception ex) {}
        }
        catch(Exception ex)
        {}

        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (!mOtherShoppingList) {
            if (mSkippedCounter > 0 && (mSkippedCounter%12) == 0)
                mUserMsgId = R.string.exceeded_requets_limit_toast_msg;

            Common.mBackendResponseHandler.requestResult(BackendResponseHandler.BackendRequestType.GetShoppingList, mConnectedToBackend, mUpdateAvailable, mFound, mUserMsgId);
        }
        else
            Common.mBackendResponseHandler.requestResult(BackendResponseHandler.BackendRequestType.OtherShoppingList);

        mActive=false;
    }
 }
