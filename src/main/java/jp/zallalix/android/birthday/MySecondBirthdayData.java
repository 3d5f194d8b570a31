/*
 * Holds one row of the birthday_second table in memory, with one field per column of that table's
 * create statement and a plain getter and setter for each. The id starts at -1, other numbers at
 * 0, strings at empty and the image bytes at null, so a new object has no null strings. It
 * implements Serializable, so it can be passed as a whole object where Java serialization is used.
 */
package jp.zallalix.android.birthday;

import java.io.Serializable;

// 2つ目のテーブル用の誕生日データ
public class MySecondBirthdayData implements Cloneable,Serializable {

	private int id = -1;
	/**
	 * Migrated rows get kind 0; the list queries treat kind 1 as folder rows.
	 */
	private int kind = 0;
	private String name = "";
	/**
	 * Year, month and day are stored apart here, while birthnum keeps month*100+day for sorting,
	 * e.g. 1225 for month 12, day 25.
	 */
	private long birth_year = 0;
	private long birth_month = 0;
	private long birth_day = 0;
	private long birthnum = 0;
	/**
	 * Hour and minute of the notification time. Migration fills these from HOUR_OF_DAY and MINUTE
	 * and leaves them unset when no time was stored.
	 */
	private long notiftime_h = 0;
	private long notiftime_m = 0;
	private long notiftype = 0;
	private String iconfile = "";
	private long style = 0;
	private String memo = "";
	/**
	 * Millisecond timestamps for creation, sort order and last update; migration writes the same
	 * value to all three.
	 */
	private long datecreate = 0;
	private long dateforsort = 0;
	private long dateupdate = 0;
	/**
	 * Folder keys as text; the queries bind an empty parent key when none is set, which marks the
	 * top level.
	 */
	private String mykeyfolder = "";
	private String mykeyparent = "";
	/**
	 * Raw bytes for the image column; migration stores a 240 by 240 scaled bitmap here.
	 */
	private byte[] imagedata = null;
	private int noyear = 0;
	private int fixedage = 0;
	private String fixedtext = "";
	private long num = 0;
	private String str = "";

	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getKind() {
		return kind;
	}
	public void setKind(int kind) {
		this.kind = kind;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public long getBirth_year() {
		return birth_year;
	}
	public void setBirth_year(long birth_year) {
		this.birth_year = birth_year;
	}
	public long getBirth_month() {
		return birth_month;
	}
	public void setBirth_month(long birth_month) {
		this.birth_month = birth_month;
	}
	public long getBirth_day() {
		return birth_day;
	}
	public void setBirth_day(long birth_day) {
		this.birth_day = birth_day;
	}
	public long getBirthnum() {
		return birthnum;
	}
	public void setBirthnum(long birthnum) {
		this.birthnum = birthnum;
	}
	public long getNotiftime_h() {
		return notiftime_h;
	}
	public void setNotiftime_h(long notiftime_h) {
		this.notiftime_h = notiftime_h;
	}
	public long getNotiftime_m() {
		return notiftime_m;
	}
	public void setNotiftime_m(long notiftime_m) {
		this.notiftime_m = notiftime_m;
	}
	public long getNotiftype() {
		return notiftype;
	}
	public void setNotiftype(long notiftype) {
		this.notiftype = notiftype;
	}
	public String getIconfile() {
		return iconfile;
	}
	public void setIconfile(String iconfile) {
		this.iconfile = iconfile;
	}
	public long getStyle() {
		return style;
	}
	public void setStyle(long style) {
		this.style = style;
	}
	public String getMemo() {
		return memo;
	}
	public void setMemo(String memo) {
		this.memo = memo;
	}
	public long getDatecreate() {
		return datecreate;
	}
	public void setDatecreate(long datecreate) {
		this.datecreate = datecreate;
	}
	public long getDateforsort() {
		return dateforsort;
	}
	public void setDateforsort(long dateforsort) {
		this.dateforsort = dateforsort;
	}
	public long getDateupdate() {
		return dateupdate;
	}
	public void setDateupdate(long dateupdate) {
		this.dateupdate = dateupdate;
	}
	public String getMykeyfolder() {
		return mykeyfolder;
	}
	public void setMykeyfolder(String mykeyfolder) {
		this.mykeyfolder = mykeyfolder;
	}
	public String getMykeyparent() {
		return mykeyparent;
	}
	public void setMykeyparent(String mykeyparent) {
		this.mykeyparent = mykeyparent;
	}
	/**
	 * Returns the stored array itself, so changes by the caller show up in this object.
	 */
	public byte[] getImagedata() {
		return imagedata;
	}
	/**
	 * Keeps the given array reference without copying it.
	 */
	public void setImagedata(byte[] imagedata) {
		this.imagedata = imagedata;
	}
	public int getNoyear() {
		return noyear;
	}
	public void setNoyear(int noyear) {
		this.noyear = noyear;
	}
	public int getFixedage() {
		return fixedage;
	}
	public void setFixedage(int fixedage) {
		this.fixedage = fixedage;
	}
	public String getFixedtext() {
		return fixedtext;
	}
	public void setFixedtext(String fixedtext) {
		this.fixedtext = fixedtext;
	}
	/**
	 * Spare number column num0; the shown insert paths write 0 to it.
	 */
	public long getNum() {
		return num;
	}
	public void setNum(long num) {
		this.num = num;
	}
	public String getStr() {
		return str;
	}
	public void setStr(String str) {
		this.str = str;
	}
}
