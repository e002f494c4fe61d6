/*
 * Runs the main shopping-list screen: onCreate wires the buttons, fields and lists, and each
 * onResume reloads the current list's saved text into mItemsList. Adding and editing share one
 * panel, where the EditText tag marks an add (null) or an edit (row index), and spinner position p
 * stands for count p+1. Each change goes to Common.mShoppingListModel and is saved, with
 * Common.mUserUpdate raised around the writes. Sharing replies arrive in requestResult, which
 * merges the backend list and starts timers for polling and share-icon blinking. A third timer
 * warns about lost connection, and all three stop on pause or list switch.
 */
package dravato.byebuy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.backendless.Backendless;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import dravato.byebuy.backend.BackendResponseHandler;
import dravato.byebuy.backend.BackendService;
import dravato.byebuy.backend.ShoppingListModel;
import dravato.ezshopping_il.R;

/**
 * Acts as the UserInput callback target for every row it creates (each ListItemInfo,
 * HistoryListItemInfo and LastShoppingListItemInfo gets mUserInput = this) and as the
 * BackendResponseHandler registered in onResume, so row actions and backend replies both land in
 * this activity.
 */
public class MainView extends Activity implements UserInput, BackendResponseHandler {
			//APP_ID in the Backendless console
    private final String YOUR_APP_ID = "BACKENDLESS_APP_ID";

                //Android key in the Backendless console
    private final String YOUR_ANDROID_KEY = "BACKENDLESS_ANDROID_KEY";

    /**
     * Rows of the shopping list on screen; mItemsAdapter is built over this same ArrayList, so it
     * must be changed in place and never replaced, or the adapter would keep showing the old list.
     */
    private ArrayList<ListItemInfo> mItemsList = new ArrayList<ListItemInfo>();
    private ListAdapter mItemsAdapter;

    /**
     * Items that can be re-added from history; rebuilt by refreshHistoryList to hold only names
     * not already in mItemsList.
     */
    private ArrayList<HistoryListItemInfo> mHistoryItemsList = new ArrayList<HistoryListItemInfo>();
    private HistoryListAdapter mHistoryItemsAdapter;

    /**
     * Items that can be re-added from the last shopping run; rebuilt by refreshLastShoppingList
     * with the same exclusion rule as the history list.
     */
    private ArrayList<LastShoppingListItemInfo> mLastShoppingItemsList = new ArrayList<LastShoppingListItemInfo>();
    private LastShoppingListAdapter mLastShoppingItemsAdapter;

    /**
     * Backing list for the suggestion spinner adapter created in onCreate.
     */
    private ArrayList<SuggestedItemInfo> mSuggestedItemsList = new ArrayList<SuggestedItemInfo>();
    private SuggestedSpinnerAdapter mSuggestedItemsAdapter;

    private boolean mAcceptingSuggestion;

    EditText mAddValue;
    Button mAddDummy;
    Button mAddBt;
    Button mDoneAddBt;
    Spinner mCountSpinner;
    ListView mItemsListCtrl;

    ListView mHistoryItemsListCtrl;

    ListView mLastShoppingItemsListCtrl;

    Spinner mSuggestedItemsSpinnerCtrl;
    ImageButton mSuggestedItemBt;
    Button mCleanItemNameBt;
    ImageButton mHelpBt;
    ImageButton mExitBt;
    ImageButton mOtherListBt;
    Button mOpenAddItemsBt;
    ImageButton mClearListBt;

    TextView mSuggestedItemLabel;

    ProgressBar mProgressBar;

    /**
     * Two-frame icon sequences for the blinking share button, indexed by mConnectShareImage (0 or
     * 1): the multi-user pair switches between two connected images, the single-user pair between
     * a connected image and the plain share image.
     */
    private int[] mMultiConnectedImageResource = {R.drawable.share_connected_1_selector,
                                                  R.drawable.share_connected_2_selector};
    private int[] mSingleConnectedImageResource = {R.drawable.share_connected_1_selector,
                                                   R.drawable.share_selector};


    /**
     * Countdown of failed GetShoppingList replies before the no-connection toast shows again; it
     * starts at 0, so the first failure drops it to -1, shows the toast and resets it to 5, after
     * which every fifth failure shows it; a success sets it back to 0.
     */
    private int mConnectTriesCount;

    ImageButton mOpenShareBt;
    Button mShareListBt;
    /**
     * True from onResume until the first GetShoppingList reply, so a failed first reply after
     * resuming redraws the list from local data.
     */
    private boolean mJustResumed;

    /**
     * One-second timer that blinks the share icon; null when not running, which is how
     * showConnectedButtonBackgroundTimer avoids starting a second one.
     */
    private Timer mSharedBackgroundTimer;
    /**
     * Current blink frame, flipped between 0 and 1 by 1 - value on each tick.
     */
    private int mConnectShareImage;
    /**
     * Frame pair chosen by requestResult from the number of connected users; stays null until a
     * merge or share reply sets it, in which case the blink shows the plain share image.
     */
    private int[] mConnectImageResource;
    /**
     * Connection flag taken from the first element of each backend reply; false when a reply
     * carries no data.
     */
    private boolean mConnectedToBackend;
    /**
     * Set by the other-list button while connected; the polling timer sees it on its next tick,
     * stops itself and performs the switch on the UI thread.
     */
    private boolean mSwitchShoppingLists;
    /**
     * Five-second polling timer that requests GetShoppingList; null when stopped.
     */
    private Timer mUpdateFromBackendTimer;

    EditText mEmailValue;
    TextView mEmailLabel;

    EditText mPasswordValue;
    TextView mPasswordLabel;

    Button mCloseShareFormBt;

    Button mAddFromList;
    Button mAddFromLastShopping;
    Button mAddManually;
    TextView mAddLabel;

    /**
     * Four backgrounds laid out as two per style: the index is bgIdx * 2 + (listId - 1), so style
     * 1 with list 2 gives 1 * 2 + 1 = 3, the last entry.
     */
    private int[] mBackground = {R.drawable.background_1_1,R.drawable.background_1_2,
                                 R.drawable.background_2_1,R.drawable.background_2_2};
    /**
     * Header background per style, indexed by the same bgIdx as mBackground.
     */
    private int[] mActionBackground = {R.drawable.gradient_3, R.drawable.gradient_5};
    /**
     * Image for the other-list button, indexed directly by the current list id; entry 0 holds no
     * drawable, so ids 1 and 2 pick the two images.
     */
    private int[] mOtherListButtonImage = {0,R.drawable.list_2_selector,R.drawable.list_1_selector};

    /**
     * Add-item label text colour per style index, so white and black follow the two header
     * backgrounds.
     */
    private int[] mAddItemLabelColor = {Color.WHITE,Color.BLACK};

    /**
     * Time the disconnected alert was last dismissed or the connection last seen lost; the alert
     * waits mAlertMessageInterval past this before showing.
     */
    private long mLastDisconnectedAlertTime = 0;
    /**
     * The first disconnected alert offers only an acknowledge button; later ones also offer a
     * button that stops the alert timer.
     */
    private boolean mFirstAlert = true;
    /**
     * Keeps the alert timer from stacking a second dialog while one is still open.
     */
    private boolean mAlertMessageIsVisible;
    /**
     * Wait between disconnected alerts: 5000 ms after init, raised to 60000 ms once an alert has
     * been shown.
     */
    private long mAlertMessageInterval;
    private Timer mAlertTimer;

    /**
     * Which source panel the add-items section shows; Hide is used when editing, where only the
     * manual field is offered and the option bar is hidden.
     */
    private enum AddItemsOption{
        Hide,
        Manually,
        FromList,
        FromLastShopping
    }

    /**
     * Builds the whole view tree and its listeners once; list data, adapters on the ListViews and
     * timers are set up later in onResume through init, so nothing here reads the shopping list
     * model.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Common keeps this activity so other code, including the count spinner adapter a few
        // lines below, can use it as a Context.
        Common.mMainActivity=this;
        Common.mUserUpdate = true;

        // Window features must be requested before setContentView, which is why the title and
        // fullscreen flags are set first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);      
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        setContentView(UIHelper.getLayout("main"));

        //CONNECT TO BACKENDLESS WITH YOUR APP_ID AND ANDROID KEY
        Backendless.initApp(this, YOUR_APP_ID, YOUR_ANDROID_KEY);

        // The suggestion spinner is bound here to mSuggestedItemsList, which nothing in this class
        // fills.
        mSuggestedItemsSpinnerCtrl = (Spinner)findViewById(R.id.suggestedItemsList);
        mSuggestedItemsAdapter = new SuggestedSpinnerAdapter(this,R.id.suggestedSpinnerItem,mSuggestedItemsList,getResources());
        mSuggestedItemsSpinnerCtrl.setAdapter(mSuggestedItemsAdapter);

        mProgressBar = (ProgressBar)findViewById(R.id.progressBar);
        // Brought to the front so it shows over the list while a backend request is pending;
        // hidden until a request starts.
        mProgressBar.bringToFront();
        mProgressBar.setVisibility(View.GONE);

        mHelpBt = (ImageButton)findViewById(R.id.help_bt);
        mHelpBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(MainView.this,HelpView.class);
                MainView.this.startActivity(myIntent);
            }
        });

        mExitBt = (ImageButton)findViewById(R.id.exit_bt);
        mExitBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mOtherListBt = (ImageButton)findViewById(R.id.other_list_bt);
        // When connected the switch is deferred: the flag and spinner wait for the polling timer,
        // which calls switchShoppingLists between requests; offline the switch happens at once.
        mOtherListBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isConnected()){
                    mSwitchShoppingLists = true;
                    mProgressBar.setVisibility(View.VISIBLE);
                    mProgressBar.invalidate();
                } else {
                    switchShoppingLists();
                }
            }
        });

        mSuggestedItemLabel = (TextView)findViewById(R.id.itemSuggestion);
        mSuggestedItemBt = (ImageButton)findViewById(R.id.useSuggestedItemBt);
        // The button's tag holds the suggestion set by the add field's text watcher; using it
        // copies the text into the field, which fires the watcher again and hides the hint since
        // the text now matches.
        mSuggestedItemBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String suggestedItem = mSuggestedItemBt.getTag().toString();
                if(suggestedItem.length() > 0){
                    mSuggestedItemLabel.setVisibility(View.INVISIBLE);
                    mSuggestedItemBt.setVisibility(View.INVISIBLE);
                    mAddValue.setText(suggestedItem);
                    mAddValue.requestFocusFromTouch();
                }
            }
        });

        // Opens the add panel in add mode; -1 tells openAddOrEditItem there is no row being
        // edited.
        mOpenAddItemsBt = (Button)findViewById(R.id.addItemsBt);
        mOpenAddItemsBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCleanItemNameBt.setEnabled(false);
                openAddOrEditItem(-1);
            }
        });

        mDoneAddBt = (Button)findViewById(R.id.doneAddBt);
        mDoneAddBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doneAddOrEditItem();
            }
        });

        // Count spinner entries come from a string array; position 0 stands for a count of 1.
        mCountSpinner = (Spinner) findViewById(R.id.itemCount);
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(Common.mMainActivity,R.layout.spinner_item,Common.mMainActivity.getResources().getStringArray(R.array.spinnerItems));
        adapter.setDropDownViewResource(R.layout.spinner_item);
        mCountSpinner.setAdapter(adapter);

        // Reaches the spinner's private popup field by reflection to cap the drop-down height; any
        // failure, such as a different popup type, is swallowed and the default height stays.
        try {
            Field popup = Spinner.class.getDeclaredField("mPopup");
            popup.setAccessible(true);

            // Get private mPopup member variable and try cast to ListPopupWindow
            ListPopupWindow popupWindow = (ListPopupWindow) popup.get(mCountSpinner);

            // Set popupWindow height to 300px
            popupWindow.setHeight(300);
        }
        catch (Exception e) {
            // silently fail...
        }

        mClearListBt  = (ImageButton)findViewById(R.id.clear_list_bt);
        mClearListBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearItemsInList();
            }
        });

        // Cycles the background style through Common.switchBackground and repaints the screen
        // background, the add header and the label colour with the returned index, using the same
        // lookup as onResume.
        ImageButton pinBt = (ImageButton)findViewById(R.id.pin_bt);
        pinBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentList = Integer.parseInt(Common.get_current_list_id());
                int bgIdx = Common.switchBackground();
                findViewById(R.id.bg_layout).setBackgroundResource(mBackground [bgIdx * 2 + (currentList - 1)]);
                findViewById(R.id.addItemsTop).setBackgroundResource(mActionBackground[bgIdx]);
                TextView addTxt = (TextView)findViewById(R.id.addItemLabel);
                addTxt.setTextColor(mAddItemLabelColor[bgIdx]);

            }
        });

        mEmailValue = (EditText) findViewById(R.id.user_email);
        mEmailLabel = (TextView) findViewById(R.id.user_email_label);

        mPasswordValue = (EditText) findViewById(R.id.user_pswd);
        mPasswordLabel = (TextView) findViewById(R.id.user_pswd_label);

        // Shows an explanation of the email used for sharing; the dialog's single button only
        // closes it.
        ImageButton emailInfoBt = (ImageButton)findViewById(R.id.email_info_bt);
        emailInfoBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog alertDialog = new AlertDialog.Builder(MainView.this).create();
                alertDialog.setTitle(getResources().getString(R.string.share_list_title));
                alertDialog.setMessage(getResources().getString(R.string.email_info));

                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.sababa), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        return;
                    } });

                alertDialog.show();
            }
        });

        // Opens the share form unless the model reports connected while the last backend reply
        // failed, in which case it only shows a try-later dialog.
        mOpenShareBt = (ImageButton)findViewById(R.id.open_share_bt);
        mOpenShareBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isConnected() && !mConnectedToBackend){
                    AlertDialog alertDialog = new AlertDialog.Builder(MainView.this).create();
                    alertDialog.setTitle(getResources().getString(R.string.no_connection_title));
                    alertDialog.setMessage(getResources().getString(R.string.no_connection_try_later));
                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            return;
                        } });

                    alertDialog.show();
                    return;
                }

                // Hides the list, add form and toolbar and disables the other top buttons so only
                // the share form can be used; every path that closes the form undoes exactly these
                // steps.
                findViewById(R.id.share_form).setVisibility(View.VISIBLE);
                mHelpBt.setEnabled(false);
                mExitBt.setEnabled(false);
                mOtherListBt.setEnabled(false);
                mOpenShareBt.setEnabled(false);
                mClearListBt.setEnabled(false);
                mItemsListCtrl.setVisibility(View.INVISIBLE);
                findViewById(R.id.addItemsForm).setVisibility(View.INVISIBLE);
                findViewById(R.id.toolbar_section).setVisibility(View.INVISIBLE);

                // When already connected the form becomes a disconnect form: email is shown
                // read-only, password and info button are hidden, and the main button reads
                // disconnect.
                boolean isConnected = Common.isConnected();
                mEmailValue.setText(Common.getLastEmail());
                int visibility = isConnected ? View.GONE : View.VISIBLE;

                mEmailValue.setEnabled(!isConnected);
                mEmailLabel.setEnabled(!isConnected);
                mPasswordValue.setText(Common.getLastPassword());
                mPasswordValue.setEnabled(!isConnected);
                mPasswordValue.setVisibility(visibility);
                mPasswordLabel.setEnabled(!isConnected);
                mPasswordLabel.setVisibility(visibility);
                findViewById(R.id.email_info_bt).setVisibility(visibility);

                mShareListBt.setText(isConnected ? R.string.disconnect_list_bt : R.string.connect_share_bt);
                // The button starts enabled only when stored credentials exist; after that the two
                // text watchers below re-evaluate it on each edit.
                mShareListBt.setEnabled(Common.hasCredentials());

                if (!isConnected) {
                    mEmailValue.requestFocus();
                    // The keyboard is opened only for login entry; a connected user has nothing to
                    // type.
                    openKeyboard();
                }
            }
        });

        // Enables the share button only while both email and password fields are non-empty;
        // mShareListBt is read only on a text change, by which time it has been assigned below.
        mEmailValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mShareListBt.setEnabled(mEmailValue.getText().toString().length() > 0 &&
                                        mPasswordValue.getText().toString().length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Same rule as the email watcher, so editing either field keeps the button state right.
        mPasswordValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mShareListBt.setEnabled(mEmailValue.getText().toString().length() > 0 &&
                        mPasswordValue.getText().toString().length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mShareListBt = (Button)findViewById(R.id.share_bt);

        // Three outcomes: if connected, ask before disconnecting; if both fields are filled, start
        // sharing; otherwise ask for both fields. Values are trimmed first, so a field holding
        // only spaces counts as empty.
        mShareListBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = mEmailValue.getText().toString().trim();
                String password = mPasswordValue.getText().toString().trim();
                closeKeyboard();

                if (Common.isConnected()) {
                    AlertDialog alertDialog = new AlertDialog.Builder(MainView.this).create();
                    alertDialog.setTitle(getResources().getString(R.string.disconnect_title));
                    alertDialog.setMessage(getResources().getString(R.string.disconnect_q));

                    // The positive slot carries the "no" label here; choosing it just closes the
                    // share form and restores the main screen.
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.no_bt), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            findViewById(R.id.share_form).setVisibility(View.GONE);
                            mHelpBt.setEnabled(true);
                            mExitBt.setEnabled(true);
                            mOtherListBt.setEnabled(true);
                            mOpenShareBt.setEnabled(true);
                            mClearListBt.setEnabled(mItemsList.size() > 0);
                            mItemsListCtrl.setVisibility(View.VISIBLE);
                            findViewById(R.id.addItemsForm).setVisibility(View.VISIBLE);
                            findViewById(R.id.toolbar_section).setVisibility(View.VISIBLE);
                        } });

                    // Disconnect: stops backend updates and sends an UnshareShoppingList request;
                    // the progress bar stays up until requestResult handles the reply and hides
                    // it.
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.disconnect_bt), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            mProgressBar.setVisibility(View.VISIBLE);
                            mProgressBar.invalidate();
                            Common.stopBackendUpdate();
                            BackendService.request(BackendRequestType.UnshareShoppingList);
                            findViewById(R.id.share_form).setVisibility(View.GONE);
                            mHelpBt.setEnabled(true);
                            mExitBt.setEnabled(true);
                            mOtherListBt.setEnabled(true);
                            mOpenShareBt.setEnabled(true);
                            mClearListBt.setEnabled(mItemsList.size() > 0);
                            mItemsListCtrl.setVisibility(View.VISIBLE);
                            findViewById(R.id.addItemsForm).setVisibility(View.VISIBLE);
                            findViewById(R.id.toolbar_section).setVisibility(View.VISIBLE);
                        } });

                    alertDialog.show();
                } else if (email.length() > 0 && password.length() > 0) {
                    mEmailValue.setText("");
                    mPasswordValue.setText("");

                    mProgressBar.setVisibility(View.VISIBLE);
                    mProgressBar.invalidate();

                    // Backend updates stop before sharing starts; the reply arrives in
                    // requestResult as ShareShoppingList.
                    Common.stopBackendUpdate();
                    Common.mShoppingListModel.share(email, password);

                    findViewById(R.id.share_form).setVisibility(View.GONE);
                    mHelpBt.setEnabled(true);
                    mExitBt.setEnabled(true);
                    mOtherListBt.setEnabled(true);
                    mOpenShareBt.setEnabled(true);
                    mItemsListCtrl.setVisibility(View.VISIBLE);
                    findViewById(R.id.addItemsForm).setVisibility(View.VISIBLE);
                    findViewById(R.id.toolbar_section).setVisibility(View.VISIBLE);
                } else {
                    AlertDialog alertDialog = new AlertDialog.Builder(MainView.this).create();
                    alertDialog.setTitle(getResources().getString(R.string.share_list_title));
                    alertDialog.setMessage(getResources().getString(R.string.enter_email_and_password));

                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.sababa), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    alertDialog.show();
                }
            }
        });

        // Back button of the share form; restores the same views as the disconnect paths and
        // re-enables clear-list only if the list has items.
        mCloseShareFormBt = (Button) findViewById(R.id.back_bt);
        mCloseShareFormBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeyboard();
                findViewById(R.id.share_form).setVisibility(View.GONE);
                mHelpBt.setEnabled(true);
                mExitBt.setEnabled(true);
                mOtherListBt.setEnabled(true);
                mOpenShareBt.setEnabled(true);
                mItemsListCtrl.setVisibility(View.VISIBLE);
                mClearListBt.setEnabled(mItemsList.size() > 0);
                findViewById(R.id.addItemsForm).setVisibility(View.VISIBLE);
                findViewById(R.id.toolbar_section).setVisibility(View.VISIBLE);
            }
        });

        // Each option button records the chosen source in Common, so the next add session reopens
        // on it, and then redraws the panel for that source.
        mAddFromList = (Button)findViewById(R.id.addFromList);
        mAddFromList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.switchToAddItemFromList();
                refreshAddItemsOptionsBar(AddItemsOption.FromList);
                closeKeyboard();
            }
        });

        mAddFromLastShopping = (Button)findViewById(R.id.addFromLastShopping);
        mAddFromLastShopping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.switchToAddItemFromLastShopping();
                refreshAddItemsOptionsBar(AddItemsOption.FromLastShopping);
                closeKeyboard();
            }
        });

        mAddManually = (Button)findViewById(R.id.addManually);
        mAddManually.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.switchToAddItemManually();
                refreshAddItemsOptionsBar(AddItemsOption.Manually);
                openKeyboard();
            }
        });

        // Passes the field's tag so addAction knows whether this is a new item (null) or an edit
        // of the row at that index.
        mAddBt = (Button)findViewById(R.id.addItemToListBt);
        mAddBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addAction(mAddValue.getTag());
            }
        });

        mAddValue = (EditText)findViewById(R.id.addValue);
        // Enter with text submits like the add button; Enter on an empty field only closes the
        // keyboard. Returning true consumes the Enter key in both cases so no newline is typed.
        mAddValue.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction() == KeyEvent.ACTION_DOWN){
                    if(keyCode == KeyEvent.KEYCODE_ENTER){
                        if (mAddValue.getText().toString().length() > 0) {
                            addAction(mAddValue.getTag());
                        } else{
                            closeKeyboard();
                        }

                        return true;
                    }
                }

                return false;
            }
        });

        mAddValue.addTextChangedListener(new TextWatcher() {
            public void  beforeTextChanged	(CharSequence s, int start, int count, int after){}
            public void  afterTextChanged (Editable s) {}
            public void  onTextChanged	(CharSequence s, int start, int before, int count) {
                // The tag is null in add mode and holds a row index in edit mode.
                Boolean addAction = mAddValue.getTag() == null;
                String text = mAddValue.getText().toString();
                int textLength = text.length();

                mAddBt.setEnabled(textLength > 0);
                if (addAction) {
                    // In add mode Done works only while the field is empty, so typed text has to
                    // be added or cleared before leaving; in edit mode Done stays enabled.
                    mDoneAddBt.setEnabled(textLength == 0);
                }

                if(textLength > 0) {
                    mCleanItemNameBt.setEnabled(true);
                    // Asks the history for a matching name; the hint shows only when it differs
                    // from the typed text ignoring case, so typing the full name hides it again.
                    String suggestedItem = Common.mHistory.suggestItem(text);
                    // check if we find a different item to suggest
                    if (suggestedItem != null && !suggestedItem.equalsIgnoreCase(text)) {
                        mSuggestedItemLabel.setVisibility(View.VISIBLE);
                        mSuggestedItemBt.setVisibility(View.VISIBLE);
                        // Builds an HTML label with the suggested name in bold, enlarged and
                        // green, shown through Html.fromHtml.
                        String label = "אולי <big><b><font color='#00aa00'>"+suggestedItem+"</font></b></big> ?";
                        mSuggestedItemLabel.setText(Html.fromHtml(label));
                    } else {
                        mSuggestedItemLabel.setVisibility(View.INVISIBLE);
                        mSuggestedItemBt.setVisibility(View.INVISIBLE);
                    }
                    // The tag is set even when the hint is hidden, so the suggestion button always
                    // reads the latest result, possibly null.
                    mSuggestedItemBt.setTag(suggestedItem);
                    // Keeps the cursor at the end, since programmatic setText calls such as taking
                    // a suggestion would otherwise leave it elsewhere.
                    mAddValue.setSelection(textLength);

                } else {
                    mSuggestedItemLabel.setVisibility(View.INVISIBLE);
                    mSuggestedItemBt.setVisibility(View.INVISIBLE);
                    mCleanItemNameBt.setEnabled(false);
                }


            }
        }); // addTextChangedListener

        // Clears the name field; the text watcher then disables this button and hides the
        // suggestion hint.
        mCleanItemNameBt = (Button)findViewById(R.id.clearItemNameBt);
        mCleanItemNameBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAddValue.setText("");
            }
        });

        // Adapters are created at the end of onCreate but attached to their ListViews only in
        // init, where the ListView fields are also looked up.
        mItemsAdapter = new ListAdapter(this, mItemsList, false);
        mHistoryItemsAdapter = new HistoryListAdapter(this, mHistoryItemsList, false);
        mLastShoppingItemsAdapter = new LastShoppingListAdapter(this, mLastShoppingItemsList, false);
    }

    /**
     * Shows the add panel for a new item when itemIndex is -1, or for editing the row at itemIndex
     * otherwise, disabling the top buttons and hiding the list while the panel is open.
     */
    private void openAddOrEditItem(int itemIndex) {
        findViewById(R.id.addItemsSection).setVisibility(View.VISIBLE);
        mOpenAddItemsBt.setVisibility(View.GONE);
        mClearListBt.setVisibility(View.GONE);
        mHelpBt.setEnabled(false);
        mExitBt.setEnabled(false);
        mOtherListBt.setEnabled(false);
        mOpenShareBt.setEnabled(false);
        mClearListBt.setEnabled(false);
        mDoneAddBt.setEnabled(true);
        mItemsListCtrl.setVisibility(View.INVISIBLE);

        mAddValue.requestFocus();

        // Add mode resets field, tag and count, then reopens whichever source panel Common last
        // recorded; only the manual source opens the keyboard.
        if (itemIndex == -1) {
            mAddBt.setText(getResources().getString(R.string.add_item));
            mDoneAddBt.setText(getResources().getString(R.string.done));
            mAddValue.setText("");
            mAddValue.setTag(null);
            mCountSpinner.setSelection(0);
            if (Common.isAddItemManually()) {
                refreshAddItemsOptionsBar(AddItemsOption.Manually);
                openKeyboard();
            } else if (Common.isAddItemFromList()) {
                refreshAddItemsOptionsBar(AddItemsOption.FromList);
            } else if (Common.isAddItemFromLastShopping()) {
                refreshAddItemsOptionsBar(AddItemsOption.FromLastShopping);
            }
        } else {
            // Edit mode prefills name and count; spinner position is count - 1, so a stored count
            // of 3 selects position 2.
            ListItemInfo item = mItemsList.get(itemIndex);
            mAddBt.setText(getResources().getString(R.string.update_item));
            mDoneAddBt.setText(getResources().getString(R.string.never_mind));
            mAddValue.setText(item.mName);
            mAddValue.setSelection(mAddValue.getText().length());
            // Storing the row index as the tag is what switches addAction and the text watcher
            // into edit behaviour.
            mAddValue.setTag(itemIndex); // edit index
            mCountSpinner.setSelection(item.mCount - 1, true);
            mDoneAddBt.setEnabled(true);
            refreshAddItemsOptionsBar(AddItemsOption.Hide);
            openKeyboard();
        }
    }

    /**
     * Closes the add panel and restores the top buttons and list; clear-list is enabled only if
     * the list has items.
     */
    private void doneAddOrEditItem() {
        findViewById(R.id.addItemsSection).setVisibility(View.GONE);
        mOpenAddItemsBt.setVisibility(View.VISIBLE);
        mClearListBt.setVisibility(View.VISIBLE);
        mHelpBt.setEnabled(true);
        mExitBt.setEnabled(true);
        mOtherListBt.setEnabled(true);
        mOpenShareBt.setEnabled(true);
        mClearListBt.setEnabled(mItemsList.size() > 0);
        mItemsListCtrl.setVisibility(View.VISIBLE);

        closeKeyboard();
    }

    /**
     * Asks before emptying the list, with a singular message when exactly one item remains.
     */
    private void clearItemsInList() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getResources().getString(R.string.clean_list_title));
        if (mItemsList.size() == 1){
            alertDialog.setMessage(getResources().getString(R.string.delete_q));
        } else {
            alertDialog.setMessage(getResources().getString(R.string.delete_all_q));
        }

        // The positive slot holds the "no" label, so declining just closes the dialog.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.no_bt), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                return;
            } });

        // Confirming clears both the visible rows and the model, then saves and disables
        // clear-list because nothing is left.
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.yes_bt), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                mItemsList.clear();
                Common.mShoppingListModel.clear();
                mItemsAdapter.refresh(false);
                Common.mShoppingListModel.save();
                mClearListBt.setEnabled(false);
            }
        });

        alertDialog.show();
    }

    /**
     * Back steps out of one layer at a time: first the share form, then the add panel, and only
     * from the main screen does it ask whether to leave.
     */
    @Override
    public void onBackPressed() {
        if(findViewById(R.id.share_form).getVisibility() == View.VISIBLE) {
            closeKeyboard();
            findViewById(R.id.share_form).setVisibility(View.GONE);
            mHelpBt.setEnabled(true);
            mExitBt.setEnabled(true);
            mOtherListBt.setEnabled(true);
            mOpenShareBt.setEnabled(true);
            mItemsListCtrl.setVisibility(View.VISIBLE);
            mClearListBt.setEnabled(mItemsList.size() > 0);
            findViewById(R.id.addItemsForm).setVisibility(View.VISIBLE);
            findViewById(R.id.toolbar_section).setVisibility(View.VISIBLE);
        } else if(findViewById(R.id.addItemsSection).getVisibility() == View.VISIBLE) {
            findViewById(R.id.addItemsSection).setVisibility(View.GONE);
            mOpenAddItemsBt.setVisibility(View.VISIBLE);
            mClearListBt.setVisibility(View.VISIBLE);
            mHelpBt.setEnabled(true);
            mExitBt.setEnabled(true);
            mOtherListBt.setEnabled(true);
            mOpenShareBt.setEnabled(true);
            mClearListBt.setEnabled(mItemsList.size() > 0);
            mItemsListCtrl.setVisibility(View.VISIBLE);

            closeKeyboard();
        } else {
            // Exit confirmation; touches outside do not dismiss it.
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setTitle(getResources().getString(R.string.exit_title));
            alertDialog.setMessage(getResources().getString(R.string.exit_q));

            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.no_bt), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which)
                {
                    return;
                } });

            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.yes_bt), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which)
                {
                    MainView.super.onBackPressed();
                }
            });

            // Cancelling the dialog, for example with the back key, leaves the activity just like
            // choosing yes.
            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    MainView.super.onBackPressed();
                }
            });

            alertDialog.show();
        }
    }

    //it's called whenever user wants delete an existing item
    @Override
    public void deleteItem(int index)
    {
        // Removes the row, its model entry and its saved copy, then records the name in the
        // last-shopping list with the current time so it can be picked again later.
        ListItemInfo item = mItemsList.remove(index);
        Common.mShoppingListModel.remove(item.mName, true);
        mItemsAdapter.refresh(false);
        Common.mShoppingListModel.save();
        mClearListBt.setEnabled(mItemsList.size() > 0);

        Common.mLastShopping.addItem(item.mName, new Date().getTime());
    }

    @Override
    public void updateItem(int index) {
        ListItemInfo item = mItemsList.get(index);
        Common.mShoppingListModel.addOrUpdate(item.mName, item.mCount, true);
        mItemsAdapter.notifyDataSetChanged();
        Common.mShoppingListModel.save();
    }

    //it's called whenever user wants edit an existing item
    @Override
    public void editItem(int index)
    {
        // Opens the add panel in edit mode for this row.
        openAddOrEditItem(index);
    }

    //it's called whenever user wants to add an item from one of the lists
    @Override
    public void addItem(int index)
    {
        // Takes the item from whichever picker list is active, removing it so it disappears from
        // the picker, then adds it with the picked count; with neither source active an empty name
        // with count 1 is passed on.
        String itemName = "";
        int itemCount = 1;

        if (Common.isAddItemFromList()) {
            HistoryListItemInfo item = mHistoryItemsList.remove(index);
            itemName = item.mRefHistoryItem.mName;
            itemCount = item.mCount;
            mHistoryItemsAdapter.refresh(false);
        } else if (Common.isAddItemFromLastShopping()) {
            LastShoppingListItemInfo item = mLastShoppingItemsList.remove(index);
            itemName = item.mRefItem.mName;
            itemCount = item.mCount;
            mLastShoppingItemsAdapter.refresh(false);
        }

        reallyAddItemToList(itemName, itemCount);
    }

    @Override
    public void deleteHistoryItem(int index) {
        // Removes the entry from the history picker and from the stored history itself.
        HistoryListItemInfo item = mHistoryItemsList.remove(index);
        Common.removeHistoryItem(item.mRefHistoryItem.mName);
        mHistoryItemsAdapter.refresh(false);
    }

    @Override
    public void deleteLastShoppingItem(int index) {
        // Removes the entry from the last-shopping picker and from the stored last-shopping data.
        LastShoppingListItemInfo item = mLastShoppingItemsList.remove(index);
        Common.removeLastShoppingItem(item.mRefItem.mName);
        mLastShoppingItemsAdapter.refresh(false);
    }

    /**
     * Handles both add and edit: index is the field's tag, null for a new item or an Integer row
     * index for an edit.
     */
    protected void addAction(Object index) {
        // Names are stored trimmed and lower-cased with the English locale, so "  Milk " becomes
        // "milk". Commas and colons separate the saved entries, so they are stored as spaces. The
        // count is the spinner position plus one: position 0 means 1.
        String value = mAddValue.getText().toString().toLowerCase(Locale.ENGLISH).replace(',', ' ').replace(':', ' ').trim();
        // Read before the reset below, which puts the spinner back to position 0.
        int spinneCount = mCountSpinner.getSelectedItemPosition() + 1;
        mAddValue.setText("");
        mCountSpinner.setSelection(0);

        // Duplicate check is case-insensitive over all current rows.
        boolean isExistItem = false;
        for (ListItemInfo info : mItemsList) {
            if (info.mName.equalsIgnoreCase(value)){
                isExistItem = true;
                break;
            }
        }

        ListItemInfo indexInfo = null;
        if (index != null) {
            indexInfo = mItemsList.get((Integer)index);
        }

        // An edit that keeps its own name, for example changing only the count of milk, is not a
        // duplicate; renaming milk to a name already in the list is.
        boolean itemNotDuplicateInUpdateOperation = indexInfo == null || !indexInfo.mName.equalsIgnoreCase(value);

        if (isExistItem && itemNotDuplicateInUpdateOperation) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle(getResources().getString(R.string.add_title));
            alertDialog.setMessage(value + " " + getResources().getString(R.string.already_in_list));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.sababa), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) { return; } });
            alertDialog.show();
        } else {
            // Every accepted name goes into history, feeding later suggestions and the from-list
            // picker.
            Common.mHistory.addItem(value);
            if (indexInfo != null) {
                // An edit is stored as removing the old name and adding the new name with its
                // count, so a renamed item does not leave its old entry in the model.
                Common.mUserUpdate = true;
                Common.mShoppingListModel.remove(indexInfo.mName, true);

                indexInfo.mName = value;
                indexInfo.mCount = spinneCount;
                mItemsAdapter.refresh(true);
                Common.mShoppingListModel.addOrUpdate(value, spinneCount, true);
                Common.mShoppingListModel.save();
                Common.mUserUpdate = false;

                // An edit closes the panel after saving; a new item keeps the panel open for the
                // next entry.
                doneAddOrEditItem();
            } else {
                reallyAddItemToList(value, spinneCount);
            }
        }
    }

    /**
     * Shows a toast naming the added item, then adds a row and a model entry with the given count
     * and saves, with Common.mUserUpdate raised during the change.
     */
    private void reallyAddItemToList (String itemName, int spinneCount) {
        String itemAdded = getResources().getString(R.string.the_item)+" "+ itemName +" "+getResources().getString(R.string.item_added_successfully);
        Toast toast = Toast.makeText(Common.mMainActivity, itemAdded, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 15);
        toast.show();
        Common.mUserUpdate = true;

        ListItemInfo item = new ListItemInfo(ListItemInfo.ListItemType.Item,itemName,spinneCount);
        Common.mShoppingListModel.addOrUpdate(itemName, spinneCount, true);
        item.mUserInput = this;
        mItemsAdapter.add(item);
        Common.mShoppingListModel.save();
        Common.mUserUpdate = false;
    }

    /**
     * The back key dismisses an open soft keyboard, so Common's keyboard flag is flipped to keep
     * it matching the screen.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && Common.isKeyboardOpen()) {
            Common.switchKeyboardState();
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * toggleSoftInput toggles rather than sets, so the Common flag is checked first to avoid
     * reopening a closed keyboard; the flag flips only after a toggle was actually sent.
     */
    protected void closeKeyboard(){
        if(Common.isKeyboardOpen()) {
            try {
                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                    Common.switchKeyboardState();
                }
            }
            catch (Exception e){
            }
        }
    }

    /**
     * Opens the keyboard only when Common's flag says it is closed, for the same toggle reason as
     * closeKeyboard.
     */
    protected void openKeyboard(){
        if(!Common.isKeyboardOpen()) {
            try {
                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    Common.switchKeyboardState();
                }
            }
            catch (Exception e){
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Saves history and last-shopping data, then cancels all three timers so none fire while
     * paused; onResume restarts the alert timer through init, and the other two restart after the
     * next backend reply.
     */
    @Override
    public void onPause()
    {
        if (Common.mShoppingListModel != null) {
            Common.saveItemsHistory();
            Common.saveLastShoppingItems();
        }

        if (mSharedBackgroundTimer != null) {
            // stops blinking when paused
            mSharedBackgroundTimer.cancel();
            mSharedBackgroundTimer = null;
            mOpenShareBt.setImageResource(R.drawable.share_selector);
        }
        if (mUpdateFromBackendTimer != null) {
            mUpdateFromBackendTimer.cancel();
            mUpdateFromBackendTimer = null;
        }
        if (mAlertTimer != null) {
            mAlertTimer.cancel();
            mAlertTimer = null;
        }
        // Local changes not yet sent are saved only when the activity is finishing, not on every
        // pause.
        if (isFinishing() && Common.mShoppingListModel != null) {
            // if application quits (e.g. by pressing the android back button)
            // we want to save any unsent changes
            Common.mShoppingListModel.saveLocalChanges();
        }

        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Saves history data, stops all timers and local changes, drops the model so init creates a
     * fresh one, switches Common to the other list and restarts this activity with its own intent.
     */
    private void switchShoppingLists() {
        Common.saveItemsHistory();
        Common.saveLastShoppingItems();
        if (mSharedBackgroundTimer != null) {
            // stops blinking
            mSharedBackgroundTimer.cancel();
            mSharedBackgroundTimer = null;
            mOpenShareBt.setImageResource(R.drawable.share_selector);
        }

        if (mUpdateFromBackendTimer != null) {
            mUpdateFromBackendTimer.cancel();
            mUpdateFromBackendTimer = null;
        }

        if (mAlertTimer != null) {
            mAlertTimer.cancel();
            mAlertTimer = null;
        }

        Common.mShoppingListModel.saveLocalChanges();
        Common.mShoppingListModel = null;
        Common.switch_to_other_list();
        finish();
        startActivity(getIntent());
    }

    /**
     * Called on every resume: loads history, last shopping and the shopping list model, rebuilds
     * mItemsList from the local copy and binds the three ListViews to their adapters.
     */
    private void init() {
        Common.mUserUpdate = true;

        if (Common.mShoppingListModel == null) {
            Common.mShoppingListModel = new ShoppingListModel();
        }

        // The list id stored as text picks the other-list button image.
        int currentList = Integer.parseInt(Common.get_current_list_id());
        mOtherListBt.setImageResource(mOtherListButtonImage[currentList]);
        mClearListBt.setImageResource(R.drawable.clear_list_selector);

        Common.loadHistory();
        Common.loadLastShopping();

        // When load reports false the progress bar is hidden, and the disconnected-alert clock is
        // reset so the first alert still waits its full interval.
        if (!Common.mShoppingListModel.load()) {
            mProgressBar.setVisibility(View.GONE);
            mLastDisconnectedAlertTime = System.currentTimeMillis();
        }
        // Rows are rebuilt from the model's saved string before the ListViews are bound below.
        updateUsingLocalList();

        mItemsListCtrl = (ListView) findViewById(R.id.itemsList);
        mItemsListCtrl.setAdapter(mItemsAdapter);
        mItemsListCtrl.setItemsCanFocus(false);

        mHistoryItemsListCtrl = (ListView) findViewById(R.id.historyItemsList);
        mHistoryItemsListCtrl.setAdapter(mHistoryItemsAdapter);
        mHistoryItemsListCtrl.setItemsCanFocus(false);

        mLastShoppingItemsListCtrl = (ListView) findViewById(R.id.lastShoppingItemsList);
        mLastShoppingItemsListCtrl.setAdapter(mLastShoppingItemsAdapter);
        mLastShoppingItemsListCtrl.setItemsCanFocus(false);

        closeKeyboard();

        // The add button follows the field's text, which may be left over from before the pause.
        mAddBt.setEnabled(mAddValue.getText().toString().length() > 0);

        Common.mUserUpdate = false;
        mClearListBt.setEnabled(mItemsList.size() > 0);

        mItemsAdapter.notifyDataSetChanged();

        // A fresh resume gets the short five-second interval again for its first alert.
        mAlertMessageInterval = 5000;
        scheduleDisconnectedAlert();
    }

    /**
     * Common.mSettings and the response handler are set before init runs, so loading and any
     * backend reply during it see this activity.
     */
    @Override
    protected void onResume() {
        Common.mUserUpdate = true;
        mJustResumed = true;
        Common.mSettings = getSharedPreferences("app_settings", MODE_PRIVATE);
        Common.mBackendResponseHandler = this;
        
        int currentList = Integer.parseInt(Common.get_current_list_id());
        int bgIdx = Common.getBackgroundIndex();
        // Same background lookup as the style button: bgIdx * 2 + (listId - 1).
        findViewById(R.id.bg_layout).setBackgroundResource(mBackground [bgIdx * 2 + (currentList - 1)]);
        findViewById(R.id.addItemsTop).setBackgroundResource(mActionBackground[bgIdx]);
        TextView addTxt = (TextView)findViewById(R.id.addItemLabel);
        addTxt.setTextColor(mAddItemLabelColor[bgIdx]);

        init();
        super.onResume();
    }

    /**
     * Starts the disconnected-alert timer if none exists: first check after 5 s, then every 31 s;
     * an alert shows only while disconnected, after the interval has passed since the last one,
     * with the list visible and no alert already open.
     */
    private void scheduleDisconnectedAlert() {
        if (mAlertTimer == null) {
            mAlertTimer = new Timer();
            mAlertTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Timer callbacks run on a background thread, so the check and dialog
                            // run on the UI thread.
                            if (!Common.isConnected() &&
                                System.currentTimeMillis() - mLastDisconnectedAlertTime  >= mAlertMessageInterval &&
                                mItemsListCtrl.getVisibility() == View.VISIBLE && !mAlertMessageIsVisible) {
                                AlertDialog alertDialog = new AlertDialog.Builder(MainView.this).create();
                                alertDialog.setTitle(getResources().getString(R.string.disconnected_alert_tilte));
                                alertDialog.setMessage(getResources().getString(R.string.disconnected_alert_msg));
                                // The first alert uses the neutral slot for its only button; later
                                // alerts put it in the negative slot next to a stop button.
                                alertDialog.setButton(mFirstAlert ? AlertDialog.BUTTON_NEUTRAL : AlertDialog.BUTTON_NEGATIVE,
                                                      getResources().getString(R.string.disconnected_alert_ok_bt),
                                                      new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                mLastDisconnectedAlertTime = System.currentTimeMillis();
                                                                mAlertMessageIsVisible = false;
                                                            }
                                                        });

                                // From the second alert on, the user can stop further alerts by
                                // cancelling the timer; it is created again on the next resume.
                                if (!mFirstAlert) {
                                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                                                          getResources().getString(R.string.disconnected_alert_cancel_bt),
                                                          new DialogInterface.OnClickListener() {
                                                              public void onClick(DialogInterface dialog, int which) {
                                                                  if (mAlertTimer != null) {
                                                                      mAlertTimer.cancel();
                                                                      mAlertTimer = null;
                                                                  }
                                                              }
                                                          });
                                }

                                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    public void onDismiss(DialogInterface dialog) {
                                        mAlertMessageIsVisible = false;
                                    }
                                });
                                alertDialog.show();

                                // After one alert, later alerts wait at least 60 s from the last
                                // dismissal.
                                mAlertMessageInterval = 60000;
                                mFirstAlert = false;
                                mAlertMessageIsVisible = true;
                            }
                        }
                    });
                }
            }, 5000, 31000);
        }
    }
    
    /**
     * Central handler for BackendService replies; responseData[0] is always read as the connection
     * flag, and the remaining positions differ per request type.
     */
    @Override    
    public void requestResult(BackendRequestType type, Object... responseData) {
        // Replies about the other shopping list are ignored here.
        if (type == BackendRequestType.OtherShoppingList) {
            return;
        }

        // With no email in the model there is no shared list, so the reply is ignored.
        if (Common.mShoppingListModel.mEmail.length() == 0) {
            return;
        }

        mConnectedToBackend = false;
        if (responseData.length > 0) {
            mConnectedToBackend = ((Boolean)responseData[0]);
        }

        // For GetShoppingList the data is [connected, gotUpdate, sharedList, errorMessage], where
        // errorMessage is a string resource id shown as a toast when positive.
        if (type == BackendRequestType.GetShoppingList) {
            boolean gotUpdate = (Boolean)responseData[1];
            boolean sharedList = (Boolean)responseData[2];
            int errorMessage = (Integer)responseData[3];
            if (!sharedList) {
                if (errorMessage > 0) {
                    Toast toast = Toast.makeText(Common.mMainActivity, getResources().getString(errorMessage), Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (gotUpdate) {
                if (Common.canApplyBackendUpdate()) {
                    mergeBackendAndLocalLists();
                    // One connected user blinks between connected and plain images; more than one
                    // blinks between the two connected images.
                    mConnectImageResource = (1 == Common.mShoppingListModel.mConnectedUsers) ?
                                             mSingleConnectedImageResource : mMultiConnectedImageResource;
                }
            } else if (mConnectedToBackend) {
                // A successful reply with no update on a shared list is passed to unshared().
                Common.mShoppingListModel.unshared();
            }

            // While connected, polling and icon blinking are started; both methods do nothing if
            // their timer already runs.
            if (Common.isConnected()) {
                getUpdateFromBackendTimer();
                showConnectedButtonBackgroundTimer();
            } else {
                mLastDisconnectedAlertTime = System.currentTimeMillis();
            }

            if (!mConnectedToBackend) {
                if (mJustResumed) {
                    updateUsingLocalList();
                }

                // Decrements the failure countdown; see the field for the resulting toast rhythm.
                mConnectTriesCount = (mConnectTriesCount -1);
                if (mConnectTriesCount <= 0) {
                    mConnectTriesCount = 5;
                    Toast toast = Toast.makeText(Common.mMainActivity, getResources().getString(R.string.no_connection_toast_msg), Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                mConnectTriesCount = 0;
            }
            mProgressBar.setVisibility(View.GONE);
            mJustResumed = false;
        } else if(type == BackendRequestType.ShareShoppingList) {
            // For ShareShoppingList responseData[1] holds a result word: email_exists, new_list or
            // existing_list, compared ignoring case.
            String shareResult = responseData[1].toString();
            boolean emailExists = shareResult.equalsIgnoreCase("email_exists");
            boolean newList = shareResult.equalsIgnoreCase("new_list");
            boolean existingList = shareResult.equalsIgnoreCase("existing_list");

            if (mConnectedToBackend) {
                // An existing email with this reply means the password did not match, so sharing
                // is undone and the user is told.
                if (emailExists) {
                    Common.mShoppingListModel.unshared();
                    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                    alertDialog.setTitle(getResources().getString(R.string.share_list_title));
                    alertDialog.setMessage(getResources().getString(R.string.wrong_password_msg));
                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.oops), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    });

                    alertDialog.show();
                } else {
                    // Joining an existing list pulls its items into the local view; a new list
                    // just uploads, so its icon uses the single-user frames.
                    if (existingList) {
                        mergeBackendAndLocalLists(); // ...and set it in the list view
                        mConnectImageResource = mMultiConnectedImageResource;
                    } else {
                        mConnectImageResource = mSingleConnectedImageResource;
                    }

                    // Polling starts only for the two known success words, while icon blinking
                    // starts for any non-error reply.
                    if (newList || existingList) {
                        getUpdateFromBackendTimer();
                    }

                    showConnectedButtonBackgroundTimer();
                }
            } else {
                // A failed share keeps the list local and reports that the connection should be
                // tried later.
                Common.mShoppingListModel.updateLocal();

                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle(getResources().getString(R.string.share_list_title));
                alertDialog.setMessage(getResources().getString(R.string.no_connection_try_later));
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                });
                alertDialog.show();
            }
            mProgressBar.setVisibility(View.GONE);
        } else if(type == BackendRequestType.UnshareShoppingList) {
            // A successful unshare resets the share icon; otherwise the user is told to try later.
            if (mConnectedToBackend) {
                Common.mShoppingListModel.unshared();
                mOpenShareBt.setImageResource(R.drawable.share_selector);
            } else {
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle(getResources().getString(R.string.disconnect_title));
                alertDialog.setMessage(getResources().getString(R.string.no_connection_try_later));
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                });
                alertDialog.show();
            }
            mProgressBar.setVisibility(View.GONE);
        }

        // Clear-list stays disabled while the share form or add panel is open, since those screens
        // hide the list.
        if (findViewById(R.id.share_form).getVisibility() == View.VISIBLE ||
            findViewById(R.id.addItemsSection).getVisibility() == View.VISIBLE) {
            mClearListBt.setEnabled(false);
        } else {
            mClearListBt.setEnabled(mItemsList.size() > 0);
        }
    }

    /**
     * Rebuilds mItemsList from the model's saved text of the form "name:count,name:count"; for
     * example "milk:2,bread:1" gives two rows, and entries with an empty name are skipped.
     */
    private void updateUsingLocalList() {
        String[] items = Common.mShoppingListModel.mItemsAsString.split(",");

        mItemsList.clear();
        for(String anItem: items) {
            anItem = anItem.trim();
            // Each entry is split at the colon into name and count.
            String[] parts = anItem.split(":");
            String itemName = parts[0];

            if (itemName.length() > 0) {
                int itemCount = Integer.parseInt(parts[1]);
                ListItemInfo info = new ListItemInfo(ListItemInfo.ListItemType.Item, itemName, itemCount);
                info.mUserInput = this;
                mItemsList.add(info);
            }
        }
    }

    /**
     * Builds the from-history picker: every history entry whose name is not already a row,
     * compared with exact case.
     */
    private void refreshHistoryList() {
        mHistoryItemsList.clear();
        for (History.HistoryItem historyItem: Common.mHistory.mHistoryItems.values()) {
            HistoryListItemInfo info = new HistoryListItemInfo(historyItem);
            boolean foundInshoppingList = false;
            for (ListItemInfo listItemInfo : mItemsList) {
                if (listItemInfo.mName.equals(historyItem.mName)) {
                    foundInshoppingList = true;
                    break;
                }
            }

            if (!foundInshoppingList) {
                info.mUserInput = this;
                mHistoryItemsList.add(info);
            }
        }
    }

    /**
     * Builds the from-last-shopping picker with the same rule: entries already on the list,
     * matched by exact name, are left out.
     */
    private void refreshLastShoppingList() {
        mLastShoppingItemsList.clear();
        for (LastShopping.Item lastShoppingItem: Common.mLastShopping.mItems.values()) {
            LastShoppingListItemInfo info = new LastShoppingListItemInfo(lastShoppingItem);
            boolean foundInshoppingList = false;
            for (ListItemInfo listItemInfo : mItemsList) {
                if (listItemInfo.mName.equals(lastShoppingItem.mName)) {
                    foundInshoppingList = true;
                    break;
                }
            }

            if (!foundInshoppingList) {
                info.mUserInput = this;
                mLastShoppingItemsList.add(info);
            }
        }
    }

    /**
     * Starts, if not running, a timer that ticks every second from now on, flipping the blink
     * frame and drawing the share icon: the chosen frame when the last reply was connected, the
     * no-connection image otherwise.
     */
    private void showConnectedButtonBackgroundTimer() {
        if (mSharedBackgroundTimer == null) {
            mSharedBackgroundTimer = new Timer();
            mSharedBackgroundTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (Common.isConnected()) {
                        // Flipped on the timer thread and read on the UI thread, giving frames 0,
                        // 1, 0, 1 over successive seconds.
                        mConnectShareImage = 1 - mConnectShareImage;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mConnectedToBackend) {
                                    mOpenShareBt.setImageResource(mConnectImageResource != null ?
                                                                                 mConnectImageResource[mConnectShareImage] :
                                                                                 R.drawable.share_selector);
                                } else {
                                    mOpenShareBt.setImageResource(R.drawable.no_conn_selector);
                                }
                            }
                        });
                    } else {
                        // Once the model reports disconnected the timer cancels itself and clears
                        // the field, so the next connected reply can start a new one.
                        cancel();
                        mSharedBackgroundTimer = null;
                    }
                }
            }, 0L, 1000);
        }
    }

    /**
     * Starts, if not running, polling that requests GetShoppingList every 5 s after a first 5 s
     * delay; each reply comes back through requestResult.
     */
    private void getUpdateFromBackendTimer() {
        if (mUpdateFromBackendTimer == null) {
            mUpdateFromBackendTimer = new Timer();
            mUpdateFromBackendTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Polling stops when disconnected or when a list switch is pending; in the
                    // switch case it then runs switchShoppingLists on the UI thread.
                    if (Common.isConnected() && !mSwitchShoppingLists) {
                        BackendService.request(BackendRequestType.GetShoppingList);
                    } else {
                        cancel();
                        mUpdateFromBackendTimer = null;
                        if (mSwitchShoppingLists) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    switchShoppingLists();
                                }
                            });
                        }
                    }
                }
            }, 5000, 5000);
        }
    }

    /**
     * Makes mItemsList match the backend string: names found in both take the backend count, new
     * backend names are added and recorded in history, and rows missing from the backend are
     * removed; names match ignoring case.
     */
    private void mergeBackendAndLocalLists() {
        Common.mUserUpdate = true;

        String[] backendItems = Common.mShoppingListModel.mItemsAsString.split(",");
        boolean updateList = false;
        boolean isNewItem = false;

        for(String backendItem: backendItems) {
            // Empty or blank entries, e.g. from an empty string or two adjacent commas, are skipped
            // before parsing.
            if (backendItem.trim().length() == 0) {
                continue;
            }

            backendItem = backendItem.trim();
            String[] parts = backendItem.split(":");
            String backendItemName = parts[0];
            // The text after the first colon must be a whole number; it becomes the backend count.
            int backendItemCount = Integer.parseInt(parts[1]);

            if (backendItemName.length() > 0) {
                boolean backendItemExist = false;

                // A row whose count differs is updated in place, for example local milk:1 and
                // backend milk:3 leaves milk at 3 and marks the list for redraw.
                for(ListItemInfo listItem: mItemsList) {
                    if (listItem.mName.equalsIgnoreCase(backendItemName)) {
                        backendItemExist = true;

                        if (listItem.mCount != backendItemCount) {
                            listItem.mCount = backendItemCount;
                            updateList = true;
                        }

                        break;
                    }
                }

                // New backend names become rows owned by this activity and are added to history so
                // they show up in suggestions.
                if (!backendItemExist) {
                    ListItemInfo item = new ListItemInfo(ListItemInfo.ListItemType.Item,
                                                          backendItemName, backendItemCount);
                    item.mUserInput = this;
                    mItemsList.add(item);
                    Common.mHistory.addItem(backendItemName);
                    updateList = true;
                    isNewItem = true;
                }
            }
        }

        // Rows to drop are gathered first and removed afterwards, because removing from mItemsList
        // while iterating it would throw.
        ArrayList<ListItemInfo> iteminsToRemove = new ArrayList<ListItemInfo>();
        for(ListItemInfo listItem: mItemsList) {
            boolean listItemExistInBackend = false;
            for(String backendItem: backendItems) {
                String[] parts = backendItem.trim().split(":");
                String backendItemName = parts[0];

                if (backendItemName.length() > 0 && listItem.mName.equalsIgnoreCase(backendItemName)) {
                    listItemExistInBackend = true;
                    break;
                }
            }

            if (!listItemExistInBackend) {
                iteminsToRemove.add(listItem);
            }
        }

        if (iteminsToRemove.size() > 0) {
            updateList = true;
            for(ListItemInfo itemToRemove: iteminsToRemove) {
                mItemsList.remove(itemToRemove);
            }
        }

        // The adapter is refreshed only when something changed, with isNewItem true only when
        // backend items were added.
        if (updateList) {
            mItemsAdapter.refresh(isNewItem);
        }
        Common.mUserUpdate = false;
    }

    /**
     * Shows one of the three add sources, or only the manual field in edit mode, and enables every
     * option button but the current one.
     */
    private void refreshAddItemsOptionsBar(AddItemsOption op) {
        switch (op) {
            // Edit mode: the option bar is hidden so an edit cannot switch sources.
            case Hide:
                findViewById(R.id.addItemsOptionsBar).setVisibility(View.GONE);
                findViewById(R.id.addItemsManuallySection).setVisibility(View.VISIBLE);
                findViewById(R.id.addItemsFromListSection).setVisibility(View.GONE);
                findViewById(R.id.addItemsFromLastShoppingSection).setVisibility(View.GONE);
                mCleanItemNameBt.setVisibility(View.VISIBLE);
                mAddBt.setVisibility(View.VISIBLE);
                mAddValue.requestFocus();
                break;
            case Manually:
                findViewById(R.id.addItemsOptionsBar).setVisibility(View.VISIBLE);
                findViewById(R.id.addItemsManuallySection).setVisibility(View.VISIBLE);
                findViewById(R.id.addItemsFromListSection).setVisibility(View.GONE);
                findViewById(R.id.addItemsFromLastShoppingSection).setVisibility(View.GONE);
                mAddFromList.setEnabled(true);
                mAddFromLastShopping.setEnabled(true);
                mAddManually.setEnabled(false);
                mCleanItemNameBt.setVisibility(View.VISIBLE);
                mAddBt.setVisibility(View.VISIBLE);
                mAddValue.requestFocus();
                break;
            // The picker sources hide the manual add controls, rebuild their list against the
            // current rows and clear any typed name.
            case FromList:
                findViewById(R.id.addItemsOptionsBar).setVisibility(View.VISIBLE);
                findViewById(R.id.addItemsManuallySection).setVisibility(View.GONE);
                findViewById(R.id.addItemsFromListSection).setVisibility(View.VISIBLE);
                findViewById(R.id.addItemsFromLastShoppingSection).setVisibility(View.GONE);
                mAddFromList.setEnabled(false);
                mAddFromLastShopping.setEnabled(true);
                mAddManually.setEnabled(true);
                mCleanItemNameBt.setVisibility(View.INVISIBLE);
                mAddBt.setVisibility(View.INVISIBLE);
                refreshHistoryList();
                mHistoryItemsAdapter.refresh(true);
                mAddValue.setText("");
                break;
            case FromLastShopping:
                findViewById(R.id.addItemsOptionsBar).setVisibility(View.VISIBLE);
                findViewById(R.id.addItemsManuallySection).setVisibility(View.GONE);
                findViewById(R.id.addItemsFromListSection).setVisibility(View.GONE);
                findViewById(R.id.addItemsFromLastShoppingSection).setVisibility(View.VISIBLE);
                mAddFromList.setEnabled(true);
                mAddFromLastShopping.setEnabled(false);
                mAddManually.setEnabled(true);
                mCleanItemNameBt.setVisibility(View.INVISIBLE);
                mAddBt.setVisibility(View.INVISIBLE);
                refreshLastShoppingList();
                mLastShoppingItemsAdapter.refresh(true);
                mAddValue.setText("");
                break;
        }
    }
}
