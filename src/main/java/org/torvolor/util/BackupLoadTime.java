/*
 * Fetches the saved dosing-time settings from the backup server on a worker thread and writes each
 * returned entry into the local backup store for user_account_id. run sends one request, keeps the
 * status code, the body and a success flag in fields, and parses the body as a JSON array only on
 * a 200 response. It then posts a Runnable to mHandler, which reads those fields to choose the
 * next step. On 403 it shows the free-restore notice, on any other failure except 404 it shows a
 * transmission error, and otherwise it continues with BackupLoadMedicine.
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
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupLoadTime extends Thread {
  /*
   * バックアップから服薬時間設定を読み込むクラス
   *  ・WebDBのサーバにあるデータを取得（Jsonでもらう）
   */

  Context context;
  /**
   * The closing Runnable, which dismisses mProgress and may open dialogs, runs on this handler's
   * looper thread rather than on the worker thread.
   */
  Handler mHandler;
  ProgressDialog mProgress;
  /**
   * Base endpoint only; the constructor adds the session id and the extra parameters, so the full
   * query exists only after construction.
   */
  String url_str = "https://backup.example/medicinenote/1/dosing_times";
  /**
   * Static so a progress dialog can show this text before the thread exists, the same way this
   * class reads BackupLoadMedicine.message further down.
   */
  public static String message = "服薬時間をバックアップから復元中……";
  String session_id;
  int user_account_id;
  /**
   * Holds the body on 200 and null on 404 or any other code. It holds the exception text if the
   * URL cannot be parsed, and keeps its previous value if execute throws.
   */
  String ret;
  /**
   * Becomes true only on a 200 response and drops back to false if that body is not a valid JSON
   * array.
   */
  boolean status;
  /**
   * Stays 0 when no response arrives; 0 is neither 403 nor 404, so the closing step reports it as
   * a transmission error.
   */
  int res_code;

  public BackupLoadTime(Context context, Handler handler, ProgressDialog dialog,
      String session_id, int user_account_id) {
    super();
    this.context = context;
    this.mHandler = handler;
    this.mProgress = dialog;
    this.session_id = session_id;
    this.user_account_id = user_account_id;
    // For example, session id abc gives the endpoint followed by ?sessid=abc, and then whatever
    // getAddURLParam returns when given "&" as the separator.
    this.url_str += "?sessid=" + session_id + dbBackup.getAddURLParam(context, "&");

    ret = "";
    status = false;
    res_code = 0;
  }

  @Override
  public void run() {
    Log.d("posttest", "getします");

    // GETするためのURIクラスのインスタンス（GETのパラメータも込みで作成）
    URI uri = null;
    try {
      uri = new URI(url_str);
      Log.d("posttest", "URLはOK");
    } catch (URISyntaxException e) {
      e.printStackTrace();
      this.ret = e.toString();
    }

    DefaultHttpClient client = new DefaultHttpClient();

    try {
      // ---POST処理 start ---
      Log.d("posttest", "GET開始");
      // Sends a POST with no body to the full URL; the handler's return value becomes ret.
      this.ret = client.execute(new HttpPost(uri), new ResponseHandler<String>() {
        public String handleResponse(HttpResponse response) throws IOException {
          Log.d("posttest", "レスポンスコード：" + response.getStatusLine().getStatusCode());

          // Recorded before the switch so the closing step can tell 403 from 404, even though both
          // return null here.
          res_code = response.getStatusLine().getStatusCode();

          switch (response.getStatusLine().getStatusCode()) {
            case HttpStatus.SC_OK:
              // HTTP/1.1 200 OK
              Log.d("posttest", "レスポンス取得に成功");
              status = true;
              // The UTF-8 decoded body is the JSON text that is parsed below.
              return EntityUtils.toString(response.getEntity(), HTTP.UTF_8);

            case HttpStatus.SC_NOT_FOUND:
              // HTTP/1.1 404 Not Found
              Log.d("posttest", "データが存在しない");
              return null;

            default:
              // Any other status code
              Log.d("posttest", "通信エラー");
              return null;
          }
        }
      });
      // ---POST処理 end ---
    } catch (IOException ex) {
      Log.d("posttest", "通信に失敗：" + ex.toString());
    } finally {
      // Releases the client's connections whether the request returned or threw.
      client.getConnectionManager().shutdown();
    }
    Log.d("posttest", "***********************");
    Log.d("posttest", "結果：" + ret);
    Log.d("posttest", "***********************");
    // 取得したjsonより、データベースに保存する
    if (res_code == HttpStatus.SC_OK) {
      try {
        // Expects a top-level array such as [{"id":3,"name":"morning","taken_time":"08:00"}]. An
        // element that lacks id, name or taken_time throws and ends the loop.
        JSONArray json = new JSONArray(ret);
        for (int i = 0; i < json.length(); ++i) {
          JSONObject object = json.getJSONObject(i);
          int backup_local_time_id = object.getInt("id");
          String backup_time_name = object.getString("name");
          String backup_time_str = object.getString("taken_time");

          // A new dbBackup is opened and closed for each entry; the server's id is stored as the
          // local time id for this user account.
          dbBackup db = new dbBackup(context);
          db.saveBackupTime(context, this.user_account_id, backup_local_time_id,
              backup_time_name, backup_time_str);
          db.close();

        }
      } catch (JSONException e) {
        e.printStackTrace();
        // Entries saved before the bad element stay stored, but clearing status makes the closing
        // step show a transmission error.
        status = false;
      }
    }

    mHandler.post(new Runnable() {
      public void run() {
        // データ復元が完了したらループ終了
        mProgress.dismiss();

        // 商品購入されていないユーザーで、すでに復元が行われている場合はアラートで通知して終了
        if (res_code == HttpStatus.SC_FORBIDDEN) {
          // The 403 branch ends the chain with no next step; OK only closes the alert.
          new AlertDialog.Builder(context)
              .setIcon(R.drawable.error)
              .setMessage(
                  "このアカウントでは、今月分の無料での復元はすでに行われています。引き続き復元を行うには、プレミアムサービスに登録してください。")
              .setPositiveButton("OK",
                  null)
              .show();
        } else if (!status && res_code != HttpStatus.SC_NOT_FOUND) {
          // 通信エラーや読めない応答の場合はアラートで通知して終了
          KaradanoteUtil.showTransmissionError(context);
        } else {
          // ＃次のループへ進む
          Handler nextHandler = new Handler();
          // A 404 also reaches this branch, so missing dosing-time data still moves on to
          // medicines. nextHandler is created on mHandler's thread, so the next step reports back
          // on that thread too.
          ProgressDialog nextDialog = new ProgressDialog(context);
          nextDialog.setMessage(BackupLoadMedicine.message);
          nextDialog.show();
          new BackupLoadMedicine(context, nextHandler, nextDialog, session_id, user_account_id)
              .start();
        }
      }
    });
  }

}
