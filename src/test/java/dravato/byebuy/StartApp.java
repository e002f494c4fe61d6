/*
 * Drives one launch from start to finish and prints each step instead of asserting anything. First
 * it writes settings from system properties into the preferences and picks the backend address,
 * both before any activity exists. It then runs the splash until it finishes or shows a notice,
 * dismisses that notice, and launches the activity the splash started as the main screen. The
 * optional share step fills and submits the form, waits, and prints the latest alert and the list
 * again.
 */
package dravato.byebuy;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import dravato.ezshopping_il.R;
import stubs.BackendlessStub;

/**
 * Starts the app under Robolectric as a user would: SplashView, then the MainView that it opens,
 * and prints what the screens show. -Dapp_settings.KEY=VALUE puts saved settings in first;
 * -Dshare=EMAIL:PASSWORD then shares the list through the share form. The app talks to the
 * Backendless stand-in in stubs/, started here, or to the one at -Dbackendless.url.
 * README tells how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends Screen {
    /**
     * Prints the current list id; when connected it also prints the shared user count, followed by
     * each row of the list.
     */
    static void show(MainView main) {
        System.out.println("main screen: list " + Common.get_current_list_id()
                + (Common.isConnected() ? ", shared, " + Common.mShoppingListModel.mConnectedUsers + " user(s)" : ""));
        for (String row : rows(main))
            System.out.println("  " + row);
    }

    @Test
    public void start() throws Exception {
        SharedPreferences.Editor edit = prefs().edit();
        // Each property named app_settings.KEY is stored as a string under KEY, so
        // -Dapp_settings.show_splash_alert=0 stores show_splash_alert as "0".
        for (String key : System.getProperties().stringPropertyNames())
            if (key.startsWith("app_settings."))
                edit.putString(key.substring("app_settings.".length()), System.getProperty(key));
        // The commit must come before the splash is built, so that the splash reads these values.
        edit.commit();
        // Port 0 lets the system choose a free port, and url() reports that port. The local server
        // is created only when no URL is given, so the stop at the end never touches an outside
        // backend.
        BackendlessStub stub = System.getProperty("backendless.url") == null ? new BackendlessStub(0) : null;
        backendUrl = stub != null ? stub.url() : System.getProperty("backendless.url");
        System.out.println("backend: " + backendUrl);

        SplashView splash = Robolectric.buildActivity(SplashView.class).setup().get();
        System.out.println("splash: " + ((TextView) splash.findViewById(R.id.version_label)).getText());
        // Either condition ends the splash phase: the splash finishing on its own, or a dialog
        // waiting for an answer.
        waitFor("splash done", () -> splash.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog may already be closed, so only one that is still showing gets
        // answered.
        if (notice != null && notice.isShowing()) {
            System.out.println("notice: " + message(notice) + " -> " + text(R.string.understood_thanks));
            answer(AlertDialog.BUTTON_NEGATIVE);
        }
        // Starting main from the splash's own intent gives it the same extras the app passed.
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("opens: " + next.getComponent().getShortClassName());
        MainView main = startMain(next).get();
        show(main);

        String share = System.getProperty("share");
        // Text before the first colon is the email and the rest is the password, so the password
        // may contain colons. A value with no colon makes substring throw.
        if (share != null) {
            click(main, R.id.open_share_bt);
            ((EditText) main.findViewById(R.id.user_email)).setText(share.substring(0, share.indexOf(':')));
            ((EditText) main.findViewById(R.id.user_pswd)).setText(share.substring(share.indexOf(':') + 1));
            click(main, R.id.share_bt);
            System.out.println("share " + share + ", then a poll of the backend:");
            // The real-time pause gives background work time to reach the backend. idle() then
            // runs the screen updates that were queued meanwhile.
            Thread.sleep(6000);
            idle();
            AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
            if (answer != null && answer.isShowing())
                System.out.println("alert: " + message(answer));
            show(main);
        }
        if (stub != null)
            stub.stop();
    }
}
