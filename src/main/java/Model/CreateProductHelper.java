package Model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database of the app's former version, which SplashActivity copies into HelperTable's
 * tables once on first launch. The conversion reads these tables with select * and by position,
 * so the column order below matters; columns it does not read only hold their place.
 */
public class CreateProductHelper extends SQLiteOpenHelper {

	public static final int DB_VERSION = 1;

	//コンストラクタ
	public CreateProductHelper(Context context) {
		super(context, "product.db", null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Created empty on an install that never had the former version, so the conversion finds
		// no rows.
		db.execSQL("create table cate_name (" +
				"_id integer primary key autoincrement not null, " +
				"name text not null )");

		// Old time ids start at 0; the conversion writes row _id+1 of the new time table.
		db.execSQL("create table set_time (" +
				"_id integer primary key not null, " +
				"time_h integer not null, " +
				"time_m integer not null )");

		db.execSQL("create table member_name (" +
				"_id integer primary key autoincrement not null, " +
				"name text not null )");

		db.execSQL("create table pharmacy_name (" +
				"_id integer primary key autoincrement not null, " +
				"name text not null )");

		db.execSQL("create table calendar_memo (" +
				"_id integer primary key autoincrement not null, " +
				"memo_y integer not null, " +
				"memo_m integer not null, " +
				"memo_d integer not null, " +
				"memo text )");

		// c1 to c12 flag the old dose times with 1. cate and pharmacy (23, 24) are not carried
		// over; memo is read at position 25.
		db.execSQL("create table regist_medicine (" +
				"_id integer primary key autoincrement not null, " +
				"member text not null, " +
				"get_y integer not null, " +
				"get_m integer not null, " +
				"get_d integer not null, " +
				"period integer not null, " +
				"interval integer not null, " +
				"medicine text not null, " +
				"image text, " +
				"quantity integer not null, " +
				"unit text not null, " +
				"c1 integer not null, " +
				"c2 integer not null, " +
				"c3 integer not null, " +
				"c4 integer not null, " +
				"c5 integer not null, " +
				"c6 integer not null, " +
				"c7 integer not null, " +
				"c8 integer not null, " +
				"c9 integer not null, " +
				"c10 integer not null, " +
				"c11 integer not null, " +
				"c12 integer not null, " +
				"cate text, " +
				"pharmacy text, " +
				"memo text )");

		// Checks refer to their medicine by name (position 6); med_id (5) is not read.
		db.execSQL("create table check_medicine (" +
				"_id integer primary key autoincrement not null, " +
				"check_y integer not null, " +
				"check_m integer not null, " +
				"check_d integer not null, " +
				"time_id integer not null, " +
				"med_id integer, " +
				"medicine text not null )");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
