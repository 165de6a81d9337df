/*
 * Runs the settings screen. It builds a shared top bar, opens another activity or a web page for
 * each settings button, and logs analytics for some taps. Backup goes through KaradanoteUtil.Main.
 * A result that comes back with RESULT_OK and request code 1001 supplies MAIL, PASS and SESSION
 * extras, which are passed back into Main. The Q&A page gets a query string holding the
 * URL-encoded support address and a device summary.
 */
package jp.co.fenvelin.android.okusurinote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvelin.library.activity.PRWebActivity;
import com.fenvelin.library.core.PRAnalytics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.torvolor.util.Guide;
import org.torvolor.util.KaradanoteUtil;

public class SettingActivity extends Activity {

	private static final String BACKUP_INFO_URL = "https://www.app-maker.example/lp/okusuri_backup_info";

	/**
	 * onActivityResult acts only on results carrying this request code together with RESULT_OK.
	 */
	private final int INTENT_CODE_KARADANOTE = 1001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lo_setting);
		// Must run after setContentView, because it looks up include_layout in the content that
		// call inflates.
		IncludeTopBar();

		findViewById(R.id.guide).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PRAnalytics.getInstance().log("ユーザー操作", "設定_使い方ガイド", "");
				Guide.show(SettingActivity.this);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		PRAnalytics.getInstance().pageview("setting");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results and other request codes are ignored. The three extras go to Main
		// unchanged.
		if (resultCode == Activity.RESULT_OK && requestCode == INTENT_CODE_KARADANOTE) {
			Bundle bundle = data.getExtras();
			String MAIL = bundle.getString("MAIL");
			String PASS = bundle.getString("PASS");
			String SESSION = bundle.getString("SESSION");
			KaradanoteUtil u = new KaradanoteUtil(this);
			u.Main(MAIL, PASS, SESSION);
		}
	}

	/**
	 * Each buttonSetting method is public and takes a View, the signature Android requires for a
	 * handler named in a layout's onClick attribute.
	 */
	public void buttonSetting1(View view) {

		Intent intent = new Intent(this, SetCateActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		startActivity(intent);

		PRAnalytics.getInstance().log("設定", "設定_お薬カテゴリ管理_表示", "");
	}

	public void buttonSetting2(View view) {

		Intent intent = new Intent(this, SetTimeActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		startActivity(intent);

		PRAnalytics.getInstance().log("設定", "設定_服用時間管理_表示", "");
	}

	public void buttonSetting3(View view) {
		Intent intent = new Intent(this, SetMemberActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		startActivity(intent);

		PRAnalytics.getInstance().log("設定", "設定_家族管理_表示", "");
	}

	public void buttonSetting4(View view) {

		Intent intent = new Intent(this, SetAlertActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		startActivity(intent);

	}

	/**
	 * バックアップ（カラダノートのログイン画面から始まる）
	 * 
	 * @param view
	 */
	public void buttonSetting5(View view) {
		KaradanoteUtil ka = new KaradanoteUtil(this);
		// Passes empty strings for all three values, whereas onActivityResult passes the ones
		// returned in the intent extras.
		ka.Main("", "", "");
	}

	/**
	 * メール設定
	 * 
	 * @param view
	 */
	public void buttonSetting6(View view) {

		Intent intent = new Intent(this, SendMailActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		startActivity(intent);

	}

	/**
	 * Q＆A
	 * 
	 * @param view
	 */
	public void buttonSetting7(View view) {
		Q_AND_A(view);
	}

	/**
	 * 利用規約
	 * 
	 * @param view
	 */
	private static final String KIYAKU_URL = "https://corp.app-maker.example/terms";

	/**
	 * Opens PRWebActivity on KIYAKU_URL with an empty title and the MyWebActivity theme.
	 */
	public void buttonSetting8(View view) {
		Intent intent = new Intent(SettingActivity.this, PRWebActivity.class);
		intent.putExtra("url", KIYAKU_URL);
		intent.putExtra("title", "");
		intent.putExtra("theme", R.style.MyWebActivity);
		startActivity(intent);
	}

	/**
	 * プライバシーポリシー
	 * 
	 * @param view
	 */
	private static final String PRIVACY_URL = "https://corp.app-maker.example//privacy-policy/";

	/**
	 * Same extras as buttonSetting8 but with PRIVACY_URL.
	 */
	public void buttonSetting9(View view) {
		Intent intent = new Intent(SettingActivity.this, PRWebActivity.class);
		intent.putExtra("url", PRIVACY_URL);
		intent.putExtra("title", "");
		intent.putExtra("theme", R.style.MyWebActivity);
		startActivity(intent);
	}

	/**
	 * リマインダー設定
	 * 
	 * @param view
	 */
	public void buttonSetting10(View view) {
		Intent intent = new Intent(this, SetReminderActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		startActivity(intent);
	}

	/**
	 * 共通上部ボタン設定
	 */
	private void IncludeTopBar() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.include_layout);
		// 共通ボタンの読み込み
		LayoutInflater inflater = (LayoutInflater) getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with a null parent, so the XML root's layout parameters are not applied;
		// addView below attaches it with default parameters.
		LinearLayout layout2 = (LinearLayout) inflater.inflate(R.layout.include_upbar_buttons_setting, null);
		// 戻るボタン
		Button back = (Button) layout2.findViewById(R.id.ButtonLEFT);
		back.setText("戻る");
		back.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// 設定画面を終了
				SettingActivity.this.finish();
			}
		});
		Button toroku = (Button) layout2.findViewById(R.id.ButtonRIGHT);
		// Only the left button and the centre title are used on this screen; the right button is
		// removed from the layout with GONE.
		toroku.setVisibility(View.GONE);
		TextView titletext = (TextView) layout2.findViewById(R.id.TextCENTER);
		titletext.setText("設定");

		layout.addView(layout2);
	}

	// Q and A
	public void Q_AND_A(View view) {
		String url = getQAUrl("okusuri", "support@app-maker.example");
		// url is null only when encoding failed, and in that case no page is opened.
		if (url != null) {
			Intent intent = new Intent(this, PRWebActivity.class);
			intent.putExtra("url", url);
			intent.putExtra("title", this.getString(R.string.bt_help));
			intent.putExtra("theme", R.style.MyWebActivity);
			startActivity(intent);
		}
	}

	public String getQAUrl(String appName, String myMailAddress) {
		// For appName "okusuri" this starts as ...app_qa?appName=okusuri. The format call then
		// appends &address=... and &deviceInfo=..., with both values URL-encoded, so '@' becomes
		// %40, newlines become %0A and spaces become '+'.
		String url = "https://www.app-maker.example/lp/app_qa?appName=" + appName;
		try {
			url = String.format("%s&%s&%s",
					url,
					"address=" + URLEncoder.encode(myMailAddress, "UTF-8"),
					"deviceInfo=" + URLEncoder.encode(getDeviceInfo(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this branch should not run;
			// if it does, callers get null.
			e.printStackTrace();
			url = null;
		}
		return url;
	}

	private String getDeviceInfo() {
		PackageManager pm = getPackageManager();
		// Stays 0 when the package lookup throws, so the report then shows AppVersion: 0.
		int version = 0;
		try {
			PackageInfo pi = pm.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
			version = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Two leading newlines, then four labelled lines, for example "Device: <model>" and
		// "OSVersion: 33", where the OS value is the numeric SDK level.
		return String.format("\n\n" +
				"AppName: %s\n" +
				"AppVersion: %d\n" +
				"Device: %s\n" +
				"OSVersion: %d\n",
				getString(R.string.app_name),
				version,
				android.os.Build.MODEL,
				android.os.Build.VERSION.SDK_INT);

	}

}
