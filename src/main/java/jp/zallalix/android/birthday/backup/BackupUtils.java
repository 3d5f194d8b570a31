/*
 * Works on files under the app's cache directory for the backup screen: it creates and empties the
 * temp and backupzip subfolders, writes and reads whole files by cache-relative name, builds the
 * temp and archive paths, and zips or unzips a folder with zip4j. Its constants define the archive
 * layout and the tag::value record format that backup writes and restore parses, so a changed tag
 * or file name also changes how older archives restore. Callers create a folder with mkdir and
 * clear it with deleteTempFiles before writing into it.
 */
package jp.zallalix.android.birthday.backup;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;

public class BackupUtils {

    // 定数（予約語）
    public static final String DEF_SEPARATE ="::";
    /**
     * The archive and the record files share the prefix birthdays but differ in extension and
     * folder: cache/backupzip/birthdays.bdb versus cache/temp/birthdays0.txt and onward.
     */
    public static final String DEF_FILE_ZIP_HEAD ="birthdays";
    public static final String DEF_FILE_ZIP_TAIL =".bdb";
    public static final String DEF_FILE_TEXT_HEAD ="birthdays";
    public static final String DEF_FILE_TEXT_TAIL =".txt";
    public static final String DEF_IMG_THUMB ="thumb";	//一時ファイル用
    public static final String DEF_NOTE_FILE ="note";	//一時ファイル用
    public static final String DEF_IMG_TAIL =".jpg";
    public static final String DEF_NOTE_TAIL =".txt";
    public static final String DEF_ZIPFOLDER ="backupzip";		// 一時フォルダ（ZIPファイル用）
    public static final String DEF_DOWNLOADFOLDER ="download";
    // テンポラリディレクトリ
    public static final String TEMP_FOLDER ="temp";

    //種別ファイル
    public static final String	BU_KINDFILE="kind.txt";
    /**
     * Content of kind.txt in each archive; restore accepts an archive only when that file trims to
     * exactly this string.
     */
    public static final String KIND_BIRTHDAYS="3";

    //ファイルタグ
    public static final String TAG_BGTYPE="bgtype";
    /**
     * Tags are matched by exact string before the first separator, so a changed value here makes
     * older archives lose that field on restore.
     */
    public static final String TAG_BIRTH="birth";
    public static final String TAG_NUMBER="number";	//birthnumに置き換え
    public static final String TAG_NAME="name";
    public static final String TAG_NOTIF="notif";
    public static final String TAG_NOTIFTYPE="notiftype";
    public static final String TAG_NOTIFDATE="notifdate";
    public static final String TAG_TIMESTAMP="timestamp";
    public static final String TAG_TIMESTAMPSORT ="timestampsort";	//ソート時刻
    public static final String TAG_TIMESTAMPUPDATE ="timestampupdate";	//更新時間
    public static final String TAG_THUMBFILE="thumbfile";
    public static final String TAG_THUMBIMAGE="thumbimage";
    public static final String TAG_BIRTH_Y="birth_y";
    public static final String TAG_BIRTH_M="birth_m";
    public static final String TAG_BIRTH_D="birth_d";
    // 通知時間
    public static final String TAG_NOTIF_HH="notif_h";
    public static final String TAG_NOTIF_MM="notif_m";
    // 種別項目
    public static final String TAG_TYPE="datatype";	//種別タグ
    // フォルダテストキー
    public static final String TAG_FOLDER="folder";
    public static final String TAG_UNIQSTRING="uniqstring";
    public static final String TAG_UNIQSTRINGB="uniqstringb";
    // 年表示なし
    public static final String TAG_ONLY_MD="onlymd";
    // 年齢非表示
    public static final String TAG_FIXEDAGE="fixeda";
    public static final String TAG_FIXEDAGE_TXT="fixeda_txt";
    // メモファイル（note)
    public static final String TAG_NOTE_FILE="notefile";

    /**
     * Used only to reach the cache directory; every path this class builds itself lies under
     * context.getCacheDir().
     */
    Context context;

    public BackupUtils(Context context) {
        this.context = context;
    }

    /**
     * キャッシュディレクトリ下のテンポラリファイル消去
     * @param subCache サブディレクトリ名（キャッシュディレクトリ下のもの）
     */
    public void deleteTempFiles(String subCache){

        // Empties a cache subfolder but keeps the folder: files are deleted, and subfolders lose
        // their files and then themselves, one level deep. A missing folder makes listFiles return
        // null and the method returns at once.
        File file = new File(context.getCacheDir(), subCache);
        File[] fileArray = file.listFiles();
        if(fileArray==null){
            return;
        }
        for (File f : fileArray) {
            // フォルダの場合
            if(f.isDirectory()){
                File[] ff_array = f.listFiles();
                for (File ff : ff_array) {
                    ff.delete();
                }
            }
            f.delete();
        }
    }

    /**
     * キャッシュディレクトリにフォルダを作成（コンテキストあり）
     * 存在する場合は何もしない
     * @param folderName フォルダ名（キャッシュディレクトリの下のフォルダ）
     * @return フォルダ(Path名がStringで返る)
     */
    public String mkdir(String folderName){

        // Creates one folder level under the cache directory if absent and returns its absolute
        // path whether or not the creation succeeded.
        File dir = new File(context.getCacheDir(), folderName);
        if(!dir.exists()) {
            dir.mkdir();
        }
        return dir.getAbsolutePath();
    }

    /**
     * ファイル１つの存在チェック
     * @param fullpath ファイルパス
     * @return true/false
     */
    public Boolean existsFile(String fullpath){
        Boolean bl=false;
        // 存在判定
        File file = new File(fullpath);
        if (file.exists()){
            bl=true;
        }
        return bl;
    }

    /**
     * ファイルからテキストを全部読み込み
     * @param i_path ファイルパス
     * @return 読み込んだテキスト
     */
    public String readAllfromFile(String i_path){
        // A missing file gives an empty string. Each line, the last one included, is followed by
        // the platform line separator, so callers trim before comparing; an IOException is logged
        // and the text read so far is returned.
        if(!existsFile(i_path)){
            return "";
        }
        StringBuilder sample = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new FileReader(i_path));) {

            String str = br.readLine();
            while (str != null) {
                // 1行ずつ追加
                sample.append(str + System.getProperty("line.separator"));
                str = br.readLine();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sample.toString();
    }

    public void data2file(byte[] in_array,String in_fileName) throws Exception {

        FileOutputStream out = null;
        // The name is relative to the cache directory, such as temp/kind.txt, and an existing file
        // is overwritten; on failure the stream is closed and the original exception is rethrown.
        String stemp = context.getCacheDir()+"/"+in_fileName;
        try {
            File file = new File(stemp);
            file.createNewFile();
            out = new FileOutputStream(file);

            out.write(in_array, 0, in_array.length);
            out.close();
        } catch (Exception e) {
            try {
                if (out != null) { out.close(); }
            } catch (Exception e2) {
            }
            throw e;
        }
    }

    public byte[] file2data(String in_fileName) throws Exception {

        FileInputStream in = null;
        ByteArrayOutputStream baos = null;
        byte [] out = null;
        int rsize = 0;
        // Reads the whole file at a cache-relative path into memory in 1 KB chunks; a missing file
        // throws FileNotFoundException to the caller.
        String stemp = context.getCacheDir()+"/"+in_fileName;
        try {
            in = new FileInputStream(new File(stemp));
            baos = new ByteArrayOutputStream();

            byte[] buff = new byte[1024];

            while (true) {
                rsize = in.read(buff);
                if (rsize <= 0) break;
                baos.write(buff, 0 , rsize);
            }
            baos.close();

            in.close();

            out = baos.toByteArray();
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (in != null) { in.close(); }
                if (baos != null) { baos.close(); }
            } catch (Exception e2) {
            }
        }
        return out;
    }
    /**
     * テンポラリーフォルダパス取得
     */
    public String getTempFolder(){
        // Returned as an absolute path string, unlike the cache-relative names that data2file and
        // file2data take; restore joins record and memo names onto it.
        return context.getCacheDir()+"/"+TEMP_FOLDER;
    }
    /**
     * バックアップ用ZIPファイルのパス取得
     * 複数ファイル圧縮用のZIPファイルが置かれるフォルダ下
     */
    public String getZipFileName(){
        return context.getCacheDir()+"/"+DEF_ZIPFOLDER+"/"+DEF_FILE_ZIP_HEAD+DEF_FILE_ZIP_TAIL;
    }
    /**
     * 復元用ZIPファイルのパス取得（ファイル名指定）
     */
    public String getRestoreZipFileName(String fileName){
        return context.getCacheDir()+"/"+DEF_ZIPFOLDER+"/"+fileName;
    }

    /**
     * 指定したフォルダ内のファイルを圧縮する
     *
     * @param targetFolderPath 圧縮対象のフォルダパス
     * @param destinationFilePath 圧縮したファイル
     */
    public Boolean compressFiles(String targetFolderPath, String destinationFilePath) {

        Boolean bret=true;
        File targetFolder = new File(targetFolderPath);
        // Adds each top-level entry of the folder to the archive, subfolders with their contents,
        // using DEFLATE at the fast level; a ZipException from zip4j makes the method return
        // false.
        File[] compressFiles = targetFolder.listFiles();

        ZipParameters p = new ZipParameters();
        p.setCompressionMethod(CompressionMethod.DEFLATE);
        p.setCompressionLevel(CompressionLevel.FAST);

        ZipFile zfile=new ZipFile(destinationFilePath);
        try {
            for (File f : compressFiles) {
                System.out.println(f.getPath());
                if(f.isDirectory()) {
                    zfile.addFolder(f, p);
                } else {
                    zfile.addFile(f, p);
                }
            }
        } catch (ZipException e) {
            bret=false;
        }
        return bret;
    }

    public Boolean extractFile(String sourceFilePath, String destinationFolderPath) {

        Boolean bret=true;
        File file = new File(sourceFilePath);
        // If the source is missing, its parent folders are created before extraction is tried; a
        // missing or unreadable archive makes extractAll throw ZipException, and the method
        // returns false.
        if (!file.exists()){
            file.getParentFile().mkdirs();
        }
        ZipFile zfile = new ZipFile(sourceFilePath);
        try {
            zfile.extractAll(destinationFolderPath);
        } catch (ZipException e) {
            e.printStackTrace();
            bret=false;
        }
        return bret;
    }

}
