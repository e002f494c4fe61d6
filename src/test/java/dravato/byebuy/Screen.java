package dravato.byebuy;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.backendless.Backendless;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import dravato.ezshopping_il.R;

/** What the tests share: fresh app state, starting the screens, and reading them back. */
public abstract class Screen {
    /** The Backendless address that MainView is pointed at after onCreate; null leaves the SDK's own. */
    static String backendUrl;

    /** The MainViews a test started; each is paused after the test, which stops its timers. */
    static List<ActivityController<MainView>> started = new ArrayList<>();

    @After
    public void pauseStarted() {
        for (ActivityController<MainView> c : started)
            if (!c.get().isDestroyed())
                c.pause();
        started.clear();
    }

    @Before
    public void freshApp() {
        Common.mShoppingListModel = null;
        Common.mHistory = new History();
        Common.mLastShopping = new LastShopping();
        ShadowAlertDialog.reset();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Activity.MODE_PRIVATE);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts MainView as SplashView or a list switch does, from the given intent. */
    static ActivityController<MainView> startMain(Intent intent) {
        ActivityController<MainView> c = Robolectric.buildActivity(MainView.class, intent).create();
        if (backendUrl != null)
            Backendless.setUrl(backendUrl);
        c.start().postCreate(null).resume().visible();
        started.add(c);
        idle();
        return c;
    }

    static ActivityController<MainView> startMain() {
        return startMain(new Intent(RuntimeEnvironment.getApplication(), MainView.class));
    }

    /** The rows the main list shows, as "name xcount". */
    static List<String> rows(Activity a) {
        return rows((ListView) a.findViewById(R.id.itemsList));
    }

    static List<String> rows(ListView list) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<String> res = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // every row layout starts with the item's name and its count spinner
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            res.add(((TextView) row.getChildAt(0)).getText() + " x" + ((Spinner) row.getChildAt(1)).getSelectedItem());
        }
        return res;
    }

    /** Waits up to 15 s, with the main thread idle, until done holds. */
    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(what, done.getAsBoolean());
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    static AlertDialog dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog", d);
        return d;
    }

    /** Presses one button of the latest dialog, as a user would. */
    static void answer(int which) {
        AlertDialog d = dialog();
        d.getButton(which).performClick();
        idle();
    }

    static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
