/*
 * Tests sharing a list through a BackendlessStub server created fresh for each test. Its address
 * is placed in Screen.backendUrl, so every MainView that startMain opens points the Backendless
 * SDK at it, and the stored records are read back with stub.records. A static initializer makes
 * any http host ending in .invalid fail to resolve, so pointing the SDK at OFFLINE behaves like a
 * device with no network. Requests and polls finish on their own time, so most checks wait in real
 * time with waitFor, usually until the progress bar is GONE.
 */
package dravato.byebuy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.backendless.Backendless;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import dravato.ezshopping_il.R;
import stubs.BackendlessStub;

/** Sharing a list through the Backendless stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest extends Screen {
    /**
     * Used with Backendless.setUrl, or as backendUrl, to cut the app off from the server mid-test.
     */
    static final String OFFLINE = "http://backend.invalid";
    static BackendlessStub stub;

    static {
        // The device without a network: a host under .invalid does not resolve, and the error
        // says so as Android's does. Every other address goes to the JDK's own http handler.
        try {
            // Reads the JDK's own http handler out of a URL through reflection, so it can still be
            // reached once a factory is installed.
            Field handler = URL.class.getDeclaredField("handler");
            handler.setAccessible(true);
            URLStreamHandler http = (URLStreamHandler) handler.get(new URL("http://localhost"));
            // A URL stream handler factory can be set only once per JVM, so this happens in the
            // static initializer. Returning null for other protocols leaves them on their default
            // handlers.
            URL.setURLStreamHandlerFactory(protocol -> !"http".equals(protocol) ? null : new URLStreamHandler() {
                protected URLConnection openConnection(URL u) throws IOException {
                    if (u.getHost().endsWith(".invalid"))
                        throw new UnknownHostException("Unable to resolve host \"" + u.getHost() + "\": No address associated with hostname");
                    // Passing the JDK handler explicitly keeps this URL off the factory, so
                    // opening it does not come back into this handler.
                    return new URL(null, u.toExternalForm(), http).openConnection();
                }
            });
        } catch (ReflectiveOperationException | IOException e) {
            // If the handler cannot be installed, class initialization fails and no test in the
            // class runs.
            throw new ExceptionInInitializerError(e);
        }
    }

    @Before
    public void freshServer() throws Exception {
        // Stops the previous test's server before a new one is created.
        if (stub != null)
            stub.stop();
        stub = new BackendlessStub(0);
        // Set before any MainView starts, because startMain applies backendUrl right after
        // onCreate.
        backendUrl = stub.url();
    }

    static List<Map<String, Object>> lists() {
        return stub.records("ShoppingListModel");
    }

    static void share(MainView main, String email, String password) throws InterruptedException {
        click(main, R.id.open_share_bt);
        assertEquals(View.VISIBLE, main.findViewById(R.id.share_form).getVisibility());
        ((EditText) main.findViewById(R.id.user_email)).setText(email);
        ((EditText) main.findViewById(R.id.user_pswd)).setText(password);
        click(main, R.id.share_bt);
        // The progress bar going GONE marks the share request as answered, whether it succeeded or
        // failed.
        waitFor("share answered", () -> main.findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }

    static int shareIcon(MainView main) {
        // Reads the resource id of the share button's current icon, which the tests use to tell
        // its sharing states apart.
        return shadowOf(((ImageButton) main.findViewById(R.id.open_share_bt)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void shareCreatesNewBackendList() throws Exception {
        prefs().edit().putString("shoppinglist_items_1", "milk:2,eggs:1").commit();
        MainView main = startMain().get();
        share(main, "a@b.c", "pw");
        assertEquals(1, lists().size());
        Map<String, Object> list = lists().get(0);
        assertEquals("a@b.c", list.get("mEmail"));
        assertEquals("milk:2,eggs:1", list.get("mItemsAsString"));
        // The record stores the list's items in the same name:count format as local storage, plus
        // its user count.
        assertEquals(1, list.get("mConnectedUsers"));
        assertTrue(Common.isConnected());
        // The icon alternates while shared, so the test waits until it shows the one-user icon
        // rather than checking once.
        waitFor("share icon blinks", () -> shareIcon(main) == R.drawable.share_connected_1_selector);
    }

    /** Switches a shared list: the switch waits for the next poll, with the progress bar showing. */
    static MainView switchShared(MainView main) throws InterruptedException {
        click(main, R.id.other_list_bt);
        // While shared, a list switch waits for the next poll before finishing, and shows the
        // progress bar until then.
        assertEquals(View.VISIBLE, main.findViewById(R.id.progressBar).getVisibility());
        assertFalse(main.isFinishing());
        waitFor("switched at the next poll", main::isFinishing);
        return startMain(shadowOf(main).getNextStartedActivity()).get();
    }

    static void disconnect(MainView main) throws InterruptedException {
        click(main, R.id.open_share_bt);
        // When already shared, the form hides the password field, and the share button asks to
        // disconnect instead.
        assertEquals(View.GONE, main.findViewById(R.id.user_pswd).getVisibility());
        click(main, R.id.share_bt);
        assertEquals(text(R.string.disconnect_q), message(dialog()));
        // NEGATIVE confirms the disconnect.
        answer(AlertDialog.BUTTON_NEGATIVE);
        waitFor("disconnected", () -> !Common.isConnected() && main.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(R.drawable.share_selector, shareIcon(main));
    }

    @Test
    public void joinExistingListAfterWrongPasswordThenDisconnect() throws Exception {
        prefs().edit().putString("shoppinglist_items_1", "milk:2").putString("shoppinglist_items_2", "tea:1").commit();
        MainView first = startMain().get();
        share(first, "a@b.c", "pw");
        MainView second = switchShared(first);
        assertEquals(Arrays.asList("tea x1"), rows(second));

        share(second, "a@b.c", "other");
        // A wrong password for an existing email is refused; no second record is created and the
        // list stays unshared.
        assertEquals(text(R.string.wrong_password_msg), message(dialog()));
        answer(AlertDialog.BUTTON_NEUTRAL);
        assertFalse(Common.isConnected());
        assertEquals(1, lists().size());
        click(second, R.id.open_share_bt);
        // The form keeps the email entered and shows the password field again for another try.
        assertEquals("a@b.c", ((EditText) second.findViewById(R.id.user_email)).getText().toString());
        assertEquals(View.VISIBLE, second.findViewById(R.id.user_pswd).getVisibility());
        click(second, R.id.back_bt);

        share(second, "a@b.c", "pw");
        // Joining merges the server's items with the local ones, so list 2 gains milk.
        assertEquals(Arrays.asList("milk x2", "tea x1"), rows(second));
        assertEquals(2, lists().get(0).get("mConnectedUsers"));
        // The merged string puts the joining list's own item first, then the server's, and the
        // user count rises to 2.
        assertEquals("tea:1,milk:2", lists().get(0).get("mItemsAsString"));
        waitFor("share icon blinks for more users", () -> shareIcon(second) == R.drawable.share_connected_2_selector);

        disconnect(second);
        assertEquals(1, lists().size());
        // Disconnecting one of two users keeps the record and lowers its count to 1.
        assertEquals(1, lists().get(0).get("mConnectedUsers"));
    }

    @Test
    public void joinFromStoredListWithBlankEntry() throws Exception {
        // List 1 is stored with a blank entry after its comma, and list 2 is made current so it is
        // shared first.
        prefs().edit().putString("shoppinglist_items_1", "milk:2, ").putString("shoppinglist_items_2", "tea:1")
                .putString("shoppinglist_id", "2").commit();
        MainView second = startMain().get();
        share(second, "a@b.c", "pw");
        MainView first = switchShared(second);
        share(first, "a@b.c", "pw");
        // The blank entry yields no row when list 1 joins the shared record.
        assertEquals(Arrays.asList("milk x2", "tea x1"), rows(first));
    }

    /** Another user of the list saves it with these items, through the SDK as the app does. */
    static void otherUserSaves(String items) {
        // Takes the single record from the server and saves it back with new items through the
        // SDK, which startMain has already pointed at the server.
        Map<String, Object> list = lists().get(0);
        list.put("mItemsAsString", items);
        Backendless.Data.of("ShoppingListModel").save(list);
    }

    @Test
    public void sharedListFollowsOtherUsersAndSendsOwnChanges() throws Exception {
        prefs().edit().putString("shoppinglist_items_1", "milk:2").commit();
        MainView main = startMain().get();
        share(main, "a@b.c", "pw");
        otherUserSaves("milk:2,bread:3");
        // Changes made by another user arrive by polling, so the test waits for the row.
        waitFor("other user's item shows", () -> rows(main).contains("bread x3"));

        click(main, R.id.addItemsBt);
        ListJobsTest.add(main, "jam", 1);
        click(main, R.id.doneAddBt);
        waitFor("own item reaches the server", () -> ((String) lists().get(0).get("mItemsAsString")).contains("jam:1"));
        ((ListAdapter.PlaceHolder) ListJobsTest.row(ListJobsTest.list(main, R.id.itemsList), "bread").getTag()).mDeleteBt.performClick();
        idle();
        // NEGATIVE confirms the delete, as in the local list tests.
        answer(AlertDialog.BUTTON_NEGATIVE);
        waitFor("own removal reaches the server", () -> !((String) lists().get(0).get("mItemsAsString")).contains("bread"));
        assertEquals(Arrays.asList("jam x1", "milk x2"), rows(main));

        otherUserSaves("tea:3,jam:1");
        // A server save that drops an item removes it locally as well, not just adds new ones.
        waitFor("item removed by the other user goes", () -> !rows(main).contains("milk x2"));
        assertEquals(Arrays.asList("jam x1", "tea x3"), rows(main));
        // Local storage takes the server's order, "jam:1,tea:3".
        assertEquals("jam:1,tea:3", prefs().getString("shoppinglist_items_1", ""));
    }

    @Test
    public void disconnectLastUserRemovesBackendListOnceReached() throws Exception {
        MainView main = startMain().get();
        share(main, "a@b.c", "pw");
        assertEquals(1, lists().size());
        click(main, R.id.open_share_bt);
        click(main, R.id.share_bt);
        // The SDK goes offline after the disconnect dialog opens but before it is confirmed, so
        // the unshare request itself fails.
        Backendless.setUrl(OFFLINE);
        answer(AlertDialog.BUTTON_NEGATIVE);
        waitFor("unshare answered", () -> main.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(text(R.string.no_connection_try_later), message(dialog()));
        answer(AlertDialog.BUTTON_NEUTRAL);
        // A failed disconnect leaves the list shared, with its local user count unchanged at 1.
        assertTrue(Common.isConnected());
        assertEquals(1, Common.mShoppingListModel.mConnectedUsers);

        Backendless.setUrl(backendUrl);
        disconnect(main);
        // Disconnecting the last user deletes the record from the server.
        assertEquals(0, lists().size());
        // The list's stored email becomes "", not removed, as the "-" default shows.
        assertEquals("", prefs().getString("shoppinglist_email_1", "-"));
        click(main, R.id.open_share_bt);
        assertEquals("a@b.c", ((EditText) main.findViewById(R.id.user_email)).getText().toString());
        // The form still shows the email and password last used, ready for sharing again.
        assertEquals("pw", ((EditText) main.findViewById(R.id.user_pswd)).getText().toString());
    }

    @Test
    public void shareFormAlertsAndInfo() throws Exception {
        MainView main = startMain().get();
        // A blank email and password are refused with an alert, and no record is created.
        share(main, " ", " ");
        assertEquals(text(R.string.enter_email_and_password), message(dialog()));
        answer(AlertDialog.BUTTON_NEGATIVE);
        click(main, R.id.email_info_bt);
        // The info button explains the email field in its own dialog.
        assertEquals(text(R.string.email_info), message(dialog()));
        assertEquals(0, lists().size());
    }

    @Test
    public void withoutConnectionShareAlertsAndSharedListShowsIt() throws Exception {
        prefs().edit().putString("shoppinglist_items_2", "tea:1").putString("shoppinglist_id", "2").commit();
        MainView main = startMain().get();
        share(main, "a@b.c", "pw");
        // Going offline while shared is noticed by polling, which raises a toast and changes the
        // share icon.
        Backendless.setUrl(OFFLINE);
        waitFor("no connection toast", () -> text(R.string.no_connection_toast_msg).equals(ShadowToast.getTextOfLatestToast()));
        waitFor("share icon shows no connection", () -> shareIcon(main) == R.drawable.no_conn_selector);
        // A lost connection must not be reported as having exceeded the request limit.
        assertFalse(ShadowToast.showedToast(text(R.string.exceeded_requets_limit_toast_msg)));
        // The list stays on screen when the connection is lost.
        assertEquals(Arrays.asList("tea x1"), rows(main));
        click(main, R.id.open_share_bt);
        // Without a connection the share form stays closed, and an alert explains why.
        assertEquals(View.GONE, main.findViewById(R.id.share_form).getVisibility());
        assertEquals(text(R.string.no_connection_try_later), message(dialog()));
        answer(AlertDialog.BUTTON_NEUTRAL);

        main.onBackPressed();
        answer(AlertDialog.BUTTON_NEGATIVE);
        // From here on every MainView started points the SDK at the offline address.
        backendUrl = OFFLINE;
        // The new MainView on list 2 still treats the list as shared, since the switch waits for a
        // poll before finishing.
        MainView other = switchShared(startMain().get());
        share(other, "d@e.f", "pw");
        assertEquals(text(R.string.no_connection_try_later), message(dialog()));
        // Sharing offline shows the no-connection alert and creates no new record.
        assertEquals(1, lists().size());
    }
}
