/*
 * Creates or edits one medicine record. onCreate reads DB_ID from the intent, fills the instance
 * fields with defaults or with the stored row, and builds five list views from those fields. Row
 * taps open dialogs, or child activities started for result; onActivityResult writes the returned
 * values back into the fields and redraws the list they belong to. The top bar's save button
 * checks the fields, inserts or updates the medicine table, sets or cancels alarms through
 * AlarmUtils2 by row id, and opens RegisterFinishActivity. The alarm-volume seek bar and the photo
 * flow (permission check, camera or document picker, saved instance state) write into the same
 * fields.
 */
package jp.co.fenvelin.android.okusurinote;

import Model.ClassInterval;
import Model.HelperTable;
import Model.ModelRegistCheck;
import Model.ModelRegistImage;
import Model.ModelRegistMedicine;
import Model.ModelRegistMemo;
import Model.ModelRegistName;

import adapter.AdapterSetCheck;
import adapter.AdapterSetImage;
import adapter.AdapterSetMed;
import adapter.AdapterSetMemo;
import adapter.AdapterSetName;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.fenvelin.library.core.PRAnalytics;
import com.fenvelin.library.util.Util;

import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.torvolor.util.AlarmUtils2;

/**
 * Holds the record being edited as fields that every display method and the save handler read.
 * memo, check_flag, alarm_flag, manor_flag and seekLinear are static, so they belong to the class
 * rather than to one instance and keep their values until InitValues or notiSeekBar overwrites
 * them.
 */
public class RegistMedicineActivity extends Activity {

    /**
     * Row _id of the record being edited, or -1 when the intent had no DB_ID. The value -1 picks
     * the defaults in InitValues, the current alarm volume in notiSeekBar, and an insert rather
     * than an update on save.
     */
    private int db_id;
    private String member;
    private String medicine, image;
    /**
     * get_m is zero-based, as Calendar.MONTH and DatePicker give it, so displayListView2 adds 1
     * when printing it; month index 8 shows as 09.
     */
    private int get_y, get_m, get_d,get_hour,get_minute;
    /**
     * period is a number of days and must be at least 1 to save. interval indexes
     * ClassInterval.text, and the value 7 sets tonpuku.
     */
    private int period, interval;
    private float quantity;
    /**
     * check_times and cate hold ids ending in a comma, such as "2,5,". GetMedList splits them and
     * looks each id up; the empty string means none.
     */
    private String unit, check_times, cate;
    public static String memo;

    /**
     * A value of 1 means on. displayListView4 treats any other value as off.
     */
    public static int check_flag, alarm_flag,manor_flag;
    /**
     * Volume saved with the record. A stored -1 makes notiSeekBar use the current alarm stream
     * volume instead.
     */
    int seek_sound;
    /**
     * Choice held by an open single-choice dialog until OK is pressed; -1 means nothing is chosen
     * yet.
     */
    private int select_member, select_interval;
    /**
     * Request codes matched in onActivityResult: 1001 quantity and unit, 1002 name, 1004 dose
     * times, 1005 category.
     */
    private final int intent_code1 = 1001;
    private final int intent_code2 = 1002;
    private final int intent_code4 = 1004;
    private final int intent_code5 = 1005;
    /**
     * Name of the camera's temporary output file inside Util.getCashDirPath.
     */
    public static final String CASH_PHOTO_FILE = "photo";
    /**
     * Request codes for the camera and picker results and for the three permission requests; each
     * permission code decides what runs once access is granted.
     */
    private static final int IMAGE_CAPTURE = 10001;
    private static final int IMAGE_SELECT = 10002;
    private static final int REQUEST_PERMISSION = 10006;
    private static final int REQUEST_PERMISSION_FOR_READ = 10007;
    private static final int REQUEST_PERMISSION_FOR_GALLERY = 10008;

    /**
     * Camera output target. takePicture sets it, the IMAGE_CAPTURE result copies from it, and it
     * is saved across recreation.
     */
    private File mPhotoCashFile;
    private String mImagePath; //写真のアプリ内ディレクトリファイル

    private Button mRightButton;

    AudioManager am;
    private int intent_monar = 0;
    private int intent_seek_vol = 0;

    SeekBar notifyVolSeekBar;
    TextView notifyVolText;
    int notiVolume;
    /**
     * Default alarm ringtone, played while the bar moves in normal ringer mode and stopped 1.5 s
     * after release.
     */
    Ringtone mRingtone;


    /**
     * URI of a picked image. It is cleared after a camera photo is stored, so that
     * onSaveInstanceState falls back to mImagePath.
     */
    private Uri mImageUri;
    private ScrollView mScrollView;
    private ListView mListView2;
    /**
     * Row holding the volume controls. notiSeekBar must assign it before displayListView4 reads
     * it, and onCreate calls them in that order.
     */
    public static LinearLayout seekLinear;

    /**
     * True exactly when interval is 7. It hides layout1 and the volume row in displayListView4.
     */
    private boolean tonpuku;

    /**
     * チュートリアル中に起動されたかどうか。
     */
    private boolean isDuringTutorial = false;
    private int tutorialOrder = 0;
    /** {@link #displayListView2(int)} の引数に渡すと、チュートリアルを無視し、何も表示しない */
    private static final int NO_TUTORIAL_ORDER = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lo_regist_medicine);

        PRAnalytics.getInstance().log("お薬登録","お薬登録_表示","");

        mScrollView = findViewById(R.id.root_scroll_view);

        // Stays false when the extra is absent, so a normal launch shows no tutorial marking.
        if (null != getIntent()) {
            this.isDuringTutorial = getIntent().getBooleanExtra("tutorial_register", false);
        }

        // Order matters: InitValues fills the fields every list reads, and notiSeekBar assigns
        // seekLinear and seek_sound before displayListView4 uses them.
        IncludeTopBar();
        InitValues();
        notiSeekBar();


        displayListView1();
        // Passing 0 marks the name row when a tutorial is running.
        displayListView2(0);

        // A new record has image set to the empty string. On API 23 and later a stored image row
        // is built only after storage permission is confirmed, either directly or in
        // onRequestPermissionsResult.
        if(image.isEmpty()){
            displayListView3();
        }else{
            //画像が登録済みの場合のみ、ストレージの許可を確認する
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkPermissionForRead();
            }else{
                displayListView3();
            }
        }

        displayListView4(NO_TUTORIAL_ORDER);
        displayListView5();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PRAnalytics.getInstance().pageview("medicineRegister");
    }

    /**
     * The column positions of the medicine table are fixed here (1 member, 2 medicine, 3 to 5
     * date, … 18 and 19 hour and minute), so the table's column order must stay as read.
     */
    private void InitValues() {
        Intent intent = getIntent();
        // The default -1 marks a new record.
        db_id = intent.getIntExtra("DB_ID", -1);

        HelperTable helper = new HelperTable(this);
        SQLiteDatabase db = helper.getWritableDatabase();
        String selectStmt;

        // A new record takes its member from column 1 of the first row of the member table and its
        // date and time from the current clock.
        if (db_id == -1) {
            //member_database
            selectStmt = "select * from " + HelperTable.tb_name_member + ";";
            try {
                SQLiteCursor cs = (SQLiteCursor) db.rawQuery(selectStmt, null);
                cs.moveToFirst();
                member = cs.getString(1);
                cs.close();
            } catch (SQLException e) {
                Log.e("ERROR", e.toString());
            }

            medicine = "";
            Calendar calendar = Calendar.getInstance();
            get_y = calendar.get(Calendar.YEAR);
            // Zero-based month, stored as is and shown plus one.
            get_m = calendar.get(Calendar.MONTH);
            get_d = calendar.get(Calendar.DAY_OF_MONTH);
            get_hour = calendar.get(Calendar.HOUR_OF_DAY);
            get_minute = calendar.get(Calendar.MINUTE);

            period = 0;
            interval = 0;
            quantity = 0;
            unit = "";
            image = "";
            // New records start with the check and the alarm on and the silent-mode option off.
            check_flag = 1;
            check_times = "";
            alarm_flag = 1;
            manor_flag =0;
            // This is replaced in notiSeekBar by the current alarm volume, because db_id is -1.
            seek_sound =0;
            cate = "";
            memo = "";
        } else {
            // Loads the one row whose _id is db_id. The fields below keep their Java defaults if
            // the query throws.
            selectStmt = "select * from " + HelperTable.tb_name_medicine + " WHERE _id='" + db_id + "';";
            try {
                SQLiteCursor cs = (SQLiteCursor) db.rawQuery(selectStmt, null);
                cs.moveToFirst();

                member = cs.getString(1);
                medicine = cs.getString(2);
                get_y = cs.getInt(3);
                get_m = cs.getInt(4);
                get_d = cs.getInt(5);
                period = cs.getInt(6);
                interval = cs.getInt(7);
                quantity = cs.getFloat(8);
                unit = cs.getString(9);
                image = cs.getString(10);
                check_flag = cs.getInt(11);
                check_times = cs.getString(12);
                cate = cs.getString(13);
                memo = cs.getString(14);
                alarm_flag = cs.getInt(15);
                manor_flag = cs.getInt(16);
                seek_sound =cs.getInt(17);
                get_hour =cs.getInt(18);
                get_minute =cs.getInt(19);


                cs.close();
            } catch (SQLException e) {
                Log.e("ERROR", e.toString());
            }
        }
        // Closed on both paths before tonpuku is derived from the loaded interval.
        db.close();

        if (interval == 7) {
            tonpuku = true;
        } else {
            tonpuku = false;
        }
    }

    /**
     * Builds the single row for the person who takes the medicine. Tapping it reads every member
     * name (column 1) into a single-choice dialog, and OK with a choice stores the name and
     * rebuilds this list.
     */
    private void displayListView1() {
        ArrayList<ModelRegistName> inputList = new ArrayList<ModelRegistName>();
        inputList.add(new ModelRegistName(0,"のむひと", member));

        AdapterSetName adapterSetName = new AdapterSetName(this, R.layout.line_text1_text2_arrow, inputList);

        ListView listView1 = (ListView) findViewById(R.id.listView1);
        listView1.setAdapter(adapterSetName);
        listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Resets the choice so the dialog opens with nothing checked, even after an
                // earlier pick.
                select_member = -1;    // ラジオボタンを選択前の状態に戻す。

                HelperTable helper = new HelperTable(getApplicationContext());
                SQLiteDatabase db = helper.getWritableDatabase();
                String selectStmt;
                List<String> itemList = new ArrayList<String>();
                final CharSequence[] items;

                selectStmt = "select * from " + HelperTable.tb_name_member + ";";

                try {
                    SQLiteCursor cs = (SQLiteCursor) db.rawQuery(selectStmt, null);
                    int cnt = cs.getCount();
                    cs.moveToFirst();

                    for (int j = 0; j < cnt; j++) {
                        itemList.add(cs.getString(1));
                        cs.moveToNext();
                    }
                    cs.close();
                } catch (SQLException e) {
                    Log.e("ERROR", e.toString());
                }
                db.close();
                // setSingleChoiceItems takes an array, so the list is copied into one; an empty
                // member table gives an empty dialog.
                items = new String[itemList.size()];
                for (int j = 0; j < itemList.size(); j++) {
                    items[j] = itemList.get(j);
                }


                new AlertDialog.Builder(RegistMedicineActivity.this)
                        .setTitle("服薬する人を選択してください")
                        .setSingleChoiceItems(items, select_member, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                select_member = which;
                            }
                        })
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // OK without a choice leaves member unchanged.
                                if (select_member != -1) {
                                    member = items[select_member].toString();
                                    displayListView1();
                                }
                            }
                        })
                        .setNegativeButton("キャンセル", null)
                        .show();
            }
        });
    }

    /**
     * Rebuilds the six medicine rows from the fields and replaces both the adapter and the click
     * listener on every call. order only decides which row carries the tutorial mark.
     */
    private void displayListView2(int order) {
        ArrayList<ModelRegistMedicine> inputList = new ArrayList<>();
        String startDateText, periodText, quantityText, drinkTimeText;
        // Zero-pads month and day; month index 8 and day 7 print as 09 and 07 after the year.
        startDateText = get_y + "/" + String.format("%1$02d", get_m + 1) + "/" + String.format("%1$02d", get_d);

        // A period of 0 or less shows as blank rather than 0.
        if (period > 0) {
            periodText = String.valueOf(period);
        } else {
            periodText = "";
        }

        // Float concatenation keeps the decimal, so 2.0 with unit "mg" shows "2.0mg"; a zero
        // quantity shows only the unit.
        if (quantity > 0) {
            quantityText = quantity + unit;
        } else {
            quantityText = unit;
        }

        // Guarded because GetMedList drops the last character, and an empty string would make that
        // substring fail.
        if (!check_times.equals("")) {
            drinkTimeText = GetMedList(check_times, HelperTable.tb_name_time);
        } else {
            drinkTimeText = "";
        }
        // During a tutorial, only the row whose index equals order gets true as the fifth argument.
        // NO_TUTORIAL_ORDER (-1) matches no row, so nothing is marked. Rows 1 and 3 are never
        // marked.
        if (isDuringTutorial && order == 0) {
            inputList.add(new ModelRegistMedicine(0, "お薬名", medicine, "", true, true));
        } else {
            inputList.add(new ModelRegistMedicine(0, "お薬名", medicine, "", false, true));
        }

        inputList.add(new ModelRegistMedicine(1, "飲み始める日付", startDateText, "", false, true));

        if (isDuringTutorial && order == 2) {
            inputList.add(new ModelRegistMedicine(2, "服用期間(何日分)", periodText, "日分", true, true));
        } else {
            inputList.add(new ModelRegistMedicine(2, "服用期間(何日分)", periodText, "日分", false, true));
        }
        // interval must be a valid index of ClassInterval.text. This row never gets the tutorial
        // mark.
        inputList.add(new ModelRegistMedicine(3, "服用間隔(何日ごとに服用)", ClassInterval.text[interval], "", false, false));

        if (isDuringTutorial && order == 4) {
            inputList.add(new ModelRegistMedicine(4, "1度に服用する量", quantityText, "", true,true));
        } else {
            inputList.add(new ModelRegistMedicine(4, "1度に服用する量", quantityText, "", false,true));
        }

        if (isDuringTutorial && order == 5) {
            inputList.add(new ModelRegistMedicine(5, "服用時刻", drinkTimeText, "",true, true));
        } else {
            inputList.add(new ModelRegistMedicine(5, "服用時刻", drinkTimeText, "",false, true));
        }


        AdapterSetMed adapterSetMedicine = new AdapterSetMed(this, R.layout.line_text1_text2_text3_arrow, inputList);
        mListView2 = (ListView) findViewById(R.id.listView2);
        mListView2.setAdapter(adapterSetMedicine);

        mListView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Row positions map to editors: 0 name, 1 start date, 2 period, 3 interval, 4
                // quantity, 5 dose times. Rows 0, 4 and 5 return through onActivityResult.
                if (i == 0) {
                    Intent newintent = new Intent(getApplicationContext(), RegistMedicineNameActivity.class);
                    newintent.putExtra("NAME", medicine);
                    newintent.setAction(Intent.ACTION_VIEW);
                    startActivityForResult(newintent, intent_code2);

                } else if (i == 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(RegistMedicineActivity.this);
                    final DatePicker datePicker = new DatePicker(RegistMedicineActivity.this);
                    // The picker opens on the current date fields; its month is zero-based like
                    // get_m.
                    datePicker.init(get_y, get_m, get_d, null);
                    builder.setView(datePicker);
                    builder.setTitle("日付選択");

                    builder.setNegativeButton("戻る", null);
                    builder.setPositiveButton("決定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            get_y = datePicker.getYear();
                            get_m = datePicker.getMonth();
                            get_d = datePicker.getDayOfMonth();
                            // The date change is redrawn without any tutorial mark.
                            displayListView2(NO_TUTORIAL_ORDER);

                        }
                    });
                    builder.create();
                    builder.show();
                } else if (i == 2) {
                    final EditText editView = new EditText(RegistMedicineActivity.this);
                    if (period > 0) {
                        editView.setText(String.valueOf(period));
                    }
                    // Digits-only keyboard, so the text parses as a non-negative int.
                    editView.setInputType(InputType.TYPE_CLASS_NUMBER);
                    final AlertDialog dialog =new AlertDialog.Builder(RegistMedicineActivity.this)
                            .setTitle("服薬期間を編集")
                            .setView(editView)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Empty text keeps the old period. Otherwise it is stored and
                                    // the quantity row is marked next for the tutorial.
                                    if (!editView.getText().toString().equals("")) {
                                        period = Integer.parseInt(editView.getText().toString());
                                        displayListView2(4);
                                    }
                                }
                            })
                            .setNegativeButton("キャンセル", null)
                            .create();
                    // Asks for the soft keyboard whenever the editor's focus changes, so it opens
                    // with the dialog.
                    editView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            // キーボードを開く
                            dialog.getWindow().setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                    });
                    dialog.show();
                } else if (i == 3) {
                    // The dialog opens with the current interval checked; Cancel leaves interval
                    // untouched.
                    select_interval = interval;
                    ArrayAdapter arrayAdapter = new ArrayAdapter
                            (getApplicationContext(), R.layout.line_set_interval, ClassInterval.text);

                    new AlertDialog.Builder(RegistMedicineActivity.this)
                            .setTitle("服用間隔（何日ごとに服用するか）を入力してください")
                            .setSingleChoiceItems(arrayAdapter, select_interval, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    select_interval = which;
                                }
                            })
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (select_interval != -1) {
                                        interval = select_interval;

                                        // Choosing 7 sets tonpuku, turns the check off and clears
                                        // the dose times, so saving no longer needs them. Any
                                        // other choice only clears tonpuku. Either way
                                        // displayListView4 updates the toggles and the volume row.
                                        if (interval == 7) {
                                            tonpuku = true;
                                            check_flag = 0;
                                            check_times = "";
                                            displayListView4(NO_TUTORIAL_ORDER);
                                        } else {
                                            tonpuku = false;
                                            displayListView4(NO_TUTORIAL_ORDER);
                                        }
                                        // Redrawn after the dose times are cleared, so the row shows it.
                                        displayListView2(NO_TUTORIAL_ORDER);
                                    }
                                }
                            })
                            .setNegativeButton("キャンセル", null)
                            .show();
                } else if (i == 4) {
                    // Sends the current quantity and unit. The result comes back under
                    // intent_code1.
                    Intent newintent = new Intent(getApplicationContext(), SetQuantityActivity.class);
                    newintent.putExtra("QUANTITY", quantity);
                    newintent.putExtra("UNIT", unit);
                    newintent.setAction(Intent.ACTION_VIEW);
                    startActivityForResult(newintent, intent_code1);
                } else if (i == 5) {
                    // Sends the current id list of dose times. The result comes back under
                    // intent_code4.
                    Intent newintent = new Intent(getApplicationContext(), SetDrinkTimeActivity.class);
                    newintent.putExtra("CHECK", check_times);
                    newintent.setAction(Intent.ACTION_VIEW);
                    startActivityForResult(newintent, intent_code4);
                }
            }
        });
    }

    /**
     * Builds the single image row from image. Both a row tap and the adapter's photoClickCallback
     * open pictureDialog.
     */
    private void displayListView3() {
        ArrayList<ModelRegistImage> inputList = new ArrayList<ModelRegistImage>();
        System.out.println("image:" +image);
        inputList.add(new ModelRegistImage(0,"画像", image));

        AdapterSetImage adapterSetImage = new AdapterSetImage(this, R.layout.line_text_image, inputList, this::photoClickCallback);

        final ListView listView3 = (ListView) findViewById(R.id.listView3);
        listView3.setAdapter(adapterSetImage);
        listView3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                pictureDialog();
            }
        });
    }

    public void photoClickCallback() {
        pictureDialog();
    }

    /**
     * Rebuilds the three toggle rows from check_flag, alarm_flag and manor_flag (1 means on) and
     * sets whether layout1 and the volume row are visible.
     */
    public void displayListView4(int i) { //チェックリスト

        ArrayList<ModelRegistCheck> inputList = new ArrayList<ModelRegistCheck>();
        // Hidden first and shown again only when the alarm is on, so turning the alarm off also
        // hides the volume controls.
        seekLinear.setVisibility(View.GONE);


        boolean checkOn = false;
        boolean alarmOn = false;
        boolean manorOn = false;


        if (check_flag == 1) {
            checkOn = true;
        }

        if (alarm_flag == 1) {
            alarmOn = true;
            seekLinear.setVisibility(View.VISIBLE);
        }
        if (manor_flag == 1) {
            manorOn = true;
        }

        inputList.add(new ModelRegistCheck(0, "服用チェックに表示", "お薬を服用したか日毎にチェックを付けられます。また、カレンダーに服用期間を表示できます。", checkOn,false));
        inputList.add(new ModelRegistCheck(1, "アラート設定", "アラート設定をオンにすると、服薬時刻に通知を受け取れます。", alarmOn,false));
        inputList.add(new ModelRegistCheck(2, "マナーモード時にも鳴らす", "", manorOn,false));

        AdapterSetCheck adapterSetCheck = new AdapterSetCheck(this, R.layout.line_text1_text2_toggle_arrow, inputList);
        ListView listView4 = (ListView) findViewById(R.id.listView4);
        listView4.setAdapter(adapterSetCheck);
        listView4.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            }
        });
        // This branch runs last: tonpuku hides seekLinear, otherwise it follows alarm_flag as
        // set above.
        if (tonpuku) {
            LinearLayout linear = findViewById(R.id.layout1);
            linear.setVisibility(View.GONE);
            seekLinear.setVisibility(View.GONE);
        } else {
            LinearLayout linear = findViewById(R.id.layout1);
            linear.setVisibility(View.VISIBLE);
            seekLinear.setVisibility(alarm_flag == 1 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows the category names looked up from cate and the memo text. Only a tap on position 0
     * opens an editor here.
     */
    private void displayListView5() {
        ArrayList<ModelRegistMemo> inputList = new ArrayList<ModelRegistMemo>();

        String getCate = "";
        // Same guard as for check_times: GetMedList needs a non-empty string.
        if (!cate.equals("")) {
            getCate = GetMedList(cate, HelperTable.tb_name_cate);
        }
        inputList.add(new ModelRegistMemo(0,"お薬カテゴリ", getCate,""));
        inputList.add(new ModelRegistMemo(0, "お薬カテゴリ", "",memo));

        AdapterSetMemo adapterSetMemo = new AdapterSetMemo(this, R.layout.line_text1_text2_arrow_memo, inputList);
        ListView listView5 = (ListView) findViewById(R.id.listView5);
        listView5.setAdapter(adapterSetMemo);
        listView5.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (i == 0) {
                    Intent newintent = new Intent(getApplicationContext(), SetMedCateActivity.class);
                    newintent.putExtra("CATE", cate);
                    newintent.setAction(Intent.ACTION_VIEW);
                    startActivityForResult(newintent, intent_code5);
                }
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK以外が返ってきた場合は処理を実行しない。
        if (resultCode == Activity.RESULT_OK) {
            // 返ってきたrequestCodeをswitchで分岐させる
            switch (requestCode) {
                // Quantity result: value_1 is read as a float with -1 when absent, and value_2 as
                // the unit.
                case intent_code1:
                    if (data != null) {
                        // 「1度に服用する量」
                        Bundle bundle1 = data.getExtras();
                        float qua = bundle1.getFloat("value_1", -1);
                        String uni = bundle1.getString("value_2");

                        // Posting delays the scroll until the view's queue runs, after the current
                        // layout.
                        mScrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                mScrollView.scrollBy(0,450);
                            }
                        });
                        quantity = qua;
                        unit = uni;
                        displayListView2(NO_TUTORIAL_ORDER);
                        // Also redraws the toggle rows after the quantity change.
                        displayListView4(1);
                    }
                    break;

                case intent_code2:
                    if (data != null) {
                        // Stores the name and marks the period row next for the tutorial.
                        medicine = data.getExtras().getString("value_1");
                        displayListView2(2);
                    }
                    break;

                // Does not read data, because the camera wrote to the EXTRA_OUTPUT file set in
                // takePicture. getPhotoFile makes a new timestamped name and sets mImagePath, and
                // the cached photo is copied there.
                case IMAGE_CAPTURE:
                    File dstFile = getPhotoFile();
                    try {
                        Util.copy(mPhotoCashFile, dstFile);
                        // image changes only after the copy succeeds; on IOException the old image
                        // stays and a toast is shown.
                        image = mImagePath;
                        mImageUri = null; // the photo now replaces any picked image on restore
                        displayListView3();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(this, "写真の保存に失敗しました", Toast.LENGTH_LONG).show();
                    }
                    break;

                case IMAGE_SELECT:
                    if (data != null) {
                        mImageUri = data.getData();
                        if (mImageUri == null) {
                            String action = data.getAction();
                            if (action != null && action.indexOf("content://") > -1) {
                                mImageUri = Uri.parse(action);
                                image = mImageUri.toString();
                            } else {
                                image = "";
                            }
                        } else {
                            image = mImageUri.toString();
                        }
                        System.out.println("image_sel" + image);

                        // 4.4以降は永続的なURIパーミッションを取得する
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && mImageUri != null) {
                            // Keeps read access to the picked document across restarts, so the URI
                            // string stored in image stays readable later. This relies on
                            // FLAG_GRANT_PERSISTABLE_URI_PERMISSION set in useGallery, and only
                            // the read bit of the returned flags is kept. mImageUri is the data
                            // URI or the fallback above; with neither there is nothing to keep.
                            int takeFlags = data.getFlags()
                                    & Intent.FLAG_GRANT_READ_URI_PERMISSION;
                            getContentResolver()
                                    .takePersistableUriPermission(mImageUri, takeFlags)
                            ;
                        }

                        // Redraws the image row whether or not a URI was found.
                        displayListView3();
                    }
                    break;

                case intent_code4:
                    if (data != null) {
                        // Dose-time id list as returned, in the comma-ending format GetMedList
                        // expects.
                        check_times = data.getExtras().getString("value_1");

                        if (isDuringTutorial) {
                            mScrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                        }

                        displayListView2(NO_TUTORIAL_ORDER);
                    }
                    break;

                case intent_code5:
                    if (data != null) {
                        // Category id list as returned, shown after GetMedList lookup.
                        cate = data.getExtras().getString("value_1");
                        displayListView5();
                    }
                    break;

            }
        }
    }


    /**
     * Inflates the top bar: the left button finishes without saving, and the right button checks
     * the fields and saves.
     */
    private void IncludeTopBar() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.include_layout);
        LayoutInflater inflater = (LayoutInflater) this.getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout topbar = (LinearLayout) inflater.inflate(R.layout.include_upbar_buttons, null);
        Button leftButton = (Button) topbar.findViewById(R.id.ButtonLEFT);
        leftButton.setText("戻る");
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PRAnalytics.getInstance().log("お薬登録","お薬登録_戻る","");
                finish();
            }
        });

        mRightButton = (Button) topbar.findViewById(R.id.ButtonRIGHT);
        mRightButton.setText("保存");
        mRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(RegistMedicineActivity.this);
                builder.setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle("エラー")
                        .setPositiveButton("OK", null);
                // Checks run in order and stop at the first failure: name, period of at least 1,
                // quantity above 0 (its message comes from the final else), unit, then dose times
                // unless interval is 7. A record with period 0 and no quantity shows only the
                // period message.
                if (medicine.equals("")) {
                    builder.setMessage("お薬名を入力してください").show();
                } else if (period <= 0) {
                    builder.setMessage("服用期間は最低でも1日以上を入力してください").show();
                } else if (quantity > 0) {
                    if (unit.equals("")) {
                        builder.setMessage("1度に服用する単位を入力してください").show();
                    } else if (check_times.equals("") && interval != 7) {
                        builder.setMessage("服用時刻を入力してください").show();
                    } else {
                        SQLiteDatabase db;
                        int Result_id;
                        // Insert path. ContentValues keys are the table's column names as spelled
                        // here, including alart_flag and manor_mode.
                        if (db_id == -1) {
                            db = new HelperTable(getApplicationContext()).getWritableDatabase();
                            ContentValues cv = new ContentValues();
                            cv.put("member", member);
                            cv.put("medicine", medicine);
                            cv.put("get_y", get_y);
                            cv.put("get_m", get_m);
                            cv.put("get_d", get_d);
                            cv.put("period", period);
                            cv.put("interval", interval);
                            cv.put("quantity", quantity);
                            cv.put("unit", unit);
                            cv.put("image", image);
                            cv.put("check_flag", check_flag);
                            cv.put("check_times", check_times);
                            cv.put("cate", cate);
                            cv.put("memo", memo);
                            cv.put("alart_flag", alarm_flag);
                            cv.put("manor_mode", manor_flag);
                            cv.put("seek_sound",seek_sound);
                            cv.put("get_hour",get_hour);
                            cv.put("get_minute",get_minute);

                            // SQLiteDatabase.insert returns the new row id, or -1 on failure,
                            // narrowed here to int.
                            Result_id = (int)db.insert(HelperTable.tb_name_medicine, null, cv);

                            db.close();
                            Toast.makeText(getApplicationContext(), "保存しました", Toast.LENGTH_LONG).show();
                        } else {
                            db = new HelperTable(getApplicationContext()).getWritableDatabase();
                            ContentValues cv = new ContentValues();
                            cv.put("member", member);
                            cv.put("medicine", medicine);
                            cv.put("get_y", get_y);
                            cv.put("get_m", get_m);
                            cv.put("get_d", get_d);
                            cv.put("period", period);
                            cv.put("interval", interval);
                            cv.put("quantity", quantity);
                            cv.put("unit", unit);
                            cv.put("image", image);
                            cv.put("check_flag", check_flag);
                            cv.put("check_times", check_times);
                            cv.put("cate", cate);
                            cv.put("memo", memo);
                            cv.put("alart_flag", alarm_flag);
                            cv.put("manor_mode", manor_flag);
                            cv.put("seek_sound",seek_sound);
                            cv.put("get_hour",get_hour);
                            cv.put("get_minute",get_minute);

                            // Updates the one row whose _id matches, with the id passed as a bound
                            // string argument.
                            db.update(HelperTable.tb_name_medicine, cv, "_id = ?", new String[]{"" + db_id});
                            db.close();
                            Toast.makeText(getApplicationContext(), "保存しました", Toast.LENGTH_LONG).show();

                            // このIntentはお薬を登録したかどうかを知らせるために使います。
                            final Intent intent = new Intent();
                            // Only the edit path sets RESULT_OK; a new insert leaves the result
                            // unset.
                            setResult(RESULT_OK, intent);
                            Result_id = db_id;
                        }



                        // Runs after the row is written and the database closed, passing the
                        // inserted or edited id to AlarmUtils2.
                        if(alarm_flag == 1 ) {
                            AlarmUtils2.setMedicineAlarmById(getApplicationContext(),Result_id);
                            AlarmUtils2.setExpireAlarmById(getApplicationContext(), Result_id);
                            PRAnalytics.getInstance().log("お薬登録","アラート設定_オン","");
                        }else{
                            AlarmUtils2.cancelMedicineAlarmById(getApplicationContext(),Result_id);
                            AlarmUtils2.cancelExpireAlarmById(getApplicationContext(), Result_id);
                            PRAnalytics.getInstance().log("お薬登録","アラート設定_オフ","");
                        }

                        if(check_flag == 1 ){
                            PRAnalytics.getInstance().log("お薬登録","服用チェックに表示_オン","");
                        }else{
                            PRAnalytics.getInstance().log("お薬登録","服用チェックに表示_オフ","");
                        }
                        if(manor_flag == 0 ){
                            PRAnalytics.getInstance().log("お薬登録","マナーモード鳴らす_オフ","");
                        }else {
                            PRAnalytics.getInstance().log("お薬登録","マナーモード鳴らす_オン","");
                        }
                        // Passes the tutorial flag and the saved id on, then finishes this screen
                        // so the back button does not return to the form.
                        Intent intent = new Intent(RegistMedicineActivity.this, RegisterFinishActivity.class);
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.putExtra("tutorial_return_top", isDuringTutorial);
                        intent.putExtra("tutorial_registered_medicine_id", Result_id);
                        startActivity(intent);

                        PRAnalytics.getInstance().send("お薬登録","入力", medicine, 0L);
                        PRAnalytics.getInstance().log("お薬登録","入力", medicine);
                        PRAnalytics.getInstance().log("お薬登録","お薬登録_保存","");
                        finish();
                    }
                } else {
                    builder.setMessage("1度に服用する量を入力してください").show();
                }
            }
        });

        TextView centerText = (TextView) topbar.findViewById(R.id.TextCENTER);
        centerText.setText("お薬登録");
        layout.addView(topbar);
    }


    /**
     * Turns an id list such as "2,5," into display text. It drops the last character, splits on
     * commas, reads column 1 of each matching row in table, joins the names with commas, and cuts
     * the result to 12 characters plus "…". Ids with no row are skipped, and s must not be empty.
     */
    private String GetMedList(String s, String table) {
        // "2,5," becomes "2,5" and then the array {"2","5"}.
        String[] contents = s.substring(0, s.length() - 1).split(",");
        for (int i = 0; i < contents.length; i++) {
        }

        HelperTable helper = new HelperTable(this);
        SQLiteDatabase db1 = helper.getWritableDatabase();
        String selectStmt;
        String title = "";

        for (int i = 0; i < contents.length; i++) {
            // Each id is bound as a parameter rather than spliced into the SQL.
            selectStmt = "select * from " + table + " WHERE _id=?;";
            try {
                SQLiteCursor cs = (SQLiteCursor) db1.rawQuery(selectStmt, new String[]{contents[i]});
                if (cs.getCount() > 0) {
                    cs.moveToFirst();
                    title += cs.getString(1) + ",";
                }
                cs.close();
            } catch (SQLException e) {
                Log.e("ERROR", e.toString());
            }
        }
        db1.close();

        // Removes the trailing comma. A 15-character join keeps its first 12 characters and gains
        // "…"; when nothing matched, the empty string is returned.
        if (!title.equals("")) {
            title = title.substring(0, title.length() - 1);
            if (title.length() > 12) {
                title = title.substring(0, 12) + "…";
            }
        }
        return title;
    }


    /**
     * Sets mImagePath as a side effect, so the IMAGE_CAPTURE branch must call this before reading
     * it. Only the File object is made here; Util.copy writes the file.
     */
    private File getPhotoFile() { // 時間付でファイル生成
        long timeStamp = System.currentTimeMillis();
        Date date = new Date(timeStamp);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String filename = simpleDateFormat.format(date) + ".jpg";
        File file = new File(this.getExternalFilesDir(null), filename);

        mImagePath = file.getAbsolutePath();
        return file;
    }

    /**
     * Returns the plusr/<package>/ path under external storage. The two directories are created
     * only when storage exists and is writable, but the path is returned either way.
     */
    private String getDirPath() {
        String dirPath;
        File imageDir;
        File extStorageDir = Environment.getExternalStorageDirectory();

        if (extStorageDir.exists() && extStorageDir.canWrite()) {
            imageDir = new File(extStorageDir.getAbsolutePath() + "/plusr");
            imageDir.mkdir();
            imageDir = new File(extStorageDir.getAbsolutePath() + "/plusr/" + getPackageName());
            imageDir.mkdir();
        }

        dirPath = extStorageDir.getAbsolutePath() + "/plusr/" + getPackageName() + "/";
        return dirPath;
    }

    /**
     * Assigns seekLinear, picks the starting volume and wires the seek bar that previews the alarm
     * volume.
     */
    public void notiSeekBar() {

        seekLinear = (LinearLayout)findViewById(R.id.seeklayout);

        //起動時音量
        am = (AudioManager) getSystemService(AUDIO_SERVICE);
        notiVolume = am.getStreamVolume(AudioManager.STREAM_ALARM);

        // New records start at the current alarm volume. Stored records use their saved value
        // unless it is -1.
        if (db_id  == -1) {
            //新規なら
            seek_sound = notiVolume;
        } else {
            //DB保存されてなければ
            if (seek_sound  == -1){
                seek_sound = notiVolume;
            }else {
                //すでにDB登録されている場合
                notiVolume = seek_sound;
            }
        }


        notifyVolSeekBar = (SeekBar)findViewById(R.id.notivVolSeek);
        notifyVolText = (TextView)findViewById(R.id.notiVolText);

        Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        mRingtone =  RingtoneManager.getRingtone(getApplicationContext(),alert);


        // The seek bar clamps the value to its own range.
        notifyVolSeekBar.setProgress(notiVolume);

        // Taken once here, so each release restores these values, not the ones in place when the
        // drag began.
        final int RECENT_RING_VOL = am.getStreamVolume(AudioManager.STREAM_RING);
        final int RECENT_ALARM_VOL = am.getStreamVolume(AudioManager.STREAM_ALARM);

        System.out.println("ring"+RECENT_RING_VOL);
        System.out.println("alarm"+RECENT_ALARM_VOL);

        notifyVolText.setText("バーを動かすことで、実際に鳴る音量を設定・試聴できます。\n" + "※音量の確認をする際には、端末のマナーモードをオフし、実際に音が鳴る状態で確認を行ってください。\n" + "通知音量 : " + notiVolume);


        notifyVolSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                notifyVolText.setText("バーを動かすことで、実際に鳴る音量を設定・試聴できます。\n" + "※音量の確認をする際には、端末のマナーモードをオフし、実際に音が鳴る状態で確認を行ってください。\n" + "通知音量 : " + progress);
                int ringerMode = am.getRingerMode();
                // Stream volumes change and the tone plays only in normal ringer mode, but
                // seek_sound follows the bar in every mode.
                if(ringerMode == AudioManager.RINGER_MODE_NORMAL){
                    am.setStreamVolume(AudioManager.STREAM_RING,progress,0);
                    am.setStreamVolume(AudioManager.STREAM_ALARM,progress,0);
                    System.out.println("ring2 "+am.getStreamVolume(AudioManager.STREAM_RING));
                    System.out.println("alarm2 "+am.getStreamVolume(AudioManager.STREAM_ALARM));

                    mRingtone.play();
                }

                seek_sound = progress;

            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                final int ringerMode = am.getRingerMode();

                //音を鳴らしてから1.5秒間待つ (posted, so the screen keeps answering meanwhile)
                seekBar.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Uses the ringer mode read at release. The tone is stopped whatever the
                        // mode.
                        if(ringerMode == AudioManager.RINGER_MODE_NORMAL ){
                            am.setStreamVolume(AudioManager.STREAM_RING,RECENT_RING_VOL,0);
                            am.setStreamVolume(AudioManager.STREAM_ALARM,RECENT_ALARM_VOL,0);
                            System.out.println("ring3 "+am.getStreamVolume(AudioManager.STREAM_RING));
                            System.out.println("alarm3 "+am.getStreamVolume(AudioManager.STREAM_ALARM));
                        }
                        mRingtone.stop();
                    }
                }, 1500);


            }

        });

    }

    /**
     * Menu items by index: 0 camera, 1 picker, 2 cancel. On API 23 and later the first two go
     * through a storage permission check first.
     */
    public void pictureDialog() {
        final String[] items = {"写真を撮る", "写真を選ぶ", "キャンセル"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_info)
                .setTitle("写真メニュー")
                .setItems(items,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    //写真を撮る
                                    case 0:
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                           checkPermission();
                                        } else {
                                            takePicture();
                                        }
                                        break;
                                    //写真を選ぶ
                                    case 1:
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            checkPermissionForGallery();
                                        } else {
                                            useGallery();
                                        }
                                        break;

                                    //キャンセル
                                    case 2:
                                        break;
                                }
                            }
                        });
        builder.create().show();
    }

    // 写真を撮る
    private void takePicture() {
        //カメラで撮った写真をアプリのキャッシュディレクトリに保存する
        mPhotoCashFile = new File(Util.getCashDirPath(this), CASH_PHOTO_FILE);

        // FileProvider.getUriForFile throws IllegalArgumentException unless the authority matches
        // a provider the app declares that covers the cache directory.
        Uri contentUri = FileProvider.getUriForFile(
                this, "jp.co.fenvelin.android.okusurinote.fileprovider",
                mPhotoCashFile);

        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri); //保存先をURIに指定

        startActivityForResult(intent, IMAGE_CAPTURE);
    }

    // 写真を選ぶ
    private void useGallery() {
        // The persistable flag pairs with takePersistableUriPermission in the IMAGE_SELECT result.
        Intent in = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        in.addCategory(Intent.CATEGORY_OPENABLE);
        in.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // 画像のミメタイプ設定
        in.setType("image/*");
        startActivityForResult(in, IMAGE_SELECT);
    }

    /**
     * Reads the DATA column of the first row for uri through managedQuery and returns it.
     */
    public String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        System.out.println("onSave"+mImageUri);
        // Each value is saved only if set: the picked URI, the last photo path from getPhotoFile,
        // and the camera cache file.
        if (mImageUri != null) {
            outState.putParcelable("KEY_IMAGE_URI", mImageUri);
        }
        if (mImagePath != null) {
            outState.putString("KEY_IMAGE_PATH", mImagePath);
        }
        // The camera's cache file too, which its result copies from.
        if (mPhotoCashFile != null) {
            outState.putString("KEY_PHOTO_CASH_FILE", mPhotoCashFile.getPath());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A picked image is kept under KEY_IMAGE_URI and a camera photo under KEY_IMAGE_PATH.
        if (savedInstanceState.containsKey("KEY_IMAGE_URI")) {
            // A picked URI is preferred over a photo path. All other fields come back from
            // InitValues in onCreate, not from this bundle.
            mImageUri = savedInstanceState.getParcelable("KEY_IMAGE_URI");
            image = mImageUri.toString();
            displayListView3();
        } else if (savedInstanceState.containsKey("KEY_IMAGE_PATH")) {
            mImagePath = savedInstanceState.getString("KEY_IMAGE_PATH");
            image = mImagePath;
            displayListView3();
        }
        if (savedInstanceState.containsKey("KEY_PHOTO_CASH_FILE")) {
            // Restored so that a camera result arriving after recreation can still copy from the
            // cache file.
            mPhotoCashFile = new File(savedInstanceState.getString("KEY_PHOTO_CASH_FILE"));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //ここから下は画像のパーミッション関係

    private void checkPermissionForRead() {
        // Builds the image row only once storage permission is granted. When it is denied, the row
        // is never built and a toast is shown.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            displayListView3();
        } else {
            requestStoragePermission(REQUEST_PERMISSION_FOR_READ);
        }
    }
    private void checkPermissionForGallery() {
            // checking for permission.
            // if permissions is not granted we are going to request permission.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                // Granted: opens the picker at once. Otherwise the picker opens from
                // onRequestPermissionsResult.
                useGallery();
            } else {
                requestStoragePermission(REQUEST_PERMISSION_FOR_GALLERY);
            }
    }
    private void checkPermission() {
        // 必要な権限がすでに得られているか否かを確認
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            // すでに得られている場合はパーミッションリクエストをせずに直接アプリ内で必要な処理を始める
            takePicture();//撮影画像処理
        } else {// 得られていない場合はリクエストパーミッション処理
            // Not granted: the camera starts from onRequestPermissionsResult if the user allows
            // it.
            requestStoragePermission(REQUEST_PERMISSION);
        }
    }

    /** パーミッションが未許可の場合に呼ばれるのでパーミッションのリクエストをする. */
    private void requestStoragePermission(int requestCode) {
        // Both branches make the same request. The answer arrives in onRequestPermissionsResult
        // with the given requestCode, which picks the action to resume.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // 一度拒否されている場合
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},   // Manifestに書いた必要な権限
                    requestCode);
        } else {
            // まだ一度も許可を求めたことがない時はそのままリクエストする
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, // Manifestに書いた必要な権限
                    requestCode);
        }
    }

    /** パーミッションがリクエストされた結果が返ってきた時に呼ばれるのでチェックする. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCodeで判別
        if(requestCode == REQUEST_PERMISSION){
            // An empty result array, as from a cancelled request, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 以下はパーミションリクエストする前ですでに得られていた場合と同じなので処理を分ける必要なし
                takePicture();//撮影画像処理
            } else {
                showToast(this);
            }
        }else if(requestCode == REQUEST_PERMISSION_FOR_GALLERY){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                useGallery();
            } else {
                showToast(this);
            }
        }else if(requestCode == REQUEST_PERMISSION_FOR_READ){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                displayListView3();//撮影画像表示
            } else {
                showToast(this);
            }
        }
    }

    /** 権限に関するエラートーストを出す. */
    public static void showToast(Context context) {
        // Message text comes from the storage_permission string resource.
        Toast.makeText(context, context.getString(R.string.storage_permission), Toast.LENGTH_SHORT).show();
    }
}
