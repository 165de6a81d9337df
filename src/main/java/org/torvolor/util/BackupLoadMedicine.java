/*
 * Restores medicines. A worker thread fetches the medicine list, downloads the image that each
 * entry references, and stores each medicine with its local image path through
 * dbBackup.saveBackupMedicine. Then, on mHandler's thread, it dismisses its dialog and either
 * reports an error or starts BackupLoadCheck. Images are fetched inside the JSON loop, one request
 * per medicine with a raw_image_url, and written as JPEGs registered in MediaStore. An image
 * failure yields an empty path and does not stop the restore. The callbacks, the loop and the
 * posted Runnable share res_code and status. getPath casts the context to Activity.
 */
package org.torvolor.util;

import Model.dbBackup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Date;
import java.text.SimpleDateFormat;

import jp.co.fenvelin.android.okusurinote.R;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** お薬情報の本データ部分をバックアップから復元する */
public class BackupLoadMedicine extends Thread {
    public static String message = "お薬情報をバックアップから復元中……";
	Context context;
	Handler mHandler;
	ProgressDialog mProgress;
	int user_account_id;
	String session_id;
	/**
	 * Endpoint for the medicine list. The constructor adds the session id and the getAddURLParam
	 * suffix.
	 */
	String url_str = "https://backup.example/medicinenote/1/medicines";
	boolean status;
	int res_code;

	/**
	 * The context serves dbBackup, the ContentResolver and storage paths. Through getPath it must
	 * also be an Activity, or image saving throws and falls back to "".
	 */
	public BackupLoadMedicine(Context context, Handler h, ProgressDialog p, String session_id, int user_account_id) {
		this.context = context;
		mHandler = h;
		mProgress = p;
		this.session_id = session_id;
		this.user_account_id = user_account_id;
		url_str = url_str + "?sessid=" + session_id;
		url_str = url_str + dbBackup.getAddURLParam(context, "&");
		status = false;
		res_code = 0;
	}

	@Override
	public void run() {
		Log.d("posttest", "getします");
		URI url_uri = null;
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

			// ret becomes the body on 200 and null on any other code. res_code is what the
			// Runnable later checks.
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
			if (res_code == HttpStatus.SC_OK){
				JSONArray posted_array;
				// The body must be a JSON array. Every element needs each key read below with a
				// compatible type, and dosing_times and medicine_categories must be arrays, or a
				// JSONException clears status.
				posted_array = new JSONArray(ret);
				/* 要素数分ループ */
				for (int i=0;i<posted_array.length();i++){
					posted_data = posted_array.getJSONObject(i);
					int backup_medi_id = posted_data.getInt("id");
					String medi_name = posted_data.getString("name");
					long start_date = posted_data.getLong("start_date");
					Double dose = posted_data.getDouble("dose");
					String dose_unit = posted_data.getString("dose_unit");
					int dosing_duration = posted_data.getInt("dosing_duration");
					int dosing_interval = posted_data.getInt("dosing_interval");
					boolean use_alarm = posted_data.getBoolean("use_alarm");
					String memo = posted_data.getString("memo");
					boolean is_deleted = posted_data.getBoolean("is_deleted");
					int person = posted_data.getInt("person");
					// Both arrays go to saveBackupMedicine as JSONArray, without being unpacked
					// here.
					JSONArray dosing_times = posted_data.getJSONArray("dosing_times");
					JSONArray medicine_cates = posted_data.getJSONArray("medicine_categories");

					/* 画像のダウンロード＆DBセット用の正規化に利用 */
					String image_url = "";
					// has() and isNull() together make a missing key and an explicit JSON null
					// behave the same: image_url stays "" and nothing is downloaded.
					if (posted_data.has("raw_image_url") && !posted_data.isNull("raw_image_url")){
						// The download blocks this loop, so each medicine with an image adds at
						// least the one-second sleep in ImageDownload to the restore.
						image_url = ImageDownload(posted_data.getString("raw_image_url"));
					}

					/* DBに保存 */
					dbBackup db_backup = new dbBackup(context);
					// Runs after the image is saved, so image_url already holds the MediaStore
					// DATA path or "".
					db_backup.saveBackupMedicine(context, user_account_id, backup_medi_id,
							medi_name, start_date, dose, dose_unit, dosing_duration, dosing_interval,
							use_alarm, memo, is_deleted, image_url, person, dosing_times, medicine_cates);
					db_backup.close();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			status = false;
		}

		// Runs after the list and all image downloads. Image replies never write res_code, so
		// their codes cannot change which branch runs.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				mProgress.dismiss();

				// 403, a failed request (no response included) and a reply that cannot be read end
				// the chain; after 200 or 404 BackupLoadCheck runs next.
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
			        // The next step's dialog is labeled and shown here, on mHandler's thread,
			        // before its thread starts.
			        nextDialog.setMessage(BackupLoadCheck.message);
			        nextDialog.show();

					BackupLoadCheck t = new BackupLoadCheck(context, nextHandler, nextDialog, session_id, user_account_id);
					t.start();
				}
			}

		});

	}

	/**
	 * Downloads one medicine image, saves it as a JPEG under external storage, registers it with
	 * MediaStore and returns its DATA path, or "" if the bytes are no image or a save step throws.
	 */
	private String ImageDownload(String raw_image_url) {
		// Stays "" on every early return or caught exception, and that "" is what
		// saveBackupMedicine then receives.
		String path = "";
		byte[] image_data = null;

		/* 画像の場所はAPIから返ってくるが、sessionIDなどの情報を付け加えてバックアップサーバーに投げる */
		int foldername_pos = raw_image_url.indexOf("image/");
		// Only the text after the first "image/" is kept, so ".../image/ab/c.jpg" becomes
		// ".../1/image/ab/c.jpg?sessid=...". Without "image/", indexOf gives -1 and the suffix
		// starts at index 5.
		String url_str = "https://backup.example/medicinenote/1/image/"
				+ raw_image_url.substring(foldername_pos + 6) +"?sessid="
				+ session_id;
		url_str = url_str + dbBackup.getAddURLParam(context, "&");
		URI image_uri = null;
		try {
			// If this throws, image_uri stays null.
			image_uri = new URI(url_str);
			Log.d("posttest", "画像のURLはOK");

		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

		// Create a new HttpClient and Get Header
		DefaultHttpClient http_client = new DefaultHttpClient();
		try {
			// Execute HTTP Get Request

			Log.d("posttest", "GET開始");
			HttpGet http_get = new HttpGet(image_uri);
			ResponseHandler<byte[]> rh = new ResponseHandler<byte[]>() {

				@Override
				public byte[] handleResponse(HttpResponse response)
						throws ClientProtocolException, IOException {
					Log.d("posttest", "レスポンスコード：" + response.getStatusLine().getStatusCode());
					switch (response.getStatusLine().getStatusCode()) {
					case HttpStatus.SC_OK:
						Log.d("posttest", "レスポンス取得に成功");
						// This writes the shared status field. It is already true here, because
						// images are fetched only while parsing a list that came back with 200.
						status = true;
						return EntityUtils.toByteArray(response.getEntity());

					case HttpStatus.SC_NOT_FOUND:
						Log.d("posttest", "データが存在しない");
						return null;

					default:
						Log.d("posttest", "通信エラー");
						return null;
					}
				}
			};

			// image_data stays null after a non-200 reply or an IOException. The decode then
			// throws and the method returns "".
			image_data = http_client.execute(http_get, rh);

		} catch (IOException e) {
			Log.d("posttest", "通信に失敗：" + e.toString());
		} finally {
			// When HttpClient instance is no longer needed,
			// shut down the connection manager to ensure
			// immediate deallocation of all system resources
			http_client.getConnectionManager().shutdown();
		}

		Log.d("posttest", "***********************");
		Log.d("posttest", "ImageDownload 結果：" + image_data);
		Log.d("posttest", "***********************");

		// ここから保存処理始め**************************
		try {
			/* ガベコレを行ってから、ファイルに保存 */
			System.gc();
			// sleep is Thread.sleep, inherited because this class extends Thread, and pauses the
			// worker for one second. An interruption lands in the catch and returns "".
			sleep(1000);
			// Decoded with subsampling, so the stored JPEG is smaller than the downloaded image.
			Bitmap bm = decodeSampledBitmapFromResource(image_data);
			// 画像として読めないデータは、MediaStoreに登録せずに終える
			if (bm == null) return path;
			long cur_time = System.currentTimeMillis();
			Date date = new Date(cur_time);
			// The title is a yyyyMMdd_HHmmss stamp of the current time. java.sql.Date works here
			// because it extends java.util.Date.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
			String title = dateFormat.format(date);
			// save_path only decides whether SIZE is added. The JPEG itself is written to the DATA
			// path read back from MediaStore.
			String save_dir = getDirPath();
			String display_name = title + ".jpg";
			String save_path = save_dir + "/" + display_name;
			File file = new File(save_path);
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.TITLE, title);
			values.put(MediaStore.Images.Media.DISPLAY_NAME, display_name);
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			values.put(MediaStore.Images.Media.DATE_TAKEN, cur_time);
			if (file.exists()) {
				values.put(MediaStore.Images.Media.SIZE, file.length());
			}
			// The row is inserted before the file is written. MediaStore picks the file (the app
			// may not set DATA from Android 10 on); getPath reads back its DATA column, and the
			// JPEG is written there.
			Uri external_content_uri = context.getContentResolver().insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			// getPath needs the context to be an Activity. If it is not, the ClassCastException is
			// caught below and the method returns "".
			String data_path = this.getPath(external_content_uri);
			FileOutputStream fos = new FileOutputStream(data_path);
			Log.d("ImageDownload", "fos:" + fos.toString());
			// Quality 100 is the maximum JPEG quality. path is set only after the stream has been
			// closed.
			bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
			path = data_path;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// ここで保存処理終わり**************************

		return path;
	}
	/* サイズ最適化関連 */
	private Bitmap decodeSampledBitmapFromResource(byte[] imageData) {

            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // A null imageData, as after a failed download, throws here; the catch in ImageDownload
            // then returns an empty path.
            BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, options.outWidth, options.outHeight);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            // The image's own width and height are passed as the requested size, so
            // calculateInSampleSize skips its if and returns 4. For example, a 2000x1500 image
            // decodes to 500x375. Bytes that are not an image decode to null.
            return BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);

    }
	 /**
	  * Returns a power-of-two subsampling factor of at least 4. Example: height 3000, width 4000,
	  * request 250x250 gives halves 1500 and 2000. 375 and 500 both exceed 250, so the factor
	  * becomes 8. At 8, 187 is no longer above 250, so 8 is returned.
	  */
	 public static int calculateInSampleSize(

			    BitmapFactory.Options options, int reqWidth, int reqHeight) {
			        // Raw height and width of image

			        final int height = options.outHeight;
			        final int width = options.outWidth;

			        int inSampleSize = 4;

			        // When the image fits the request in both dimensions, the starting 4 is
			        // returned unchanged.
			        if (height > reqHeight || width > reqWidth) {
			            final int halfHeight = height / 2;
			            final int halfWidth = width / 2;

						  // 2の倍数で考える。（余りが出ないように）

						  while(halfHeight/inSampleSize > reqHeight && halfWidth/inSampleSize > reqWidth)

						    inSampleSize *= 2;
			        }

			        return inSampleSize;

			    }

	 /**
	  * Reads the DATA column from the first row of the cursor. managedQuery hands the cursor to
	  * the Activity to manage, so it is not closed here.
	  */
	 public String getPath(Uri uri) {
			    String[] projection = { MediaStore.Images.Media.DATA };
			    Cursor cursor = ((Activity) context).managedQuery(uri, projection, null, null,
			                        null);
			    int column_index = cursor
			                            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

			    cursor.moveToFirst();

			    return cursor.getString(column_index);
	   }

	 /** 画像を保存するディレクトリを取得する */
	 	private String getDirPath() {
	 		File dir = Environment.getExternalStorageDirectory();
	 		if (dir.exists()) {
	 			if (dir.canWrite()) {
	 				String path = dir.getAbsolutePath() + "/appvendor";
	 				// mkdir creates only one level, so appvendor is made before
	 				// appvendor/<package>. An existing directory leaves mkdir a no-op.
	 				new File(path).mkdir();

	 				path = dir.getAbsolutePath() + "/appvendor/" + context.getPackageName();
	 				new File(path).mkdir();

	 			}
	 		}
	 		// Returned even when storage is missing or not writable.
	 		return dir.getAbsolutePath() + "/appvendor/" + context.getPackageName() + "/";
	 	}

}
