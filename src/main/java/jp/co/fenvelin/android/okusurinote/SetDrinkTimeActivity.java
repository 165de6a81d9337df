/*
 * Lets the user choose the times a medicine is taken: it reads the chosen time ids passed in as a
 * comma-terminated string under CHECK, lists every row of the time table with those ids ticked,
 * and on the left button hands the ticked ids back as value_1 in the same form. The right button
 * opens SetTimeActivity; when it returns OK, onActivityResult rebuilds checks and strs from the
 * current ticks and reloads the table. timeList is shared by all three steps, so the ticks on
 * screen are what the left button and the reload read.
 */
package jp.co.fenvelin.android.okusurinote;

import Model.HelperTable;
import Model.ModelSetDrinkTime;

import adapter.AdapterSetDrinkTime;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class SetDrinkTimeActivity extends Activity {
	ListView lv;
	AdapterSetDrinkTime dataAdapter;
	/**
	 * Request code for SetTimeActivity, matched again in onActivityResult.
	 */
	private final int intent_code1 = 1;
	/**
	 * The CHECK string with its trailing comma removed, or "" when nothing was chosen.
	 */
	private String checks;
	private String[] strs;
	private ArrayList<ModelSetDrinkTime> timeList = new ArrayList<ModelSetDrinkTime>();
	private ModelSetDrinkTime drinkTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lo_set_drinktime);

		// The caller must pass CHECK; for example "3,7," becomes "3,7" and then strs {"3","7"},
		// while "" leaves strs null so nothing is ticked.
		this.checks = getIntent().getStringExtra("CHECK");	//データ1を取得(服用時間)
		if (!this.checks.equals("")) {
			// Assumes a non-empty value ends with a comma, the form the left button produces.
			this.checks = this.checks.substring(0, this.checks.length() - 1);
			this.strs = this.checks.split(",");
		} else {
			this.strs = null;
		}

		IncludeTopBar();

		displayListView();
	}

	private void displayListView() {

		HelperTable helperTable = new HelperTable(this);
		SQLiteDatabase db = helperTable.getWritableDatabase();
			String sql = "select * from "+HelperTable.tb_name_time+";";
			try {
				SQLiteCursor cursor = (SQLiteCursor) db.rawQuery(sql, null);
				int countcursor= cursor.getCount();
				cursor.moveToFirst();
				for (int i = 0; i < countcursor; i++) {
					int cursor_db = cursor.getInt(0);	//ID
					boolean sentaku = false;	//選択状態
					String text_1 = cursor.getString(1); //タイトル
					int hours = cursor.getInt(2); //時
					int minutes = cursor.getInt(3); //分
					// Pads hour and minute to two digits, for example 8 and 5 become "08:05".
					String text_2 = String.format("%1$02d", hours) +":"+ String.format("%1$02d", minutes);

					if (strs != null && !checks.equals("")) {
						for (int j = 0; j < strs.length; j++) {
							// Each id must be numeric text, otherwise parseInt throws; the first
							// match ticks the row and stops the search.
							int checked_id = Integer.parseInt(strs[j]); //元の配列
							if (cursor_db == checked_id) {
								sentaku = true;
								break;
							}
						}
					}

					drinkTime = new ModelSetDrinkTime(cursor_db,text_1,text_2,sentaku);
					timeList.add(drinkTime);
					cursor.moveToNext();
				}
				cursor.close();
			}catch(SQLException e){
				Log.e("ERROR", e.toString());
			}
		db.close();

		//--------------------------------------------------
		dataAdapter = new AdapterSetDrinkTime(this, R.layout.line_text1_text2_checkbox, timeList);
		lv = (ListView) findViewById(R.id.listView);
		lv.setAdapter(dataAdapter);
	}

	private void IncludeTopBar() {
		LinearLayout ll_1 = (LinearLayout) findViewById(R.id.include_layout);
		LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout ll = (LinearLayout)layoutInflater.inflate(R.layout.include_upbar_buttons, null);
		Button LeftButton = (Button) ll.findViewById(R.id.ButtonLEFT);
		LeftButton.setTextSize(12);
		LeftButton.setText("お薬登録");
		LeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Appends "id," for each ticked row, so ids 2 and 5 give "2,5,", and none gives
				// "", matching the CHECK form.
				String list_time ="";
				for (int i = 0; i < timeList.size(); i++) {
					ModelSetDrinkTime drinkTime = timeList.get(i);
					int dbid = drinkTime.getDbid();//選択ID
					boolean sentaku = drinkTime.isSelected();
					if (sentaku) {
						list_time = list_time + String.valueOf(dbid)+",";
					}
				}
				Intent intent = new Intent();
				intent.putExtra("value_1", list_time);
				// The caller receives the ticked ids under value_1 with RESULT_OK.
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		Button RightButton = (Button) ll.findViewById(R.id.ButtonRIGHT);
		RightButton.setTextSize(12);
		RightButton.setText("管理画面");
		RightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), SetTimeActivity.class);
				intent.putExtra("FROM_REGIST",true);
				intent.setAction(Intent.ACTION_VIEW);
				// The reply comes back to onActivityResult with request code 1.
				startActivityForResult(intent,intent_code1);
			}
		});
		TextView CenterText = (TextView) ll.findViewById(R.id.TextCENTER);
		CenterText.setText("服用時間");
		ll_1.addView(ll);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		//設定画面から帰ってきた場合
		if (resultCode == RESULT_OK) {
			//requestCode = startActivityForResultのときに決めた数値
			switch (requestCode) {
				case intent_code1:

					System.out.println("ここに返す");
					// The reload ticks the ids in strs, so they are taken from the ticks made on
					// this screen so far, in the same trailing-comma form as CHECK.
					String ticked = "";
					for (ModelSetDrinkTime row : timeList) {
						if (row.isSelected()) {
							ticked = ticked + row.getDbid() + ",";
						}
					}
					this.checks = ticked;
					// With nothing ticked, ticked is "" and split gives one empty string, but
					// checks is then "" too, so displayListView skips parsing it.
					this.strs = ticked.split(",");
					// displayListView appends to timeList and never empties it, so the list
					// must be cleared before each reload.
					dataAdapter.clear();
					// Re-reads the time table, so rows added or changed in SetTimeActivity show
					// here with the earlier ticks kept.
					displayListView();
					break;
			}
		}
	}


}
