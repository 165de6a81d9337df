/*
 * Restores the family member list from the backup server as one step in a chain of worker threads.
 * It follows the same request, parse and hand-off pattern as the dosing-time restore. run sends a
 * single request, saves each returned person through dbBackup only when the code is 200, and then
 * posts the result check to mHandler. The fields res_code, status and ret carry the outcome from
 * the worker thread to that posted Runnable, and all three are set before the post.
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

/**
 * Worker thread that downloads the family (person) list from the backup server and stores each
 * person under user_account_id. Afterwards it stops on 403 or on a failed request or reply, or
 * starts BackupLoadCate.
 */
public class BackupLoadUser extends Thread {

  /*
   * バックアップから、ユーザー情報を読み込むクラス
   */

  Context context;
  /**
   * Its looper thread runs the Runnable that dismisses mProgress and then shows an alert or starts
   * BackupLoadCate.
   */
  Handler mHandler;
  ProgressDialog mProgress;
  /**
   * The constructor extends this base address with the session id and the extra parameters.
   */
  String url_str = "https://backup.example/medicinenote/1/persons";
  /**
   * Static text for the dialog shown while this step runs, read without an instance in the same
   * way BackupLoadCate.message is read below.
   */
  public static String message = "かぞくをバックアップから復元中……";
  String session_id;
  int user_account_id;
  /**
   * Body of a 200 reply, or null for any other code. It keeps its previous value if the request
   * throws.
   */
  String ret;
  /**
   * True only after a 200 whose body also parses. False together with any code other than 404
   * leads to the transmission-error alert.
   */
  boolean status;
  /**
   * 0 means no response was received; the closing step treats it like any other non-404 failure.
   */
  int res_code;

  public BackupLoadUser(Context context, Handler handler, ProgressDialog dialog,
      String session_id, int user_account_id) {
    super();
    this.context = context;
    this.mHandler = handler;
    this.mProgress = dialog;
    this.session_id = session_id;
    this.user_account_id = user_account_id;
    // For example, session abc yields persons?sessid=abc, followed by the text getAddURLParam
    // returns for the "&" separator.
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
      // The request goes out as a POST with no entity, and the handler's return value is stored in
      // ret.
      this.ret = client.execute(new HttpPost(uri), new ResponseHandler<String>() {
        public String handleResponse(HttpResponse response) throws IOException {
          Log.d("posttest", "レスポンスコード：" + response.getStatusLine().getStatusCode());

          // Saved before the switch because 403 and 404 both return null and can be told apart
          // only by this code.
          res_code = response.getStatusLine().getStatusCode();
          switch (response.getStatusLine().getStatusCode()) {
            case HttpStatus.SC_OK:
              // HTTP/1.1 200 OK
              Log.d("posttest", "レスポンス取得に成功");
              status = true;
              // Decoded as UTF-8; the text is parsed below as an array of persons.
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
      // Connections are released on success and on IOException alike.
      client.getConnectionManager().shutdown();
    }
    Log.d("posttest", "***********************");
    Log.d("posttest", "結果：" + ret);
    Log.d("posttest", "***********************");
    // 取得したjsonより、データベースに保存する
    if (res_code == HttpStatus.SC_OK) {
      try {
        // Expects a top-level array such as [{"id":2,"name":"Hanako"}]. A missing id or name
        // throws and stops the loop at that element.
        JSONArray json = new JSONArray(ret);
        for (int i = 0; i < json.length(); ++i) {
          JSONObject object = json.getJSONObject(i);
          int backup_local_user_id = object.getInt("id");
          String backup_user_name = object.getString("name");

          // One dbBackup per person, closed right after saving. The server id becomes the local
          // user id under this account.
          dbBackup db = new dbBackup(context);
          db.saveBackupUser(context, this.user_account_id, backup_local_user_id, backup_user_name);
          db.close();

        }
      } catch (JSONException e) {
        e.printStackTrace();
        // Persons saved before the failing element remain stored, yet the closing step now reports
        // a transmission error.
        status = false;
      }
    }

    // Runs on mHandler's thread once the network and database work has finished.
    mHandler.post(new Runnable() {
      public void run() {

        // データ復元が完了したらループ終了
        mProgress.dismiss();

        // 商品購入されていないユーザーで、すでに復元が行われている場合はアラートで通知して終了
        if (res_code == HttpStatus.SC_FORBIDDEN) {
          // On 403 the chain stops here with a fixed notice; the OK button has no listener and
          // only closes the alert.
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
          // Both 200 and 404 arrive here, so an account with no saved persons still goes on to the
          // category restore. nextHandler is bound to the current looper.
          ProgressDialog nextDialog = new ProgressDialog(context);
          nextDialog.setMessage(BackupLoadCate.message);
          nextDialog.show();
          new BackupLoadCate(context, nextHandler, nextDialog, session_id, user_account_id).start();
        }
      }
    });
  }
}
