/*
 * Opens and migrates the SQLite file birthdays.db at schema version 2 through one shared helper,
 * which getInstance creates on first use. A fresh install runs onCreate, which creates only the
 * birthday_second table. A device still on version 1 goes through onUpgrade: it creates that
 * table, copies every row of the old birthday table into it with moveDataToSecondDB, and then
 * empties the old table. The nested FeedEntry constants name the columns of both tables, and
 * MyDBAccess uses them to build its queries. addColumnForUpdate and fixBirthdayDateToYear act on
 * the old table, and neither is called from onCreate or onUpgrade.
 */
package jp.zallalix.android.birthday;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.BaseColumns;
import android.util.Log;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Subclass of SQLiteOpenHelper, so Android calls onCreate, onUpgrade or onDowngrade the first time
 * a database is opened, depending on the version stored in the file.
 */
public class MyDB extends SQLiteOpenHelper {
	/**
	 * Lazily filled by getInstance and then returned to every caller, so all accessors share one
	 * helper and one connection pool.
	 */
	private static MyDB mInstance = null;

	/**
	 * Keeps the application context rather than the caller's context, so the cached helper does
	 * not hold on to an Activity after it is gone.
	 */
	public static MyDB getInstance(final Context context) {
		if (mInstance == null) {
			mInstance = new MyDB(context.getApplicationContext());
		}
		return mInstance;
	}

	// データベースのバージョンに変更があった場合は+1すれば、onUpgradeが呼ばれます。
	public static final int DATABASE_VERSION = 2;
	// データベース名
	public static final String DATABASE_NAME = "birthdays.db";

	// FeedEntry内部クラスを定義
	public static class FeedEntry implements BaseColumns {
		/**
		 * Table used by schema version 1; the constants down to COLUMN_NAME_STRING are its
		 * columns.
		 */
		public static final String TABLE_NAME = "birthday";
		public static final String COLUMN_NAME_NAME = "name";
		public static final String COLUMN_NAME_DATE = "date";
		public static final String COLUMN_NAME_BIRTHNUM = "birthdaynum";
		public static final String COLUMN_NAME_NOTIFTIME = "notifdate";
		public static final String COLUMN_NAME_NOTIFTYPE = "notiftype";
		public static final String COLUMN_NAME_ICON = "iconfile";
		public static final String COLUMN_NAME_IMAGE = "imagefile";
		public static final String COLUMN_NAME_STYLE = "style";
		public static final String COLUMN_NAME_NUM = "num0";
		public static final String COLUMN_NAME_STRING = "str0";

		/**
		 * Table created from version 2 on; it reuses name, birthdaynum, notiftype, iconfile,
		 * style, num0 and str0 from the old table and adds the columns declared below.
		 */
		public static final String TABLE_NAME_SECOND = "birthday_second";
		public static final String COLUMN_NAME_KIND = "kind";
		public static final String COLUMN_NAME_BIRTH_YEAR = "byear";
		public static final String COLUMN_NAME_BIRTH_MONTH = "bmonth";
		public static final String COLUMN_NAME_BIRTH_DAY = "bday";
		public static final String COLUMN_NAME_NOTIFTIME_HH = "notifhour";
		public static final String COLUMN_NAME_NOTIFTIME_MM = "notifmin";
		public static final String COLUMN_NAME_MEMO = "memo";
		public static final String COLUMN_NAME_DATECREATE = "datecreate";
		public static final String COLUMN_NAME_DATEFORSORT = "dateforsort";
		public static final String COLUMN_NAME_DATEUPDATE = "dateupdate";
		public static final String COLUMN_NAME_MYKEYFOLDER = "mykeyfolder";
		public static final String COLUMN_NAME_MYKEYPARENT = "mykeyparent";
		public static final String COLUMN_NAME_IMAGEDATA = "imagedata";
		public static final String COLUMN_NAME_NO_YEAR = "noyear";
		public static final String COLUMN_NAME_FIXED_AGE = "fixedage";
		public static final String COLUMN_NAME_FIXED_TEXT = "fixedtext";
	}

	// カラムの型
	private static final String NUMBER_TYPE = " INTEGER";

	/**
	 * Each type string starts with a space, so plain concatenation gives "name TEXT" rather than
	 * "nameTEXT".
	 */
	private static final String TEXT_TYPE = " TEXT";
	private static final String BLOB_TYPE = " BLOB";

	// 区切り文字
	private static final String COMMA_SEP = ",";
	/**
	 * Padded with spaces on both sides; only addColumnForUpdate uses it to build ALTER TABLE
	 * statements.
	 */
	private static final String ADD_COLUMN = " ADD ";

	// テーブル作成用SQL文字列
	private static final String SQL_CREATE_ENTRIES = "CREATE TABLE IF NOT EXISTS "
			+ FeedEntry.TABLE_NAME
			+ " ("
			+ // 列１
			FeedEntry._ID
			+ NUMBER_TYPE
			+ " PRIMARY KEY"
			+ COMMA_SEP
			+ // 列２
			FeedEntry.COLUMN_NAME_NAME
			+ TEXT_TYPE
			+ COMMA_SEP
			+ // 列３
			FeedEntry.COLUMN_NAME_DATE
			+ NUMBER_TYPE
			+ COMMA_SEP
			+
			// 列4
			FeedEntry.COLUMN_NAME_BIRTHNUM
			+ NUMBER_TYPE
			+ COMMA_SEP
			+
			// 列5
			FeedEntry.COLUMN_NAME_NOTIFTIME
			+ NUMBER_TYPE
			+ COMMA_SEP
			+
			// 列6
			FeedEntry.COLUMN_NAME_NOTIFTYPE
			+ NUMBER_TYPE
			+ COMMA_SEP
			+
			// 列7
			FeedEntry.COLUMN_NAME_ICON
			+ TEXT_TYPE
			+ COMMA_SEP
			+
			// 列8
			FeedEntry.COLUMN_NAME_IMAGE
			+ TEXT_TYPE
			+ COMMA_SEP
			+
			// 列9
			FeedEntry.COLUMN_NAME_STYLE
			+ NUMBER_TYPE
			+ COMMA_SEP
			+
			// 列10
			FeedEntry.COLUMN_NAME_NUM
			+ NUMBER_TYPE
			+ COMMA_SEP
			+
			// 列11
			FeedEntry.COLUMN_NAME_STRING + TEXT_TYPE + " )";

	/**
	 * Uses IF NOT EXISTS, so running it from both onCreate and onUpgrade cannot fail on an
	 * existing table. Declaring _id as INTEGER PRIMARY KEY makes it the SQLite rowid, which is the
	 * value insert returns.
	 */
	private static final String SQL_CREATE_ENTRIES_2 = "CREATE TABLE IF NOT EXISTS "
			+ FeedEntry.TABLE_NAME_SECOND
			+ " ("
			+ // _ID
			FeedEntry._ID
			+ NUMBER_TYPE
			+ " PRIMARY KEY"
			+ COMMA_SEP
			+ // カインド
			FeedEntry.COLUMN_NAME_KIND
			+ NUMBER_TYPE
			+ COMMA_SEP
			+ // 名前
			FeedEntry.COLUMN_NAME_NAME
			+ TEXT_TYPE
			+ COMMA_SEP
			+ // 年
			FeedEntry.COLUMN_NAME_BIRTH_YEAR
			+ NUMBER_TYPE
			+ COMMA_SEP
			+
			// 月
			FeedEntry.COLUMN_NAME_BIRTH_MONTH
			+ NUMBER_TYPE
			+ COMMA_SEP
			+
			// 日
			FeedEntry.COLUMN_NAME_BIRTH_DAY
			+ NUMBER_TYPE
			+ COMMA_SEP
			+
			// 比較用の月日(月*100+日)
			FeedEntry.COLUMN_NAME_BIRTHNUM
			+ NUMBER_TYPE
			+ COMMA_SEP
			+
			// 時
			FeedEntry.COLUMN_NAME_NOTIFTIME_HH
			+ NUMBER_TYPE
			+ COMMA_SEP
			+
			// 分
			FeedEntry.COLUMN_NAME_NOTIFTIME_MM
			+ NUMBER_TYPE
			+ COMMA_SEP
			+
			// 通知タイプ
			FeedEntry.COLUMN_NAME_NOTIFTYPE
			+ NUMBER_TYPE
			+ COMMA_SEP
			+
			// アイコン
			FeedEntry.COLUMN_NAME_ICON
			+ TEXT_TYPE
			+ COMMA_SEP
			+
			// スタイル
			FeedEntry.COLUMN_NAME_STYLE
			+ NUMBER_TYPE
			+ COMMA_SEP
			+
			// メモ
			FeedEntry.COLUMN_NAME_MEMO
			+ TEXT_TYPE
			+ COMMA_SEP
			+
			// 作成日時
			FeedEntry.COLUMN_NAME_DATECREATE
			+ NUMBER_TYPE
			+ COMMA_SEP
			+
			// ソート用日時
			FeedEntry.COLUMN_NAME_DATEFORSORT
			+ NUMBER_TYPE
			+ COMMA_SEP
			+
			// 更新用日時
			FeedEntry.COLUMN_NAME_DATEUPDATE
			+ NUMBER_TYPE
			+ COMMA_SEP
			+
			// フォルダ
			FeedEntry.COLUMN_NAME_MYKEYFOLDER
			+ TEXT_TYPE
			+ COMMA_SEP
			+
			// 親フォルダ
			FeedEntry.COLUMN_NAME_MYKEYPARENT
			+ TEXT_TYPE
			+ COMMA_SEP
			+
			// イメージデータ
			FeedEntry.COLUMN_NAME_IMAGEDATA
			+ BLOB_TYPE
			+ COMMA_SEP
			+
			// NO_YEAR
			FeedEntry.COLUMN_NAME_NO_YEAR
			+ NUMBER_TYPE
			+ COMMA_SEP
			+
			// FIXED_AGE
			FeedEntry.COLUMN_NAME_FIXED_AGE
			+ NUMBER_TYPE
			+ COMMA_SEP
			+
			// FIXED_TEXT
			FeedEntry.COLUMN_NAME_FIXED_TEXT
			+ TEXT_TYPE
			+ COMMA_SEP
			+
			// 予備数値
			FeedEntry.COLUMN_NAME_NUM
			+ NUMBER_TYPE
			+ COMMA_SEP
			+
			// 予備文字列
			FeedEntry.COLUMN_NAME_STRING + TEXT_TYPE + " )";

	// テーブル削除用SQL文字列
	private static final String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS "
			+ FeedEntry.TABLE_NAME;

	// ----------------------------------------------------------------
	// 基本作業群
	// ----------------------------------------------------------------
	public MyDB(Context context) {
		// 上記で宣言したデータベースのバージョンとデータベース名を指定して、親クラスのコンストラクタを呼ぶ
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs only when the file does not exist yet. It executes the second table's statement alone;
	 * SQL_CREATE_ENTRIES is not run here.
	 */
	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		// データベース作成時に呼ばれるメソッド

		// テーブルを作成する
		try {
			sqLiteDatabase.execSQL(SQL_CREATE_ENTRIES_2);
		} catch (SQLException e) {
			// The error is only logged, so the helper still hands out a database even if table
			// creation failed.
			Log.e("execSQL", e.getLocalizedMessage());
		}
	}

	/**
	 * Only the step from version 1 to 2 is handled; any other oldVersion/newVersion pair does
	 * nothing.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion,
			int newVersion) {
		// データベースバージョンが上がった時に呼ばれるメソッド
		if (oldVersion == 1 && newVersion == 2) {
			// 2ッ目のテーブルを作成する
			try {
				// The table must exist before moveDataToSecondDB inserts into it.
				sqLiteDatabase.execSQL(SQL_CREATE_ENTRIES_2);
			} catch (SQLException e) {
				Log.e("execSQL", e.getLocalizedMessage());
			}
			// こっちのDBから2ヶ目のDBに移行させる
			moveDataToSecondDB(sqLiteDatabase);
			// Runs after the copy, because the copy reads from this table. It deletes rows without
			// dropping the table, so "birthday" remains as an empty table.
			sqLiteDatabase.delete(MyDB.FeedEntry.TABLE_NAME, null, null);
		}
	}

	/**
	 * A downgrade passes oldVersion greater than newVersion, which the 1-to-2 test in onUpgrade
	 * never matches, so nothing changes. Overriding it replaces SQLiteOpenHelper's default
	 * downgrade, which throws.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// データベースバージョンが下がった時に呼ばれるメソッド
		onUpgrade(db, oldVersion, newVersion);
	}

	// ------------------------------------------------------------------
	// 個別処理
	// ------------------------------------------------------------------
	// カラムを追加するための処理
	void addColumnForUpdate(SQLiteDatabase db, String columnName, String type,
			String init) {
		// Always alters the old birthday table. init is appended with no separator, so it must
		// carry its own leading space; for example ("num0", NUMBER_TYPE, " DEFAULT 0") builds
		// "ALTER TABLE birthday ADD num0 INTEGER DEFAULT 0;".
		String stmt;
		if (init != null) {
			stmt = "ALTER TABLE " + FeedEntry.TABLE_NAME + ADD_COLUMN
					+ columnName + type + init + ";";
		} else {
			stmt = "ALTER TABLE " + FeedEntry.TABLE_NAME + ADD_COLUMN
					+ columnName + type + ";";
		}
		try {
			// Errors such as adding a column that already exists are logged and swallowed, so the
			// caller cannot tell whether the column was added.
			db.execSQL(stmt);
		} catch (SQLException e) {
			Log.e("execSQL", e.getLocalizedMessage());
		}
	}

	// 日付カラムの値を年の値に置き換える
	void fixBirthdayDateToYear(SQLiteDatabase sqLiteDatabase) {
		// Rewrites the date column of every row in the old table from epoch milliseconds to the
		// calendar year alone.
		String[] projection = { FeedEntry._ID, FeedEntry.COLUMN_NAME_DATE,
				FeedEntry.COLUMN_NAME_BIRTHNUM };

		Cursor c = sqLiteDatabase.query(FeedEntry.TABLE_NAME, // テーブル名
				projection, // 列
				null, // where句
				null, // whereの？に該当する文字列
				null, // グループ
				null, // フィルタ
				null// ソート
				);

		// One Calendar, in the device's default zone, is reused for each row; the year is taken in
		// that zone, so a birth instant near New Year can map to a different year than in UTC.
		Calendar bdCal = Calendar.getInstance();

		while (c.moveToNext()) {
			int _id = c.getInt(0);
			long date = c.getLong(1);
			long birthnum = c.getLong(2);
			// For example, the millisecond value of 10 May 1990 in the default zone is replaced by
			// 1990 in the same column.
			bdCal.setTimeInMillis(date);
			int year = bdCal.get(Calendar.YEAR);
			int month = bdCal.get(Calendar.MONTH);
			int day = bdCal.get(Calendar.DAY_OF_MONTH);
			// DBに保存
			ContentValues values = new ContentValues();
			values.put(FeedEntry.COLUMN_NAME_DATE, year);
			String[] whereArgs = { String.valueOf(_id) };
			sqLiteDatabase.update(FeedEntry.TABLE_NAME, values,
					FeedEntry._ID + " = ?", whereArgs);
		}
		// The cursor is closed only after the loop, so the updates run while it is still open over
		// the same table.
		c.close();
	}

	/**
	 * Copies each old-table row into birthday_second, deriving year, month, day and notification
	 * hour and minute from the old packed values. Kind is set to 0, memo and both folder keys are
	 * set to empty, and the three timestamps are set to the moment of copying.
	 */
	void moveDataToSecondDB(SQLiteDatabase sqLiteDatabase) {
		Cursor c = sqLiteDatabase.query(MyDB.FeedEntry.TABLE_NAME, // テーブル名
				null, // 取得対象カラム名(null=全てのカラム)
				null, // WHERE句
				null, // WHERE句で各パラメータを「？」にした場合のパラメータ
				null, // groupby
				null, // having
				null // orderby
				);
		// One Calendar and one ContentValues are shared by all rows; the Calendar's zone and the
		// map's contents are reset for each row.
		Calendar birthCal = Calendar.getInstance();
		ContentValues values = new ContentValues();
		long birth;
		long birthnum;
		long notiftime;
		// Each pass inserts one row into the new table, so the new table ends up with as many
		// inserted rows as the old one had.
		while (c.moveToNext()) {
			// カインド(値は0)
			values.put(MyDB.FeedEntry.COLUMN_NAME_KIND, 0);
			// 名前
			values.put(MyDB.FeedEntry.COLUMN_NAME_NAME,
					c.getString(c.getColumnIndex(FeedEntry.COLUMN_NAME_NAME)));
			// 年
			birth = c.getLong(c.getColumnIndex(FeedEntry.COLUMN_NAME_DATE));
			birthCal.setTimeInMillis(birth);
			// Sets the zone back to the default because the previous row's timestamp step left
			// this Calendar in UTC; the birth year is read from the instant set just above.
			birthCal.setTimeZone(TimeZone.getDefault());
			values.put(MyDB.FeedEntry.COLUMN_NAME_BIRTH_YEAR,
					birthCal.get(Calendar.YEAR));
			// 月、日
			birthnum = c.getLong(c.getColumnIndex(FeedEntry.COLUMN_NAME_BIRTHNUM));
			// birthdaynum packs month*100+day, so 1225 splits into month 12 and day 25 by integer
			// division and remainder.
			values.put(MyDB.FeedEntry.COLUMN_NAME_BIRTH_MONTH, birthnum/100);
			values.put(MyDB.FeedEntry.COLUMN_NAME_BIRTH_DAY, birthnum%100);
			values.put(MyDB.FeedEntry.COLUMN_NAME_BIRTHNUM,birthnum);
			// 時刻
			notiftime = c.getLong(c.getColumnIndex(FeedEntry.COLUMN_NAME_NOTIFTIME));
			// A value of 0 or less means no notification time; then the hour and minute keys are
			// not put, and those columns stay NULL in the new row.
			if(notiftime > 0)
			{
				birthCal.setTimeInMillis(notiftime);
				// Hour and minute are read in the default zone set for this row, e.g. a stored
				// instant at 07:30 local gives 7 and 30.
				values.put(MyDB.FeedEntry.COLUMN_NAME_NOTIFTIME_HH,birthCal.get(Calendar.HOUR_OF_DAY));
				values.put(MyDB.FeedEntry.COLUMN_NAME_NOTIFTIME_MM,birthCal.get(Calendar.MINUTE));
			}
			// 通知タイプ
			values.put(MyDB.FeedEntry.COLUMN_NAME_NOTIFTYPE,
					c.getLong(c.getColumnIndex(FeedEntry.COLUMN_NAME_NOTIFTYPE)));
			// アイコン
			values.put(MyDB.FeedEntry.COLUMN_NAME_ICON,
					c.getString(c.getColumnIndex(FeedEntry.COLUMN_NAME_ICON)));
			// スタイル
			values.put(MyDB.FeedEntry.COLUMN_NAME_STYLE,
					c.getLong(c.getColumnIndex(FeedEntry.COLUMN_NAME_STYLE)));
			// メモ
			values.put(MyDB.FeedEntry.COLUMN_NAME_MEMO, "");
			// 作成日時
			birthCal.setTime(new Date());
			// Switching the zone does not change the epoch milliseconds read next. It does leave
			// the Calendar in UTC until the next row resets it.
			birthCal.setTimeZone(TimeZone.getTimeZone("UTC"));
			birth = birthCal.getTimeInMillis();
			// The same "now" value goes into the created, sort and updated columns, so migrated
			// rows share one timestamp each.
			values.put(MyDB.FeedEntry.COLUMN_NAME_DATECREATE, birth);
			// 並び順用作成日時
			values.put(MyDB.FeedEntry.COLUMN_NAME_DATEFORSORT, birth);
			// 更新日時
			values.put(MyDB.FeedEntry.COLUMN_NAME_DATEUPDATE, birth);
			// フォルダ名
			values.put(MyDB.FeedEntry.COLUMN_NAME_MYKEYFOLDER, "");
			// 親フォルダ名
			values.put(MyDB.FeedEntry.COLUMN_NAME_MYKEYPARENT, "");
			// 画像
			String oldImageFile = c.getString(c
					.getColumnIndex(FeedEntry.COLUMN_NAME_IMAGE));
			// The old column holds a path relative to external storage; an empty string means the
			// row has no image.
			if (oldImageFile.length() > 0) {
				// OLDイメージファイルから読み取り、縮小してBLOBに格納
				try {
					// Any exception in this block is swallowed, so the row is still inserted, just
					// without image data.
					File file = new File(
							Environment.getExternalStorageDirectory() + "/"
									+ oldImageFile);
					if (file.exists()) {
						Bitmap bmpOrigin = BitmapFactory.decodeFile(file
								.getAbsolutePath());
						// decodeFile returns null for files it cannot read as images; such files
						// are left on disk.
						if (bmpOrigin != null) {
							// Scales to exactly 240 by 240 with filtering, regardless of the
							// original aspect ratio.
							Bitmap bmpMini = Bitmap
									.createScaledBitmap(bmpOrigin,
											240,
											240, true);
							values.put(MyDB.FeedEntry.COLUMN_NAME_IMAGEDATA,
									DbBitmapUtility.getBytes(bmpMini));
							// The original file is deleted only after its bytes are in the values
							// map, so a failed decode keeps the file.
							file.delete();
						}
					}
				} catch (Exception e) {
				}
			}

			// -- 登録
			String table = MyDB.FeedEntry.TABLE_NAME_SECOND;
			// The null-column hack matters only for an empty ContentValues, which cannot happen
			// here because kind and several other keys are always put.
			String nullColumnHack = "";

			// The result is ignored, so a failed insert (-1) is skipped silently and the loop
			// continues.
			sqLiteDatabase.insert(table, nullColumnHack, values);
			// クリア
			values.clear();
		}
		// カーソルクリア、クローズ
		c.close();
	}
}
