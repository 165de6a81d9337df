/*
 * Shows the medicines held in the trash as a list and lets the user open one, delete it for good,
 * restore it, or purge the whole trash. displayListView reads trash rows through MedTrashDAO,
 * turns them into list models, and wires the tap and long-press handlers. A long press stores the
 * row's two text lines in shared fields and its id in each menu item's order, which
 * onContextItemSelected reads back. Each confirmation handler opens the database from dbHelper,
 * changes it, closes it, and calls onCreate(null) to rebuild the screen, so displayListView must
 * have run first to set dbHelper.
 */
package jp.co.fenvelin.android.okusurinote;

import Model.DBMedicineEntity;
import Model.HelperTable;
import Model.MedTrashDAO;
import Model.ModelMedicineList;
import Model.dbBackup;

import adapter.AdapterMedicineList;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;

import org.torvolor.util.AlarmRefDAO;
import org.torvolor.util.AlarmUtils2;

public class TrashListActivity extends Activity {

    /**
     * Platform line separator, used to put the row's two text lines on separate lines in the
     * dialog messages.
     */
    String BR = System.getProperty ( "line.separator" ) ;

    /**
     * Reassigned on every displayListView call; the dialog handlers reuse whichever helper was set
     * last.
     */
    HelperTable dbHelper;
    /**
     * Request code for the detail screen; onActivityResult reloads the list only when this code
     * comes back.
     */
    private final int intent_code1 = 1001;
    /**
     * Set by onCreateContextMenu from the long-pressed row and read later by onContextItemSelected
     * for the dialog text, so they always hold the most recently long-pressed row.
     */
    String med_text1 = "";
    String med_text2 = "";

    /**
     * Number of trash rows found by the last displayListView; a value below 1 selects the
     * empty-trash layout.
     */
    private int row_num;
    /**
     * The first three ids are added in onCreateContextMenu and matched in the switch of
     * onContextItemSelected.
     */
    static final int CONTEXT_MENU1_ID = 0;
    static final int CONTEXT_MENU2_ID = 1;
    static final int CONTEXT_MENU3_ID = 2;
    static final int CONTEXT_MENU4_ID = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lo_trash_list);

        // The top bar is inflated into include_layout before the list is loaded.
        IncludeTopBar();	// 上部のバー

        displayListView();

    }

    /**
     * Loads the trash rows and either shows the empty description or fills the ListView and
     * attaches the tap and long-press handlers.
     */
    private void displayListView() {

        ArrayList<ModelMedicineList> ModelList = new ArrayList<>();
        ArrayList<ModelMedicineList> ModelList_in = new ArrayList<>();

        // A new helper is created on each call, so reloads after a change read fresh data.
        dbHelper = new HelperTable(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();	// SQLite helper獲得
        MedTrashDAO med_db = new MedTrashDAO(db);
        ArrayList<DBMedicineEntity> trashArray = med_db.findMedicineTrashOnly();
        row_num = 0;
        int image_num = 0;

        // The database can be closed here because the trash rows are already held in trashArray.
        db.close();

        for(DBMedicineEntity s : trashArray)
        {
            int med_id = s.get_id();
            String med_member = s.getMember();
            String med_name = s.getMedicine();
            String med_image = s.getImage();
            // Counts rows that carry an image string; the count decides whether storage permission
            // is asked for below.
            if (!med_image.isEmpty()) {
                image_num++;
            }
            // The boolean from MedicineListActivity.checkDrinking is stored in the model as 1 or
            // 0.
            int med_drinking =  MedicineListActivity.checkDrinking(s) ? 1 : 0;
            int med_fav = s.getInterval();

            // Wraps the member name in brackets, e.g. "A" becomes "【 A 】".
            med_member = "【 " + med_member + " 】";
            ModelMedicineList model = new ModelMedicineList(med_id, med_image, med_member, med_name, med_drinking, med_fav);
            ModelList_in.add(model);
            row_num++;
        }

        //レコードが１件もなかった場合
        if(row_num < 1) {
            // With no rows, only the list area is hidden and trash_empty_desc stays visible; the
            // else branch does the reverse.
            LinearLayout layout2 = (LinearLayout) findViewById(R.id.layout2);
            layout2.setVisibility(View.GONE);

        }else{
            TextView descText = findViewById(R.id.trash_empty_desc);
            descText.setVisibility(View.GONE);

            //画像データがある場合のみパーミッション取得
            if (image_num > 0) {
                // Runtime permission requests exist only from API 23 (M) on, so older devices skip
                // the check.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    checkPermission();
                }
            }

            ModelList =  ModelList_in;

            // Create an ArrayAdapter from List
            AdapterMedicineList dataAdapter = new AdapterMedicineList(this, R.layout.line_medicine_list, ModelList);

            ListView listView = (ListView) findViewById(R.id.listView);
            // Assign adapter to ListView
            listView.setAdapter(dataAdapter);

            // Needed so a long press on a row calls onCreateContextMenu.
            registerForContextMenu(listView);

            // ListView Item Click Listener
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                // Opens RegistMedicineActivity for the tapped medicine's id with ACTION_VIEW; its
                // result comes back through onActivityResult with intent_code1.
                public void onItemClick(AdapterView<?> parent, View view, int position, long pos) {

                    int _id;
                    // アクティブなListViewItemを特定する
                    ModelMedicineList medicineInfo = (ModelMedicineList) parent.getItemAtPosition(position);
                    _id = medicineInfo.getId();
                    Intent intent = new Intent(getApplicationContext(), RegistMedicineActivity.class);
                    intent.putExtra("DB_ID", _id);
                    intent.setAction(intent.ACTION_VIEW);
                    startActivityForResult(intent, intent_code1);
                }
            });
        }
    }

    //ロングタップ時の表示
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The position in the menu info locates the long-pressed row's model in the list.
        AdapterView.AdapterContextMenuInfo menuInfo2 =
                (AdapterView.AdapterContextMenuInfo) menuInfo;
        ListView listview = (ListView) v;
        ModelMedicineList medicineInfo = (ModelMedicineList) listview.getItemAtPosition(menuInfo2.position);
        int med_id = medicineInfo.getId();
        med_text1 = medicineInfo.getText1();
        med_text2 = medicineInfo.getText2();

        menu.setHeaderTitle("メニュータイトル");
        // The medicine id is passed as the item order, so onContextItemSelected can recover it
        // with getOrder; e.g. id 42 gives order 42 on all three items.
        menu.add(Menu.NONE, CONTEXT_MENU1_ID, med_id, "削除");
        menu.add(Menu.NONE, CONTEXT_MENU2_ID, med_id, "復元");
        menu.add(Menu.NONE, CONTEXT_MENU3_ID, med_id, "戻る");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Recovers the medicine id stored as the order in onCreateContextMenu.
        final int med_id = item.getOrder();
        switch (item.getItemId()) {

            // deleteList only shows a dialog and returns, so the displayListView call below runs
            // before the user answers; the deletion itself is shown by onCreate(null) in the
            // dialog handler.
            case CONTEXT_MENU1_ID:
                // メニュー1がタップされたときの処理
                deleteList(med_id, med_text1, med_text2);
                displayListView();

                return true;
            case CONTEXT_MENU2_ID:
                // メニュー2がタップされたときの処理

                confirmDialog(med_id, med_text1, med_text2);
                displayListView();

                return true;
            // The third item only closes the menu.
            case CONTEXT_MENU3_ID:
                // メニュー3がタップされたときの処理

                return true;
        }
        // Any other item id goes to the default handling.
        return super.onContextItemSelected(item);
    }

    /**
     * Asks for confirmation, showing the row's two text lines; on confirm it deletes the medicine
     * from the database through deleteMed, then removes the same id from the backup, then rebuilds
     * the screen. A null negative listener simply dismisses the dialog.
     */
    private void deleteList(final int med_id, String text1, String text2){
        //指定のリストを削除してDB格納・バックアップからも削除

        new AlertDialog.Builder ( TrashListActivity.this )
                .setTitle ( "データ削除" )
                .setMessage ( "お薬と関連する服用チェック情報をすべて削除しますか？" + BR + "-----" + BR + text1 + BR + text2)
                .setIcon ( R.drawable.error )
                .setPositiveButton ( "削除" , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        //データベース再建
                        SQLiteDatabase db = dbHelper.getWritableDatabase();    // SQLite helper獲得
                        MedTrashDAO med_db = new MedTrashDAO(db);

                        med_db.deleteMed(med_id);
                        db.close();

                        //バックアップファイル更新
                        dbBackup dbSave;
                        dbSave = new dbBackup(TrashListActivity.this);
                        dbSave.DeleteBackupMed(med_id);

                        // Re-running onCreate resets the layout, rebuilds the top bar and reloads
                        // the list.
                        TrashListActivity.this.onCreate(null);
                    }
                } )
                .setNegativeButton("キャンセル", null)
                .show();
    }

    /**
     * Shows the restore message first; the restore itself happens only when OK is pressed, and
     * touches outside the dialog do not dismiss it.
     */
    private void confirmDialog(final int med_id, String text1, String text2){
        // リストを戻す

        AlertDialog.Builder builder = new AlertDialog.Builder(TrashListActivity.this);
        builder.setTitle("復元");
        builder.setMessage("このデータを復元しました。" + BR + "-----" + BR + text1 + BR + text2);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                //データベース再建
                SQLiteDatabase db = dbHelper.getWritableDatabase();	// SQLite helper獲得
                MedTrashDAO med_db = new MedTrashDAO(db);

                // Restoring is done by calling deleteByMedid with the chosen id.
                med_db.deleteByMedid(med_id);
                db.close();
                TrashListActivity.this.onCreate(null);

                // アラームを再設定する
                AlarmRefDAO aldb = new AlarmRefDAO(getApplicationContext());
                // After the restore, the medicine record is read back to decide whether its alarms
                // are needed again.
                DBMedicineEntity alarmDBItem = aldb.getMedicineTB(med_id);
                int flag = alarmDBItem.getAlart_flag();
                //0:アラートオフ、1:アラートオン
                if(flag == 1){
                    // Only alart_flag 1 re-registers both the medicine alarm and the expiry alarm;
                    // any other value leaves them unset.
                    AlarmUtils2.setMedicineAlarmById(getApplicationContext(), med_id);
                    AlarmUtils2.setExpireAlarmById(getApplicationContext(), med_id);
                }



            }

        });
        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
    }


    /**
     * Inflates include_upbar_buttons and fills it: the left button returns to the medicine list,
     * the right button purges the trash after confirmation, and the centre text shows the title;
     * the result is added to include_layout.
     */
    private void IncludeTopBar() {
        // top barの動的生成。
        LinearLayout layout = (LinearLayout) findViewById(R.id.include_layout);

        // Buttonのレイアウトを取得
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout addLayout = (LinearLayout) inflater.inflate(
                R.layout.include_upbar_buttons, null);

        // Despite its name, rightButton first holds the left button and is reused for the right
        // one below.
        Button rightButton = (Button) addLayout.findViewById(R.id.ButtonLEFT);
        rightButton.setText("お薬一覧");
        rightButton.setTextSize(12);
        // ボタンを押した時の処理
        rightButton.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TrashListActivity.this, MedicineListActivity.class);
                startActivity(intent);
                // Finishing takes the trash screen off the back stack, so Back does not return to
                // it.
                finish();
            }
        });

        rightButton = (Button) addLayout.findViewById(R.id.ButtonRIGHT);
        rightButton.setText("全削除");
        rightButton.setTextSize(12);
        // ボタンを押した時の処理
        rightButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // アラートダイアログ表示
                new AlertDialog.Builder(TrashListActivity.this)
                        .setTitle("全削除")
                        .setMessage("ゴミ箱から全てのお薬を削除します。よろしいですか？")
                        .setIcon(R.drawable.error)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                //データベース再建
                                SQLiteDatabase db = dbHelper.getWritableDatabase();	// SQLite helper獲得
                                MedTrashDAO med_db = new MedTrashDAO(db);

                                // Removes every trash entry in one call once OK is confirmed, then
                                // onCreate(null) shows the empty state.
                                med_db.deleteAll();
                                db.close();
                                TrashListActivity.this.onCreate(null);

                            }

                        })
                        .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
            }
        });

        TextView title = (TextView) addLayout.findViewById(R.id.TextCENTER);
        title.setText("ゴミ箱");

        layout.addView(addLayout);

    }

    //請求し終えたイベントがあるときの処理
    @Override
    protected void onActivityResult(int request, int result, Intent intent) {
        // Reloads only when the detail screen returned RESULT_OK for intent_code1 with a non-null
        // intent.
        if(result == RESULT_OK && request == intent_code1){
            if(intent != null){
                // 一覧を再表示
                displayListView();
            }
        }
    }

    //パーミッション
    private final int REQUEST_PERMISSION = 10006;

    /**
     * Requests WRITE_EXTERNAL_STORAGE only when it is not already granted; when granted, nothing
     * is done.
     */
    private void checkPermission() {
        //既に許可している
        if (PackageManager.PERMISSION_GRANTED ==
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){

        }else{//拒否していた場合
            requestStoragePermission(REQUEST_PERMISSION);
        }
    }

    //許可を求める
    private void requestStoragePermission(int id){
        // Both branches send the same request, whether or not a rationale would be shown.
        if (ActivityCompat
                .shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            ActivityCompat.requestPermissions(this, new String[]
                    {Manifest.permission.WRITE_EXTERNAL_STORAGE}, id);

        } else {
            ActivityCompat.requestPermissions(this, new String[]
                    {Manifest.permission.WRITE_EXTERNAL_STORAGE}, id);
        }

    }

    //ダイアログでユーザーの判断結果を取得する
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION: {
                // An empty result array or a denial shows RegistMedicineActivity's toast; a grant
                // needs no action.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                }else{
                    RegistMedicineActivity.showToast(this);
                }
                break;
            }
        }

    }
}
