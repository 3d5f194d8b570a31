/*
 * Shows a progress screen while a database step runs in the background, then lets the user
 * continue into the main app. onViewCreated hides the action bar, binds the views, and starts an
 * UpdateWork task with this fragment as its delegate. When the task ends, processFinish swaps the
 * spinner for a finished message and reveals the done button. Tapping that button replaces this
 * fragment with FirstFragment.
 */
package jp.zallalix.android.birthday.update;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.zallalix.android.birthday.FirstFragment;
import jp.zallalix.android.birthday.MainActivity;
import jp.zallalix.android.birthday.R;

public class UpdateFragment extends Fragment implements AsyncResponse {

    TextView textView;
    ProgressBar progressBar;
    Button doneButton;

    String strDone;

    public UpdateFragment() {
        // Required empty public constructor
    }

    public static UpdateFragment newInstance() {
        UpdateFragment fragment = new UpdateFragment();

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_update, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cast needs the host activity to be MainActivity, since its support action bar is
        // hidden here.
        MainActivity activity = (MainActivity)getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.hide();

        progressBar = view.findViewById(R.id.update_progressBar);
        textView = view.findViewById(R.id.update_textView);
        doneButton = view.findViewById(R.id.update_done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startApp();
            }
        });
        // The button stays hidden until processFinish shows it, so the user cannot leave before
        // the work completes.
        doneButton.setVisibility(View.INVISIBLE);

        // Read once here, before the task starts, because processFinish uses this cached text
        // instead of looking it up again.
        strDone = getString(R.string.updating_done);

        UpdateWork task = new UpdateWork(getActivity(), this);
        // onPostExecute calls delegate.processFinish, so this must be set before execute or that
        // call has nothing to call.
        task.delegate = this;
        task.execute();
    }

    void doneDBUpdate() {
        progressBar.setVisibility(View.INVISIBLE);
        textView.setText(getString(R.string.updating_done));
        doneButton.setVisibility(View.VISIBLE);
    }

    void startApp() {
        FragmentManager fragmentManager = getParentFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Swaps this fragment out of the container for FirstFragment and tags the new fragment
        // "FOLDER".
        transaction.replace(R.id.container, FirstFragment.newInstance(0,"",getString(R.string.app_name),0), "FOLDER");
        transaction.commit();
    }

    @Override
    public void processFinish() {
        // Runs on the main thread through onPostExecute, so the views can be changed directly.
        progressBar.setVisibility(View.INVISIBLE);
        textView.setText(strDone);
        doneButton.setVisibility(View.VISIBLE);
    }
}
