/*
 * Backs up the birthday and folder records to one .bdb archive that the user places through the
 * system document picker, and restores records from such an archive. Each button shows a
 * confirmation dialog, which launches a create or open document request; onActivityResult passes
 * the chosen URI to backupStart or restoreStart by request code. Backup writes a kind marker file
 * and one tag::value text file per record into the cache temp folder, with any memo and JPEG image
 * files sharing that record's index, then zips that folder and copies the archive to the URI.
 * Restore copies the URI into the cache, extracts it into the same temp folder, checks the kind
 * marker and reads the record files in index order, inserting those the database does not already
 * report.
 */
package jp.zallalix.android.birthday.backup;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.List;

import jp.zallalix.android.birthday.DbBitmapUtility;
import jp.zallalix.android.birthday.MainActivity;
import jp.zallalix.android.birthday.MySecondBirthdayData;
import jp.zallalix.android.birthday.MySecondDBAccess;
import jp.zallalix.android.birthday.R;
import jp.zallalix.android.birthday.Utils;

public class BackupRestoreActivity extends AppCompatActivity {

    /**
     * Request codes that let onActivityResult tell the create-document result of a backup from the
     * open-document result of a restore; both the launch and the check must use these constants.
     */
    private static final int CREATE_FILE = 1002;
    private static final int SELECT_FILE = 1003;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain btnBackup and btnRestore; each only opens a confirmation dialog,
        // and the file work starts later from onActivityResult.
        setContentView(R.layout.activity_backup_restore);
        findViewById(R.id.btnBackup).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                backupMessage();
            }
        });
        findViewById(R.id.btnRestore).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {
                restoreMessage();
            }
        });
    }

    /*
     * 保存先・復元元ファイル選択の結果を受け取る
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a confirmed picker result that carries a URI is acted on; a cancelled picker
        // returns a result code other than RESULT_OK and nothing happens.
        if (requestCode == CREATE_FILE && resultCode == RESULT_OK) {
            if (data.getData() != null) {
                Uri filepath = data.getData();
                backupStart(filepath);	// バックアップ実行
            }
        }
        // restoreStart reports a bad archive or a wrong kind marker with its own dialog and
        // returns normally, so only an IOException from opening or copying the picked document, or
        // from closing a record reader, reaches this catch.
        if (requestCode == SELECT_FILE && resultCode == RESULT_OK) {
            if (data.getData() != null) {
                Uri filepath = data.getData();
                try {
                    // An IOException while copying or reading shows the wrong-file message.
                    restoreStart(filepath);	// リストア実行
                } catch (IOException e) {
                    e.printStackTrace();
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setTitle(getString(R.string.Message))
                            .setMessage(getString(R.string.restoreErrorFile))
                            .setPositiveButton("OK", null)
                            .show();
                }
            }
        }
    }
    /**
     * 表示メッセージ
     * バックアップメッセージ
     */
    void backupMessage() {
        // The OK button opens the system create-document picker; Cancel only closes the dialog and
        // nothing is written.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.Message))
                .setMessage(getString(R.string.msgBackup))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The suggested name ends in .bdb although the content is a zip archive;
                        // the user may rename it in the picker, and restore does not look at the
                        // name.
                        String fileName = getString(R.string.app_name) + " Backup.bdb";
                        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                        intent.setType("application/zip");
                        intent.putExtra(Intent.EXTRA_TITLE, fileName);

                        startActivityForResult(intent, CREATE_FILE);
                    }
                }).setNegativeButton(getString(R.string.Cancel), null).show();
    }
    /**
     * 表示メッセージ
     * リストアメッセージ
     */
    void restoreMessage() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.Message))
                .setMessage(getString(R.string.msgRestore))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ファイルの選択
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.setType("application/*");

                        startActivityForResult(intent, SELECT_FILE);
                    }
                }).setNegativeButton(getString(R.string.Cancel), null).show();
    }

    /**
     * データをファイルに退避してbdbファイルを作り
     * 選択された場所に書き込む
     */
    void backupStart(Uri uri) {

        // ファイル群とまずはファイルクリーン
        // 内部のディレクトリはキャッシュディレクトリを使う
        // －TEMP
        // －BACKUPZIP

        // DB関連
        MySecondDBAccess Db=new MySecondDBAccess(this);
        // データを取得
        List<MySecondBirthdayData> backupData = Db.createBackupArray();
        // ファイルアクセス用（仮のキャッシュディレクトリ）
        BackupUtils fAccess=new BackupUtils(this);

        // i numbers every record file written in this pass, folders included, so a record, its
        // memo and its image share one suffix, such as birthdays0.txt, note0.txt and thumb0.jpg
        // for the first record; restore reads birthdays files from 0 upward and stops at the first
        // missing index.
        int i=0;
        String file="";
        String cachepath="";

        // 一時フォルダ作成
        fAccess.mkdir(BackupUtils.TEMP_FOLDER);
        // 以前のファイル群削除
        fAccess.deleteTempFiles(BackupUtils.TEMP_FOLDER);

        // 種類ファイル（生年月日）
        try {
            // The temp folder was emptied just before because compressFiles zips everything in it,
            // and leftover record files from an earlier, larger backup would otherwise be archived
            // and read back as extra records. The marker written here is what restore compares
            // against KIND_BIRTHDAYS; a write failure is only logged and the loop goes on.
            fAccess.data2file(BackupUtils.KIND_BIRTHDAYS.getBytes(), BackupUtils.TEMP_FOLDER + "/" + BackupUtils.BU_KINDFILE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // data分loopインデックスは同じ
        for(MySecondBirthdayData b:backupData)
        {
            // Each record becomes one line per field of tag, DEF_SEPARATE and value; restore
            // accepts the tags in any order, and a later line with the same tag overwrites an
            // earlier one.
            StringBuilder builder = new StringBuilder();
            // データタイプ判定（1:フォルダ）
            if(b.getKind()==1){
                // Kind 1 is a folder: only the type, name, the two keys and the no-year and
                // fixed-age flags are written, with no birth date, notification, memo or image.
                builder.append(BackupUtils.TAG_TYPE + BackupUtils.DEF_SEPARATE)
                        .append("1\n");
                // 名前
                builder.append(BackupUtils.TAG_NAME + BackupUtils.DEF_SEPARATE)
                        .append(b.getName()+"\n");
                String keyparent = b.getMykeyparent();
                String keyuniq = b.getMykeyfolder();
                // The unique key and parent key lines are written only when non-empty, so restore
                // keeps an empty string for a missing one; both getters must return non-null
                // strings here because length() is called on them.
                if(keyuniq.length()>0){
                    builder.append(BackupUtils.TAG_UNIQSTRING +BackupUtils.DEF_SEPARATE)
                            .append(keyuniq+"\n");
                }
                if(keyparent.length()>0){
                    builder.append(BackupUtils.TAG_FOLDER +BackupUtils.DEF_SEPARATE)
                            .append(keyparent+"\n");
                }
                builder.append(BackupUtils.TAG_ONLY_MD + BackupUtils.DEF_SEPARATE)
                        .append(b.getNoyear()+"\n");
                builder.append(BackupUtils.TAG_FIXEDAGE + BackupUtils.DEF_SEPARATE)
                        .append(b.getFixedage()+"\n");
            }else{
                // Birthday records carry both the separate year, month and day and the combined
                // birthnum; the type 0 line marks them as birthdays, and a file without any type
                // line also restores as a birthday because restore's i_type starts at 0.
                builder.append(BackupUtils.TAG_BGTYPE + BackupUtils.DEF_SEPARATE)
                        .append(b.getStyle()+"\n");
                // 誕生日文字列
                builder.append(BackupUtils.TAG_BIRTH_Y + BackupUtils.DEF_SEPARATE)
                        .append(b.getBirth_year()+"\n");
                builder.append(BackupUtils.TAG_BIRTH_M + BackupUtils.DEF_SEPARATE)
                        .append(b.getBirth_month()+"\n");
                builder.append(BackupUtils.TAG_BIRTH_D + BackupUtils.DEF_SEPARATE)
                        .append(b.getBirth_day()+"\n");
                builder.append(BackupUtils.TAG_NUMBER + BackupUtils.DEF_SEPARATE)
                        .append(b.getBirthnum()+"\n");
                // 名前
                builder.append(BackupUtils.TAG_NAME + BackupUtils.DEF_SEPARATE)
                        .append(b.getName()+"\n");
                builder.append(BackupUtils.TAG_TYPE + BackupUtils.DEF_SEPARATE)
                        .append("0\n");
                String keyparent = b.getMykeyparent();
                String keyuniq = b.getMykeyfolder();
                if(keyuniq.length()>0){
                    builder.append(BackupUtils.TAG_UNIQSTRING +BackupUtils.DEF_SEPARATE)
                            .append(keyuniq+"\n");
                }
                if(keyparent.length()>0){
                    builder.append(BackupUtils.TAG_FOLDER +BackupUtils.DEF_SEPARATE)
                            .append(keyparent+"\n");
                }

                // 通知セット（時計マークはchecknotiftype>0で代替)
                if(b.getNotiftype()>0){
                    // Only a notification type above 0 writes the type, hour and minute lines;
                    // otherwise a single notif 0 line is written and restore leaves type, hour and
                    // minute at 0.
                    builder.append(BackupUtils.TAG_NOTIF + BackupUtils.DEF_SEPARATE)
                            .append("1\n");
                    builder.append(BackupUtils.TAG_NOTIFTYPE + BackupUtils.DEF_SEPARATE)
                            .append(String.valueOf(b.getNotiftype())+"\n");
                    builder.append(BackupUtils.TAG_NOTIF_HH + BackupUtils.DEF_SEPARATE)
                            .append(String.valueOf(b.getNotiftime_h())+"\n");
                    builder.append(BackupUtils.TAG_NOTIF_MM + BackupUtils.DEF_SEPARATE)
                            .append(String.valueOf(b.getNotiftime_m())+"\n");
                }else{
                    builder.append(BackupUtils.TAG_NOTIF + BackupUtils.DEF_SEPARATE)
                            .append("0\n");
                }

                // 年無し表示
                builder.append(BackupUtils.TAG_ONLY_MD + BackupUtils.DEF_SEPARATE)
                        .append(b.getNoyear()+"\n");

                // 年齢非表示
                if(b.getFixedage()>0){
                    // The fixed text line is written only when fixed age is on; with it off,
                    // restore sets the text to an empty string.
                    builder.append(BackupUtils.TAG_FIXEDAGE + BackupUtils.DEF_SEPARATE)
                            .append("1\n");
                    builder.append(BackupUtils.TAG_FIXEDAGE_TXT + BackupUtils.DEF_SEPARATE)
                            .append(b.getFixedtext()+"\n");
                }else{
                    builder.append(BackupUtils.TAG_FIXEDAGE + BackupUtils.DEF_SEPARATE)
                            .append("0\n");
                }
                // TEMP配下に退避
                // 無い場合は作らない
                String memo = b.getMemo();
                // A non-empty memo goes to its own noteN.txt file rather than a tag line, so line
                // breaks inside the memo do not break the one-value-per-line format; the record
                // only holds that file's name.
                if(null!=memo && memo.length()>0){
                    file = BackupUtils.DEF_NOTE_FILE + i + BackupUtils.DEF_NOTE_TAIL;
                    cachepath = BackupUtils.TEMP_FOLDER + "/" + file;
                    try {
                        fAccess.data2file(memo.getBytes(), cachepath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    builder.append(BackupUtils.TAG_NOTE_FILE + BackupUtils.DEF_SEPARATE +file+"\n");
                }

                String tName = b.getIconfile();
                // Icon names longer than five characters are stored without a leading icon_
                // prefix, so icon_cake is stored as cake; restore puts icon_ in front of what
                // Utils.getPreffix returns for the stored value.
                if(null!=tName && tName.length()>5){
                    if(tName.startsWith("icon_")){
                        tName = tName.substring(5);
                    }
                    // data配下のアイコンアクセス用に登録
                    builder.append(BackupUtils.TAG_THUMBFILE + BackupUtils.DEF_SEPARATE)
                            .append(tName+"\n");
                }
                // 0,null回避
                byte[] data = b.getImagedata();
                // The stored image bytes are decoded and re-encoded as JPEG through
                // DbBitmapUtility into thumbN.jpg, and the thumbimage line is added only after
                // that file is written, so a failed conversion leaves the record without an image
                // reference.
                if( null!=data && data.length>0 ){
                    file = BackupUtils.DEF_IMG_THUMB + i + BackupUtils.DEF_IMG_TAIL;
                    cachepath = BackupUtils.TEMP_FOLDER + "/" + file;
                    try {
                        Bitmap im = DbBitmapUtility.getImage(data);
                        byte[] jpegBytes = DbBitmapUtility.getBytesJpeg(im);
                        fAccess.data2file(jpegBytes, cachepath);
                        // ファイルができたらリストに登録
                        builder.append(BackupUtils.TAG_THUMBIMAGE + BackupUtils.DEF_SEPARATE)
                                .append(file+"\n");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
            // The record file itself is written after its memo and image files; i then moves on to
            // the next index for the next record.
            file = BackupUtils.DEF_FILE_TEXT_HEAD + i + BackupUtils.DEF_FILE_TEXT_TAIL;
            cachepath = BackupUtils.TEMP_FOLDER + "/" + file;
            try {
                fAccess.data2file(builder.toString().getBytes(), cachepath);
            } catch (Exception e) {
                e.printStackTrace();
            }
            i=i+1;	//ファイル名つけるインクリメント
        }

        //ディレクトリと前ファイルクリーン後
        fAccess.mkdir(BackupUtils.DEF_ZIPFOLDER);
        // The zip folder is emptied before compressing so the archive at getZipFileName is built
        // from scratch, not added to one left there by an earlier backup or restore.
        fAccess.deleteTempFiles(BackupUtils.DEF_ZIPFOLDER);
        // バックアップファイル名
        String backuppath=fAccess.getZipFileName();
        // 生成されたファイル群をbdbファイルに
        fAccess.compressFiles(fAccess.getTempFolder(), backuppath);
        // ここでbdbファイルをターゲットに書き込む

        // Both streams are closed when the copy ends, also when it fails.
        try (//ZIPファイル
             InputStream in = new FileInputStream(backuppath);
             //OutputStreamの作成 選択したファイルへ出力する
             OutputStream out = getContentResolver().openOutputStream(uri)) {

            // Copies the archive to the picked document in 4 KB chunks; read returns -1 at the end
            // of the stream and otherwise the count of bytes actually read, which is the length
            // write must use.
            byte[] inputByte = new byte[4096];
            int rLen = 0;
            while (-1 != (rLen = in.read(inputByte))) {
                out.write(inputByte, 0, rLen);
            }

        } catch (Exception e) {
            // On a failed copy only the error dialog is shown, and the return skips the success
            // message.
            e.printStackTrace();
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(getString(R.string.Message))
                    .setMessage(getString(R.string.errorBackup))
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }
        // メッセージ表示
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.Message))
                .setMessage(getString(R.string.doneBackup))
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * 選択されたbdbファイルを展開してデータを復元する
     * @param uri 復元元ファイル
     */
    void restoreStart(Uri uri) throws IOException {
        // DBアクセスオブジェクト
        MySecondDBAccess db =new MySecondDBAccess(this);
        //	ファイルアクセス用（仮のキャッシュディレクトリ）
        BackupUtils fAccess=new BackupUtils(this);

        //一時フォルダ作成
        String basefile = fAccess.mkdir(BackupUtils.TEMP_FOLDER);
        // 以前のファイル群削除
        fAccess.deleteTempFiles(BackupUtils.TEMP_FOLDER);

        // Both cache folders are emptied first: stale record files in temp would be read as extra
        // records after extraction, and the backupzip folder receives the copied archive below.
        fAccess.mkdir(BackupUtils.DEF_ZIPFOLDER);
        // 前ファイルクリーン後
        fAccess.deleteTempFiles(BackupUtils.DEF_ZIPFOLDER);

        // The picked document is copied to the same cache path where backup builds its archive,
        // because the zip library here is given a file path, not a content URI.
        String backuppath=fAccess.getZipFileName();	//アプリ内部パス

        // 選択したファイルからコピー        //ZIPファイル
        // Both streams are closed when the copy ends, also when it throws.
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(backuppath)) {

            byte[] inputByte = new byte[4096];
            int rLen = 0;
            while (-1 != (rLen = in.read(inputByte))) {
                out.write(inputByte, 0, rLen);
            }
        }

        // 展開すると前状況が残る可能性アリ
        Boolean extracted = fAccess.extractFile(backuppath, fAccess.getTempFolder());
        // A ZipException during extraction, as from a picked file that is not a zip archive, ends
        // the restore with the wrong-file message and no records added.
        if(!extracted){
            // エラーメッセージ表示
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(getString(R.string.Message))
                    .setMessage(getString(R.string.restoreErrorFile))
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }
        // 開始
        // 種類テストファイル先にレスポンス判定
        String kindofdata = fAccess.readAllfromFile(fAccess.getTempFolder() + "/" + BackupUtils.BU_KINDFILE);
        // readAllfromFile returns an empty string for a missing file and adds a line separator
        // after each line, so the value is trimmed first; an archive without kind.txt fails the
        // empty check, and only a marker equal to KIND_BIRTHDAYS passes.
        kindofdata = kindofdata.trim();
        if(0==kindofdata.length()||!kindofdata.equals(BackupUtils.KIND_BIRTHDAYS)){
            // エラーメッセージ表示
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(getString(R.string.Message))
                    .setMessage(getString(R.string.restoreErrorFile))
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }
        // テンポラリ配下のテキストファイルを順に読み取る
        // データ一個づつファイルに作っている
        int n=0;
        String fileName="";
        // Counters for the result dialog: folders added, birthdays added and birthdays skipped as
        // duplicates; a folder skipped for an existing key is counted in none of them.
        int cntFolderUpdates=0;
        int cntNoteInserts=0;
        int cntskipInserts=0;
        Boolean result=true;
        // Reads birthdays0.txt, birthdays1.txt and so on; the loop ends at the first missing
        // index, so files after a gap in the numbering are never read.
        while(true){
            fileName=BackupUtils.DEF_FILE_TEXT_HEAD + n + BackupUtils.DEF_FILE_TEXT_TAIL;
            basefile = fAccess.getTempFolder().toString() + "/" + fileName;

            // ファイルが無い場合、抜ける
            result = fAccess.existsFile(basefile);
            if (!result) {
                // 復元完了フラグ（上書き判定）
                MainActivity mainAct = MainActivity.getActivity();
                // Sets MainActivity's blBackupRestored flag once all record files have been read;
                // MainActivity.getActivity() must return a live instance at this point.
                mainAct.blBackupRestored=true;
                break;
            }
            File file = new File(basefile);
            BufferedReader br = null;
            try {
                // Record files are read as UTF-8, matching the default charset Android uses when
                // backup writes them with getBytes().
                br = new BufferedReader(new InputStreamReader(new FileInputStream(file), Charset.forName("UTF-8")));
                String line=null;
                String key="";
                String val="";
                // 値の受け取り用
                int i_type=0;
                String s_type="";
                String tName="";
                String tFilename="";
                String tKeyfolder="";
                String tKeyparent="";
                int ihh=0;
                int imm=0;
                String notifdate="";
                String s_fixedtext="";
                String s_notefile="";

                // テンポラリのブランクに戻す
                int ibgtype=0;
                int ibirth_year=0;
                int ibirth_month=0;
                long ibirthnum=0;
                int ibirth_day=0;
                String sthumb="";	// 画像ファイル名
                int innotiftype=0;
                // 追加項目
                int iyearonly=0;
                int ifixedage=0;
                int isubvalue=0;
                // Keys that match no tag here, such as the timestamp tags, are ignored; a
                // non-numeric value under a numeric tag makes Integer.valueOf or Long.valueOf
                // throw NumberFormatException, which this method does not catch.
                while((line=br.readLine())!=null){
                    isubvalue = line.indexOf(BackupUtils.DEF_SEPARATE);
                    // A line without the separator, such as the rest of a value that held a line
                    // break, is skipped.
                    if (isubvalue < 0) {
                        continue;
                    }
                    // The line is split at the first separator only, so name::A::B gives key name
                    // and value A::B.
                    key=line.substring(0, isubvalue);
                    val=line.substring(isubvalue + BackupUtils.DEF_SEPARATE.length(), line.length());
                    // タイプ毎に要素取得
                    if(key.equals(BackupUtils.TAG_BGTYPE)){
                        ibgtype = Integer.valueOf(val);
                    }
                    // 誕生日文字列（旧形式）
                    if(key.equals(BackupUtils.TAG_BIRTH)){
                        s_type = val;
                    }
                    // とりあえずタグ残すがnumberフィールドに変更
                    if(key.equals(BackupUtils.TAG_NUMBER)){
                        ibirthnum=Long.valueOf(val);
                    }
                    // 名前
                    if(key.equals(BackupUtils.TAG_NAME)){
                        tName = val;
                    }
                    // 通知フラグ
                    if(key.equals(BackupUtils.TAG_NOTIF)){
                        // 時計マークはchecknotiftype>0で代替（値は使用しない）
                        Integer.valueOf(val);
                    }
                    // 通知タイプ
                    if(key.equals(BackupUtils.TAG_NOTIFTYPE)){
                        innotiftype = Integer.valueOf(val);
                    }
                    // 通知日時
                    if(key.equals(BackupUtils.TAG_NOTIFDATE)){
                        notifdate = val;
                    }
                    // 時刻・ソート時刻・更新日時のタグは使用しない
                    // アイコンファイル名指定あり
                    if(key.equals(BackupUtils.TAG_THUMBFILE)){
                        if(val.length()>3){
                            // A stored icon name of three characters or fewer is dropped, and the
                            // restored record gets an empty icon file name.
                            tFilename = "icon_"+Utils.getPreffix(val);
                        }
                    }
                    // 画像ファイル名指定あり
                    if(key.equals(BackupUtils.TAG_THUMBIMAGE)){
                        sthumb = val;
                    }
                    // 種別追加（1-folder)
                    if(key.equals(BackupUtils.TAG_TYPE)){
                        i_type = Integer.valueOf(val);
                    }
                    // フォルダキー
                    if(key.equals(BackupUtils.TAG_FOLDER)){
                        tKeyparent = val;
                    }
                    // キー追加
                    if(key.equals(BackupUtils.TAG_UNIQSTRING)){
                        tKeyfolder = val;
                    }
                    // 誕生年
                    if(key.equals(BackupUtils.TAG_BIRTH_Y)){
                        ibirth_year = Integer.valueOf(val);
                    }
                    // 誕生月
                    if(key.equals(BackupUtils.TAG_BIRTH_M)){
                        ibirth_month = Integer.valueOf(val);
                    }
                    // 誕生日
                    if(key.equals(BackupUtils.TAG_BIRTH_D)){
                        ibirth_day = Integer.valueOf(val);
                    }
                    // 通知時刻時間
                    if(key.equals(BackupUtils.TAG_NOTIF_HH)){
                        ihh = Integer.valueOf(val);
                    }
                    // 通知時刻分
                    if(key.equals(BackupUtils.TAG_NOTIF_MM)){
                        imm = Integer.valueOf(val);
                    }
                    // 年なし表示
                    if(key.equals(BackupUtils.TAG_ONLY_MD)){
                        iyearonly = Integer.valueOf(val);
                    }
                    // 年齢非表示
                    if(key.equals(BackupUtils.TAG_FIXEDAGE)){
                        ifixedage = Integer.valueOf(val);
                    }
                    // 固定テキスト
                    if(key.equals(BackupUtils.TAG_FIXEDAGE_TXT)){
                        s_fixedtext = val;
                    }
                    // メモファイル
                    if(key.equals(BackupUtils.TAG_NOTE_FILE)){
                        s_notefile=val;
                    }
                }
                //テンポラリーファイルなのでOK
                br.close();
                MySecondBirthdayData cd=new MySecondBirthdayData();
                Boolean blRestore=true;
                if(i_type!=1){
                    // Old-format files carry a birth string whose first four characters are the
                    // year and whose characters 5-6 and 8-9 are month and day; the length above 9
                    // keeps substring(8,10) in range. A number tag above 0 wins for month and day:
                    // 521 gives month 521/100 = 5 and day 521%100 = 21, and without it the number
                    // is rebuilt as month*100 + day.
                    if(s_type!=null&&s_type.length()>9){
                        ibirth_year=Integer.valueOf(s_type.substring(0, 4));
                        if(ibirthnum>0){
                            ibirth_month=(int)(ibirthnum/100);
                            ibirth_day=(int)(ibirthnum%100);
                        }else{
                            ibirth_month=Integer.valueOf(s_type.substring(5,7));
                            ibirth_day=Integer.valueOf(s_type.substring(8,10));
                            ibirthnum=ibirth_month*100 + ibirth_day;
                        }
                    }
                    // 存在チェックあり
                    if(db.isExist(tName, ibirth_year, ibirth_month, ibirth_day)){
                        // When db.isExist reports a match on name, year, month and day, the record
                        // is not added and counts as skipped.
                        blRestore=false;
                        cntskipInserts=cntskipInserts+1;
                    }
                    // 旧形式の通知日時
                    if(null!=notifdate&&notifdate.length()>15){
                        // 形式: yyyy/MM/dd HH:mm:ss
                        String shour=notifdate.substring(11,13);
                        // Characters 11-12 are the hour and 14-15 the minute, and they replace any
                        // notif_h and notif_m values read above; the length above 15 keeps
                        // substring(14,16) in range.
                        ihh=Integer.valueOf(shour);
                        String smin=notifdate.substring(14,16);
                        imm=Integer.valueOf(smin);
                    }
                }else{
                    // フォルダの場合Name&誕生日は0のまま
                    // 同じキーのデータがあるばあい上書きはしない
                    if(db.isExistFolder(tKeyfolder)){
                        // A folder is not added when db.isExistFolder reports its unique key, and
                        // unlike a skipped birthday this is not counted.
                        blRestore=false;
                    }
                }
                if(blRestore){
                    // 現在時刻
                    Date dCurrent=new Date();
                    // Creation, sort and update times are all set to this one restore time, since
                    // no timestamp tag from the archive is read.
                    long dm=dCurrent.getTime();
                    // 記述順番
                    cd.setStyle(ibgtype);
                    cd.setBirth_year(ibirth_year);
                    cd.setBirth_month(ibirth_month);
                    cd.setBirth_day(ibirth_day);
                    cd.setBirthnum(ibirthnum);
                    cd.setName(tName);
                    cd.setNotiftime_h(ihh);
                    cd.setNotiftime_m(imm);
                    cd.setNotiftype(innotiftype);
                    cd.setDatecreate(dm);
                    cd.setDateforsort(dm);
                    cd.setDateupdate(dm);
                    cd.setIconfile(tFilename);
                    cd.setMykeyfolder(tKeyfolder);
                    cd.setNoyear(iyearonly);
                    cd.setFixedage(ifixedage);
                    cd.setFixedtext(s_fixedtext);
                    // メモファイル取り込み
                    String notememo="";
                    // The memo name from the archive is used only if it resolves inside the temp
                    // folder, so a name such as ../x cannot make the restore read a file
                    // elsewhere; a read failure leaves the memo empty.
                    if(s_notefile!=null&&s_notefile.length()>4&&isInsideFolder(fAccess.getTempFolder(), s_notefile)){
                        String sNotePath = fAccess.getTempFolder() + "/" + s_notefile;
                        try {
                            notememo = fAccess.readAllfromFile(sNotePath);
                        } catch (Exception e) {
                            notememo="";
                        }
                        cd.setMemo(notememo);
                    }else{
                        cd.setMemo(notememo);
                    }
                    // 種類追加
                    cd.setKind(i_type);
                    // キー追加
                    if(tKeyparent.length()>0){
                        // The parent key is set only when the file had a folder line; otherwise cd
                        // keeps its default value.
                        cd.setMykeyparent(tKeyparent);
                    }
                    // 画像
                    byte[] data=null;
                    // The image name passes the same inside-temp check; the extracted JPEG bytes
                    // are stored as they are, and a read failure leaves the record without an
                    // image.
                    if(sthumb!=null&&sthumb.length()>4&&isInsideFolder(fAccess.getTempFolder(), sthumb)){
                        // file2data resolves its path under the cache directory, so this reaches
                        // the same file as getTempFolder() + "/" + name.
                        String sThumbPath = BackupUtils.TEMP_FOLDER + "/" + sthumb;
                        try {
                            data = fAccess.file2data(sThumbPath);
                            cd.setImagedata(data);
                        } catch (Exception e) {
                        }
                    }
                    // Counters rise after the insert, so a record whose insert throws is not
                    // counted.
                    try {
                        db.addRestoredData(cd);
                        if(i_type==1){
                            cntFolderUpdates=cntFolderUpdates+1;
                        }else{
                            cntNoteInserts=cntNoteInserts+1;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // n advances for every record file read, whether its record was added, skipped or
                // failed to insert.
                n=n+1;
            } finally {
                if (br != null) {
                    br.close();
                }
            }
        }	//endwhile

        // The result shows added folders, added birthdays and skipped birthdays, each label
        // followed by its count.
        String msgResult=getString(R.string.doneRestore);
        msgResult += getString(R.string.doneRestoreFolder)+String.valueOf(cntFolderUpdates)+"\n";
        msgResult += getString(R.string.doneRestoreNote)+String.valueOf(cntNoteInserts)+"\n";
        msgResult += getString(R.string.doneRestoreSkipped)+String.valueOf(cntskipInserts);

        // メッセージ表示
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.Message))
                .setMessage(msgResult)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * 指定フォルダ配下のファイル名かどうか判定
     */
    private static boolean isInsideFolder(String baseFolder, String name) {
        // Both paths are made canonical, which resolves .. and symbolic links, before the prefix
        // test, and the trailing separator rules out the base itself and siblings such as temp2.
        // Example: base /cache/temp with name ../kind.txt resolves to /cache/kind.txt and fails,
        // while thumb0.jpg resolves to /cache/temp/thumb0.jpg and passes; an IOException counts as
        // outside.
        try {
            File base = new File(baseFolder).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

}
