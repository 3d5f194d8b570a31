/*
 * Edits one birthday record in a form and saves it through MySecondDBAccess. onViewCreated reads
 * the counter, the record and the new-record flag from the arguments. It then fills the name
 * field, the date picker, the two switches, the icon button and the notification controls from
 * currentData. The OK button runs SaveBirthday, which copies the controls back into currentData,
 * inserts or updates the row, stores the notification choice in SharedPreferences and tells the
 * listener. Icons come back from BGSelectActivity through bgSelectResultLauncher as either a
 * drawable name (selectedIconFile) or a decoded photo (selectedImageBitmap), and updateIconButton
 * shows whichever one is set. Create the fragment with newInstance and a non-null record, and set
 * the listener before the user can press OK.
 */
package jp.zallalix.android.birthday;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.io.File;

import jp.zallalix.android.birthday.settings.BGSelectActivity;

public class ScheduleSettingFragment extends Fragment {
    /**
     * SharedPreferences keys, in the "mydata" file, that hold the last saved notification type,
     * hour and minute. backupNotif writes them after a save, and inputNotifFromBackup reads them
     * to prefill a new record.
     */
    static final String PREF_BU_NOTIF_TYPE = "bu_notif_type";
    static final String PREF_BU_NOTIF_HOUR = "bu_notif_hour";
    static final String PREF_BU_NOTIF_MIN = "bu_notif_min";

    /**
     * Set by setOnScheduleSettingFragmentListener. finishConfigure calls it with no null check, so
     * it must be set before a save can finish.
     */
    OnScheduleSettingFragmentListener callback;

    MySecondDBAccess mydba;

    private int cnt = 0;
    private boolean isNew = true;
    /**
     * Icon source. A non-empty name means a drawable resource and a non-null bitmap means a photo.
     * The code clears one whenever it sets the other, and an empty name with a null bitmap means
     * no icon.
     */
    private String selectedIconFile = "";
    private Bitmap selectedImageBitmap = null;

    /**
     * 0 means no notification, and 1 to 4 match the popup items notif_type1 to notif_type4.
     */
    private int notifType = 0;
    /**
     * -1 marks a record that is not yet in the database. SaveBirthday replaces it with the id
     * returned by addNewBirthday.
     */
    private int dataNumber = -1;

    static final int PICK_ICON_REQUEST = 1;  // ICON 選択の REQUEST コード

    private DatePicker _datePicker;
    private ImageButton _iconButton;
    private Button _notifButton;
    private TextView _titleTimePicker;
    private TimePicker _timePicker;
    private EditText _editName;
    private EditText _editFixedAge;
    private Switch _swt_only_md;
    private Switch _swt_fixed_age;
    private Button _buttonOK;

    /**
     * Registered as a field initializer, so it exists before the fragment starts, which
     * registerForActivityResult requires. An empty "iconfile" extra means a built-in icon named by
     * "iconname". Otherwise it is a file name under the app's files directory holding the chosen
     * photo.
     */
    ActivityResultLauncher<Intent> bgSelectResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>(){
                @Override
                public void onActivityResult(ActivityResult activityResult) {
                    if (activityResult.getResultCode() == Activity.RESULT_OK) {
                        // BGSelectActivity から戻ってきた時の処理
                        Intent resultData = activityResult.getData();
                        String iconfile = resultData.getStringExtra("iconfile");
                        if (iconfile.length() == 0) {
                            // アイコンファイル画像
                            selectedImageBitmap = null;
                            selectedIconFile = resultData.getStringExtra("iconname");
                        } else {
                            // 写真ファイル
                            File tmpSavedFile = new File(getContext().getFilesDir() + "/" + iconfile);
                            if(tmpSavedFile.exists()) {
                                Bitmap tmpBitmap = BitmapFactory.decodeFile(tmpSavedFile.getAbsolutePath());
                                // createScaledBitmap stretches to exactly 240×240 without keeping
                                // the aspect ratio, so a 480×320 photo becomes 240×240 and looks
                                // squeezed sideways.
                                selectedImageBitmap = Bitmap.createScaledBitmap(tmpBitmap, 240, 240, true);
                                try {
                                    // The file is removed once decoded, so each returned photo
                                    // file is read only once. A failure to delete is ignored.
                                    tmpSavedFile.delete(); // 読み込み後、一時ファイルを削除
                                } catch (Exception e) {}
                            } else {
                                // A named file that no longer exists leaves no photo, and because
                                // selectedIconFile is also cleared below, no icon at all.
                                selectedImageBitmap = null;
                            }
                            selectedIconFile = "";
                        }
                        updateIconButton();
                    }
                }
            });

    public void setOnScheduleSettingFragmentListener(OnScheduleSettingFragmentListener l){
        callback =  l;
    }

    private static long alarmSecondAdd=50000;

    /**
     * Passes dataNumber, which is -1 for an unsaved record, so BGSelectActivity knows which record
     * the icon is for.
     */
    private void pickupImage() {
        Intent intent = new Intent(getActivity(), BGSelectActivity.class);
        intent.putExtra("datanumber", dataNumber);
        bgSelectResultLauncher.launch(intent);
    }

    private MySecondBirthdayData currentData = null;

    // Arguments 変数
    private static final String ARG_COUNTER = "paramCounter";
    private static final String ARG_ISNEW = "paramIsNew";
    private static final String ARG_BIRTHDATA = "paramData";

    // インスタンス生成
    static ScheduleSettingFragment newInstance(int counter, MySecondBirthdayData data, boolean isNewData) {
        // Packs the counter, the record and the new flag into the arguments Bundle, which
        // onViewCreated reads back.
        ScheduleSettingFragment fragment = new ScheduleSettingFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COUNTER, counter);
        args.putSerializable(ARG_BIRTHDATA, data);
        args.putBoolean(ARG_ISNEW, isNewData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_edit, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes every item the host contributed, so the edit screen shows no options menu. This
        // callback runs because onViewCreated calls setHasOptionsMenu(true).
        menu.clear();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        if (args != null) {
            cnt = args.getInt(ARG_COUNTER);
            // The stored counter is one more than the value passed to newInstance.
            cnt += 1;

            isNew = args.getBoolean(ARG_ISNEW);
            currentData = (MySecondBirthdayData) args.getSerializable(ARG_BIRTHDATA);
            // A new record keeps the -1 marker, and an existing one edits the row with its id.
            // currentData is dereferenced below with no null check, so a new record still needs a
            // non-null object.
            if (isNew) {
                dataNumber = -1;
            } else {
                dataNumber = currentData.getId();
            }
        }

        mydba = new MySecondDBAccess(this.getContext());

        //  Button, EditText などの参照変数割り当て
        _editName = view.findViewById(R.id.editTextTitle);
        _datePicker = view.findViewById(R.id.datePicker1);
        _iconButton = view.findViewById(R.id.iconButton);
        _notifButton = view.findViewById(R.id.notifButton);
        _titleTimePicker = view.findViewById(R.id.textViewNotifTimeTitle);
        _timePicker = view.findViewById(R.id.timePicker1);
        _buttonOK = view.findViewById(R.id.buttonOK);
        _swt_only_md = view.findViewById(R.id.swt_only_md);

        // Hides only the year spinner, found through the platform's internal "year" view id. The
        // picker still holds a year, and SaveBirthday still reads and stores it with noyear set to
        // 1.
        _swt_only_md.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // 月日のみなので、年を非表示化
                    View dateSpinner =  _datePicker.findViewById(Resources.getSystem().getIdentifier("year", "id", "android"));
                    dateSpinner.setVisibility(View.GONE);
                } else {
                    // 年を表示
                    View dateSpinner =  _datePicker.findViewById(Resources.getSystem().getIdentifier("year", "id", "android"));
                    dateSpinner.setVisibility(View.VISIBLE);
                }
            }
        });
        // Set after the listener is attached, so a change of state here also applies the year
        // visibility.
        if (currentData.getNoyear() != 0) {
            _swt_only_md.setChecked(true);
        } else {
            _swt_only_md.setChecked(false);
        }
        _editFixedAge =  view.findViewById(R.id.editTextAge);
        _swt_fixed_age = view.findViewById(R.id.swt_fixed_age);
        // Checking the switch enables the age field and reloads the record's stored text.
        // Unchecking empties and disables it, so SaveBirthday then stores an empty fixedtext.
        _swt_fixed_age.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // AGE/1歳 でない場合、年齢を入力
                    _editFixedAge.setEnabled(true);
                    _editFixedAge.setText(currentData.getFixedtext());
                } else {
                    _editFixedAge.setText("");
                    _editFixedAge.setEnabled(false);
                }
            }
        });
        // Only the checked case is applied here; otherwise the switch keeps its state from the
        // layout.
        if (currentData.getFixedage() != 0) {
            // AGE/1歳 でない場合、年齢を入力
            _swt_fixed_age.setChecked(true);
            _editFixedAge.setEnabled(true);
            _editFixedAge.setText(currentData.getFixedtext());
        }

        _iconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickupImage();
            }
        });
        _notifButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each tap builds a new popup anchored to the button. A choice sets notifType,
                // refreshes the controls, and for types 1 to 4 asks MainActivity to check the
                // notification permission.
                PopupMenu popupMenu = new PopupMenu(getContext(), _notifButton);
                popupMenu.getMenuInflater().inflate(R.menu.menu_notif, popupMenu.getMenu());

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case R.id.notif_type1:
                                notifType = 1;
                                break;
                            case R.id.notif_type2:
                                notifType = 2;
                                break;
                            case R.id.notif_type3:
                                notifType = 3;
                                break;
                            case R.id.notif_type4:
                                notifType = 4;
                                break;
                            default:  // 通知なし
                                notifType = 0;
                                break;
                        }
                        updateNotifType();
                        if (notifType > 0) {
                            // 通知 をセットしようとしたら 通知権限をチェック
                            MainActivity.getActivity().checkNotificationPermission();
                        }
                        return true;
                    }
                });
                popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                    @Override
                    public void onDismiss(PopupMenu menu) {
                    }
                });
                popupMenu.show();
            }
        });
        _editName.setOnFocusChangeListener(new TextView.OnFocusChangeListener(){
            public void onFocusChange(View v, boolean hasFocus){
                // Hides the soft keyboard when the name field loses focus, so it doesn't cover the
                // pickers below.
                if(!hasFocus) {
                    // キーボード非表示化
                    InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });

        // Stored image bytes take priority over a stored icon name, so a record never shows both.
        byte[] tmpImage = currentData.getImagedata();
        if (tmpImage != null) {
            selectedImageBitmap = DbBitmapUtility.getImage(tmpImage);
            selectedIconFile = "";
        } else {
            selectedImageBitmap = null;
            selectedIconFile = currentData.getIconfile();
        }
        updateIconButton();

        int birth_year = (int)currentData.getBirth_year();
        _editName.setText(currentData.getName());

        // birthnum packs the month and day as month*100+day, so 1225 gives month 12 and day 25.
        // DatePicker months start at 0, hence the minus one. A year of 0 or less makes the picker
        // start at 1 January 1990.
        if (birth_year > 0) {
            int birth = (int)currentData.getBirthnum();
            int birth_month = birth / 100;
            int birth_day = birth % 100;
            if (currentData.getNoyear() != 0) {
                // 月日のみなので、年を非表示化
                View dateSpinner =  _datePicker.findViewById(Resources.getSystem().getIdentifier("year", "id", "android"));
                dateSpinner.setVisibility(View.GONE);
            }
            _datePicker.updateDate(birth_year, birth_month-1, birth_day);
        } else {
            _datePicker.updateDate(1990, 0, 1);
        }
        // updateNotifType also loads the record's stored hour and minute into the TimePicker when
        // the type is above 0.
        notifType = (int) currentData.getNotiftype();
        updateNotifType();

        _buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SaveBirthday();
            }
        });

        // 新規の場合、前回の通知設定を反映する
        if (isNew) {
            // Runs last, so for a new record the previously saved notification type and time
            // replace the record's own values.
            inputNotifFromBackup();
        }
    }

    /**
     * Called only at the end of a save that reached the database.
     */
    private void finishConfigure() {
        callback.onBirthdaySaved();
    }

    private void backupNotif() {
        SharedPreferences data = getActivity().getSharedPreferences("mydata", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = data.edit();
        int hour, min;
        // With no notification, 9:00 is stored as the time. inputNotifFromBackup ignores the
        // stored time when the type is 0.
        if (notifType == 0) {
            editor.putInt(PREF_BU_NOTIF_TYPE, notifType);
            editor.putInt(PREF_BU_NOTIF_HOUR, 9);
            editor.putInt(PREF_BU_NOTIF_MIN, 0);
        } else {
            // 選択された通知時刻を退避する
            hour = _timePicker.getCurrentHour();
            min = _timePicker.getCurrentMinute();
            editor.putInt(PREF_BU_NOTIF_TYPE, notifType);
            editor.putInt(PREF_BU_NOTIF_HOUR, hour);
            editor.putInt(PREF_BU_NOTIF_MIN, min);
        }
        editor.apply();
    }

    private void inputNotifFromBackup() {
        SharedPreferences data = getActivity().getSharedPreferences("mydata", Context.MODE_PRIVATE);
        // Every key defaults to 0 when nothing has been saved yet, giving no notification.
        int prev_notif_type = data.getInt(PREF_BU_NOTIF_TYPE, 0);
        int prev_notif_hour = data.getInt(PREF_BU_NOTIF_HOUR, 0);
        int prev_notif_min = data.getInt(PREF_BU_NOTIF_MIN, 0);

        // 通知時間を取り出して、TimePicker の場所を切り替える。
        notifType = prev_notif_type;
        // updateNotifType first loads currentData's time, and the lines below then overwrite it
        // with the saved time.
        updateNotifType();
        if (notifType != 0) {
            _timePicker.setCurrentHour(prev_notif_hour);
            _timePicker.setCurrentMinute(prev_notif_min);
        }
    }

    /**
     * Rejects an empty name, then copies every control into currentData. A new record (dataNumber
     * -1) is inserted first and then updated with its icon; an existing one is only updated. On
     * success it stores the notification choice and tells the listener.
     */
    private void SaveBirthday() {
        Log.v("TEST", "ScheduleSettingActivity#onClick():dataNumber=" + dataNumber);
        // SAVE 実行
        String value = _editName.getText().toString();

        // An empty name shows a message dialog and saves nothing.
        if (value == null || value.length() == 0) {
            AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
            bld.setTitle(getString(R.string.Message));
            bld.setMessage(getString(R.string.msgNeedName));
            bld.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            bld.show();
            return;
        }

        int d = _datePicker.getDayOfMonth();
        int m = _datePicker.getMonth();  // 0-11 の範囲
        int y = _datePicker.getYear();

        currentData.setName(value);
        currentData.setBirth_year(y);
        currentData.setBirth_month(m+1);// Java の Calendar API の 0-START問題のため
        currentData.setBirth_day(d);
        // Month and day are zero-padded and joined, so March 5 (month index 2) gives "0305",
        // parsed as 305. This is the same month*100+day form that onViewCreated decodes.
        currentData.setBirthnum(Long.parseLong(String.format("%02d%02d", m+1, d)));
        currentData.setNoyear(_swt_only_md.isChecked() ? 1 : 0);
        currentData.setFixedage(_swt_fixed_age.isChecked() ? 1 : 0);
        currentData.setFixedtext(_editFixedAge.getText().toString());

        currentData.setNotiftype(notifType);
        // With no notification the stored time is reset to 0:00, whatever the picker shows.
        if (notifType == 0) {
            currentData.setNotiftime_h(0);
            currentData.setNotiftime_m(0);
        } else {
            currentData.setNotiftime_h(_timePicker.getCurrentHour());
            currentData.setNotiftime_m(_timePicker.getCurrentMinute());
        }

        if (dataNumber == -1) {
            // 新規作成の場合、先に追加してから画像を反映する
            try {
                // The new id is kept in dataNumber right away. If the update below then fails,
                // pressing OK again updates this row instead of inserting a second one.
                dataNumber = mydba.addNewBirthday(currentData, 0, "");
            } catch (Exception ex) {
                Log.e("addNewBirthday", ex.getLocalizedMessage());
                return;
            }
            // A photo is stored as bytes with the icon name cleared, a drawable name is stored
            // with no bytes, and otherwise both are cleared. The else branch below applies the
            // same rule.
            if (selectedImageBitmap != null) {
                currentData.setImagedata(DbBitmapUtility.getBytes(selectedImageBitmap));
                currentData.setIconfile("");
            } else {
                if (selectedIconFile.length() > 0) {
                    currentData.setIconfile(selectedIconFile);
                    currentData.setImagedata(null);
                } else {
                    // アイコン未設定
                    currentData.setIconfile("");
                    currentData.setImagedata(null);
                }
            }
            try {
                mydba.updateBirthday(dataNumber, currentData);
            } catch (Exception ex) {
                Log.e("updateBirthday", ex.getLocalizedMessage());
                return;
            }

        } else {
            if (selectedImageBitmap != null) {
                currentData.setImagedata(DbBitmapUtility.getBytes(selectedImageBitmap));
                currentData.setIconfile("");
            } else {
                if (selectedIconFile.length() > 0) {
                    currentData.setIconfile(selectedIconFile);
                    currentData.setImagedata(null);
                } else {
                    // アイコン未設定
                    currentData.setIconfile("");
                    currentData.setImagedata(null);
                }
            }

            try {
                mydba.updateBirthday(dataNumber, currentData);
            } catch (Exception ex) {
                Log.e("updateBirthday", ex.getLocalizedMessage());
                return;
            }
        }
        // A database call that throws is logged and leaves the screen open, so the backup and the
        // callback run only after a save that went through.
        backupNotif();
        finishConfigure();
    }

    private void updateIconButton() {
        // Neither source set clears the button image, since resource 0 sets no drawable.
        if (selectedIconFile.length() == 0 && selectedImageBitmap == null) {
            _iconButton.setImageResource(0);  // 透明化
        } else {
            if (selectedIconFile.length() > 0) {
                // アイコンの場合
                int icon_id = getResources().getIdentifier(selectedIconFile, "drawable", getActivity().getPackageName());
                if (icon_id == 0) {
                    // アイコンが見つからない場合、アイコンファイル名をクリアする
                    currentData.setIconfile("");
                    selectedIconFile = "";
                }
                _iconButton.setImageResource(icon_id);
                // Drawable icons are tinted with colorPrimaryDark, but photos are shown with the
                // tint removed.
                _iconButton.setColorFilter(ContextCompat.getColor(FirstFragment.getAppContext(), R.color.colorPrimaryDark));
            } else if (selectedImageBitmap != null) {
                _iconButton.setImageBitmap(selectedImageBitmap);
                _iconButton.clearColorFilter();
            }
        }
    }

    /**
     * Shows the label for notifType. For 0 it resets the picker to 0:00 and hides the time
     * controls, and for 1 to 4 it shows them. Any value above 0 then reloads the record's stored
     * hour and minute, so choosing a type in the popup drops a time the user had already set. A
     * value outside 0 to 4 leaves the label and visibility unchanged.
     */
    private void updateNotifType() {
        switch(notifType) {
            case 0:
                _notifButton.setText(R.string.notif_type0);
                _timePicker.setCurrentHour(0);
                _timePicker.setCurrentMinute(0);
                _titleTimePicker.setVisibility(View.GONE);
                _timePicker.setVisibility(View.GONE);
                break;
            case 1:
                _notifButton.setText(R.string.notif_type1);
                _titleTimePicker.setVisibility(View.VISIBLE);
                _timePicker.setVisibility(View.VISIBLE);
                break;
            case 2:
                _notifButton.setText(R.string.notif_type2);
                _titleTimePicker.setVisibility(View.VISIBLE);
                _timePicker.setVisibility(View.VISIBLE);
                break;
            case 3:
                _notifButton.setText(R.string.notif_type3);
                _titleTimePicker.setVisibility(View.VISIBLE);
                _timePicker.setVisibility(View.VISIBLE);
                break;
            case 4:
                _notifButton.setText(R.string.notif_type4);
                _titleTimePicker.setVisibility(View.VISIBLE);
                _timePicker.setVisibility(View.VISIBLE);
                break;
        }
        if (notifType > 0) {
            // 保存済みの通知時刻を TimePicker に設定
            _timePicker.setCurrentHour((int)currentData.getNotiftime_h());
            _timePicker.setCurrentMinute((int)currentData.getNotiftime_m());
        }
    }

    /**
     * Told after a birthday has been written to the database and the notification choice stored.
     */
    public interface OnScheduleSettingFragmentListener{
        void onBirthdaySaved();
    }
}
