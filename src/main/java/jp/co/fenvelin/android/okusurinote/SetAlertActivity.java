/*
 * Lets the user choose how many days before expiry an alert fires, from six fixed choices, and
 * stores the choice in the alert table. displayListView reads the saved day count into
 * check_number, shows it as the text of a single list row, and opens a single-choice dialog when
 * that row is tapped. Choosing an option updates check_number at once. Cancel or dismissal
 * restores the earlier value, and OK logs the choice, saves it to row _id 1, sets or cancels all
 * expiry alarms, and rebuilds the screen by calling onCreate again. ITEMS, TERMS and GA_ACTION are
 * parallel arrays that share one index.
 */
package jp.co.fenvelin.android.okusurinote;

import Model.HelperTable;
import Model.ModelSetAlert;

import adapter.AdapterSetAlert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvelin.library.core.PRAnalytics;

import java.util.ArrayList;

import org.torvolor.util.AlarmUtils2;

/**
 * SetAlertActivity：　期限切れアラート設定クラス
 * 期限切れアラートの設定　「アラートで通知しない」「１日前」「２日前」「３日前」「１週間前」「２週間前」
 */
public class SetAlertActivity extends Activity {
	
	//instance
	private final CharSequence[] ITEMS = {"アラートで通知しない","１日前","２日前","３日前","１週間前","２週間前"};
	/**
	 * Day counts matching ITEMS and GA_ACTION at the same index; for example, index 4 is 7 days,
	 * shown as 1週間前. A value of 0 means alerts are off.
	 */
	private final int[] TERMS = {0,1,2,3,7,14};
	private final CharSequence[] GA_ACTION = {"通知しない","1日前","2日前","3日前","1週間前","2週間前"};
	/**
	 * Holds a day count from TERMS, not a list index. It is changed by the dialog before it is
	 * saved, so it can differ from the stored value while the dialog is open.
	 */
	private int check_number;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.lo_set_alert);
        
        //UpBarのレイアウト呼び出し
        IncludeTopBar();

        displayListView();
	}

	/**
	 * ListViewの設定
	 */
	private void displayListView() {   
	    
		//データモデル生成
		ArrayList<ModelSetAlert> modellist = new ArrayList<ModelSetAlert>(); 
	    
        //現在の設定の読み込み
        HelperTable DbHelper = new HelperTable(this);  
        // A new helper and database are opened on every redraw and closed before the list is
        // built.
        SQLiteDatabase sqliteDB = DbHelper.getWritableDatabase();
        String sql = "select * from " + HelperTable.tb_name_alert + ";";
        try {
            SQLiteCursor cs = (SQLiteCursor) sqliteDB.rawQuery(sql, null);
            cs.moveToFirst();
            // Reads column index 1 of the first row, the second column of the table, which is the
            // stored day count. If the query throws SQLException, check_number keeps its previous
            // value.
            check_number = cs.getInt(1);
            cs.close();
        } catch (SQLException ex) {
            Log.e("ERROR", ex.toString());
        }
        sqliteDB.close();
        // A stored value that is not in TERMS shows as アラートで通知しない, because the lookup falls back
        // to index 0.
        String checkText = getCheckText( check_number );

		//データ追加
        modellist.add(new ModelSetAlert(0, "期限切れアラート", checkText ));
		
	    //データ割り当て
		AdapterSetAlert dataAdapter = new AdapterSetAlert(this,
                R.layout.line_set_alert, modellist );

        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(dataAdapter);

        // The listener ignores position because the list only ever holds one row.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, View view, final int position, long id){
        		
        		// 操作前の状態を復帰用に保持
        		final int oldCheckNumber = check_number;

        		//現在の設定をインデックス化
        		int oldIndex = getCheckIndex( check_number );

        		// The current value is converted to an index so the dialog pre-checks it; for
        		// example, a stored 14 pre-checks index 5, 2週間前.
        		new AlertDialog.Builder(SetAlertActivity.this)
                    .setTitle("通知したい日を選択してください")
                    .setSingleChoiceItems(ITEMS, oldIndex, new DialogInterface.OnClickListener() {
                    	// which is the dialog row index, and TERMS turns it into a day count;
                    	// tapping row 3 stores 3 in check_number before OK is pressed.
                    	public void onClick(DialogInterface dialog, int which) {
                            // 設定から、数値のみを抽出する
                            final int item = TERMS[which];
                            System.out.println( "item:" + item );
                            
                            // 選択した日付を保持
                            check_number = item;
                        }
                    })
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        	System.out.println( "id:" + check_number );
                        	// 横断GAに集計
                        	sendGA(check_number);

                        	// 設定をDBに保存
                        	HelperTable DbHelper = new HelperTable(getApplicationContext());  
                            SQLiteDatabase sqliteDB = DbHelper.getWritableDatabase();

                            // DBに渡す内容をセット
                            android.content.ContentValues values = new android.content.ContentValues();

                            values .put("check_num", check_number);
                            // Updates only the row whose _id is 1, so the setting is expected to
                            // live in that single row.
                            sqliteDB.update(HelperTable.tb_name_alert, values , "_id = ?",new String[] {"1"});
                            sqliteDB.close();

							// Any non-zero day count schedules every expiry alarm. 0 removes them
							// all.
							if ( check_number != 0 ) {
								// 期限切れアラームを設定
								AlarmUtils2.setExpireAlarmAll(getApplicationContext());
							} else {
								// 期限切れアラームを解除
								AlarmUtils2.cancelExpireAlarmAll(getApplicationContext());
							}
                            
                            //再描画
							onCreate(null);
                          }
                     })
                     .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                    	 // Both cancel paths restore the value, because the single-choice callback
                    	 // has already overwritten check_number.
                    	 public void onClick(DialogInterface dialog, int which) {
                        	 // 操作前の状態に戻す
                        	 check_number = oldCheckNumber;
                         }
                     })
                     .setOnCancelListener(new DialogInterface.OnCancelListener() {
                         public void onCancel(DialogInterface dialog) {
                             // 操作前の状態に戻す
                             check_number = oldCheckNumber;
                         }
                     })
                     .show();
			}
		});
      }

    /**
     * check_numからlist番号に変換<br />
     *
     * @param checkNum 設定数値
     * @return リスト番号
     */
    private int getCheckIndex(int checkNum) {
        // 数値から選択肢番号に変換
        int oldIndex = 0;
        // Returns the index of the first TERMS entry equal to checkNum, or 0 when none match.
        for ( int i = 0 ; i < TERMS.length ; i++ ) {
        	int value = TERMS[i];
        	if ( checkNum == value ) {
            	oldIndex = i;
            	break;
            }
        }
        return oldIndex;
    }

    /**
     * check_numからlistテキストに変換<br />
     *
     * @param checkNum 設定数値
     * @return リストテキスト
     */
    private String getCheckText(int checkNum) {
        // 数値から選択肢番号に変換
        int index = 0;
        for ( int i = 0 ; i < TERMS.length ; i++ ) {
        	int value = TERMS[i];
        	if ( checkNum == value ) {
            	index = i;
            	break;
            }
        }
        // Uses the same fallback to index 0 as getCheckIndex, so an unknown day count displays as
        // the "no alert" text.
        return ITEMS[index].toString();
    }


    /**
     * TopBarのレイアウト設定 
     * <ul>
     *   <li>左側：戻る</li>
     *   <li>右側：-</li>
     * </ul>
     */
    private void IncludeTopBar(){
		//インクルードレイアウトの指定
		LinearLayout include_layout = (LinearLayout)findViewById(R.id.include_layout);
		
		//インクルードXML呼び出し
		LinearLayout TopBarLayout
			=(LinearLayout)((LayoutInflater)getApplicationContext()
									.getSystemService(LAYOUT_INFLATER_SERVICE))
									.inflate(R.layout.include_upbar_button_left, null);
		
		//TOPBARに表示するTEXTの設定
		Button LeftButton = (Button)TopBarLayout.findViewById(R.id.ButtonLEFT);
		LeftButton.setText("戻る");
		LeftButton.setOnClickListener(new View.OnClickListener(){
	    	public void onClick(View view){
	    		finish();
	    	}
	    });
    	
    	TextView CenterText = (TextView)TopBarLayout.findViewById(R.id.TextCENTER);
    	CenterText.setText("期限切れアラート設定");
		
		include_layout.addView(TopBarLayout);
	}

    private void sendGA(int id) {
        // Logs one event whose action is the GA_ACTION label for the matching day count. The TERMS
        // values are unique, so at most one event is sent, and a value not in TERMS sends nothing.
        for ( int i = 0 ; i < TERMS.length ; i++ ) {
        	int value = TERMS[i];
        	if ( id == value ) {
            	PRAnalytics analytics = PRAnalytics.getInstance();
            	analytics.log("設定", "設定_期限切れアラート設定_"+ GA_ACTION[i] , "");
            }
        }
    }
}
