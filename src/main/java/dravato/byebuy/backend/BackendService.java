/*
 * Starts the background task for a request type, letting only one task of each type run at a time
 * through that task class's static mActive flag. If the flag is set, it sleeps 200 ms and retries,
 * for at most five attempts. If no task could be started, it resumes backend updates itself,
 * except for GetShoppingList.
 */
package dravato.byebuy.backend;

import dravato.byebuy.Common;

public class BackendService {

    // request backend
    public static void request(BackendResponseHandler.BackendRequestType type)
    {
        boolean done=false;
        int attemptsLeft=5;

        while(!done && attemptsLeft>0)
        {
            // The counter drops before the switch, so the loop body runs at most five times, about
            // one second of waiting in all.
            attemptsLeft-=1;
            switch (type) {
                case GetShoppingList:
                    if(!GetShoppingList.mActive) {
                        // The flag is set here on the calling thread, before execute, so a second
                        // request made before the background thread starts still finds it set.
                        GetShoppingList.mActive = true;
                        new GetShoppingList().execute();
                        done = true;
                        break;
                    }
                    break;

                case UnshareShoppingList:
                    if(!UnshareShoppingList.mActive) {
                        UnshareShoppingList.mActive = true;
                        new UnshareShoppingList().execute();
                        done = true;
                    }
                    break;

                case ShareShoppingList:
                    if(!ShareShoppingList.mActive) {
                        ShareShoppingList.mActive = true;
                        new ShareShoppingList().execute();
                        done = true;
                    }
                    break;
            }
            // The thread sleeps only when the task could not be started. A type with no case, such
            // as OtherShoppingList, never sets done and waits through all five attempts.
            if (!done) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }
        // if all attempts to request backend failed, resume backend update
        if (!done && type != BackendResponseHandler.BackendRequestType.GetShoppingList) {
            // Share and unshare tasks resume backend updates in their onPostExecute. When neither
            // task ran, this call does the same job.
            Common.resumeBackendUpdate();
        }
    }
}
