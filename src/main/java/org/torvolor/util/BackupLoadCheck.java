/*
 * Restores dose-check records. A worker thread posts to the check_doses endpoint and turns each
 * JSON object in the reply into a dbBackup.saveBackupCheck call. Then, on mHandler's thread, it
 * dismisses its dialog and either reports an error or starts BackupFinishPost. The response
 * callback sets res_code and status, and the JSON loop may clear status. The posted Runnable reads
 * both, so that post comes last in run().
 */
package org.torvolor.util;

import Model.dbBackup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import jp.co.fenvelin.android.okusurinote.R;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupLoadCheck extends Thread {
    public static String message = "服用チェックをバックアップから復元中……";
	Context context;
	Handler mHandler;
	ProgressDialog mProgress;
	int user_account_id;
	String session_id;
	String url_str = "https://backup.example/medicinenote/1/check_doses";
	boolean status;
	int res_code;

	public BackupLoadCheck(Context context, Handler h, ProgressDialog p, String session_id, int user_account_id) {
		this.context = context;
		mHandler = h;
		mProgress = p;
		this.session_id = session_id;
		this.user_account_id = user_account_id;
		// Example: session "abc" gives ".../check_doses?sessid=abc" followed by whatever
		// getAddURLParam returns for "&". The id is concatenated as is, with no URL encoding.
		url_str = url_str + "?sessid=" + session_id;
		url_str = url_str + dbBackup.getAddURLParam(context, "&");
		status = false;
		res_code = 0;
	}

	@Override
	public void run() {
		Log.d("posttest", "getします");
		URI url_uri = null;
		// Unlike in BackupLoadCate, the response text is a local here. Only res_code and status
		// are shared with the callback and the posted Runnable.
		String ret = "";

		try {
			url_uri = new URI(url_str);
			ret = "";

			Log.d("posttest", "URLはOK");

		} catch (URISyntaxException e) {
			e.printStackTrace();
			ret = e.toString();
		}

		// Create a new HttpClient and Post Header
		DefaultHttpClient http_client = new DefaultHttpClient();
		try {
			// Execute HTTP Post Request

			Log.d("posttest", "GET開始");
			HttpPost http_post = new HttpPost(url_uri);
			ResponseHandler<String> rh = new ResponseHandler<String>() {

				@Override
				public String handleResponse(HttpResponse response)
						throws ClientProtocolException, IOException {
					Log.d("posttest", "レスポンスコード：" + response.getStatusLine().getStatusCode());
					// Recorded for every reply, so the Runnable can single out 403 and 404 even
					// though the switch returns null for both.
					res_code = response.getStatusLine().getStatusCode();
					switch (response.getStatusLine().getStatusCode()) {
					case HttpStatus.SC_OK:
						Log.d("posttest", "レスポンス取得に成功");
						status = true;
						return EntityUtils.toString(response.getEntity(),
								"UTF-8");

					case HttpStatus.SC_NOT_FOUND:
						Log.d("posttest", "データが存在しない");
						return null;

					default:
						Log.d("posttest", "通信エラー");
						return null;
					}
				}
			};

			// Yields the UTF-8 body on 200 and null on 404 or any other code. An IOException
			// leaves ret as "".
			ret = http_client.execute(http_post, rh);

		} catch (IOException e) {
			Log.d("posttest", "通信に失敗：" + e.toString());
		} finally {
			// When HttpClient instance is no longer needed,
			// shut down the connection manager to ensure
			// immediate deallocation of all system resources
			http_client.getConnectionManager().shutdown();
		}

		Log.d("posttest", "***********************");
		Log.d("posttest", "結果：" + ret);
		Log.d("posttest", "***********************");

		/* JSONのパース */
		JSONObject posted_data;
		try {
			// A 404 skips parsing, so it reaches the Runnable with no rows saved and status false.
			// It still continues the chain.
			if (res_code == HttpStatus.SC_OK){
				JSONArray posted_array;
				posted_array = new JSONArray(ret);
				/* 要素数分ループ */
				for (int i=0;i<posted_array.length();i++){
					posted_data = posted_array.getJSONObject(i);
					int backup_check_id = posted_data.getInt("id");
					// Each key must be present with a usable type. A missing or mismatched one
					// throws a JSONException and stops the loop at that record.
					long date = posted_data.getLong("date");
					boolean is_taken = posted_data.getBoolean("is_taken");
					boolean is_single_dose = posted_data.getBoolean("is_single_dose");
					int medicine = posted_data.getInt("medicine");
					int dosing_time = posted_data.getInt("dosing_time");

					/* DBに保存 */
					dbBackup db_backup = new dbBackup(context);
					db_backup.saveBackupCheck(context, user_account_id, backup_check_id,
							date, is_taken, is_single_dose, medicine, dosing_time);
					db_backup.close();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Clearing status turns a 200 with unreadable data into the transmission error below
			// instead of the next step.
			status = false;
		}

		// Trace: a 500 leaves status false and res_code 500, so the second branch shows the error.
		// An IOException leaves res_code 0, with the same result. A 200 with valid data goes on to
		// BackupFinishPost.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				mProgress.dismiss();

				// 403, a failed request (no response at all included) and a reply that cannot be
				// read end the chain here; 200 and 404 start BackupFinishPost.
				if (res_code == HttpStatus.SC_FORBIDDEN){
					new AlertDialog.Builder(context)
					.setIcon(R.drawable.error)
					.setMessage("このアカウントでは、今月分の無料での復元はすでに行われています。引き続き復元を行うには、プレミアムサービスに登録してください。")
					.setPositiveButton("OK", null)
					.show();
				} else if (!status && res_code != HttpStatus.SC_NOT_FOUND) {
					// 通信エラーや読めない応答の場合はアラートで通知して終了
					KaradanoteUtil.showTransmissionError(context);
				} else {
					/* 次の階層へ */
					// バックグラウンドでの処理開始
			        Handler nextHandler = new Handler();

			        // インジケータ表示
			        ProgressDialog nextDialog = new ProgressDialog(context);
			        // The new Handler is created on mHandler's thread, so the next step gets a
			        // Handler on the same looper as this one.
			        nextDialog.setMessage(BackupFinishPost.message);
			        nextDialog.show();

					BackupFinishPost t = new BackupFinishPost(context, nextHandler, nextDialog, session_id, user_account_id);
					t.start();
				}
			}

		});

	}

}
