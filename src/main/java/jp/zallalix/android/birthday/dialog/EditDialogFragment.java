/*
 * Builds a full-screen, untitled dialog for one birthday entry that shows its name and an editable
 * memo, and reports each button press to the listener given at construction. The memo as it stood
 * when the fragment was built is kept, and the edited text is compared with it. Save hands over
 * the updated entry only when the memo changed. Cancel asks for confirmation before dropping a
 * changed memo. Each button path ends by dismissing the dialog, and a fragment made without an
 * entry closes itself in onCreate.
 */
package jp.zallalix.android.birthday.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import jp.zallalix.android.birthday.MySecondBirthdayData;
import jp.zallalix.android.birthday.R;

public class EditDialogFragment extends DialogFragment {

	private EditDialogFragmentListener mListener;
	private MySecondBirthdayData mData;

	private EditText editMemo;
	/**
	 * Snapshot of the entry's memo, taken in the constructor before any editing; Save and Cancel
	 * compare the field's current text against it.
	 */
	private String beforeMemoText;
	
	// Used when the framework recreates the fragment. The listener and the entry are not kept,
	// so a recreated dialog closes itself in onCreate.
	public EditDialogFragment() {
		super();
	}

	public EditDialogFragment(EditDialogFragmentListener listener,MySecondBirthdayData data) {
		super();
	    mListener = listener;
	    mData = data;
	    // data must not be null, because its memo is read right away.
	    beforeMemoText = mData.getMemo();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Turning dialog mode off keeps the framework from calling onCreateDialog, which reads
		// mData and would fail on a fragment that has no entry.
		if (mData == null) {
			setShowsDialog(false);
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
        // The no-title feature has to be requested before setContentView, because
        // Window.requestFeature is refused once content has been added.
        dialog.getWindow().requestFeature( Window.FEATURE_NO_TITLE );
        dialog.getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.setContentView(R.layout.dialog_edit);
        // An outside touch does not close the dialog, so it cannot skip the Cancel check on an
        // edited memo.
        dialog.setCanceledOnTouchOutside(false);

        TextView textName = dialog.findViewById(R.id.textName);
        textName.setText(mData.getName());
        
        editMemo = dialog.findViewById(R.id.editTextMemo);
        editMemo.setText(beforeMemoText);

        dialog.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               mListener.tappedShare();
               dismiss();
            }
        });

        dialog.findViewById(R.id.btn_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	mListener.tappedEdit();
            	dismiss();
            }
        });

        dialog.findViewById(R.id.btn_remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	mListener.tappedRemove();
            	dismiss();
            }
        });

        dialog.findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The check uses exact string equality, so adding only a space counts as a change.
            	// The No button has a null listener, so it closes just the alert and leaves the
            	// edit dialog open.
            	if (editMemo.getText().toString().equals(beforeMemoText)) {
	            	mListener.tappedCancel();
	            	dismiss();
            	} else {	            	
	            	new AlertDialog.Builder(getActivity())
		    			.setTitle(getString(R.string.Message))
		    			.setMessage(getString(R.string.edit_memo_noequals))
		    			.setPositiveButton(getString(R.string.Yes),new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
		                    	mListener.tappedCancel();
		    	            	dismiss();
		    	            }
		    	        })
		    			.setNegativeButton(getString(R.string.No),null)
		    			.show();
            	}
            }
        });
        
        dialog.findViewById(R.id.buttonSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	String memo = editMemo.getText().toString();
            	// When the memo changed, the entry passed to the constructor is modified in place
            	// and handed over. When it did not change, the no-argument tappedSave is called
            	// instead.
            	if (!memo.equals(beforeMemoText)) {		            	
	            	mData.setMemo(memo);
	            	mListener.tappedSave(mData);
	            	dismiss();
            	} else {
            		mListener.tappedSave();
            		dismiss();
            	}
            }
        });

		return dialog;
	}
	
	// Callbacks for the dialog's buttons
	public interface EditDialogFragmentListener {
		/**
		 * Receives the same entry instance given to the constructor, with its memo already
		 * updated.
		 */
		public void tappedSave(MySecondBirthdayData data);
		public void tappedSave();
		public void tappedCancel();
		public void tappedRemove();
		public void tappedEdit();
		public void tappedShare();
	}

}
