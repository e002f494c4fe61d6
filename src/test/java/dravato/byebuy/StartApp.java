package dravato.byebuy;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import dravato.ezshopping_il.R;

/**
 * Starts the app under Robolectric as a user would: SplashView, then the MainView that it opens,
 * and prints what the screens show. -Dapp_settings.KEY=VALUE puts saved settings in first.
 * README tells how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends Screen {
    @Test
    public void start() throws Exception {
        SharedPreferences.Editor edit = prefs().edit();
        for (String key : System.getProperties().stringPropertyNames())
            if (key.startsWith("app_settings."))
                edit.putString(key.substring("app_settings.".length()), System.getProperty(key));
        edit.commit();

        SplashView splash = Robolectric.buildActivity(SplashView.class).setup().get();
        System.out.println("splash: " + ((TextView) splash.findViewById(R.id.version_label)).getText());
        Thread.sleep(1100);
        idle();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        if (notice != null && notice.isShowing()) {
            System.out.println("notice: " + message(notice) + " -> " + text(R.string.understood_thanks));
            answer(AlertDialog.BUTTON_NEGATIVE);
        }
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("opens: " + next.getComponent().getShortClassName());

        MainView main = startMain(next).get();
        System.out.println("main screen: list " + Common.get_current_list_id());
        for (String row : rows(main))
            System.out.println("  " + row);
    }
}
