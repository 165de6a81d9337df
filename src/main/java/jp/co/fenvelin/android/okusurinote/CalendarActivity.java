/*
 * Shows the doses due on the date selected in the calendar view as a checklist, and lets the user
 * keep one memo per date. onCreate builds the top bar and then calls displayListView.
 * displayListView reads the check, time and medicine tables, stores the selected date in static
 * fields, and fills static time lists that it empties again once the adapter is built. Scheduled
 * medicines are matched to the date with CheckDrinking and to time slots with GetMedList, while
 * interval-7 medicines appear only where a check record exists for that date. Tapping a row opens
 * the registration screen, a RESULT_OK return rebuilds the list, and the memo dialog reads and
 * writes the memo table for the same static date.
 */
package jp.co.fenvelin.android.okusurinote;

import Model.DBTrashEntity;
import Model.HelperTable;
import Model.MedTrashDAO;
import Model.ModelCalendarCheck;

import adapter.AdapterCalendarCheck;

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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvelin.library.core.PRAnalytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

//=========================================================================
//
// クラス名	: カレンダーアクティビティ
//
//=========================================================================
public class CalendarActivity extends Activity {

    /**
     * Request code for the registration screen opened from a list row; onActivityResult rebuilds
     * the list only for this code.
     */
    private static final int intent_code1 = 1001;

    private int intent_monar = 0;
    private int intent_seek_vol = 0;

    // 選択された日付の保存
    public static int sel_y;
    /**
     * These static fields are shared by displayListView and the memo dialog. sel_m holds a
     * zero-based month, as java.util.Calendar does, so 0 is the first month.
     */
    public static int sel_m;
    public static int sel_d;

    /**
     * The four lists are parallel and indexed by time-table row in chronological order. They are
     * only appended to, so displayListView clears them after use; otherwise each redraw would
     * stack duplicates.
     */
    static List<String> time_db_list_s = new ArrayList<String>();		// データベースID（部分）
    /**
     * Integer copy of time_db_list_s. It is reassigned on each displayListView call rather than
     * cleared, so it keeps the last call's ids between calls.
     */
    static int[] time_db_list_i;
    static List<String> time_name_list_s = new ArrayList<String>();		// 時間（部分）
    static List<Integer> time_hour = new ArrayList<Integer>();			// 時（部分）
    static List<Integer> time_minute = new ArrayList<Integer>();		// 分（部分）

    private long next_alarm1;
    private long next_alarm2;

    private int db_id;

    // SQL文
    private static String sql;


    //------------------------------------
    // アクティビティ生成時に呼び出される
    //------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	setContentView(R.layout.lo_calendar);

		    PRAnalytics.getInstance().log("服用カレンダー", "服用カレンダー_表示", "");
    	// インクルードしたトップバーのレイアウトを作成する関数
    	IncludeTopBar();

    	// リストを表示
    	displayListView(this);
    }

    
    //---------------------------------------------------------------
    // 指定された日付の薬一覧とチェックボックスの配置用関数
    //  入力：Context
    //  出力：なし
    //---------------------------------------------------------------
    public static void displayListView(Context context) {
    	
    	// 日付、曜日周り
        sel_y = org.torvolor.view.calendar.CalendarView.getDateInfo().year;
        // The calendar view reports a one-based month. Subtracting 1 gives a month comparable with
        // Calendar.MONTH and with the stored check and memo rows; the memo callback adds the 1
        // back when calling the view.
        sel_m = org.torvolor.view.calendar.CalendarView.getDateInfo().month-1;
        sel_d = org.torvolor.view.calendar.CalendarView.getDateInfo().day;

        // リストの配列作成
        ArrayList<ModelCalendarCheck> check_data = new ArrayList<ModelCalendarCheck>();
        ArrayList<ModelCalendarCheck> check_data_sort = new ArrayList<ModelCalendarCheck>();
        
        // dbからデータを読み込み
        // DB（チェック）の読み込み
        SQLiteDatabase db = new HelperTable(context).getWritableDatabase();

        // c3 stays open past this block. It is rescanned for each medicine and time slot, then
        // again for interval-7 rows, and closed only after both passes.
        int check_num_db = 0;
        SQLiteCursor c3 = null;
        sql = "select * from " + HelperTable.tb_name_check + ";";
        try {
        	c3 = (SQLiteCursor)db.rawQuery(sql, null);
        	check_num_db = c3.getCount();}
        catch (SQLException e) {
        	Log.e("ERROR", e.toString());
        }
    	
        // 時間
        // DB読み込み
        sql = "select * from " + HelperTable.tb_name_time + " ORDER BY time_h ASC, time_m ASC;";
        try {
        	SQLiteCursor c = (SQLiteCursor)db.rawQuery(sql, null); 
        	int numrows = c.getCount();
        	
        	// データベースからの時間データを格納・数値型に変換
        	c.moveToFirst();
			for (int i = 0; i < numrows; i++) {
				String db_id = String.valueOf(c.getInt(0));
				String time_name = c.getString(1);
				int time_h = c.getInt(2);
				int time_m = c.getInt(3);
			    time_hour.add(time_h);
			    time_minute.add(time_m);
				time_db_list_s.add(db_id);
				// The slot label is the time name plus a zero-padded clock, e.g. name "X" with
				// hour 7 and minute 5 gives "X 07:05".
				time_name_list_s.add(time_name + " " + String.format("%1$02d", time_h) + ":" + String.format("%1$02d", time_m));
				c.moveToNext();
			}
			String[] array_s3 = time_db_list_s.toArray(new String[0]);
			time_db_list_i = new int[array_s3.length];
			// Converts the string ids so they can be compared with the ints parsed from each
			// medicine's m_list and with check-record time ids.
			for (int i = 0; i < array_s3.length; i++) {
				time_db_list_i[i] = Integer.parseInt(array_s3[i]);
			}
			c.close();} 
        catch (SQLException e) {
           	Log.e("ERROR", e.toString());
        }
        
        // お薬
        // データベース読み込み
        sql = "select * from " + HelperTable.tb_name_medicine + " WHERE check_flag='1';";
        try {
        	SQLiteCursor c2 = (SQLiteCursor)db.rawQuery(sql, null);
        	int numrows = c2.getCount();

        	// 空のお薬リストを表示しない
        	if (numrows > 0) {
	        	// リストを表示
	        	LinearLayout layout_list = (LinearLayout)((Activity)context).findViewById(R.id.layout_list);
	        	layout_list.setVisibility(View.VISIBLE);
	        	LinearLayout layout_button = (LinearLayout)((Activity)context).findViewById(R.id.layout_button);
	        	layout_button.setVisibility(View.GONE);
	        	c2.moveToFirst();
				for (int i = 0; i < numrows; i++) {
					int db_id = c2.getInt(0);
					String member = c2.getString(1);
					String medicine = c2.getString(2);
					int day_y = c2.getInt(3);
					int day_m = c2.getInt(4);
					int day_d = c2.getInt(5);
			        // Columns 18 and 19 are read out of order with the others. They are passed to
			        // isPast only as the fourth and fifth arguments.
			        int box_h = c2.getInt(18);
			        int box_m = c2.getInt(19);
					int repeate = c2.getInt(6);
					int interval = c2.getInt(7);
					float vol = c2.getFloat(8);
					String vol_unit = c2.getString(9);
					String m_list = c2.getString(12);

			        // 選択された日付がこのお薬の範囲内にあれば表示する
			        if (interval != 7) {
			        	if ( CheckDrinking(sel_y, sel_m, sel_d, day_y, day_m, day_d, repeate, interval) ) {
			        		
				        	// m_list must be non-empty before GetMedList runs, since GetMedList
				        	// strips a last character and an empty string has none to strip.
				        	if (m_list.equals("") != true ) {
					        	int[] m_list_array = GetMedList(m_list);
					        	
					        	// Every (time slot, listed time id) pair that matches yields one
					        	// candidate entry. A medicine listing two slots therefore gives
					        	// two rows.
					        	for (int j = 0; j < time_db_list_i.length; j++) {
					        		for (int k = 0; k < m_list_array.length; k++) {
					        			if (m_list_array[k] == time_db_list_i[j]) {
					        				
					        				// 時間を取得
					        				int h = time_hour.get(j);
					        				int m = time_minute.get(j);
					        				
					                	    // チェック項目から対象のものかどうか調べる
					                	    int flag = 0;
					                	    int check_id = -1;
					                	    // Linear scan of all check rows for each candidate,
					                	    // rewinding first. The first row matching date,
					                	    // medicine id and time id marks the entry checked and
					                	    // supplies check_id; otherwise flag stays 0 and
					                	    // check_id stays -1.
					                	    if (check_num_db > 0) {
					                	    	c3.moveToFirst();
					                	    	for (int l = 0; l < check_num_db; l++) {
					                	        	int c3_id = c3.getInt(0);
					                	        	int c3_year = c3.getInt(1);
					                	        	int c3_month = c3.getInt(2);
					                	        	int c3_day = c3.getInt(3);
					                	        	int c3_med_id = c3.getInt(4);
					                	        	int c3_time_id = c3.getInt(5);
					                	        	if (c3_year == sel_y &&
					                	        		c3_month == sel_m &&
					                	        		c3_day == sel_d &&
					                	        		c3_med_id == db_id &&
					                	        		c3_time_id == time_db_list_i[j]) {
					                	        		flag = 1;
					                	        		check_id = c3_id;
					                	        		break;
					                	        	}
					                	    	    c3.moveToNext();
					                	    	}
					                	    }

					        		        ModelCalendarCheck data;
					        				
					        				// 過去の時間帯でなければリストに追加する
					        		    	if (CheckActivity.isPast(day_y, day_m, day_d, box_h, box_m, sel_y, sel_m, sel_d, h, m) == false) {

						        				// Because vol is a float, concatenation prints a
						        				// decimal, e.g. vol 1 with unit "mg" gives "1.0mg".
						        				// The fifth argument is the slot's time id, which
						        				// the sort loop below matches through getSort().
						        				data = new ModelCalendarCheck(db_id, "【 " + member + " 】 " + medicine + " " + vol + vol_unit, time_name_list_s.get(j), flag == 1, time_db_list_i[j], check_id, h, m);
						        		    	check_data.add(data);
						        		    }
					        			}
					        		}
					        	}
				        	}
			        	}
			        }
			        c2.moveToNext();
				}
				c2.close();
        	}
        	// データがない場合はリストを表示しない
        	else {
	        	LinearLayout layout_list = (LinearLayout)((Activity)context).findViewById(R.id.layout_list);
	        	layout_list.setVisibility(View.GONE);
	        	LinearLayout layout_button = (LinearLayout)((Activity)context).findViewById(R.id.layout_button);
	        	layout_button.setVisibility(View.VISIBLE);
	        	c2.close();
        	}
        	
        	} 
        catch (SQLException e) {
        	Log.e("ERROR", e.toString());
        }
        
        ModelCalendarCheck data;
        
    	//　お薬一覧欄の表示
        data = new ModelCalendarCheck(-1, "", "お薬一覧", false, -1, -1, 0 , 0);
        check_data_sort.add( data );  

        // リストを表示・周期型の判定
        List<String> interval7_id_s = new ArrayList<String>();
        // Row order here matches interval7_id_s, so index j of that list is also cursor position
        // j, which moveToPosition uses below.
        sql = "select * from " + HelperTable.tb_name_medicine + " WHERE interval='7';";
        SQLiteCursor c2 = null;
        try {
        	// c2 is left open here because the check-record pass below reads medicine rows from it
        	// by position.
        	c2 = (SQLiteCursor)db.rawQuery(sql, null);
	    	int interval7_num = c2.getCount();
	    	c2.moveToFirst();
	        for (int i = 0; i < interval7_num; i++) {
	        	interval7_id_s.add( String.valueOf(c2.getInt(0)) );
	            c2.moveToNext();
	    	}
        }
        catch (SQLException e) {
        	Log.e("ERROR", e.toString());
        }
    		
    	// ゴミ箱のデータを取得
    	MedTrashDAO dao = new MedTrashDAO(db);
    	// The trash list is read before db.close, since the DAO is built on this same database,
    	// and it is handed to the adapter.
    	ArrayList<DBTrashEntity> trash = dao.getTrashAll();
	    
        db.close();
        
        if (check_num_db > 0) {
        	c3.moveToFirst();
        	for (int i = 0; i < check_num_db; i++) {
        		int c3_id = c3.getInt(0);
        		int c3_year = c3.getInt(1);
        		int c3_month = c3.getInt(2);
        		int c3_day = c3.getInt(3);
        		int c3_med_id = c3.getInt(4);
        		// For interval-7 rows the displayed time comes from the check record's columns 7
        		// and 8, not from the time table.
        		int h = c3.getInt(7);
        		int m = c3.getInt(8);
				for (int j = 0;  j < interval7_id_s.size(); j++) {
		        	if (c3_year == sel_y &&
		        		c3_month == sel_m &&
		        		c3_day == sel_d &&
		        		c3_med_id == Integer.parseInt(interval7_id_s.get(j)) ) {
		        		// Positions the cursor on the j-th interval-7 row, so the label uses that
		        		// medicine's name, volume and unit.
		        		c2.moveToPosition(j);
		    			int db_id = c2.getInt(0);
		    			String member = c2.getString(1);
		    			String medicine = c2.getString(2);
				        float vol = c2.getFloat(8);
				        String vol_unit = c2.getString(9);
		        		// These rows are always passed checked as true, 0 as the sort argument,
		        		// and the check record id. Their label is "頓服薬" plus the zero-padded time
		        		// from the check record.
		        		data = new ModelCalendarCheck(db_id, "【 " + member + " 】 " + medicine + " " + vol + vol_unit, "頓服薬 " + String.format("%1$02d", h) + ":" + String.format("%1$02d", m), true, 0, c3_id, h, m);
		        		check_data_sort.add( data );  
		        	}
				}
        	c3.moveToNext();
    		}
    	}
    	c3.close();
    	c2.close();
	    
        // Final order is the header, then interval-7 entries in check-table order, then scheduled
        // entries grouped by time slot in chronological order. Within one slot, entries keep their
        // check_data order.
        for (int i = 0; i < time_db_list_i.length; i++) {
        	for (int j = 0; j < check_data.size(); j++) {
        		if (time_db_list_i[i] == check_data.get(j).getSort()) {
        			check_data_sort.add( check_data.get(j) );  
        		}
        	}
        }
        
        final AdapterCalendarCheck adapter = new AdapterCalendarCheck(context, R.layout.line_calendar_check, check_data_sort, trash);
        // Cleared only after the adapter is built. The labels were already copied into the
        // entries, and the next call refills the lists from scratch.
        time_db_list_s.clear();     
        time_name_list_s.clear();
        time_hour.clear();
        time_minute.clear();
        ListView listView = (ListView)((Activity)context).findViewById(R.id.listView);
        listView.setAdapter(adapter);
        
        // The listener captures context and relaunches registration with the row's DB id. The
        // header row carries -1, so tapping it sends DB_ID -1.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
        	// リスト内のItemをクリックした場合
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id){
		    	
		    	// 選択したお薬のDB_ID
		    	ModelCalendarCheck item = (ModelCalendarCheck) parent.getItemAtPosition(position);
		    	int db_id = item.getDbid();            	
		    	
		    	Intent intent = new Intent(context, RegistMedicineActivity.class );
		    	intent.putExtra("DB_ID", db_id);
		    	intent.setAction(Intent.ACTION_VIEW);
		    	((Activity)context).startActivityForResult(intent, intent_code1);
		    }
        });
    }
    
    
    //---------------------------------------------------------------
    // Intent_Code1の画面から戻った時の処理
    //  入力：リクエストコード, 結果コード, Intent
    //  出力：なし
    //---------------------------------------------------------------
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		// A redraw needs RESULT_OK, the matching request code and a non-null result intent. Any
		// other return leaves the list as it was.
		if(resultCode == RESULT_OK) {
			switch (requestCode) {
            case intent_code1: {
    	        if (resultIntent != null) {
    	        	displayListView(this);
    	        }
            break;}
        }
	    }
	}
    
    
    //---------------------------------------------------------------
    // 服用開始日から間隔ごとに服用回数分の日付を調べ、指定日が服用日かどうかを返す
    //  入力：指定日の年月日, 服用開始日の年月日, 服用回数, 間隔
    //  出力：true=服用日・false=服用日ではない
    //---------------------------------------------------------------
    public static boolean CheckDrinking(int y, int m, int d, int y2, int m2, int d2, int repeate, int interval) {
    	// Dose days are interval+1 days apart, starting on the start date, for repeate doses. For
    	// example, start day 10 with interval 1 and repeate 3 gives days 10, 12 and 14, so day 12
    	// returns true and day 11 false.
    	int step = interval + 1;
    	Calendar gcal = Calendar.getInstance();
		// 初期の指定日を代入
        gcal.set(y2, m2, d2);
    	// With repeate 0 or less the loop never runs and the method returns false. Only year,
    	// month and date are compared, so the time of day left in gcal has no effect.
    	for (int j = 0; j < repeate; j++) {
        	int year = gcal.get(Calendar.YEAR);	
        	int month = gcal.get(Calendar.MONTH);	
        	int date = gcal.get(Calendar.DATE);	
    		if (year == y && 
    			month == m &&
    			date == d) {
    			return true;
    		}
            gcal.add(Calendar.DATE, step);
    	}
		return false;
    }
    
    
    //---------------------------------------------------------------
    // 末尾の1文字を除いたカンマ区切りの文字列を整数の配列にして返す
    //  入力：カンマ区切りのString
    //  出力：整数の配列
    //---------------------------------------------------------------
    public static int[] GetMedList(String m_list) {
        int m_list_array[];
        // Removes the last character, expected to be a trailing comma, before splitting. For
        // example "3,5,8," becomes "3,5,8" and then {3, 5, 8}. Any non-numeric part makes parseInt
        // throw NumberFormatException.
        String m_list_s = m_list.substring(0, m_list.length() - 1);
        String parts[] = m_list_s.split(",");
        m_list_array = new int[parts.length];
        for(int i = 0; i < parts.length; i++)
        	m_list_array[i] = Integer.parseInt(parts[i]);
        return m_list_array;
    }

    
    //---------------------------------------------------------------
    // お薬登録画面へ移動する
    //  入力：View
    //  出力：なし
    //---------------------------------------------------------------
    public void buttonMenuReg(View view) {
    	// Opens registration with no DB_ID extra and finishes this screen, unlike the row tap,
    	// which waits for a result.
    	Intent intent = new Intent(this, RegistMedicineActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		startActivity(intent);
		finish();
    }
    
    
    //---------------------------------------------------------------
    // このクラス用のトップバーを作る
    //  入力：なし
    //  出力：なし
    //---------------------------------------------------------------
    private void IncludeTopBar() {
    	
        // インクルードレイアウトを取得
        LinearLayout linearlayout_inc = (LinearLayout) findViewById(R.id.include_layout);

        // インフレータ
        LayoutInflater layoutinflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        // The bar is inflated without a parent and later added to the include layout.
        LinearLayout linearlayout_button = (LinearLayout) layoutinflater.inflate( R.layout.include_upbar_buttons, null );
        
        // 戻るボタン
        Button left = (Button)linearlayout_button.findViewById(R.id.ButtonLEFT);
        left.setText("戻る");
        left.setOnClickListener(new View.OnClickListener() {
             public void onClick(View v) {
            	 finish();
             }
        });
        
        // メモボタン
        Button right = (Button)linearlayout_button.findViewById(R.id.ButtonRIGHT);
        right.setText("メモ");
        right.setOnClickListener(new View.OnClickListener() {
             public void onClick(View v) {
                 // メモ用ダイアログを表示
   	        	 PRAnalytics.getInstance().log("服用カレンダー", "服用カレンダー_メモ", "");
                 // -1:新規登録　それ以外:上書き
                 db_id = -1;

                 // タイトルの設定
                 String title = String.format("%1$02d", sel_y) + "/" + String.format("%1$02d", (sel_m+1)) + "/" + String.format("%1$02d", sel_d) +" のメモ";
                 
                 String memo_txt = "";
                 
                 // The memo query uses the same zero-based sel_m that the insert below stores, so
                 // saved memos are found again.
                 SQLiteDatabase db_memo = new HelperTable(getApplicationContext()).getWritableDatabase();
                 // DB(メモ)の読み込み
                 String sql = "select * from " + HelperTable.tb_name_memo + " WHERE memo_date_y='" + sel_y + "' AND memo_date_m='" + sel_m + "' AND memo_date_d='" + sel_d + "';";
                 try {
                     SQLiteCursor c = (SQLiteCursor)db_memo.rawQuery(sql, null);
                     int memo_amount = c.getCount();
                     
                     // データがすでにあるか	
                     c.moveToFirst();
                     // Only the first matching row is used. Column 0 gives the id for later
                     // deletion, and column 4 gives the text shown in the editor.
                     if (memo_amount > 0 ) {
                    	 // 上書き用にIDを保持
                    	 db_id = c.getInt(0);
                         memo_txt = c.getString(4);
                     }
                     c.close();
                 }
                 catch (SQLException e) {
                	 Log.e("ERROR", e.toString());
                 }
                 db_memo.close();

                 // 入力エリアを作成
                 final EditText memo = new EditText(CalendarActivity.this);
                 
                 // ダフォルト値を入力
                 memo.setText(memo_txt);
                 
                 // ダイアログを表示
                 new AlertDialog.Builder(CalendarActivity.this)
				 .setTitle(title)
				 .setView(memo)
                 
                 // OKボタン押下時に実行
                 .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int whichButton) {
                          	String memo_s = memo.getText().toString();
                         
                          	// 空の値かつ上書き時は削除処理
                          	if (memo_s.equals("") && db_id != -1) {
                          		SQLiteDatabase db_memo = new HelperTable(getApplicationContext()).getWritableDatabase();
                                db_memo.delete(HelperTable.tb_name_memo, "_id = '" + db_id + "'", null);
                                db_memo.close();
                         	    Toast.makeText(getApplicationContext(), "メモを削除しました", Toast.LENGTH_LONG).show();
                          	}
                          	else {
                          		SQLiteDatabase db_memo = new HelperTable(getApplicationContext()).getWritableDatabase();
                          	    // The insert runs inside a transaction that is marked successful
                          	    // before it is ended, so the write is committed.
                          	    db_memo.beginTransaction();
                                StringBuilder stb = new StringBuilder();
                                // メモを登録または上書きする
                                stb.append("INSERT OR REPLACE INTO " + HelperTable.tb_name_memo + " VALUES (");
                                // IDを自動で加える
                                stb.append("NULL");
                                // その他情報を加える
                                stb.append(", ?");
                                stb.append(", ?");
                                stb.append(", ?");
                                stb.append(", ?)");
                                db_memo.execSQL(stb.toString(), new Object[] {
                                        String.valueOf(sel_y), String.valueOf(sel_m), String.valueOf(sel_d), memo_s });
                                // 取引の成功をセットする
                         	    db_memo.setTransactionSuccessful();
                            	// 取引の終了
                         	    db_memo.endTransaction();
                         	    db_memo.close();
                                // After either branch the calendar view is reselected with
                                // sel_m+1, the one-based month it expects, so its memo marker is
                                // redrawn.
                                Toast.makeText(getApplicationContext(), "メモを保存しました", Toast.LENGTH_LONG).show();
                          	}
                          	// カレンダーを再描画してメモのペンを反映する
                          	org.torvolor.view.calendar.CalendarView.selectCalendar(sel_y, sel_m + 1, sel_d);
                     }
                 })
                 // キャンセルボタン押下時に実行
                 .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {         
                     public void onClick(DialogInterface dialog, int whichButton) {
                         // 何もしない
                     }
                 })
                 .show();
             }
        });
        
        // 中央にテキストを入れる
        TextView center = (TextView)linearlayout_button.findViewById(R.id.TextCENTER);
        center.setText("カレンダー");
        
        // レイアウトに追加
        linearlayout_inc.addView(linearlayout_button); 
    }
    
	//---------------------------------------------------------------
	// ページトラッキングの設定
	//---------------------------------------------------------------
	public void onResume() {
	    super.onResume();
	    // Logs a page view each time the screen returns to the foreground, separate from the event
	    // logged once in onCreate.
	    PRAnalytics.getInstance().pageview("calendar");
	}

    //------------------------------------
    // アクティビティ破棄時に呼び出される
    //------------------------------------
	protected void onDestroy() {
   	 	super.onDestroy();
    }
    
}
