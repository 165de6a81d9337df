/*
 * Shows the screen that follows medicine registration, with four buttons that lead to the home
 * screen, the medicine list, the registration screen again, or an external records app. onCreate
 * builds the top bar and wires all four buttons to this activity's onClick. When the screen is
 * launched in tutorial mode, onCreate also offers a test alarm for the given medicine id and
 * overlays a tutorial that points at the home button. The tutorial state is kept in
 * isDuringTutorial and passed on to the home screen as an intent extra. The list, record and
 * register taps each log an analytics event after starting their screen.
 */
package jp.co.fenvelin.android.okusurinote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fenvelin.library.core.PRAnalytics;
import com.fenvelin.library.view.PRTutorialView;

import org.torvolor.util.AlarmUtils2;

public class RegisterFinishActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Used three ways: as the package name to probe, as the prefix of the SplashActivity class
	 * name to launch, and as the id in the store URI when the package is not installed.
	 */
	private static final String DOWNLOAD_APP_ID = "jp.karadanote.tsuin_note";

    /**
     * Set to true only in onCreate's tutorial branch, and read only when the home button is
     * tapped.
     */
    private boolean isDuringTutorial;




    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_finish);
		
		//TopBar Layout
		initTopBar();



        // The body buttons share the top-bar buttons' listener, and onClick tells them apart by
        // view id.
        findViewById(R.id.register_button).setOnClickListener(this);
        findViewById(R.id.record_button).setOnClickListener(this);

        // The test alarm is offered, the home button pointed at, and the tutorial marked as
        // running, only when the screen is opened with tutorial_return_top set. Otherwise
        // isDuringTutorial stays false. A missing medicine id falls back to 0.
        if (getIntent() != null && getIntent().getBooleanExtra("tutorial_return_top", false)) {
            int registeredId = getIntent().getIntExtra("tutorial_registered_medicine_id", 0);
            showTutorialDialog(registeredId);
            showTutorial();
            isDuringTutorial = true;
        }
	}
	
	@Override
    public void onResume() {
        super.onResume();
    }
 
    @Override
    public void onPause() {
        super.onPause();
    }
 
    @Override
	protected void onDestroy() {
        super.onDestroy();
    }
 
    /**
     * Barの設定
     * <ul>
     *   <li>左側：ホーム</li>
     *   <li>右側：一覧</li>
     * </ul>
     */
    private void initTopBar() {
    	// ButtonLEFT and ButtonRIGHT must exist in activity_register_finish, because findViewById
    	// returns null for a missing id and the setText call would then throw.
    	Button LeftButton = (Button)findViewById(R.id.ButtonLEFT);
    	LeftButton.setText("ホーム");
    	LeftButton.setOnClickListener(this);
    	
    	Button RightButton = (Button)findViewById(R.id.ButtonRIGHT);
    	RightButton.setText("一覧");
    	RightButton.setOnClickListener(this);
    	
    	TextView CenterText = (TextView)findViewById(R.id.TextCENTER);
    	CenterText.setVisibility(TextView.INVISIBLE);
    }

    /**
     * Runs on its own and does not wait for the tutorial overlay. Only the positive button acts:
     * it schedules the tutorial alarm for medicineId, which may be 0 when the extra was absent.
     */
    private void showTutorialDialog(final int medicineId) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.tutorial_test_alarm_text)
                .setPositiveButton("鳴らす", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlarmUtils2.setTutorialAlarm(RegisterFinishActivity.this, medicineId);
                    }
                })
                .setNegativeButton("鳴らさない", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 何もしない
                    }
                })
                .show();
    }

    private void showTutorial() {
        // チュートリアル表示
        PRTutorialView tutorialView = new PRTutorialView(this);
        // The overlay is attached to the window's content root so it can sit above the whole
        // layout. The single highlighted target is the same ButtonLEFT that initTopBar set up.
        tutorialView.setParent((ViewGroup) findViewById(android.R.id.content));
        tutorialView.add(findViewById(R.id.ButtonLEFT), R.string.tutorial_back_home, null, null, 0);
        tutorialView.setmTextSize(16);
        tutorialView.show();
    }

	@Override
	public void onClick(View v) {
		//ウィジェットIDを呼び分ける
		switch(v.getId()){
		case R.id.ButtonLEFT:
			//store:（左側）ホーム
	    	Intent intentLEFT = new Intent(this, TopActivity.class);
	    	intentLEFT.setAction(Intent.ACTION_VIEW);
            // Passes false unless onCreate took the tutorial branch, so the home screen can
            // continue the tutorial only when this screen was part of it.
            intentLEFT.putExtra("tutorial_take_medicine", isDuringTutorial);
	    	startActivity(intentLEFT);
	    	break;
		case R.id.ButtonRIGHT:
			//store:（右側）一覧
			Intent intentRIGHT = new Intent(this, MedicineListActivity.class);
			intentRIGHT.setAction(Intent.ACTION_VIEW);
			startActivity(intentRIGHT);
			
			//ＧＡ作成
			PRAnalytics analytics = PRAnalytics.getInstance();
			analytics.log("お薬登録", "お薬登録_登録一覧", "");
            break;
        case R.id.record_button:
        {
            Intent intent;
            // getApplicationInfo throws NameNotFoundException when the package is not installed.
            // That exception chooses between launching the app's splash screen directly and
            // opening its store page.
            try {
                getPackageManager().getApplicationInfo(
                        DOWNLOAD_APP_ID, PackageManager.GET_META_DATA);
                intent = new Intent();
                intent.setClassName(DOWNLOAD_APP_ID, DOWNLOAD_APP_ID + ".SplashActivity");
            } catch (PackageManager.NameNotFoundException e) {
                // アプリが無い
                Uri uri = Uri.parse("market://details?id=" + DOWNLOAD_APP_ID);
                intent = new Intent(Intent.ACTION_VIEW, uri);
            }
            startActivity(intent);

            PRAnalytics.getInstance().log("お薬登録", "お薬登録_通院ノート記録", "");
        }
            break;
        case R.id.register_button:
        {
            // Starts a fresh registration screen on top of this one; this activity is not
            // finished.
            Intent intent = new Intent(RegisterFinishActivity.this, RegistMedicineActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            startActivity(intent);

            PRAnalytics.getInstance().log("お薬登録", "お薬登録_つづけて登録", "");
        }
            break;
		}
	}	


}
