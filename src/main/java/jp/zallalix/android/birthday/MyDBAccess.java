/*
 * Reads and writes birthday rows through the writable database of the shared MyDB helper. Filter
 * state is stored in fields: the parent folder key, a search word and a list of folders to
 * exclude. The list builders createCurrentBirthdayArray and createMoveFoldersArray turn that state
 * into WHERE clauses and refill one shared result list. birthday(id), and through it
 * removeBirthday, search that list, so a list must be built before an item can be removed.
 * addNewBirthday, updateBirthday, deleteAll and targetItem work on the database directly, and all
 * queries name FeedEntry.TABLE_NAME.
 */
package jp.zallalix.android.birthday;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Each instance opens the database in its constructor and keeps it in db for every later call.
 */
public class MyDBAccess {
	// データベースオープン＆クローズ
	private SQLiteDatabase db = null;
	/**
	 * Used only by getDb to reach the MyDB singleton.
	 */
	private Context context;
	// 検索用フォルダ
	String mykeyparent;
	/**
	 * Matched as a substring of the name column: "Ann" becomes the LIKE argument "%Ann%".
	 */
	String searchWord;
	/**
	 * Every entry adds one exclusion to the folder list query, so this must be set, possibly to an
	 * empty list, before createMoveFoldersArray runs.
	 */
	ArrayList<String> exceptFolders;
	// 一覧整形用の領域
	private List<MyBirthdayData> birthdayArrayList;

	/**
	 * The list is created here and reused by every list builder, so a returned list is this same
	 * object.
	 */
	public MyDBAccess(Context context) {
		this.context = context;
		db = getDb();
		birthdayArrayList = new ArrayList<MyBirthdayData>();
	}

	public String getMykeyparent() {
		return mykeyparent;
	}

	public void setMykeyparent(String mykeyparent) {
		this.mykeyparent = mykeyparent;
	}

	public void setSearchWord(String s) {
		this.searchWord = s;
	}
	
	public void setExceptFolders(ArrayList<String> folders)
	{
		this.exceptFolders = folders;
	}

	/**
	 * Opens the database only while db is null. If getWritableDatabase throws SQLException, the
	 * error is logged and null is returned.
	 */
	private SQLiteDatabase getDb() {
		if (db == null) {
			// DBの読み書き可能
			MyDB dbManager = MyDB.getInstance(context);
			try {
				db = dbManager.getWritableDatabase();
			} catch (SQLException e) {
				Log.e("getWritableDatabase", e.getLocalizedMessage());
			}
		}
		return db;
	}

	/**
	 * Removes every row but keeps the table.
	 */
	public void deleteAll() {
		db.delete(MyDB.FeedEntry.TABLE_NAME, null, null);
	}

	// UUIDを生成
	String uuid() {
		// Random version-4 UUID text, so two calls give different keys.
		return UUID.randomUUID().toString();
	}

	// 新規登録
	// 戻り値：登録したデータのID
	public int addNewBirthday(MyBirthdayData bd, int type, String parentMykey)
			throws Exception {

		long now = new Date().getTime();
		// パラメータを保存
		ContentValues values = new ContentValues();

		String key = null;
		if (type != 0) {
			key = uuid();
		}
		// 登録
		values.put(MyDB.FeedEntry.COLUMN_NAME_NAME, bd.getName());
		values.put(MyDB.FeedEntry.COLUMN_NAME_DATE, bd.getBirthday());
		values.put(MyDB.FeedEntry.COLUMN_NAME_BIRTHNUM, bd.getBirthnum());
		values.put(MyDB.FeedEntry.COLUMN_NAME_NOTIFTIME, bd.getNotiftime());
		values.put(MyDB.FeedEntry.COLUMN_NAME_NOTIFTYPE, bd.getNotiftype());
		values.put(MyDB.FeedEntry.COLUMN_NAME_ICON, bd.getIconfile());
		values.put(MyDB.FeedEntry.COLUMN_NAME_IMAGE, bd.getImagefile());
		values.put(MyDB.FeedEntry.COLUMN_NAME_STYLE, bd.getStyle());
		values.put(MyDB.FeedEntry.COLUMN_NAME_NUM, 0);
		values.put(MyDB.FeedEntry.COLUMN_NAME_STRING, "");

		String table = MyDB.FeedEntry.TABLE_NAME;
		// With an empty-string hack and non-empty values, the hack is never used by insert.
		String nullColumnHack = "";

		// insert returns the new rowid, which equals _id because _id is the INTEGER PRIMARY KEY,
		// or -1 on failure. The cast to int keeps the low 32 bits.
		long success = db.insert(table, nullColumnHack, values);
		return (int) success;
	}

	// 更新
	public boolean updateBirthday(int id,MyBirthdayData bd)
			throws Exception {

		long now = new Date().getTime();
		
		// 更新
		ContentValues values = new ContentValues();
		// Writes all columns again from bd; num0 is reset to 0 on every update while str0 comes
		// from bd.
		values.put(MyDB.FeedEntry.COLUMN_NAME_NAME, bd.getName());
		values.put(MyDB.FeedEntry.COLUMN_NAME_DATE, bd.getBirthday());
		values.put(MyDB.FeedEntry.COLUMN_NAME_BIRTHNUM, bd.getBirthnum());
		values.put(MyDB.FeedEntry.COLUMN_NAME_NOTIFTIME, bd.getNotiftime());
		values.put(MyDB.FeedEntry.COLUMN_NAME_NOTIFTYPE, bd.getNotiftype());
		values.put(MyDB.FeedEntry.COLUMN_NAME_ICON, bd.getIconfile());
		values.put(MyDB.FeedEntry.COLUMN_NAME_IMAGE, bd.getImagefile());
		values.put(MyDB.FeedEntry.COLUMN_NAME_STYLE, bd.getStyle());
		values.put(MyDB.FeedEntry.COLUMN_NAME_NUM, 0);
		values.put(MyDB.FeedEntry.COLUMN_NAME_STRING, bd.getStr());

		String[] whereArgs = { String.valueOf(id) };

		// Matches by _id, so at most one row changes.
		db.update(MyDB.FeedEntry.TABLE_NAME, values, // 更新の中身
				MyDB.FeedEntry._ID + " = ?", // where句
				whereArgs // whereの？に該当する文字列
				);
		// Returns true however many rows the update changed, including none.
		return true;
	}

	// 削除
	public boolean removeBirthday(int id) throws Exception {
		MyBirthdayData bd;
		// Looks the item up in the last-built list, not in the database, so the id must be among
		// the rows that list holds.
		bd = birthday(id);

		// 画像を削除
		String oldImageFile = bd.getImagefile();
		// The image path is relative to external storage; the file is deleted before the row, and
		// a missing file is skipped.
		if (oldImageFile.length() > 0) {
			File file = new File(Environment.getExternalStorageDirectory() + "/"
					+ oldImageFile);
			if (file.exists()) {
				file.delete();
			}
		}

		// DBを削除
		db.delete(MyDB.FeedEntry.TABLE_NAME, // テーブル名
				MyDB.FeedEntry._ID + " = ?", // where句
				new String[] { String.valueOf(id) } // whereの？に該当する文字列
				);
		return true;
	}

	// 指定した[id]の[birthday]を一覧から取得
	public MyBirthdayData birthday(int id) {

		// The list is rebuilt only when it is null, using the folder mode held in
		// MainActivity.blShowFolders.
		if (birthdayArrayList == null) {
			boolean blShowFolders = MainActivity.blShowFolders;
			createCurrentBirthdayArray(blShowFolders);
		}
		MyBirthdayData bd = null;
		// 一覧の中から探す
		for (MyBirthdayData data : birthdayArrayList) {
			if (data.getId() == id) {
				bd = data;
				break;
			}
		}
		return bd;
	}

	//
	// 条件に一致する誕生日データを取得して一覧を作成
	//
	public List<MyBirthdayData> createCurrentBirthdayArray(
			boolean blShowFolders) {
		// すでにあるデータを削除
		birthdayArrayList.clear();

		// 検索条件設定
		String where;
		// Stays null only in the no-search, non-folder case, where the WHERE clause has no
		// placeholders.
		String[] whereArgs = null;

		String keys = "";

		// 条件に一致するデータを取得する

		if (blShowFolders) {
			// Folder mode limits rows to one parent folder. With mykeyparent null and searchWord
			// "Ann", the WHERE is "mykeyparent = ? AND name LIKE ?" with arguments {"", "%Ann%"}.
			if (searchWord != null && searchWord.length() > 0) {
				where = MyDB.FeedEntry.COLUMN_NAME_MYKEYPARENT + " = ?" + " AND "
						+ MyDB.FeedEntry.COLUMN_NAME_NAME + " LIKE ?";

				// A null or empty parent key is bound as the empty string, which the queries treat
				// as the top level.
				if (mykeyparent != null && mykeyparent.length() > 0) {
					whereArgs = new String[] { mykeyparent, "%" + searchWord + "%" };
				} else {
					whereArgs = new String[] { "", "%" + searchWord + "%" };
				}
			} else {
				where = MyDB.FeedEntry.COLUMN_NAME_MYKEYPARENT + " = ?";
				if (mykeyparent != null && mykeyparent.length() > 0) {
					whereArgs = new String[] { mykeyparent };
				} else {
					whereArgs = new String[] { "" };
				}
			}
		} else {
			// Without folders, rows whose kind is 1, the kind createMoveFoldersArray lists as
			// folders, are excluded, and no parent filter applies.
			if (searchWord != null && searchWord.length() > 0) {
				// The trailing comma inside the array initializer is legal Java and still makes a
				// one-element array.
				whereArgs = new String[] { "%" + searchWord + "%" ,};
				where = MyDB.FeedEntry.COLUMN_NAME_KIND + " != 1" + " AND "
						+ MyDB.FeedEntry.COLUMN_NAME_NAME + " LIKE ?";
			} else {
				where = MyDB.FeedEntry.COLUMN_NAME_KIND + " != 1";
			}
		}

		// 降順で取得
		keys = String.format("%s desc, %s desc, %s",
				MyDB.FeedEntry.COLUMN_NAME_KIND,
				MyDB.FeedEntry.COLUMN_NAME_DATEFORSORT,
				MyDB.FeedEntry.COLUMN_NAME_BIRTHNUM);

		// The eleven projected columns fix the cursor indexes 0 to 10 read below; their order must
		// stay in step with the setters.
		Cursor c = db.query(MyDB.FeedEntry.TABLE_NAME, // テーブル名
				new String[] { MyDB.FeedEntry._ID, MyDB.FeedEntry.COLUMN_NAME_NAME,
						MyDB.FeedEntry.COLUMN_NAME_DATE,
						MyDB.FeedEntry.COLUMN_NAME_BIRTHNUM,
						MyDB.FeedEntry.COLUMN_NAME_NOTIFTIME,
						MyDB.FeedEntry.COLUMN_NAME_NOTIFTYPE,
						MyDB.FeedEntry.COLUMN_NAME_ICON,
						MyDB.FeedEntry.COLUMN_NAME_IMAGE,
						MyDB.FeedEntry.COLUMN_NAME_STYLE,
						MyDB.FeedEntry.COLUMN_NAME_NUM,
						MyDB.FeedEntry.COLUMN_NAME_STRING}, // 取得対象カラム名(null=全てのカラム)
				where, // WHERE句
				whereArgs, // WHERE句で各パラメータを「？」にした場合のパラメータ
				null, // groupby
				null, // having
				keys // orderby
				);
		while (c.moveToNext()) {
			// Debug log of id, name and the raw date text for each row returned.
			Log.d("result",
					c.getInt(0) + " " + c.getString(1) + " " + c.getString(2));
			MyBirthdayData bd = new MyBirthdayData();
			bd.setId(c.getInt(0));
			bd.setName(c.getString(1));
			bd.setBirthday(c.getLong(2));
			bd.setBirthnum(c.getLong(3));
			bd.setNotiftime(c.getLong(4));
			bd.setNotiftype(c.getLong(5));
			bd.setIconfile(c.getString(6));
			bd.setImagefile(c.getString(7));
			bd.setStyle(c.getLong(8));
			bd.setNum(c.getLong(9));
			bd.setStr(c.getString(10));
			// Appends to the shared field, so a later call to either list builder clears and
			// refills this same list.
			birthdayArrayList.add(bd);
		}
		// カーソルクリア、クローズ
		c.close();
		// Callers get the field itself, not a copy.
		return birthdayArrayList;
	}

	// 指定したフォルダ内のアイテムの件数を取得
	int countTargetItem(int kind, String parentKey) {
		// kind is concatenated into the SQL as a number, and parentKey is bound as an argument.
		String sql = "select count(*) from " + MyDB.FeedEntry.TABLE_NAME
				+ " where " + MyDB.FeedEntry.COLUMN_NAME_KIND + "="
				+ String.valueOf(kind) + " and "
				+ MyDB.FeedEntry.COLUMN_NAME_MYKEYPARENT + "=?";

		// String.valueOf on a null parentKey gives the text "null", which is then matched
		// literally.
		Cursor c = db.rawQuery(sql, new String[] { String.valueOf(parentKey) });

		// COUNT(*) always yields exactly one row, so moveToFirst always succeeds and index 0 holds
		// the count.
		c.moveToFirst();
		// COUNT(*)で帰ってきた値を取得
		int count = c.getInt(0);
		c.close();

		return count;
	}

	// フォルダ一覧整形用
	public List<MyBirthdayData> createMoveFoldersArray() {
		// すでにあるデータを削除
		birthdayArrayList.clear();

		// The first bound argument is always the parent key, empty when none is set, to line up
		// with the first placeholder.
		ArrayList<String> whereList = new ArrayList<String>();
		String where;

		if (mykeyparent != null && mykeyparent.length() > 0) {
			whereList.add(mykeyparent);
		} else {
			whereList.add("");
		}

		// 条件に一致するデータを取得する
		where = MyDB.FeedEntry.COLUMN_NAME_KIND + " = 1 AND "
				+ MyDB.FeedEntry.COLUMN_NAME_MYKEYPARENT + " = ? ";
		// Each excluded folder adds one clause and one argument in the same order. With {"a","b"}
		// the WHERE becomes "kind = 1 AND mykeyparent = ? AND mykeyfolder != ? AND mykeyfolder !=
		// ?" with arguments {parent, "a", "b"}.
		for(String t:exceptFolders)
		{
			where += "AND " + MyDB.FeedEntry.COLUMN_NAME_MYKEYFOLDER + " != ? ";
			whereList.add(t);
		}
		// Converts the arguments in the same order the placeholders were appended.
		String[] whereArgs = whereList.toArray( new String[whereList.size()] );

		// 降順で取得
		String keys = String.format("%s desc, %s desc",
				MyDB.FeedEntry.COLUMN_NAME_KIND,
				MyDB.FeedEntry.COLUMN_NAME_DATEFORSORT);

		// Same column order as the other list builder, so the index-based mapping below is
		// identical.
		Cursor c = db.query(MyDB.FeedEntry.TABLE_NAME, // テーブル名
				new String[] { MyDB.FeedEntry._ID, MyDB.FeedEntry.COLUMN_NAME_NAME,
						MyDB.FeedEntry.COLUMN_NAME_DATE,
						MyDB.FeedEntry.COLUMN_NAME_BIRTHNUM,
						MyDB.FeedEntry.COLUMN_NAME_NOTIFTIME,
						MyDB.FeedEntry.COLUMN_NAME_NOTIFTYPE,
						MyDB.FeedEntry.COLUMN_NAME_ICON,
						MyDB.FeedEntry.COLUMN_NAME_IMAGE,
						MyDB.FeedEntry.COLUMN_NAME_STYLE,
						MyDB.FeedEntry.COLUMN_NAME_NUM,
						MyDB.FeedEntry.COLUMN_NAME_STRING}, // 取得対象カラム名(null=全てのカラム)
				where, // WHERE句
				whereArgs, // WHERE句で各パラメータを「？」にした場合のパラメータ
				null, // groupby
				null, // having
				keys // orderby
				);
		while (c.moveToNext()) {
			Log.d("result",
					c.getInt(0) + " " + c.getString(1) + " " + c.getString(2));
			MyBirthdayData bd = new MyBirthdayData();
			bd.setId(c.getInt(0));
			bd.setName(c.getString(1));
			bd.setBirthday(c.getLong(2));
			bd.setBirthnum(c.getLong(3));
			bd.setNotiftime(c.getLong(4));
			bd.setNotiftype(c.getLong(5));
			bd.setIconfile(c.getString(6));
			bd.setImagefile(c.getString(7));
			bd.setStyle(c.getLong(8));
			bd.setNum(c.getLong(9));
			bd.setStr(c.getString(10));
			birthdayArrayList.add(bd);
		}
		// カーソルクリア、クローズ
		c.close();
		// Returns the shared field, just as createCurrentBirthdayArray does.
		return birthdayArrayList;
	}

	// 指定したIDのBirthdayItemを取得
	public MyBirthdayData targetItem(int key) {
		// Queries by _id directly, so unlike birthday(id) it does not depend on the last-built
		// list.
		String where = MyDB.FeedEntry._ID + " = ?";
		String[] whereArgs = { String.valueOf(key) };

		// 降順で取得
		String keys = String.format("%s desc, %s desc",
				MyDB.FeedEntry.COLUMN_NAME_KIND,
				MyDB.FeedEntry.COLUMN_NAME_DATEFORSORT);

		MyBirthdayData bd = null;
		Cursor c = db.query(MyDB.FeedEntry.TABLE_NAME, // テーブル名
				new String[] { MyDB.FeedEntry._ID, MyDB.FeedEntry.COLUMN_NAME_NAME,
						MyDB.FeedEntry.COLUMN_NAME_DATE,
						MyDB.FeedEntry.COLUMN_NAME_BIRTHNUM,
						MyDB.FeedEntry.COLUMN_NAME_NOTIFTIME,
						MyDB.FeedEntry.COLUMN_NAME_NOTIFTYPE,
						MyDB.FeedEntry.COLUMN_NAME_ICON,
						MyDB.FeedEntry.COLUMN_NAME_IMAGE,
						MyDB.FeedEntry.COLUMN_NAME_STYLE,
						MyDB.FeedEntry.COLUMN_NAME_NUM,
						MyDB.FeedEntry.COLUMN_NAME_STRING}, // 取得対象カラム名(null=全てのカラム)
				where, // WHERE句
				whereArgs, // WHERE句で各パラメータを「？」にした場合のパラメータ
				null, // groupby
				null, // having
				keys // orderby
				);
		// Reads only the first row; with _id unique there is at most one, and no match returns
		// null.
		if (c.moveToNext()) {
			Log.d("result",
					c.getInt(0) + " " + c.getString(1) + " " + c.getString(2));
			bd = new MyBirthdayData();
			bd.setId(c.getInt(0));
			bd.setName(c.getString(1));
			bd.setBirthday(c.getLong(2));
			bd.setBirthnum(c.getLong(3));
			bd.setNotiftime(c.getLong(4));
			bd.setNotiftype(c.getLong(5));
			bd.setIconfile(c.getString(6));
			bd.setImagefile(c.getString(7));
			bd.setStyle(c.getLong(8));
			bd.setNum(c.getLong(9));
			bd.setStr(c.getString(10));
		}
		// カーソルクリア、クローズ
		c.close();
		return bd;
	}
}
