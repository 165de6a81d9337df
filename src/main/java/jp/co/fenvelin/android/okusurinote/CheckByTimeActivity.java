/*
 * Shows the medication entries of one time slot on one day for checking off doses, and lets the
 * user step between slots and days. onCreate loads the time-slot table into mediTimeList, then
 * getData fills CheckList for the selected day through getCheckData. displayListView then shows
 * only the entries whose sort time equals currentTime. CheckList is sorted latest time first, so
 * TouchBack walks to higher indexes (earlier slots) and TouchNext to lower indexes (later slots).
 * Each falls back to getData for the previous or next day when the day runs out, and SetButtons
 * refreshes the header and button states from sel_* and currentPos.
 */
package jp.co.fenvelin.android.okusurinote;

import Model.HelperTable;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 服用チェック画面　時間別
 *
 */

public class CheckByTimeActivity extends Activity {

	// 変数
	private static final int intent_code1 = 1001;
	/**
	 * Request codes read in onActivityResult: intent_code1 for the medicine screen opened from a
	 * list row, intent_code2 for the as-needed screen opened from the top bar.
	 */
	private static final int intent_code2 = 1002;
	
	/**
	 * Query text rebuilt before every rawQuery; being static, it is shared by all instances.
	 */
	private static String sql;
	/**
	 * Today's date, with Calendar's zero-based month; SetButtons compares it with the selected
	 * day.
	 */
	private int now_y = 0;
	private int now_m = 0;
	private int now_d = 0;
	/**
	 * Selected day, zero-based month; getData moves it and getCheckData filters every entry by it.
	 */
	public static int sel_y;
	public static int sel_m;
	public static int sel_d;
	/**
	 * Sort time (hour*100+minute) of the shown slot; -1 means none is chosen yet, and
	 * displayListView then takes the entry at index 0.
	 */
	private int currentTime = -1;
	/**
	 * Index in CheckList of the first entry of the shown slot; both step methods search outward
	 * from here.
	 */
	private int currentPos = -1;
	/**
	 * Shared calendar for day arithmetic in getData and the weekday in SetButtons; each sets it
	 * before use.
	 */
	private Calendar calendar;
	/**
	 * Entries for the selected day, rebuilt by getCheckData and sorted so entries with equal sort
	 * times sit next to each other.
	 */
	private List<ModelCheck> CheckList = new ArrayList<ModelCheck>();
	
	//時間別
	private List<MediTime> mediTimeList;
	/**
	 * One row of the time-slot table: id, display name, hour and minute, read from columns 0 to 3.
	 */
	private class MediTime {
		int dbid;
		String time_name;
		int time_h;
		int time_m;
	}
	
	//服用チェック
	private class MediCheck {
		/**
		 * Holds one checkable medicine row while getCheckData reads it; the values are copied to
		 * locals and the object is not kept.
		 */
		int dbid;
		int get_y;
		int get_m;
		int get_d;
		int get_date;
		String member;
		String medicine;
		float quantity;
		String unit;
		String image;
		int period;
		int interval;
		int time_id;
		int time;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lo_check);
		
		//表示設定
		SharedPreferences prefs = getSharedPreferences("draw_config", Context.MODE_PRIVATE);
		// Mode 1, also the default when nothing is saved, means the date-based screen, so this
		// screen hands over to CheckActivity and closes.
		int chkdraw = prefs.getInt("CHECK_DRAW", 1);
		if(chkdraw == 1) {
			//服用チェック（日付別）
			Intent intent1 = new Intent(this, CheckActivity.class);
			intent1.setAction(Intent.ACTION_VIEW);
			startActivity(intent1);
			finish();
		}
		
		//トップバー
		IncludeTopBar();
		
		// 現在の日付を取得
		calendar = Calendar.getInstance();
		// Today and the selected day both start from the current date.
		now_y = calendar.get(Calendar.YEAR);
		now_m = calendar.get(Calendar.MONTH);
		now_d = calendar.get(Calendar.DAY_OF_MONTH);
		sel_y = calendar.get(Calendar.YEAR);
		sel_m = calendar.get(Calendar.MONTH);
		sel_d = calendar.get(Calendar.DAY_OF_MONTH);
		
		// 時間名取得
		mediTimeList = new ArrayList<MediTime>();
		// Slots are ordered by hour, then minute; getTime and getTimeName look them up here by id.
		HelperTable hlp = new HelperTable(this);
	    SQLiteDatabase db = hlp.getWritableDatabase();
	    sql = "select * from ";
	    sql += HelperTable.tb_name_time;
	    sql += " ORDER BY ";
	    sql += "time_h ASC, time_m ASC;";
		try{
			SQLiteCursor sc = (SQLiteCursor)db.rawQuery(sql,null);
			int cnt = sc.getCount();
			sc.moveToFirst();
			for (int i = 0; i < cnt; i++) {
				MediTime med = new MediTime();
				med.dbid = sc.getInt(0);
				med.time_name = sc.getString(1);
				med.time_h = sc.getInt(2);
				med.time_m = sc.getInt(3);
				mediTimeList.add(med);
				sc.moveToNext();
			}
			sc.close();
		} catch (SQLException e) {
			Log.e("ERROR", e.toString());
		}
		db.close();
		
      	//データ取得・表示
    	getData(0);
		// getData(0) adds zero days, so each of its seven rounds reloads today, and today stays
		// selected even when it is empty.
		displayListView();
		SetButtons();

	}
	
	//-------------------------------------------------------------
	//　DB取得　チェック
	//-------------------------------------------------------------
    
    private void getCheckData() {
    	// Cleared on each call so that a reload after a check is saved does not duplicate entries.
    	CheckList.clear();
		
    	HelperTable hlp = new HelperTable(this);
	    SQLiteDatabase db = hlp.getWritableDatabase();

	    // cnt becomes 0 when the check query fails, which skips both scans of sc1 below.
	    int cnt = -1;
	    SQLiteCursor sc1 = null;
	  	//-- check
		sql = "select * from ";
		sql += HelperTable.tb_name_check;
		sql += ";";
		try{
			sc1 = (SQLiteCursor)db.rawQuery(sql,null);
			cnt = sc1.getCount();
		} catch (SQLException e) {
			Log.e("ERROR", e.toString());
			cnt = 0;
		}
		
	    //チェック対象の薬
		sql = "";
		// Medicines marked for checking; interval 7 (as-needed) medicines are skipped here and
		// handled further down.
		sql += "select * from ";
		sql += HelperTable.tb_name_medicine;
		sql += " WHERE ";
		sql += "check_flag='1'";
		sql += ";";
	    try{
	      	SQLiteCursor sc = (SQLiteCursor)db.rawQuery(sql,null);
	    	int cnt1 = sc.getCount();
	    	if(cnt1 > 0) {
	    		sc.moveToFirst();
	        	for (int i = 0; i < cnt1; i++) {
	        		MediCheck med = new MediCheck();
	        		med.dbid = sc.getInt(0);
	        			int id = med.dbid;
	        		med.member = sc.getString(1);
	        			String member = med.member;
	        		med.medicine = sc.getString(2);
	        			String medicine = med.medicine;
	        		med.get_y = sc.getInt(3);
	        			int y = med.get_y;
	        		med.get_m = sc.getInt(4);
	        			int m = med.get_m;
	        		med.get_d = sc.getInt(5);
	        			int d = med.get_d;
	        		med.period = sc.getInt(6);
	        			int period = med.period;
	        		med.interval = sc.getInt(7);
	        			int interval = med.interval;
	        		med.quantity = sc.getFloat(8);
	        			float quantity = med.quantity;
	        		med.unit = sc.getString(9);
	        			String unit = med.unit;
	        		med.image = sc.getString(10);
	        			String image = med.image;
	        			// Column 12 holds the medicine's slot ids as one string, which
	        			// CalendarActivity.GetMedList parses into an int array.
	        			String check_times = sc.getString(12);
		        		if(interval != 7) {//頓服薬は除く
		        			// CheckDrinking decides, from the start date, period and interval,
		        			// whether the selected day is a dosing day.
		        			boolean flag = CalendarActivity.CheckDrinking(sel_y, sel_m, sel_d, y, m, d, period, interval);
		        			if(flag) {
		        				if(!check_times.equals("")) {
		        					int[] timeid = CalendarActivity.GetMedList(check_times);
		        					for (int j = 0; j < timeid.length; j++) {
		        						// Day key year*10000 + month*100 + day, using Calendar's
		        						// zero-based month; every entry built for this day gets
		        						// the same key.
		        						int sel_date1 = sel_y * 10000 + sel_m * 100 + sel_d;
		        						int timeid2 = timeid[j];
		        						// getTime gives hour*100+minute, so 7:30 becomes 730; an
		        						// id missing from mediTimeList gives -1, and that slot is
		        						// skipped.
		        						int time2 = getTime(timeid2);
		        						boolean get_flag = false;
		        						int check_id = -1;
		        						if(time2 != -1) {
		        						
		        							//-- check
		        							if(cnt > 0) {
		        								// A record counts as taken only when date, medicine
		        								// id and slot id all match. The first match supplies
		        								// check_id; otherwise check_id stays -1 and get_flag
		        								// stays false.
		        								sc1.moveToFirst();
		        								for (int i1 = 0; i1 < cnt; i1++) {
				        							int check_id2 = sc1.getInt(0);
				        							int check_y1 = sc1.getInt(1);
				        							int check_m1 = sc1.getInt(2);
				        							int check_d1 = sc1.getInt(3);
				        							int check_med_id = sc1.getInt(4);
				        							int check_timeid = sc1.getInt(5);
					        						if(check_y1 == sel_y && check_m1 == sel_m && check_d1 == sel_d && check_med_id == id && check_timeid == timeid2) {
			        									get_flag = true;
			        									check_id = check_id2;
			        									break;
					        						}
					        						sc1.moveToNext();
		        								}
		        							}
					        				
		        							String time_text = "";
		        							time_text += getTimeName(timeid2);
		        							// Splits 730 back into "07" and "30" for the label.
		        							String strh = String.format("%1$02d", time2 / 100);
		        							String strm = String.format("%1$02d", time2 % 100);
		        							time_text += " " + strh + ":" + strm;
		        							String med_text = "【 " + member + " 】 " + medicine + " " + quantity + unit;
			        						// Passes the check state, slot id, check id, hour,
			        						// minute, the day key and time2 as the sort time.
			        						ModelCheck c = new ModelCheck(id, image, med_text, time_text, get_flag, timeid2, check_id, time2 / 100, time2 % 100, sel_date1, time2);
			        						CheckList.add(c);
		        						}
		        					}
		        				}
		        			}
		        		}
		          	sc.moveToNext();
	        	}
	    	}
	      	sc.close();
	    } catch (SQLException e) {
	      	Log.e("ERROR", e.toString());
	    }
		//----------------------------------------------頓服薬 (interval=7)
		ArrayList<String> listidx = new ArrayList<String>();
	    sql = "";
	    sql += "select * from ";
	    sql += HelperTable.tb_name_medicine;
	    sql += " WHERE ";
	    sql += "interval='7'";
	    sql += ";";
	    SQLiteCursor c1 = null;
	    try{
	      	c1 = (SQLiteCursor)db.rawQuery(sql,null);
	    	int cnt1 = c1.getCount();
	    	c1.moveToFirst();
			for (int i = 0; i < cnt1; i++) {
				listidx.add(String.valueOf(c1.getInt(0)));
				c1.moveToNext();
	        }
	    } catch (SQLException e) {
	      	Log.e("ERROR", e.toString());
	    }
	    //-----
	    if(cnt > 0) {
			sc1.moveToFirst();
			for (int i = 0; i < cnt; i++) {
				int check_id = sc1.getInt(0);
				int check_y1 = sc1.getInt(1);
				int check_m1 = sc1.getInt(2);
				int check_d1 = sc1.getInt(3);
				int check_medicine_id = sc1.getInt(4);
				int check_h = sc1.getInt(7);
				int check_m = sc1.getInt(8);
				for (int j = 0; j < listidx.size(); j++) {
					if(check_y1 == sel_y && check_m1 == sel_m && check_d1 == sel_d) {
						int sel_date1 = sel_y * 10000 + sel_m * 100 + sel_d;
						int sel_time1 = (check_h * 100) + check_m;
						if(check_medicine_id == Integer.parseInt(listidx.get(j))) {
							// moveToPosition(j) works because listidx was filled from c1 in the
							// same row order.
							c1.moveToPosition(j);
							int id = c1.getInt(0);
							String member = c1.getString(1);
							String medicine = c1.getString(2);
							float quantity = c1.getFloat(8);
							String unit = c1.getString(9);
							String image = c1.getString(10);
							String med_text = "【 " + member + " 】 " + medicine + " " + quantity + unit;
							String time_text = "頓服薬 ";
							time_text += String.format("%1$02d", check_h);
							time_text += ":" + String.format("%1$02d", check_m);
							// Slot id 0 marks these entries; their sort time is
							// check_h*100+check_m, so 14:05 gives 1405.
							ModelCheck c = new ModelCheck(id, image, med_text, time_text, true, 0, check_id, check_h, check_m, sel_date1, sel_time1);
							CheckList.add(c);
						}
					}
				}
				sc1.moveToNext();
	        }
	    }
	    sc1.close();
		c1.close();
		//-----
	    db.close();
	    
	    //sort
	    if(CheckList.size() > 0) {
	        // Sorts ascending by day key, then descending by sort time, so the latest slot comes
	        // first: 800, 2100, 1200 become 2100, 1200, 800.
	        Collections.sort(CheckList, new Comparator<ModelCheck>() {
	            public int compare(ModelCheck lhs, ModelCheck rhs) {
	               int i1 = lhs.getSortDate() - rhs.getSortDate();
	               if(i1 == 0) i1 = rhs.getSortTime() - lhs.getSortTime();
	               return i1;
	            }
	         });
	    }
	    
    }
	
	
	//-------------------------------------------------------------
    // リストビューの設定・表示
	//-------------------------------------------------------------
    
    private void displayListView() {
    	
    	// With no entries for the day, the empty text replaces the list.
    	if(CheckList.size() > 0) {
        	// After getData or on first load, index 0 holds the latest slot because of the sort.
        	if(currentTime == -1) {
        		currentPos = 0;
        		currentTime = CheckList.get(currentPos).getSortTime();
        	}
        	// Only the entries of the shown slot go to the adapter.
        	ArrayList<ModelCheck> array1 = this.pickupCheckList(currentTime);
    	
	    	TextView empty_text = (TextView) findViewById(R.id.text1);
	    	empty_text.setVisibility(View.GONE);
	    	ListView lv = (ListView) findViewById(R.id.listView);
	    	lv.setVisibility(View.VISIBLE);
	    	
	        //adapter設定
	        AdapterCheck adapter = new AdapterCheck(this, R.layout.line_check, array1);
	        ListView listview = (ListView)findViewById(R.id.listView);
	        listview.setAdapter(adapter);
	        
	        // Tapping an entry opens the medicine registration screen with that medicine's id; its
	        // result returns through onActivityResult with intent_code1.
	        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        	@Override
	        	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
	        		ModelCheck item = (ModelCheck) parent.getItemAtPosition(position);
	        		int dbid = item.getDbid();
					Intent intent1 = new Intent(getApplicationContext(), RegistMedicineActivity.class);
					intent1.putExtra("DB_ID", dbid);
					intent1.setAction(Intent.ACTION_VIEW);
					startActivityForResult(intent1, intent_code1);
	        	}
	        });
    	}else{
        	TextView empty_text = (TextView) findViewById(R.id.text1);
        	empty_text.setVisibility(View.VISIBLE);
        	ListView lv = (ListView) findViewById(R.id.listView);
        	lv.setVisibility(View.GONE);
    	}

    }
    
    /**
     * Both codes reload and redraw only on RESULT_OK with a non-null intent. currentTime and
     * currentPos keep their values, so the same slot is shown again.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (resultCode == RESULT_OK) {
    		switch (requestCode) {
    		case intent_code1:
    			if(data != null) {
    				getCheckData();
    				displayListView();
    			}
    			break;
    		case intent_code2:
    			if(data != null) {
    				getCheckData();
    				displayListView();
    			}
    			break;
    		}
    	}
    }
    
    /**
     * Linear scan in which a later matching id overwrites an earlier one; the result is
     * hour*100+minute, or -1 when no slot has the id.
     */
    private int getTime(int dbid) {
    	int time = -1;
    	for (int i = 0; i < mediTimeList.size(); i++) {
    		MediTime m = mediTimeList.get(i);
    		if(m.dbid == dbid) {
    			time = m.time_h * 100 + m.time_m;
    		}
    	}
    	return time;
    }
    
    /**
     * Same scan as getTime, returning the slot name, or an empty string for an unknown id.
     */
    private String getTimeName(int dbid) {
    	String name = "";
    	for (int i = 0; i < mediTimeList.size(); i++) {
    		MediTime m = mediTimeList.get(i);
    		if(m.dbid == dbid) {
    			name = m.time_name;
    		}
    	}
    	return name;
    }
    
    /**
     * Collects every entry whose sort time equals time; after the sort these form one contiguous
     * run.
     */
    private ArrayList<ModelCheck> pickupCheckList(int time) {
    	ArrayList<ModelCheck> array1 = new ArrayList<ModelCheck>();
    	for (int i = 0; i < CheckList.size(); i++) {
    		ModelCheck m = CheckList.get(i);
    		int time2 = m.getSortTime();
    		if(time == time2) {
    			array1.add(m);
    		}
    	}
    	return array1;
    }
    
	//-------------------------------------------------------------
	//「戻る」ボタン
	//-------------------------------------------------------------
		
	public void buttonBack(View view) {
		this.TouchBack();
	}

	/**
	 * Steps to the next earlier slot, since the first higher index with a different sort time
	 * starts the next group. For times 2100, 1200, 1200, 800 with currentPos 0, it lands on pos 1
	 * with currentTime 1200. With no such index, getData(-1) loads the nearest earlier day with
	 * data and shows its latest slot.
	 */
	private void TouchBack() {

		int pos = -1;
		for (int i = currentPos + 1; i < CheckList.size(); i++) {
			ModelCheck m = CheckList.get(i);
			if(m.getSortTime() != currentTime) {
				pos = i;
				currentTime = m.getSortTime();
				break;
			}
		}
		if(pos < 0) {
			this.getData(-1);
		}else{
			currentPos = pos;
		}

		SetButtons();
	
		displayListView();
		
	}
	
	/**
	 * mode is the day step: -1 goes back, 1 goes forward and 0 reloads the same day. It tries up
	 * to seven days in that direction. On a hit it picks the slot nearest the day it came from:
	 * the earliest slot (getLastTimePos) when moving forward, the latest (index 0) when moving
	 * back.
	 */
	private void getData(int mode){
		
		currentPos = 0;
		currentTime = -1;
			
		//データのある日を最大7日分探す
		calendar.set(sel_y, sel_m, sel_d);
		int start_y = sel_y;
		int start_m = sel_m;
		int start_d = sel_d;
		for (int i = 0; i < 7; i++) {
			calendar.add(Calendar.DATE, mode);
			sel_y = calendar.get(Calendar.YEAR);
			sel_m = calendar.get(Calendar.MONTH);
			sel_d = calendar.get(Calendar.DAY_OF_MONTH);
			getCheckData();
			if(CheckList.size() > 0) {
				if(mode > 0) {
					currentPos = this.getLastTimePos();
				}else{
					currentPos = 0;
				}
				currentTime = CheckList.get(currentPos).getSortTime();
				// The day found stays selected, so the header and a reload show it.
				return;
			}
		}
		// With nothing found in seven days, the selection moves just one day from the start.
		// currentTime stays -1 and CheckList stays empty from the last day tried, so the empty
		// text shows and the next press searches on from here.
		calendar.set(start_y, start_m, start_d);
		calendar.add(Calendar.DATE, mode);
		sel_y = calendar.get(Calendar.YEAR);
		sel_m = calendar.get(Calendar.MONTH);
		sel_d = calendar.get(Calendar.DAY_OF_MONTH);
		
	}
	
	/**
	 * Returns the first index of the last run of equal sort times, which is the earliest slot. For
	 * 2100, 1200, 800, 800 it walks back from index 3, stops at index 1 and returns 2. It is
	 * called only with a non-empty list; an empty one would give -1.
	 */
	private int getLastTimePos() {
		int st = CheckList.size() - 1;
		int ed = CheckList.size() - 1;
		for (int i = ed; i >= 0; i--) {
			ModelCheck m1 = CheckList.get(i);
			ModelCheck m2 = CheckList.get(st);
			if(m1.getSortTime() == m2.getSortTime()) {
				st = i;
			}else{
				break;
			}
		}
		return st;
	}
	
	//-------------------------------------------------------------
	//「進む」ボタン
	//-------------------------------------------------------------
		
	public void buttonNext(View view) {

		this.TouchNext();

	}
	
	/**
	 * Steps to the next later slot by searching lower indexes. The first differing index found is
	 * the last entry of the later group, and the while loop below moves it to the group's first
	 * index. For 2100, 2100, 1200 with currentPos 2, it finds index 1 and ends at 0. With no later
	 * slot, getData(1) shows the earliest slot of the next day with data.
	 */
	private void TouchNext() {

		int pos = -1;
		for (int i = currentPos - 1; i >= 0; i--) {
			ModelCheck m = CheckList.get(i);
			if(m.getSortTime() != currentTime) {
				pos = i;
				currentTime = m.getSortTime();
				break;
			}
		}
		// Like TouchBack, land on the first index of the slot's group (the one nearest index 0).
		while(pos > 0 && CheckList.get(pos - 1).getSortTime() == currentTime) pos--;
		if(pos < 0) {
			this.getData(1);
		}else{
			currentPos = pos;
		}

		SetButtons();

		displayListView();

	}
	
	//-------------------------------------------------------------
	//ボタンのDisable制御
	//-------------------------------------------------------------
		
	private void SetButtons(){
		
		// Button02 is disabled when the selected day has no entries.
		Button b1 = (Button) findViewById(R.id.Button02);
		if(CheckList.size() == 0) {
			b1.setEnabled(false);
		}else{
			b1.setEnabled(true);
		}
		Button b2 = (Button) findViewById(R.id.Button03);
		// Index 0 of today is today's latest slot, so Button03 is disabled there.
		if(now_y == sel_y && now_m == sel_m && now_d == sel_d && currentPos == 0) {
			b2.setEnabled(false);
		}else{
			b2.setEnabled(true);
		}
		String wstr = "";
		calendar.set(sel_y, sel_m, sel_d);
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, matching the labels below.
		int week = calendar.get(Calendar.DAY_OF_WEEK);
		if(week == 1) wstr = "(日)";
		if(week == 2) wstr = "(月)";
		if(week == 3) wstr = "(火)";
		if(week == 4) wstr = "(水)";
		if(week == 5) wstr = "(木)";
		if(week == 6) wstr = "(金)";
		if(week == 7) wstr = "(土)";
		String newline = System.getProperty("line.separator");
		TextView tx = (TextView) findViewById(R.id.text_date);
		String slot_text = "";
		if(CheckList.size() > 0) {
			// The second header line is getText2 of the entry at currentPos, and it stays empty
			// when there are no entries.
			if(CheckList.size() > currentPos) {
				slot_text = CheckList.get(currentPos).getText2();
			}
		}
		// The month gets +1 because Calendar months are zero-based, so month index 2 and day 5
		// print as 03/05.
		String text1 = String.format("%1$02d", sel_m + 1) + "/" + String.format("%1$02d", sel_d) + wstr;
		tx.setText(text1 + newline + slot_text);
		
	}
	
	//トップバー設定
	private void IncludeTopBar() {
		// Builds the top bar into include_layout. The left button returns to TopActivity, the
		// right one opens TonpukuActivity for result intent_code2, and the settings icon opens the
		// display-mode dialog.
		LinearLayout ll = (LinearLayout) findViewById(R.id.include_layout);
		LinearLayout v = (LinearLayout)(LayoutInflater.from(getApplicationContext())).inflate(R.layout.include_upbar_check, null);
		Button b1 = (Button)v.findViewById(R.id.ButtonLEFT);
		b1.setText("戻る");
		b1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CheckByTimeActivity.this, TopActivity.class);
				startActivity(intent);
				finish();
			}
		});
		Button b3 = (Button)v.findViewById(R.id.ButtonRIGHT);
		b3.setText("頓服薬");
		b3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), TonpukuActivity.class);
				intent.setAction(Intent.ACTION_VIEW);
				startActivityForResult(intent, intent_code2);
			}
		});
		TextView t1 = (TextView)v.findViewById(R.id.TextCENTER);
		t1.setText("服用チェック");
		ImageView iv1 = (ImageView)v.findViewById(R.id.ButtonSETTING);
		iv1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v1) {
				String[] items = {"日付別", "時間別", "キャンセル"};
				new AlertDialog.Builder(CheckByTimeActivity.this)
				.setIcon(android.R.drawable.ic_menu_more)
				.setTitle("表示設定")
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
						case 0: //日付別
							//表示設定
							SharedPreferences prefs = getApplicationContext().getSharedPreferences("draw_config", Context.MODE_PRIVATE);
							SharedPreferences.Editor edit = prefs.edit();
							// Saving 1 makes onCreate of this screen hand over to CheckActivity
							// from now on.
							edit.putInt("CHECK_DRAW", 1);
							edit.commit();
							Intent intent1 = new Intent(getApplicationContext(), CheckActivity.class);
							intent1.setAction(Intent.ACTION_VIEW);
							startActivity(intent1);
							finish();
							break;
						// The time-based view is already showing, so nothing changes.
						case 1: //時間別
							
							break;
						case 2: //キャンセル
							
							break;
						}
					}
				})
				.show();
			}
		});
		ll.addView(v);
	}
	
	
	/**
	 * onResume and onDestroy only call the superclass; reloading happens in onActivityResult, not
	 * on resume.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
