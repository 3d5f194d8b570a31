/*
 * Carries one birthday row as plain fields with a getter and setter each and no checks, so any
 * value, null strings included, is stored as given. Fields start at defaults: id -1, every number
 * 0, every string empty.
 */
package jp.zallalix.android.birthday;

// 1つ目のテーブル用の誕生日データ
public class MyBirthdayData {

	/**
	 * Holds one row of the version 1 birthday table, with one field per column.
	 */
	private int id = -1;
	private String name = "";
	/**
	 * The numeric columns other than id are held as long, so these setters take 64-bit values
	 * without narrowing.
	 */
	private long birthday = 0;
	private long birthnum = 0;
	private long notiftime = 0;
	private long notiftype = 0;
	private String iconfile = "";
	private String imagefile = "";
	private long style = 0;
	private long num = 0;
	private String str = "";

	/**
	 * id reads -1 on any object whose setId has not been called.
	 */
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public long getBirthday() {
		return birthday;
	}
	public void setBirthday(long birthday) {
		this.birthday = birthday;
	}
	public long getBirthnum() {
		return birthnum;
	}
	public void setBirthnum(long birthnum) {
		this.birthnum = birthnum;
	}
	public long getNotiftime() {
		return notiftime;
	}
	public void setNotiftime(long notiftime) {
		this.notiftime = notiftime;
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
	public String getImagefile() {
		return imagefile;
	}
	public void setImagefile(String imagefile) {
		this.imagefile = imagefile;
	}
	public long getStyle() {
		return style;
	}
	public void setStyle(long style) {
		this.style = style;
	}
	public long getNum() {
		return num;
	}
	public void setNum(long num) {
		this.num = num;
	}
	public String getStr() {
		return str;
	}
	/**
	 * setStr, like every setter here, replaces the field without validating it.
	 */
	public void setStr(String str) {
		this.str = str;
	}
}
