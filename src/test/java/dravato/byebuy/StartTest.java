/*
 * Checks the start of the app under Robolectric: the splash's version label, its timed and
 * button-driven opening of the main screen, and the vendor link. It also checks the move of an old
 * single-list install's settings to list 1, the sorted item rows on the main screen, and the help
 * screen. Tests that build the splash first set show_splash_alert to "0", and each expects 2.8 as
 * the version shown or stored.
 */
package dravato.byebuy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import dravato.ezshopping_il.R;

/** The splash, the saved list on the main screen, and help. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends Screen {

    @Test
    public void splashShowsVersionAndOpensMainAfterOneSecondOnce() throws Exception {
        // With the alert setting at "0", the splash is expected to open the main screen by itself
        // after its delay, with no dialog in between.
        prefs().edit().putString("show_splash_alert", "0").commit();
        SplashView splash = Robolectric.buildActivity(SplashView.class).setup().get();
        assertEquals(text(R.string.version) + "  2.8", ((TextView) splash.findViewById(R.id.version_label)).getText().toString());
        // Nothing has started yet right after setup, which shows that the opening is delayed and
        // not immediate.
        assertNull(shadowOf(splash).getNextStartedActivity());

        waitFor("main opened", splash::isFinishing);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainView.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Once the timer has opened main, a press of start must not open it a second time.
        click(splash, R.id.start_bt);
        assertNull("opened twice", shadowOf(splash).getNextStartedActivity());
        // The splash records the current version in the preferences.
        assertEquals("2.8", prefs().getString("ezshopping_version", ""));
    }

    @Test
    public void startButtonOpensMainAndVendorButtonOpensSite() throws Exception {
        prefs().edit().putString("show_splash_alert", "0").commit();
        SplashView splash = Robolectric.buildActivity(SplashView.class).setup().get();
        click(splash, R.id.dravato_bt);
        Intent site = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://vendor-site.example", site.getDataString());

        click(splash, R.id.start_bt);
        assertEquals(MainView.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // Sleeping past the one-second delay and then idling lets the timer fire. The assertion
        // then requires that the earlier button press stopped the timer from opening main again.
        Thread.sleep(1200);
        idle();
        assertNull("opened twice", shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void firstRunMovesSingleListSettingsToListOne() {
        // These are the preferences of a 1.9 install that kept one list under keys without a
        // suffix.
        prefs().edit().putString("show_splash_alert", "0").putString("ezshopping_version", "1.9").putString("shoppinglist_items", "bread:1")
                .putString("items_hsitory", "bread@3").putString("shoppinglist_last_email", "a@b.c").commit();
        Robolectric.buildActivity(SplashView.class).setup();
        // The move sets list id 1 and copies each of the three keys to its _1 form.
        assertEquals("1", prefs().getString("shoppinglist_id", ""));
        assertEquals("bread:1", prefs().getString("shoppinglist_items_1", ""));
        assertEquals("bread@3", prefs().getString("items_hsitory_1", ""));
        assertEquals("a@b.c", prefs().getString("shoppinglist_last_email_1", ""));
        assertEquals("2.8", prefs().getString("ezshopping_version", ""));

        // a second start leaves list 1 as it is now
        prefs().edit().putString("shoppinglist_items_1", "milk:1").putString("ezshopping_version", "1.9").commit();
        // The version is back at 1.9, yet list 1 must keep milk:1. So the move must not overwrite
        // a list 1 that is already present.
        Robolectric.buildActivity(SplashView.class).setup();
        assertEquals("milk:1", prefs().getString("shoppinglist_items_1", ""));

        // an install that never stored its version moves its list too
        prefs().edit().clear().putString("show_splash_alert", "0").putString("shoppinglist_items", "tea:2").commit();
        Robolectric.buildActivity(SplashView.class).setup();
        assertEquals("tea:2", prefs().getString("shoppinglist_items_1", ""));
    }

    @Test
    public void mainShowsSavedListSortedWithCounts() {
        // Items are stored as name:count pairs separated by commas. Rows come out sorted by name
        // as "name xcount", so eggs x12 comes before milk x2.
        prefs().edit().putString("shoppinglist_items_1", "milk:2,eggs:12").commit();
        MainView main = startMain().get();
        assertEquals(Arrays.asList("eggs x12", "milk x2"), rows(main));
    }

    @Test
    public void helpOpensHelpScreenAndBackReturns() {
        MainView main = startMain().get();
        click(main, R.id.help_bt);
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(HelpView.class.getName(), help.getComponent().getClassName());

        // Building HelpView from the captured intent gives it whatever extras the main screen
        // sent.
        ActivityController<HelpView> hc = Robolectric.buildActivity(HelpView.class, help).setup();
        HelpView hv = hc.get();
        assertEquals(text(R.string.version) + "  2.8", ((TextView) hv.findViewById(R.id.help_version_label)).getText().toString());
        click(hv, R.id.dravato_help_bt);
        assertEquals("http://vendor-site.example", shadowOf(hv).getNextStartedActivity().getDataString());
        // Back is expected to finish the help screen, returning to main, and not to start a new
        // activity.
        click(hv, R.id.back2main_bt);
        assertTrue(hv.isFinishing());
    }
}
