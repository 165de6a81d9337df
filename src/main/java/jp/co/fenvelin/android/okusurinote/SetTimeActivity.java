/*
 * Lists the dose-time rows of HelperTable.tb_name_time, each shown as its name and a zero-padded
 * "HH:MM". Tapping a row opens SetTimeDetailActivity with that row's id, and the "追加" button opens
 * it with -1 for a new row. A RESULT_OK with a non-null intent from it redraws the screen by
 * calling onCreate(null). A long press asks before deleting the row from the table and through
 * dbBackup, and refuses when only one row is listed. When started with "FROM_REGIST" true, the
 * back button returns RESULT_OK to the caller.
 */
package jp.co.fenvelin.android.okusurinote;

import Model.HelperTable;
import Model.ModelSetTime;
import Model.dbBackup;

import adapter.AdapterSetTime;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class SetTimeActivity extends Activity {

	/**
	 * Platform line separator, used to space the lines of dialog messages.
	 */
	static String BR = System.getProperty("line.separator");
	
	/**
	 * Set from the "FROM_REGIST" extra, false when absent; it decides whether the back button
	 * reports RESULT_OK.
	 */
	private boolean from_regist_medicine;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lo_set_time);

		Intent intent = getIntent();
		from_regist_medicine = intent.getBooleanExtra("FROM_REGIST", false);
		
		IncludeTopBar();
		displayListView();

	}
	
	// Listview設定 //
	private void displayListView() {
		final ArrayList<ModelSetTime> timeList = new ArrayList<ModelSetTime>();
		HelperTable dbHelper = new HelperTable(this);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// Columns are read by position below (0 id, 1 name, 2 hour, 3 minute), so this relies on
		// the table's column order.
		String sql = "select * from " + HelperTable.tb_name_time + ";";
		SQLiteCursor cursor;

		try {
			cursor = (SQLiteCursor) db.rawQuery(sql, null);
			int row = cursor.getCount();
			// The loop runs getCount times starting from the first row, so an empty table gives an
			// empty list without reading any row data.
			cursor.moveToFirst();

			for (int i = 0; i < row; i++) {
				int id = cursor.getInt(0);
				String name = cursor.getString(1);
				int time_h = cursor.getInt(2);
				int time_m = cursor.getInt(3);
				
				// Pads both parts to two digits: hour 7 and minute 5 give "07:05".
				String text2 = String.format("%1$02d", time_h) + ":" + String.format("%1$02d", time_m);
				
				ModelSetTime time = new ModelSetTime(id, name, text2);
				timeList.add(time);
				cursor.moveToNext();
			}
			cursor.close();
		} catch (SQLException e) {
			// On an SQL error the list shows whatever rows were collected before it, and the
			// database is still closed below.
			Log.e("ERROR", e.toString());
		}
		db.close();

		AdapterSetTime dataAdapter = new AdapterSetTime(this, R.layout.line_text1_text2_arrow, timeList);
		final ListView listView = (ListView) findViewById(R.id.listView);

		listView.setAdapter(dataAdapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				ModelSetTime time = (ModelSetTime) parent.getItemAtPosition(position);
				int time_db_id = time.getId();

				Intent intent = new Intent(getApplicationContext(), SetTimeDetailActivity.class);
				intent.putExtra("DB_ID", time_db_id);
				intent.setAction(Intent.ACTION_VIEW);
				// onActivityResult checks only the result code, so request code 1001 does not tell
				// the two launch paths apart.
				startActivityForResult(intent, 1001);
			}
		});
		listView.setOnItemLongClickListener(new OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				
				ModelSetTime time = (ModelSetTime) parent.getItemAtPosition(position);
				// Copied into finals so the dialog's listener can still use them after this method
				// returns.
				final int time_db_id = time.getId();
				final String text1 = time.getText1();
				final String text2 = time.getText2();
					
				new AlertDialog.Builder(SetTimeActivity.this)
					.setTitle("データ削除")
					.setMessage("選択したデータを削除しますか？" + BR + BR + text1 + " " + text2)
					.setIcon(R.drawable.error)
					.setPositiveButton("削除", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							
							// timeList is the list loaded for this display. Deleting needs at
							// least two rows, so at least one dose time remains afterwards.
							if (timeList.size() >= 2){
								HelperTable dbHelper = new HelperTable(getApplicationContext());
								SQLiteDatabase db = dbHelper.getWritableDatabase();
								db.delete(HelperTable.tb_name_time, "_id = '" + time_db_id + "'", null);
								db.close();
								
								dbBackup backup = new dbBackup(SetTimeActivity.this);
								// The same id is then passed to dbBackup.DeleteBackupTime.
								backup.DeleteBackupTime(time_db_id);
								
								// Reloads the list from the database so the deleted row
								// disappears.
								onCreate(null);
								
							} else {
								new AlertDialog.Builder(SetTimeActivity.this)
								.setIcon(android.R.drawable.ic_dialog_info)
								.setTitle("エラー")
								.setPositiveButton("OK", null)
								.setMessage("服薬時間は最低1個以上登録してください")
								.show();
							}
							
						}
					})
					.setNegativeButton("キャンセル", null)
					.show();
				// Returning true consumes the long press, so the normal item click does not also
				// fire.
				return true;
			}
		});
			
	}

	// ActionBar設定 //
	private void IncludeTopBar() {

		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.include_layout);

		LayoutInflater layoutInflater = (LayoutInflater) this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout dynamicLayout = (LinearLayout) layoutInflater.inflate(
				R.layout.include_upbar_buttons_settime, null);

		Button button1 = (Button) dynamicLayout.findViewById(R.id.ButtonLEFT);
		button1.setText("戻る");
		button1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				if (from_regist_medicine){
					// The empty Bundle only gives the caller a non-null result intent. Without the
					// FROM_REGIST flag no result is set, and the caller sees the default result.
					Bundle extras = new Bundle();
					Intent intent = new Intent();
					intent.putExtras(extras);
					setResult(RESULT_OK, intent);
				}
				
				finish();
			}
		});

		Button button3 = (Button) dynamicLayout.findViewById(R.id.ButtonRIGHT);
		button3.setText("追加");
		button3.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), SetTimeDetailActivity.class);
				// -1 tells SetTimeDetailActivity to create a new row instead of loading one.
				intent.putExtra("DB_ID", -1);
				intent.setAction(Intent.ACTION_VIEW);
				startActivityForResult(intent, 1001);
			}
		});

		Button button_info = (Button) dynamicLayout.findViewById(R.id.ButtonINFO);
		
		button_info.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				new AlertDialog.Builder(SetTimeActivity.this)
			    .setTitle("服薬時間用語について")
			    .setMessage(
			    		"食前…食事のおよそ30分前" + BR + BR +
			    		"食後…食事のおよそ30分後（または以内）" + BR + BR +
			    		"食間…食事のおよそ2時間後" + BR + BR +
			    		"あくまでおおよその時間です。" + BR +
			    		"正確に30分や2時間でないといけない訳ではありません。" + BR +
			    		"時間が多少ずれても、飲み忘れない事の方が大切です。")
			    .setPositiveButton("OK", null)
			    .show();
			}
		});
		
		TextView textView = (TextView) dynamicLayout.findViewById(R.id.TextCENTER);
		textView.setText("カテゴリ管理");

		linearLayout.addView(dynamicLayout);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (resultCode) {
		case RESULT_OK:
			// SetTimeDetailActivity returns RESULT_OK with a non-null intent only after saving, so
			// the list is reloaded only then.
			if (intent != null) {
				onCreate(null);
			}
			break;

		case RESULT_CANCELED:
			break;

		default:
			break;
		}
	}

}
