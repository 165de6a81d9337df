/*
 * Backs up every local medicine row to the web service on a background thread, moving a progress
 * bar as it goes, and on success starts BackupSaveCheck, so medicines are always sent before
 * checks. CheckLocalUniqueId turns the member, dosing times and categories into server IDs, and
 * skips a row when the member has no server ID. PostData posts the JSON from GetJson and saves the
 * returned IDs. When the server's image URL differs from the path that was sent, PostImage uploads
 * the file. The shared failed flag ends the loop and stops the check backup from starting.
 */
package org.torvolor.util;

import Model.HelperTable;
import Model.dbBackup;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/************************************************
 * 薬情報のバックアップを行うクラス
 ***********************************************/
public class BackupSaveMedicine extends Thread {
	//web URL
	String url_str = "https://backup.service.example/medicinenote/1/medicines";
	//status
	boolean status;
	//web方向の共通となるDBID
	int user_account_id;
	//セッションID
	String session_id;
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
	public static String message = "薬情報のバックアップ中……";
	
	
	public BackupSaveMedicine(Context context,Handler handler,ProgressDialog mProgress,String session_id,int user_account_id) {
		this.context = context;
		this.mHandler = handler;
		this.mProgress = mProgress;
		this.session_id = session_id;
		this.user_account_id = user_account_id;
		
		// The query string is built once, and every request appends "&method=..." to it, so the
		// "?" must come first here.
		this.url_str = this.url_str + "?sessid=" + session_id + dbBackup.getAddURLParam(context, "&");
		this.status = false;
		this.res_code = 0;
	}
	
	@Override
	public void run() {
		Log.d("posttest","postします");
		//DB接続
		SQLiteDatabase db = (new HelperTable(context)).getReadableDatabase();
		//該当データ取得
		Cursor cursor = db.rawQuery("SELECT * FROM " + HelperTable.tb_name_medicine + ";",null);
		// With zero rows the progress bar is left as it is, failed stays false, and the check
		// backup still starts.
		int row_count = cursor.getCount();
		if (row_count > 0) {
			//プログレス設定
			int count = 1;
			// Progress counts rows. With 3 rows, the iteration at index 2 sets primary progress to
			// 2 and secondary to 3, so the secondary bar marks the row being sent.
			mProgress.setMax(row_count);
			
			//項目設定
			cursor.moveToFirst();
			int nprog = 0;
			for (int i=0;i < row_count;i++) {
				mProgress.setProgress(nprog);
				nprog+=count;
				mProgress.setSecondaryProgress(nprog);
				
				int id = cursor.getInt(cursor.getColumnIndex("_id"));
				String medicine = cursor.getString(cursor.getColumnIndex("medicine"));
				int get_y = cursor.getInt(cursor.getColumnIndex("get_y"));
				int get_m = cursor.getInt(cursor.getColumnIndex("get_m"));
				int get_d = cursor.getInt(cursor.getColumnIndex("get_d"));
				Float quantity = cursor.getFloat(cursor.getColumnIndex("quantity"));
				String unit = cursor.getString(cursor.getColumnIndex("unit"));
				int period = cursor.getInt(cursor.getColumnIndex("period"));
				int interval = cursor.getInt(cursor.getColumnIndex("interval"));
				int check_flag = cursor.getInt(cursor.getColumnIndex("check_flag"));
				String memo = cursor.getString(cursor.getColumnIndex("memo"));
				String member = cursor.getString(cursor.getColumnIndex("member"));
				String check_times = cursor.getString(cursor.getColumnIndex("check_times"));
				String cate = cursor.getString(cursor.getColumnIndex("cate"));
				String image = cursor.getString(cursor.getColumnIndex("image"));
				
				Calendar mCalendar = Calendar.getInstance();
				mCalendar.set(get_y,get_m,get_d,0,0,0);
				//開始日は秒単位
				long start_date = mCalendar.getTimeInMillis()/1000L;
				
				//間隔をサーバ側の値に変換
				int interval_calc;
				// A stored 7 becomes 100, and every other value is shifted up by one, so 0 becomes
				// 1 and 3 becomes 4.
				if (interval == 7) {
					interval_calc = 100;
				} else {
					interval_calc = interval + 1;
				}
				
				//ローカルデータのユニーク確認
				CheckLocalUniqueId(id,medicine,start_date,quantity,unit,period,interval_calc,(check_flag == 0) ? false : true,memo,member,check_times,cate,image);
				//送信に失敗したら、残りは送らない
				if (failed) break;
				// This comes after the failed check, so a break leaves the cursor on the failing
				// row.
				cursor.moveToNext();
			}
		}
		cursor.close();
		db.close();
		
		//レコードのバックアップが完了したらchecksの送信
		mHandler.post(new Runnable(){
			// Runs on the thread of mHandler, after the cursor and database are closed.
			public void run() {
				mProgress.dismiss();
				//送信に失敗した場合はアラートで通知して終了
				if (failed) {
					KaradanoteUtil.showTransmissionError(context);
					return;
				}
			
				// The Handler is created on the thread running this Runnable, and BackupSaveCheck
				// later posts its result back to that thread.
				Handler nextHandler  = new Handler();
				ProgressDialog nextDialog = new ProgressDialog(context);
				nextDialog.setMessage(BackupSaveCheck.message);
				// The dialog is shown before the thread starts, because BackupSaveCheck dismisses
				// it when it finishes.
				nextDialog.show();

				// The same session and account are passed on, so checks go to the same backup as
				// the medicines.
				BackupSaveCheck mBackupSaveCheck  = new BackupSaveCheck(context,nextHandler,nextDialog,session_id,user_account_id);
				mBackupSaveCheck.start();
			}
        });		
	}
	
	/**
	 * Returns with no request and without setting failed when the member has no server ID, so such
	 * rows are skipped without any notice and the loop goes on.
	 */
	private void CheckLocalUniqueId(int id_local,String medicine,long start_date,Float dose,String dose_unit,
			int period,int interval,boolean use_alarm,String memo,String member_local,String dosing_times_local,String category_local,String raw_image_local_url) {
		dbBackup mdbBackup = new dbBackup(context);
		Cursor cursor_get = mdbBackup.CheckGlobalUniqueMedicineIDinDB(id_local,user_account_id);
		int count_medicine = cursor_get.getCount();
		
		//その他の情報を取得
		int person = mdbBackup.GetGlobalUserID(member_local);
		if (person == -1) {
			mdbBackup.close();
			cursor_get.close();
			return;
		}
		
		// These ID arrays are sent as they are and become JSON arrays in GetJson.
		int[] dosing_times = mdbBackup.GetGlobalTimesID(dosing_times_local);
		int[] category_global = mdbBackup.GetGlobalCatesID(category_local);
		
		//リクエスト振り分け
		if (count_medicine > 0) {
			cursor_get.moveToFirst();
			//ローカルに存在していれば「edit」
			PostData(this.url_str + "&method=edit",1,medicine,id_local,cursor_get.getInt(cursor_get.getColumnIndex("web_db_id")),start_date,dose,dose_unit,period,interval,use_alarm,memo,member_local,dosing_times_local,category_local,cursor_get.getString(cursor_get.getColumnIndex("image")),person,dosing_times,category_global);
		} else {
			//ローカルに存在していなければ「add」
			PostData(this.url_str + "&method=add",0,medicine,id_local,id_local,start_date,dose,dose_unit,period,interval,use_alarm,memo,member_local,dosing_times_local,category_local,raw_image_local_url,person,dosing_times,category_global);
		}
		
		//DB切断
		mdbBackup.close();
		cursor_get.close();
	}
	
	
	/**
	 * ret is local here, unlike in BackupSaveCheck. On a 200 reply each returned object is saved
	 * through saveGlobalMedicineID. When the returned raw_image_url differs from the image path
	 * that was sent, the file is uploaded with PostImage. Other codes but 404, and IOExceptions,
	 * mark the run as failed; bad JSON is only logged.
	 */
	private void PostData(String url,int method,String medicine,int id_local,int web_db_id,long start_date,Float dose,String dose_unit,
			int period,int interval,boolean use_alarm,String memo,String member_local,String dosing_times_local,String category_local,String raw_image_local_url,int person,int[] dosing_times,int[] category_global) {
		
		//前の行の応答を使わないように、状態コードを戻しておく
		res_code = 0;
		//送信処理
		String ret = "";
		// If parsing fails, ret keeps the exception text, and the result is decided only by
		// res_code.
		URI mUri = null;
        try {
			//URL設定
        	mUri = new URI(url);
        	Log.d("posttest", "URLはOK:" + mUri.getPath());
        } catch (URISyntaxException e) {
            e.printStackTrace();
            ret = e.toString();
        }

        //送信JSON
        Log.d("posttest", "データ1：" + raw_image_local_url);
        String json_data = GetJson(method,medicine,id_local,web_db_id,start_date,dose,dose_unit,period,interval,use_alarm,memo,member_local,dosing_times_local,category_local,raw_image_local_url,person,dosing_times,category_global);
        Log.d("posttest", "データ2：" + json_data);

        // Each call uses a fresh client, which is shut down in finally.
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
	   				 // The code is stored before the switch, so the check after the request sees
	   				 // 404 and other codes too.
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
	   				 return null;
	   			 }
	   		 });
        } catch (IOException e) {
        	Log.d("posttest", "通信に失敗：" + e.toString());
        } finally {
			mClient.getConnectionManager().shutdown();
		}

  		Log.d("posttest","***********************");
  		Log.d("posttest","結果1：" + ret);
  		Log.d("posttest","***********************");

  		
  		//正常終了
  		if (res_code == HttpStatus.SC_OK) {
  			try {
  		        // The reply must be a JSON array. A missing key ends the loop through the
  		        // JSONException catch without setting failed.
  		        JSONArray json = new JSONArray(ret);
  		        for (int i = 0; i < json.length(); i++) {
  		        	JSONObject obj = json.getJSONObject(i);
  		        	//戻りを更新
  		        	int id = obj.getInt("id");
  		        	int local_id = obj.getInt("local_id");
  		        	int dosing_interval = obj.getInt("dosing_interval");
  		        	String raw_image_url = "";
  		        	
  		        	// This searches the whole reply text, not just this object, and raw_image_url
  		        	// stays "" when the key does not appear anywhere.
  		        	if (ret.indexOf("raw_image_url") != -1) {
  		        		raw_image_url =  obj.getString("raw_image_url");
  		        	}
  		  
  		        	//ヒット
  		        	dbBackup mdbBackup = new dbBackup(context);
  		        	// The reply's id, local_id, image URL and interval are stored with the same
  		        	// 0/1 method code the request used.
  		        	mdbBackup.saveGlobalMedicineID(user_account_id,method,id,local_id,raw_image_url,dosing_interval);
  		        	mdbBackup.close();

  		        	//添付画像があり、返ってきたURLと一致しなければアップロード
	  		        if (!raw_image_local_url.equals(raw_image_url)) {
	  		        	// PostImage overwrites res_code, but this loop was entered after res_code
	  		        	// was checked, so later iterations are not affected.
	  		        	PostImage(id,raw_image_local_url,local_id);
	  		        }
  		        		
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
	private String GetJson(int method,String medicine,int id_local,int web_db_id,long start_date,Float dose,String dose_unit,
			int period,int interval,boolean use_alarm,String memo,String member_local,String dosing_times_local,String category_local,String raw_image_local_url,int person,int[] dosing_times,int[] category_global) {
		// JSONの構築
		JSONArray array = new JSONArray();
		// Builds an array with one object, and is_deleted is always false.
		try {
			JSONObject json = new JSONObject();
			json.put("local_id", id_local);
			json.put("name", medicine);
			json.put("start_date", start_date);
			json.put("dose", dose);
			json.put("dose_unit", dose_unit);
			json.put("dosing_duration",period);
			json.put("dosing_interval", interval);
			json.put("use_alarm", use_alarm);
			json.put("memo", memo);
			json.put("is_deleted", false);
		
			//飲む時間と区分
			JSONArray dosing_times_array = new JSONArray();
			// Values are copied in order, and empty arrays are sent as [].
			for ( int i = 0; i < dosing_times.length; i++ ) {
				dosing_times_array.put(dosing_times[i]); 
			} 
			
			JSONArray categories_array = new JSONArray();
			for ( int i = 0; i < category_global.length; i++ ) {
				categories_array.put(category_global[i]); 
			} 

			json.put("person", person);
			json.put("dosing_times", dosing_times_array);
			json.put("medicine_categories", categories_array);

			//編集時はIDと画像URLを付加
			if (method == 1) {
				json.put("id", web_db_id);
				//画像URLがあれば付加
				if (!raw_image_local_url.equals("")) {
					json.put("raw_image_url", raw_image_local_url);
				} 
			} 
			
			array.put(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return array.toString();
	}
	

	// 画像送信
	private void PostImage(int medicine_global_id, String raw_image_local_url,int medicine_local_id) {
		// Uploads the file as the raw body to an image URL keyed by the server medicine id, then
		// saves the returned fields.
		Log.d("PostImage", "" + medicine_global_id + "/" + raw_image_local_url + "/" +medicine_local_id);
		String url = "https://backup.service.example/medicinenote/1/image/" + medicine_global_id  + "?sessid=" + session_id + dbBackup.getAddURLParam(context, "&");

		File file = new File(raw_image_local_url);
		// A missing file returns quietly: no request is made and failed is not set.
		if (!file.exists()) {
			return;
		}
		
		Log.d("posttest", "postします");
		
		URI mUri = null;
		String ret = "";
        try {
			//URL設定
        	mUri = new URI(url);
        	Log.d("posttest", "post_url_image URLはOK:" + mUri.getPath());
        } catch (URISyntaxException e) {
            e.printStackTrace();
            ret = e.toString();
        }

        DefaultHttpClient mClient = new DefaultHttpClient();
        FileInputStream image_in = null;
        try {
			Log.d("posttest", "POST開始");

			HttpPost req = new HttpPost(mUri);

			image_in = new FileInputStream(file);
			InputStreamEntity reqEntity = new InputStreamEntity(
	    		image_in, 
	    		-1);
			reqEntity.setContentType("application/octet-stream");
			reqEntity.setChunked(true); // Send in multiple parts if needed
			  
			req.setEntity(reqEntity); 
			
            ret = mClient.execute(req, new ResponseHandler<String>() {
	   			 public String handleResponse(HttpResponse pRes) throws IOException {
	   				 Log.d("posttest","レスポンスコード：" + pRes.getStatusLine().getStatusCode());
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
	   				 return null;
	   			 }
	   		 });
        } catch (IOException e) {
        	Log.d("posttest", "通信に失敗：" + e.toString());
        } finally {
			// The client and the file stream are both released here, even when execute throws.
			mClient.getConnectionManager().shutdown();
			//画像ファイルを閉じる
			if (image_in != null) {
				try {
					image_in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

        //結果チェック
  		Log.d("posttest","***********************");
  		Log.d("posttest","結果2：" + ret);
  		Log.d("posttest","***********************");

  		
  		//正常終了
  		if (res_code == HttpStatus.SC_OK) {
  			try {
  		        // Unlike the medicine reply, this one is read as a single JSON object.
  		        JSONObject json = new JSONObject(ret);
  		        int id = json.getInt("id");
  		        String raw_image_url =  json.getString("raw_image_url");
  		        int dosing_interval = json.getInt("dosing_interval");
		  		
  		        //ヒット
  		        dbBackup mdbBackup = new dbBackup(context);
		  		// Saved with method code 1 because the medicine already exists on the server by
		  		// this point.
		  		mdbBackup.saveGlobalMedicineID(user_account_id,1,id,medicine_local_id,raw_image_url,dosing_interval);
		  		mdbBackup.close();
		  		
  			} catch (JSONException e) {
  		        e.printStackTrace();
  		    }
  		}
	}

	
}
