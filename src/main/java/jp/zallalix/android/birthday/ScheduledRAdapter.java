/*
 * Feeds a RecyclerView with birthday entries and folders loaded from MySecondDBAccess, drawing
 * each item as an entry row or a folder row chosen by its kind (0 entry, 1 folder). updateList
 * rebuilds the displayed list from a fresh array: folders first, then entries whose MMdd birth
 * number equals today, then later dates this year, then dates that wrap to next year.
 * selectedIndexArray holds positions in that displayed list and is toggled by row clicks in edit
 * mode. The bulk delete and move operations read it and write changes back through the shared
 * database accessor, while folderMove swaps the sort values of neighbouring folders.
 */
package jp.zallalix.android.birthday;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

public class ScheduledRAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public boolean updateflug = false;
    private OnRecyclerListener mListener;
    private LayoutInflater mInflater;
    private Context mContext;
    //データベース
    private MySecondDBAccess dba;
    //複数選択状態の配列
    public List<Integer> selectedIndexArray;
    //選択状態フラグ
    public boolean editmode = false;

    //表示する配列
    private List<MySecondBirthdayData> myBirthdayList;
    //受け取る配列
    private List<MySecondBirthdayData> myBirthdayListOrg;
    //時刻で利用
    private boolean mShowTime = false;
    /**
     * mShowAge switches the age text, the with-year date format and the next-age wording, and
     * mShowTime switches the clock countdown. Both flags are read at bind time, so a change
     * reaches a row only when that row is rebound.
     */
    private boolean mShowAge = false;

    //  Context、データベース、OnRecyclerListener、表示設定を引数に持つ
    public ScheduledRAdapter(Context context, MySecondDBAccess dba, OnRecyclerListener listener, boolean showtime, boolean showage) {
        mInflater = LayoutInflater.from(context);
        mContext = context;
        mListener = listener;
        mShowTime = showtime;
        mShowAge = showage;

        //表示する配列を新規作成
        myBirthdayList = new ArrayList<MySecondBirthdayData>();

        //生年月日の配列を生成
        List<MySecondBirthdayData> orglist = dba.createCurrentBirthdayArray( MainActivity.blShowFolders);
        this.dba = dba;
        //選択状態の配列を作成
        selectedIndexArray = new ArrayList<Integer>();
        //並び替えしながら表示配列にも追加
        updateList( orglist, showtime, showage );
    }


    /**
     * Only stores the flags and calls no notify method, so visible rows keep their old layout
     * until something rebinds them.
     */
    public void changeShowTimeAge(boolean showtime, boolean showage) {
        mShowTime = showtime;
        mShowAge = showage;
    }


    public void updateList( List<MySecondBirthdayData> newlist, boolean showtime, boolean showage ) {

        mShowTime = showtime;
        mShowAge = showage;

        // The unfiltered array is kept in myBirthdayListOrg, while myBirthdayList is cleared and
        // refilled in place, so the same list object stays behind the adapter. updateList itself
        // does not notify the RecyclerView.
        myBirthdayListOrg = newlist;
        //並び替えしながら表示配列にも追加
        myBirthdayList.clear();
        //フォルダーを追加
        for (MySecondBirthdayData data : newlist) {
            // Folders go first, in the order the array delivers them.
            if( data.getKind() == 1 ) {
                myBirthdayList.add( data );
            }
        }
        //今日の日付を月日の数値（MMdd）で取得
        Date nowDate = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(nowDate.getTime());
        StringBuilder sb = new StringBuilder(64);
        Formatter f = new Formatter(sb);
        // Calendar.MONTH is zero-based, hence the +1. March 5 formats as "0305" and parses to 305,
        // the same MMdd-as-number shape that getBirthnum uses (1225 for December 25).
        f.format("%02d%02d", calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH) );
        long todayId = Long.parseLong(sb.toString() );
        //今日の番号に該当する一覧を配列に追加
        for (MySecondBirthdayData data : newlist) {
            // Three passes over kind-0 entries put today's birthdays first, then later dates, then
            // earlier ones, giving a wrap-around upcoming order. With todayId 615 and birth
            // numbers 301, 615 and 1225, the result is 615, 1225, 301. Items whose kind is neither
            // 0 nor 1 are left out.
            if( data.getKind() == 0 ) {
                if( data.getBirthnum() == todayId ) {
                    myBirthdayList.add( data );
                }
            }
        }
        //今日の日付より数字が大きいものを追加
        for (MySecondBirthdayData data : newlist) {
            if( data.getKind() == 0 ) {
                if( data.getBirthnum() > todayId ) {
                    myBirthdayList.add( data );
                }
            }
        }
        //今日の日付より数字が小さいものを追加
        for (MySecondBirthdayData data : newlist) {
            if( data.getKind() == 0 ) {
                if( data.getBirthnum() < todayId ) {
                    myBirthdayList.add( data );
                }
            }
        }



    }

    /**
     * Clearing the selection then redrawing every row hides all check marks.
     */
    public void resetSelectedArray() {
        if( selectedIndexArray != null ) {
            selectedIndexArray.clear();
            notifyDataSetChanged();
        }
    }

    //複数削除
    public void removeSelectedItems() {

        // Indexes refer to myBirthdayList as it was when they were selected. myBirthdayList is not
        // changed here, so removed rows stay until updateList receives a reloaded array. A
        // folder's contents are deleted through deleteFolder before the folder row itself, and a
        // failed remove is only printed while the loop goes on.
        for( int removeNum : selectedIndexArray ) {
            MySecondBirthdayData data = myBirthdayList.get( removeNum );
            if( data.getKind() == 1 ) {
                deleteFolder( data.getMykeyfolder() );
            }
            try {
                dba.removeBirthday( data.getId() );
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        selectedIndexArray.clear();
    }

    //フォルダーを削除
    void deleteFolder( String mykeyfolder ) {
        // A separate accessor is scoped to the folder key with setMykeyparent, so the shared dba
        // keeps its own scope. Child folders are emptied recursively before their own row is
        // removed, deleting the whole subtree depth-first.
        MySecondDBAccess newdba = new MySecondDBAccess( mContext );
        newdba.setMykeyparent( mykeyfolder );
        List<MySecondBirthdayData> orglist = newdba.createCurrentBirthdayArray( MainActivity.blShowFolders);
        for (MySecondBirthdayData data : orglist) {
            if( data.getKind() == 1 ) {
                deleteFolder( data.getMykeyfolder() );
            }
            try {
                newdba.removeBirthday( data.getId() );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the database id of the row at position, which must be within the list.
     */
    public int itemID(int position) {
        return myBirthdayList.get( position ).getId();
    }




    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The view type is the entry's kind from getItemViewType: 0 inflates an entry row, while 1
        // and any other value inflate a folder row.
        switch (viewType) {
            case 0:
                return new MyViewHolder(mInflater.inflate(R.layout.listview_item, parent, false));
            default:
            case 1:
                return new FolderViewHolder(mInflater.inflate(R.layout.listview_folder, parent, false));
        }

    }

    @Override
    public void onBindViewHolder( RecyclerView.ViewHolder holder, int position) {

        // Kind 1 binds as a folder, and every other kind is cast to MyViewHolder, which matches
        // the entry layout created for kind 0.
        switch (getItemViewType(position)) {
            default:
                MyViewHolder myViewHolder = (MyViewHolder) holder;
                myViewHolder.onBindItemViewHolder( position );
                break;
            case 1:
                FolderViewHolder fvHolder = (FolderViewHolder) holder;
                fvHolder.onBindItemViewHolder( position );
                break;
        }

    }

    @Override
    public int getItemViewType(int position) {

        return myBirthdayList.get( position).getKind();

    }

    @Override
    public int getItemCount() {

        if( myBirthdayList != null ) {
            return myBirthdayList.size();
        } else {
            return 0;
        }
    }

    //指定の行のデータを返す
    @Nullable
    public MySecondBirthdayData getItem( int position ) {
        // Returns null when the list is null or position is greater than its size.
        if( myBirthdayList != null ) {
            if (myBirthdayList.size() >= position) {
                return myBirthdayList.get( position );
            }
        }
        return null;
    }

    //選択されているフォルダーのキーの一覧を作成
    public ArrayList<String> exceptFolders() {

        // Collects the folder keys of the selected folders and skips selected entries.
        ArrayList<String> newList = new ArrayList<String>();
        for( int removeNum : selectedIndexArray ) {
            MySecondBirthdayData data = getItem( removeNum );
            if( data.getKind() == 1 ) {
               newList.add( data.getMykeyfolder() );
            }
        }

        return newList;
    }


    //選択されている生年月日を移動
    public void moveSelectedMemoFolder( String theFolder ) throws Exception {

        // Each selected item, folder or entry, gets theFolder as its parent key and is written
        // back. The first failing updateBirthday propagates out of the loop, leaving earlier items
        // moved and later ones untouched.
        for( int index : selectedIndexArray ) {
            MySecondBirthdayData data = getItem( index );
            data.setMykeyparent(theFolder);
            dba.updateBirthday( data.getId(), data );
        }
    }

    //選択されている中にフォルダー以外の項目があるか
    public boolean isImageSelected() {

        // True as soon as one selected position holds a kind-0 entry. An empty selection yields
        // false.
        boolean blImage = false;
        for( int index : selectedIndexArray ) {
            MySecondBirthdayData data = getItem( index );
            if( data.getKind() == 0 ) {
                blImage = true;
                break;
            }
        }

        return blImage;
    }

    //フォルダーの順番を変更するメソッド
    //direction: 0 = 上（左）へ移動、それ以外 = 下へ移動
    //戻り値：成功したらtrueが戻る。
    public boolean  folderMove( MySecondBirthdayData data , int direction  ) {

        // Only folder rows (kind 1) are walked, and data is matched by reference, so it must be
        // the instance held in myBirthdayList. Moving up swaps the getDateforsort values of data
        // and the folder before it, and moving down swaps them with the folder after it. Both rows
        // are written back, each write failing on its own with only a stack trace. Returns false
        // when data is the first folder (up), the last folder (down) or absent, and myBirthdayList
        // is not reordered here.
        MySecondBirthdayData prevData = null;
        boolean blTarget = false;
        for (MySecondBirthdayData item : myBirthdayList) {
            if (item.getKind() == 1) {
                if( direction == 0 ) {
                    //上に移動させる場合
                    if (item == data) {
                        //対象がこのデータなので前のものがあれば入れ替える
                        if (prevData != null) {
                            long changeSort = prevData.getDateforsort();
                            prevData.setDateforsort(item.getDateforsort());
                            item.setDateforsort(changeSort);
                            //データベースで更新
                            try {
                                dba.updateBirthday(item.getId(), item);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                dba.updateBirthday(prevData.getId(), prevData);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return true;
                        }
                    }
                } else {
                    //下へ移動させる場合
                    if (blTarget) {
                        if (prevData == null) {
                            break;
                        }
                        // Here prevData is the target folder, assigned on the previous pass, and
                        // item is the folder right after it.
                        long changeSort = prevData.getDateforsort();
                        prevData.setDateforsort(item.getDateforsort());
                        item.setDateforsort(changeSort);
                        //データベースで更新
                        try {
                            dba.updateBirthday(item.getId(), item);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            dba.updateBirthday(prevData.getId(), prevData);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    } else {
                        if (item == data) {
                            //後の（下）と入れ替え
                            blTarget = true;
                        }
                    }
                }
                // The last folder seen is the swap partner for an up move and the target itself
                // for a down move.
                prevData = item;
            }
        }

        return false;
    }







    /**
     * Row for one birthday entry: an icon or stored picture, the name, the birth date, the age,
     * and either a today message or a countdown to the next birthday.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView textTitle, textHowold, textDate, textMade, textDays, textDaysText, textPlus, textTime;
        LinearLayout layout;
        boolean blToday;
        ImageView checkImage;

        public MyViewHolder(View v) {
            super(v);
            layout = v.findViewById(R.id.itemlayout );
            imageView = v.findViewById(R.id.imageView);
            textTitle = v.findViewById(R.id.textTitle);
            textHowold = v.findViewById(R.id.textHowold);
            textDate = v.findViewById(R.id.textDate);
            textMade = v.findViewById(R.id.textMade);
            textDays = v.findViewById(R.id.textDays);
            textDaysText = v.findViewById(R.id.daystext );
            textPlus = v.findViewById(R.id.textplus );
            textTime = v.findViewById(R.id.textTime );
            checkImage = v.findViewById(R.id.checkImage );
        }

        public void onBindItemViewHolder(final int position )
        {
            textDaysText.setText(FirstFragment.getAppContext().getString(R.string.cd_days));
            if( myBirthdayList != null ) {
                if (myBirthdayList.size() >= position) {
                    String imgfilename = myBirthdayList.get(position).getIconfile();
                    byte[] myimagedata = myBirthdayList.get(position).getImagedata();

                    if (imgfilename.length() == 0 && myimagedata == null) {
                        //画像を表示しない
                        imageView.setImageResource(0);
                    } else {
                        // An icon name takes precedence over stored image bytes. The icon is
                        // looked up by name as a drawable of the app's package and tinted, and
                        // getIdentifier yields 0 for an unknown name, which clears the image. A
                        // decoded bitmap has any tint removed.
                        if( imgfilename.length() > 0 ) {
                            //アイコンを表示
                            int imgResId = FirstFragment.getAppContext().getResources().getIdentifier(imgfilename, "drawable", FirstFragment.getAppContext().getPackageName());
                            imageView.setImageResource(imgResId);
                            //アイコンに色を付ける
                            imageView.setColorFilter(ContextCompat.getColor(FirstFragment.getAppContext(), R.color.colorPrimaryDark));
                        } else {
                            if( myimagedata != null ) {
                                //DBから表示
                                imageView.setImageBitmap(DbBitmapUtility.getImage(myimagedata));
                                imageView.clearColorFilter();
                            }
                        }
                    }

                    textTitle.setText( myBirthdayList.get(position).getName());

                    long known_YMD = myBirthdayList.get(position).getBirthnum();
                    int known_Year = (int) myBirthdayList.get(position).getBirth_year();
                    // The birth number is MMdd as a number, so 1225 splits into month 12 and day
                    // 25. The year comes separately from getBirth_year.
                    int known_Month = (int)(known_YMD / 100 );
                    int known_Day = (int)(known_YMD % 100);

                    //誕生日の日付を利用して時間を取得
                    Date birthDay = Utils.getMyDate( known_Year, known_Month - 1, known_Day,0,0,0,0 );
                    // A non-zero noyear marks an unknown birth year, and a non-zero fixedage
                    // replaces the computed age with getFixedtext.
                    boolean blUnknownYear = (myBirthdayList.get(position).getNoyear() != 0);     //unknownyear
                    boolean blNoAge = (myBirthdayList.get(position).getFixedage() != 0); //固定の年齢表示
                    DateFormat df;
                    //誕生日
                    if( mShowAge && blUnknownYear == false ) {
                        // The year appears in the date only when ages are shown and the year is
                        // known.
                        df = new SimpleDateFormat( FirstFragment.getAppContext().getString(R.string.cd_date), Locale.getDefault());
                    } else {
                        df = new SimpleDateFormat( FirstFragment.getAppContext().getString(R.string.cd_datenoyear), Locale.getDefault());
                    }
                    textDate.setText( String.format(FirstFragment.getAppContext().getString(R.string.cd_birth), df.format(birthDay )) );


                    long nowMillis = new Date().getTime();
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis( nowMillis );

                    int todayYear = calendar.get( Calendar.YEAR );
                    int todayMonth = calendar.get( Calendar.MONTH ) + 1;
                    int todayDay = calendar.get( Calendar.DAY_OF_MONTH );
                    // The difference in years, reduced by one below when today's MMdd is before
                    // the birthday. Born 1990 with birth number 1225, on 0615 in 2024 this gives
                    // 34 - 1 = 33.
                    int birthAge = todayYear - known_Year;

                    StringBuilder sb = new StringBuilder(64);
                    Formatter f = new Formatter(sb);
                    f.format("%02d%02d", todayMonth, todayDay );
                    int todayMD = Integer.parseInt( sb.toString());

                    //うるう年の補正　2月29日を指定した場合　うるう年でなければ　３月１日が誕生日となる
                    if( known_YMD == 229) {
                        // When the current year is not divisible by 4, or is divisible by 100, a
                        // 229 birthday is compared as 301 and counts as reached on March 1.
                        // known_Month and known_Day still hold 2 and 29.
                        if( (todayYear % 4 != 0)  || (todayYear % 100 == 0 ) ) {
                            known_YMD = 301;
                        }
                    }
                    if( todayMD < known_YMD ) {
                        birthAge--;
                    }
                    if( mShowAge ) {
                        textHowold.setVisibility(View.VISIBLE);
                        if( blNoAge ) {
                            //あらかじめ決めた年齢を表示
                            textHowold.setText( myBirthdayList.get(position).getFixedtext() );
                        } else {
                            if (blUnknownYear == true) {
                                //非表示にする
                                textHowold.setVisibility(View.INVISIBLE);
                            } else {
                                //n歳
                                textHowold.setText(String.format(FirstFragment.getAppContext().getString(R.string.cd_howold), Integer.valueOf(birthAge)));
                            }
                        }
                    } else {
                        //「n歳」の文字を非表示
                        textHowold.setVisibility(View.INVISIBLE);
                    }


                    long nextMillis = 0;
                    blToday = false;
                    // The possibly adjusted known_YMD is used here, so in such years a 229
                    // birthday shows as today on March 1.
                    if( known_YMD == todayMD ) {
                        //本日が誕生日
                        blToday = true;
                        textMade.setVisibility(View.GONE);   //    「次のn歳」を非表示
                        textDaysText.setVisibility(View.GONE);   //    「日」を非表示
                        textPlus.setVisibility(View.GONE);
                        textTime.setVisibility(View.GONE);
                        //今日がお誕生日です
                        if( mShowAge && blUnknownYear == false ) {
                            //今日は誕生日 ＋　n歳　次の文字列を使う
                            if( blNoAge ) {
                                //あらかじめ決めた年齢
                                String strToday = String.format("%s %s%s",FirstFragment.getAppContext().getString( R.string.cd_todayisbirthdayAgeHead), myBirthdayList.get(position).getFixedtext(), FirstFragment.getAppContext().getString(R.string.cd_todayisbirthdayAgeTail_fixed));
                                textDays.setText(strToday);
                            } else {
                                String strToday = String.format("%s %d%s",FirstFragment.getAppContext().getString( R.string.cd_todayisbirthdayAgeHead), birthAge ,FirstFragment.getAppContext().getString(R.string.cd_todayisbirthdayAgeTail));
                                textDays.setText( strToday );
                            }
                        } else {
                            //今日はお誕生日
                            textDays.setText(FirstFragment.getAppContext().getString(R.string.cd_todayisbirthday));
                        }
                    } else {
                        textMade.setVisibility(View.VISIBLE);   //    「次のn歳」を表示
                        textDaysText.setVisibility(View.VISIBLE);   //    「日」を表示
                        //次の誕生日までの残り日数を計算
                        Calendar targetCalendar = Calendar.getInstance();
                        // A birthday later this year targets this year, and any other targets next
                        // year, at midnight of that day. Calendar is lenient by default, so
                        // February 29 in a year without that date rolls into March 1.
                        if( known_YMD > todayMD ) {
                            //まだ来ていない誕生日
                            targetCalendar.set(todayYear, known_Month - 1, known_Day, 0,0,0);
                            Date dtNext = targetCalendar.getTime();
                            nextMillis = dtNext.getTime();
                        } else {
                            //来年の誕生日
                            targetCalendar.set(todayYear + 1, known_Month - 1, known_Day, 0,0,0);
                            Date dtNext = targetCalendar.getTime();
                            nextMillis = dtNext.getTime();
                        }
                        //残り時間
                        long remain = (nextMillis - nowMillis) / 1000;   //秒
                        // The remaining seconds split into whole days, hours, minutes and seconds:
                        // 90061 seconds gives 1 day, 1 hour, 1 minute and 1 second.
                        long days = remain / (24 * 60 * 60);        //日
                        long hours = (remain - (days * 24 * 60 * 60)) / (60 * 60);        //時
                        long minutes = (remain - (days * 24 * 60 * 60) - (hours * 60 * 60)) / (60);       //分
                        long seconds = remain - (days * 24 * 60 * 60) - (hours * 60 * 60) - (minutes * 60);    //秒

                        //「次の誕生日まで」を表示
                        //次のn歳
                        if( mShowAge && blUnknownYear == false ) {
                            if (blNoAge) {
                                textMade.setText(FirstFragment.getAppContext().getString(R.string.cd_nextnoage));
                            }else {
                                // The coming age is one more than the current birthAge.
                                textMade.setText( String.format(FirstFragment.getAppContext().getString(R.string.cd_nextage), birthAge + 1 ) );
                            }
                        } else {
                            //次の誕生日
                            textMade.setText( FirstFragment.getAppContext().getString(R.string.cd_nextnoage) );
                        }
                        //xx日　or +xx日x時間xx分xx秒
                        if (mShowTime) {
                            //時間を表示
                            textPlus.setVisibility(View.VISIBLE);
                            textTime.setVisibility(View.VISIBLE);
                            //xx日
                            textDays.setText(String.format("%d", days));
                            //+xx時xx分xx秒
                            textTime.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds ));
                        } else {
                            // Without the clock, the partial day counts as a whole one, so 1 day
                            // 01:01:01 remaining shows as 2 days.
                            textPlus.setVisibility(View.INVISIBLE);
                            textTime.setVisibility(View.GONE);
                            //xx日
                            textDays.setText(String.format("%d", days + 1 ));
                        }
                    }

                    // The check mark follows whether this adapter position is in the selection.
                    if( selectedIndexArray.contains( position)) {
                        //選択されている
                        checkImage.setVisibility(View.VISIBLE);
                    } else {
                        checkImage.setVisibility(View.INVISIBLE);
                    }


                    // The listener keeps this bind's position. In edit mode it toggles membership,
                    // removing through Integer.valueOf so that List.remove(Object) runs instead of
                    // removal by index, then rebinds this row to refresh the check mark. Outside
                    // edit mode the click goes to mListener.
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if( editmode ) {
                                if( selectedIndexArray.contains( position )) {
                                    //選択されている場合
                                    selectedIndexArray.remove( Integer.valueOf(position));
                                } else {
                                    //選択されていない
                                    selectedIndexArray.add( position );
                                }
                                notifyItemChanged(position );
                            } else {
                                // クリックされた場合
                                mListener.onRecyclerClicked(v, position);
                            }
                        }
                    });


                }
            }
        }
    }

    /**
     * Row for a folder: a fixed folder icon, the name, and counts of the entries and subfolders
     * inside it.
     */
    public class FolderViewHolder extends RecyclerView.ViewHolder {
        ImageView itemImage;
        TextView folderTitleView;
        TextView textCount;
        TextView textFolderCount;
        ImageView checkImage;

        public FolderViewHolder(View v) {
            super(v);
            itemImage = v.findViewById(R.id.folderImage );
            folderTitleView = v.findViewById(R.id.folderTitleView);
            textCount = v.findViewById(R.id.textCount);
            textFolderCount = v.findViewById(R.id.textFolderCount);
            checkImage = v.findViewById(R.id.checkImage);
        }

        public void onBindItemViewHolder( final int position )
        {
            if( myBirthdayList != null ) {
                if (myBirthdayList.size() >= position) {

                    MySecondBirthdayData data = myBirthdayList.get(position);

                    itemImage.setImageResource( R.drawable.cellfolder );
                    folderTitleView.setText(data.getName());
                    //項目とフォルダーの件数を取得
                    int countcal = dba.countTargetItem( 0, data.getMykeyfolder() );
                    int countfolder = dba.countTargetItem( 1, data.getMykeyfolder() );
                    //件数を表示
                    if( countcal > 0 ) {
                        textCount.setVisibility(View.VISIBLE);
                        textCount.setText( String.valueOf( countcal ) );
                    } else {
                        textCount.setVisibility(View.INVISIBLE);
                    }
                    if( countfolder > 0 ) {
                        textFolderCount.setVisibility(View.VISIBLE);
                        textFolderCount.setText( String.valueOf( countfolder ) );
                    } else {
                        textFolderCount.setVisibility(View.INVISIBLE);
                    }


                    if( selectedIndexArray.contains( position)) {
                        //選択されている
                        checkImage.setVisibility(View.VISIBLE);
                    } else {
                        checkImage.setVisibility(View.INVISIBLE);
                    }

                    // Same toggling and click routing as entry rows.
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if( editmode ) {
                                if( selectedIndexArray.contains( position )) {
                                    //選択されている場合
                                    selectedIndexArray.remove( Integer.valueOf(position));
                                } else {
                                    //選択されていない
                                    selectedIndexArray.add( position );
                                }

                                notifyItemChanged(position );
                            } else {
                                // クリックされた場合
                                mListener.onRecyclerClicked(v, position);
                            }
                        }
                    });


                    // Long presses reach the listener only in edit mode, and returning false
                    // otherwise leaves the event unconsumed. Entry rows set no long-click
                    // listener.
                    itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if( editmode ) {
                                // 長押しされた場合
                                mListener.onRecyclerLongClicked(v, position);
                                return true;
                            } else {
                                return false;
                            }
                        }
                    });


                }
            }
        }
    }



}
