/*
 * Shows one level of the birthday list in a RecyclerView, either the top level or the contents of
 * one folder, and handles the add, edit, delete, move, rename, share and search actions started
 * from it, with MySecondDBAccess as the data source and ScheduledRAdapter as the adapter. A
 * one-second Timer posts to the main thread. Each tick either refreshes the visible rows or, when
 * the adapter's updateflug is set, reloads the whole list from the database. The timer is stopped
 * while an item dialog, edit mode or another screen is active, and their callbacks restart it.
 * Each folder level is a new FirstFragment on the parent back stack, tagged with its depth counter
 * cnt, so popBackStack with that tag returns to it. STATE_MOVING lets the same instance keep its
 * view and state while a MoveFolderFragment replaces it for a while.
 */
package jp.zallalix.android.birthday;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.zallalix.android.birthday.dialog.EditDialogFragment;

/**
 * Listens to its own list rows, the schedule settings screen, the move-folder screen, the item
 * dialog and the search box. Its callbacks end by reloading the list, restarting the timer or
 * popping the back stack.
 */
public class FirstFragment extends Fragment implements OnRecyclerListener , ScheduleSettingFragment.OnScheduleSettingFragmentListener, MoveFolderFragment.OnMoveFolderFragmentListener, EditDialogFragment.EditDialogFragmentListener, SearchView.OnQueryTextListener {

    /**
     * Shared by all instances. onViewCreated sets it to the hosting activity. getAppContext,
     * onResume, captureFileName and tappedShare read it, so it is null until the first view of any
     * instance has been set up.
     */
    private static Context context;
    /**
     * Argument keys written by newInstance and read back in onViewCreated.
     */
    private static final String ARG_COUNTER = "paramCounter";
    private static final String ARG_KEY = "paramKey";
    private static final String ARG_TITLE = "paramTitle";
    private static final String ARG_ID = "paramFolderID";

    private static final int MENU_TIMESETTING = 0;
    /**
     * Request code for ContactsActivity. onActivityResult uses it to build a new birthday from the
     * picked contact.
     */
    private final static int PICK_CONTACT_REQUEST = 1;
    /**
     * A result for this code is accepted and ignored in onActivityResult.
     */
    private final static int REQUESTCODE_ADDON = 2;

    private View view;
    /**
     * True from openMoveView until the move ends or is cancelled. While it is set, onDestroyView
     * keeps the adapter and database helper, onCreateView returns the held view instead of
     * inflating a new one, and onViewCreated skips its setup.
     */
    boolean STATE_MOVING = false;
    /**
     * Depth of this list level: one more than the counter passed in. The top level built with 0
     * has 1, and a folder opened from it has 2. Its string form names every back stack entry this
     * fragment pushes.
     */
    private int cnt = 0;
    //----------------------
    private RecyclerView mylist;
    private ScheduledRAdapter adapter;
    //---------------------- 

    Timer mTimer = null;
    /**
     * Timer ticks run on a background thread. Posting through this main-looper handler keeps
     * adapter and view updates on the UI thread.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());
    private MySecondDBAccess dba;
    /**
     * Database id of the item last tapped. deleteSchedule cancels its alarm and removes its
     * record.
     */
    private int currentpositionid = 0;
    /**
     * Adapter position of the item last tapped. editBirthday and GetPostText read the row at this
     * position.
     */
    private int selectedposition = 0;
    private boolean blShowDialog = false;
    /**
     * Full path of the screenshot written by the last item tap. tappedShare attaches this file.
     */
    private String currentCaptFileName;

    MainActivity mainActivity;

    /**
     * Key of the folder shown here; an empty string means the top level. The key decides the
     * title, where the display options are stored and which parent new items get.
     */
    private String mykeyparent = "";
    private String title = "";
    /**
     * Database id of the folder record, used to read and write the folder's display options.
     */
    private int folderID = 0;

    /**
     * Display options passed to the adapter. At the top level they come from shared preferences;
     * inside a folder they come from the folder record.
     */
    private boolean blShowTime = false;
    private boolean blShowAge = false;

    /**
     * Preference keys for the top-level display options.
     */
    public static final String PREF_SHOWTIME = "showtime";
    public static final String PREF_SHOWAGE = "showage";

    private LinearLayout layoutBottomToolbar;
    private Button btnAge;
    private Button btnTime;
    private Button btnAdd;

    private SearchView searchView;

    public FirstFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the parent's counter, folder key, title and folder id in the arguments so they
     * survive recreation. The top level is built with an empty key, and onRecyclerClicked passes a
     * folder's own values when it opens that folder.
     */
    public static FirstFragment newInstance(int paramCounter, String paramKey, String paramTitle, int folderID ) {
        FirstFragment fragment = new FirstFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COUNTER, paramCounter);
        args.putString(ARG_KEY, paramKey);
        args.putString(ARG_TITLE, paramTitle);
        args.putInt(ARG_ID, folderID);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns the activity stored by the latest onViewCreated, or null before any has run.
     */
    public static Context getAppContext() {
        return FirstFragment.context;
    }

    //---------------------------------------------------
    // ActionBarの戻るボタン対応
    void onFragmentManagerBackstackChanged() {
        // Inside a folder the action bar shows the folder name with an Up arrow; at the top level
        // it shows the app name without one. onViewCreated calls this at its end in both branches,
        // so the bar is set again after returning from the move screen.
        if (mykeyparent.length() > 0) {
            ((MainActivity) getActivity()).getSupportActionBar().setTitle(title);
            ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.app_name));
            ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        //ActionBarを表示します
        ((MainActivity) getActivity()).getSupportActionBar().show();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // During a move the view kept from before is returned, so the list, adapter and toolbar
        // built earlier are reused unchanged.
        if( !STATE_MOVING ) {
            view = inflater.inflate(R.layout.fragment_first, container, false);
        }
        return view;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An enabled callback with an empty body consumes system back presses while this fragment
        // is started, so pressing back does nothing here.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(this,callback);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Coming back from the move screen: the held view is already set up, so only the flag is
        // cleared.
        if( STATE_MOVING ) {
            STATE_MOVING = false;
        } else {

            Bundle arguments = getArguments();
            // Without arguments, cnt stays 0 and the folder key stays empty, so the fragment
            // behaves as the top level.
            if( arguments != null ) {
                cnt = arguments.getInt( ARG_COUNTER );
                cnt = cnt + 1;
                this.mykeyparent = arguments.getString(ARG_KEY);
                this.title = arguments.getString(ARG_TITLE);
                this.folderID = arguments.getInt(ARG_ID);
            }
            // Needed so that onOptionsItemSelected receives the edit and show-folders menu items.
            setHasOptionsMenu(true);

            // This fragment receives the search text callbacks. The search box starts collapsed to
            // an icon and has no submit button.
            searchView = view.findViewById(R.id.searchView);
            searchView.setOnQueryTextListener(this);
            searchView.setIconifiedByDefault(true);
            searchView.setSubmitButtonEnabled(false);

            this.dba = new MySecondDBAccess(getActivity());

            // Inside a folder the two display options come from the folder record. A nonzero
            // noyear turns ages on and a nonzero fixedage turns times on; these are the same
            // fields that showSelectAgeDialog and showSelectTimeDialog write.
            if(this.mykeyparent != null && this.mykeyparent.length() > 0 ){

                MySecondBirthdayData birthdayData = this.dba.targetItem(this.folderID );

                if( birthdayData.getNoyear() != 0 ) {
                    this.blShowAge = true;
                }
                if( birthdayData.getFixedage() != 0 ) {
                    this.blShowTime = true;
                }
            }else{
                // At the top level the options come from default shared preferences and are off
                // when nothing is stored.
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( getContext() );
                this.blShowTime = sp.getBoolean( PREF_SHOWTIME, false );
                this.blShowAge = sp.getBoolean( PREF_SHOWAGE, false );
            }

            mylist = view.findViewById(R.id.schedule_listview);

            mylist.setHasFixedSize(true);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
            ((LinearLayoutManager) mLayoutManager).setOrientation(RecyclerView.VERTICAL);
            mylist.setLayoutManager(mLayoutManager);

            // From here on getAppContext returns this activity, which the later lifecycle steps
            // and the share path rely on.
            FirstFragment.context = getActivity();
            this.mainActivity = (MainActivity) getActivity();

            // Passes this level's folder key to the database helper before the adapter is built on
            // it, so later list reloads use the same key.
            this.dba.setMykeyparent( this.mykeyparent );

            this.adapter = new ScheduledRAdapter(getActivity(), dba, this, this.blShowTime, this.blShowAge);
            mylist.setAdapter(adapter);
            // Change animations are turned off because the timer calls notifyItemRangeChanged
            // every second. With them on, the visible rows would animate on every tick.
            RecyclerView.ItemAnimator itemAnimator = mylist.getItemAnimator();
            if (itemAnimator instanceof SimpleItemAnimator) {
                ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
            }

            this.layoutBottomToolbar = view.findViewById(R.id.toolbarBottom);

            // The fragment always starts in normal, non-editing mode.
            createBottomToolbarNormal();

        }
        onFragmentManagerBackstackChanged();
    }


    /**
     * Swaps in the normal bottom buttons and clears the editing tint from the list. It runs at
     * setup, when edit mode ends, and after a move is confirmed or cancelled. The button labels
     * follow the current display options.
     */
    void createBottomToolbarNormal(){

        mylist.setBackground(null);

        layoutBottomToolbar.removeAllViews();
        getLayoutInflater().inflate(R.layout.buttons_top_normal, layoutBottomToolbar);

        // The buttons are looked up in the fragment view after inflating into the toolbar. Each
        // rebuild replaces the old buttons, so they are fetched again every time.
        this.btnAge = view.findViewById( R.id.btnAge );
        this.btnAge.setOnClickListener( (View view) -> {
            showSelectAgeDialog();
        });

        this.btnTime = view.findViewById( R.id.btnTime );
        this.btnTime.setOnClickListener( (View view) -> {
            showSelectTimeDialog();
        });

        this.btnAdd = view.findViewById( R.id.btnAdd );
        this.btnAdd.setOnClickListener( (View v) -> {
            showSelectAddDialog();
        });

        if( this.blShowAge ) {
            this.btnAge.setText( R.string.age_s );
        }else{
            this.btnAge.setText( R.string.age_h );
        }

        if( this.blShowTime ) {
            this.btnTime.setText( R.string.time_s );
        }else{
            this.btnTime.setText( R.string.time_h );
        }

    }

    /**
     * Tints the list and swaps in the editing buttons. The share button opens a popup whose move
     * item leads to openMoveView, the trash button removes the selection, and the help button
     * shows usage text.
     */
    void createBottomToolbarEditing(){

        mylist.setBackgroundResource(R.color.lightred);

        layoutBottomToolbar.removeAllViews();
        getLayoutInflater().inflate(R.layout.buttons_top_editing, layoutBottomToolbar);

        view.findViewById(R.id.buttonTopShare).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The popup is anchored to the tapped button; any item other than move is
                    // consumed with no action.
                    PopupMenu popupMenu = new PopupMenu(getActivity(), view);
                    MenuInflater inflater = popupMenu.getMenuInflater();
                    inflater.inflate( R.menu.popup_move, popupMenu.getMenu() );
                    popupMenu.show();
                    popupMenu.setOnMenuItemClickListener(
                            new PopupMenu.OnMenuItemClickListener() {
                                public boolean onMenuItemClick(MenuItem item) {
                                    if (item.getItemId() == R.id.btnMoveData) {
                                        openMoveView();
                                    }
                                    return true;
                                }
                            });
                }
            }
        );


        view.findViewById(R.id.buttonTopTrash).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeSelected();
                    }
                }
        );

        view.findViewById(R.id.buttonTopHatena).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new AlertDialog.Builder(FirstFragment.this.getActivity())
                                .setTitle(getString(R.string.Help))
                                .setMessage(getString(R.string.msgEditingHelp))
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                                .show();
                    }
                }
        );

    }

    /**
     * With nothing selected only a message appears. Otherwise, after confirmation, the adapter
     * removes the selected items and the list is reloaded from the database so the shown data
     * matches what is stored.
     */
    void removeSelected(){
        if( this.adapter.selectedIndexArray.size() == 0 ){
            new AlertDialog.Builder(FirstFragment.this.getActivity())
                    .setTitle(getString(R.string.Message))
                    .setMessage(getString(R.string.msgNotSelectedBoth))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .show();
            return;
        }

        new AlertDialog.Builder(FirstFragment.this.getActivity())
            .setMessage(getString(R.string.removeSelectedMessage))
            .setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        adapter.removeSelectedItems();
                        List<MySecondBirthdayData> schedules = dba.createCurrentBirthdayArray( MainActivity.blShowFolders );
                        adapter.updateList( schedules, blShowTime, blShowAge );
                        adapter.notifyDataSetChanged();

                    }
                })
                .setNegativeButton(getString(R.string.Cancel), null)
            .show();
    }

    void openMoveView(){

        // Moving needs at least one selected item; with none a message is shown and nothing
        // changes.
        if( this.adapter.selectedIndexArray.size() == 0 ){
            new AlertDialog.Builder(FirstFragment.this.getActivity())
                    .setTitle(getString(R.string.Message))
                    .setMessage(getString(R.string.msgNotSelectedBoth))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .show();
            return;
        }

        FragmentManager fragmentManager = getParentFragmentManager();
        if (fragmentManager != null) {

            // Set before the replace so that this instance keeps its view, adapter and selection
            // while the move screen is shown. The entry is named by cnt so onMoveFolder and
            // onMoveFolderAllCancel can pop back to this point.
            this.STATE_MOVING = true;
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.addToBackStack( String.valueOf( this.cnt ));
            transaction.setCustomAnimations(R.anim.slide_from_bottom , R.anim.slide_to_top, R.anim.slide_from_top, R.anim.slide_to_bottom);

            // The adapter supplies the folders that cannot be chosen as targets. The listener is
            // set directly so the result comes back to this instance.
            MoveFolderFragment moveFolderFragment = MoveFolderFragment.newInstance( this.getId(), 0, "", "", this.adapter.exceptFolders() );
            moveFolderFragment.setOnMoveFolderFragmentListener(this);

            transaction.replace(R.id.container, moveFolderFragment, "MOVE");
            transaction.commit();
        }

    }


    @Override
    public void onPause() {

        // The refresh timer and the keep-screen-on flag are both active only while the fragment is
        // resumed.
        StopTimer();

        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume empties the share cache folder so screenshots from earlier taps do not pile
        // up. A missing folder or a null listing is skipped.
        File shareCacheDir = new File(FirstFragment.context.getCacheDir(),"share_cache/");
        if (shareCacheDir.isDirectory()) {
            String[] children = shareCacheDir.list();
            if( children != null ) {
                for (int i = 0; i < children.length; i++) {
                    new File(shareCacheDir, children[i]).delete();
                }
            }
        }

        StartTimer();
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //全予定更新
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager am = (AlarmManager) FirstFragment.context.getSystemService(Context.ALARM_SERVICE);
            if(am.canScheduleExactAlarms()){
                MyAlarmManager alarmManager = new MyAlarmManager();
                alarmManager.cancellAllandRegist(FirstFragment.context);
            }

        }else{
            MyAlarmManager alarmManager = new MyAlarmManager();
            alarmManager.cancellAllandRegist( FirstFragment.context );
        }

        // After a backup restore the list is reloaded once and the flag is cleared, and no prompt
        // is shown on that resume. Otherwise a review prompt is tried first, and an ad is offered
        // only when that call returns false.
        if( MainActivity.getActivity().blBackupRestored ){

            MainActivity.getActivity().blBackupRestored = false;
            if( this.dba != null && adapter != null ) {
                List<MySecondBirthdayData> schedules = this.dba.createCurrentBirthdayArray(MainActivity.blShowFolders);
                this.adapter.updateList(schedules, this.blShowTime, this.blShowAge);
                this.adapter.notifyDataSetChanged();
            }
        }else{
            if( !MainActivity.context.showReviewDialogChallenge( 0 ) ) {
                MainActivity.context.showAdChallenge();
            }
        }
    }

    /**
     * Writes the first and last visible adapter positions into viewPositions[0] and
     * viewPositions[1]; the return value is 0 in every case. GridLayoutManager is tested first
     * because it extends LinearLayoutManager. With any other layout manager the array keeps the
     * caller's values.
     */
    private int showingPosition( int[] viewPositions ) {

        //LayoutManager レイアウトマネージャーを取得します
        RecyclerView.LayoutManager layoutManager = mylist.getLayoutManager();

        if (layoutManager instanceof GridLayoutManager)  {

            //GridLayoutManagerにキャストします
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;

            // 画面に表示されている最初のアイテムの位置を取得します
            viewPositions[0] = gridLayoutManager.findFirstVisibleItemPosition();
            // 画面に表示されている最後のアイテムの位置を取得します
            viewPositions[1] = gridLayoutManager.findLastVisibleItemPosition();

        }else if (layoutManager instanceof LinearLayoutManager){

            //LinearLayoutManagerにキャストします
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;

            // 画面に表示されている最初のアイテムの位置を取得します
            viewPositions[0] = linearLayoutManager.findFirstVisibleItemPosition();
            // 画面に表示されている最後のアイテムの位置を取得します
            viewPositions[1] = linearLayoutManager.findLastVisibleItemPosition();
        }
        return 0;
    }

    // 1秒ごとにリスト更新
    private void StartTimer() {

        // Stopping first keeps at most one timer alive, since onResume, dialog callbacks and
        // leaving edit mode all call this. The daemon timer fires first after 100 ms and then
        // every 1000 ms.
        Log.v("TEST","StartTimer");

        this.StopTimer();

        this.mTimer = new Timer(true);
        this.mTimer.schedule( new TimerTask() {
            public void run() {
                mHandler.post(new Runnable(){
                    public void run() {
                        // The adapter is null after onDestroyView, and a tick posted earlier may
                        // still arrive after that.
                        if (adapter == null) {
                            return;
                        }

                        // A set updateflug means the stored data changed, for example after a
                        // delete or an activity result. The whole list is rebuilt from the
                        // database and the flag is cleared.
                        if( adapter.updateflug ){
                            List<MySecondBirthdayData> schedules = dba.createCurrentBirthdayArray( MainActivity.blShowFolders );
                            adapter.updateList( schedules, blShowTime, blShowAge );
                            adapter.updateflug = false;
                            adapter.notifyDataSetChanged();

                        }else {
                            // Otherwise only the visible rows are rebound so their time-dependent
                            // text stays current. For example, first 3 and last 8 give
                            // notifyItemRangeChanged(3, 6). With nothing visible the last position
                            // is -1 and nothing is notified.
                            int[] viewPositions = {0, 0};
                            showingPosition( viewPositions );
                            if( viewPositions[1] >= 0) {
                                adapter.notifyItemRangeChanged(viewPositions[0], viewPositions[1] - viewPositions[0] + 1);
                            }
                        }

                    }
                });
            }
        },100,1000);
    }

    /**
     * A cancelled Timer cannot be scheduled again, so the reference is dropped and StartTimer
     * builds a new one.
     */
    private void StopTimer() {

        Log.v("TEST","StopTimer");

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        PreferenceManager.getDefaultSharedPreferences( getContext() );

        switch (requestCode) {
            // Request 0 with RESULT_OK marks the list for a full reload on the next tick and
            // restarts the timer.
            case 0:
                if (resultCode == Activity.RESULT_OK) {
                    this.adapter.updateflug = true;
                    this.StartTimer();
                }
                break;
            case PICK_CONTACT_REQUEST:
                if( resultCode == Activity.RESULT_OK ) {
                    // ContactsActivity returns the picked contact's birth string, name and photo
                    // as extras.
                    Bundle bundle = data.getExtras();
                    if( data != null ) {
                        String birth = bundle.getString("birth");
                        String name  = bundle.getString("name");
                        Bitmap bmp   = (Bitmap)bundle.get("bmp");

                        MySecondBirthdayData birthdayData = new MySecondBirthdayData();

                        // The new item goes into the folder being shown; at the top level no
                        // parent key is set.
                        if(this.mykeyparent != null && this.mykeyparent.length() > 0 ){
                            birthdayData.setMykeyparent( this.mykeyparent );
                        }

                        if (name != null) {
                            birthdayData.setName(name);
                        } else {
                            birthdayData.setName("");
                        }

                        // The birth string is read by fixed positions: characters 0 to 3 give the
                        // year, 5 to 6 the month and 8 to 9 the day, and the separators are
                        // skipped. For month 3 and day 7, birthnum is "0307" parsed as 307;
                        // December 25 gives 1225. A string of any other length leaves the date
                        // unset, and non-digits in those positions throw NumberFormatException.
                        if (birth != null && birth.length() == 10 ) {
                            Integer year = Integer.valueOf(birth.substring(0, 4));
                            Integer month = Integer.valueOf(birth.substring(5, 7));
                            Integer day = Integer.valueOf(birth.substring(8, 10));

                            birthdayData.setBirth_year(year);
                            birthdayData.setBirth_month(month);
                            birthdayData.setBirth_day(day);

                            birthdayData.setBirthnum(Long.parseLong(String.format("%02d%02d", month, day)));
                        }

                        if( bmp != null ) {
                            // The photo is stored as the byte array that DbBitmapUtility produces.
                            byte[] conved = DbBitmapUtility.getBytes(bmp);
                            birthdayData.setImagedata(conved);
                        }

                        // Nothing is written to the database here. The prefilled record goes to
                        // createNewBirthday, which opens the schedule settings screen.
                        createNewBirthday(birthdayData);

                    }
                }
                break;
            case REQUESTCODE_ADDON:

                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menu) {

        switch (menu.getItemId()) {
            case R.id.editBirths:
                // Toggles edit mode and flips the menu title. Leaving edit mode clears the
                // selection, restores the normal toolbar and restarts the timer. Entering it stops
                // the timer, so no periodic rebinding runs while rows are being selected, and
                // shows the editing toolbar.
                if ( this.adapter.editmode ) {
                    adapter.editmode = false;
                    adapter.resetSelectedArray();
                    menu.setTitle(getResources().getString(R.string.editBirths));
                    createBottomToolbarNormal();
                    StartTimer();

                } else {
                    adapter.editmode = true;
                    StopTimer();
                    menu.setTitle(getResources().getString(R.string.editDone));
                    createBottomToolbarEditing();
                }
                return true;
            case R.id.action_showfolders:
                // Flips the folder display setting held by MainActivity, then reloads the list
                // with the new value.
                MainActivity.context.changeShowFolders();
                List<MySecondBirthdayData> schedules = this.dba.createCurrentBirthdayArray( MainActivity.blShowFolders );
                this.adapter.updateList( schedules, this.blShowTime, this.blShowAge );
                this.adapter.notifyDataSetChanged();
                return true;
            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(menu);
        }
    }

    @Override
    public void onDestroyView() {
        // During a move the list, adapter and database helper are kept for reuse when this
        // fragment returns. Otherwise the adapter is detached from the RecyclerView and every
        // reference is dropped, which the timer's null check depends on.
        if( !STATE_MOVING ) {
            this.adapter.editmode = false;
            if( mylist != null) {
                mylist.setItemAnimator( null );
                mylist.setAdapter(null);
                mylist = null;
            }
            adapter = null;
            dba = null;
        }
        super.onDestroyView();
    }

    /**
     * Shows a plain message box; pressing OK sets the given activity's result to RESULT_OK.
     */
    public static void showDialog(Activity activity, String title, String message) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                activity.setResult(Activity.RESULT_OK);
            }
        });
        builder.create();
        builder.show();
    }

    //---------------------------------------------------
    // Canvasのコンテンツを保存
    public Bitmap getViewBitmap(View view) {
        // Returns a copy of the view's drawing cache, or null when no cache could be built. The
        // copy is made before the cache is disabled, so the returned bitmap stays usable after the
        // cache is released.
        view.setDrawingCacheEnabled(true);

        Bitmap cacheBmp = view.getDrawingCache();
        if( cacheBmp == null ) {
            return null;
        }
        Bitmap viewBmp = Bitmap.createBitmap(cacheBmp);
        view.setDrawingCacheEnabled(false);
        return viewBmp;
    }

    /**
     * Writes the view as a PNG into output, replacing any earlier content. PNG is lossless, so the
     * quality value 90 has no effect. If opening the file fails, the method returns early; a
     * failure while writing is logged and the stream is still closed.
     */
    public void saveCapture(View view, File output) {
        Bitmap cacheBmp = getViewBitmap(view);
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(output, false);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        try {
            cacheBmp.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.flush();
        } catch (Exception ex){
            ex.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e2) {

                }
            }
        }
    }


    private String captureFileName() {

        Locale locale = Locale.getDefault();
        // The name is the current time to the second, so taps within one second map to the same
        // path. The pattern uses hh, which is a 12-hour clock. The path is stored in
        // currentCaptFileName first. An existing file is reused, and the parent folder is created
        // on first use.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddhhmmss", locale);

        File shareFile = new File(FirstFragment.context.getCacheDir(),"share_cache/" + sdf.format(new Date()) + ".png");
        this.currentCaptFileName = shareFile.toString();
        if (!shareFile.exists()) {
            try {
                shareFile.getParentFile().mkdirs();
                shareFile.createNewFile();
            } catch (IOException e){
                e.printStackTrace();
            }
        }
        return this.currentCaptFileName;
    }

    //---------------------------------------------------
    // EditDialogFragment
    //---------------------------------------------------
    public void tappedShare(){

        // Must follow an onRecyclerClicked that set currentCaptFileName. Shares that screenshot
        // together with the text built by GetPostText, turning the file into a content URI through
        // the given FileProvider authority.
        File captureFile = new File( this.currentCaptFileName );
        String strText = this.GetPostText();

        ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(getActivity());

        Uri attachmentUri = FileProvider.getUriForFile( FirstFragment.context, "jp.zallalix.android.birthday.fileprovider", captureFile);
        builder.setChooserTitle("Choose App");
        builder.setText(strText);
        // With a URI the share is sent as image/png carrying both the text and the image;
        // otherwise it is sent as plain text.
        if (attachmentUri != null) {
            builder.setType("image/png");
            builder.addStream(attachmentUri);
        } else {
            builder.setType("text/plain");
        }
        builder.startChooser();
    }

    /**
     * Item dialog callbacks. Edit opens the settings screen for the tapped row and remove asks for
     * confirmation. Cancel and both save variants restart the timer that onRecyclerClicked
     * stopped, and the saves also offer an ad.
     */
    public void tappedEdit(){
        this.editBirthday();
    }

    public void tappedRemove(){
        this.blShowDialog = true;
        this.showDeleteWindow( this.getActivity() );
    }

    public void tappedCancel(){
        this.StartTimer();
    }

    public void tappedSave(){
        this.StartTimer();
        MainActivity.context.showAdChallenge();
    }

    public void tappedSave(MySecondBirthdayData birthdayData){

        try {
            // Writes the edited record under its own id. A failed update is only logged, and the
            // timer restarts either way.
            this.dba.updateBirthday( birthdayData.getId(), birthdayData );
        } catch (Exception e) {
            Log.e("updateBirthday",e.getLocalizedMessage());
        }
        this.StartTimer();

        MainActivity.context.showAdChallenge();

    }

    //---------------------------------------------------
    // Recycler View

    public void onRecyclerClicked(View view, int clickedposition) {

        MySecondBirthdayData birthdayData = this.adapter.getItem(clickedposition);
        if( birthdayData == null ) return;

        // Refresh stays stopped for the rest of this interaction. Each outcome of the item dialog,
        // or the resume after a folder opens, starts it again.
        this.StopTimer();

        // Kind 1 rows are folders. Instead of the item dialog, a new FirstFragment for that folder
        // replaces this one. It receives this level's cnt, so its own cnt is one higher, plus the
        // folder's key, its name as the title, and its record id.
        if( birthdayData.getKind() == 1  ){
            FragmentManager fragmentManager = getParentFragmentManager();
            if (fragmentManager != null) {

                boolean blTime = false;
                if( birthdayData.getFixedage() != 0 ){
                    blTime = true;
                }

                boolean blAge = false;
                if( birthdayData.getNoyear() != 0 ){
                    blAge = true;
                }
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.addToBackStack( String.valueOf( this.cnt ));
                transaction.setCustomAnimations(R.anim.slide_from_right , R.anim.slide_to_left, R.anim.slide_from_left, R.anim.slide_to_right);
                transaction.replace(R.id.container, FirstFragment.newInstance( this.cnt, birthdayData.getMykeyfolder(), birthdayData.getName(), birthdayData.getId() ), "FOLDER");
                transaction.commit();
            }
            return;
        }

        // For an ordinary item, its position and id are kept for the dialog callbacks. A
        // screenshot is saved now so that tappedShare can attach it later.
        this.selectedposition = clickedposition;

        currentpositionid = birthdayData.getId();

        File fs = new File( this.captureFileName() );
        // Here view is the tapped row passed in. On tablets only its itemlayout child is captured;
        // otherwise the whole row is.
        if( getResources().getBoolean( R.bool.is_tablet )){
            saveCapture( view.findViewById( R.id.itemlayout ), fs);
        }else {
            saveCapture( view, fs);
        }
        Log.d( "TEST", "clicked " + String.valueOf( clickedposition ) );

        // The dialog reports back through the tapped* methods of this fragment.
        EditDialogFragment dialog = new EditDialogFragment(this,birthdayData);
        dialog.show(this.getParentFragmentManager(),"" );
    }

    /**
     * Kind 0 moves the folder up and 1 moves it down, as chosen from the long-press menu. The list
     * is reloaded only when the adapter reports that the move took place.
     */
    void folderMove(MySecondBirthdayData item, int kind ){
       if( this.adapter.folderMove(item,kind) ){
            List<MySecondBirthdayData> schedules = dba.createCurrentBirthdayArray( MainActivity.blShowFolders );
            adapter.updateList( schedules, blShowTime, blShowAge );
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A long press has an effect only on folders (kind 1), where a popup offers move up, move down
     * and rename.
     */
    public void onRecyclerLongClicked(View view, int longclickedposition) {
        MySecondBirthdayData item = this.adapter.getItem(longclickedposition);

        if( item == null ){
            return;
        }
        if( item.getKind() == 1 ){
            PopupMenu popupMenu = new PopupMenu(this.getContext(), view);
            MenuInflater inflater = popupMenu.getMenuInflater();
            inflater.inflate( R.menu.popup_editfolder, popupMenu.getMenu() );
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item2) {
                    switch (item2.getItemId()) {
                        case R.id.move_up:
                            folderMove(item,0);
                            return true;
                        case R.id.move_down:
                            folderMove(item,1);
                            return true;
                        case R.id.rename_folder:
                            AlertDialog.Builder builder = new AlertDialog.Builder(FirstFragment.this.getActivity());
                            builder.setTitle( getString(R.string.titleRenameFolder) );
                            // The rename field starts with the current name. An empty result is
                            // refused with a message and nothing is written; otherwise the record
                            // is updated and the list reloaded.
                            final EditText input = new EditText( FirstFragment.this.getActivity() );
                            input.setInputType(InputType.TYPE_CLASS_TEXT);
                            input.setText( item.getName() );
                            builder.setView(input);
                            builder.setPositiveButton(
                                getString(R.string.btnRename),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String name = input.getText().toString();
                                        if( name != null && name.length() != 0 ) {
                                            item.setName(name);
                                            try {
                                                dba.updateBirthday(item.getId(), item);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            List<MySecondBirthdayData> schedules = dba.createCurrentBirthdayArray(MainActivity.blShowFolders);
                                            adapter.updateList(schedules, blShowTime, blShowAge);
                                            adapter.notifyDataSetChanged();
                                        }else{
                                            new AlertDialog.Builder(FirstFragment.this.getActivity())
                                                    .setTitle(getString(R.string.Message))
                                                    .setMessage(getString(R.string.msgNeedFolderName))
                                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                        }
                                                    })
                                                    .show();
                                        }
                                    }
                                }
                            );
                            builder.setNegativeButton(
                                    getString(R.string.Cancel),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    }
                            );
                            builder.show();
                            return true;
                    }
                    // Menu ids not handled above report false.
                    return false;
                }
            });
            popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                public void onDismiss(PopupMenu menu) {
                }
            });
            popupMenu.show();
        }
    }


    /**
     * The single-choice list uses index 0 for on and 1 for off, preselected from blShowAge. The
     * chosen index is held in a one-element list because the anonymous listeners can only capture
     * effectively final locals. OK applies the choice; Cancel changes nothing.
     */
    void showSelectAgeDialog(){

        String[] items = { this.getString(R.string.action_age_on), this.getString(R.string.action_age_off) };
        int checked = 0;

        if( !this.blShowAge ) {
            checked = 1;
        }
        List<Integer> checkedItems = new ArrayList<>();
        checkedItems.add(checked);

        new android.app.AlertDialog.Builder(this.getContext())
                .setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkedItems.clear();
                        checkedItems.add(which);
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if ( !checkedItems.isEmpty()  ) {
                            Log.d("checkedItem:", "" + checkedItems.get(0));
                            if (checkedItems.get(0) == 0) {
                                FirstFragment.this.blShowAge = true;
                                FirstFragment.this.btnAge.setText( R.string.age_s );
                            } else {
                                FirstFragment.this.blShowAge = false;
                                FirstFragment.this.btnAge.setText( R.string.age_h );
                            }

                            // Inside a folder the choice is saved as 1 or 0 in the folder record's
                            // noyear field, which onViewCreated reads back. At the top level it
                            // goes to shared preferences. Either way the adapter is then given
                            // both current options.
                            if( mykeyparent != null && mykeyparent.length() > 0 ){

                                MySecondBirthdayData birthdayData = dba.targetItem( folderID );
                                int lOption = 0;
                                if( blShowAge ){
                                    lOption = 1;
                                }
                                birthdayData.setNoyear(lOption);
                                try {
                                    dba.updateBirthday( birthdayData.getId(), birthdayData );
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }else {
                                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(FirstFragment.this.getContext());
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putBoolean(PREF_SHOWAGE, FirstFragment.this.blShowAge);
                                editor.apply();
                            }
                            FirstFragment.this.adapter.changeShowTimeAge(FirstFragment.this.blShowTime, FirstFragment.this.blShowAge);

                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Works like showSelectAgeDialog but for times: index 0 is on, and inside a folder the choice
     * is stored in the record's fixedage field.
     */
    void showSelectTimeDialog(){

        String[] items = { this.getString(R.string.action_time_on), this.getString(R.string.action_time_off) };
        int checked = 0;

        if( !this.blShowTime ) {
            checked = 1;
        }
        List<Integer> checkedItems = new ArrayList<>();
        checkedItems.add(checked);

        new android.app.AlertDialog.Builder(this.getContext())
                .setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkedItems.clear();
                        checkedItems.add(which);
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if ( !checkedItems.isEmpty()  ) {
                            Log.d("checkedItem:", "" + checkedItems.get(0));
                            if (checkedItems.get(0) == 0) {
                                FirstFragment.this.blShowTime = true;
                                FirstFragment.this.btnTime.setText( R.string.time_s );
                            } else {
                                FirstFragment.this.blShowTime = false;
                                FirstFragment.this.btnTime.setText( R.string.time_h );
                            }

                            if( mykeyparent != null && mykeyparent.length() > 0 ){

                                MySecondBirthdayData birthdayData = dba.targetItem( folderID );
                                int lOption = 0;
                                if( blShowTime ){
                                    lOption = 1;
                                }
                                birthdayData.setFixedage(lOption);
                                try {
                                    dba.updateBirthday( birthdayData.getId(), birthdayData );
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }else {
                                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(FirstFragment.this.getContext());
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putBoolean(PREF_SHOWTIME, FirstFragment.this.blShowTime);
                                editor.apply();
                            }
                            FirstFragment.this.adapter.changeShowTimeAge(FirstFragment.this.blShowTime, FirstFragment.this.blShowAge);

                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Asks for a folder name. A non-empty name creates the folder; an empty one only shows a
     * message.
     */
    void showNewFolderDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(FirstFragment.this.getActivity());
        builder.setTitle( getString(R.string.titleNewFolder) );
        final EditText input = new EditText( FirstFragment.this.getActivity() );
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = input.getText().toString();
                if( name != null && name.length() != 0 ) {
                    createNewFolder(name);
                }else{
                    new AlertDialog.Builder(FirstFragment.this.getActivity())
                            .setTitle(getString(R.string.Message))
                            .setMessage(getString(R.string.msgNeedFolderName))
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .show();
                }
            }
        });
        builder.setNegativeButton(
                getString(R.string.Cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }
        );
        builder.show();
    }

    /**
     * Adds a record holding only a name, with kind 1 (the value onRecyclerClicked treats as a
     * folder) under this level's key. If the insert throws, the error is logged and the list is
     * still reloaded.
     */
    void createNewFolder(String folderName ){

        MySecondBirthdayData birthdayData = new MySecondBirthdayData();
        birthdayData.setName(folderName);

        try {
            this.dba.addNewBirthday( birthdayData, 1, this.mykeyparent );
        } catch (Exception e) {
            Log.e("addNewMemo",e.getLocalizedMessage());
        }

        List<MySecondBirthdayData> schedules = this.dba.createCurrentBirthdayArray( MainActivity.blShowFolders );
        this.adapter.updateList( schedules, this.blShowTime, this.blShowAge );
        this.adapter.notifyDataSetChanged();

    }

    /**
     * Opens the schedule settings screen for the given record, pushed under this level's cnt. It
     * passes true here, while editBirthday passes false. onBirthdaySaved pops the screen
     * afterwards.
     */
    void createNewBirthday( MySecondBirthdayData birthdayData ){

        FragmentManager fragmentManager = getParentFragmentManager();
        if (fragmentManager != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.addToBackStack(String.valueOf(this.cnt));
            transaction.setCustomAnimations(R.anim.slide_from_right, R.anim.slide_to_left, R.anim.slide_from_left, R.anim.slide_to_right);
            ScheduleSettingFragment scheduleSettingFragment = ScheduleSettingFragment.newInstance( this.cnt, birthdayData, true );
            scheduleSettingFragment.setOnScheduleSettingFragmentListener(this);
            transaction.replace(R.id.container, scheduleSettingFragment, "BIRTHDAY");
            transaction.commit();
        }
    }

    /**
     * Opens the same settings screen for the row at selectedposition, so it depends on
     * onRecyclerClicked having set that position.
     */
    void editBirthday(){
        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        transaction.addToBackStack(String.valueOf(this.cnt));
        transaction.setCustomAnimations(R.anim.slide_from_right, R.anim.slide_to_left, R.anim.slide_from_left, R.anim.slide_to_right);
        ScheduleSettingFragment scheduleSettingFragment = ScheduleSettingFragment.newInstance( this.cnt, this.adapter.getItem(selectedposition), false);
        scheduleSettingFragment.setOnScheduleSettingFragmentListener(this);
        transaction.replace(R.id.container, scheduleSettingFragment, "BIRTHDAY");
        transaction.commit();
    }

    /**
     * Adding from contacts starts with the contacts permission check, which leads to pickupContact
     * once the permission is granted.
     */
    void createFromContacts(){
        this.checkPermission();
    }


    void showSelectAddDialog(){

        String[] items;

        // The new-folder entry exists only while folders are shown, so a which value of 2 can only
        // come from that three-item list.
        if( MainActivity.blShowFolders ) {
            items = new String[]{this.getString(R.string.action_direct), this.getString(R.string.action_contacts), this.getString(R.string.titleNewFolder)};
        }else{
            items = new String[]{this.getString(R.string.action_direct), this.getString(R.string.action_contacts)};
        }

        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder( this.getContext() );
        alertDialog.setTitle( this.getString(R.string.action_settings) );
        alertDialog.setItems( items, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        if( which == 0 ) {
                            MySecondBirthdayData birthdayData = new MySecondBirthdayData();
                            if(mykeyparent != null && mykeyparent.length() > 0 ){
                                birthdayData.setMykeyparent( mykeyparent );
                            }
                            createNewBirthday( birthdayData );
                        }else if( which == 1 ){
                            createFromContacts();
                        }else{
                            showNewFolderDialog();
                        }
                    }
                })
                .setNegativeButton(this.getString(R.string.Cancel), null )
                .show();
    }

    /**
     * Builds the share text from the laid-out row at selectedposition, so that row must still be
     * on screen. A row marked today gets a fixed greeting form. Otherwise the days text, plus the
     * time text when times are shown, fills a localized template, which gets a fixed character
     * sequence at both ends and a localized tail.
     */
    private String GetPostText(){
        String strText;

        ScheduledRAdapter.MyViewHolder holder = (ScheduledRAdapter.MyViewHolder) mylist.findViewHolderForAdapterPosition( this.selectedposition );

        if( holder.blToday ){
            strText = String.format("\uD83C\uDF82%s%s%s%s%s http://birthday.example/share %s ", getString( R.string.share_today) , holder.textTitle.getText(), getString( R.string.share_s ), getString( R.string.share_birthday ), getString( R.string.share_desu ), "#birthdayapp" );
        }else{
            if( this.blShowTime ){
                strText = String.format( getString(R.string.birthdayTextMessageDayTimeBody), holder.textTitle.getText(), getString( R.string.share_s ), getString( R.string.share_birthday ), holder.textDays.getText(), holder.textTime.getText() );
                strText = "\uD83C\uDF82"+strText+"\uD83C\uDF82"+getString( R.string.birthdayTextMessageDayTimeTail );
            }else {
                strText = String.format(getString(R.string.birthdayTextMessageDaysBody), holder.textTitle.getText(), getString( R.string.share_s ), getString( R.string.share_birthday ), holder.textDays.getText());
                strText = "\uD83C\uDF82"+strText+"\uD83C\uDF82"+getString( R.string.birthdayTextMessageDaysTail);
            }
        }

        return strText;
    }

    /**
     * Yes deletes the tapped item and sets the activity result; No does nothing. The dismiss
     * listener runs however the dialog closes, so blShowDialog is always cleared and the timer
     * always restarted.
     */
    private void showDeleteWindow(Activity activity) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
        builder.setTitle(R.string.menu_remove);
        builder.setMessage(R.string.menu_removemsg);
        builder.setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                deleteSchedule();
                activity.setResult(Activity.RESULT_OK);
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                blShowDialog = false;
                StartTimer();
            }
        });
        builder.create();
        builder.show();
    }

    private void deleteSchedule() {

        // The alarm for the id is cancelled before the record is removed, and a failed removal is
        // only logged. updateflug makes the next tick of the restarted timer rebuild the list.
        MyAlarm alm = new MyAlarm(getActivity());
        alm.alarmCancel( this.currentpositionid );

        try {
            this.dba.removeBirthday(this.currentpositionid);
        } catch (Exception e) {
            Log.e("removeSchedule",e.getLocalizedMessage());
        }

        this.adapter.updateflug = true;

    }

    //---------------------------------------------------
    // パーミッション

    private final int REQUEST_PERMISSION_READ = 1001;
    private final int REQUEST_PERMISSION_WRITE = 1002;
    private boolean blParmissionRead = false;
    private boolean blParmissionWrite = false;

    /**
     * Starts the storage permission chain: write first, then read once write is granted.
     */
    public void chackReadWriteParmission() {
        this.checkPermission( REQUEST_PERMISSION_WRITE );
    }

    public void checkPermission( int permissionCode ) {

        // A missing permission is requested through ActivityCompat with the activity, so the
        // result goes to the activity and not to this fragment's onRequestPermissionsResult.
        if( permissionCode == REQUEST_PERMISSION_WRITE ) {
            int permissionWriteCheck = ContextCompat.checkSelfPermission( getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE );

            if( permissionWriteCheck == PackageManager.PERMISSION_GRANTED) {
                this.blParmissionWrite = true;
                this.checkPermission( REQUEST_PERMISSION_READ );
            }else{
                this.requestWritePermission();
            }
        }else if( permissionCode == REQUEST_PERMISSION_READ ){
            int permissionReadCheck = ContextCompat.checkSelfPermission( getContext(), Manifest.permission.READ_EXTERNAL_STORAGE );
            if( permissionReadCheck == PackageManager.PERMISSION_GRANTED ) {
                this.blParmissionRead = true;
            }else{
                this.requestReadPermission();
            }
        }
    }

    /**
     * Request code shared by all three permission requests. Only the contacts request uses the
     * fragment's own requestPermissions, so only its result reaches onRequestPermissionsResult
     * here.
     */
    private final int REQUEST_PERMISSION = 1000;

    private void requestWritePermission() {
        // Both branches request the permission; the branch without a rationale shows the storage
        // notice as a toast first.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION);
        } else {
            Toast toast = Toast.makeText( getContext(), getString(R.string.request_storage), Toast.LENGTH_SHORT);
            toast.show();
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION);
        }
    }

    private void requestReadPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION);
        } else {
            Toast toast = Toast.makeText( getContext(), getString(R.string.request_storage), Toast.LENGTH_SHORT);
            toast.show();
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION);
        }
    }

    /**
     * Contacts permission check: when it is granted the picker opens at once; otherwise it is
     * requested and onRequestPermissionsResult continues.
     */
    public void checkPermission() {

        int permissionCheck = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            // 既に許可されているので処理を実行
            this.pickupContact();
        } else {
            // 許可されていないのでパーミッション許可ダイアログを表示
            this.requestContactsPermission();
        }
    }

    private void requestContactsPermission() {
        // 許可されていない時の処理
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_CONTACTS)) {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_PERMISSION);
        } else {
            Toast toast = Toast.makeText( getContext(), getString(R.string.request_storage), Toast.LENGTH_SHORT);
            toast.show();
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION) {
            // An empty grantResults array, which comes with an interrupted request, counts as a
            // denial and shows the notice.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 許可されたので連絡先を選択
                this.pickupContact();
            } else {
                // それでも拒否された時の対応
                Toast toast = Toast.makeText( getContext(), getString(R.string.request_storage), Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    private void pickupContact() {
        Intent intent = new Intent( getActivity(), ContactsActivity.class );
        // ContactsActivity's result returns to onActivityResult under PICK_CONTACT_REQUEST.
        startActivityForResult(intent, PICK_CONTACT_REQUEST );
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onMoveFolder( int targetFolder, String targetKey, String targetFolderName ){

        FragmentManager fragmentManager = getParentFragmentManager();
        // Pops the entry that openMoveView pushed and everything above it, which brings this
        // instance back with its selection intact, then asks for confirmation. An empty target key
        // means the top level, so the topFolder string names it.
        fragmentManager.popBackStack(String.valueOf( this.cnt ), FragmentManager.POP_BACK_STACK_INCLUSIVE);

        if( targetKey == null || targetKey.length() == 0 ){
            targetFolderName = getString(R.string.topFolder);
        }
        String strMessage = String.format( getString(R.string.dlgMessageMove), targetFolderName );

        new AlertDialog.Builder(FirstFragment.this.getActivity())
            .setTitle(getString(R.string.Message))
            .setMessage(strMessage)
            .setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // OK moves the selection and leaves edit mode; Cancel only leaves edit
                            // mode. Both clear STATE_MOVING and restore the normal toolbar.
                            adapter.moveSelectedMemoFolder( targetKey );
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        adapter.editmode = false;

                        adapter.resetSelectedArray();
                        STATE_MOVING = false;
                        List<MySecondBirthdayData> schedules = dba.createCurrentBirthdayArray( MainActivity.blShowFolders );
                        adapter.updateList( schedules, blShowTime, blShowAge );
                        adapter.notifyDataSetChanged();

                        createBottomToolbarNormal();

                    }
                }
            )
            .setNegativeButton(
                    getString(R.string.Cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            adapter.editmode = false;
                            adapter.resetSelectedArray();

                            createBottomToolbarNormal();

                            STATE_MOVING = false;
                        }
                    }
            )
            .show();

    }

    @Override
    public void onMoveFolderCancel(){
        // Steps back one screen. popBackStack is asynchronous, so the flag is already clear when
        // this fragment returns, and its view is inflated and set up again instead of reused.
        STATE_MOVING = false;
        FragmentManager fragmentManager = getParentFragmentManager();
        fragmentManager.popBackStack();
    }

    @Override
    public void onMoveFolderAllCancel(){
        // Pops everything from this fragment's move entry upward, as onMoveFolder does, but
        // nothing is moved; with the flag already clear, the returning view is rebuilt.
        STATE_MOVING = false;
        FragmentManager fragmentManager = getParentFragmentManager();
        fragmentManager.popBackStack( String.valueOf( this.cnt ), FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    // コールバック
    @Override
    public void onBirthdaySaved(){
        // Called when the settings screen finishes saving. The pop returns to this list, whose
        // onResume restarts the timer.
        FragmentManager fragmentManager = getParentFragmentManager();
        fragmentManager.popBackStack();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {

        // Submitting only removes focus from the search field; returning false lets the default
        // handling continue.
        searchView.clearFocus();
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Every text change, including clearing the text, passes the search word to the database
        // helper and rebuilds the list, so filtering follows each keystroke.
        this.dba.setSearchWord( newText );
        List<MySecondBirthdayData> schedules = dba.createCurrentBirthdayArray(MainActivity.blShowFolders);
        adapter.updateList(schedules, blShowTime, blShowAge);
        adapter.notifyDataSetChanged();
        return false;
    }

}
