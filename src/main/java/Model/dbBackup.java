/*
 * Keeps a separate SQLite database named "backup" that pairs each app-side record id (app_db_id)
 * with a second id supplied by callers (web_db_id) for members, categories, times, medicines and
 * checks, grouped under an account id. CheckUserAccount turns a mail and password into that
 * account id, which every later call takes as unique_id. The saveGlobal* methods record or refresh
 * pairs for records the app already holds. The saveBackup* methods take records keyed by web id,
 * create or update them through HelperTable, and store the new pair. The Get* and CheckGlobal*
 * methods translate between the two id spaces, and the Delete* methods drop pairs. All of them
 * work through the single handle held in the db field.
 */
package Model;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Calendar;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Every method below reads and writes through the db field, so one instance works against one open
 * connection until a Delete* call closes it.
 */
public class dbBackup extends SQLiteOpenHelper {

    /**
     * onUpgrade does nothing, so on an installed database a change to the CREATE statements in
     * onCreate or to the table names only takes effect if this version and onUpgrade are changed
     * together.
     */
    private static final int DB_VERSION = 1;

    /**
     * Field initializers run after the super constructor, so the helper is already configured
     * here; opening the database at construction creates the file and runs onCreate on first use,
     * before any method is called.
     */
    SQLiteDatabase db = this.getWritableDatabase();

    // uniquekeyの取得先になるテーブル
    public static String tb_name_account = "user_account";

    public dbBackup(Context context) {

        // The file name is "backup" and no cursor factory is passed, so rawQuery returns the
        // default SQLiteCursor that the methods below cast to.
        super(context, "backup", null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // 照合テーブル用
        String sql = "CREATE TABLE " + tb_name_account + " (" +
                "  id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "  kn_mail TEXT," +
                "  kn_pass TEXT" +
                ");";
        // CheckUserAccount reads column 0 of this table as the account id, so id has to stay the
        // first column.
        db.execSQL(sql);

        // dbID対応テーブル
        // table_user
        String sql2 = "create table " + tb_name_bu_member + " (" +
                "_id integer primary key autoincrement not null, " +
                "name text not null, " +
                " account_id INTEGER, " +
                " app_db_id INTEGER, " +
                " web_db_id INTEGER" + ");";
        // The member, category and time tables share the name, account_id, app_db_id and web_db_id
        // columns. Only _id is a key, so more than one row can match a lookup; the lookups read
        // the first row they get.
        db.execSQL(sql2);
        // table_cate
        sql2 = "create table " + tb_name_bu_cate + " (" +
                "_id integer primary key autoincrement not null, " +
                "name text not null, " +
                " account_id INTEGER, " +
                " app_db_id INTEGER, " +
                " web_db_id INTEGER" + ");";
        db.execSQL(sql2);
        // table_time
        sql2 = "create table " + tb_name_bu_time + " (" +
                "_id integer primary key autoincrement not null, " +
                "name text not null, " +
                "time_h integer not null, " + //時
                "time_m integer not null, " + //分
                " account_id INTEGER, " +
                " app_db_id INTEGER, " +
                " web_db_id INTEGER" + ");";
        db.execSQL(sql2);

        // table_Medicine
        String sql3 = "CREATE TABLE " + tb_name_bu_medicine + " (" +
                "_id integer primary key autoincrement not null, " +
                "member text not null, " +
                "medicine text not null, " +
                "get_y integer not null, " +
                "get_m integer not null, " +
                "get_d integer not null, " +
                "period integer not null, " +
                "interval integer not null, " +
                "quantity real not null, " +
                "unit text not null, " +
                "image text, " +
                "check_flag integer not null, " +
                "check_times text, " +
                "cate text not null, " +
                "memo text not null, " +
                "alart_flag integer DEFAULT " + 0 + ", " +
                "manor_mode integer DEFAULT " + 0 + ", " +
                "seek_sound integer DEFAULT " + 0 + ", " +
                " account_id INTEGER, " +
                " app_db_id INTEGER, " +
                " web_db_id INTEGER" + ");";
        // Every not null column here needs a value on insert, which is why saveGlobalMedicineID
        // fills placeholders. check_times and cate hold comma-separated local ids built by
        // saveBackupMedicine, such as "4,7,".
        db.execSQL(sql3);

        //====================
        //table_Check

        String sql4 = "create table " + tb_name_bu_check + " (" +
                "_id  integer primary key autoincrement not null, " +
                "check_date_y integer not null, " + //年
                "check_date_m integer not null, " + //月
                "check_date_d integer not null, " + //日
                "med_dbid \tinteger not null, " + //対応する薬
                "time_dbid \tinteger not null, " + //対応する時間（ここはDBID）
                "check_flag \tinteger not null, " + //チェックを入れた
                "check_time_h integer not null, " + //時
                "check_time_m integer not null," +  //分
                " account_id INTEGER, " +
                " app_db_id INTEGER, " +
                " web_db_id INTEGER" + ");";
        // saveBackupCheck writes local medicine and time ids into med_dbid and time_dbid.
        // saveGlobalCheckID writes whatever med_id and time_id it is given.
        db.execSQL(sql4);

    }



    /**
     * Left empty, so an upgrade from an older DB_VERSION would keep the existing tables as they
     * are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Appends the platform and the app's version name as query parameters; the url must already
     * end with "?" or "&", because no separator is added in front of "os=".
     */
    public static String getAddURLParam(Context context, String url){
        String addOS = "os=android", addVer;
        String pkgName = context.getPackageName();
        PackageManager pkgManager = context.getPackageManager();
        try {
            // パッケージの詳細情報を取得する
            PackageInfo info = pkgManager.getPackageInfo(pkgName, 0);
            // パッケージ情報からバージョン名を取得する
            addVer = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // 該当するパッケージが存在しない時の処理
            e.printStackTrace();
            // A failed package lookup still yields a usable string, with an empty version value
            // after "version=".
            addVer = "";
        }

        // For url "sync?" the result is "sync?os=android&version=" followed by the version name.
        return url + addOS + "&version=" + addVer;
    }




    /* ===========================================
        照合テーブルでユーザーアカウントをチェックする
    =========================================== */

    public int CheckUserAccount(String mail, String pass) {

        // パスワードはそのまま保存せず、ハッシュにして照合する
        String hash = PassHash(mail, pass);
        // 以前のバージョンが平文で保存したパスワードは、ハッシュに置き換える
        ContentValues plain = new ContentValues();
        // Runs before the lookup so that a row holding the password as plain text is rewritten to
        // its hash. For mail "a" and pass "p", a row ("a", "p") becomes ("a", PassHash("a","p")),
        // and the SELECT below then finds it. Rows already holding a hash match nothing here.
        plain.put("kn_pass", hash);
        db.update(tb_name_account, plain, "kn_mail=? AND kn_pass=?", new String[]{ mail, pass });

        // そのメールアドレスとパスワードがすでに登録されているかどうかをチェック
        String sql = "SELECT * FROM " + tb_name_account +
                " WHERE kn_mail=? AND kn_pass=?;";
        // The lookup matches on both mail and pass (as its hash). The same mail with another pass
        // gets a new account row and a different id.
        SQLiteCursor cursor = (SQLiteCursor) db.rawQuery(sql,
                new String[]{ mail, hash });
        // Filled on both branches: from the existing row, or from the row inserted just now.
        int k_dbid;

        // 存在していた場合
        if( cursor.getCount()>0 ){
            // getCount() > 0 ensures a first row exists, so moveToFirst succeeds before getInt(0)
            // reads the id column.
            cursor.moveToFirst();	//最初に移動

            //[0]がID、[1]がMail、[2]がPass
            k_dbid = cursor.getInt(0);

        }else{

            //そんなデータが存在しないから、uniqueKeyテーブルに登録。
            ContentValues val = new ContentValues();
            val.put("kn_mail", mail);
            val.put("kn_pass", hash);
            // A new account row is created only when no row matches both mail and hashed password.
            db.insert(tb_name_account, null, val);

            //登録されたIDを取得する
            String sql2 = "SELECT * FROM " + tb_name_account +
                    " WHERE ROWID = last_insert_rowid();";
            // last_insert_rowid() is per connection, so it refers to the insert just made through
            // db. Because id is INTEGER PRIMARY KEY, ROWID and id are the same value.
            Cursor cursor2 = db.rawQuery(sql2, null);
            cursor2.moveToFirst();	//最初に移動
            //[0]がID、[1]がMail、[2]がPass
            k_dbid = cursor2.getInt(0);
            cursor2.close();
        }
        cursor.close();

        // This id is the value other methods take as unique_id and store in account_id.
        return k_dbid;
    }

    /**
     * The value kept as kn_pass: PBKDF2 of the password, salted with the mail, so one pair always
     * gives the same value.
     */
    private static String PassHash(String mail, String pass) {
        try {
            // 10000 iterations with a 256-bit key length give 32 bytes of output. Base64 of 32
            // bytes is 44 characters, and NO_WRAP keeps newlines out of the stored value so the
            // equality match in SQL works.
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(
                    new PBEKeySpec(pass.toCharArray(), mail.getBytes(StandardCharsets.UTF_8), 10000, 256)).getEncoded();
            return Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Missing algorithm support surfaces as an unchecked exception, so CheckUserAccount
            // has no checked exception to declare.
            throw new IllegalStateException(e);
        }
    }


    /* ===========================================
        dbIDを保存
        mode = 0 数値未登録時　登録する
             = 1 数値取得済。データのみ更新

    =========================================== */
    public void saveGlobalUserID( int unique_id,
                                 int mode,
                                 String f_name,
                                 int abs_id,
                                 int g_db_id,
                                 int local_id, boolean is_iOS){
        // Mode 0 inserts a full pair row. Any other mode updates name and account_id on rows whose
        // web_db_id equals g_db_id and leaves app_db_id as it was. An update that matches nothing
        // changes no row.
        ContentValues val;

        //まだ登録されていない（アプリ側で登録した時に数字も登録する場合に対応した）
        //グローバルIDを登録する
        if( mode == 0 ){

            // The insert path is the only one that sets app_db_id, so the local id has to be known
            // by the time mode 0 is used.
            val = new ContentValues();
            val.put("name", f_name);
            val.put("account_id", unique_id);

            //app_db_id=アプリ側のID
            val.put("app_db_id", local_id);
            val.put("web_db_id", g_db_id);


            System.out.println("[saveGlobalUserID]0 - val:" + val.toString());
            db.insert(tb_name_bu_member, null, val);


        // 登録済なので、登録内容だけ更新
        }else{

            val = new ContentValues();
            val.put("name", f_name);
            val.put("account_id", unique_id);

            System.out.println("[saveGlobalUserID]1 - val:" + val.toString());
            // The filter is web_db_id alone, so the update reaches rows with that value under any
            // account_id.
            db.update(tb_name_bu_member, val, "web_db_id = ?", new String[]{ g_db_id + "" });

        }
    }

    /* ===========================================
        dbIDを保存
        mode = 0 数値未登録時　登録する
             = 1 数値取得済。データのみ更新

    =========================================== */
    public void saveGlobalCategoryID(int unique_id,
                                     int mode,
                                     String cate,
                                     int abs_id,
                                     int g_db_id,
                                     int local_id, boolean is_iOS){


        // Works like saveGlobalUserID on the category table: mode 0 inserts the pair, any other
        // mode renames by web_db_id.
        ContentValues val;

        //まだ登録されていない（アプリ側で登録した時に数字も登録する場合に対応した）
        //グローバルIDを登録する
        if( mode == 0 ){

            val = new ContentValues();
            val.put("name", cate);
            val.put("account_id", unique_id);

            //app_db_id=アプリ側のID
            val.put("app_db_id", local_id);
            val.put("web_db_id", g_db_id);

            System.out.println("[saveGlobalCategoryID]0 - val:" + val.toString());
            db.insert(tb_name_bu_cate, null, val);

            // 登録済なので、登録内容だけ更新
        }else{

            val = new ContentValues();
            val.put("name", cate);
            val.put("account_id", unique_id);

            System.out.println("[saveGlobalCategoryID]1 - val:" + val.toString());
            // As with members, only name and account_id change, and rows are chosen by web_db_id
            // with no account filter.
            db.update(tb_name_bu_cate, val, "web_db_id = ?", new String[]{ g_db_id + "" });

        }
    }

    /* ===========================================
        dbIDを保存
        mode = 0 数値未登録時　登録する
             = 1 数値取得済。データのみ更新

    =========================================== */
    public void saveGlobalTimeID( int unique_id,
                                  int mode,
                                  String name,
                                  String time,
                                  int abs_id,
                                  int g_db_id,
                                  int local_id, boolean is_iOS){
        // The time string is parsed before the mode check, so both branches store the same hour
        // and minute.
        ContentValues val;


        //時は数字に変換する
        String[] spl_time = time.split(":");

        // "08:30" splits into "08" and "30", giving h = 8 and m = 30. A string without ":" has no
        // index 1, and a non-digit part makes parseInt throw.
        int h = Integer.parseInt(spl_time[0]);
        int m = Integer.parseInt(spl_time[1]);

        //まだ登録されていない（アプリ側で登録した時に数字も登録する場合に対応した）
        //グローバルIDを登録する
        if( mode == 0 ){

            // Apart from the time split into time_h and time_m, the pattern matches
            // saveGlobalUserID.
            val = new ContentValues();
            val.put("name", name);
            // 時間はInt（int型）にする
            val.put("time_h", h);
            val.put("time_m", m);

            val.put("account_id", unique_id);

            //app_db_id=アプリ側のID
            val.put("app_db_id", local_id);
            val.put("web_db_id", g_db_id);


            System.out.println("[saveGlobalTimeID]0 - val:" + val.toString());
            db.insert(tb_name_bu_time, null, val);


            // 登録済なので、登録内容だけ更新
        }else{

            val = new ContentValues();
            val.put("name", name);
            // 時間はInt（int型）にする
            val.put("time_h", h);
            val.put("time_m", m);

            val.put("account_id", unique_id);

            System.out.println("[saveGlobalTimeID]1 - val:" + val.toString());
            db.update(tb_name_bu_time, val, "web_db_id = ?", new String[]{ g_db_id + "" });

        }
    }


    /* ===========================================
        dbIDを保存
        mode = 0 数値未登録時　登録する
             = 1 数値取得済。データのみ更新

    =========================================== */
    public void saveGlobalMedicineID( int unique_id,
                                      int mode,
                                      int g_db_id,
                                      int local_id,
                                      String access_key,
                                      int interval){
        // Same interval mapping as saveBackupMedicine: 100 becomes 7, any other value drops by one,
        // e.g. 3 becomes 2 and 0 becomes -1.
        ContentValues val;

        //100の場合は「7」、それ以外は1を引いて登録する
        if(interval == 100) interval = 7;
        else interval = (interval -1);

        //まだ登録されていない（アプリ側で登録した時に数字も登録する場合に対応した）
        //グローバルIDを登録する
        if( mode == 0 ){

            // The image column holds access_key on this path, while saveBackupMedicine stores
            // image_uri in the same column.
            val = new ContentValues();
            val.put("image", access_key);

            val.put("interval", interval);

            val.put("account_id", unique_id);

            //app_db_id=アプリ側のID
            val.put("app_db_id", local_id);
            val.put("web_db_id", g_db_id);

            //not null列の初期値
            val.put("member", "");
            // A mode 0 row carries real values only for image, interval and the ids. These empty
            // strings and zeros fill the not null columns so the insert is accepted.
            val.put("medicine", "");
            val.put("get_y", 0);
            val.put("get_m", 0);
            val.put("get_d", 0);
            val.put("period", 0);
            val.put("quantity", 0);
            val.put("unit", "");
            val.put("check_flag", 0);
            val.put("cate", "");
            val.put("memo", "");

            System.out.println("[saveGlobalMedicineID]0 - val:" + val.toString());
            db.insert(tb_name_bu_medicine, null, val);

            // 登録済なので、登録内容だけ更新
        }else{

            val = new ContentValues();
            val.put("image", access_key);

            val.put("interval", interval);

            val.put("account_id", unique_id);

            System.out.println("[saveGlobalMedicineID]1 - val:" + val.toString());
            // Mode 1 changes image, interval and account_id only, which leaves the placeholder
            // columns from mode 0 untouched.
            db.update(tb_name_bu_medicine, val, "web_db_id = ?", new String[]{ g_db_id + "" });

        }
    }

    /* ===========================================
        dbIDを保存
        mode = 0 数値未登録時　登録する
             = 1 数値取得済。データのみ更新

    =========================================== */
    public void saveGlobalCheckID( int unique_id,
                                   int mode,
                                   int g_db_id,
                                   int local_id,
                                   long check_sec,
                                   boolean is_taken,
                                   boolean single_dose,
                                   int med_id, int time_id){
        // check_sec is a count of seconds. It is split into the local date and time that both
        // branches store.
        ContentValues val;

        //時間は別
        Calendar calendar = Calendar.getInstance();
        // check_sec is in seconds and Calendar takes milliseconds, e.g. 1000 s gives 1,000,000 ms.
        // The fields are then read in the device's default time zone.
        calendar.setTimeInMillis(check_sec * 1000);


        // Calendar.MONTH counts from 0, so a March timestamp stores check_date_m as 2; HelperTable
        // receives dates in the same form from saveBackupCheck.
        int y = calendar.get(Calendar.YEAR);
        int m = calendar.get(Calendar.MONTH);
        int d = calendar.get(Calendar.DATE);

        int check_time_h;
        int check_time_m;

        // check_flag is written from this value on both branches.
        Boolean check = true;

        check_time_h = calendar.get(Calendar.HOUR_OF_DAY);
        check_time_m = calendar.get(Calendar.MINUTE);


        //まだ登録されていない（アプリ側で登録した時に数字も登録する場合に対応した）
        //グローバルIDを登録する
        if( mode == 0 ){

            val = new ContentValues();

            val.put("check_date_y", y);
            val.put("check_date_m", m);
            val.put("check_date_d", d);

            val.put("med_dbid", med_id);
            val.put("time_dbid", time_id);
            // ContentValues stores a Boolean, and SQLite keeps true as the integer 1 in this
            // integer column.
            val.put("check_flag", check);

            val.put("check_time_h", check_time_h);
            val.put("check_time_m", check_time_m);


            val.put("account_id", unique_id);

            //app_db_id=アプリ側のID
            val.put("app_db_id", local_id);
            val.put("web_db_id", g_db_id);


            System.out.println("[saveGlobalCheckID]0 - val:" + val.toString());
            db.insert(tb_name_bu_check, null, val);


            // 登録済なので、登録内容だけ更新
        }else{

            val = new ContentValues();
            val.put("check_date_y", y);
            val.put("check_date_m", m);
            val.put("check_date_d", d);

            val.put("med_dbid", med_id);
            val.put("time_dbid", time_id);

            val.put("check_flag", check);

            val.put("check_time_h", check_time_h);
            val.put("check_time_m", check_time_m);


            val.put("account_id", unique_id);

            System.out.println("[saveGlobalCheckID]1 - val:" + val.toString());
            // As in the other saveGlobal* methods, the row is matched by web_db_id only.
            db.update(tb_name_bu_check, val, "web_db_id = ?", new String[]{ g_db_id + "" });

        }
    }

    /*========================================
    * 該当のIDが登録されているかチェックする
    * ======================================*/

    public Cursor CheckGlobalUniqueUserIDinDB(int dbid, int unique){
        // Returns an open cursor over pair rows that match both the local id and the account. The
        // caller must close it, and an empty cursor means no pair exists.
        SQLiteCursor cursor;

        // The ints are placed inside quotes. SQLite's integer affinity on app_db_id and account_id
        // converts the quoted numbers, so they still compare as integers.
        String sql = "SELECT * FROM " + tb_name_bu_member +
        " WHERE app_db_id='" + dbid + "' AND account_id='" + unique + "';";
        cursor = (SQLiteCursor) db.rawQuery(sql, null);

        return cursor;
    }

    /**
     * Same lookup on the category table; the returned cursor is the caller's to close.
     */
    public Cursor CheckGlobalUniqueCategoryIDinDB(int dbid, int unique){
        SQLiteCursor cursor;

        String sql = "SELECT * FROM " + tb_name_bu_cate +
        " WHERE app_db_id='" + dbid + "' AND account_id='" + unique + "';";
        cursor = (SQLiteCursor) db.rawQuery(sql, null);

        return cursor;
    }

    /**
     * Same lookup on the time table; the returned cursor is the caller's to close.
     */
    public Cursor CheckGlobalUniqueTimeIDinDB(int dbid, int unique){
        SQLiteCursor cursor;

        String sql = "SELECT * FROM " + tb_name_bu_time +
        " WHERE app_db_id='" + dbid + "' AND account_id='" + unique + "';";
        cursor = (SQLiteCursor) db.rawQuery(sql, null);

        return cursor;
    }

    /**
     * Same lookup on the medicine table; the returned cursor is the caller's to close.
     */
    public Cursor CheckGlobalUniqueMedicineIDinDB(int dbid, int unique){
        SQLiteCursor cursor;

        String sql = "SELECT * FROM " + tb_name_bu_medicine +
        " WHERE app_db_id='" + dbid + "' AND account_id='" + unique + "';";
        cursor = (SQLiteCursor) db.rawQuery(sql, null);

        return cursor;
    }

    /**
     * Same lookup on the check table; the returned cursor is the caller's to close.
     */
    public Cursor CheckGlobalUniqueCheckIDinDB(int dbid, int unique){
        SQLiteCursor cursor;

        String sql = "SELECT * FROM " + tb_name_bu_check +
        " WHERE app_db_id='" + dbid + "' AND account_id='" + unique + "';";
        cursor = (SQLiteCursor) db.rawQuery(sql, null);

        return cursor;
    }

    /* ===========================================
        ユーザーIDを取得する
    =========================================== */
    public int GetGlobalUserID(String name){
        // Gives the web_db_id of the first member row whose name matches, with no account filter,
        // or -1 when no row matches.
        int cur_db;
        SQLiteCursor cursor;

        String sql = "SELECT * FROM " + tb_name_bu_member +
                " WHERE name=?;";
        // String.valueOf turns a null name into the text "null", which is then matched literally.
        cursor = (SQLiteCursor) db.rawQuery(sql, new String[]{ String.valueOf(name) });

        if( cursor.getCount()>0 ){

            cursor.moveToFirst();	//最初に移動
            //用途毎の数字を記入
            cur_db = cursor.getInt(cursor.getColumnIndex("web_db_id"));

            //取得できなかった場合は「-1」を出力
        }else{
            cur_db = -1;
        }

        cursor.close();

        return cur_db;
    }



    /* ===========================================
     時間IDを取得する
    =========================================== */
    public int[] GetGlobalTimesID(String timestring){
        // Turns a comma-separated list of local time ids into their web ids, keeping positions.
        // For "3,5," split drops the trailing empty part and gives ["3","5"], so the result has
        // two slots.
        int[] times;
        SQLiteCursor cursor;

        //空だった場合の対応
        if(  timestring.equals("")) {
            // An empty string would split into one empty element and fail in parseInt, so it
            // returns an empty array first.
            times = new int[0];
            return times;
        }

        String[] timestrings = timestring.split(",");
        times = new int[timestrings.length];

        for(int i = 0; i < times.length; i++ ) {
            // The lookup ignores account_id, so the first row with this local id is used whatever
            // account it belongs to.
            String sql = "SELECT * FROM " + tb_name_bu_time +
                    " WHERE app_db_id='" + Integer.parseInt(timestrings[i]) + "';";
            cursor = (SQLiteCursor) db.rawQuery(sql, null);

            // With no match the slot keeps Java's default 0 rather than -1, so 0 marks an unmapped
            // id in the returned array.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();    //最初に移動
                //用途毎の数字を記入
                times[i] = cursor.getInt(cursor.getColumnIndex("web_db_id"));
            }

            cursor.close();
        }

        return times;
    }

    /* ===========================================
     カテゴリIDを取得する
    =========================================== */
    public int[] GetGlobalCatesID(String catestring){
        // Same translation as GetGlobalTimesID, on category ids. Unmatched slots stay 0, and a
        // non-numeric part throws from parseInt.
        int[] cates;
        SQLiteCursor cursor;

        //空だった場合の対応
        if(  catestring.equals("")) {
            cates = new int[0];
            return cates;
        }

        String[] catestrings = catestring.split(",");
        cates = new int[catestrings.length];

        for(int i = 0; i < cates.length; i++ ) {
            // As with times, rows from any account can match.
            String sql = "SELECT * FROM " + tb_name_bu_cate +
                    " WHERE app_db_id='" + Integer.parseInt(catestrings[i]) + "';";
            cursor = (SQLiteCursor) db.rawQuery(sql, null);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();	//最初に移動
                //用途毎の数字を記入
                cates[i] = cursor.getInt(cursor.getColumnIndex("web_db_id"));
            }

            cursor.close();
        }

        return cates;
    }
    
    /* ===========================================
     薬IDを取得する
    =========================================== */
    public int GetGlobalMedicineID(int app_id, int mode){
        // One query serves two results: mode 0 returns web_db_id, or -1 if no row matches. Any
        // other mode returns the stored interval, or 0 if no row matches.
        int cur_gdb,cur_interval;
        SQLiteCursor cursor;

        String sql = "SELECT * FROM " + tb_name_bu_medicine +
                " WHERE app_db_id='" + app_id + "';";
        cursor = (SQLiteCursor) db.rawQuery(sql, null);

        if( cursor.getCount()>0 ){

            cursor.moveToFirst();	//最初に移動
            //用途毎の数字を記入
            cur_gdb = cursor.getInt(cursor.getColumnIndex("web_db_id"));
            cur_interval = cursor.getInt(cursor.getColumnIndex("interval"));
            //取得できなかった場合は「-1」を出力
        }else{
            cur_gdb = -1;
            cur_interval = 0;
        }

        cursor.close();

        // The interval returned here is the converted value stored by the save methods, such as 7
        // for an input of 100, not the value the caller first passed in.
        if(mode == 0)
            return cur_gdb;
        else
            return cur_interval;
    }

    /* ===========================================
    時間IDを取得する
    =========================================== */
    public int GetGlobalTimeID(int app_id){
        // Single-id version of GetGlobalTimesID, except that a miss returns -1 instead of 0.
        int cur_gdb;
        SQLiteCursor cursor;

        String sql = "SELECT * FROM " + tb_name_bu_time +
                " WHERE app_db_id='" + app_id + "';";
        cursor = (SQLiteCursor) db.rawQuery(sql, null);

        if( cursor.getCount()>0 ){

            cursor.moveToFirst();	//最初に移動
            //用途毎の数字を記入
            cur_gdb = cursor.getInt(cursor.getColumnIndex("web_db_id"));

            //取得できなかった場合は「-1」を出力
        }else{
            cur_gdb = -1;
        }

        cursor.close();


        return cur_gdb;
    }




    /* ===========================================
       アカウントの持つ情報をバックアップする
    =========================================== */

    // ユーザー
    public void saveBackupUser(Context context, int unique_id, int g_db_id, String name){

        // Restores one member: if a pair already exists for this account and web id, only the
        // local name is updated; otherwise a local member is created and a pair row records its
        // new id.
        SQLiteCursor cursor;
        ContentValues val;
        String sql;

        //ユニークキーが存在すれば更新
        sql = "SELECT * FROM " + tb_name_bu_member +
                " WHERE account_id='" + unique_id + "' AND web_db_id='" + g_db_id + "';";
        // The match is on account and web id together, so the same web id under another account
        // counts as a new member.
        cursor = (SQLiteCursor) db.rawQuery(sql, null);

        // On this path the name column of the pair row keeps its old value; only the local record
        // gets the new name.
        if( cursor.getCount()>0 ) {
            cursor.moveToFirst();	//最初に移動
            int local_id = cursor.getInt(cursor.getColumnIndex("app_db_id"));

            HelperTable helperTable = new HelperTable(context);
            helperTable.updateUser(local_id, name);
            helperTable.close();

        }else{
            //存在しなければ新規登録
            int local_id;
            //まずローカルに登録
            HelperTable helperTable = new HelperTable(context);
            // The local insert comes first because the pair row needs the local id it returns.
            local_id = helperTable.InsertUser(name);
            helperTable.close();

            //グローバルIDを登録する
            val = new ContentValues();
            val.put("name", name);
            val.put("account_id", unique_id);

            //app_db_id=アプリ側のID
            val.put("app_db_id", local_id);
            val.put("web_db_id", g_db_id);


            System.out.println("[saveBackupUser]0b - val:" + val.toString());
            // After this insert, CheckGlobalUniqueUserIDinDB and saveBackupMedicine can find the
            // member by its ids.
            db.insert(tb_name_bu_member, null, val);
        }
        cursor.close();
    }

    // カテゴリー
    public void saveBackupCate(Context context, int unique_id, int g_db_id, String name){

        // Same update-or-create flow as saveBackupUser, applied to categories.
        SQLiteCursor cursor;
        ContentValues val;
        String sql;

        //ユニークキーが存在すれば更新
        sql = "SELECT * FROM " + tb_name_bu_cate +
                " WHERE account_id='" + unique_id + "' AND web_db_id='" + g_db_id + "';";
        cursor = (SQLiteCursor) db.rawQuery(sql, null);

        if( cursor.getCount()>0 ) {
            cursor.moveToFirst();	//最初に移動
            int local_id = cursor.getInt(cursor.getColumnIndex("app_db_id"));

            HelperTable helperTable = new HelperTable(context);
            helperTable.updateCate(local_id, name);
            helperTable.close();

        }else{
            //存在しなければ新規登録
            int local_id;
            //まずローカルに登録
            HelperTable helperTable = new HelperTable(context);
            // The returned local id becomes app_db_id, which saveBackupMedicine later reads to
            // build its category list.
            local_id = helperTable.InsertCate(name);
            helperTable.close();

            val = new ContentValues();
            val.put("name", name);

            val.put("account_id", unique_id);

            val.put("app_db_id", local_id);
            val.put("web_db_id", g_db_id);

            System.out.println("[saveBackupCate]0b - val:" + val.toString());
            db.insert(tb_name_bu_cate, null, val);

        }
        cursor.close();
    }

    // 時間
    public void saveBackupTime(Context context, int unique_id, int g_db_id, String name, String time){

        // Same update-or-create flow as saveBackupUser, for times. The time string is split into
        // hour and minute as in saveGlobalTimeID.
        SQLiteCursor cursor;
        ContentValues val;
        String sql;

        //ユニークキーが存在すれば更新
        sql = "SELECT * FROM " + tb_name_bu_time +
                " WHERE account_id='" + unique_id + "' AND web_db_id='" + g_db_id + "';";
        cursor = (SQLiteCursor) db.rawQuery(sql, null);


        //時は数字に変換する
        String[] spl_time = time.split(":");

        // Parsing happens before the branch, so "7:05" yields h = 7 and m = 5 for both the local
        // update and the new pair row.
        int h = Integer.parseInt(spl_time[0]);
        int m = Integer.parseInt(spl_time[1]);


        // On the update path the pair row keeps its old time_h and time_m; only the local record
        // gets the new values.
        if( cursor.getCount()>0 ) {
            cursor.moveToFirst();	//最初に移動
            int local_id = cursor.getInt(cursor.getColumnIndex("app_db_id"));

            HelperTable helperTable = new HelperTable(context);
            helperTable.updateTime(local_id, name, h, m);
            helperTable.close();

        }else{
            //存在しなければ新規登録
            int local_id;
            //まずローカルに登録
            HelperTable helperTable = new HelperTable(context);
            local_id = helperTable.InsertTime(name, h, m);
            helperTable.close();

            val = new ContentValues();
            val.put("name", name);
            // 時間はInt（int型）にする
            val.put("time_h", h);
            val.put("time_m", m);

            val.put("account_id", unique_id);

            //app_db_id=アプリ側のID
            val.put("app_db_id", local_id);
            val.put("web_db_id", g_db_id);


            System.out.println("[saveBackupTime]0b - val:" + val.toString());
            db.insert(tb_name_bu_time, null, val);
        }
        cursor.close();
    }

    //　薬
    public void saveBackupMedicine(Context context, int unique_id, int g_db_id,
                                   String med_name, long StartDay_sec,
                                   Double quantity, String unit,
                                   int period, int interval,
                                   boolean use_alarm, String memo, boolean check,
                                   String image_uri, int user_id, JSONArray res_times, JSONArray res_cates){
        // Restores one medicine. Its member, categories and times must already have pairs under
        // this account, so members, categories and times are restored before medicines.
        SQLiteCursor cursor;
        SQLiteCursor cursor1;
        SQLiteCursor cursor2;
        ContentValues val;
        String sql;

        //ユニークキーが存在すれば更新
        sql = "SELECT * FROM " + tb_name_bu_medicine +
                " WHERE account_id='" + unique_id + "' AND web_db_id='" + g_db_id + "';";
        cursor = (SQLiteCursor) db.rawQuery(sql, null);

        //取得できたunix形式を、数値として取得する
        Calendar calendar = Calendar.getInstance();
        // Seconds are scaled to milliseconds, then read as a local date with a 0-based month,
        // matching saveBackupCheck.
        calendar.setTimeInMillis(StartDay_sec*1000);


        int startday_y = calendar.get(Calendar.YEAR);
        int startday_m = calendar.get(Calendar.MONTH);
        int startday_d = calendar.get(Calendar.DATE);


        int local_id;

        //メンバー名を取得
        sql = "SELECT * FROM " + tb_name_bu_member +
                " WHERE account_id='" + unique_id + "' AND web_db_id='" + user_id + "';";
        // user_id is a web id. It is translated to the member's name, and that name, not an id, is
        // what the medicine record stores.
        cursor1 = (SQLiteCursor) db.rawQuery(sql, null);

        String member;

        // With no member pair the whole restore stops here, after both open cursors are closed,
        // and nothing is written.
        if( cursor1.getCount()>0 ) {
            cursor1.moveToFirst();	//最初に移動
            member = cursor1.getString(cursor1.getColumnIndex("name"));
            cursor1.close();
        }else{
            Log.d("!!ERROR!!", "saveBackupMedicine:名前が取得できない");
            cursor.close();
            cursor1.close();
            return;
        }

        //カテゴリーを取得
        String cates = "";
        // A JSONException ends the loop early but keeps the ids collected so far, so the medicine
        // is still saved with a partial list.
        try {

            Log.d("!!check!!", "res_cates:" + res_cates);

            // Web ids without a pair are logged and skipped. For res_cates [10, 11] with 10 paired
            // to local 4 and 11 unpaired, cates becomes "4,".
            for (int t_num = 0; t_num < res_cates.length(); t_num++) {

                //カテゴリーのローカルIDを取得
                sql = "SELECT * FROM " + tb_name_bu_cate +
                        " WHERE account_id='" + unique_id + "' AND web_db_id='" + res_cates.getInt(t_num) + "';";
                cursor2 = (SQLiteCursor) db.rawQuery(sql, null);

                if( cursor2.getCount()>0 ) {
                    cursor2.moveToFirst();	//最初に移動
                    local_id = cursor2.getInt(cursor2.getColumnIndex("app_db_id"));
                    // Each id is followed by a comma, so the list always ends in one, e.g. "4,9,".
                    // GetGlobalCatesID splits such strings without creating an empty last element.
                    cates += String.valueOf(local_id);
                    cates += ",";
                }else{
                    Log.d("!!ERROR!!", "saveBackupMedicine:カテゴリのローカルIDが取得できない");
                }
                cursor2.close();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        //時間を取得
        String times = "";
        try {
            Log.d("!!check!!", "res_times:" + res_times);

            // Built the same way as the category list, from local time ids, and saved as
            // check_times.
            for (int t_num = 0; t_num < res_times.length(); t_num++) {

                //時間のローカルIDを取得
                sql = "SELECT * FROM " + tb_name_bu_time +
                        " WHERE account_id='" + unique_id + "' AND web_db_id='" + res_times.getInt(t_num) + "';";
                cursor2 = (SQLiteCursor) db.rawQuery(sql, null);

                if( cursor2.getCount()>0 ) {
                    cursor2.moveToFirst();	//最初に移動
                    local_id = cursor2.getInt(cursor2.getColumnIndex("app_db_id"));

                    times += String.valueOf(local_id);
                    times += ",";
                }else{
                    Log.d("!!ERROR!!", "saveBackupMedicine:時間のローカルIDが取得できない");
                }
                cursor2.close();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Converted after both lists are built and before the branch, so the local record and the
        // new pair row get the same value.
        if(interval == 100) interval = 7;
        else interval = (interval -1);

        // The cursor from the first query decides between update and insert. On the update path
        // only the local record changes; the pair row keeps its earlier values.
        if( cursor.getCount()>0 ) {
            cursor.moveToFirst();	//最初に移動

            local_id = cursor.getInt(cursor.getColumnIndex("app_db_id"));

            HelperTable helperTable = new HelperTable(context);
            // Both local calls and the mapping insert below take period, then interval.
            helperTable.updateMedicine(local_id,  med_name,member,
                    startday_y, startday_m, startday_d,
                    period, interval,
                    quantity, unit, image_uri, check,
                    times, cates, memo);
            helperTable.close();

        }else{
            //存在しなければ新規登録
            //まずローカルに登録
            HelperTable helperTable = new HelperTable(context);
            // InsertMedicine's return value becomes app_db_id; the pair row below copies the same
            // fields the local record received.
            local_id = helperTable.InsertMedicine( med_name,member,
                    startday_y, startday_m, startday_d,
                    period, interval,
                    quantity, unit, image_uri, check,
                    times, cates, memo);
            helperTable.close();

            val = new ContentValues();
            val.put("member", member);
            val.put("medicine", med_name);

            val.put("get_y", startday_y);
            val.put("get_m", startday_m);
            val.put("get_d", startday_d);

            val.put("period", period);
            val.put("interval", interval);

            val.put("quantity", quantity);
            val.put("unit", unit);
            val.put("image", image_uri);
            // check is a boolean; SQLite stores it as 1 or 0 in check_flag.
            val.put("check_flag", check);
            val.put("check_times", times);
            val.put("cate", cates);
            val.put("memo", memo);

            //アカウントのユニークIDを付属
            val.put("account_id", unique_id);

            //app_db_id=アプリ側のID
            val.put("app_db_id", local_id);
            val.put("web_db_id", g_db_id);

            System.out.println("[saveBackupMedicine]0b - val:" + val.toString());
            // From here, saveBackupCheck can resolve this medicine's web id to its local id.
            db.insert(tb_name_bu_medicine, null, val);

        }
        cursor.close();
    }


    // 履歴
    public void saveBackupCheck(Context context, int unique_id, int g_db_id,
                                long check_sec, boolean check,
                                boolean single_dose, int med_db_id, int time_db_id){
        // Restores one check. The medicine pair is required; the time pair is required unless
        // single_dose is true. So medicines and times are restored before checks.
        SQLiteCursor cursor;
        SQLiteCursor cursor1;
        SQLiteCursor cursor2;
        ContentValues val;
        String sql;


        //ユニークキーが存在すれば更新
        sql = "SELECT * FROM " + tb_name_bu_check +
                " WHERE account_id='" + unique_id + "' AND web_db_id='" + g_db_id + "';";
        cursor = (SQLiteCursor) db.rawQuery(sql, null);



        //取得できたunix形式を、数値として取得する
        Calendar calendar = Calendar.getInstance();
        // Same seconds-to-date conversion as saveBackupMedicine, adding hour and minute for
        // check_time_h and check_time_m.
        calendar.setTimeInMillis(check_sec*1000);

        int y = calendar.get(Calendar.YEAR);
        int m = calendar.get(Calendar.MONTH);
        int d = calendar.get(Calendar.DATE);

        int check_time_h = calendar.get(Calendar.HOUR_OF_DAY);
        int check_time_m = calendar.get(Calendar.MINUTE);


        int local_med_id;
        int local_time_id;

        //薬IDを取得
        sql = "SELECT * FROM " + tb_name_bu_medicine +
                " WHERE account_id='" + unique_id + "' AND web_db_id='" + med_db_id + "';";
        // med_db_id is a web id, translated here to the local medicine id stored in the check.
        cursor1 = (SQLiteCursor) db.rawQuery(sql, null);

        if( cursor1.getCount()>0 ) {
            cursor1.moveToFirst();	//最初に移動
            local_med_id = cursor1.getInt(cursor1.getColumnIndex("app_db_id"));

            cursor1.close();

        }else{
            // Logs, closes both open cursors, and returns without writing when the medicine has no
            // pair.
            Log.d("!!ERROR!!", "saveBackupCheck:薬IDが取得できない");
            cursor.close();
            cursor1.close();
            return;
        }

        //時間IDを取得
        sql = "SELECT * FROM " + tb_name_bu_time +
                " WHERE account_id='" + unique_id + "' AND web_db_id='" + time_db_id + "';";
        // time_db_id is translated the same way. Its result decides between the early return and
        // the -1 fallback below.
        cursor2 = (SQLiteCursor) db.rawQuery(sql, null);

        //エラー。RES状況による
        if( cursor2.getCount()>0 ) {
            cursor2.moveToFirst();	//最初に移動
            local_time_id = cursor2.getInt(cursor2.getColumnIndex("app_db_id"));

        }else{
            Log.d("!!ERROR!!", "saveBackupCheck:時間IDが取得できない");
            // A missing time mapping drops the check unless single_dose is set. In that case the
            // check is kept with local time id -1.
            if(!single_dose) {
                cursor.close();
                cursor2.close();
                return;
            }

            // -1 reaches both HelperTable and the time_dbid column of the pair row on the paths
            // that follow.
            local_time_id = -1;
        }

        cursor2.close();


        // As in the other restores, an existing pair means only the local check is updated.
        if( cursor.getCount()>0 ) {
            cursor.moveToFirst();	//最初に移動
            int local_id = cursor.getInt(cursor.getColumnIndex("app_db_id"));

            HelperTable helperTable = new HelperTable(context);
            helperTable.updateCheck(local_id,  y, m, d, local_med_id, local_time_id, check_time_h, check_time_m);
            helperTable.close();

        }else{

            int local_id;
            // 存在しなければ新規登録
            // まずローカルに登録
            HelperTable helperTable = new HelperTable(context);
            // The local check is created first; its returned id is written as app_db_id.
            local_id = helperTable.InsertCheck( y, m, d, local_med_id, local_time_id, check_time_h, check_time_m);
            helperTable.close();

            val = new ContentValues();

            val.put("check_date_y", y);
            val.put("check_date_m", m);
            val.put("check_date_d", d);

            val.put("med_dbid", local_med_id);
            // Unlike saveGlobalCheckID, this path stores local medicine and time ids in the pair
            // row.
            val.put("time_dbid", local_time_id);//ローカルID

            // The pair row's check_flag is set to 1 on this path.
            val.put("check_flag", 1);
            val.put("check_time_h",check_time_h);
            val.put("check_time_m", check_time_m);


            //アカウントのユニークIDを付属
            val.put("account_id", unique_id);
            //app_db_id=アプリ側のID
            val.put("app_db_id", local_id);
            val.put("web_db_id", g_db_id);


            System.out.println("[saveBackupCheck]0b - val:" + val.toString());
            db.insert(tb_name_bu_check, null, val);
        }
        cursor.close();
    }



    /* ===========================================
        バックアップの対応IDを削除する
    =========================================== */

    public void DeleteBackupUser(int app_db_id){

        // Removes every pair row with this local id, under any account.
        String[] id = new String[] { app_db_id + "" };
        db.delete(tb_name_bu_member, "app_db_id = ?", id);
        // This closes the handle held in db, so call it last on an instance; any further method on
        // the same object would run against a closed database.
        db.close();

    }

    public void DeleteBackupCate(int app_db_id){

        String[] id = new String[] { app_db_id + "" };
        // Same rule: all category pairs with this local id go, and the instance's handle is closed
        // after.
        db.delete(tb_name_bu_cate, "app_db_id = ?", id);
        db.close();

    }

    public void DeleteBackupTime(int app_db_id){

        String[] id = new String[] { app_db_id + "" };
        // Same rule for times, ending with the handle closed.
        db.delete(tb_name_bu_time, "app_db_id = ?", id);
        db.close();

    }


    public void DeleteBackupMed(int app_db_id){

        String[] id = new String[] { app_db_id + "" };
        // Same rule for medicines, ending with the handle closed.
        db.delete(tb_name_bu_medicine, "app_db_id = ?", id);
        db.close();

    }

    public void DeleteBackupCheck(int app_db_id){

        String[] id = new String[] { app_db_id + "" };
        // Same rule for checks, ending with the handle closed.
        db.delete(tb_name_bu_check, "app_db_id = ?", id);
        db.close();
    
    }

    //　グローバルバックアップ用にテーブル名を追加
    public static String tb_name_bu_member = "table_member";
    /**
     * These names are read when onCreate and each query run, so every table reference follows
     * them. Because onCreate runs only when the file is first created, renaming one on an
     * installed database points queries at a table that does not exist.
     */
    public static String tb_name_bu_time = "table_time";
    public static String tb_name_bu_medicine = "table_medicine";
    public static String tb_name_bu_cate = "table_cate";
    public static String tb_name_bu_check = "table_check";
}
