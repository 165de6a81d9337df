/*
 * Lets the user log one dose of an as-needed medicine at a chosen date and time. onCreate seeds
 * the date and time fields with the current moment and wires the three picker buttons to onClick.
 * onClick opens a date picker, a time picker or a single-choice list of medicines read from the
 * medicine table, and each dialog writes its choice back into the shared fields and the button
 * label. The top bar's right button then inserts a check row built from those fields, only after a
 * medicine has been picked, and returns RESULT_OK to the caller.
 */
package jp.co.fenvelin.android.okusurinote;

import Model.HelperTable;
import Model.ModelTonpuku;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fenvelin.library.core.PRAnalytics;

import java.util.ArrayList;
import java.util.Calendar;

public class TonpukuActivity extends Activity implements View.OnClickListener{
	
	//****内部変数****
	private Button button_date; //日付
	private Button button_time; //時刻
	private Button button_medicine; //お薬
	/**
	 * Database ID of the chosen medicine; -1 means none picked yet, and the record button only
	 * writes when this is above 0.
	 */
	private int db_id_m; //DBのID 登録したお薬
	/**
	 * Year, zero-based month (as Calendar and DatePicker use it) and day of month for the record.
	 */
	private int sel_y; //日付
	private int sel_m;
	private int sel_d;
	/**
	 * Hour in 24-hour form and minute for the record.
	 */
	private int time_h; //時刻
	private int time_m;
	//ダイアログ用
	private int selected_item;
		
	//==========================================================================================
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lo_tonpuku);
		
        //上段を作る
        IncludeTopBar();
        
	    //日付を設定
	    Calendar cal = Calendar.getInstance();
	    sel_y = cal.get(Calendar.YEAR);
	    sel_m = cal.get(Calendar.MONTH);
	    sel_d = cal.get(Calendar.DATE);
	    
	    //時刻を設定
	    time_h = cal.get(Calendar.HOUR_OF_DAY);
	    time_m = cal.get(Calendar.MINUTE);
	    
	    // Starts with no medicine, so pressing the record button before choosing one shows the
	    // error dialog instead of inserting.
	    db_id_m = -1;
	    
	    //日付
        button_date = (Button) findViewById(R.id.bt_date);
        // The month is shown one-based and both month and day are zero-padded, so month index 2
        // and day 5 appear as "/03/05".
        String buttonval = sel_y + "/"+ String.format("%1$02d",sel_m+1) + "/" + String.format("%1$02d",sel_d) ;
        button_date.setText(buttonval);
        button_date.setOnClickListener(this);	
        
        //時刻
        button_time = (Button) findViewById(R.id.bt_time);
        String buttontime = String.format("%1$02d",time_h) + ":" + String.format("%1$02d",time_m) ;
        button_time.setText(buttontime);
        button_time.setOnClickListener(this);
        
	    //お薬
	    button_medicine = (Button) findViewById(R.id.bt_medicine);
	    button_medicine.setOnClickListener(this);
    }	
	//==========================================================================================
	@Override
	public void onClick(View v) {
		if(v == button_date){
			AlertDialog.Builder dialog_builder = new AlertDialog.Builder(this);
			//このダイアログでdatepickerが使われていることを表す　引数はActivityクラが継承されたインスタンスhs
			final DatePicker datePicker = new DatePicker(this);
			//calanderクラスから取得した年月日を設定している　引数は年　月　日　OnDateChangedListener
			datePicker.init(sel_y, sel_m, sel_d, null);//DatePick
	        //ダイアログを表示 引数はインスタンス参照　今回の場合はdatepickerの中身を参照している
			dialog_builder.setView(datePicker);
	        //ここからはおなじみのタイトル　ボタン　イベント処理 
			dialog_builder.setTitle("日付選択");
	        dialog_builder.setNegativeButton("戻る", null);
	        //Positive設定
	        dialog_builder.setPositiveButton("決定",new DialogInterface.OnClickListener(){
				//引数はインターフェース　第一引数インターフェースのインスタンス第二引数ダイアログの識別子
				public void onClick(DialogInterface dialog, int which) {
	                // The picker returns the same zero-based month, so the stored fields and the
	                // label formula stay consistent with onCreate.
	                sel_y = datePicker.getYear();
	                sel_m = datePicker.getMonth();
	                sel_d = datePicker.getDayOfMonth();
                    //ボタン文字列変更
                    String buttonval = sel_y + "/"+ String.format("%1$02d",sel_m+1) + "/" + String.format("%1$02d",sel_d) ;
                    button_date.setText(buttonval);
				}});
	        //最後にcreate()で作ったものをshowする
	        AlertDialog alert = dialog_builder.create();
	        alert.show();
		}
		else if (v == button_time){
			// The last argument true selects the 24-hour picker, matching the HOUR_OF_DAY value
			// kept in time_h.
			TimePickerDialog tpd = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener(){
	            //引数１：ビューの参照？ 引数２，３：時間、分
	            public void onTimeSet(TimePicker view, int h, int m) {
	                //フィールドに格納
	                time_h = h;
	                time_m = m;
	                //ボタン文字列変更
	                String buttontime = String.format("%1$02d",time_h) + ":" + String.format("%1$02d",time_m) ;
	                button_time.setText(buttontime);
	            }
	    }, time_h, time_m, true);
	    tpd.setTitle("時刻選択"); //タイトル
	    tpd.show();       //表示
		}
		else if (v == button_medicine){//頓服薬

			// Cleared on every open, so the list starts with no row checked and OK changes nothing
			// until a row is tapped.
			selected_item = -1;
			//この項目のインデックス保存用
			
			final ArrayList<ModelTonpuku> medList = new ArrayList<ModelTonpuku>();
			//お薬情報ArrayList
			HelperTable helper_table = new HelperTable(this);
			SQLiteDatabase db = helper_table.getWritableDatabase();	
			//お薬登録されたものか全部見る
			//必要なのは登録されたお薬名、表示順、interval 選択肢で使う 
			String query = "select * from "+ HelperTable.tb_name_medicine + " WHERE interval='7';" ;	
			try {
				// Only medicines whose interval column is '7' are listed; column 0 is read as the
				// row ID and column 2 as the name.
				SQLiteCursor selectedCursor = (SQLiteCursor) db.rawQuery(query,null);
				int cursor_count = selectedCursor.getCount();
				//カーソルの数
				selectedCursor.moveToFirst();
				//カーソルを一番最初に持って行く
				for(int i=0; i < cursor_count; i++){
					int get_id_m = selectedCursor.getInt(0);
					//お薬名
					String get_drug_name = selectedCursor.getString(2);
					//表示用にArrayList一時格納
					ModelTonpuku tmp = new ModelTonpuku(get_id_m,get_drug_name);
					medList.add(tmp);
					//カーソルを次に進める
					selectedCursor.moveToNext();
				}
				//カーソルを閉じる
				selectedCursor.close();				
			}
			catch(SQLException e) {
				// A query failure is only logged, which leaves medList empty so the "not
				// registered" dialog appears below.
				Log.e("ERROR", e.toString());
			}	
	 		//接続を閉じる
			db.close();
			//必要な項目だけ抽出して表示
			if(medList.size() > 0){
				// The labels are copied in medList order, so a dialog position is also a medList
				// index.
				String[] items = new String[medList.size()];
				for (int i=0; i<medList.size(); i++){
					items[i] = medList.get(i).getText1();
				}
				//アラートダイアログ準備
				DialogInterface.OnClickListener listenerSubmit;
				//alertdialogを作成
				AlertDialog.Builder drugDialog = new AlertDialog.Builder(this);
				drugDialog.setTitle("頓服薬を選択してください").setSingleChoiceItems(items,selected_item,new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int item) {
        				//クリック処理
        				selected_item = item;
        			}
				});			
				//ダイアログにリスナー付加
				listenerSubmit = new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int item) {
        				// Pressing OK without tapping any row leaves the previous choice and label
        				// unchanged.
        				if(selected_item != -1){//なにかチェック入れた
        					// selected_item indexes medList directly, because items was built in
        					// the same order. It changes only through the single-choice click.
        					db_id_m = medList.get(selected_item).getId();//リスト１の順番は保持されているDBのIDが入っている
        					button_medicine.setText(medList.get(selected_item).getText1());//選択したお薬
        				}
        			}
				};
				drugDialog.setPositiveButton("OK", listenerSubmit);
				drugDialog.setNegativeButton("キャンセル",null);
				drugDialog.show();
			}
			else{
				// Shown when the query returned no as-needed medicines or failed.
				new AlertDialog.Builder(this)
        		.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle("エラー")
				.setPositiveButton("OK",null)
				.setMessage("頓服薬が登録されていません")
				.show();
			}
		}
	}

	//***********************************
	//上段アレンジ
	private void IncludeTopBar(){	
		//部品を取得
		LinearLayout linearLayout_include = (LinearLayout) findViewById( R.id.include_layout );
		//もう一つの部品を取得
        final LinearLayout linearLayout_add = (LinearLayout)((LayoutInflater) getApplicationContext()
    			.getSystemService(Context.LAYOUT_INFLATER_SERVICE)) 
    			    .inflate(R.layout.include_upbar_buttons, null);
        //左のボタン
        final Button addButton_l = (Button)linearLayout_add.findViewById(R.id.ButtonLEFT);
        addButton_l.setText("戻る");
        addButton_l.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				// Back closes the screen without setting a result.
				finish();
            }
        });
        
        //右のボタン
        final Button addButton_r = (Button)linearLayout_add.findViewById(R.id.ButtonRIGHT);
        addButton_r.setText("服用する");
        addButton_r.setTextSize(12);
        addButton_r.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	PRAnalytics prAnalytics = PRAnalytics.getInstance();
            	// The analytics event is sent on every press, even when no medicine has been
            	// chosen.
            	prAnalytics.log("服用チェック","服用チェック_頓服薬","");
            	if(db_id_m > 0){
            		//データを入れる
                	HelperTable helper_table = new HelperTable(getApplicationContext());
        			SQLiteDatabase db = helper_table.getWritableDatabase();
        			//データ設定
                    ContentValues values = new ContentValues();
                    //設定された時間をチェックにセットする
            		values.put("check_date_y", sel_y);
            		// The month is stored zero-based as kept in sel_m, not one-based as shown on
            		// the button.
            		values.put("check_date_m", sel_m);
            		values.put("check_date_d", sel_d);
            		values.put("med_dbid"	 , db_id_m );
            		// time_dbid is fixed at 0 and check_flag at 1 for every row written here.
            		values.put("time_dbid"	 , 0 );
            		values.put("check_flag"	 , 1);//服用したらOKの1
            		values.put("check_time_h", time_h);
            		values.put("check_time_m", time_m);
                	//設定の書き込み
            		db.insert(HelperTable.tb_name_check, null, values);
                	//接続を閉じる
    				db.close();
        				
                    Toast.makeText(getApplicationContext(), "服用しました！", Toast.LENGTH_LONG).show();
            		//元のActivityにもどる
            		Intent result = new Intent();
            		//setResultメソッドの引数は２つ １：結果コード ２：結果データ
            		//この処理は「result」に格納された情報を　呼び出し元に返すことを意味する
            		TonpukuActivity.this.setResult( android.app.Activity.RESULT_OK, result );
            		// The result intent carries no data; the caller learns of success only through
            		// RESULT_OK.
            		finish();
            	}
            	else{
					// Reached while db_id_m is still -1, that is, when no medicine was confirmed
					// in the list dialog.
					new AlertDialog.Builder(TonpukuActivity.this)
            		.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle("エラー")
					.setPositiveButton("OK",null)
					.setMessage("頓服薬が選択されていません")
					.show();
            	}
            }
        });

        //真ん中のテキスト
		final TextView tv = (TextView)linearLayout_add.findViewById(R.id.TextCENTER);
		tv.setText("頓服薬の服用");  
        //部品を置く
		linearLayout_include.addView( linearLayout_add );			
	}

}
