/*
 * Creates and versions the app's SQLite database through Android's SQLiteOpenHelper, and offers
 * insert and update helpers for its tables. On first open, onCreate builds the category, time,
 * member, alert, pharmacy, medicine, check and memo tables, and seeds the first five with starting
 * rows. onUpgrade adds columns when a file from an older version is opened. Each helper method
 * opens a writable handle, writes one row from ContentValues and closes the handle before
 * returning. The Insert methods also read back the new row's _id with last_insert_rowid() on that
 * same handle before closing it.
 */
package Model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class HelperTable extends SQLiteOpenHelper {

	/**
	 * SQLiteOpenHelper compares this number with the version stored in the database file. A new
	 * file goes through onCreate, and a file with a lower stored version goes through onUpgrade,
	 * so raising this value is how a schema change reaches existing files.
	 */
	public static final int DB_VERSION = 2;

	/**
	 * These names are public and static. MedTrashDAO builds its medicine queries from
	 * tb_name_medicine and tb_name_trash, so renaming a table here changes those queries too.
	 */
	public static String tb_name_member = "table_member";
	public static String tb_name_pharmacy = "table_pharmacy";
	public static String tb_name_alert = "table_alert";
	public static String tb_name_medicine = "table_medicine";
	public static String tb_name_check = "table_check";
	public static String tb_name_cate = "table_cate";
	public static String tb_name_time = "table_time";
	public static String tb_name_memo = "table_memo";
	public static String tb_name_trash = "table_trash";

	
	//コンストラクタ
	public HelperTable(Context context) {
		// The constructor only records the file name and version. The file is opened, and created
		// or upgraded, on the first getWritableDatabase call.
		super(context, "okusurinote.db", null, DB_VERSION);
	}

	/**
	 * Runs only when the database file does not exist yet. SQLiteOpenHelper wraps this call in a
	 * transaction, so a failing statement leaves no half-built schema.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every table declares _id as integer primary key, which SQLite makes an alias of ROWID.
		// The Insert methods below rely on that to find the new row with ROWID =
		// last_insert_rowid().
		db.execSQL("create table " + tb_name_cate + " (" +
				"_id integer primary key autoincrement not null, " +
				"name text not null )");
		db.execSQL("insert into " + tb_name_cate + "(name) values ('内科');");
		db.execSQL("insert into " + tb_name_cate + "(name) values ('小児科');");
		db.execSQL("insert into " + tb_name_cate + "(name) values ('皮膚科');");
				
		
		// time_h and time_m split a 24-hour clock reading in two, so 17:30 is stored as time_h 17
		// and time_m 30.
		db.execSQL("create table " + tb_name_time + " (" +
				"_id integer primary key autoincrement not null, " +
				"name text not null, " +
				"time_h integer not null, " +
				"time_m integer not null )");
				
		// The twelve seed rows pass hours and minutes as quoted strings. Integer column affinity
		// converts text that looks like an integer, so '7','30' is stored as the numbers 7 and 30.
		db.execSQL("insert into " + tb_name_time + "(name, time_h, time_m) values ('朝','8','0');");
		db.execSQL("insert into " + tb_name_time + "(name, time_h, time_m) values ('昼','12','0');");
		db.execSQL("insert into " + tb_name_time + "(name, time_h, time_m) values ('夜','18','0');");
		db.execSQL("insert into " + tb_name_time + "(name, time_h, time_m) values ('寝る前','22','0');");
		db.execSQL("insert into " + tb_name_time + "(name, time_h, time_m) values ('食前（朝）','7','30');");
		db.execSQL("insert into " + tb_name_time + "(name, time_h, time_m) values ('食前（昼）','11','30');");
		db.execSQL("insert into " + tb_name_time + "(name, time_h, time_m) values ('食前（夜）','17','30');");
		db.execSQL("insert into " + tb_name_time + "(name, time_h, time_m) values ('食後（朝）','8','30');");
		db.execSQL("insert into " + tb_name_time + "(name, time_h, time_m) values ('食後（昼）','12','30');");
		db.execSQL("insert into " + tb_name_time + "(name, time_h, time_m) values ('食後（夜）','18','30');");
		db.execSQL("insert into " + tb_name_time + "(name, time_h, time_m) values ('食間（朝〜昼）','10','0');");
		db.execSQL("insert into " + tb_name_time + "(name, time_h, time_m) values ('食間（昼〜夜）','14','0');");
		
		db.execSQL("create table " + tb_name_member + " (" +
				"_id integer primary key autoincrement not null, " +
				"name text not null )");
		// In a fresh autoincrement table this single seed row gets _id 1.
		db.execSQL("insert into " + tb_name_member + "(name) values ('じぶん');");
		
		db.execSQL("create table " + tb_name_alert + " (" +
				"_id integer primary key autoincrement not null, " +
				"check_num integer not null )");
		// Seeds one row so later reads and updates of check_num have a row to work on; the quoted
		// '0' is stored as the integer 0.
		db.execSQL("insert into " + tb_name_alert + "(check_num) values ('0');");
		
		db.execSQL("create table " + tb_name_pharmacy + " (" +
				"_id integer primary key autoincrement not null, " +
				"code text not null )");
		// Seeds one row so the table is never empty; the literal satisfies the not null rule on
		// code.
		db.execSQL("insert into " + tb_name_pharmacy + "(code) values ('');");
		
		// Column order matters here. MedTrashDAO.insertEntity reads positions 0 to 14 in exactly
		// this order, from _id through memo, so adding a column in the middle would shift every
		// read after it.
		db.execSQL("create table " + tb_name_medicine + " (" +
				"_id integer primary key autoincrement not null, " +
				"member text not null, " +
				"medicine text not null, " +
				"get_y integer not null, " +
				"get_m integer not null, " +
				"get_d integer not null, " +
				"period integer not null, " +
				"interval integer not null, " +
				"quantity integer not null, " +
				"unit text not null, " +
				"image text, " +
				"check_flag integer not null, " +
				"check_times text, " +
				"cate text not null, " +
				"memo text not null )");
		
		// med_dbid and time_dbid are plain integers with no foreign key clause, so deleting a
		// medicine or time row leaves its check rows in place.
		db.execSQL("create table " + tb_name_check + " (" +
				"_id  integer primary key autoincrement not null, " +
				"check_date_y integer not null, " +
				"check_date_m integer not null, " +
				"check_date_d integer not null, " +
				"med_dbid \tinteger not null, " +
				"time_dbid \tinteger not null, " +
				"check_flag \tinteger not null, " +
				"check_time_h integer not null, " +
				"check_time_m integer not null )");
		
		// memo_text is the only column in this table without a not null rule.
		db.execSQL("create table " + tb_name_memo + " (" +
				"_id  integer primary key autoincrement not null, " +
				"memo_date_y integer not null, " +
				"memo_date_m integer not null, " +
				"memo_date_d integer not null, " +
				"memo_text text )");
		
		// Allows at most one memo row per calendar date. A second row with the same year, month
		// and day is rejected with a constraint error.
		db.execSQL("CREATE UNIQUE INDEX indexe_cm ON " + tb_name_memo + "(memo_date_y, memo_date_m, memo_date_d)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // oldVersion <= 1 covers every file created at version 1. The two new columns have no not
        // null rule, so existing medicine rows get NULL in them. Because they are appended after
        // memo, the position-based reads in insertEntity stay at 0 to 14.
        if (oldVersion <= 1) {
        	// Version1 -> Version2 の場合の処理
            db.execSQL(" ALTER TABLE " + tb_name_medicine + " ADD COLUMN get_hour INTEGER");
        	db.execSQL(" ALTER TABLE " + tb_name_medicine + " ADD COLUMN get_minute INTEGER");
		}

	}

	//ＤＢデータ更新：ユーザー
	public void updateUser(int id, String val){
		// The id is passed as a bound argument for "_id = ?". An id with no matching row changes
		// nothing and raises no error.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("name", val);
		System.out.println("[updateUser] - val:" + values.toString());
	    db.update(tb_name_member, values, "_id = ?", new String[]{id + ""});
	    db.close();
	}
	
	//ＤＢデータ挿入：ユーザー
	public int InsertUser(String val){
		int retVal = 0;
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("name", val);
		System.out.println("[InsertUser] - val:" + values.toString());
		db.insert(tb_name_member, null, values);

		// last_insert_rowid() belongs to the connection, so this lookup must run on the same db
		// handle as the insert and before close. Column 0 is _id because it is declared first.
		Cursor cursor = db.rawQuery("SELECT * FROM " + tb_name_member + " WHERE ROWID = last_insert_rowid();", null);
		cursor.moveToFirst();
		retVal = cursor.getInt(0);//ＮＯ
		cursor.close();
		
	    db.close();
		
		return retVal;
	}
	
	//ＤＢデータ更新：カテゴリ
	public void updateCate(int id, String val){
		// Same pattern as updateUser, applied to the category table.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("name", val);
		System.out.println("[updateCate] - val:" + values.toString());
	    db.update(tb_name_cate, values, "_id = ?", new String[]{id + ""});
	    db.close();
	}
	
	//ＤＢデータ挿入：カテゴリ
	public int InsertCate(String val){
		int retVal = 0;
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("name", val);
		System.out.println("[InsertUser] - val:" + values.toString());
		db.insert(tb_name_cate, null, values);

		// Same read-back as InsertUser: the row just inserted on this handle is found by ROWID,
		// and its _id is taken from column 0.
		Cursor cursor = db.rawQuery("SELECT * FROM " + tb_name_cate + " WHERE ROWID = last_insert_rowid();", null);
		cursor.moveToFirst();
		retVal = cursor.getInt(0);//ＮＯ
		cursor.close();
		
	    db.close();
		
		return retVal;
	}

	//ＤＢデータ更新：時間
	public void updateTime(int id, String name, int time_h, int time_m){
		// All three columns are replaced together, so a caller that changes only the name must
		// pass the current hour and minute back in.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("time_h", time_h);
		values.put("time_m", time_m);
		System.out.println("[updateTime] - val:" + values.toString());
	    db.update(tb_name_time, values, "_id = ?", new String[]{id + ""});
	    db.close();
	}
	
	//ＤＢデータ挿入：時間
	public int InsertTime(String name, int time_h, int time_m){
		int retVal = 0;
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("time_h", time_h);
		values.put("time_m", time_m);
		System.out.println("[InsertTime] - val:" + values.toString());
		db.insert(tb_name_time, null, values);

		// Returns the new time row's _id through the same last_insert_rowid() lookup, done before
		// the handle is closed.
		Cursor cursor = db.rawQuery("SELECT * FROM " + tb_name_time + " WHERE ROWID = last_insert_rowid();", null);
		cursor.moveToFirst();
		retVal = cursor.getInt(0);//ＮＯ
		cursor.close();
		
	    db.close();
		
		return retVal;
	}
	
	//ＤＢデータ更新：お薬
	public void updateMedicine(
			int dbid, 
			String medicine, 
			String member, 
			int get_y, 
			int get_m,
			int get_d,
			int period,
			int interval,
			Double quantity,
			String unit,
			String image,
			boolean check_flag,
			String check_times,
			String cate,
			String memo){
		// Every column except _id is overwritten, so the caller supplies the whole record. image
		// is the only nullable column in this set.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("member", member);
		values.put("medicine", medicine);
		values.put("get_y", get_y);
		values.put("get_m", get_m);
		values.put("get_d", get_d);
		values.put("period", period);
		values.put("interval", interval);
		// quantity goes into an integer-affinity column. A Double such as 2.0 is stored as the
		// integer 2, while 1.5 stays a real value because SQLite converts only reals that are
		// exact integers.
		values.put("quantity", quantity);
		values.put("unit", unit);
		values.put("image", image);
		values.put("check_flag", true);
		values.put("check_times", check_times);
		values.put("cate", cate);
		values.put("memo", memo);
		System.out.println("[updateMedicine] - val:" + values.toString());
	    db.update(tb_name_medicine, values, "_id = ?", new String[]{dbid + ""});
	    db.close();
	}
	
	/**
	 * Inserts one full medicine row with the same column set as updateMedicine and returns its new
	 * _id. get_hour and get_minute are not set here, so on upgraded files they stay NULL.
	 */
	public int InsertMedicine(
			String medicine, 
			String member, 
			int get_y, 
			int get_m,
			int get_d,
			int period,
			int interval,
			Double quantity,
			String unit,
			String image,
			boolean check_flag,
			String check_times,
			String cate,
			String memo){
		int retVal = 0;
		
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("member", member);
		values.put("medicine", medicine);
		values.put("get_y", get_y);
		values.put("get_m", get_m);
		values.put("get_d", get_d);
		values.put("period", period);
		values.put("interval", interval);
		values.put("quantity", quantity);
		values.put("unit", unit);
		values.put("image", image);
		values.put("check_flag", true);
		values.put("check_times", check_times);
		values.put("cate", cate);
		values.put("memo", memo);
		System.out.println("[updateMedicine] - val:" + values.toString());
	    db.insert(tb_name_medicine, null, values);

		// The read-back must happen before db.close(), because last_insert_rowid() is tied to this
		// connection.
		Cursor cursor = db.rawQuery("SELECT * FROM " + tb_name_medicine + " WHERE ROWID = last_insert_rowid();", null);
		cursor.moveToFirst();
		retVal = cursor.getInt(0);//ＮＯ
		cursor.close();
		
	    db.close();
		
		return retVal;
	}
	//ＤＢデータ更新：チェック状態
	public void updateCheck(
			int db_id, 
			int check_date_y, 
			int check_date_m, 
			int check_date_d, 
			int med_dbid,
			int time_dbid,
			int check_time_h,
			int check_time_m){
		// Rewrites every column of the check row with the given _id. check_flag is written as 1 on
		// every call, whatever the row held before.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("check_date_y", check_date_y);
		values.put("check_date_m", check_date_m);
		values.put("check_date_d", check_date_d);
		values.put("med_dbid", med_dbid);
		values.put("time_dbid", time_dbid);
		values.put("check_flag", 1);
		values.put("check_time_h", check_time_h);
		values.put("check_time_m", check_time_m);
		System.out.println("[updateCheck] - val:" + values.toString());
	    db.update(tb_name_check, values, "_id = ?", new String[]{db_id + ""});
	    db.close();
	}
	
	//ＤＢデータ挿入：チェック状態
	public int InsertCheck(
			int check_date_y, 
			int check_date_m, 
			int check_date_d, 
			int med_dbid,
			int time_dbid,
			int check_time_h,
			int check_time_m){
		
		int retVal = -1;
		
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("check_date_y", check_date_y);
		values.put("check_date_m", check_date_m);
		values.put("check_date_d", check_date_d);
		values.put("med_dbid", med_dbid);
		values.put("time_dbid", time_dbid);
		values.put("check_flag", 1);
		values.put("check_time_h", check_time_h);
		values.put("check_time_m", check_time_m);
		
		System.out.println("[InsertCheck] - val:" + values.toString());
	    // Each call adds a new row. No unique index on this table, so two rows with the same date,
	    // med_dbid and time_dbid can exist side by side.
	    db.insert(tb_name_check, null, values);

		Cursor cursor = db.rawQuery("SELECT * FROM " + tb_name_check + " WHERE ROWID = last_insert_rowid();", null);
		cursor.moveToFirst();
		retVal = cursor.getInt(0);//ＮＯ
		cursor.close();
	    db.close();
		
		return retVal;
	}

}
