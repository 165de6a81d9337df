/*
 * Shows the splash layout, performs one-time setup and database migrations, then hands off to the
 * main screen. onCreateLogic registers a notification channel and seeds an update-message setting.
 * It then runs a fixed sequence of steps, each guarded by its own boolean in the "data_config"
 * preferences: import of the legacy database, a one-off analytics upload of registered medicines,
 * a rebuild of the medicine table with a real quantity column, creation of the trash table, and a
 * rebuild that adds alarm columns. After about one second it starts an asynchronous request for
 * the Firebase installation id and opens TopActivity.
 */
package jp.co.fenvelin.android.okusurinote;

import Model.CreateProductHelper;
import Model.HelperTable;
import Model.MED_ID_CLASS;
import Model.TB_NAME_MEDICINE_CLASS;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;
import com.fenvelin.library.activity.PRAbstractSplashActivity;
import com.fenvelin.library.core.PRAnalytics;
import com.fenvelin.library.core.PRSystemDatabase;
import com.fenvelin.library.util.Util;

import java.util.ArrayList;

import lib.KNFirebaseUtil;

import org.torvolor.util.AlarmRefDAO;

public class SplashActivity extends PRAbstractSplashActivity {

	@Override
	public void onCreateLogic(Bundle savedInstanceState){
		setContentView(R.layout.splash_logo);
		//API26以降は通知チャンネルの作成が必要
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26, so older versions skip this. Creating a
		// channel whose id "channel" already exists on every launch does not add a second channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("channel", "***", NotificationManager.IMPORTANCE_DEFAULT);
			notificationManager.createNotificationChannel(channel);
		}

		PRSystemDatabase dao = PRSystemDatabase.getInstance();
		String updateMessageVersionCode = dao.selectSetting(1L);
		// An empty value for setting 1 is treated as the first launch: the row is seeded with
		// "UNTIL" and the update-message version code is initialised. The FIRST1 else branch below
		// then overwrites it with "DONE" on every later launch, so "UNTIL" is seen only during the
		// first launch.
		if(updateMessageVersionCode.equals("")){
			//アップデートダイアログの状態を保存します
			dao.insertSetting(1L, "UNTIL");
			Util.initUpdateMessageVersionCode();
		}

		SharedPreferences sharedPreferences = getSharedPreferences("data_config", Context.MODE_PRIVATE);

		//初回起動時のみ旧DBの移し替え
		if( !sharedPreferences.getBoolean("FIRST1", false) ){
			// FIRST1 is committed before ConversionSQL runs. If the import throws or the process
			// dies part-way, the import is not attempted again on the next launch.
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("FIRST1", true);
			editor.commit();
			ConversionSQL();//データベースの移し替え
		}else{
			PRSystemDatabase.getInstance().updateSetting(1L, "DONE");
		}

		//お薬登録履歴_ToAnalytics_お薬の詳細
		if( !sharedPreferences.getBoolean("SEND_MEDICINES", false) ){
			// Each registered medicine is sent both as an event and as a log entry, with the same
			// category and date text. SEND_MEDICINES is written only after the loop, so an
			// exception midway leaves it unset and the whole upload is repeated on the next
			// launch.
			for( TB_NAME_MEDICINE_CLASS medicineTB: new AlarmRefDAO(this).getMedicineTB() ){
				// Date parts are joined without zero padding, so month 3 and day 7 give "-3-7"
				// rather than "-03-07".
				String date_text = medicineTB.getYear()+"-"+medicineTB.getMonth()+"-"+medicineTB.getDay();
				PRAnalytics.getInstance().send( "お薬登録履歴", medicineTB.getMedicine(),date_text, 0L );
				PRAnalytics.getInstance().log( "お薬登録履歴", medicineTB.getMedicine(),date_text );
			}
			sharedPreferences.edit().putBoolean("SEND_MEDICINES", true).commit();
		}
		//お薬登録履歴_ToAnalytics_お薬の詳細


		//個数登録カラム変更：数値->小数点対応
		if( !sharedPreferences.getBoolean("QUANTITY_UPDATE", false) ){
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("QUANTITY_UPDATE", true);
			editor.commit();
			TransactionSQL();//データベースの移し替え
		}
		//個数登録カラム変更
		
		//ゴミ箱テーブルの新規作成
		if( !sharedPreferences.getBoolean("TRASH_CREATE", false) ){
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("TRASH_CREATE", true);
			editor.commit();
			TRASH_CREATE_SQL();
		}
		
		//薬テーブルへのアラーム関連カラムの追加
		if( !sharedPreferences.getBoolean("CHECKFLAG_UPDATE", false) ){
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("CHECKFLAG_UPDATE", true);
			editor.commit();
			System.out.println("start");
			CheckFlagUpdateSQL();//データベースの移し替え
		}

		// The Handler is created on the main thread, so the Runnable runs on the UI thread after
		// about 1000 ms, which keeps the splash visible for that long.
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run(){
				// getClientId only starts an asynchronous request, and nextProc runs straight
				// after it and finishes this activity. The listener may therefore fire after
				// finish, which is why it saves the id through the application context.
				getClientId();
				nextProc();
			}
		}, 1000);
	}

	/**
	 * All work happens in onCreateLogic; this hook and onPostExecuteLogic do nothing.
	 */
	@Override
	public void doInBackgroundLogic(){
	}

	@Override
	public void onPostExecuteLogic(){
	}

	private void getClientId(){
		// The installation id is requested only while no id is stored. Once it is saved, later
		// launches skip the request and do not send the user property again.
		if( KNFirebaseUtil.getCid( this ) == null ){
			FirebaseInstallations.getInstance().getId().addOnCompleteListener( new OnCompleteListener<String>() {
				@Override
				public void onComplete( Task<String> task ){
					// A failed request (e.g. offline) stores nothing, so the next launch asks again.
					if( !task.isSuccessful() ){
						return;
					}
					String id = task.getResult();
					KNFirebaseUtil.setCid( SplashActivity.this.getApplicationContext(), id );
					setAnalyticsUserProperty( id );
				}
			} );
		}
	}
	private void setAnalyticsUserProperty( String id ){
		PRAnalytics.getInstance().setUserProperty( this, id );
	}
	private void nextProc(){
		Intent intent = new Intent( this, TopActivity.class );
		intent.setAction( Intent.ACTION_VIEW );
		startActivity( intent );
		// Finishing here means pressing Back in TopActivity does not return to the splash screen.
		finish();
	}
	//旧DBの移し替え*****************************************************************************************
	private void ConversionSQL() {
	    /*カテゴリ名の取り込み*/
		int inner_medicine_id = 0;

		// Pairs a counter starting at 1 with each imported medicine name, in insertion order. The
		// check-mark import at the end uses it to turn a legacy medicine name into a new medicine
		// id, so the regist_medicine block must run before the check_medicine block.
		ArrayList<MED_ID_CLASS> med_id_class = new ArrayList<MED_ID_CLASS>();
		//****************************************************************************************
		//データベースのopen
		HelperTable helperTable = new HelperTable(this);
		// product_db is the legacy source, read with positional SELECT * queries, and table_db is
		// the destination. Each legacy table is imported in its own try block, so a missing or
		// failing table logs "ERROR1" and the remaining tables are still attempted.
		SQLiteDatabase table_db = helperTable.getWritableDatabase();
		CreateProductHelper createProductHelper = new CreateProductHelper(this);
		SQLiteDatabase product_db = createProductHelper.getWritableDatabase();
		SQLiteCursor cursor;
		String sql;
		try{
			sql = "SELECT * FROM cate_name;";
			cursor = (SQLiteCursor) product_db.rawQuery(sql, null);

			// The row count is read up front and the cursor advances exactly that many times. With
			// zero rows the loop body never runs.
			int row_count = cursor.getCount();
			cursor.moveToFirst();
			for(int i = 0; i < row_count; i++){
				String cate_name_text;
				cate_name_text = cursor.getString(1);
				//既定のカテゴリーにない場合に挿入します
				if(!( cate_name_text.equals("内科")
						||cate_name_text.equals("小児科")
						||cate_name_text.equals("皮膚科") ) ){
					ContentValues values = new ContentValues();
					//カテゴリー名を挿入
					values.put("name", cate_name_text);//カテゴリー名
					table_db.insert(HelperTable.tb_name_cate, null, values);

				}
				cursor.moveToNext();
			}
			cursor.close();
		} catch (SQLException e) {
			Log.e("ERROR1", e.toString());
		}

		/*通知時刻の取り込み*/
		try{
			sql = "SELECT * FROM set_time;";
			cursor = (SQLiteCursor) product_db.rawQuery(sql, null);

			int row_count = cursor.getCount();
			cursor.moveToFirst();
			for(int i = 0; i < row_count; i++){
				int time_h, time_m;
				int time_id = cursor.getInt(0);//時間のID
				time_h = cursor.getInt(1);
				time_m = cursor.getInt(2);

				ContentValues values = new ContentValues();
				//通知時刻を更新
				values.put("time_h", time_h);//時
				values.put("time_m", time_m);//分
				String table = HelperTable.tb_name_time;
				String whereClause = "_id = ?";
				// Legacy time ids are one lower than the new table's _id: old id 0 updates row 1
				// and old id 11 updates row 12. This only updates rows; a legacy id with no
				// matching new row changes nothing.
				String[] whereArgs = {""+(time_id+1) };
				table_db.update(table, values, whereClause, whereArgs);
				cursor.moveToNext();
			}
			cursor.close();
		} catch (SQLException e) {
			Log.e("ERROR1", e.toString());
		}

		/*ユーザー名の取り込み*/
		try{
			sql = "SELECT * FROM member_name;";
			cursor = (SQLiteCursor) product_db.rawQuery(sql, null);

			int row_count = cursor.getCount();
			cursor.moveToFirst();
			for(int i = 0; i < row_count; i++) {
				String member_name_text;
				member_name_text = cursor.getString(1);
				//既定のユーザー名でない場合に挿入します
				if(!( member_name_text.equals("じぶん") ) ){
					ContentValues values = new ContentValues();
					//ユーザー名を挿入
					values.put("name", member_name_text);//ユーザー名
					table_db.insert(HelperTable.tb_name_member, null, values);
				}
				cursor.moveToNext();
			}
			cursor.close();
		} catch (SQLException e) {
			Log.e("ERROR1", e.toString());
		}

		/*薬局名の取り込み*/
		try{
			sql = "SELECT * FROM pharmacy_name;";
			cursor = (SQLiteCursor) product_db.rawQuery(sql, null);

			int row_count = cursor.getCount();
			cursor.moveToFirst();
			for(int i = 0; i < row_count; i++) {
				int pharmacy_id;
				String pharmacy_name_text;

				pharmacy_id = cursor.getInt(0);
				pharmacy_name_text = cursor.getString(1);
				//空文字が挿入されていない場合には実行します
				if( !pharmacy_name_text.equals("") ){
					ContentValues values = new ContentValues();
					//薬局のコードを更新
					values.put("code", pharmacy_name_text);
					String table = HelperTable.tb_name_pharmacy;
					String whereClause = "_id = ?";
					String[] whereArgs = {""+pharmacy_id };
					table_db.update(table, values, whereClause, whereArgs);
				}
				cursor.moveToNext();
			}
			cursor.close();
		} catch (SQLException e) {
			Log.e("ERROR1", e.toString());
		}

		/*カレンダーのメモ書き取り込み*/
		try{
			sql = "SELECT * FROM calendar_memo;";
			cursor = (SQLiteCursor) product_db.rawQuery(sql, null);

			int row_count = cursor.getCount();
			cursor.moveToFirst();

			for(int i = 0; i < row_count; i++) {
				int year, month, day;
				String memo_text;
				// Columns are read by position, so the legacy layout is taken to be id, year,
				// month, day, memo text. Each legacy memo becomes a new row.
				year = cursor.getInt(1);
				month = cursor.getInt(2);
				day = cursor.getInt(3);
				memo_text = cursor.getString(4);

				ContentValues values = new ContentValues();
				//メモを挿入
				values.put("memo_date_y", year);//年
				values.put("memo_date_m", month);//月
				values.put("memo_date_d", day);//日
				values.put("memo_text", memo_text);//メモ
				table_db.insert(HelperTable.tb_name_memo, null, values);
				cursor.moveToNext();
			}
			cursor.close();
		} catch (SQLException e) {
			Log.e("ERROR1", e.toString());
		}

		/*登録薬の取り込み*/
		try{
			sql = "SELECT * FROM regist_medicine;";
			cursor = (SQLiteCursor) product_db.rawQuery(sql, null);

			int row_count = cursor.getCount();
			int day;
			cursor.moveToFirst();
			String member, medicine, unit;
			int year, month, period, interval;
			int quantity;
			String image;
			// check_times is declared outside the loop, so it must be reset after each insert or
			// one medicine's times would carry into the next.
			String check_times = "";
			String memo_text;
			
			for(int i = 0; i < row_count; i++) {
				//id, member, year, month, day, period, interval, medicine, image, quantity, unit, c1, c2, c3, c4, c5, c6, c7, c8, c9, c10, c11, c12
				member = cursor.getString(1);
				year = cursor.getInt(2);
				month = cursor.getInt(3);
				day = cursor.getInt(4);
				period = cursor.getInt(5);
				interval = cursor.getInt(6);
				medicine = cursor.getString(7);
				image = cursor.getString(8);
				quantity = cursor.getInt(9);
				unit = cursor.getString(10);
				
				//チェック
				int c1, c2, c3, c4, c5, c6, c7, c8, c9, c10, c11, c12;
				c1 = cursor.getInt(11);
				c2 = cursor.getInt(12);
				c3 = cursor.getInt(13);
				c4 = cursor.getInt(14);
				c5 = cursor.getInt(15);
				c6 = cursor.getInt(16);
				c7 = cursor.getInt(17);
				c8 = cursor.getInt(18);
				c9 = cursor.getInt(19);
				c10 = cursor.getInt(20);
				c11 = cursor.getInt(21);
				c12 = cursor.getInt(22);
				
				//メモ
				memo_text = cursor.getString(25);

				// Each of the twelve legacy flags that equals 1 appends its position and a comma.
				// For example, c1=1, c5=1 and c9=1 give "1,5,9,", and the trailing comma is kept.
				// Legacy columns 23 and 24 are not read; the memo comes from column 25.
				if(c1 == 1) check_times += "1,";
				if(c2 == 1) check_times += "2,";
				if(c3 == 1) check_times += "3,";
				if(c4 == 1) check_times += "4,";
				if(c5 == 1) check_times += "5,";
				if(c6 == 1) check_times += "6,";
				if(c7 == 1) check_times += "7,";
				if(c8 == 1) check_times += "8,";
				if(c9 == 1) check_times += "9,";
				if(c10 == 1) check_times += "10,";
				if(c11 == 1) check_times += "11,";
				if(c12 == 1) check_times += "12,";

				//配列の取り込み・確認
				med_id_class.add(new MED_ID_CLASS(++inner_medicine_id, medicine));

				// The counter stored with this name equals the new row's _id only when the
				// destination medicine table starts empty with ids from 1 and every insert
				// succeeds. The check-mark import depends on that pairing.
				ContentValues values = new ContentValues();
				//薬を挿入
				values.put("member", member);
				values.put("medicine", medicine);
				values.put("get_y", year);
				values.put("get_m", month);
				values.put("get_d", day);
				values.put("period", period);
				values.put("interval", interval);
				values.put("quantity", quantity);
				values.put("unit", unit);
				values.put("image", image);
				// Every imported medicine gets check_flag 1 and an empty cate. getTempContent
				// later turns check_flag 1 into alart_flag 1.
				values.put("check_flag", 1);
				values.put("check_times", check_times);
				values.put("cate", "");
				values.put("memo", memo_text);
				table_db.insert(HelperTable.tb_name_medicine, null, values);

				//変数のリセット
				check_times = "";
				cursor.moveToNext();
			}
			cursor.close();
		} catch (SQLException e) {
			Log.e("ERROR1", e.toString());
		}

		//********************************************************************************************
		/*チェックマークの取り込み*/
		try{
			sql = "SELECT * FROM check_medicine;";
			cursor = (SQLiteCursor) product_db.rawQuery(sql, null);

			int row_count = cursor.getCount();
			cursor.moveToFirst();

			for(int i = 0; i < row_count; i++){
				int year, month, day, time_id, inner_med_dbid, inner_time_dbid;
				String medicine;

				year = cursor.getInt(1);
				month = cursor.getInt(2);
				day = cursor.getInt(3);
				time_id = cursor.getInt(4);
				medicine = cursor.getString(6);

				//薬名から新しい薬IDを探します
				inner_med_dbid = -1;
				// The linear search takes the first medicine with a matching name, so checks for
				// two legacy medicines that share a name all attach to the earlier one. A name
				// that matches nothing keeps -1, and that check row is dropped below.
				for(int j = 0; j<med_id_class.size(); j++){
					if(med_id_class.get(j).getText1().equals(medicine)){
						inner_med_dbid = med_id_class.get(j).getId();
						break;
					}
				}

				//旧時間IDを新しい時間IDに変換します
				switch(time_id){
					case 1: inner_time_dbid = 1;break;
					case 5: inner_time_dbid = 2;break;
					case 9: inner_time_dbid = 3;break;
					case 11: inner_time_dbid = 4;break;
					case 0: inner_time_dbid = 5;break;
					case 4: inner_time_dbid = 6;break;
					case 8: inner_time_dbid = 7;break;
					case 2: inner_time_dbid = 8;break;
					case 6: inner_time_dbid = 9;break;
					case 10: inner_time_dbid = 10;break;
					case 3: inner_time_dbid = 11;break;
					case 7: inner_time_dbid = 12;break;
					default:inner_time_dbid = 0;
				}
				if(inner_med_dbid != -1){

					ContentValues values = new ContentValues();
					//チェックを挿入
					values.put("check_date_y", year);//日付
					values.put("check_date_m", month);//日付
					values.put("check_date_d", day);//日付
					values.put("med_dbid", inner_med_dbid);//薬ID
					values.put("time_dbid", inner_time_dbid);//時間ID
					values.put("check_flag", 1);
					// Imported checks carry no time of taking, so hour and minute are stored as 0.
					values.put("check_time_h", 0);
					values.put("check_time_m", 0);
					table_db.insert(HelperTable.tb_name_check, null, values);
				}
				cursor.moveToNext();
			}
			cursor.close();
		} catch (SQLException e) {
			Log.e("ERROR1", e.toString());
		}
		//********************************************************************************************


		product_db.close();
		table_db.close();
	}


	/*薬テーブルの「個数」カラムを小数対応にするためトランザクションを用いてテーブルの更新を行う*/
	private void TransactionSQL() {
		// SQLite cannot change a column's type in place, so the medicine table is copied to a
		// temporary table, dropped, recreated with quantity as real, and refilled. If any
		// statement throws, setTransactionSuccessful is skipped and endTransaction rolls back
		// every step, leaving the old table in place. The exception still propagates to
		// onCreateLogic.
		HelperTable helperTable = new HelperTable(this);
		SQLiteDatabase table_db = helperTable.getWritableDatabase();
		String sql;

		table_db.beginTransaction();
		try {
			// A temporary table belongs to this connection only and is discarded when table_db is
			// closed, so no DROP of the backup is needed.
			sql = "CREATE TEMPORARY TABLE backup_table"
					+"(_id integer primary key autoincrement not null, " // Define a primary key
					+ "member text not null, "
					+ "medicine text not null, "
					+ "get_y integer not null, " 
					+ "get_m integer not null, " 
					+ "get_d integer not null, " 
					+ "period integer not null, " 
					+ "interval integer not null, " 
					+ "quantity integer not null, " 
					+ "unit text not null, " 
					+ "image text, " 
					+ "check_flag integer not null, " 
					+ "check_times text, " 
					+ "cate text not null, " 
					+ "memo text not null " 
					+ ")";
			table_db.execSQL(sql);//テーブル作成
			
			// INSERT ... SELECT * matches columns by position, so the backup and both versions of
			// the medicine table must have the same 15 columns in the same order.
			sql = "INSERT INTO backup_table SELECT * FROM "+HelperTable.tb_name_medicine+";";//検索結果を追加
			table_db.execSQL(sql);
			
			sql = "DROP TABLE "+HelperTable.tb_name_medicine+";";//更新対象テーブルを削除
			table_db.execSQL(sql);

			sql = "CREATE TABLE "+HelperTable.tb_name_medicine
					+" (_id integer primary key autoincrement not null, " // Define a primary key
					+ "member text not null, "
					+ "medicine text not null, "
					+ "get_y integer not null, " 
					+ "get_m integer not null, " 
					+ "get_d integer not null, " 
					+ "period integer not null, " 
					+ "interval integer not null, " 
					+ "quantity real not null, " 
					+ "unit text not null, " 
					+ "image text, " 
					+ "check_flag integer not null, " 
					+ "check_times text, " 
					+ "cate text not null, " 
					+ "memo text not null " 
					+ ")";
			table_db.execSQL(sql);//テーブル作成

			sql = "INSERT INTO "+HelperTable.tb_name_medicine
					+" SELECT * FROM backup_table;";
			table_db.execSQL(sql);
						
			// コミットする
			table_db.setTransactionSuccessful();
		} finally {
			 // 終了処理
			table_db.endTransaction();
		}
		table_db.close();
	}//TransactionSQL
	
	
	/*ゴミ箱テーブルの作成*/
	private void TRASH_CREATE_SQL(){
		// The trash table holds only its own key and a med_id for each row. Only the TRASH_CREATE
		// flag in onCreateLogic keeps this statement from being run a second time.
		HelperTable helperTable = new HelperTable(this);
		SQLiteDatabase table_db = helperTable.getWritableDatabase();
		String sql;

		table_db.beginTransaction();
		try {
			System.out.println("TRASH");
				sql	= "create table "+HelperTable.tb_name_trash
						+" (_id "
						+" integer primary key autoincrement not null, "
						+"med_id "+ "integer not null )";
				table_db.execSQL(sql);
			System.out.println("CREATE");
			// コミットする
			table_db.setTransactionSuccessful();
		} finally {
			 // 終了処理
			table_db.endTransaction();
		}
		table_db.close();
	}
	
		/*薬テーブルに「選択アラーム」カラムの追加するためトランザクションを用いてテーブルの更新を行う*/
		private void CheckFlagUpdateSQL() {
			// This uses the same copy, drop and recreate pattern as TransactionSQL, but the new
			// table has five more columns, so INSERT ... SELECT * cannot copy rows back.
			// getTempContent copies them row by row on the same connection, which is the only one
			// that can see backup_table2, and inside the same transaction, so its inserts roll
			// back too if anything fails.
			HelperTable helperTable = new HelperTable(this);
			SQLiteDatabase table_db = helperTable.getWritableDatabase();
			System.out.println("a");
			table_db.beginTransaction();
			try {
				String sql = "CREATE TEMPORARY TABLE backup_table2"
						+"(_id integer primary key autoincrement not null, " // Define a primary key
						+ "member text not null, "
						+ "medicine text not null, "
						+ "get_y integer not null, " 
						+ "get_m integer not null, " 
						+ "get_d integer not null, " 
						+ "period integer not null, " 
						+ "interval integer not null, " 
						+ "quantity real not null, " 
						+ "unit text not null, " 
						+ "image text, " 
						+ "check_flag integer not null, " 
						+ "check_times text, " 
						+ "cate text not null, " 
						+ "memo text not null " 
						+ ")";
				table_db.execSQL(sql);//テーブル作成
				
				sql = "INSERT INTO backup_table2 SELECT * FROM "+HelperTable.tb_name_medicine+";";//検索結果を追加
				table_db.execSQL(sql);
				System.out.println("a");
				
				sql = "DROP TABLE "+HelperTable.tb_name_medicine+";";//更新対象テーブルを削除
				table_db.execSQL(sql);

				// alart_flag, manor_mode and seek_sound default to 0, and get_hour and get_minute
				// may be null. Rows inserted later without these columns therefore still satisfy
				// the schema.
				sql = "CREATE TABLE "+HelperTable.tb_name_medicine
						+" (_id integer primary key autoincrement not null, " // Define a primary key
						+ "member text not null, "
						+ "medicine text not null, "
						+ "get_y integer not null, " 
						+ "get_m integer not null, " 
						+ "get_d integer not null, " 
						+ "period integer not null, " 
						+ "interval integer not null, " 
						+ "quantity real not null, " 
						+ "unit text not null, " 
						+ "image text, " 
						+ "check_flag integer not null, " 
						+ "check_times text, " 
						+ "cate text not null, " 
						+ "memo text not null, " 
						+ "alart_flag integer DEFAULT 0, "
						+ "manor_mode integer DEFAULT 0, "
						+ "seek_sound integer DEFAULT 0, "
						+ "get_hour integer, " 
						+ "get_minute integer)" 
						;
				table_db.execSQL(sql);//テーブル作成
				System.out.println("create");
				// This must run after the new table exists and before setTransactionSuccessful, so
				// that the copied rows are committed together with the schema change.
				getTempContent(table_db);
				// コミットする
				table_db.setTransactionSuccessful();
			} finally {
				 // 終了処理
				table_db.endTransaction();
			}
			table_db.close();
		}//CheckFlagUpdateSQL
		
		//バックアップテーブルの内容を新しい薬テーブルに貼り付け
		private void getTempContent(SQLiteDatabase tmp_db){
			// Reads positions 0–14 of the backup and writes them under the new column names,
			// including _id. Each medicine keeps its id, so stored references such as med_dbid in
			// the check table still point at the same row.
			String sql = "SELECT * FROM backup_table2";
			System.out.println(sql);
			SQLiteCursor cursor = (SQLiteCursor) tmp_db.rawQuery(sql, null);
			// The loop stops when moveToFirst or moveToNext returns false, so an empty backup
			// inserts nothing.
			for( boolean hasNext = cursor.moveToFirst();hasNext;hasNext = cursor.moveToNext()){
				ContentValues values = new ContentValues();
				values.put( "_id", cursor.getInt(0) );
				values.put( "member", cursor.getString(1) );
				values.put( "medicine", cursor.getString(2) );
				values.put( "get_y", cursor.getInt(3) );
				values.put( "get_m", cursor.getInt(4) );
				values.put( "get_d", cursor.getInt(5) );
				values.put( "period", cursor.getInt(6) );
				values.put( "interval", cursor.getInt(7) );
				// getFloat keeps fractional quantities from the real column; 0.5 stays 0.5, where
				// getInt would give 0.
				values.put( "quantity", cursor.getFloat(8) );
				values.put( "unit", cursor.getString(9) );
				values.put( "image", cursor.getString(10) );
				values.put( "check_flag", cursor.getInt(11) );
				values.put( "check_times", cursor.getString(12) );
				values.put( "cate", cursor.getString(13) );
				values.put( "memo", cursor.getString(14) );
				//▼追加行
				//選択アラーム
				if(cursor.getInt(11)==1){
					values.put( "alart_flag", 1 );
				}else	{
					values.put( "alart_flag", 0 );
				}
				//サイレント
				values.put( "manor_mode", 0);
				// Migrated rows get seek_sound -1 explicitly, overriding the column default of 0.
				// get_hour and get_minute are not set, so they stay null.
				values.put( "seek_sound", -1 );
				tmp_db.insert(HelperTable.tb_name_medicine, null, values);
			}
		}
	//旧DBの移し替え*****************************************************************************************

}
