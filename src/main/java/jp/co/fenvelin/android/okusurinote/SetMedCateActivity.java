/*
 * Lets the user choose the categories for a medicine: the ids passed in as a comma-terminated
 * string under CATE are ticked among all rows of the category table, and the left button returns
 * the ticked ids as value_1 in the same form. The list is read once in onCreate, and cateList is
 * shared with the button handler, which reads each row's selection flag.
 */
package jp.co.fenvelin.android.okusurinote;

import Model.HelperTable;
import Model.ModelSetMedCate;

import adapter.AdapterSetMedCate;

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

public class SetMedCateActivity extends Activity {

	/**
	 * One entry per category row, with its id, name and selection flag; the left button builds the
	 * result from it.
	 */
	private ArrayList<ModelSetMedCate> cateList = new ArrayList<ModelSetMedCate>();
	private ModelSetMedCate cate;
	private String cates;
	private String[] strs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lo_set_medcate);

		// The caller must pass CATE; for example "1,4," becomes "1,4" and then strs {"1","4"},
		// while "" leaves strs null and nothing ticked.
		this.cates = getIntent().getStringExtra("CATE");	//データ1を取得(お薬カテゴリ)
		if (!this.cates.equals("")) {
			// Drops the trailing comma so split yields no empty last item.
			this.cates = this.cates.substring(0, this.cates.length() - 1);
			this.strs = this.cates.split(",");
		} else {
			this.strs = null;
		}

		IncludeTopBar();

		displayListView();
	}

	private void displayListView() {

		HelperTable helperTable = new HelperTable(this);
		SQLiteDatabase db = helperTable.getWritableDatabase();
		String sql = "select * from "+HelperTable.tb_name_cate+";";
		try {
			SQLiteCursor cursor = (SQLiteCursor) db.rawQuery(sql, null);
			int countcursor= cursor.getCount();
			cursor.moveToFirst();
			for (int i = 0; i < countcursor; i++) {
				int cursor_db = cursor.getInt(0);	//ID
				boolean sentaku = false;			//選択状態
				String text_1 = cursor.getString(1); //テキスト1

				if (strs != null && !cates.equals("")) {
					for (int j = 0; j < strs.length; j++) {
						// Each id must be numeric text or parseInt throws; the first match ticks
						// the row.
						int checked_id = Integer.parseInt(strs[j]); //元の配列
						if (cursor_db == checked_id) {
							sentaku = true;
							break;
						}
					}
				}

				cate = new ModelSetMedCate(cursor_db,text_1,sentaku);
				cateList.add(cate);
				cursor.moveToNext();
			}
			cursor.close();
		}catch(SQLException e){
			Log.e("ERROR", e.toString());
		}
		db.close();

		//--------------------------------------------------
		AdapterSetMedCate dataAdapter = new AdapterSetMedCate(this, R.layout.line_text_checkbox, cateList);
		ListView lv = (ListView) findViewById(R.id.listView);
		lv.setAdapter(dataAdapter);
	}

	private void IncludeTopBar() {
		LinearLayout ll_1 = (LinearLayout) findViewById(R.id.include_layout);
		LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout ll = (LinearLayout)layoutInflater.inflate(R.layout.include_upbar_button_left, null);
		Button LeftButton = (Button) ll.findViewById(R.id.ButtonLEFT);
		LeftButton.setTextSize(12);
		LeftButton.setText("お薬登録");
		LeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ticked ids 1 and 4 give "1,4,"; with none ticked the result is "".
				String list_cate ="";
				for (int i = 0; i < cateList.size(); i++) {
					ModelSetMedCate cate = cateList.get(i);
					int dbid = cate.getDbid();	//選択ID
					boolean sentaku = cate.isSelected();
					if (sentaku) {
						list_cate = list_cate + String.valueOf(dbid)+",";
					}
				}
				Intent intent = new Intent();
				intent.putExtra("value_1", list_cate);
				setResult(RESULT_OK, intent);
				// Closes straight after setting the result, so the caller gets the choices at
				// once.
				finish();
			}
		});
		TextView CenterText = (TextView) ll.findViewById(R.id.TextCENTER);
		CenterText.setText("お薬カテゴリ");
		ll_1.addView(ll);
	}


}
