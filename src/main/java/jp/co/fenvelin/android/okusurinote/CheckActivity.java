/*
 * Shows the medicines due on one selected date, each with its time slot and whether a taken record
 * exists, and lets the user move the date one day at a time. onCreate reads the display settings,
 * may forward to the by-time screen, sets the selected date to today, then calls SetButtons and
 * displayListView. The day buttons change sel_y, sel_m and sel_d and repeat those two calls, as
 * does a successful return from the edit or as-needed screens. displayListView reads the check,
 * time and medicine tables, matches each scheduled medicine against the check rows, and hands the
 * merged list to AdapterCheck. The static time lists are shared state that each build fills and
 * then clears.
 */
package jp.co.fenvelin.android.okusurinote;

import Model.DBTrashEntity;
import Model.HelperTable;
import Model.MedTrashDAO;
import Model.ModelCheck;

import adapter.AdapterCheck;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvelin.library.core.PRAnalytics;
import com.fenvelin.library.view.PRTutorialView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 日付別で服用済チェックを行う画面のクラスです
 *
 */
public class CheckActivity extends Activity {

	/**
	 * Set from the tutorial_check extra and cleared once the tutorial overlay has been shown.
	 */
	private boolean isDuringTutorial;

	/**
	 * Request codes for startActivityForResult: 1001 for RegistMedicineActivity and 1002 for
	 * TonpukuActivity. onActivityResult treats both the same way.
	 */
	private static final int intent_code1 = 1001;
	private static final int intent_code2 = 1002;

	/**
	 * Filled by displayListView from the time table, one entry per slot in time order, all at the
	 * same index. They are cleared at the end of each build, so they hold data only while a build
	 * runs.
	 */
	static List<String> time_db_list_s = new ArrayList<String>();
	static List<String> time_name_list_s = new ArrayList<String>();
	static List<Integer> time_db_hour = new ArrayList<Integer>();
	static List<Integer> time_db_minute = new ArrayList<Integer>();
	/**
	 * Slot ids as ints, index-aligned with time_db_hour, time_db_minute and time_name_list_s. It
	 * is reassigned by each successful time query, not cleared.
	 */
	static int[] time_db_list_i;

	private static String sql;
	private long next_alarm1;
	private long next_alarm2;

	private Calendar calendar;

	/**
	 * Today's date, fixed in onCreate. SetButtons compares the selected date against it.
	 */
	private int now_y = 0;
	private int now_m = 0;
	private int now_d = 0;
	/**
	 * Selected date, public and static, with month as Calendar's 0-based value. The day buttons
	 * move it and displayListView filters by it.
	 */
	public static int sel_y = 0;
	public static int sel_m = 0;
	public static int sel_d = 0;

	private int intent_monar = 0;
	private int intent_seek_vol = 0;

	/**
	 * 画面について、作成時の処理です
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lo_check);

		//表示方法をSharedPreferencesから読み取り
		String dkey = "draw_config";
		String ckey1 = "CONFIG_TUTORIAL";//まだ起動していないか？
		SharedPreferences sp = getSharedPreferences(dkey, MODE_PRIVATE);
		// The tutorial key defaults to true, so the hint dialog appears only on the first launch.
		// The key is set false and committed before the dialog is shown.
		boolean is_tutorial = sp.getBoolean(ckey1, true);

		if (is_tutorial) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean(ckey1, false);
			editor.commit();
			AlertDialog.Builder build = new AlertDialog.Builder(this);
			build
					.setIcon(android.R.drawable.ic_menu_manage)
					.setTitle("表示設定について")
					.setPositiveButton("OK", null)
					.setMessage(
							"上部の設定ボタンから、表示を「日付別」または「時間別」に変更することができます。")
					.show();
		}

		String ckey = "CHECK_DRAW";
		// Mode 1 is the default and keeps this date-based screen. Mode 2 forwards the TIME extra
		// to CheckByTimeActivity. finish() does not return, so the rest of onCreate still runs.
		int draw_mode = sp.getInt(ckey, 1);
		Intent i = getIntent();
		long time = i.getLongExtra("TIME", 0);
		// ALARM_ID values 1 and 2 log different notification analytics events. A missing extra
		// reads as 0 and logs nothing.
		int id = i.getIntExtra("ALARM_ID", 0);
		if (id == 1
				) {
			PRAnalytics.getInstance().log("服用チェック","服用チェック_通知_起動","");
		} else if (id == 2) {
			PRAnalytics.getInstance().log("服用チェック","飲み忘れアラート_通知_起動","");
		}
		System.out.println("TIME" + time);
		if (draw_mode == 2) {
			Intent intent = new Intent(this, CheckByTimeActivity.class);
			intent.putExtra("TIME", time);
			intent.setAction(Intent.ACTION_VIEW);
			startActivity(intent);
			this.finish();
		}
		IncludeTopBar();

		// Both today (now_*) and the selected date (sel_*) start as the current date.
		calendar = Calendar.getInstance();
		now_y = calendar.get(Calendar.YEAR);
		now_m = calendar.get(Calendar.MONTH);
		now_d = calendar.get(Calendar.DAY_OF_MONTH);

		sel_y = calendar.get(Calendar.YEAR);
		sel_m = calendar.get(Calendar.MONTH);
		sel_d = calendar.get(Calendar.DAY_OF_MONTH);

		SetButtons();
		displayListView();

		// The flag is only stored here. onWindowFocusChanged shows the tutorial once the list has
		// a row to point at.
		if (getIntent() != null) {
			isDuringTutorial = getIntent().getBooleanExtra("tutorial_check",
					false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		PRAnalytics.getInstance().pageview("check");
	}

	/**
	 * 画面のリストを作成する処理です
	 */
	private void displayListView() {

		// medicine_list gets the interval-7 entries first and then the scheduled items from
		// checklist in slot order, so the as-needed entries come first.
		ArrayList<ModelCheck> medicine_list = new ArrayList<ModelCheck>();
		ArrayList<ModelCheck> checklist = new ArrayList<ModelCheck>();

		HelperTable dbHelper = new HelperTable(this);

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		sql = "select * from " + HelperTable.tb_name_check + ";";

		// 服用済チェックのカーソルは後の処理でも使うため、ここでは閉じない
		SQLiteCursor cursor = null;

		int cursor_row = 0;

		try {
			// This cursor stays open after the loop. The scheduled-medicine loop rescans it for
			// each slot and the interval-7 pass walks it again. It is closed only after both.
			cursor = (SQLiteCursor) db.rawQuery(sql, null);//引数を入れて実行
			cursor_row = cursor.getCount();//取得行数

			cursor.moveToFirst();

			for (int i = 0; i < cursor_row; i++) {
				int c_year = cursor.getInt(1);
				int c_month = cursor.getInt(2);
				int c_day = cursor.getInt(3);
				int c_hour = cursor.getInt(4);
				int c_minute = cursor.getInt(5);
				System.out.println(c_year + "/" + c_month + "/" + c_day + ":"
						+ c_hour + "/" + c_minute);
				cursor.moveToNext();
			}

		} catch (SQLException e) {
			Log.e("ERROR", e.toString());
		}

		SQLiteCursor mcursor = null;
		int mcursor_row = 0;

		// Ordering by time_h and time_m makes the parallel lists, and the display order later
		// taken from time_db_list_i, run from the earliest slot to the latest.
		sql = "select * from " + HelperTable.tb_name_time
				+ " ORDER BY time_h ASC, time_m ASC;";
		try {
			mcursor = (SQLiteCursor) db.rawQuery(sql, null);//引数を入れて実行
			mcursor_row = mcursor.getCount();//取得行数

			mcursor.moveToFirst();

			for (int i = 0; i < mcursor_row; i++) {

				String t_id = "" + mcursor.getInt(0);//ID
				String t_name = mcursor.getString(1);//名前
				int t_hour = mcursor.getInt(2);//時
				int t_minute = mcursor.getInt(3);//分

				time_db_hour.add(t_hour);
				time_db_minute.add(t_minute);

				time_db_list_s.add(t_id);
				// Label example: a row named N at hour 8, minute 5 gives "N 08:05".
				time_name_list_s.add(t_name + " "
						+ String.format("%1$02d", t_hour) + ":"
						+ String.format("%1$02d", t_minute));

				mcursor.moveToNext();
			}

			String[] temp_chlist_s = time_db_list_s
					.toArray(new String[0]);
			time_db_list_i = new int[temp_chlist_s.length];
			for (int i = 0; i < temp_chlist_s.length; i++) {
				time_db_list_i[i] = Integer.parseInt(temp_chlist_s[i]);
			}

			mcursor.close();

		} catch (SQLException e) {
			Log.e("ERROR", e.toString());
		}

		sql = "select * from " + HelperTable.tb_name_medicine
				+ " WHERE check_flag='1';";

		try {
			mcursor = (SQLiteCursor) db.rawQuery(sql, null);//引数を入れて実行
			mcursor_row = mcursor.getCount();//取得行数

			if (mcursor_row > 0) {
				mcursor.moveToFirst();

				for (int i = 0; i < mcursor_row; i++) {
					int n_id = mcursor.getInt(0);//ID
					String n_member = mcursor.getString(1);//のむひと
					String n_medicine = mcursor.getString(2);//お薬名
					int n_start_y = mcursor.getInt(3);//開始年
					int n_start_m = mcursor.getInt(4);//開始月
					int n_start_d = mcursor.getInt(5);//開始日
					int n_period = mcursor.getInt(6);//服用期間
					int n_interval = mcursor.getInt(7);//服用間隔
					float n_amount = mcursor.getFloat(8);//一回当たりの量
					String n_unit = mcursor.getString(9);//単位
					String n_img = mcursor.getString(10);//画像のpath
					// Columns 18 and 19 only reach isPast as the hour and minute of date a, which
					// isPast does not use.
					int n_default = mcursor.getInt(18);//服用済リセット時間 hour
					int n_default_min = mcursor.getInt(19);//服用済リセット時間　minute
					String n_list = mcursor.getString(12);//薬ごとの時間設定

					// Interval 7 is left out here and handled by the separate pass below. Other
					// medicines must also pass CalendarActivity.CheckDrinking for the selected
					// date.
					if (n_interval != 7
							&& CalendarActivity.CheckDrinking(sel_y,
									sel_m, sel_d, n_start_y, n_start_m,
									n_start_d, n_period, n_interval)) {
						// An empty per-medicine time setting produces no rows for that medicine.
						if (!n_list.equals("")) {
							int[] med_time_ids = CalendarActivity
									.GetMedList(n_list);
							// The outer loop walks slots in time order and the inner loop walks
							// the medicine's slot ids, so one item is made per slot id they share.
							// The hour and minute come from the same index mm.
							for (int mm = 0; mm < time_db_list_i.length; mm++) {
								for (int nn = 0; nn < med_time_ids.length; nn++) {
									if (med_time_ids[nn] != time_db_list_i[mm]) {
										continue;
									}
									int n_hour = time_db_hour.get(mm);
									int n_minute = time_db_minute
											.get(mm);

									boolean n_check = false;
									int check_id = -1;
									int check_row_id = -1;

									// A slot is marked checked only when a check row matches year,
									// month (0-based, as in Calendar), day, medicine id and
									// time-table id. Otherwise check_id stays -1.
									if (cursor_row > 0) {
										cursor.moveToFirst();
										for (int j = 0; j < cursor_row; j++) {
											n_check = false;
											check_row_id = cursor
													.getInt(0);
											int a_year = cursor
													.getInt(1);
											int a_month = cursor
													.getInt(2);
											int a_day = cursor
													.getInt(3);
											int a_med_id = cursor
													.getInt(4);
											int a_time = cursor
													.getInt(5);

											if (a_year == sel_y
													&& a_month == sel_m
													&& a_day == sel_d
													&& a_med_id == n_id
													&& a_time == time_db_list_i[mm]) {
												check_id = check_row_id;
												n_check = true;
												break;
											}
											cursor.moveToNext();
										}
									}

									// The item is dropped when the selected date is earlier than
									// the medicine's start date.
									if (!isPast(n_start_y,
											n_start_m, n_start_d,
											n_default, n_default_min, sel_y,
											sel_m, sel_d, n_hour, n_minute)) {
										// The slot id is passed as the key that later regroups
										// items. check_id is the matching check row id, or -1 if
										// there is none.
										ModelCheck item = new ModelCheck(
												n_id,
												n_img,
												"【 " + n_member + " 】 "
														+ n_medicine + " "
														+ n_amount + n_unit,
												time_name_list_s.get(mm),
												n_check, time_db_list_i[mm],
												check_id, n_hour, n_minute);
										checklist.add(item);
									}

								}
							}
						}
					}
					mcursor.moveToNext();
				}
			}
			mcursor.close();
		} catch (SQLException e) {
			Log.e("ERROR", e.toString());
		}

		List<String> med_weekly = new ArrayList<String>();

		// Interval-7 medicines have no slot rows. They appear only when the check table has a row
		// for them on the selected date.
		sql = "select * from " + HelperTable.tb_name_medicine
				+ " WHERE interval='7';";

		mcursor = null;
		try {
			mcursor = (SQLiteCursor) db.rawQuery(sql, null);//引数を入れて実行
			mcursor_row = mcursor.getCount();//取得行数

			mcursor.moveToFirst();

			for (int i = 0; i < mcursor_row; i++) {
				int b_id = mcursor.getInt(0);//ID
				med_weekly.add(String.valueOf(b_id));

				mcursor.moveToNext();
			}

		} catch (SQLException e) {
			Log.e("ERROR", e.toString());
		}

		// Each check row on the selected date whose medicine id is in med_weekly becomes an item.
		// A medicine listed twice would produce one item per entry.
		if (cursor_row > 0) {
			cursor.moveToFirst();

			for (int i = 0; i < cursor_row; i++) {
				int a_id = cursor.getInt(0);
				int a_year = cursor.getInt(1);
				int a_month = cursor.getInt(2);
				int a_day = cursor.getInt(3);
				int a_med_id = cursor.getInt(4);
				int a_hour = cursor.getInt(7);
				int a_minute = cursor.getInt(8);
				for (int j = 0; j < med_weekly.size(); j++) {
					if (a_year == sel_y && a_month == sel_m
							&& a_day == sel_d && a_med_id == Integer.parseInt(med_weekly.get(j))) {
						// Index j in med_weekly equals the row position in mcursor, because both
						// were filled in cursor order, so this reads the matching medicine.
						mcursor.moveToPosition(j);
						int n_id = mcursor.getInt(0);//ID
						String n_member = mcursor.getString(1);//のむひと
						String n_medicine = mcursor.getString(2);//お薬名
						float n_amount = mcursor.getFloat(8);//一回当たりの量
						String n_unit = mcursor.getString(9);//単位
						String n_img = mcursor.getString(10);//画像のpath

						// These items are always checked and have sort key 0. Their time label
						// uses the check row's own hour and minute from columns 7 and 8.
						ModelCheck item = new ModelCheck(n_id, n_img, "【 "
								+ n_member + " 】 " + n_medicine + " " + n_amount
								+ n_unit, "頓服薬 " + String.format("%1$02d", a_hour) + ":" + String.format("%1$02d", a_minute), true, 0, a_id, a_hour, a_minute);
						medicine_list.add(item);
					}
				}
				cursor.moveToNext();
			}
		}
		cursor.close();

		mcursor.close();

		// When both lists are empty, text1 is shown instead of the list.
		if (checklist.size() > 0 || medicine_list.size() > 0) {
			TextView t1 = (TextView) findViewById(R.id.text1);
			t1.setVisibility(View.GONE);
			ListView l = (ListView) findViewById(R.id.listView);
			l.setVisibility(View.VISIBLE);

			// checklist was built medicine by medicine, so this regroups it by slot. For each slot
			// in time order, every item whose getSort equals that slot id is appended after the
			// interval-7 entries.
			for (int i = 0; i < time_db_list_i.length; i++) {
				for (int j = 0; j < checklist.size(); j++) {
					if (time_db_list_i[i] == checklist.get(j).getSort()) {
						medicine_list.add(checklist.get(j));
					}
				}
			}

			MedTrashDAO mtDao = new MedTrashDAO(db);
			ArrayList<DBTrashEntity> arraylist = mtDao.getTrashAll();
			// Removes items whose getDbid equals any trash entry's getMed_id. Walking backwards
			// keeps the indices still to visit valid after each remove.
			for (int i = medicine_list.size() - 1; i >= 0; i--) {
				for (int j = 0; j < arraylist.size(); j++) {
					if (arraylist.get(j).getMed_id() == medicine_list.get(i)
							.getDbid()) {
						medicine_list.remove(i);
						break;
					}
				}
			}

			AdapterCheck adapter = new AdapterCheck(this,
					R.layout.line_check, medicine_list);

			// Assign adapter to ListView
			ListView listView = (ListView) findViewById(R.id.listView);
			listView.setAdapter(adapter);
			// Tapping a row opens RegistMedicineActivity for that medicine id. A RESULT_OK return
			// with data rebuilds this list.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					int dbid = ((ModelCheck) parent.getItemAtPosition(position))
							.getDbid();

					Intent intent = new Intent(getApplicationContext(),
							RegistMedicineActivity.class);
					intent.putExtra("DB_ID", dbid);
					intent.setAction(Intent.ACTION_VIEW);
					startActivityForResult(intent, intent_code1);
				}
			});
		} else {
			TextView t1 = (TextView) findViewById(R.id.text1);
			t1.setVisibility(View.VISIBLE);
			ListView l = (ListView) findViewById(R.id.listView);
			l.setVisibility(View.GONE);
		}

		// The database is closed only here, after the trash lookup that reuses the same handle.
		db.close();
		// These static lists are appended on every build, so they are emptied here before the next
		// call adds the slots again; the hour and minute lists too, or index mm would read old times.
		time_db_list_s.clear();
		time_name_list_s.clear();
		time_db_hour.clear();
		time_db_minute.clear();

	}

	/**
	 * 日付b（yearb, monthb, dayb）が日付a（yeara, montha, daya）より前かどうかを判定する処理です。
	 * 時・分は判定に使われません
	 *
	 * @return true: 日付bが日付aより前
	 */
	public static boolean isPast(int yeara, int montha, int daya, int houra,
								 int minutea, int yearb, int monthb, int dayb, int hourb, int minuteb) {

		// Only year, month and day are set, with month 0-based, so a selected day 3 against a
		// start on day 5 of the same month returns true, and the same day returns false. Seconds
		// and milliseconds are zeroed too, as the two getInstance calls may differ in them.
		Calendar calnow = Calendar.getInstance();
		calnow.set(yearb, monthb, dayb, 0, 0, 0);
		calnow.set(Calendar.MILLISECOND, 0);

		Calendar calstart = Calendar.getInstance();
		calstart.set(yeara, montha, daya, 0, 0, 0);
		calstart.set(Calendar.MILLISECOND, 0);

		if (calnow.compareTo(calstart) < 0)
			return true;
		else
			return false;
	}

	/**
	 * Overlays a PRTutorialView on the activity's content view, pointing at the given view with
	 * the tutorial_check_medicine text at size 16.
	 */
	private void setTutorial(View header) {
		final float scale = getResources().getDisplayMetrics().density;
		PRTutorialView mPrTutorialView = new PRTutorialView(this);
		mPrTutorialView.setParent((ViewGroup) findViewById(android.R.id.content));
		mPrTutorialView.add(header, R.string.tutorial_check_medicine, null, null, 0);
		mPrTutorialView.setmTextSize(16);
		mPrTutorialView.show();
	}

	/**
	 * 別画面から戻ってきたときの処理です
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both request codes rebuild the list only when the result is RESULT_OK and carries a data
		// Intent. Any other return leaves the list unchanged.
		if (resultCode == RESULT_OK) {

			switch (requestCode) {
				case intent_code1:
					if (data != null) {
						displayListView();
					}
					break;
				case intent_code2:
					if (data != null) {
						displayListView();
					}
					break;
			}
		}
	}

	/**
	 * 日付を「前へ」ボタンのクリック処理です
	 * @param v
	 */
	public void buttonBack(View v) {
		// The calendar is first set to the selected date, so the subtraction rolls across month
		// and year. Example: day 1 of month index 0 minus one day gives day 31 of month index 11
		// of the year before.
		calendar.set(sel_y, sel_m, sel_d);
		calendar.add(Calendar.DATE, -1);
		sel_y = calendar.get(Calendar.YEAR);
		sel_m = calendar.get(Calendar.MONTH);
		sel_d = calendar.get(Calendar.DAY_OF_MONTH);
		SetButtons();
		displayListView();
	}

	/**
	 * 日付を「次へ」ボタンのクリック処理です
	 * @param v
	 */
	public void buttonNext(View v) {
		// Rolls forward the same way. Example: day 31 of month index 11 plus one day gives day 1
		// of month index 0 of the next year.
		calendar.set(sel_y, sel_m, sel_d);
		calendar.add(Calendar.DATE, 1);
		sel_y = calendar.get(Calendar.YEAR);
		sel_m = calendar.get(Calendar.MONTH);
		sel_d = calendar.get(Calendar.DAY_OF_MONTH);
		SetButtons();
		displayListView();
	}

	/**
	 * 画面上のボタンのデザインのアレンジ処理です
	 */
	private void SetButtons() {
		// Button03 is disabled while the selected date is today and enabled on any other date.
		Button b = (Button) findViewById(R.id.Button03);
		if (now_y == sel_y && now_m == sel_m && now_d == sel_d) {
			b.setEnabled(false);

		} else {
			b.setEnabled(true);
		}

		calendar.set(sel_y, sel_m, sel_d);
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday) and is mapped to the weekday marks
		// below.
		int dow = calendar.get(Calendar.DAY_OF_WEEK);
		String dow_s = "";
		if (dow == 1) {
			dow_s = "(日)";
		} else if (dow == 2) {
			dow_s = "(月)";
		} else if (dow == 3) {
			dow_s = "(火)";
		} else if (dow == 4) {
			dow_s = "(水)";
		} else if (dow == 5) {
			dow_s = "(木)";
		} else if (dow == 6) {
			dow_s = "(金)";
		} else if (dow == 7) {
			dow_s = "(土)";
		}

		TextView t = (TextView) findViewById(R.id.text_date);
		// The month is shown 1-based. Example: month index 2, day 5 prints 03/05 followed by the
		// weekday mark.
		t.setText(String.format("%1$02d", sel_m + 1) + "/"
				+ String.format("%1$02d", sel_d) + dow_s);

	}

	/**
	 * 画面上部のボタンを作成する処理です
	 */
	private void IncludeTopBar() {
		// Inflates the top bar into include_layout and wires its back, as-needed and settings
		// controls.
		LinearLayout root01 = (LinearLayout) findViewById(R.id.include_layout);

		LayoutInflater inflater01 = (LayoutInflater) getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		LinearLayout contents01 = (LinearLayout) inflater01.inflate(
				R.layout.include_upbar_check, null);

		Button b01 = (Button) contents01.findViewById(R.id.ButtonLEFT);
		b01.setText("戻る");

		b01.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back always starts TopActivity and finishes this screen, rather than returning
				// to whatever opened it.
				Intent parentintent = new Intent(CheckActivity.this,
						TopActivity.class);
				startActivity(parentintent);
				CheckActivity.this.finish();
				CheckActivity.this.onDestroy();
			}
		});

		Button b02 = (Button) contents01.findViewById(R.id.ButtonRIGHT);
		b02.setText("頓服薬");

		b02.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						TonpukuActivity.class);
				intent.setAction(Intent.ACTION_VIEW);
				// With intent_code2, a successful return from TonpukuActivity rebuilds the list.
				startActivityForResult(intent, intent_code2);
			}
		});

		TextView title = (TextView) contents01.findViewById(R.id.TextCENTER);
		title.setText("服用チェック");

		ImageView button_setting = (ImageView) contents01.findViewById(R.id.ButtonSETTING);
		button_setting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String[] items = {"日付別", "時間別", "キャンセル"};

				new AlertDialog.Builder(CheckActivity.this)
						.setIcon(android.R.drawable.ic_menu_more)
						.setTitle("表示設定")
						.setItems(items, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which_method) {
								// Only the second item acts: it saves mode 2, so later launches
								// forward to CheckByTimeActivity, then switches at once. The other
								// two items just close the dialog.
								if (which_method == 1) {
									String dkey = "draw_config";
									String ckey = "CHECK_DRAW";
									SharedPreferences sp = getApplicationContext()
											.getSharedPreferences(dkey, MODE_PRIVATE);
									SharedPreferences.Editor editor = sp.edit();
									editor.putInt(ckey, 2);
									editor.commit();
									Intent intent = new Intent(getApplicationContext(),
											CheckByTimeActivity.class);
									intent.setAction(Intent.ACTION_VIEW);
									startActivity(intent);
									CheckActivity.this.finish();
								}
							}
						}).show();
			}
		});

		root01.addView(contents01);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs on each focus change until the list has a first row. The tutorial is then shown on
		// that row's checkBox1 and the flag is cleared, so it appears once per instance.
		if (isDuringTutorial) {
			ListView listView = (ListView) findViewById(R.id.listView);
			if (listView != null && listView.getChildAt(0) != null) {
				View viewChild = listView.getChildAt(0);
				View viewTutorial = viewChild.findViewById(R.id.checkBox1);
				setTutorial(viewTutorial);
				isDuringTutorial = false;
			}
		}
	}

	/**
	 * 画面の終了時の処理です
	 */
	@Override
	protected void onDestroy() {

		super.onDestroy();

	}
}
