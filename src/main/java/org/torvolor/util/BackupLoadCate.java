/*
 * Restores the user's medicine categories from the backup server. The work runs on a worker
 * thread, and each category in the reply is stored locally through dbBackup. Afterwards, on the
 * thread of the Handler it was given, it dismisses its dialog and either shows an error or starts
 * BackupLoadTime. The HTTP callback and the JSON loop write res_code, status and ret. The Runnable
 * posted to mHandler reads res_code and status, so the post is the last step of run(). The
 * ProgressDialog passed in is only dismissed here, and each next step is handed a dialog that is
 * already shown.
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

public class BackupLoadCate extends Thread {
    /**
     * Public so that whoever starts this thread can label its dialog, in the same way this class
     * uses BackupLoadTime.message.
     */
    public static String message = "お薬カテゴリをバックアップから復元中……";
	Context context;
	Handler mHandler;
	ProgressDialog mProgress;
	int user_account_id;
	String session_id;
	/**
	 * Base endpoint. The constructor appends the session id and the result of
	 * dbBackup.getAddURLParam to it once, so each instance targets one session.
	 */
	String url_str = "https://backup.example/medicinenote/1/medicine_categories";
	String ret;
	/**
	 * status becomes true only on a 200, and a JSONException sets it back to false. res_code stays
	 * 0 when no response arrived, for example after an IOException.
	 */
	boolean status;
	int res_code;

	public BackupLoadCate(Context context, Handler h, ProgressDialog p, String session_id, int user_account_id) {
		this.context = context;
		mHandler = h;
		mProgress = p;
		this.session_id = session_id;
		this.user_account_id = user_account_id;
		url_str = url_str + "?sessid=" + session_id;
		url_str = url_str + dbBackup.getAddURLParam(context, "&");
		ret = "";
		status = false;
		res_code = 0;
	}

	@Override
	public void run() {
		Log.d("posttest", "getします");
		URI url_uri = null;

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
					// Stored before the switch, so codes that the switch sends to default, such as
					// 403, can still be told apart in the posted Runnable.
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

			// execute hands the reply to rh and returns its value: the body text on 200 and null
			// on any other code. So ret is null for a 404.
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
			// Only a 200 is parsed. A body that is not a JSON array of objects, each with an int
			// id and a string name, throws a JSONException.
			if (res_code == HttpStatus.SC_OK){
				JSONArray posted_array;
				posted_array = new JSONArray(ret);
				/* 要素数分ループ */
				for (int i=0;i<posted_array.length();i++){
					posted_data = posted_array.getJSONObject(i);
					int backup_cate_id = posted_data.getInt("id");
					String name = posted_data.getString("name");
					/* DBに保存 */
					dbBackup db_backup = new dbBackup(context);
					db_backup.saveBackupCate(context, user_account_id, backup_cate_id, name);
					db_backup.close();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			status = false;
		}

		// Trace: 200 with "[]" leaves status true, nothing is saved and the chain goes on. A 404
		// leaves status false but still goes on. A 500 leaves status false and shows the
		// transmission error.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				mProgress.dismiss();

				// 403, a failed request (other codes, a bad URI or an IOException) and a reply that
				// cannot be read stop the restore chain; 200 and 404 start the next step.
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
			        // new Handler() binds to the looper of the thread this Runnable runs on.
			        nextDialog.setMessage(BackupLoadTime.message);
			        nextDialog.show();

					BackupLoadTime t = new BackupLoadTime(context, nextHandler, nextDialog, session_id, user_account_id);
					t.start();
				}
			}

		});

	}

}
