package org.torvolor.util;

import Model.HelperTable;
import Model.TB_NAME_ALART_CLASS;
import Model.TB_NAME_CHECK_CLASS;
import Model.TB_NAME_MEDICINE_CLASS;
import Model.TB_NAME_TIME_CLASS;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Reads what the alarms need from HelperTable's tables: medicines, dose times, checks and the
 * expiry alert setting. Holds one SQLiteDatabase for its lifetime, like MedTrashDAO. Medicine
 * columns are read by name because alart_flag, manor_mode and seek_sound were added later.
 */
public class AlarmRefDAO {

	private SQLiteDatabase db;

	public AlarmRefDAO(SQLiteDatabase db) {
		this.db = db;
	}

	public AlarmRefDAO(Context c) {
		HelperTable helperTable = new HelperTable(c);
		db = helperTable.getWritableDatabase();
	}

	//全ての薬
	public ArrayList<TB_NAME_MEDICINE_CLASS> getMedicineTB() {
		return findMedicine(null, null);
	}

	/**
	 * Expects a medicine with this id to exist.
	 */
	public TB_NAME_MEDICINE_CLASS getMedicineTB(int id) {
		return findMedicine("_id = ?", new String[]{ String.valueOf(id) }).get(0);
	}

	//アラームがオンの薬
	public ArrayList<TB_NAME_MEDICINE_CLASS> getAlarmMedicineTB() {
		return findMedicine("alart_flag = ?", new String[]{ "1" });
	}

	//アラームがオンの薬（ID指定）
	public ArrayList<TB_NAME_MEDICINE_CLASS> getAlarmMedicineTB(int id) {
		return findMedicine("alart_flag = ? AND _id = ?", new String[]{ "1", String.valueOf(id) });
	}

	private ArrayList<TB_NAME_MEDICINE_CLASS> findMedicine(String selection, String[] selectionArgs) {
		ArrayList<TB_NAME_MEDICINE_CLASS> medicines = new ArrayList<TB_NAME_MEDICINE_CLASS>();
		Cursor cursor = db.query(HelperTable.tb_name_medicine, null, selection, selectionArgs, null, null, null);
		for (boolean hasNext = cursor.moveToFirst(); hasNext; hasNext = cursor.moveToNext()) {
			medicines.add(new TB_NAME_MEDICINE_CLASS(
					cursor.getInt(cursor.getColumnIndex("_id")),
					cursor.getInt(cursor.getColumnIndex("get_y")),
					cursor.getInt(cursor.getColumnIndex("get_m")),
					cursor.getInt(cursor.getColumnIndex("get_d")),
					cursor.getInt(cursor.getColumnIndex("period")),
					cursor.getInt(cursor.getColumnIndex("interval")),
					cursor.getString(cursor.getColumnIndex("medicine")),
					cursor.getDouble(cursor.getColumnIndex("quantity")),
					cursor.getString(cursor.getColumnIndex("unit")),
					cursor.getString(cursor.getColumnIndex("check_times")),
					cursor.getInt(cursor.getColumnIndex("alart_flag")),
					cursor.getInt(cursor.getColumnIndex("manor_mode")),
					cursor.getInt(cursor.getColumnIndex("seek_sound"))));
		}
		cursor.close();
		return medicines;
	}

	/**
	 * All dose times, earliest first.
	 */
	public ArrayList<TB_NAME_TIME_CLASS> getTimeTB() {
		ArrayList<TB_NAME_TIME_CLASS> times = new ArrayList<TB_NAME_TIME_CLASS>();
		Cursor cursor = db.query(HelperTable.tb_name_time, null, null, null, null, null, "time_h ASC, time_m ASC");
		for (boolean hasNext = cursor.moveToFirst(); hasNext; hasNext = cursor.moveToNext()) {
			times.add(new TB_NAME_TIME_CLASS(
					cursor.getInt(cursor.getColumnIndex("_id")),
					cursor.getInt(cursor.getColumnIndex("time_h")),
					cursor.getInt(cursor.getColumnIndex("time_m"))));
		}
		cursor.close();
		return times;
	}

	/**
	 * The check of this medicine on the calendar's date for a dose time at its hour and minute.
	 * The check screens key a check by the dose time's id (time_dbid); the time view stores 0 as
	 * its hour and minute. The month is zero-based on both sides. Returns null when there is none.
	 */
	public TB_NAME_CHECK_CLASS getCheckTB(int med_id, Calendar calendar) {
		TB_NAME_CHECK_CLASS check = null;
		Cursor cursor = db.query(HelperTable.tb_name_check, null,
				"med_dbid = ? AND check_date_y = ? AND check_date_m = ? AND check_date_d = ?"
						+ " AND time_dbid IN (SELECT _id FROM " + HelperTable.tb_name_time
						+ " WHERE time_h = ? AND time_m = ?)",
				new String[]{
						String.valueOf(med_id),
						String.valueOf(calendar.get(Calendar.YEAR)),
						String.valueOf(calendar.get(Calendar.MONTH)),
						String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)),
						String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)),
						String.valueOf(calendar.get(Calendar.MINUTE)) },
				null, null, null);
		if (cursor.moveToFirst()) {
			check = new TB_NAME_CHECK_CLASS(
					cursor.getInt(cursor.getColumnIndex("_id")),
					cursor.getInt(cursor.getColumnIndex("check_date_y")),
					cursor.getInt(cursor.getColumnIndex("check_date_m")),
					cursor.getInt(cursor.getColumnIndex("check_date_d")),
					cursor.getInt(cursor.getColumnIndex("med_dbid")),
					cursor.getInt(cursor.getColumnIndex("time_dbid")),
					cursor.getInt(cursor.getColumnIndex("check_flag")),
					cursor.getInt(cursor.getColumnIndex("check_time_h")),
					cursor.getInt(cursor.getColumnIndex("check_time_m")));
		}
		cursor.close();
		return check;
	}

	/**
	 * Every expiry alert setting; a check_num of 0 means off.
	 */
	public ArrayList<TB_NAME_ALART_CLASS> getAlertTB() {
		ArrayList<TB_NAME_ALART_CLASS> alerts = new ArrayList<TB_NAME_ALART_CLASS>();
		Cursor cursor = db.query(HelperTable.tb_name_alert, null, null, null, null, null, null);
		for (boolean hasNext = cursor.moveToFirst(); hasNext; hasNext = cursor.moveToNext()) {
			alerts.add(new TB_NAME_ALART_CLASS(
					cursor.getInt(cursor.getColumnIndex("_id")),
					cursor.getInt(cursor.getColumnIndex("check_num"))));
		}
		cursor.close();
		return alerts;
	}
}
