/*
 * Lists every medicine not in the trash, marks each as inside or outside its dosing period, and
 * lets the user open, copy or trash an entry. displayListView reads rows through MedTrashDAO,
 * flags each with checkDrinking, and hides whichever of the empty and list layouts does not apply.
 * A long press builds a context menu whose item order carries the row id, and
 * onContextItemSelected passes that id to copyList or deleteList. Copies are written straight to
 * the medicine table under a numbered name. Tapping a row opens RegistMedicineActivity for a
 * result, and an OK result with data redraws the list.
 */
package jp.co.fenvelin.android.okusurinote;

import Model.DBMedicineEntity;
import Model.HelperTable;
import Model.MedTrashDAO;
import Model.ModelMedicineList;

import adapter.AdapterMedicineList;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.fenvelin.library.core.PRAnalytics;

import java.util.ArrayList;
import java.util.Calendar;

import org.torvolor.util.AlarmUtils2;

public class MedicineListActivity extends Activity {

	/**
	 * Request code for the edit screen, and onActivityResult redraws the list only for results
	 * tagged with it.
	 */
	private final int intent_code1 = 1001;

	/**
	 * Platform line separator, used to break lines in the trash confirmation message.
	 */
	String BR = System.getProperty("line.separator");

	//コンテキストメニューアイテムのID
	static final int CONTEXT_MENU1_ID = 0;
	static final int CONTEXT_MENU2_ID = 1;
	static final int CONTEXT_MENU3_ID = 2;
	/**
	 * CONTEXT_MENU4_ID is added to the menu first, so the menu order does not follow this
	 * numbering, and only the item ID selects the action.
	 */
	static final int CONTEXT_MENU4_ID = 3;

	/**
	 * Texts of the row last long-pressed, set in onCreateContextMenu and shown in the trash
	 * confirmation.
	 */
	String med_text1 = "";
	String med_text2 = "";

	/**
	 * The fields from here to cate hold the single record read by copyList and are written back as
	 * the copy, and each copy overwrites them.
	 */
	private String member;
	private String medicine;
	private int get_y;
	private int get_m;
	private int get_d;
	private int period;
	private int interval;
	private float quantity;
	private String unit;
	private String image;
	/**
	 * check_flag and memo are static, so the values from the most recent copy are shared by every
	 * instance and readable from other classes.
	 */
	public static int check_flag;
	private String check_times;
	private String cate;
	public static String memo;

	/**
	 * Holds the number of list entries after displayListView, and copyList overwrites it with the
	 * row count of its lookup.
	 */
	private int row_num;

	//＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜
	//　起動
	//＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＜＜＜＜＜＜＜＜＜＜
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lo_medicine_list);

        IncludeTopBar();
    	displayListView();
    }

	//＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜
	//	ページトラッキング
	//＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＜＜＜＜＜＜＜＜＜
	@Override
	protected void onResume() {
		super.onResume();
		// Logs a page view each time the screen comes to the front, including on return from the
		// edit screen.
		PRAnalytics.getInstance().pageview("medicineList");
	}

    //＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜　
    //　表示するリストデータをリストビューに渡す
    //＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＜
    private void displayListView() {
    	// Rebuilds the list from scratch on each call, which happens from onCreate, after each
    	// copy and after an OK edit result.
    	ArrayList<ModelMedicineList> mMedicineList = new ArrayList<ModelMedicineList>();

		// データ取得
		SQLiteDatabase db = new HelperTable(this).getWritableDatabase();
		MedTrashDAO dao = new MedTrashDAO(db);
		ArrayList<DBMedicineEntity> listall = dao.findMedicineAllWithoutTrash();
		// The entities are already loaded into listall, so the database can be closed before the
		// loop reads them.
		db.close();

		int triage_flag;
		row_num = 0;
		int image_count = 0;
		for(DBMedicineEntity entity : listall) {
			int get_id = entity.get_id();
			String get_member = entity.getMember();
			String get_medicine = entity.getMedicine();
			String get_image = entity.getImage();
			// Counts entries with a non-empty image path, because only then is storage permission
			// requested.
			if (!get_image.isEmpty()) {
				image_count = image_count + 1;
			}
			// triage_flag is 1 while the dosing period is still running and 0 after it, and it is
			// handed to the adapter with each row.
			if(checkDrinking(entity)){
				triage_flag = 1;
			}else{
				triage_flag = 0;
			}
			int get_interval = entity.getInterval();

			// Member names are wrapped for display, so a member A shows as 【 A 】.
			String member_name = "【 " + get_member + " 】";
			mMedicineList.add(new ModelMedicineList(get_id, get_image, member_name, get_medicine, triage_flag, get_interval));
			row_num = row_num + 1;
		}

        // With no rows, layout2 is hidden and layout1 stays visible. Otherwise layout1 is hidden
        // and the list is filled.
        if (row_num < 1) {
            LinearLayout li = (LinearLayout) findViewById(R.id.layout2);
            li.setVisibility(View.GONE);
        } else {
            LinearLayout li = (LinearLayout) findViewById(R.id.layout1);
            li.setVisibility(View.GONE);

	        //Android6.0対応
	        if ( image_count > 0  && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
	            // Runs only on Android 6.0 (M) and later, where permissions are granted at
	            // runtime, and only when at least one row has an image.
	            checkPermission();
	        }

	        AdapterMedicineList adapter = new AdapterMedicineList(MedicineListActivity.this, R.layout.line_medicine_list, mMedicineList);

	        ListView listView = (ListView) findViewById(R.id.listView);

	        listView.setAdapter(adapter);

	        //コンテキストメニュー登録
	        registerForContextMenu(listView);

	        // Opens the edit screen with the row's database id as DB_ID, and the outcome comes
	        // back to onActivityResult under intent_code1.
	        listView.setOnItemClickListener(new OnItemClickListener() {
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	            	ModelMedicineList medicineInfo = (ModelMedicineList)parent.getItemAtPosition(position);
	            	int sendid = medicineInfo.getId();

	    			// RegistMedicineActivityの起動
	    			Intent intent = new Intent(getApplicationContext(),RegistMedicineActivity.class);
	    			intent.putExtra("DB_ID", sendid);
	    			intent.setAction(Intent.ACTION_VIEW);
	    			startActivityForResult(intent,intent_code1);

	            }
	          });
        }
    }

    // 服用期間内かどうかを判定する
    public static boolean checkDrinking(DBMedicineEntity dv){
        // Builds the end date at midnight as the start date plus period * (interval + 1) days,
        // then compares it with today's midnight. get_m goes straight into Calendar.set, so it
        // must be 0-based, as copyList stores it. Example: a start on the 1st with period 7 and
        // interval 1 adds 14 days, so days 1 through 14 count as inside and the 15th does not.
        Calendar settime =  Calendar.getInstance();
        settime.set(dv.getGet_y(), dv.getGet_m(), dv.getGet_d());
        settime.set(Calendar.HOUR_OF_DAY, 0); //時間
        settime.set(Calendar.MINUTE, 0);      //分
        settime.set(Calendar.SECOND, 0);      //秒
        settime.set(Calendar.MILLISECOND, 0);
        // Adding to DAY_OF_YEAR rolls correctly across month and year ends.
        settime.add(Calendar.DAY_OF_YEAR, dv.getPeriod() * (dv.getInterval() + 1));

        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0); //時間
        today.set(Calendar.MINUTE, 0);      //分
        today.set(Calendar.SECOND, 0);      //秒
        today.set(Calendar.MILLISECOND, 0);

        // The comparison is strict, so on the end date itself the method returns false.
        if(today.compareTo(settime) < 0) {
            return true;
        }

        return false;
    }

    //＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜
  	// 　コンテキストメニュー（アイテムを長押ししたときに出現）
  	//＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Runs on a long press of a list row, and the cast holds because only the ListView was
        // registered for a context menu.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        ListView lv = (ListView) v;
        ModelMedicineList medicinInfo = (ModelMedicineList) lv.getItemAtPosition(info.position);

        // The row id goes into each item's order value, not its ID, and onContextItemSelected
        // reads it back with getOrder. All four items share that order, so they appear in the
        // order they are added.
        int sendid = medicinInfo.getId();
        // Saved here because the trash dialog needs the row's texts after the menu closes.
        med_text1 = medicinInfo.getText1();
        med_text2 = medicinInfo.getText2();

        //コンテキストメニュータイトル
        menu.setHeaderTitle("メニュータイトル");

        //メニューアイテム追加 add(groupId, menuId, order, title)
        menu.add(0, CONTEXT_MENU4_ID, sendid, "日付を今日にしてコピー");
        menu.add(0, CONTEXT_MENU1_ID, sendid, "そのままコピー");
        menu.add(0, CONTEXT_MENU2_ID, sendid, "ゴミ箱へ移動");
        menu.add(0, CONTEXT_MENU3_ID, sendid, "戻る");
    }

    //＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜
    // 　コンテキストメニューの選択項目（ボタン）のクリックで発動するメソッド
    // 　選択されたデータの詳細情報取得などのボタン動作を入力
    //＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞
    public boolean onContextItemSelected(MenuItem item) {
        // The row id carried in the order field by onCreateContextMenu.
        int id = item.getOrder();

        int item_id = item.getItemId();
        switch(item_id){
        case CONTEXT_MENU1_ID:
            // Copy with the original date (flag 0), then redraw so the new row shows.
            copyList(id,0);
            displayListView();
            return true;
        case CONTEXT_MENU2_ID:
            // No redraw happens here, because the dialog's positive button rebuilds the screen
            // after the move.
            deleteList(id,med_text1,med_text2);
            return true;
        case CONTEXT_MENU3_ID:
            return true;
        case CONTEXT_MENU4_ID:
            // Copy with today's date (flag 1), then redraw.
            copyList(id,1);
            displayListView();
            return true;
        default:
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Asks for confirmation first. Only the positive button inserts the id into the trash table,
     * rebuilds the screen and cancels that medicine's dose and expiry alarms. Cancel does nothing.
     * _id is final because the anonymous listener reads it.
     */
    private void deleteList(final int _id,String t1,String t2){

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MedicineListActivity.this);
        alertDialog.setTitle("ゴミ箱へ移動");                          // タイトル設定
        alertDialog.setMessage(
                "お薬をゴミ箱へ移動します。過去の服用チェックは残ります。"+BR
                        +"移動したお薬の情報は、ゴミ箱より復元ができます"
                        +BR+t1
                        +BR+t2
        );                                                                // メッセージ設定
        alertDialog.setIcon(R.drawable.error);
        alertDialog.setPositiveButton("移動", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OKボタン押下時の処理

                SQLiteDatabase db = new HelperTable(getApplicationContext()).getWritableDatabase();

                //ゴミ箱へ移動
                MedTrashDAO dao = new MedTrashDAO(db);
                dao.insert(_id);

                db.close();

                // Calling onCreate again sets the content view anew and reruns IncludeTopBar and
                // displayListView, which is how the trashed row leaves the list.
                onCreate(null);

                //アラームキャンセル処理
                AlarmUtils2.cancelMedicineAlarmById(getApplicationContext(),_id);
                //期限アラームの削除処理
                AlarmUtils2.cancelExpireAlarmById(getApplicationContext(),_id);
            }
        });
        alertDialog.setNegativeButton("キャンセル", null);
        alertDialog.show();

    }

    //＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜　
    //　コピー機能
    //＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＜
    private void copyList(int id, int date_flag) {
        // Reads the record with this id into the fields, optionally replaces its date with today,
        // renames it with a copy number, inserts it and shows a confirmation dialog. Cursor
        // columns 1 to 14 follow the table's column order. Column 0 is never read or put into the
        // values, so it is not copied.
        SQLiteDatabase db = new HelperTable(this).getWritableDatabase();

        // コピー用にデータ読み込み
        String query = "select * from " + HelperTable.tb_name_medicine + " where _id=" + id + ";";
        try {
            SQLiteCursor cursor = (SQLiteCursor) db.rawQuery(query, null);
            row_num = cursor.getCount();

            cursor.moveToFirst();

            //記録を取得
            member = cursor.getString(1);
            medicine = cursor.getString(2);
            get_y = cursor.getInt(3);
            get_m = cursor.getInt(4);
            get_d = cursor.getInt(5);
            period = cursor.getInt(6);
            interval = cursor.getInt(7);
            quantity = cursor.getFloat(8);
            unit = cursor.getString(9);
            image = cursor.getString(10);
            check_flag = cursor.getInt(11);
            check_times = cursor.getString(12);
            cate = cursor.getString(13);
            memo = cursor.getString(14);

            cursor.close();

        } catch (SQLException e) {
            Log.e("ERROR", e.toString());
        }

        if (date_flag == 1) {
            // Calendar.MONTH is 0-based, matching what checkDrinking passes back into
            // Calendar.set.
            Calendar c = Calendar.getInstance();
            get_y = c.get(Calendar.YEAR);
            get_m = c.get(Calendar.MONTH);
            get_d = c.get(Calendar.DAY_OF_MONTH);
        }

        // +++++++++受け取ったレコードの薬名コピーした薬を判別++++++++++

        //薬名コピー文字列後部の ")"の検出
        int str_len = medicine.length();

        String name_end;

        // A name of 4 or more chars ending in a "(n)" suffix loses it, whatever the digits of n.
        // For example, "Aspirin(2)" and "Aspirin(12)" become "Aspirin".
        if(str_len<4) {
            // For names shorter than 4 characters, name_end is the whole name and cannot equal
            // ")", so a name like "(1)" keeps its brackets.
            name_end = medicine;
        }else{
            name_end = medicine.substring(str_len-1,str_len);
        }

        if(name_end.equals(")")){
            // Only a bracketed number at the very end is removed, so "Cold(a)" ends with ")" but
            // stays unchanged.
            medicine =  medicine.replaceFirst("\\(\\d+\\)$", "");
        }

        // The pattern is bound as a parameter, so quotes in a medicine name cannot break the
        // statement.
        String select = "select medicine from " + HelperTable.tb_name_medicine + " where medicine like ?;";

        //薬名コピー後の数字を取得
        int copy_number = 0;

        try {
            // "(%)" matches a bracketed suffix of any length, so "(10)" counts as well as "(2)" and
            // the base name itself is not counted. "_" or "%" in a name also act as wildcards.
            SQLiteCursor cursor = (SQLiteCursor) db.rawQuery(select, new String[]{medicine + "(%)"});
            copy_number = cursor.getCount();
            cursor.close();
        } catch (SQLException e) {
            Log.e("ERROR", e.toString());
        }

        // Adding 2 treats the base name as number 1, so the first copy becomes (2). For example,
        // with Aspirin, Aspirin(2) and Aspirin(3) stored, the query finds 2 rows and the new name
        // is Aspirin(4).
        copy_number = copy_number + 2;

        medicine = medicine + "(" + copy_number + ")";

        //対象をデータベースへ書き込み INSERT
        ContentValues values=new ContentValues();
        // Keys must match the medicine table's column names, and quantity goes in as a float.
        values.put("member", member);
        values.put("medicine", medicine);
        values.put("get_y", get_y);
        values.put("get_m", get_m);
        values.put("get_d", get_d);
        values.put("period", period);
        values.put("interval", interval);
        values.put("quantity", quantity);
        values.put("unit", unit);
        values.put("image", image);
        values.put("check_flag", check_flag);
        values.put("check_times", check_times);
        values.put("cate",cate);
        values.put("memo",memo);

        db.insert(HelperTable.tb_name_medicine,null, values);

        db.close();

        confirmDialog();
    }

    //＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜
    //　コピー完了ダイアログ
    //＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＜＜
    private void confirmDialog() {

        // Shown after every copy, and its OK button only closes it.
        // setCanceledOnTouchOutside(false) is applied after show, so a touch outside does not
        // dismiss it.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("コピー完了");        // タイトル設定
        alertDialog.setMessage(
                "コピーを完了しました。" + "\n"
                        + "再処方で用量が変更になった場合や、貰った日付を変更したい場合はリストをタップして編集してください。"
        );                    // メッセージ設定
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                // OKボタン押下時
            }
        });
        AlertDialog alert = alertDialog.create();
        alert.show();
        alert.setCanceledOnTouchOutside(false);
    }

    //＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜
  	//　アップバーインクルード
  	//＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＜＜＜＜＜＜＜＜＜＜
  	private void IncludeTopBar() {
  		// The left button finishes this screen. The right button opens TrashListActivity and also
  		// finishes this one, so backing out of the trash does not return here.
  		LinearLayout re_layout = (LinearLayout) findViewById(R.id.include_layout);

  		LayoutInflater l_inflater = (LayoutInflater) getApplicationContext()
  				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  		LinearLayout layout = (LinearLayout) l_inflater.inflate(
  				R.layout.include_upbar_buttons, null);

  		Button btnLeft = (Button) layout.findViewById(R.id.ButtonLEFT);
  		btnLeft.setText("戻る");
  		btnLeft.setOnClickListener(new View.OnClickListener() {
  			public void onClick(View v) {
  				finish();
  			}
  		});

		Button btnRight = (Button) layout.findViewById(R.id.ButtonRIGHT);
		btnRight.setText("ゴミ箱");
		btnRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                Intent intent = new Intent(MedicineListActivity.this,TrashListActivity.class);
                startActivity(intent);
                finish();
			}
		});

		TextView textCentor = (TextView) layout.findViewById(R.id.TextCENTER);
  		textCentor.setText("お薬一覧");

  		re_layout.addView(layout);
  	}

  	//＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜
  	//　お薬登録への Intent
  	//＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＜＜
  	public void buttonMenuReg(View view) {
		// Public with a View parameter so a layout onClick attribute can invoke it. It opens the
		// register screen without a DB_ID extra and finishes this list, so no result comes back
		// here.
		Intent intent = new Intent(this,RegistMedicineActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		startActivity(intent);
		finish();
	}

    //＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜
    //　再表示用にデータを受け取り
    //＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＜
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Redraws only when the edit screen returned RESULT_OK for intent_code1 with a non-null
        // Intent, so a cancelled edit leaves the list as it was.
        if (resultCode == RESULT_OK && requestCode == intent_code1) {
            if (null != data) {

                //リスト再表示
            	displayListView();

            }
        }
    }

	//＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜
	//　Android6.0追加処理
	//　情報の書き込み許可をユーザーより取得する必要があるため
	//＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＜＜＜＜＜＜＜＜＜＜＜
	//定数フィールド: パーミッションのリクエストコード
	private static final int REQUEST_PERMISSION = 10006;

	/**
	 * Requests WRITE_EXTERNAL_STORAGE only when it is not yet granted, and an existing grant needs
	 * no further step here.
	 */
	private void checkPermission() {
	    // 既に許可している
	    if ( ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
	        // 書き込み
	    }// 拒否していた場合
	    else{
	        requestStoragePermission(REQUEST_PERMISSION);
	    }
	}

	// 許可を求める
	private void requestStoragePermission(int requestCode) {

	    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

	        // ユーザーが許可/拒否を選択する権限要求ダイアログを表示
	        ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);

	    } else {
	        // 本アプリで初めて権限要求する場合、もしくは今後表示しない設定がユーザーによって行われた場合、ダイアログは表示されない

	        // 許可を求めるダイアログを表示する
	        ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
	    }
	}

	// パーミッションのリクエストの結果を受け取る
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    // Handles only this screen's request code. A grant returns quietly, while a denial or an
	    // empty result array shows RegistMedicineActivity's toast.
	    if ( requestCode == REQUEST_PERMISSION ) {
	        if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
	            return;
	        } else {
	            RegistMedicineActivity.showToast(this);
	        }
	    }
	}

}
