/*
 * Lets the user type a medicine name with suggestions and returns it to the caller. onCreate fills
 * an AutoCompleteTextView with the names in ClassMedicine.text followed by those in
 * ClassMedicine2.text, and pre-fills it from the NAME extra. The top bar's left button sends the
 * current text back as value_1 with RESULT_OK and finishes.
 */
package jp.co.fenvelin.android.okusurinote;

import Model.ClassMedicine;
import Model.ClassMedicine2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RegistMedicineNameActivity extends Activity{

	/**
	 * Kept as a field because the top bar's click listener reads it after onCreate has returned.
	 */
	private AutoCompleteTextView textView;

	//＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜
	//　起動
	//＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＜＜＜＜＜＜＜＜＜＜
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lo_setmedicinename);

        // Runs before textView is assigned, which works because the listener reads textView only
        // when clicked.
        IncludeTopBar();

        //値取得
        Intent intent = getIntent();
        String name = intent.getStringExtra("NAME");

		//初期値設定
        List<String> listBuf = new ArrayList<>();
        listBuf.addAll(Arrays.asList(ClassMedicine.text));
        listBuf.addAll(Arrays.asList(ClassMedicine2.text));
        // Both name sources are merged into one array for the adapter, and a name present in both
        // is listed twice.
        String[] medicineNames = listBuf.toArray(new String[listBuf.size()]);

        // Activity経由でレイアウトを取得
        textView = (AutoCompleteTextView)findViewById(R.id.autocomplete_country);

		// アダプターを設定
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.list_item, medicineNames);
		textView.setAdapter(adapter);

		// 入力開始文字数
		textView.setText(name);
		// A threshold of 1 shows suggestions after the first typed character, and a missing NAME
		// extra leaves the field empty.
		textView.setThreshold(1);

        // Opens the soft keyboard with the screen so typing can start at once.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

    }

	//＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜
  	//　アップバーインクルード
  	//＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＜＜＜＜＜＜＜＜＜＜＜＜＜
  	private void IncludeTopBar() {
  		LinearLayout re_layout = (LinearLayout) findViewById(R.id.include_layout);

  		LayoutInflater l_inflater = (LayoutInflater) getApplicationContext()
  				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  		LinearLayout layout = (LinearLayout) l_inflater.inflate(
  				R.layout.include_upbar_button_left, null);

  		Button btnLeft = (Button) layout.findViewById(R.id.ButtonLEFT);
  		btnLeft.setTextSize(12);
  		btnLeft.setText("お薬登録");
  		btnLeft.setOnClickListener(new View.OnClickListener() {
  			public void onClick(View v) {

  		  		//入力値取得
  	            String name = textView.getText().toString();
  	            //データを渡す独自Intent作成.
  	            Intent intent = new Intent();
  	            //入力値をセット
  	            intent.putExtra("value_1",name);
  	            // Only this button sets a result. Leaving with the back key gives the caller
  	            // RESULT_CANCELED and no value.
  	            setResult(Activity.RESULT_OK,intent);
  	            //呼び出し元に戻る
  	            finish();
  			}
  		});
  		TextView textCentor = (TextView) layout.findViewById(R.id.TextCENTER);
  		textCentor.setText("お薬名入力");

  		re_layout.addView(layout);
  	}


}
