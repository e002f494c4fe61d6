/*
 * Robolectric tests that drive MainView and SplashView the way a user would, through clicks, typed
 * text, Enter keys and dialog buttons. They then check the rows on screen, the toasts and dialogs,
 * and what was written to the "app_settings" preferences. Each list keeps its items under
 * shoppinglist_items_<id> as comma-separated name:count pairs in stored order, where a new or
 * edited item goes last, while the screen shows rows sorted by name. History entries are stored as
 * name@count and last-shopping entries as name@timestamp. Most steps idle the main looper, because
 * the screens post their updates instead of applying them at once.
 */
package dravato.byebuy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import dravato.ezshopping_il.R;

/** The jobs on a list and the update notice, driven from the real screens. */
@RunWith(RobolectricTestRunner.class)
public class ListJobsTest extends Screen {
    /**
     * One day in milliseconds (86,400,000), used to age the timestamps of last-shopping entries.
     */
    static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * Fills the add form without submitting it. The tests rely on spinner position count - 1
     * showing count, so a count of 3 selects position 2 and the row later reads "x3".
     */
    static void type(MainView main, String name, int count) {
        ((EditText) main.findViewById(R.id.addValue)).setText(name);
        ((Spinner) main.findViewById(R.id.itemCount)).setSelection(count - 1);
    }

    /**
     * Also used by SharingTest to add items to a shared list.
     */
    static void add(MainView main, String name, int count) {
        type(main, name, count);
        click(main, R.id.addItemToListBt);
    }

    /** A row of the given list by its shown name: its view, whose tag holds the row's controls. */
    static View row(ListView list, String name) {
        // Matches on "name x" so that "tea" finds "tea x5" but not "green tea x1"; the index found
        // in the shown rows is the index of the list's child view.
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i).startsWith(name + " x"))
                return list.getChildAt(i);
        throw new AssertionError(name + " not in " + rows);
    }

    static ListView list(MainView main, int id) {
        return (ListView) main.findViewById(id);
    }

    /**
     * Typed names are trimmed and lowercased, so "  Milk " becomes "milk" in the toast, on screen
     * and in storage.
     */
    @Test
    public void addItemByHand() {
        ActivityController<MainView> c = startMain();
        MainView main = c.get();
        click(main, R.id.addItemsBt);
        assertEquals(View.VISIBLE, main.findViewById(R.id.addItemsSection).getVisibility());
        add(main, "  Milk ", 3);
        assertEquals(text(R.string.the_item) + " milk " + text(R.string.item_added_successfully), ShadowToast.getTextOfLatestToast());
        add(main, "bread", 1);
        click(main, R.id.doneAddBt);
        assertEquals(View.GONE, main.findViewById(R.id.addItemsSection).getVisibility());
        // Rows are sorted on screen, while the stored string keeps milk first because it was added
        // first.
        assertEquals(Arrays.asList("bread x1", "milk x3"), rows(main));
        assertEquals("milk:3,bread:1", prefs().getString("shoppinglist_items_1", ""));

        click(main, R.id.addItemsBt);
        add(main, "MILK", 1);
        // "MILK" matches the stored "milk" regardless of case, so the add is refused with a dialog
        // instead of changing the count.
        assertEquals("milk " + text(R.string.already_in_list), message(dialog()));
        answer(AlertDialog.BUTTON_POSITIVE);
        EditText field = main.findViewById(R.id.addValue);
        // Enter in the field submits like the add button; the result below shows eggs added and
        // milk still at 3.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        type(main, "eggs", 2);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        click(main, R.id.doneAddBt);
        assertEquals(Arrays.asList("bread x1", "eggs x2", "milk x3"), rows(main));
        click(main, R.id.addItemsBt);
        // A comma in a name would split it in the comma-separated storage; it comes back with the
        // comma turned into a space, giving "salt  pepper".
        add(main, "salt, pepper", 1);
        c.pause();
        // The paused controller is dropped from started so the @After step does not pause it a
        // second time.
        started.clear();
        assertEquals(Arrays.asList("bread x1", "eggs x2", "milk x3", "salt  pepper x1"), rows(startMain().get()));
    }

    @Test
    public void suggestionFromHistoryFillsField() {
        // A history entry for milk with count 2, used as the only candidate for the prefix "mi".
        prefs().edit().putString("items_hsitory_1", "milk@2").commit();
        MainView main = startMain().get();
        click(main, R.id.addItemsBt);
        ((EditText) main.findViewById(R.id.addValue)).setText("mi");
        TextView label = main.findViewById(R.id.itemSuggestion);
        assertEquals(View.VISIBLE, label.getVisibility());
        // The label text is asserted exactly, so any change to the suggestion string resource or
        // its format breaks this test.
        assertEquals("אולי milk ?", label.getText().toString());
        click(main, R.id.useSuggestedItemBt);
        assertEquals("milk", ((EditText) main.findViewById(R.id.addValue)).getText().toString());
        // The label is hidden with INVISIBLE rather than GONE, so it keeps its space in the
        // layout.
        assertEquals(View.INVISIBLE, label.getVisibility());
    }

    @Test
    public void suggestionIsMostFrequentPrefixMatchNotOnList() {
        // For "mi" the history candidates are milk (2), millet (5) and mint (9); mint is already
        // on the list, so millet wins over milk on its higher count.
        prefs().edit().putString("items_hsitory_1", "milk@2,millet@5,mint@9").putString("shoppinglist_items_1", "mint:1").commit();
        MainView main = startMain().get();
        click(main, R.id.addItemsBt);
        ((EditText) main.findViewById(R.id.addValue)).setText("mi");
        // The suggested name is kept in the use-suggestion button's tag, which is what the click
        // copies into the field.
        assertEquals("millet", main.findViewById(R.id.useSuggestedItemBt).getTag());
        ((EditText) main.findViewById(R.id.addValue)).setText("mil");
        assertEquals("millet", main.findViewById(R.id.useSuggestedItemBt).getTag());
        ((EditText) main.findViewById(R.id.addValue)).setText("milk");
        // Typing the full name "milk" hides the suggestion even though millet no longer matches
        // and milk itself does.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.itemSuggestion).getVisibility());
        ((EditText) main.findViewById(R.id.addValue)).setText("xyz");
        assertEquals(View.INVISIBLE, main.findViewById(R.id.itemSuggestion).getVisibility());
    }

    @Test
    public void editItemRenamesAndRefusesListedName() {
        prefs().edit().putString("shoppinglist_items_1", "milk:1,eggs:2").commit();
        MainView main = startMain().get();
        ((ListAdapter.PlaceHolder) row(list(main, R.id.itemsList), "milk").getTag()).mName.performClick();
        idle();
        assertEquals("milk", ((EditText) main.findViewById(R.id.addValue)).getText().toString());
        assertEquals(text(R.string.never_mind), ((Button) main.findViewById(R.id.doneAddBt)).getText().toString());
        add(main, "oat milk", 2);
        assertEquals(View.GONE, main.findViewById(R.id.addItemsSection).getVisibility());
        assertEquals(Arrays.asList("eggs x2", "oat milk x2"), rows(main));
        // The renamed item replaces the old one and moves to the end of the stored order.
        assertEquals("eggs:2,oat milk:2", prefs().getString("shoppinglist_items_1", ""));

        ((ListAdapter.PlaceHolder) row(list(main, R.id.itemsList), "oat milk").getTag()).mEditBt.performClick();
        idle();
        add(main, "eggs", 1);
        // Renaming to a name already on the list is refused the same way as adding a duplicate.
        assertEquals("eggs " + text(R.string.already_in_list), message(dialog()));
        answer(AlertDialog.BUTTON_POSITIVE);
        // After a refused rename, done closes the form and leaves both items as they were.
        click(main, R.id.doneAddBt);
        assertEquals(View.GONE, main.findViewById(R.id.addItemsSection).getVisibility());
        assertEquals(Arrays.asList("eggs x2", "oat milk x2"), rows(main));

        // the same name in other letters only changes the count
        ((ListAdapter.PlaceHolder) row(list(main, R.id.itemsList), "eggs").getTag()).mName.performClick();
        idle();
        add(main, "EGGS", 6);
        assertEquals(Arrays.asList("eggs x6", "oat milk x2"), rows(main));
        // A case-only rename of the same item only updates its count, and the edit still moves the
        // item to the end of the stored string.
        assertEquals("oat milk:2,eggs:6", prefs().getString("shoppinglist_items_1", ""));
    }

    @Test
    public void rowSpinnerSavesCountOfThatItemOnly() {
        // "green tea" ends with "tea", so this catches a count change being applied to an item
        // matched by suffix or substring instead of by its exact name.
        prefs().edit().putString("shoppinglist_items_1", "green tea:1,tea:1").commit();
        MainView main = startMain().get();
        ((ListAdapter.PlaceHolder) row(list(main, R.id.itemsList), "tea").getTag()).mCountSpinner.setSelection(4);
        // rows idles for 100 ms, giving the spinner's selection callback time to run before the
        // posted work is flushed.
        rows(main);
        idle();
        assertEquals("green tea:1,tea:5", prefs().getString("shoppinglist_items_1", ""));
        assertEquals(Arrays.asList("green tea x1", "tea x5"), rows(main));
    }

    @Test
    public void deleteItemGoesToLastShoppingAndClearEmptiesList() {
        prefs().edit().putString("shoppinglist_items_1", "milk:1,eggs:2,tea:1").commit();
        ActivityController<MainView> c = startMain();
        MainView main = c.get();
        ((ListAdapter.PlaceHolder) row(list(main, R.id.itemsList), "milk").getTag()).mDeleteBt.performClick();
        idle();
        // In the delete dialog POSITIVE keeps the item, so the rows are unchanged; NEGATIVE
        // confirms, as the next step shows.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("eggs x2", "milk x1", "tea x1"), rows(main));
        ((ListAdapter.PlaceHolder) row(list(main, R.id.itemsList), "milk").getTag()).mDeleteBt.performClick();
        idle();
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("eggs x2", "tea x1"), rows(main));
        assertEquals("eggs:2,tea:1", prefs().getString("shoppinglist_items_1", ""));

        click(main, R.id.clear_list_bt);
        assertEquals(text(R.string.delete_all_q), message(dialog()));
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Collections.emptyList(), rows(main));
        // The "-" default tells an empty stored string apart from a missing key: clearing stores
        // "".
        assertEquals("", prefs().getString("shoppinglist_items_1", "-"));
        assertFalse(main.findViewById(R.id.clear_list_bt).isEnabled());

        c.pause();
        started.clear();
        main = startMain().get();
        click(main, R.id.addItemsBt);
        click(main, R.id.addFromLastShopping);
        // Only milk, removed with the row delete button, shows in last shopping; eggs and tea,
        // removed by clearing, do not.
        assertEquals(Arrays.asList("milk x1"), rows(list(main, R.id.lastShoppingItemsList)));
    }

    @Test
    public void addFromHistoryAndDeleteHistoryEntry() {
        prefs().edit().putString("shoppinglist_items_1", "milk:1").putString("items_hsitory_1", "milk@3,bread@1,jam@1").commit();
        MainView main = startMain().get();
        click(main, R.id.addItemsBt);
        click(main, R.id.addFromList);
        ListView history = list(main, R.id.historyItemsList);
        // The history view leaves out items already on the list, so milk is missing from it.
        assertTrue(rows(history).contains("bread x1"));
        assertTrue(rows(history).contains("jam x1"));
        assertFalse(rows(history).contains("milk x1"));

        HistoryListAdapter.PlaceHolder bread = (HistoryListAdapter.PlaceHolder) row(history, "bread").getTag();
        // Position 2 gives bread a count of 3, which is the count it reaches the list with.
        bread.mCountSpinner.setSelection(2);
        rows(history);
        idle();
        bread.mAddBt.performClick();
        idle();
        // Adding a history item to the list removes it from the history view.
        assertFalse(rows(history).contains("bread x1"));

        ((HistoryListAdapter.PlaceHolder) row(history, "jam").getTag()).mDeleteBt.performClick();
        idle();
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(rows(history).contains("jam x1"));
        // Confirming a history delete removes the entry from stored history too, so it is no
        // longer suggested.
        assertFalse(prefs().getString("items_hsitory_1", "").contains("jam@"));

        click(main, R.id.doneAddBt);
        assertEquals(Arrays.asList("bread x3", "milk x1"), rows(main));
        assertEquals("milk:1,bread:3", prefs().getString("shoppinglist_items_1", ""));
        click(main, R.id.addItemsBt);
        ((EditText) main.findViewById(R.id.addValue)).setText("ja");
        assertEquals("deleted history entry suggested", View.INVISIBLE, main.findViewById(R.id.itemSuggestion).getVisibility());
    }

    @Test
    public void addFromLastShoppingDropsOldEntries() {
        long now = new Date().getTime();
        // Entries are one, two and fifteen days old; only the fifteen-day entry is past the age
        // limit.
        prefs().edit().putString("items_last_shopping_1", "bread@" + (now - DAY) + ",jam@" + (now - 2 * DAY) + ",old@" + (now - 15 * DAY)).commit();
        MainView main = startMain().get();
        // Old entries are pruned from storage when MainView starts, before the last-shopping view
        // is ever opened, leaving 2 of the 3.
        assertEquals(2, prefs().getString("items_last_shopping_1", "").split(",").length);
        click(main, R.id.addItemsBt);
        click(main, R.id.addFromLastShopping);
        ListView last = list(main, R.id.lastShoppingItemsList);
        assertEquals(Arrays.asList("bread x1", "jam x1"), rows(last));

        LastShoppingListAdapter.PlaceHolder bread = (LastShoppingListAdapter.PlaceHolder) row(last, "bread").getTag();
        // Position 1 stands for count 2.
        bread.mCountSpinner.setSelection(1);
        rows(last);
        idle();
        bread.mAddBt.performClick();
        idle();
        ((LastShoppingListAdapter.PlaceHolder) row(last, "jam").getTag()).mDeleteBt.performClick();
        idle();
        answer(AlertDialog.BUTTON_NEGATIVE);
        // Both entries are gone from the view: bread by being added to the list and jam by being
        // deleted.
        assertEquals(Collections.emptyList(), rows(last));
        assertFalse(prefs().getString("items_last_shopping_1", "").contains("jam@"));
        click(main, R.id.doneAddBt);
        assertEquals(Arrays.asList("bread x2"), rows(main));
    }

    static int background(MainView main) {
        // Resolves the resource id the background drawable was created from, so backgrounds can be
        // compared by id.
        return shadowOf(main.findViewById(R.id.bg_layout).getBackground()).getCreatedFromResId();
    }

    @Test
    public void switchListsAndPinBackground() {
        prefs().edit().putString("shoppinglist_items_1", "milk:1").putString("shoppinglist_items_2", "tea:4")
                .putString("items_hsitory_1", "bread@2").commit();
        MainView main = startMain().get();
        // Each list has its own background resource, named here by list 1 with its first
        // background.
        assertEquals(R.drawable.background_1_1, background(main));
        click(main, R.id.pin_bt);
        assertEquals(R.drawable.background_2_1, background(main));
        // Pinning moves list 1 to its next background and stores the new index under a key for
        // that list.
        assertEquals("1", prefs().getString("shoppinglist_background_index_1", ""));

        click(main, R.id.other_list_bt);
        // Switching lists finishes this MainView and starts a new one, which the test starts by
        // hand from the recorded intent.
        assertTrue(main.isFinishing());
        MainView second = startMain(shadowOf(main).getNextStartedActivity()).get();
        assertEquals("2", prefs().getString("shoppinglist_id", ""));
        assertEquals(Arrays.asList("tea x4"), rows(second));
        assertEquals(R.drawable.background_1_2, background(second));
        click(second, R.id.addItemsBt);
        click(second, R.id.addFromList);
        // History is kept per list, so list 1's history entry for bread must not appear while list
        // 2 is current.
        assertFalse("list 1's history shows in list 2", rows(list(second, R.id.historyItemsList)).contains("bread x1"));
        click(second, R.id.doneAddBt);

        click(second, R.id.other_list_bt);
        MainView first = startMain(shadowOf(second).getNextStartedActivity()).get();
        assertEquals(Arrays.asList("milk x1"), rows(first));
        // Back on list 1, the pinned background is read back from storage, not reset.
        assertEquals(R.drawable.background_2_1, background(first));
    }

    @Test
    public void backClosesShareFormThenAddSectionThenAsksToExit() {
        MainView main = startMain().get();
        click(main, R.id.open_share_bt);
        assertEquals(View.VISIBLE, main.findViewById(R.id.share_form).getVisibility());
        // Back closes the innermost open part first: the share form, then the add section, and
        // only then asks to exit.
        main.onBackPressed();
        assertEquals(View.GONE, main.findViewById(R.id.share_form).getVisibility());
        click(main, R.id.addItemsBt);
        main.onBackPressed();
        assertEquals(View.GONE, main.findViewById(R.id.addItemsSection).getVisibility());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        idle();
        assertEquals(text(R.string.exit_q), message(dialog()));
        // In the exit dialog NEGATIVE confirms and finishes the activity.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void reminderComesWhileNotSharedThenOffersToStop() throws Exception {
        ActivityController<MainView> c = startMain();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The reminder comes from a timer, so the test waits in real time, up to 15 s, rather than
        // idling once.
        waitFor("reminder", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog first = dialog();
        assertEquals(text(R.string.disconnected_alert_msg), message(first));
        // The first reminder hides its positive button, so it cannot yet be used to stop the
        // reminders.
        assertEquals(View.GONE, first.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        answer(AlertDialog.BUTTON_NEUTRAL);

        c.pause().resume();
        // Clearing the recorded dialogs makes getLatestAlertDialog return null until a new
        // reminder appears.
        ShadowAlertDialog.reset();
        waitFor("later reminder", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog later = dialog();
        // A later reminder shows the positive button, labelled to stop the reminders.
        assertEquals(text(R.string.disconnected_alert_cancel_bt), later.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        // stopped reminders come again after the next resume
        answer(AlertDialog.BUTTON_POSITIVE);
        c.pause().resume();
        ShadowAlertDialog.reset();
        waitFor("reminder after stopping them and resuming", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    @Test
    public void updateNoticeShowsUntilUnderstood() throws Exception {
        // The notice reappears after a POSITIVE answer but not after a NEGATIVE one: the loop's
        // second round still gets the dialog, while the run after it does not.
        for (int answer : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            SplashView splash = Robolectric.buildActivity(SplashView.class).setup().get();
            click(splash, R.id.start_bt);
            assertEquals(text(R.string.alert_update_version), message(dialog()));
            // MainView only starts once the notice is answered.
            assertNull(shadowOf(splash).getNextStartedActivity());
            answer(answer);
            assertEquals(MainView.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
            ShadowAlertDialog.reset();
        }
        SplashView splash = Robolectric.buildActivity(SplashView.class).setup().get();
        click(splash, R.id.start_bt);
        // With the notice already understood, start goes straight to MainView with no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull(shadowOf(splash).getNextStartedActivity());
    }
}
