/*
 * Builds a contact form where the user picks a category from a spinner, types a message, and sends
 * it through the device's mail app. onCreate fills the spinner and keeps the spinner and text
 * field in fields. The top bar's send button reads both fields at tap time. It builds a subject
 * from the chosen category and a body that adds device and app version details after the user's
 * text, then fires an ACTION_SENDTO mail intent. The back button simply finishes the activity.
 */
package jp.co.fenvelin.android.okusurinote;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

/**
 * SendMailActivityクラス：　お問い合わせ画面
 * 問い合わせ種別と本文を入力してメールを送信
 */
public class SendMailActivity extends Activity {
	
	//instance
	private Spinner spinner;
	/**
	 * Read only when send is tapped, so the body holds whatever text is present at that moment.
	 */
	private EditText inputText;
	
	/**
	 * onCreate
	 * アクティビティの作成
	 * アクティビティが起動すると最初に呼ばれるメソッド
	 * */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
        setContentView(R.layout.lo_send_mail);
        
        //UpBarのレイアウト呼び出し
        IncludeTopBar();
        
        //spinner
        List<String> list = new ArrayList<String>();	//リスト追加
        // The order set here is the order shown in the spinner. The first entry, 質問, is selected
        // when the screen opens.
        list.add("質問");
        list.add("リクエスト");
        list.add("バグ報告");
        list.add("マスメディア");
        list.add("ビジネス");
        list.add("その他");

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(SendMailActivity.this, android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
        // Kept as a field so the send handler can read the current selection later.
        spinner = (Spinner)findViewById(R.id.spinner);
        spinner.setAdapter(adapter);
        
        //editText
        inputText = (EditText) findViewById(R.id.editText);        
	}
	
	/**
     * TopBarのレイアウト設定 
     * <ul>
     *   <li>左側：戻る</li>
     *   <li>右側：送信</li>
     * </ul>
     */
    private void IncludeTopBar(){
		//インクルードレイアウトの指定
		LinearLayout include_layout = (LinearLayout)findViewById(R.id.include_layout);
		
		//インクルードXML呼び出し
		LinearLayout TopBarLayout
			=(LinearLayout)((LayoutInflater)getApplicationContext()
									.getSystemService(LAYOUT_INFLATER_SERVICE))
									.inflate(R.layout.include_upbar_buttons, null);
		
		//LeftButton
		Button LeftButton = (Button)TopBarLayout.findViewById(R.id.ButtonLEFT);
		// Only the left button gets a smaller text size. The right button keeps the default from
		// the layout.
		LeftButton.setTextSize(12);
		LeftButton.setText("戻る");
		//イベント
		LeftButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//アクティビティ終了
				finish();
			}
		});
		
		//RightButton
		Button RightButton = (Button)TopBarLayout.findViewById(R.id.ButtonRIGHT);
		RightButton.setText("送信");
		//イベント
		RightButton.setOnClickListener(new View.OnClickListener(){
			// The subject is the fixed prefix plus the spinner's selected text; choosing バグ報告
			// gives "お薬ノート(android)：バグ報告".
			@Override
			public void onClick(View v) {
				//送信ボタンを押した時の処理
				
				//改行の取得
		        String eol = System.getProperty("line.separator");
        
				//////送信のインテント／ボディ
		        String subject = "お薬ノート(android)：" +spinner.getSelectedItem().toString();

				//////端末情報の取得
		        String DEVICE = "DEVICE:"+Build.DEVICE;
				String FINGERPRINT = "FINGERPRINT:"+Build.FINGERPRINT;
				String APPNAME = "AppName:"+getPackageName();
		       	
		       	//versionCodeの取得
				int versionCode = 0;
				// These defaults are reported unchanged if the package lookup throws, so the body
				// then shows "versionCode=0 : versionName=".
				String versionName = "";

				PackageManager packageManager = getPackageManager();
				
				try {
					// Looks up this app's own package, and only the version fields are read from
					// the result.
					PackageInfo packageInfo = packageManager.getPackageInfo( getPackageName(), PackageManager.GET_ACTIVITIES );
					versionCode = packageInfo.versionCode;
					versionName = packageInfo.versionName;
				} catch (PackageManager.NameNotFoundException e) {
					// 取得できない場合は初期値のまま
				}
				
				// For example, versionCode 12 and versionName "1.2" produce "versionCode=12 :
				// versionName=1.2".
				String VERNAME = "versionCode=" + versionCode + " : versionName="+versionName;
				
				//入力されたテキスト（最初に入力された行数）を取得
		        CharSequence editTextChars = inputText.getText();
		        
		        //テキスト部分取得
		        String inputBody = editTextChars.toString();
		        
		        //合成
		        String TEXT = ""+
							  "" + inputBody +
							  "" + eol + eol + eol +
							  "" + DEVICE + 
							  "" + eol + eol +
							  "" + FINGERPRINT +
							  "" + eol + eol +
							  "" + APPNAME +
							  "" + eol + eol +
							  "" + VERNAME;
		        
		        //インテント作成
		        Intent intent = new Intent();
		        // ACTION_SENDTO together with a mailto: URI limits the chooser to apps that handle
		        // mail addresses. The subject and body are passed as extras.
		        intent.setAction(Intent.ACTION_SENDTO);
		        
		        	//Dataタイプ（Uri）のセット、アドレスのセット
		        	Uri uri = Uri.parse("mailto:support@medinfo.example");
		        	intent.setData(uri);
		        	
		        	//タイトルのセット
		        	intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		        	
		        	//本文のセット
		        	intent.putExtra(Intent.EXTRA_TEXT, TEXT);
		        
		        //インテントの起動
		        startActivity(intent);
			}
		});
		
		// The top bar is inflated with no parent and only joins the screen here, inside
		// include_layout.
		include_layout.addView(TopBarLayout);
	}
	
	/* Helpのボタンの設定 */
	public void buttonHelp(View v){
		// Opens HelpActivity with ACTION_VIEW. The public signature taking a single View is the
		// form that a layout's android:onClick attribute can call.
		Intent intent = new Intent(this, HelpActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		startActivity(intent);
	}

	
}
