/*
 * Uploads every row of the local check table to the backup web service on a background thread and
 * reports the result on the UI thread. run reads each row, CheckLocalUniqueId turns its local
 * medicine and time IDs into server IDs and chooses "add" or "edit" by whether a server ID is
 * already stored for that row, and PostData sends the JSON built by GetJson and stores what the
 * server returns through dbBackup. The shared failed flag links them: once one row fails, the loop
 * stops and the callback shows a transmission error instead of the completion alert.
 */
package org.torvolor.util;

import Model.HelperTable;
import Model.dbBackup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*************************************************************
 * 服薬チェック情報のバックアップを行う時のスレッド
 ***********************************************************/
public class BackupSaveCheck extends Thread {
	//web URL
	String url_str = "https://backup.service.example/medicinenote/1/check_doses";
	//status
	boolean status;
	//web方向の共通となるDBID
	int user_account_id;
	//セッションID
	String session_id;
	//戻り値
	String ret;
	//レスポンスコード
	int res_code;
	//送信に失敗した行があったかどうか
	boolean failed;
	//コンテキスト
	Context context;
	
	//プログレス
	ProgressDialog mProgress;
	//ハンドラ
	Handler mHandler;
	
	//メッセージ
	public static String message = "服薬チェック情報のバックアップ中……";
	
	
	public BackupSaveCheck(Context context,Handler handler,ProgressDialog mProgress,String session_id,int user_account_id) {
		this.context = context;
		this.mHandler = handler;
		this.mProgress = mProgress;
		this.session_id = session_id;
		this.user_account_id = user_account_id;
		
		// The query string is built once here and each request appends "&method=...", so this URL
		// must already contain the "?" part.
		this.url_str = this.url_str + "?sessid=" + session_id + dbBackup.getAddURLParam(context, "&");
		this.ret = "";
		this.status = false;
		this.res_code = 0;
	}
	
	@Override
	public void run() {
		Log.d("posttest","postします");
		//DB接続
		SQLiteDatabase db = (new HelperTable(context)).getReadableDatabase();
		//該当データ取得
		Cursor cursor = db.rawQuery("SELECT * FROM " + HelperTable.tb_name_check + ";",null);
		// With zero rows the loop is skipped, failed stays false and the completion alert is still
		// shown.
		int row_count = cursor.getCount();
		if (row_count > 0) {
			//項目設定
			cursor.moveToFirst();
			// The cursor moves forward only at the end of an iteration, so a break leaves it on
			// the row that failed.
			for (int i=0;i < row_count;i++) {
				int id = cursor.getInt(cursor.getColumnIndex("_id"));
				int check_date_y = cursor.getInt(cursor.getColumnIndex("check_date_y"));
				int check_date_m = cursor.getInt(cursor.getColumnIndex("check_date_m"));
				int check_date_d = cursor.getInt(cursor.getColumnIndex("check_date_d"));
				int med_dbid = cursor.getInt(cursor.getColumnIndex("med_dbid"));
				int time_dbid = cursor.getInt(cursor.getColumnIndex("time_dbid"));
				int check_flag = cursor.getInt(cursor.getColumnIndex("check_flag"));
				int check_time_h = cursor.getInt(cursor.getColumnIndex("check_time_h"));
				int check_time_m = cursor.getInt(cursor.getColumnIndex("check_time_m"));
				
				Calendar mCalendar = Calendar.getInstance();
				// This gives midnight local time on the stored date. Milliseconds left over from
				// getInstance are dropped by the division below, so 1,700,000,000,456 ms becomes
				// 1,700,000,000 seconds.
				mCalendar.set(check_date_y,check_date_m,check_date_d,0,0,0);
				
				//ローカルデータのユニーク確認
				CheckLocalUniqueId(id,mCalendar.getTimeInMillis()/1000L,med_dbid,time_dbid,check_flag,check_time_h,check_time_m);				
				//送信に失敗したら、残りは送らない
				if (failed) break;
				cursor.moveToNext();
			}
		}
		// Both are closed before the UI callback is posted, so the Runnable uses only the fields.
		cursor.close();
		db.close();
		
		//メッセージ
		mHandler.post(new Runnable(){
			// Runs on the thread of the Handler passed to the constructor, and the progress dialog
			// is dismissed on both outcomes.
			public void run() {
				mProgress.dismiss();
				//送信に失敗した場合はアラートで通知して終了
				if (failed) {
					// Returning here skips the completion alert, so the user sees exactly one
					// message.
					KaradanoteUtil.showTransmissionError(context);
					return;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage("バックアップが完了しました。").setPositiveButton("OK",null).show();
			}
        });		
	}
	
	/**
	 * Checks for a server record for this local row under the account, then calls PostData once.
	 * For edit it passes method 1 and that record's web_db_id. For add it passes method 0 and the
	 * local id in the global-id slot, which GetJson does not send for add.
	 */
	private void CheckLocalUniqueId(int check_dbid_local,long check_date,int medicine_local,int time_local,int check_flag,int check_hour,int check_minute) {
		dbBackup mdbBackup = new dbBackup(context);
		Cursor cursor_get = mdbBackup.CheckGlobalUniqueCheckIDinDB(check_dbid_local,user_account_id);
		int count_check = cursor_get.getCount();	
		
		//その他の情報を取得
		int medicine_global_id = mdbBackup.GetGlobalMedicineID(medicine_local,0);
		// Only a value of exactly 7 from the lookup with argument 1 marks the dose as single.
		boolean is_single_dose = (mdbBackup.GetGlobalMedicineID(medicine_local,1) == 7);		
		int time_global_id = mdbBackup.GetGlobalTimeID(time_local);
		// The lookup's -1 is replaced, so the server is sent 0 instead of -1.
		if (time_global_id == -1) {
			time_global_id = 0; //時間指定なし
		}
		
		//リクエスト振り分け
		if (count_check > 0) {
			// Only the first matching server record is used, even if more than one row matches.
			cursor_get.moveToFirst();
			//ローカルに存在していれば「edit」
			PostData(this.url_str + "&method=edit",1,check_dbid_local,cursor_get.getInt(cursor_get.getColumnIndex("web_db_id")),check_date,is_single_dose,medicine_global_id,time_global_id,check_flag);
		} else {
			//ローカルに存在していなければ「add」
			PostData(this.url_str + "&method=add",0,check_dbid_local,check_dbid_local,check_date,is_single_dose,medicine_global_id,time_global_id,check_flag);
		}
		
		//DB切断
		mdbBackup.close();
		cursor_get.close();
	}
	
	
	/**
	 * Sends one single-object JSON array. Only a 200 reply is parsed, and each object in the
	 * returned array is written back through saveGlobalCheckID with the same method code. Other
	 * status codes but 404, and IOExceptions, mark the run as failed; malformed JSON is only
	 * logged. The row is not retried.
	 */
	private void PostData(String url,int method,int check_dbid_local,int check_dbid_global,long check_date,boolean is_single_dose,int medicine_global_id,int time_global_id,int check_flag) {
		
		//前の行の応答を使わないように、状態コードを戻しておく
		res_code = 0;
		//送信処理
		URI mUri = null;
        // If the URL cannot be parsed, ret holds the exception text, and only the status code
        // below decides the outcome.
        try {
			//URL設定
        	mUri = new URI(url);
        	Log.d("posttest", "URLはOK:" + mUri.getPath());
        } catch (URISyntaxException e) {
            e.printStackTrace();
            ret = e.toString();
        }

        //送信JSON
        String json_data = GetJson(method,check_dbid_local,check_dbid_global, check_date, is_single_dose, medicine_global_id, time_global_id, check_flag);
        Log.d("posttest", "データ：" + json_data);

        // Each request gets its own client, and the finally block shuts it down whether or not the
        // call throws.
        DefaultHttpClient mClient = new DefaultHttpClient();
        try {
			Log.d("posttest", "POST開始");
            HttpPost req = new HttpPost(mUri);
            req.setEntity(new StringEntity(json_data, "UTF-8"));
            req.setHeader("Content-Type", "application/json");
            req.setHeader("Accept-Encoding", "application/json");
            req.setHeader("Accept-Language", "en-US");
            ret = mClient.execute(req, new ResponseHandler<String>() {
	   			 public String handleResponse(HttpResponse pRes) throws IOException {
	   				 Log.d("posttest","レスポンスコード：" + pRes.getStatusLine().getStatusCode());
	   				 // The code is stored before the switch, so 404 and other codes are seen by
	   				 // the check after the request.
	   				 res_code = pRes.getStatusLine().getStatusCode();
	   					switch (pRes.getStatusLine().getStatusCode()) {
	   					    case HttpStatus.SC_OK:
	   					    	Log.d("posttest","レスポンス取得に成功");
	   					        status = true;
	   					        return EntityUtils.toString(pRes.getEntity(), "UTF-8");
	   					    case HttpStatus.SC_NOT_FOUND:
	   					    	Log.d("posttest","データが存在しない");
	   					        break;
	   					    default:
	   					    	Log.d("posttest","通信エラー");
	   					        break;
	   					}
	   				 // For 404 and any other non-200 code the handler returns null, so ret no
	   				 // longer holds an earlier reply.
	   				 return null;
	   			 }
	   		 });
        } catch (IOException e) {
        	// If no status arrives, res_code keeps the 0 it was reset to, and the check below
        	// counts that as a failure.
        	Log.d("posttest", "通信に失敗：" + e.toString());
        } finally {
			mClient.getConnectionManager().shutdown();
		}
  		
        //結果チェック
  		Log.d("posttest","***********************");
  		Log.d("posttest","結果：" + ret);
  		Log.d("posttest","***********************");
  		
  		//正常終了
  		if (res_code == HttpStatus.SC_OK) {
  			try {
  		        // The reply must be a JSON array, and a missing key in any object aborts the rest
  		        // of the loop through the JSONException catch.
  		        JSONArray json = new JSONArray(ret);
  		        for (int i = 0; i < json.length(); i++) {
  		        	JSONObject obj = json.getJSONObject(i);
  		        	//戻りを更新
  		        	int id = obj.getInt("id");
  		        	int local_id = obj.getInt("local_id");
  		        	long checked_at = obj.getLong("date");
  		        	boolean is_taken = obj.getBoolean("is_taken");
  		        	boolean ret_is_single_dose = obj.getBoolean("is_single_dose");
  		        	int medicine = obj.getInt("medicine");
  		        	int dosing_time = obj.getInt("dosing_time");
  		        	
  		        	//DB保存
  		        	dbBackup mdbBackup = new dbBackup(context);
  		        	// The same 0/1 method code the request used is passed on with the reply's
  		        	// values.
  		        	mdbBackup.saveGlobalCheckID(user_account_id,method,id,local_id,checked_at,is_taken,ret_is_single_dose,medicine,dosing_time);
  		        	mdbBackup.close();
  		        	
  		        }
  			} catch (JSONException e) {
  		        e.printStackTrace();
  		    }
  		} else if (res_code != HttpStatus.SC_NOT_FOUND) {
  			//通信エラー・通信失敗
  			failed = true;
  		}
	}


	// 送信JSON作成
	private String GetJson(int method,int dbid_local,int dbid_global,long date,boolean is_single_dose,int medicine_global_id,int time_global_id,int check_flag) {
		// JSONの構築
		JSONArray array = new JSONArray();
		// Builds an array holding a single object, the shape PostData sends.
		try {
			JSONObject json = new JSONObject();
			json.put("local_id", dbid_local);
			json.put("date", date);
			// Only a check_flag of exactly 1 is sent as taken, so 0 or 2 both give false.
			json.put("is_taken",check_flag == 1);
			json.put("is_single_dose",is_single_dose);
			json.put("medicine",medicine_global_id);
			json.put("dosing_time",time_global_id);
			
			// Only edit requests (method 1) carry the server id, so add requests are identified by
			// local_id alone.
			if (method == 1) {
				json.put("id", dbid_global);
			}
			
			array.put(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return array.toString();
	}
	

}
