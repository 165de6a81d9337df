/*
 * Main menu screen that routes buttons to the other screens, shows one-time announcements and a
 * tooltip, and hosts an embedded advertisement. onCreate reads the pharmacy code, asks for storage
 * permission when a code exists on API 23 and above, and runs showMessage for version-update
 * dialogs. onStart builds the ad only on later starts, and the ad callbacks store a loop_event_id
 * in preferences that the next ad instance is created with. Tutorial state arrives through
 * onNewIntent or a preference flag read in onWindowFocusChanged, is forwarded to the register and
 * check screens, and is cleared once the check screen opens.
 */
package jp.co.fenvelin.android.okusurinote;

import Model.ClassOkkun;
import Model.HelperTable;

import ads.PresentButton;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.fenvelin.library.core.PRAnalytics;
import com.fenvelin.library.core.PRSystemDatabase;
import com.fenvelin.library.util.Util;
import com.fenvelin.library.view.PREmbeddedAdvertisementView;

import core.MyApplication;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Random;

import org.torvolor.util.Guide;
import org.torvolor.util.WrapperShared;

//--------------------------------------------------------------------------------
//TOPアクティビティ
public class TopActivity extends AppCompatActivity implements PREmbeddedAdvertisementView.AdClickListener{

	/**
	 * Request code shared by the permission request and its result handler; results carrying other
	 * codes are ignored.
	 */
	private final int REQUEST_PERMISSION = 10006;

	PREmbeddedAdvertisementView embeddedAdvertisementView;

	/**
	 * Code from the first row of the pharmacy table; stays null when the query fails.
	 */
	private String save_code;
	/**
	 * Set by onNewIntent or onWindowFocusChanged and passed as an extra to the register and check
	 * screens.
	 */
	private boolean isDuringTutorial;
	/**
	 * Checked in onStart; the ad is only built while this is false.
	 */
	private boolean isSubscribed; //購読済みかどうか
	/**
	 * True from onCreate until the first onStart finishes, so the start right after creation shows
	 * no ad.
	 */
	private boolean isFirstDisplay; //初回表示かどうか

	private LinearLayout toolTip;
	
	//------------------------------------------------------------------------------
    //onCreate時に呼び出されるメソッド
    @Override	
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lo_top);

        isFirstDisplay = true;
    	//薬局データ読込
    	HelperTable helper_table = new HelperTable(this);
		SQLiteDatabase db = helper_table.getWritableDatabase();	
		String query = "select * from "+ HelperTable.tb_name_pharmacy + ";" ;	
		// Only the first row's second column is read; any other pharmacy rows are not used.
		try {
			SQLiteCursor selectedCursor = (SQLiteCursor) db.rawQuery(query,null);
			//カーソル位置を最初に
			selectedCursor.moveToFirst();
			//薬局コード格納
			save_code = selectedCursor.getString(1);
			//カーソルを閉じる
			selectedCursor.close();
		}
		catch(SQLException e) {
			Log.e("ERROR", e.toString());
		}
 		//接続を閉じる
		db.close();

		// The permission is asked only when a non-empty code exists and the device runs API 23 or
		// above, where runtime permissions apply.
		if(save_code != null && !save_code.equals("")){//データが空白じゃなければ薬局イメージを取得する
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// パーミッションの確認
				checkPermission();
			}
		}

		//メッセージの表示
        showMessage();

		PresentButton.show(this, findViewById(R.id.root));

		PRAnalytics.getInstance().sendAppDownloadStatus(this);
    }

    /**
     * 広告のロード
     */
	@Override
	protected void onStart() {
		super.onStart();

		// Example: a launch runs onCreate then onStart with isFirstDisplay true, so no ad;
		// returning from another screen runs onStart again with it false, so an ad is shown.
		if(!isFirstDisplay && !isSubscribed) {
			MyApplication application = (MyApplication) getApplication();
			SharedPreferences preferences = application.getPreferences(this);

			// The last argument is the loop_event_id saved by the ad callbacks below, defaulting
			// to 2 when none has been stored.
			embeddedAdvertisementView = new PREmbeddedAdvertisementView(this,"okusuri",100,preferences.getInt("loop_event_id",2));
			embeddedAdvertisementView.setAdClickListener(this);
			embeddedAdvertisementView.show();
		}

		// Cleared after the check so every later onStart qualifies for an ad.
		isFirstDisplay = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	//------------------------------------------------------------------------------	
    //アクティビティが再びOnにして表示されたときに
     @Override
     protected void onResume() {
     	super.onResume();

		// リマインダーのお知らせ
		WrapperShared shared = new WrapperShared(this);
		String updateMessageState = PRSystemDatabase.getInstance().selectSetting(1L);
		// The announcement appears only while setting 1 reads "DONE", and only once, because the
		// flag is saved right after showing whichever button the user then presses.
		if (updateMessageState.equals("DONE") && !shared.getBoolean("REMINDER_ANNOUNCE_SHOWN",false)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.reminder_announce_title);
			builder.setMessage(R.string.reminder_announce_text);
			builder.setPositiveButton("見てみる",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(getApplicationContext(), SetReminderActivity.class);
					intent.setAction(Intent.ACTION_VIEW);
					startActivity(intent);
				}
			});
			builder.setNegativeButton("閉じる",null);
			builder.create().show();

			shared.saveBoolean("REMINDER_ANNOUNCE_SHOWN",true);
		}

		//ツールチップ
        toolTip = (LinearLayout)findViewById(R.id.tooltip);
        // Tapping hides the tooltip and records the tap so later resumes keep it hidden.
        toolTip.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toolTip.setVisibility(View.INVISIBLE);
                shared.saveBoolean("TOOL_TIP_TAPPED",true);
            }
        });
		//表示判定
		if (shared.getBoolean("SHOW_TOOL_TIP",false)) {
			toolTip.setVisibility(View.VISIBLE);
		} else {
			toolTip.setVisibility(View.INVISIBLE);
		}
		// The tap flag overrides SHOW_TOOL_TIP, so the tooltip is visible only when SHOW_TOOL_TIP
		// is true and TOOL_TIP_TAPPED is false.
		if (shared.getBoolean("TOOL_TIP_TAPPED",false)) {
			toolTip.setVisibility(View.INVISIBLE);
		}

		// Logged on every resume, including returns from other screens.
		PRAnalytics.getInstance().pageview("top");
     }

	@Override
	public void onBackPressed() {
		// While an ad is on screen, back removes it first; only the next press leaves the
		// activity.
		if(embeddedAdvertisementView != null && !embeddedAdvertisementView.isRemoved()) {
			embeddedAdvertisementView.remove();
		} else {
			super.onBackPressed();
		}
	}

	 //------------------------------------------------------------------------------	
     //外部サイトボタンが押されたときに
     public void buttonKARADANOTE(View v) {
			Uri uri = Uri.parse("https://health-notes.example/?from=okusuri");
			Intent i = new Intent( Intent.ACTION_VIEW,uri );
			startActivity(i);
     }
 
	 //------------------------------------------------------------------------------	
     //設定ボタンが押されたときに
     public void buttonSETTING(View v) {
    	 Intent intent = new Intent(this,SettingActivity.class);  //移動先
     	 intent.setAction(Intent.ACTION_VIEW);
    	 startActivity(intent);
    	 // アナリティクス
    	 PRAnalytics.getInstance().log("設定","設定_表示","");
     }
	//===========================================
	// メニューボタン
	//===========================================
 
	//------------------------------------------------------------------------------	
    //カレンダーボタンが押されたときに
    public void buttonMenuCal(View v) {
    	Intent intent = new Intent(this,CalendarActivity.class);  //移動先
    	intent.setAction(Intent.ACTION_VIEW);
    	startActivity(intent);
    }
    
 	//------------------------------------------------------------------------------	
    //お薬登録ボタンが押されたときに
    public void buttonMenuReg(View v) {
    	Intent intent = new Intent(this,RegistMedicineActivity.class);  //移動先
    	intent.setAction(Intent.ACTION_VIEW);
    	// The tutorial flag is forwarded but not cleared here; it is cleared only after the check
    	// screen opens.
    	intent.putExtra("tutorial_register",isDuringTutorial);
    	startActivity(intent);
    }
    
 	//------------------------------------------------------------------------------	
    //お薬一覧ボタンが押されたときに
    public void buttonMenuList(View v) {
    	Intent intent = new Intent(this,MedicineListActivity.class);  //移動先
    	intent.setAction(Intent.ACTION_VIEW);
    	startActivity(intent);
    	// アナリティクス
    	PRAnalytics.getInstance().log("お薬一覧","登録したお薬_表示","");
    }
    
 	//------------------------------------------------------------------------------	
    //服用チェックボタンが押されたときに
    public void buttonMenuChe(View v) {
    	Intent intent = new Intent(this,CheckActivity.class);  //移動先
    	intent.setAction(Intent.ACTION_VIEW);
    	intent.putExtra("tutorial_check",isDuringTutorial);
    	startActivity(intent);
    	// アナリティクス
    	PRAnalytics.getInstance().log("服用チェック","服用チェック_表示","");
    	// Cleared after the check screen is started, ending the tutorial path from this screen.
    	isDuringTutorial = false;
    }

 	//------------------------------------------------------------------------------	
    //ボタンが押されたときに「おっくん」
	public void buttonOKKUN(View v){
		// アナリティクス
		PRAnalytics.getInstance().sendScreen("おっくん");
		PRAnalytics.getInstance().log("トップ","おっくん","");
		//ランダム
		Random random = new Random();
		// nextInt(2) yields 0 or 1, so each press picks one of the two talk tables with equal
		// chance.
		int talkType = random.nextInt(2);
		if  (talkType == 0){
			// Rows of talk1 hold a message at index 0 and the positive button label at index 1.
			int talkIndex = random.nextInt(ClassOkkun.talk1.length);
			//アラートダイアログ準備
			AlertDialog.Builder drugDialog = new AlertDialog.Builder(this);
			drugDialog.setTitle("ひとこと").setMessage(ClassOkkun.talk1[talkIndex][0]).setIcon(R.drawable.icon);
			//OK
			drugDialog.setPositiveButton(ClassOkkun.talk1[talkIndex][1], null);
			//ダイアログをだす
			drugDialog.show();
		}
		else if  (talkType == 1){
			// Rows of talk2 also hold a negative button label at index 2, so this dialog has two
			// buttons.
			int talkIndex = random.nextInt(ClassOkkun.talk2.length);
			//アラートダイアログ準備
			AlertDialog.Builder drugDialog = new AlertDialog.Builder(this);
			drugDialog.setTitle("ひとこと").setMessage(ClassOkkun.talk2[talkIndex][0]).setIcon(R.drawable.icon);
			//OK
			drugDialog.setPositiveButton(ClassOkkun.talk2[talkIndex][1], null);
			//キャンセル
			drugDialog.setNegativeButton(ClassOkkun.talk2[talkIndex][2], null);
			//ダイアログをだす
			drugDialog.show();
		}
	}
    
    //========================================================================
    //その他のメソッド
    //========================================================================
 	//------------------------------------------------------------------------------	
    //プレミアム案内の表示判定
    private boolean toBackupDialog(){
		// Returns true only when it started the premium information screen because PREMIUM_INFO is
		// not yet set in data_tutorial.
		boolean retBool = false;
		if (!getSharedPreferences("data_tutorial", MODE_PRIVATE).getBoolean("PREMIUM_INFO", false)) {
			//プレミアム案内画面に移動
			Intent intent = new Intent(this,PremiumInfoActivity.class);  //移動先
			intent.setAction(Intent.ACTION_VIEW);
			startActivity(intent);
			retBool = true;
		}
        return retBool;
    }
  	 
	//------------------------------------------------------------------------------	
    //バージョンアップメッセージ
    private void showMessage(){
    	System.out.println("TopActivity version=" + Util.getUpdateMessageVersionCode());
		boolean checkUpdate =  Util.checkUpdateMessageVersionCode(this);
		System.out.println("TopActivity checkUpdate:" + checkUpdate);

		// When the stored version code reads "0", SHOW_TOOL_TIP is saved so that onResume shows
		// the tooltip.
		if(Util.getUpdateMessageVersionCode().equals("0")){//初回起動時はツールチップを表示する
			new WrapperShared(this).saveBoolean("SHOW_TOOL_TIP",true);
		}

    	// When the stored code is not current, it is updated first and then re-read, so the dialog
    	// below depends on the newly stored value.
    	if(!Util.checkUpdateMessageVersionCode(this)){//最新ではないなら
			Util.setUpdateMessageVersionCode(this);
			int mCode = Integer.parseInt(Util.getUpdateMessageVersionCode());

    		// Only code 33 has an update dialog, whose positive button opens Guide1Activity; any
    		// other value updates silently.
    		if(mCode == 33){//バージョンアップメッセージ表示
    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    			builder.setTitle(R.string.title_update_message);
    			builder.setMessage(R.string.message_update_message_33);
				builder.setPositiveButton(R.string.positive_update_message,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(TopActivity.this,Guide1Activity.class);
                        startActivity(intent);
                    }
                });
                builder.setNegativeButton(R.string.negative_update_message,null);
                builder.create().show();
    		}
    	}

		// Setting 1 drives two flows: "UNTIL" here shows the guide, while "DONE" triggers the
		// reminder announcement in onResume.
		String updateMessageState = PRSystemDatabase.getInstance().selectSetting(1L);
		if (updateMessageState.equals("UNTIL")) {
			Guide.show(this);
		}
	}

	//-----------------------------------------------------------------------------
	//新しいインテントを受け取ったとき チュートリアル中かを判定
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only a true tutorial_take_medicine extra sets the flag; other intents leave it as it is.
		if (intent != null && intent.getBooleanExtra("tutorial_take_medicine", false)) {
			isDuringTutorial = true;
		}
	}
    
	//-----------------------------------------------------------------------------
    //ウィンドウのフォーカスが変わったとき
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
		// チュートリアルが開始された
		SharedPreferences sharedPreferences = getSharedPreferences("data_tutorial", MODE_PRIVATE);
		// The flag is reset with commit right after reading, so the tutorial start is consumed
		// once even though focus changes often.
		if (sharedPreferences.getBoolean("tutorial_start_register",false)) {
			isDuringTutorial = true;
			sharedPreferences.edit().putBoolean("tutorial_start_register",false).commit();
		}
    }
    
    //=====================================================
    /** 別アクティビティから戻ったときに呼ばれる */
    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent intent){  
    	super.onActivityResult(requestCode, resultCode, intent);  
    }

	@Override
	public void clickAd() {
		MyApplication application = (MyApplication) getApplication();
		SharedPreferences preferences = application.getPreferences(this);
		// The ad callbacks record what the user did: a click stores 4, while question, store and
		// close store 3, and onStart passes the value to the next ad.
		preferences.edit().putInt("loop_event_id",4).apply();
	}

	@Override
	public void showQuestion() {
		// Opens the mail screen before recording the event id.
		Intent intent = new Intent(this,SendMailActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		startActivity(intent);

		MyApplication application = (MyApplication) getApplication();
		SharedPreferences preferences = application.getPreferences(this);
		preferences.edit().putInt("loop_event_id",3).apply();
	}

	@Override
	public void showStore() {
		MyApplication application = (MyApplication) getApplication();
		SharedPreferences preferences = application.getPreferences(this);
		preferences.edit().putInt("loop_event_id",3).apply();
	}

	@Override
	public void close() {
		MyApplication application = (MyApplication) getApplication();
		SharedPreferences preferences = application.getPreferences(this);
		preferences.edit().putInt("loop_event_id",3).apply();
	}

	/**
	 * パーミッションの確認
	 */
	private void checkPermission() {
		// 既にパーミッションを許可しているかを確認
		int writePermissions = ActivityCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// 許可済みの場合終了
		if(writePermissions == PackageManager.PERMISSION_GRANTED)
			return;

		// WRITE_EXTERNAL_STORAGE
		requestStoragePermission(REQUEST_PERMISSION);
	}

	/**
	 *  ストレージへのアクセス確認と設定
	 */
	private void requestStoragePermission(int requestCode) {
		boolean isShow = ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if(isShow) {
			//拒否された時の対応
			ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},requestCode);
		} else{
			ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},REQUEST_PERMISSION);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults) {
		// Only results for REQUEST_PERMISSION are handled; a denial or an empty result array shows
		// the toast from RegistMedicineActivity, and a grant does nothing further here.
		if(requestCode != REQUEST_PERMISSION)
			return;

		// 使用が許可された
		if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

		} else {
			// それでも拒否された時の対応
			RegistMedicineActivity.showToast(this);
		}
	}

	//--------------------------------------------------------------------------------
	//薬局詳細
	public class AsyncHttpRequest extends AsyncTask<Uri.Builder, Void, String> {
		/**
		 * Holds the image decoded in doInBackground; stays null if the download or decoding fails.
		 */
		Bitmap bitmap;
		String uuid = Build.FINGERPRINT;
		/**
		 * Built from save_code, a fixed scale of 2 and the build fingerprint when the task object
		 * is constructed, so save_code must already be set by then.
		 */
		String imageURL = "http://pharmacy-api.example/api/pharmacy_image_android.html?code=" + save_code + "&scale=2&uuid=" + uuid;
		//ファイルパス
		File directory = Environment.getExternalStorageDirectory();
		/**
		 * The local path is the external storage root plus a folder and the package name, with the
		 * file named after save_code plus ".png".
		 */
		String SD_FILEPATH = directory.getAbsolutePath() + "/plusr/" + getPackageName() + "/";
		//sdfilepathを呼び出しに合わせて編集これで毎回アクセスする
		String filePath = SD_FILEPATH + save_code + ".png";
		File image_file = new File(filePath);
		Activity mainActivity;

		public AsyncHttpRequest(Activity activity) {
			mainActivity = activity;
		}

		@Override
		protected String doInBackground(Uri.Builder... uri) {
			try {
				URL url = new URL(imageURL);
				// decodeStream returns null if the data cannot be decoded; an IOException is
				// printed instead of thrown.
				bitmap = BitmapFactory.decodeStream(url.openStream());
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			// The result is "false" whether or not the download worked; success shows only through
			// bitmap.
			return "false";
		}

		@Override
		protected void onPostExecute(String result) {

		}
	}
}
