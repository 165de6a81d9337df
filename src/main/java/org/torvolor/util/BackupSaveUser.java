/*
 * Backs up family members through a chain of worker threads. run walks the member table. For each
 * row, CheckLocalUniqueId looks in dbBackup for an earlier server id to choose add or edit,
 * PostData posts the row and records the returned mapping with saveGlobalUserID, and GetJson
 * builds the body. The failed flag stops the loop at the first failed request. It is checked
 * afterwards on the handler's thread, which dismisses the dialog and either reports the error or
 * starts BackupSaveCategory. A 404 reply is passed over, with no mapping stored and the loop
 * continuing.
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
 * Worker thread that uploads every local person (family member) one request at a time and records
 * the server ids from each reply. It is the first backup step and continues with
 * BackupSaveCategory unless a request failed.
 */
public class BackupSaveUser extends Thread {

  /*
   * バックアップでかぞく（ユーザー）情報を保存するクラス
   */

  Context context;
  Handler mHandler;
  ProgressDialog mProgress;
  /**
   * Base endpoint. The constructor adds the session and getAddURLParam's text once, and each row
   * then appends its own &method= value.
   */
  String url_str = "https://backup.example/medicinenote/1/persons";
  /**
   * Static, so it can go into the dialog before this thread exists; run does the same with
   * BackupSaveCategory.message.
   */
  public static String message = "かぞくのバックアップ中……";
  String session_id;
  int user_account_id;
  /**
   * Last reply body: null for any non-200 reply, or the exception text when the URI could not be
   * built.
   */
  String ret;
  boolean status;
  /**
   * Set inside the response handler and reset to 0 before each request. 0 after a request means no
   * status arrived, which counts as a failure below.
   */
  int res_code;
  // 送信に失敗した行があったかどうか
  boolean failed;

  public BackupSaveUser(Context context, Handler handler, ProgressDialog dialog,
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

    // Members are read in the table's own order. With no rows, nothing is posted and the chain
    // still goes on to BackupSaveCategory.
    Cursor c = db.rawQuery("SELECT * FROM " + HelperTable.tb_name_member + ";", null);
    int user_count = c.getCount();

    if (user_count > 0) {
      c.moveToFirst();

      for (int i = 0; i < user_count; i++) {
        int user_id = c.getInt(c.getColumnIndex("_id"));
        String name = c.getString(c.getColumnIndex("name"));
        // Blocks until this member's request and mapping update are done, so failed is already
        // settled when it is checked below.
        CheckLocalUniqueId(user_id, name);
        // 送信に失敗したら、残りは送らない
        if (failed) break;
        c.moveToNext();
      }
    }
    // DBをクローズ
    c.close();
    db.close();
    // The dialog and the next thread must be handled on the handler's thread; the Runnable reads
    // failed only after the loop has ended.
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
        nextDialog.setMessage(BackupSaveCategory.message);
        nextDialog.show();
        // BackupSaveCategory continues with the same session and account.
        new BackupSaveCategory(context, nextHandler, nextDialog, session_id, user_account_id).start();
      }
    });
  }

  /**
   * Chooses edit (mode 1, with the saved web_db_id) when this local id already has a mapping for
   * the account, otherwise add (mode 0).
   */
  private void CheckLocalUniqueId(int local_user_id, String user_name) {
    // GlobalUniqueDBへアクセス
    String url;
    int web_user_id;
    int mode;
    dbBackup db = new dbBackup(context);
    // A mapping for this local id under this account means the member was sent before, so it is
    // sent as an edit that carries its server id.
    Cursor c = db.CheckGlobalUniqueUserIDinDB(local_user_id, user_account_id);
    if (c.getCount() > 0) {
      // すでに存在するデータを更新
      url = url_str + "&method=edit";
      c.moveToFirst();
      web_user_id = c.getInt(c.getColumnIndex("web_db_id"));
      mode = 1;
    } else {
      // まだ存在しないデータを新規登録
      url = url_str + "&method=add";
      // The local id only fills the parameter for add; GetJson does not send it as "id" when mode
      // is 0.
      web_user_id = local_user_id;
      mode = 0;
    }

    // Postする
    PostData(url, mode, user_name, local_user_id, web_user_id);

    db.close();
    c.close();

  }

  private void PostData(String url_str, final int mode, final String user_name,
      final int local_user_id,
      final int web_user_id) {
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
    String data = GetJson(mode, user_name, local_user_id, web_user_id);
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

      // The handler returns the body only for 200 and null for 404 or any other code. It stores
      // the status in res_code so the branch below can tell success, not found and error apart.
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
      // If no status arrived, res_code is still 0, and the check below sets failed.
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
        // Each element of the reply array gives a server id, local id, name, is_deleted and
        // sort_order, which saveGlobalUserID stores with the mode sent. A parse error is logged
        // only, and failed stays false.
        json = new JSONArray(ret);
        for (int i = 0; i < json.length(); ++i) {
          JSONObject object = json.getJSONObject(i);
          int backup_web_user_id = object.getInt("id");
          int backup_local_user_id = object.getInt("local_id");
          String backup_user_name = object.getString("name");
          boolean backup_is_deleted = object.getBoolean("is_deleted");
          int backup_sort_order = object.getInt("sort_order");

          dbBackup db = new dbBackup(context);
          db.saveGlobalUserID(user_account_id, mode, backup_user_name,
              backup_sort_order, backup_web_user_id, backup_local_user_id,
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
   * Builds a one-element array with local_id, name, is_deleted and sort_order (the local id);
   * mode 1 also adds the server id.
   */
  private String GetJson(int mode, String user_name, int local_user_id,
      int web_user_id) {

    JSONArray json = new JSONArray();
    try {
      JSONObject object = new JSONObject();
      object.put("local_id", local_user_id); // ローカルの_id
      object.put("name", user_name);
      object.put("is_deleted", false);
      object.put("sort_order", local_user_id); // とりあえず_idをSortOrderに

      // Edit names the server row by "id"; add omits it and learns the new id from the reply.
      if (mode == 1) {
        object.put("id", web_user_id); // サーバのID
      }

      json.put(object);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    // If building the object throws, it is never added, and "[]" is posted.
    return json.toString();
  }
}
