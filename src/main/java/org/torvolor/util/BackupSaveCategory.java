/*
 * Uploads the local medicine categories to the backup server and stores the server-side ids that
 * each reply returns. For every category row, run calls CheckLocalUniqueId, which picks add or
 * edit according to whether a web id is already mapped for that local id. PostData then sends the
 * single-element JSON array built by GetJson and writes a 200 reply back through
 * dbBackup.saveGlobalCategoryID. The shared flag failed stops the loop at the first row that gets
 * no reply, or a code other than 200 or 404. The final Runnable on mHandler's thread reads that
 * flag to choose between an error alert and BackupSaveTime.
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
 * Worker thread that uploads every local medicine category one request at a time and records the
 * server ids from each reply. It continues with BackupSaveTime unless a request failed; there is
 * no 403 branch.
 */
public class BackupSaveCategory extends Thread {

  /*
   * バックアップでお薬カテゴリ情報を保存するクラス
   */

  Context context;
  /**
   * The closing Runnable runs on this handler's thread, not on the worker thread.
   */
  Handler mHandler;
  ProgressDialog mProgress;
  /**
   * For each row, CheckLocalUniqueId appends &method=edit or &method=add after the session
   * parameters that the constructor adds.
   */
  String url_str = "https://backup.example/medicinenote/1/medicine_categories";
  public static String message = "お薬カテゴリのバックアップ中……";
  String session_id;
  int user_account_id;
  /**
   * Holds the last reply body; only a row whose own request returned 200 parses it.
   */
  String ret;
  boolean status;
  /**
   * Written by each response handler and reset at the start of every PostData call.
   */
  int res_code;
  // 送信に失敗した行があったかどうか
  boolean failed;

  public BackupSaveCategory(Context context, Handler handler, ProgressDialog dialog,
      String session_id, int user_account_id) {
    super();
    this.context = context;
    this.mHandler = handler;
    this.mProgress = dialog;
    this.session_id = session_id;
    this.user_account_id = user_account_id;

    // For example, session abc gives medicine_categories?sessid=abc, followed by getAddURLParam's
    // result for the "&" separator.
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

    // Every row of the category table is read, but only _id and name are used.
    Cursor c = db.rawQuery("SELECT * FROM " + HelperTable.tb_name_cate + ";", null);
    // With zero rows nothing is sent, failed stays false, and the hand-off starts BackupSaveTime
    // straight away.
    int cate_count = c.getCount();

    if (cate_count > 0) {
      c.moveToFirst();

      // The loop runs on the count and not on moveToNext's result. For example, 3 rows give three
      // uploads unless one of them sets failed.
      for (int i = 0; i < cate_count; i++) {
        int cate_id = c.getInt(c.getColumnIndex("_id"));
        String name = c.getString(c.getColumnIndex("name"));
        CheckLocalUniqueId(cate_id, name);
        // 送信に失敗したら、残りは送らない
        if (failed) break;
        c.moveToNext();
      }
    }
    // DBをクローズ
    c.close();
    // The cursor and the database are both closed before the result is handed to mHandler.
    db.close();
    // The next step is started from mHandler's thread after this dialog is dismissed, unless a
    // request failed (no response, or a code other than 200 and 404).
    mHandler.post(new Runnable() {
      public void run() {
        // # 次のループへ進む
        mProgress.dismiss();
        // 送信に失敗した場合はアラートで通知して終了
        if (failed) {
          // The chain stops here; BackupSaveTime is not started.
          KaradanoteUtil.showTransmissionError(context);
          return;
        }
        // Reached when every attempted row got 200 or 404, or when there were no rows at all.
        Handler nextHandler = new Handler();
        ProgressDialog nextDialog = new ProgressDialog(context);
        nextDialog.setMessage(BackupSaveTime.message);
        nextDialog.show();
        new BackupSaveTime(context, nextHandler, nextDialog, session_id, user_account_id).start();
      }
    });
  }

  /**
   * Decides add or edit for one local category. If dbBackup has a mapping row for this local id
   * and user, the server already holds the category, so mode 1 sends its stored web_db_id.
   * Otherwise mode 0 is used.
   */
  private void CheckLocalUniqueId(int local_category_id, String category_name) {
    // GlobalUniqueDBへアクセス
    String url;
    int web_category_id;
    int mode;
    dbBackup db = new dbBackup(context);
    Cursor c = db.CheckGlobalUniqueCategoryIDinDB(local_category_id, user_account_id);
    if (c.getCount() > 0) {
      // すでに存在するデータを更新
      url = url_str + "&method=edit";
      c.moveToFirst();
      web_category_id = c.getInt(c.getColumnIndex("web_db_id"));
      mode = 1;
    } else {
      // まだ存在しないデータを新規登録
      url = url_str + "&method=add";
      // Only a placeholder: in mode 0 GetJson does not write an id at all.
      web_category_id = local_category_id;
      mode = 0;
    }

    // Postする
    PostData(url, mode, category_name, local_category_id, web_category_id);

    db.close();
    c.close();

  }

  /**
   * Sends one category and handles its reply. The url_str parameter hides the field of the same
   * name, so the base URL is left unchanged for the next row. On 200 it saves each returned
   * element, on 404 it does nothing, and on any other code or no response it sets failed.
   */
  private void PostData(String url_str, final int mode, final String category_name,
      final int local_category_id,
      final int web_category_id) {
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
    String data = GetJson(mode, category_name, local_category_id, web_category_id);
    Log.d("posttest", "データ：" + data);
    DefaultHttpClient client = new DefaultHttpClient();

    try {
      // ---POST処理 start ---
      Log.d("posttest", "POST開始");
      HttpPost attachPost = new HttpPost(uri);
      // The JSON text is encoded as UTF-8 and labelled application/json by the header below.
      StringEntity requestEntity = new StringEntity(data, "UTF-8");
      attachPost.setEntity(requestEntity);
      attachPost.setHeader("Content-Type", "application/json");
      attachPost.setHeader("Accept-Encoding", "application/json");
      attachPost.setHeader("Accept-Language", "en-US");

      // ret and status are fields shared by every PostData call in this run, and they are
      // overwritten only when a response arrives; res_code starts each call at 0.
      this.ret = client.execute(attachPost, new ResponseHandler<String>() {
        public String handleResponse(HttpResponse response) throws IOException {
          Log.d("posttest", "レスポンスコード：" + response.getStatusLine().getStatusCode());

          // Set before the switch so the code can be checked below for 200, 404 or anything else.
          res_code = response.getStatusLine().getStatusCode();

          switch (response.getStatusLine().getStatusCode()) {
            case HttpStatus.SC_OK:
              // HTTP/1.1 200 OK
              Log.d("posttest", "レスポンス取得に成功");
              status = true;
              // The UTF-8 body is parsed below as the server's copy of the category.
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
      client.getConnectionManager().shutdown();
    }
    Log.d("posttest", "***********************");
    Log.d("posttest", "結果：" + ret);
    Log.d("posttest", "***********************");
    // 状態コードが２００なら、Global_IDをDBに登録
    if (res_code == HttpStatus.SC_OK) {
      JSONArray json;
      try {
        // Expects an array of objects with id, local_id, name, is_deleted and sort_order. For
        // example [{"id":40,"local_id":7,...}] maps server id 40 to local category 7.
        json = new JSONArray(ret);
        for (int i = 0; i < json.length(); ++i) {
          JSONObject object = json.getJSONObject(i);
          int backup_web_category_id = object.getInt("id");
          int backup_local_category_id = object.getInt("local_id");
          String backup_category_name = object.getString("name");
          boolean backup_is_deleted = object.getBoolean("is_deleted");
          int backup_sort_order = object.getInt("sort_order");

          dbBackup db = new dbBackup(context);
          // Passes this request's mode together with the server's values for each returned
          // element.
          db.saveGlobalCategoryID(user_account_id, mode, backup_category_name,
              backup_sort_order, backup_web_category_id, backup_local_category_id,
              backup_is_deleted);

          db.close();

        }
      } catch (JSONException e) {
        // A malformed 200 body is only logged; failed stays false, so the upload goes on with the
        // next row.
        e.printStackTrace();
      }
    } else if (res_code != HttpStatus.SC_NOT_FOUND) {
      // 通信エラー・通信失敗
      failed = true;
    }
  }

  /**
   * Builds a one-element array. For example, mode 1 with name "cold", local 7 and web 40 gives one
   * object holding local_id 7, name "cold", is_deleted false, sort_order 7 and id 40; mode 0
   * leaves out id.
   */
  private String GetJson(int mode, String category_name, int local_category_id,
      int web_category_id) {

    JSONArray json = new JSONArray();
    try {
      JSONObject object = new JSONObject();
      object.put("local_id", local_category_id); // ローカルの_id
      object.put("name", category_name);
      object.put("is_deleted", false);
      object.put("sort_order", local_category_id); // とりあえず_idをSortOrderに

      if (mode == 1) {
        object.put("id", web_category_id); // サーバのID
      }

      json.put(object);
    } catch (JSONException e) {
      // The object is added to the array only as the last step, so an exception here returns "[]".
      e.printStackTrace();
    }
    return json.toString();
  }
}
