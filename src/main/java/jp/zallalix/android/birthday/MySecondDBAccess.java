/*
 * Reads and writes rows of the SQLite table birthday_second, where rows with kind 1 are handled as
 * folders (isExistFolder and createMoveFoldersArray select them) and other rows hang under a
 * folder through mykeyparent. The constructor opens a writable database once through MyDB and
 * keeps it in db. Every list query clears and refills the one shared birthdayArrayList and returns
 * that same instance, so a list returned earlier changes when the next query runs. Filters come
 * from state set beforehand: searchWord and mykeyparent for createCurrentBirthdayArray, and
 * mykeyparent and exceptFolders for createMoveFoldersArray. Writes go straight to the table, and
 * the cached list only reflects them after a query method runs again.
 */
package jp.zallalix.android.birthday;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class MySecondDBAccess
{
	/**
	 * Opened once by the constructor through getDb; the remaining methods use this field directly
	 * rather than calling getDb, so it stays null if that first open threw.
	 */
	private SQLiteDatabase db = null;
	/**
	 * Shared result buffer for all list queries, created once in the constructor and reused;
	 * callers holding a returned list see it replaced in place by the next query.
	 */
	private List<MySecondBirthdayData> birthdayArrayList;
	private Context m_context = null;
	/**
	 * When non-empty, createCurrentBirthdayArray adds a name LIKE %word% filter; null or "" means
	 * no text filter.
	 */
	String searchWord = null;
	/**
	 * Key of the current folder; null or "" is matched as "" in the queries, which is the parent
	 * value of top-level rows.
	 */
	String mykeyparent = null;
	/**
	 * mykeyfolder values that createMoveFoldersArray leaves out; it is iterated without a null
	 * check, so it must be set before that call.
	 */
	ArrayList<String> exceptFolders;

	public String getMykeyparent() { return mykeyparent; }
	public void setMykeyparent(String key) { mykeyparent = key; }
	public void setSearchWord( String word) { searchWord = word; }
	public void setExceptFolders( ArrayList<String> arrayList) { exceptFolders = arrayList; }

	public MySecondDBAccess( Context context )
	{
		m_context = context;
		getDb();
		birthdayArrayList = new ArrayList<MySecondBirthdayData>();
	}

	/**
	 * Opens the database only when db is still null; an SQLException is logged and null is
	 * returned, leaving db unset.
	 */
	private SQLiteDatabase getDb()
	{
		if( db == null ){
			// データベースを開く
			MyDB myDb = MyDB.getInstance(m_context);
			try{
				db = myDb.getWritableDatabase();
			}
			catch(SQLException e){
				Log.e("getWritableDatabase", e.getLocalizedMessage());
			}
		}
		return db;
	}


	/**
	 * Random UUID text, used by addNewBirthday as the mykeyfolder of each new row whose kind is
	 * not 0.
	 */
	String uuid()
	{
		UUID uuid = UUID.randomUUID();
		return uuid.toString();
	}

	/**
	 * Inserts a new row from data, with the given kind and parent key, and returns the new row id
	 * as an int. The creation, sort and update times all get the same current epoch milliseconds,
	 * num0 and str0 are reset to 0 and "", and imagedata is not written.
	 */
	public int addNewBirthday(MySecondBirthdayData data, int kind, String mykeyParent) throws Exception
	{
		// 現在時刻
		long date = (new Date()).getTime();
		String mykeyFolder = "";

		// Kind 0 keeps mykeyfolder as "", while any other kind (for example 1) gets a fresh UUID
		// so rows can name it as their mykeyparent.
		if( kind != 0 )
			mykeyFolder = uuid();


		ContentValues values = new ContentValues();
		values.put("kind", kind);
		values.put("name", data.getName());
		values.put("byear", data.getBirth_year());
		values.put("bmonth", data.getBirth_month());
		values.put("bday", data.getBirth_day());
		values.put("birthdaynum", data.getBirthnum());
		values.put("notifhour", data.getNotiftime_h());
		values.put("notifmin", data.getNotiftime_m());
		values.put("notiftype", data.getNotiftype());
		values.put("iconfile", data.getIconfile());
		values.put("style", data.getStyle());
		values.put("memo", data.getMemo());
		values.put("datecreate", date);
		values.put("dateforsort", date );
		values.put("dateupdate", date);
		values.put("mykeyfolder", mykeyFolder );
		values.put("mykeyparent", mykeyParent );
		values.put("noyear", data.getNoyear());
		values.put("fixedage", data.getFixedage());
		values.put("fixedtext", data.getFixedtext());
		values.put("num0", 0);
		values.put("str0", "");

		// ＤＢに登録する
		int id = (int)db.insert( "birthday_second", "", values);

		return id;
	}

	/**
	 * Overwrites every column of the row with this _id from data, including datecreate,
	 * dateforsort and dateupdate, which are copied from data rather than set to now. num0 and str0
	 * are reset. Returns true whether or not a row matched.
	 */
	public boolean updateBirthday(int id, MySecondBirthdayData data ) throws Exception
	{
		long date = (new Date()).getTime();

		ContentValues values = new ContentValues();
		values.put("kind", data.getKind());
		values.put("name", data.getName());
		values.put("byear", data.getBirth_year());
		values.put("bmonth", data.getBirth_month());
		values.put("bday", data.getBirth_day());
		values.put("birthdaynum", data.getBirthnum());
		values.put("notifhour", data.getNotiftime_h());
		values.put("notifmin", data.getNotiftime_m());
		values.put("notiftype", data.getNotiftype());
		values.put("iconfile", data.getIconfile());
		values.put("style", data.getStyle());
		values.put("memo", data.getMemo());
		values.put("datecreate", data.getDatecreate());   	// 作成日時は変更しない
		values.put("dateforsort", data.getDateforsort());	// ソート日時は変更しない
		values.put("dateupdate", data.getDateupdate());
		values.put("mykeyfolder", data.getMykeyfolder());
		values.put("mykeyparent", data.getMykeyparent());
		values.put("imagedata", data.getImagedata());
		values.put("noyear", data.getNoyear());
		values.put("fixedage", data.getFixedage());
		values.put("fixedtext", data.getFixedtext());
		values.put("num0", 0);
		values.put("str0", "");

		// The count of affected rows is discarded, so an unknown id passes silently.
		db.update("birthday_second", values, "_id = ?", new String[]{String.valueOf(id)});

    	return true;
	}

	/**
	 * Deletes only the row with this _id; rows whose mykeyparent refers to it are not touched.
	 * Returns true even when nothing matched.
	 */
	public boolean removeBirthday( int id ) throws Exception
	{
		db.delete("birthday_second", "_id = ?", new String[] {String.valueOf(id) } );

		return true;
	}

	/**
	 * Looks the id up in the last list loaded by a query method, not in the table, by linear scan;
	 * returns null if that list does not contain it.
	 */
	public MySecondBirthdayData birthday(int id)
	{
		if( birthdayArrayList == null )
			createCurrentBirthdayArray( MainActivity.blShowFolders );

		MySecondBirthdayData data = null;
		for( MySecondBirthdayData item : birthdayArrayList ){
			if( item.getId() == id ) {
				data = item;
				break;
			}
		}
		return data;
	}

	/**
	 * Rebuilds the shared list from the table. With folders shown, it takes the rows whose
	 * mykeyparent equals the current folder key ("" at top level), narrowed by name when
	 * searchWord is set. Without folders, it takes every non-folder row from all folders, again
	 * optionally narrowed by name.
	 */
	public List<MySecondBirthdayData> createCurrentBirthdayArray( boolean blShowFolders )
	{
		birthdayArrayList.clear();
		String sort = null;
		String selection = null;
		String[] selectionArgs = null;

		if( blShowFolders==true ){
			if( searchWord!=null && searchWord.length() > 0 ) {
				// 検索モード
				if( mykeyparent!=null && mykeyparent.length() > 0 ){
					// フォルダ内
					selection = "mykeyparent = ? AND name LIKE ?";
					selectionArgs = new String[] {
						mykeyparent, "%"+searchWord+"%"
					};
				}else{
					// フォルダー無し
					selection = "mykeyparent = ? AND name LIKE ?";
					// Example: searchWord "ta" at top level binds {"", "%ta%"}, giving top-level
					// rows whose name contains ta.
					selectionArgs = new String [] {"", "%"+searchWord+"%" };
				}
			}else{
				if( mykeyparent!=null && mykeyparent.length() > 0 ){
					selection = "mykeyparent = ?";
					selectionArgs = new String [] { mykeyparent };
				}else{
					selection = "mykeyparent = ?";
					selectionArgs = new String [] { "" };
				}
			}
		}else{
			// Flat mode ignores mykeyparent, so entries inside any folder are included.
			if( searchWord!=null && searchWord.length() > 0 ) {
				selection = "kind != 1 AND name LIKE ?";
				selectionArgs = new String [] { "%"+searchWord+"%"};
			}else{
				selection = "kind != 1";
			}
		}

		// Resolves to "birthdaynum, dateforsort desc": ascending birthdaynum, and for equal values
		// the newest dateforsort first.
		sort = String.format("%s, %s desc", "birthdaynum", "dateforsort");
		Cursor cursor = db.query( "birthday_second", null, selection, selectionArgs, null, null, sort);

		// Each row becomes a new object filled column by column by name; the cursor is closed
		// after the loop.
		while (cursor.moveToNext())
		{
			MySecondBirthdayData data = new MySecondBirthdayData();
			data.setId(cursor.getInt(cursor.getColumnIndex("_id")));
			data.setKind(cursor.getInt(cursor.getColumnIndex("kind")));
			data.setName(cursor.getString(cursor.getColumnIndex("name")));
			data.setBirth_year(cursor.getLong(cursor.getColumnIndex("byear")));
			data.setBirth_month(cursor.getLong(cursor.getColumnIndex("bmonth")));
			data.setBirth_day(cursor.getLong(cursor.getColumnIndex("bday")));
			data.setBirthnum(cursor.getLong(cursor.getColumnIndex("birthdaynum")));
			data.setNotiftime_h(cursor.getLong(cursor.getColumnIndex("notifhour")));
			data.setNotiftime_m(cursor.getLong(cursor.getColumnIndex("notifmin")));
			data.setNotiftype(cursor.getLong(cursor.getColumnIndex("notiftype")));
			data.setIconfile(cursor.getString(cursor.getColumnIndex("iconfile")));
			data.setStyle(cursor.getLong(cursor.getColumnIndex("style")));
			data.setMemo(cursor.getString(cursor.getColumnIndex("memo")));
			data.setDatecreate(cursor.getLong(cursor.getColumnIndex("datecreate")));
			data.setDateforsort(cursor.getLong(cursor.getColumnIndex("dateforsort")));
			data.setDateupdate(cursor.getLong(cursor.getColumnIndex("dateupdate")));
			data.setMykeyfolder(cursor.getString(cursor.getColumnIndex("mykeyfolder")));
			data.setMykeyparent(cursor.getString(cursor.getColumnIndex("mykeyparent")));
			data.setImagedata(cursor.getBlob(cursor.getColumnIndex("imagedata")));
			data.setNoyear(cursor.getInt(cursor.getColumnIndex("noyear")));
			data.setFixedage(cursor.getInt(cursor.getColumnIndex("fixedage")));
			data.setFixedtext(cursor.getString(cursor.getColumnIndex("fixedtext")));
			data.setNum(cursor.getLong(cursor.getColumnIndex("num0")));
			data.setStr(cursor.getString(cursor.getColumnIndex("str0")));

			birthdayArrayList.add( data );
		}
		cursor.close();

		return birthdayArrayList;
	}

	/**
	 * Counts rows with this kind and parent. kind is spliced into the SQL as a number, while the
	 * parent is bound; String.valueOf on a null parent binds the text "null", not SQL NULL.
	 */
	int countTargetItem( int kind, String mykeyparent )
	{
		Cursor cursor;
		int result = 0;
		cursor = db.rawQuery("select count(*) from birthday_second where kind="+String.valueOf(kind)+ " and mykeyparent=?",
				new String[] { String.valueOf(mykeyparent) });
		// count(*) always yields one row, so the first row holds the total.
		cursor.moveToFirst();
		result = cursor.getInt(0);
		cursor.close();

		return result;
	}

	/**
	 * Rebuilds the shared list with the folder rows (kind 1) directly under the current folder,
	 * leaving out each folder whose key is in exceptFolders. Example: mykeyparent null and
	 * exceptFolders {"a","b"} give "kind = 1 AND mykeyparent = ? AND mykeyfolder != ? AND
	 * mykeyfolder != ? " with arguments {"", "a", "b"}.
	 */
	public List<MySecondBirthdayData> createMoveFoldersArray()
	{
		birthdayArrayList.clear();
		String sort = null;
		String selection = null;

		List<String> list = new ArrayList<>();

		selection = "kind = 1 AND mykeyparent = ? ";
		if( mykeyparent!=null && mykeyparent.length() > 0 ){
			list.add( mykeyparent );
		}else{
			list.add( "" );
		}

		// 移動対象から除外するフォルダ
		for(String key: exceptFolders){
			// Each appended clause ends with a space so the next "AND" stays separated; one
			// placeholder is added per excluded key, matching the argument list order.
			selection += "AND mykeyfolder != ? ";
			list.add(key);
		}

		// Arguments stay in the same order as the placeholders: parent first, then each excluded
		// key.
		String[] selectionArgs = list.toArray(new String[list.size()]);

		// All selected rows have kind 1, so this sort orders them by dateforsort, newest first.
		sort = String.format("%s desc, %s desc", "kind", "dateforsort");
		Cursor cursor = db.query( "birthday_second", null, selection, selectionArgs, null, null, sort);

		while (cursor.moveToNext())
		{
			MySecondBirthdayData data = new MySecondBirthdayData();
			data.setId(cursor.getInt(cursor.getColumnIndex("_id")));
			data.setKind(cursor.getInt(cursor.getColumnIndex("kind")));
			data.setName(cursor.getString(cursor.getColumnIndex("name")));
			data.setBirth_year(cursor.getLong(cursor.getColumnIndex("byear")));
			data.setBirth_month(cursor.getLong(cursor.getColumnIndex("bmonth")));
			data.setBirth_day(cursor.getLong(cursor.getColumnIndex("bday")));
			data.setBirthnum(cursor.getLong(cursor.getColumnIndex("birthdaynum")));
			data.setNotiftime_h(cursor.getLong(cursor.getColumnIndex("notifhour")));
			data.setNotiftime_m(cursor.getLong(cursor.getColumnIndex("notifmin")));
			data.setNotiftype(cursor.getLong(cursor.getColumnIndex("notiftype")));
			data.setIconfile(cursor.getString(cursor.getColumnIndex("iconfile")));
			data.setStyle(cursor.getLong(cursor.getColumnIndex("style")));
			data.setMemo(cursor.getString(cursor.getColumnIndex("memo")));
			data.setDatecreate(cursor.getLong(cursor.getColumnIndex("datecreate")));
			data.setDateforsort(cursor.getLong(cursor.getColumnIndex("dateforsort")));
			data.setDateupdate(cursor.getLong(cursor.getColumnIndex("dateupdate")));
			data.setMykeyfolder(cursor.getString(cursor.getColumnIndex("mykeyfolder")));
			data.setMykeyparent(cursor.getString(cursor.getColumnIndex("mykeyparent")));
			data.setImagedata(cursor.getBlob(cursor.getColumnIndex("imagedata")));
			data.setNoyear(cursor.getInt(cursor.getColumnIndex("noyear")));
			data.setFixedage(cursor.getInt(cursor.getColumnIndex("fixedage")));
			data.setFixedtext(cursor.getString(cursor.getColumnIndex("fixedtext")));
			data.setNum(cursor.getLong(cursor.getColumnIndex("num0")));
			data.setStr(cursor.getString(cursor.getColumnIndex("str0")));

			birthdayArrayList.add( data );
		}
		cursor.close();
		return birthdayArrayList;
	}

	/**
	 * Reads one row by _id straight from the table, bypassing and leaving the shared list
	 * untouched; returns null when no row has that id.
	 */
	public MySecondBirthdayData targetItem( int id )
	{
		MySecondBirthdayData data = null;
		String sort = null;
		String selection = null;
		String[] selectionArgs = null;

		selection = "_id = ?";
		selectionArgs = new String[ ] {
			String.valueOf(id)
		};

		sort = String.format("%s desc, %s desc", "kind", "dateforsort");
		Cursor cursor = db.query( "birthday_second", null, selection, selectionArgs, null, null, sort);

		// On a fresh cursor moveToNext lands on the first row, so only the first match is used.
		if (cursor.moveToNext())
		{
			data = new MySecondBirthdayData();
			data.setId(cursor.getInt(cursor.getColumnIndex("_id")));
			data.setKind(cursor.getInt(cursor.getColumnIndex("kind")));
			data.setName(cursor.getString(cursor.getColumnIndex("name")));
			data.setBirth_year(cursor.getLong(cursor.getColumnIndex("byear")));
			data.setBirth_month(cursor.getLong(cursor.getColumnIndex("bmonth")));
			data.setBirth_day(cursor.getLong(cursor.getColumnIndex("bday")));
			data.setBirthnum(cursor.getLong(cursor.getColumnIndex("birthdaynum")));
			data.setNotiftime_h(cursor.getLong(cursor.getColumnIndex("notifhour")));
			data.setNotiftime_m(cursor.getLong(cursor.getColumnIndex("notifmin")));
			data.setNotiftype(cursor.getLong(cursor.getColumnIndex("notiftype")));
			data.setIconfile(cursor.getString(cursor.getColumnIndex("iconfile")));
			data.setStyle(cursor.getLong(cursor.getColumnIndex("style")));
			data.setMemo(cursor.getString(cursor.getColumnIndex("memo")));
			data.setDatecreate(cursor.getLong(cursor.getColumnIndex("datecreate")));
			data.setDateforsort(cursor.getLong(cursor.getColumnIndex("dateforsort")));
			data.setDateupdate(cursor.getLong(cursor.getColumnIndex("dateupdate")));
			data.setMykeyfolder(cursor.getString(cursor.getColumnIndex("mykeyfolder")));
			data.setMykeyparent(cursor.getString(cursor.getColumnIndex("mykeyparent")));
			data.setImagedata(cursor.getBlob(cursor.getColumnIndex("imagedata")));
			data.setNoyear(cursor.getInt(cursor.getColumnIndex("noyear")));
			data.setFixedage(cursor.getInt(cursor.getColumnIndex("fixedage")));
			data.setFixedtext(cursor.getString(cursor.getColumnIndex("fixedtext")));
			data.setNum(cursor.getLong(cursor.getColumnIndex("num0")));
			data.setStr(cursor.getString(cursor.getColumnIndex("str0")));
		}
		cursor.close();
		return data;
	}

	/**
	 * Rebuilds the shared list with every row of the table, folders and entries alike, ordered by
	 * kind descending and then newest dateforsort first.
	 */
	public List<MySecondBirthdayData> createBackupArray()
	{
		birthdayArrayList.clear();
		String sort = null;
		sort = String.format("%s desc, %s desc", "kind", "dateforsort");
		Cursor cursor = db.query( "birthday_second", null, null, null, null, null, sort);

		while (cursor.moveToNext())
		{
			MySecondBirthdayData data = new MySecondBirthdayData();
			data.setId(cursor.getInt(cursor.getColumnIndex("_id")));
			data.setKind(cursor.getInt(cursor.getColumnIndex("kind")));
			data.setName(cursor.getString(cursor.getColumnIndex("name")));
			data.setBirth_year(cursor.getLong(cursor.getColumnIndex("byear")));
			data.setBirth_month(cursor.getLong(cursor.getColumnIndex("bmonth")));
			data.setBirth_day(cursor.getLong(cursor.getColumnIndex("bday")));
			data.setBirthnum(cursor.getLong(cursor.getColumnIndex("birthdaynum")));
			data.setNotiftime_h(cursor.getLong(cursor.getColumnIndex("notifhour")));
			data.setNotiftime_m(cursor.getLong(cursor.getColumnIndex("notifmin")));
			data.setNotiftype(cursor.getLong(cursor.getColumnIndex("notiftype")));
			data.setIconfile(cursor.getString(cursor.getColumnIndex("iconfile")));
			data.setStyle(cursor.getLong(cursor.getColumnIndex("style")));
			data.setMemo(cursor.getString(cursor.getColumnIndex("memo")));
			data.setDatecreate(cursor.getLong(cursor.getColumnIndex("datecreate")));
			data.setDateforsort(cursor.getLong(cursor.getColumnIndex("dateforsort")));
			data.setDateupdate(cursor.getLong(cursor.getColumnIndex("dateupdate")));
			data.setMykeyfolder(cursor.getString(cursor.getColumnIndex("mykeyfolder")));
			data.setMykeyparent(cursor.getString(cursor.getColumnIndex("mykeyparent")));
			data.setImagedata(cursor.getBlob(cursor.getColumnIndex("imagedata")));
			data.setNoyear(cursor.getInt(cursor.getColumnIndex("noyear")));
			data.setFixedage(cursor.getInt(cursor.getColumnIndex("fixedage")));
			data.setFixedtext(cursor.getString(cursor.getColumnIndex("fixedtext")));
			data.setNum(cursor.getLong(cursor.getColumnIndex("num0")));
			data.setStr(cursor.getString(cursor.getColumnIndex("str0")));

			birthdayArrayList.add( data );
		}
		cursor.close();
		return birthdayArrayList;
	}

	/**
	 * True when at least one non-folder row has exactly this name and birth year, month and day.
	 * The numbers are spliced into the SQL as integers, while the name is bound as a parameter.
	 */
	public boolean isExist( String name, int year, int month, int day )
	{
		Cursor cursor;
		boolean result = false;
		cursor = db.rawQuery("select count(*) from birthday_second where " +
								"kind != 1 AND " +
								"name=? and " +
								"byear = " + String.valueOf(year) + " and " +
								"bmonth = " + String.valueOf(month) + " and " +
								"bday = " + String.valueOf(day),
									new String[] { String.valueOf(name) } );
		cursor.moveToFirst();
		if( cursor.getInt(0) > 0 )
			result = true;
		cursor.close();
		return result;
	}

	/**
	 * True when a kind 1 row has this mykeyfolder; a null argument is bound as the text "null".
	 */
	public boolean isExistFolder(String folder)
	{
		Cursor cursor;
		boolean result = false;
		cursor = db.rawQuery("select count(*) from birthday_second where kind = 1 AND " +
							"mykeyfolder=?",
									new String[] { String.valueOf(folder) } );
		cursor.moveToFirst();
		if( cursor.getInt(0) > 0 )
			result = true;
		cursor.close();
		return result;
	}

	/**
	 * Inserts a row carrying data's own kind, timestamps, folder and parent keys and image, so
	 * folder links from the saved data are kept. _id is not written, so the id comes from the
	 * insert (-1 on failure). num0 and str0 are reset.
	 */
	public int addRestoredData( MySecondBirthdayData data ) throws Exception
	{
		ContentValues values = new ContentValues();
		values.put("kind", 		data.getKind());
		values.put("name", 		data.getName());
		values.put("byear", 	data.getBirth_year());
		values.put("bmonth", 	data.getBirth_month());
		values.put("bday", 		data.getBirth_day());
		values.put("birthdaynum", 		data.getBirthnum());
		values.put("notifhour", 		data.getNotiftime_h());
		values.put("notifmin", 		data.getNotiftime_m());
		values.put("notiftype", 		data.getNotiftype());
		values.put("iconfile", 		data.getIconfile());
		values.put("style", 	data.getStyle());
		values.put("memo",		data.getMemo());
		values.put("datecreate",	data.getDatecreate());
		values.put("dateforsort",	data.getDateforsort());
		values.put("dateupdate",	data.getDateupdate());
		values.put("mykeyfolder", data.getMykeyfolder() );
		values.put("mykeyparent", data.getMykeyparent() );
		values.put("imagedata", data.getImagedata() );
		values.put("noyear", data.getNoyear());
		values.put("fixedage", data.getFixedage());
		values.put("fixedtext", data.getFixedtext());
		values.put("num0", 0);
		values.put("str0", "");

		// ＤＢに登録する
		int id = (int)db.insert( "birthday_second", "", values);

		return id;
	}

}
