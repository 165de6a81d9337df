/*
 * Shows the premium information screen and saves PREMIUM_INFO as true in the data_tutorial
 * preferences on creation. Its SETTING handler opens SettingActivity with a PREMIUM flag and
 * closes this screen.
 */
package jp.co.fenvelin.android.okusurinote;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

public class PremiumInfoActivity extends Activity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lo_premium_info);

		// チュートリアルフラグ
		SharedPreferences pref = getSharedPreferences("data_tutorial", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("PREMIUM_INFO", true);
		// commit writes synchronously, so the flag is stored before the screen can be left.
		editor.commit();

	}

	public void SETTING(View view){
		Intent intent = new Intent(this,SettingActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra("PREMIUM", true);
		startActivity(intent);
		finish();
	}

}
