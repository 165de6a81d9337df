/*
 * Edits one dose-time row: a name plus an hour and minute. The "DB_ID" extra picks the mode: -1
 * starts a new row at 00:00 with an empty name, and any other id loads that row first. The time
 * button opens a 24-hour TimePickerDialog that updates time_h, time_m and the button label. Save
 * refuses an empty name, then inserts or updates the row and returns RESULT_OK, so SetTimeActivity
 * redraws its list. button1 to button12 fill in preset names.
 */
package jp.co.fenvelin.android.okusurinote;

import Model.HelperTable;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

public class SetTimeDetailActivity extends Activity {

	private Button timeButton;
	private EditText et1;

	/**
	 * The current hour and minute, written to the row on save. The picker gives an hour from 0 to
	 * 23 and a minute from 0 to 59.
	 */
	private int time_h;
	private int time_m;
	private long next_alarm1;
	private long next_alarm2;

	/**
	 * -1 means a new row; any other value is the _id of the row to edit.
	 */
	private int db_id;
	private int intent_monar = 0;
	private int intent_seek_vol = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lo_set_time_detail);
		IncludeTopBar();

		et1 = (EditText) findViewById(R.id.editText1);
		timeButton = (Button) findViewById(R.id.editText2);

		Intent intent = getIntent();
		db_id = intent.getIntExtra("DB_ID", -1);

		// Reset first so a new row starts at 00:00; the load below overwrites them for an existing
		// row.
		time_h = 0;
		time_m = 0;

		String text2 = String.format("%1$02d", time_h) + ":" + String.format("%1$02d", time_m);

		timeButton.setText(text2);

		if (db_id != -1) {
			HelperTable dbHelper = new HelperTable(this);
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			SQLiteCursor cursor;
			String sql = "select * from " + HelperTable.tb_name_time + " WHERE _id='" + db_id + "';";

			try {
				cursor = (SQLiteCursor) db.rawQuery(sql, null);
				cursor.moveToFirst();

				// Uses the same positional columns as the list screen: 1 name, 2 hour, 3 minute.
				String name = cursor.getString(1);
				time_h = cursor.getInt(2);
				time_m = cursor.getInt(3);

				String timeText = String.format("%1$02d", time_h) + ":" + String.format("%1$02d", time_m);

				et1.setText(name);
				timeButton.setText(timeText);

				cursor.close();
			} catch (SQLException e) {
				Log.e("ERROR", e.toString());
			}
			db.close();
		}

	}

	public void buttonTIME(View v) {
		// The picker opens on the current time_h and time_m in 24-hour mode. Picking 21:30
		// relabels the button "21:30", and nothing is written until save.
		new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						time_h = hourOfDay;
						time_m = minute;

						String timeText = String.format("%1$02d", time_h) + ":" + String.format("%1$02d", time_m);
						timeButton.setText(timeText);

					}
				}, time_h, time_m, true).show();
	}

	// ActionBar設定 //
	private void IncludeTopBar() {

		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.include_layout);

		LayoutInflater layoutInflater = (LayoutInflater) this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout dynamicLayout = (LinearLayout) layoutInflater.inflate(R.layout.include_upbar_buttons, null);

		Button button1 = (Button) dynamicLayout.findViewById(R.id.ButtonLEFT);
		button1.setText("戻る");
		button1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				finish();
			}
		});

		Button button2 = (Button) dynamicLayout.findViewById(R.id.ButtonRIGHT);
		button2.setText("保存");
		button2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				String name = et1.getText().toString();

				// Only a fully empty name is refused; a name made only of spaces passes.
				if (name.equals("")){
					new AlertDialog.Builder(SetTimeDetailActivity.this)
					.setTitle("エラー")
					.setMessage("時間種別を入力してください。")
					.setIcon(R.drawable.error)
					.setPositiveButton("OK", null)
					.show();

				} else {
					HelperTable dbHelper = new HelperTable(getApplicationContext());
					SQLiteDatabase db = dbHelper.getWritableDatabase();

					if (db_id == -1) {
						ContentValues cv = new ContentValues();
						cv.put("name", name);
						cv.put("time_h", time_h);
						cv.put("time_m", time_m);

						// Insert and update write the same three columns; the new row's _id is
						// left to the database.
						db.insert(HelperTable.tb_name_time, null, cv);

					} else {
						ContentValues cv = new ContentValues();
						cv.put("name", name);
						cv.put("time_h", time_h);
						cv.put("time_m", time_m);

						db.update(HelperTable.tb_name_time, cv, "_id = ?", new String[] { db_id + "" });
					}

					db.close();

					Intent intent = new Intent();
					// A non-null intent is what lets SetTimeActivity.onActivityResult reload its
					// list.
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});

		TextView textView = (TextView) dynamicLayout.findViewById(R.id.TextCENTER);
		textView.setText("時間設定");

		linearLayout.addView(dynamicLayout);
	}

	
	// ボタン1~12処理 //
	public void button1(View v) {	
		// Each of button1 to button12 replaces the name field with a preset label, which the user
		// can still edit before saving.
		et1.setText("朝");
	}

	public void button2(View v) {	
		et1.setText("昼");
	}

	public void button3(View v) {
		et1.setText("夜");
	}

	public void button4(View v) {
		et1.setText("寝る前");
	}

	public void button5(View v) {
		et1.setText("食前（朝）");
	}

	public void button6(View v) {
		et1.setText("食前（昼）");
	}

	public void button7(View v) {
		et1.setText("食前（夜）");
	}

	public void button8(View v) {
		et1.setText("食後（朝）");
	}

	public void button9(View v) {
		et1.setText("食後（昼）");
	}

	public void button10(View v) {
		et1.setText("食後（夜）");
	}

	public void button11(View v) {
		et1.setText("食間（朝〜昼）");
	}

	public void button12(View v) {
		et1.setText("食間（昼〜夜）");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

}
