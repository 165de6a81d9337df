/*
 * Notifies the backup server on its own thread that a restore has finished, then closes the
 * progress dialog and shows a completion message. The constructor appends the session ID and the
 * parameters from dbBackup.getAddURLParam to the request URL. run posts to it through PostData,
 * which records the status code, a success flag and the response body in fields. The dialog step
 * goes through the given Handler and follows the POST whatever its outcome.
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

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class BackupFinishPost extends Thread {

    public static String message = "復元の終了中……";
    String url_str = "https://backup.example/medicinenote/1/download_completes";
    Context context = null;
    Handler mHandler = null;
    ProgressDialog mProgress;
    String session_id;
    int user_account_id;

    /**
     * Holds the response body on HTTP 200 and null on any other status; it stays unchanged if the
     * request throws an IOException.
     */
    String ret;
    boolean status;	//URLの通信がうまくいったかどうか
    int res_code;

    public BackupFinishPost(Context ctx, Handler h, ProgressDialog p, String session_id, int user_account_id) {
        this.context = ctx;
        this.mHandler = h;
        this.mProgress = p;
        this.session_id = session_id;
        this.user_account_id = user_account_id;
        // getAddURLParam gets "&" as its separator so that its parameters chain after sessid.
        this.url_str += "?sessid=" + session_id + dbBackup.getAddURLParam(ctx, "&");

        ret = "";
        status = false;
        res_code = 0;
    }

    //復元完了をPOSTで通知し、完了ダイアログを表示
    public void run() {

        Log.d("posttest","postします");

        PostData(url_str);

        // Dismissing the progress dialog and showing the alert are posted to the handler's thread,
        // since views cannot be touched from this worker thread. The alert appears whether or not
        // the POST succeeded.
        mHandler.post(new Runnable() {

            public void run() {
                mProgress.dismiss();

                new AlertDialog.Builder(context)
                        .setMessage("復元が完了しました。")
                        .setPositiveButton("OK", null)
                        .show();
            }
        });
    }

    private void PostData(String res_url) {
        //接続し、取得
        URI url = null;
        try {
            url = new URI(res_url);
            Log.d("posttest", "URLはOK");
        }
        catch (URISyntaxException e) {

            e.printStackTrace();
            ret = e.toString();
        }
        DefaultHttpClient httpClient = new DefaultHttpClient();

        try {
            Log.d("posttest", "POST開始");
            HttpPost post = new HttpPost(url);

            //ヘッダ情報の設定
            post.setHeader("Content-Type", "application/json");
            post.setHeader("Accept-Encoding", "application/json");
            post.setHeader("Accept-Language", "en-US");

            //レスポンスハンドラの作成
            ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
                @Override
                public String handleResponse(HttpResponse response) throws IOException {

                    Log.d("posttest", "レスポンスコード："+response.getStatusLine().getStatusCode());
                    // Runs inside execute, so res_code and status are set before execute returns.
                    // Only status 200 sets status to true and reads the body as UTF-8.
                    res_code = response.getStatusLine().getStatusCode();

                    switch(response.getStatusLine().getStatusCode()) {
                        case HttpStatus.SC_OK:
                            Log.d("posttest", "レスポンス取得に成功");
                            status = true;
                            return EntityUtils.toString(response.getEntity(), "UTF-8");
                        case HttpStatus.SC_NOT_FOUND:
                            Log.d("posttest", "データが存在しない");
                            return null;
                        default:
                            Log.d("posttest", "通信エラー");
                            return null;
                    }
                }
            };
            ret = httpClient.execute(post, responseHandler);
        } catch (IOException  e) {
            Log.d("posttest", "通信に失敗："+e.toString());
        }
        finally {

            // A new client is made for each call, and shutting down its connection manager here
            // frees its connections on success or failure.
            httpClient.getConnectionManager().shutdown();
        }
        Log.d("posttest", "***********************");
        Log.d("posttest", "結果："+ret);
        Log.d("posttest", "***********************");
    }
}
