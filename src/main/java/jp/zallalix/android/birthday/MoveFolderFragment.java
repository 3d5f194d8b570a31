/*
 * Lists the folders under one parent folder so the user can go deeper or choose the folder on
 * screen as the move target. Tapping a row replaces this fragment in the container with a new
 * instance for that folder. The new instance goes on the back stack one level deeper and gets the
 * same listener, return id and excluded-folder list. Back pops one level, or at the first level
 * asks the listener to cancel. The button reports the current folder to the listener, and the
 * cancel menu item ends the whole move. The database helper is given the parent key and the
 * exclusions before the adapter reads its rows from it.
 */
package jp.zallalix.android.birthday;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class MoveFolderFragment extends Fragment implements OnRecyclerListener, OnBackPressedListener {

    /**
     * Keys under which newInstance writes the arguments and onViewCreated reads them back, so both
     * must use the same constant.
     */
    private static final String ARG_COUNTER = "paramCounter";
    private static final String ARG_TITLE = "paramTitle";
    private static final String ARG_KEY = "paramKey";
    private static final String ARG_RETURNID = "paramReturnID";
    private static final String ARG_ARRAY = "paramArray";

    MySecondDBAccess mydba;

    /**
     * Nesting depth: the counter argument plus one. A first level built with counter 0 has depth
     * 1, and each level it opens adds one. It stays 0 when no arguments were given.
     */
    private int cnt = 0;
    private RecyclerView mylist;
    String mytitle;
    String mykeyparent;
    ArrayList<String> exceptFolders;
    int returnFragmentID = 0;
    private MoveFolderRecyclerAdapter adapter;

    /**
     * The listener is not stored in the arguments, so onRecyclerClicked hands it to each deeper
     * level through the setter.
     */
    OnMoveFolderFragmentListener callback = null;

    public void setOnMoveFolderFragmentListener(OnMoveFolderFragmentListener listener) {
        this.callback = listener;
    }

    // コンテナActivityに実装してもらうイベントリスナー
    public interface OnMoveFolderFragmentListener {
        /**
         * id echoes the return id given to newInstance, and keyfolder and title describe the
         * folder currently shown.
         */
        void onMoveFolder(int id, String keyfolder, String title);
        void onMoveFolderCancel();
        void onMoveFolderAllCancel();
    }

    @Override
    public void onBackPressed() {
        // Depth 1 or less is the first level, or a fragment built without arguments, so back
        // cancels the move instead of popping. Deeper levels pop to their parent, e.g. depth 2
        // returns to depth 1.
        if(cnt <= 1) { // Root Folder
            if (callback != null) {
                callback.onMoveFolderCancel();
            }
        }else{
            FragmentManager fragmentManager = getParentFragmentManager();
            fragmentManager.popBackStack();
        }
    }

    /**
     * An empty parent key marks the top level, which shows the app name with no up arrow; any
     * other level shows its folder title with an up arrow. The casts require the host activity to
     * be MainActivity.
     */
    void onFragmentManagerBackstackChanged() {
        if(mykeyparent.length()>0){
            ((MainActivity)getActivity()).getSupportActionBar().setTitle(mytitle);
            ((MainActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }else{
            ((MainActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.app_name));
            ((MainActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }


    public MoveFolderFragment() {
        // Required empty public constructor
    }

    /**
     * counter is the caller's depth, which onViewCreated turns into this level's depth by adding
     * one.
     */
    public static MoveFolderFragment newInstance(int returnid, int counter, String keyparent, String title, ArrayList<String> folderlist) {
        MoveFolderFragment fragment = new MoveFolderFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_RETURNID, returnid);
        args.putInt(ARG_COUNTER, counter);
        args.putString(ARG_KEY, keyparent);
        args.putString(ARG_TITLE,title);
        args.putStringArrayList(ARG_ARRAY, folderlist);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_move_folder, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without this flag the fragment would not receive onOptionsItemSelected for the cancel
        // item.
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        if (args != null) {
            this.cnt = args.getInt(ARG_COUNTER)+1;
            this.returnFragmentID = args.getInt(ARG_RETURNID);
            this.mytitle = args.getString(ARG_TITLE);
            this.mykeyparent = args.getString(ARG_KEY);
            this.exceptFolders = args.getStringArrayList(ARG_ARRAY);
        }

        // The helper needs the parent key and the exclusions before the adapter is built, because
        // the adapter's constructor reads its folder list from this helper once.
        mydba = new MySecondDBAccess(this.getActivity());
        mydba.setMykeyparent(this.mykeyparent);
        mydba.setExceptFolders(this.exceptFolders);

        mylist = view.findViewById(R.id.gridMoveView);
        mylist.setHasFixedSize(true);
        adapter = new MoveFolderRecyclerAdapter(this.getActivity(),mydba,this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getActivity());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        mylist.setLayoutManager(layoutManager);
        mylist.setAdapter(adapter);

        Button btnmove = view.findViewById(R.id.btnMoveTo);
        btnmove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the folder on screen, its key and title, as the target, together with
                // the return id passed in at creation.
                callback.onMoveFolder(returnFragmentID, mykeyparent, mytitle);
            }
        });

        // Runs after the arguments are read, because it needs mykeyparent, which is assigned
        // above.
        onFragmentManagerBackstackChanged();
    }

    @Override
    public void onRecyclerClicked(View view, int position) {
        // getItem returns null for a position outside the list, and the tap is then ignored.
        MySecondBirthdayData data = this.adapter.getItem(position);

        if(data == null){
            return;
        }

        FragmentManager fragmentManager = this.getParentFragmentManager();
        if(fragmentManager != null){
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // The entry is named after the depth being left, e.g. mov1 when leaving the first
            // level, and popping it brings this level back.
            fragmentTransaction.addToBackStack("mov"+String.valueOf(cnt));
            // These are set before replace so they apply to it: going deeper slides in from the
            // right and out to the left, and popping uses the reverse pair.
            fragmentTransaction.setCustomAnimations(R.anim.slide_from_right,R.anim.slide_to_left,R.anim.slide_from_left,R.anim.slide_to_right);
            // The child takes this depth as its counter and the tapped folder as its parent, and
            // it gets the same return id and exclusions so they carry through every level.
            MoveFolderFragment fragmentNew = MoveFolderFragment.newInstance(returnFragmentID,cnt,data.getMykeyfolder(), data.getName(),exceptFolders);
            fragmentNew.setOnMoveFolderFragmentListener(this.callback);
            fragmentTransaction.replace(R.id.container,fragmentNew,"MOVE");
            fragmentTransaction.commit();
        }

    }

    @Override
    public void onRecyclerLongClicked(View view, int position) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // This cancels the move from any depth, whereas back cancels only at the first level.
        if (id == R.id.moveCancel) {
            if (callback != null) {
                callback.onMoveFolderAllCancel();
            }
        }

        return super.onOptionsItemSelected(item);

    }


}
