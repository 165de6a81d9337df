/*
 * Backs up dose times as one step of a chain of backup threads. run walks the time table on the
 * worker thread. For each row, CheckLocalUniqueId asks dbBackup whether to add or edit, PostData
 * sends the row and stores the ids from the reply, and GetJson builds the request body. PostData
 * sets the failed field, which stops the loop; it is read again on the handler's thread, where the
 * dialog is dismissed and either an error is shown or the next step starts. A 404 reply stores
 * nothing and does not count as a failure.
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

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Worker thread that uploads every local dosing time one request at a time and records the server
 * ids from each reply. The time goes as taken_time "HH:MM". It continues with BackupSaveMedicine
 * unless a request failed.
 */
public class BackupSaveTime extends Thread {

  /*
   * バックアップで服薬時間設定を保存するクラス
   */

  Context context;
  Handler mHandler;
  ProgressDialog mProgress;
  /**
   * Base endpoint. The constructor appends the session id and dbBackup.getAddURLParam's text, and
   * CheckLocalUniqueId adds &method=add or &method=edit for each row.
   */
  String url_str = "https://backup.example/medicinenote/1/dosing_times";
  /**
   * Static, so a caller can put it into a progress dialog before this thread is built, as run does
   * with BackupSaveMedicine.message.
   */
  public static String message = "服薬時間のバックアップ中……";
  String session_id;
  int user_account_id;
  /**
   * Holds the last reply body, null for a non-200 reply, or the text of a URI error. It is parsed
   * only after a 200.
   */
  String ret;
  boolean status;
  /**
   * Status of the latest request. PostData resets it to 0 first, so an earlier row's 200 is never
   * read as this row's. When no status arrives it stays 0, and that counts as a failure.
   */
  int res_code;
  // 送信に失敗した行があったかどうか
  boolean failed;

  public BackupSaveTime(Context context, Handler handler, ProgressDialog dialog,
      String session_id, int user_account_id) {
    super();
    this.context = context;
    this.mHandler = handler;
    this.mProgress = dialog;
    this.session_id = session_id;
    this.user_account_id = user_account_id;

    this.url_str += "?sessid=" + session_id + dbBackup.getAddURLParam(context, "&");

    ret = "";
    status = false;
    res_code = 0;

  }

  public void run() {
    Log.d("posttest", "postします");
    // DBをオープン
    HelperTable helper = new HelperTable(context);
    SQLiteDatabase db = helper.getReadableDatabase();

    // Rows come in the table's own order, since there is no ORDER BY. An empty table sends nothing
    // and still moves on to BackupSaveMedicine.
    Cursor c = db.rawQuery("SELECT * FROM " + HelperTable.tb_name_time + ";", null);
    int time_count = c.getCount();

    if (time_count > 0) {
      c.moveToFirst();

      for (int i = 0; i < time_count; i++) {
        int time_id = c.getInt(c.getColumnIndex("_id"));
        String name = c.getString(c.getColumnIndex("name"));
        int time_h = c.getInt(c.getColumnIndex("time_h"));
        int time_m = c.getInt(c.getColumnIndex("time_m"));
        // 時刻は「HH:MM」で送る
        String taken_time = String.format("%1$02d", time_h) + ":" + String.format("%1$02d", time_m);
        // Runs synchronously on this thread, so the requests go one after another. For example,
        // time_h 7 and time_m 5 arrive here as taken_time "07:05".
        CheckLocalUniqueId(time_id, name, taken_time);
        // 送信に失敗したら、残りは送らない
        if (failed) break;
        c.moveToNext();
      }
    }
    // DBをクローズ
    c.close();
    db.close();
    // The dialogs and the next thread are handled on the handler's thread, not on this worker.
    // failed is read there only after the loop has finished writing it.
    mHandler.post(new Runnable() {
      public void run() {
        // # 次のループへ進む
        mProgress.dismiss();
        // 送信に失敗した場合はアラートで通知して終了
        if (failed) {
          KaradanoteUtil.showTransmissionError(context);
          return;
        }
        Handler nextHandler = new Handler();
        ProgressDialog nextDialog = new ProgressDialog(context);
        nextDialog.setMessage(BackupSaveMedicine.message);
        nextDialog.show();
        // The next step gets the same session id and account id.
        new BackupSaveMedicine(context, nextHandler, nextDialog, session_id, user_account_id).start();
      }
    });
  }

  /**
   * Chooses edit (mode 1, with the saved web_db_id) when this local id already has a mapping for
   * the account, otherwise add (mode 0).
   */
  private void CheckLocalUniqueId(int local_time_id, String time_name, String taken_time) {
    // GlobalUniqueDBへアクセス
    String url;
    int web_time_id;
    int mode;
    dbBackup db = new dbBackup(context);
    // A mapping row for this local id and account means the server already holds this time, so it
    // is edited rather than added again.
    Cursor c = db.CheckGlobalUniqueTimeIDinDB(local_time_id, user_account_id);
    if (c.getCount() > 0) {
      // すでに存在するデータを更新
      url = url_str + "&method=edit";
      c.moveToFirst();
      web_time_id = c.getInt(c.getColumnIndex("web_db_id"));
      mode = 1;
    } else {
      // まだ存在しないデータを新規登録
      url = url_str + "&method=add";
      // For add, the local id only fills the parameter; GetJson leaves it out when mode is 0.
      web_time_id = local_time_id;
      mode = 0;
    }

    // Postする
    PostData(url, mode, time_name, taken_time, local_time_id, web_time_id);

    db.close();
    c.close();

  }

  private void PostData(String url_str, final int mode, final String time_name,
      final String taken_time, final int local_time_id,
      final int web_time_id) {
    // 前の行の応答を使わないように、状態コードを戻しておく
    res_code = 0;
    // GETするためのURIクラスのインスタンス（GETのパラメータも込みで作成）
    URI uri = null;
    try {
      uri = new URI(url_str);
      Log.d("posttest", "URLはOK");
    } catch (URISyntaxException e) {
      e.printStackTrace();
      this.ret = e.toString();
    }

    // 登録データからJsonデータを作成
    String data = GetJson(mode, time_name, taken_time, local_time_id, web_time_id);
    Log.d("posttest", "データ：" + data);
    DefaultHttpClient client = new DefaultHttpClient();

    try {
      // ---POST処理 start ---
      Log.d("posttest", "POST開始");
      HttpPost attachPost = new HttpPost(uri);
      StringEntity requestEntity = new StringEntity(data, "UTF-8");
      attachPost.setEntity(requestEntity);
      attachPost.setHeader("Content-Type", "application/json");
      attachPost.setHeader("Accept-Encoding", "application/json");
      attachPost.setHeader("Accept-Language", "en-US");

      // execute runs the handler and returns what it returns: the body on 200, null otherwise.
      // res_code is recorded inside the handler so the code below can tell 200, 404 and other
      // replies apart.
      this.ret = client.execute(attachPost, new ResponseHandler<String>() {
        public String handleResponse(HttpResponse response) throws IOException {
          Log.d("posttest", "レスポンスコード：" + response.getStatusLine().getStatusCode());

          res_code = response.getStatusLine().getStatusCode();

          switch (response.getStatusLine().getStatusCode()) {
            case HttpStatus.SC_OK:
              // HTTP/1.1 200 OK
              Log.d("posttest", "レスポンス取得に成功");
              status = true;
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
      // An IOException before any status arrives leaves res_code at 0, so the check below sets
      // failed.
      Log.d("posttest", "通信に失敗：" + ex.toString());
    } finally {
      client.getConnectionManager().shutdown();
    }
    Log.d("posttest", "***********************");
    Log.d("posttest", "結果：" + ret);
    Log.d("posttest", "***********************");
    // 状態コードが２００なら、Global_IDをDBに登録
    if (res_code == HttpStatus.SC_OK) {
      JSONArray json;
      try {
        // The reply is read as a JSON array. Each element's server id, local id, name, taken_time,
        // is_deleted and sort_order goes to saveGlobalTimeID together with the mode that was sent.
        // A body that fails to parse is only logged and does not set failed.
        json = new JSONArray(ret);
        for (int i = 0; i < json.length(); ++i) {
          JSONObject object = json.getJSONObject(i);
          int backup_web_time_id = object.getInt("id");
          int backup_local_time_id = object.getInt("local_id");
          String backup_time_name = object.getString("name");
          String backup_taken_time = object.getString("taken_time");
          boolean backup_is_deleted = object.getBoolean("is_deleted");
          int backup_sort_order = object.getInt("sort_order");

          dbBackup db = new dbBackup(context);
          db.saveGlobalTimeID(user_account_id, mode, backup_time_name, backup_taken_time,
              backup_sort_order, backup_web_time_id, backup_local_time_id,
              backup_is_deleted);

          db.close();

        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    } else if (res_code != HttpStatus.SC_NOT_FOUND) {
      // 通信エラー・通信失敗
      failed = true;
    }
  }

  /**
   * Builds a one-element array with local_id, name, taken_time, is_deleted and sort_order (the
   * local id); mode 1 also adds the server id.
   */
  private String GetJson(int mode, String time_name, String taken_time, int local_time_id,
      int web_time_id) {

    JSONArray json = new JSONArray();
    try {
      JSONObject object = new JSONObject();
      object.put("local_id", local_time_id); // ローカルの_id
      object.put("name", time_name);
      object.put("taken_time", taken_time);
      object.put("is_deleted", false);
      object.put("sort_order", local_time_id); // とりあえず_idをSortOrderに

      // Only edit sends the server id; for add the server's id comes back as "id" in the reply.
      if (mode == 1) {
        object.put("id", web_time_id); // サーバのID
      }

      json.put(object);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    // If a put throws, the object is never added, and "[]" is sent.
    return json.toString();
  }
}
