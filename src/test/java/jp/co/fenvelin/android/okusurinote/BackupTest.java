/*
 * Drives the settings screen's backup entry end to end against a local ServerReplacement that is
 * started before and stopped after each test. Each scenario feeds a sign-in result to the
 * activity, picks an item from the menu that follows, confirms it, and then polls until the latest
 * alert dialog shows the expected completion or error text. Fixture rows are written through small
 * helpers that store every value as its string form, and results are read back as one-column
 * string lists. Because run always waits on the latest dialog, the tests depend on dialogs
 * appearing in this order: menu, confirmation, result.
 */
package jp.co.fenvelin.android.okusurinote;

import static jp.co.fenvelin.android.okusurinote.ServerReplacement.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Model.HelperTable;
import Model.dbBackup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import api.KaradanoteApi;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.torvolor.util.BackupLoadCate;

/**
 * Backup to the server replacement and restore from it, started from the settings' backup entry
 * with the sign-in app's answer given as the activity result.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /**
     * run compares these texts exactly with the latest dialog's message, so any change to the
     * app's wording must be made here too.
     */
    private static final String DONE_BACKUP = "バックアップが完了しました。";
    private static final String DONE_RESTORE = "復元が完了しました。";

    /**
     * JUnit builds a new test instance for each test, so every test gets its own server, started
     * in setUp and stopped in tearDown.
     */
    private final ServerReplacement server = new ServerReplacement();
    private SettingActivity setting;

    @Before
    public void setUp() throws Exception {
        server.start();
        // setup() carries the activity through create, start and resume, so its views exist and
        // can be clicked at once.
        setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void backupClearRestoreAndBackupAgain() throws Exception {
        // answer[0] holds the raw success result, and the session id that login stored must appear
        // inside it.
        String[] answer = login("taro@example.com", "taro-pass");
        String session = KaradanoteApi.getSessionId(setting);
        assertTrue(answer[0].contains(session));
        assertEquals("1002", KaradanoteApi.getUserId(setting));

        // The fixture is one new member, one category, one time slot, two medicines (one with a
        // photo) and three ticks, all written before the first backup.
        SQLiteDatabase db = new HelperTable(setting).getWritableDatabase();
        insert(db, "table_member", "name", "はなこ");
        insert(db, "table_cate", "name", "眼科");                                   // _id 4
        insert(db, "table_time", "name", "おやつ", "time_h", 15, "time_m", 0);     // _id 13
        File photo = new File(setting.getFilesDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A real 4x4 JPEG gives a non-empty file, so the upload is accepted, unlike the
            // zero-byte photo in backupOfAnUntakenCheckAndAnEmptyPhoto.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Check times and categories are stored as id lists with a trailing comma, such as
        // "1,13,"; names() turns them back into names after the restore.
        insertMedicine(db, "じぶん", "ロキソニン", 10, 5, 0, 1.0, "錠", "", "1,13,", "4,", "食後に");
        insertMedicine(db, "はなこ", "目薬", 20, 30, 1, 2.5, "滴", photo.getPath(), "3,", "1,4,", "");
        // Arguments are the day, the medicine _id and the time _id; these three ticks must appear
        // as three check_doses on the server and as three joined rows after the restore.
        insertCheck(db, 10, 1, 1);
        insertCheck(db, 10, 1, 13);
        insertCheck(db, 20, 2, 3);
        db.close();

        // Item 0 of the menu is バックアップ, as backupEntryBranches asserts.
        run("taro@example.com", "taro-pass", session, 0, DONE_BACKUP);
        JSONArray medicines = ServerReplacement.list(session, "medicines");
        assertEquals(2, medicines.length());
        // Only the second medicine had a photo, so only its server record is expected to carry an
        // image URL.
        assertTrue(medicines.getJSONObject(1).getString("raw_image_url").contains("/image/"));
        assertEquals(3, ServerReplacement.list(session, "check_doses").length());

        // the app's data cleared
        setting.deleteDatabase("okusurinote.db");
        // The account row lives in the separate "backup" database; deleting it together with the
        // main database and the photo leaves nothing local for the restore to reuse.
        setting.deleteDatabase("backup");
        assertTrue(photo.delete());
        // a phone's shared Pictures folder, where MediaStore puts the restored photo
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES).mkdirs();

        // Item 1 of the menu is 復元.
        run("taro@example.com", "taro-pass", session, 1, DONE_RESTORE);
        db = new HelperTable(setting).getReadableDatabase();
        // The expected list keeps a second じぶん, so the restore adds members as new rows rather
        // than matching them by name.
        assertEquals(List.of("じぶん", "じぶん", "はなこ"), rows(db, "select name from table_member order by _id"));
        assertEquals(List.of("眼科"), rows(db, "select name from table_cate where _id > 3 and name = '眼科'"));
        assertEquals(List.of("おやつ 15:0"), rows(db, "select name || ' ' || time_h || ':' || time_m from table_time where _id > 12 and time_h = 15"));
        // A quantity of 1.0 reads back as 1 while 2.5 stays 2.5, and the empty memo leaves a
        // trailing space in the joined string.
        assertEquals(List.of("ロキソニン じぶん 2026-0-10 5 0 1 錠 食後に", "目薬 はなこ 2026-0-20 30 1 2.5 滴 "),
                rows(db, "select medicine || ' ' || member || ' ' || get_y || '-' || get_m || '-' || get_d || ' ' || period"
                        + " || ' ' || interval || ' ' || quantity || ' ' || unit || ' ' || memo from table_medicine order by _id"));
        // Restored rows get new ids, so the id lists are compared by name through names() and the
        // test does not depend on which ids the restore assigns.
        List<String> timesAndCates = rows(db, "select check_times || '/' || cate from table_medicine order by _id");
        assertEquals("朝,おやつ/眼科", names(db, timesAndCates.get(0)));
        assertEquals("夜/内科,眼科", names(db, timesAndCates.get(1)));
        String image = rows(db, "select image from table_medicine where medicine = '目薬'").get(0);
        // The restored image column must point to a readable, non-empty file; the path is passed
        // as the failure message.
        assertTrue(image, new File(image).length() > 0);
        // The joins only find rows if each restored check's med_dbid and time_dbid were remapped
        // to the new medicine and time ids.
        assertEquals(List.of("2026-0-10 ロキソニン 朝", "2026-0-10 ロキソニン おやつ", "2026-0-20 目薬 夜"),
                rows(db, "select c.check_date_y || '-' || c.check_date_m || '-' || c.check_date_d || ' ' || m.medicine || ' ' || t.name"
                        + " from table_check c join table_medicine m on m._id = c.med_dbid join table_time t on t._id = c.time_dbid order by c._id"));

        // an edited medicine is edited on the server, not added again
        db.execSQL("update table_medicine set medicine = ? where medicine = ?", new Object[]{"ロキソニンS", "ロキソニン"});
        db.close();
        // A second backup after the edit must keep the server's count at 2 and rename the first
        // record, so the server records stay linked to local rows.
        run("taro@example.com", "taro-pass", session, 0, DONE_BACKUP);
        medicines = ServerReplacement.list(session, "medicines");
        assertEquals(2, medicines.length());
        assertEquals("ロキソニンS", medicines.getJSONObject(0).getString("name"));
    }

    @Test
    public void loginAnswersWrongPasswordAndNoConnection() throws Exception {
        // A wrong password and an unknown account both end in failed() with the same id/password
        // error text.
        assertEquals(setting.getString(R.string.id_password_error_dialog_text), login("taro@example.com", "wrong")[1]);
        assertEquals(setting.getString(R.string.id_password_error_dialog_text), login("nobody@example.com", "taro-pass")[1]);
        // A refused login stores no session id.
        assertNull(KaradanoteApi.getSessionId(setting));
        // With the server stopped the request cannot connect, which gives the transmission error
        // instead.
        server.stop();
        assertEquals(setting.getString(R.string.transmission_error_dialog_text), login("taro@example.com", "taro-pass")[1]);
    }

    @Test
    public void loginAnswersARefusalOfAnotherKind() throws Exception {
        // a 401 with another error, and one whose body is not JSON
        assertEquals(setting.getString(R.string.transmission_error_dialog_text), login("jiro@example.com", "jiro-pass")[1]);
        // Both kinds of refusal fall back to the general transmission error, not the password
        // error.
        assertEquals(setting.getString(R.string.transmission_error_dialog_text), login("saburo@example.com", "saburo-pass")[1]);
        assertNull(KaradanoteApi.getSessionId(setting));
    }

    @Test
    public void backupOfAnUntakenCheckAndAnEmptyPhoto() throws Exception {
        // the account row as an earlier version kept it, the password in the clear
        SQLiteDatabase backup = new dbBackup(setting).getWritableDatabase();
        // Seeds one account row so the test can check that the backup keeps the row count at one.
        insert(backup, "user_account", "kn_mail", "taro@example.com", "kn_pass", "taro-pass");
        backup.close();
        // Only the stored session matters here; the login answer is not checked.
        login("taro@example.com", "taro-pass");
        String session = KaradanoteApi.getSessionId(setting);

        SQLiteDatabase db = new HelperTable(setting).getWritableDatabase();
        File photo = new File(setting.getFilesDir(), "empty.jpg");
        assertTrue(photo.createNewFile());
        insertMedicine(db, "じぶん", "目薬", 20, 30, 1, 2.5, "滴", photo.getPath(), "3,", "1,", "");
        insertCheck(db, 20, 1, 3);
        // A second check for the same medicine and slot on the next day, with check_flag 0, so the
        // server must receive it as not taken.
        insert(db, "table_check", "check_date_y", 2026, "check_date_m", 0, "check_date_d", 21, "med_dbid", 1,
                "time_dbid", 3, "check_flag", 0, "check_time_h", 0, "check_time_m", 0);
        db.close();

        // the server refuses the empty photo (400); the backup goes on
        run("taro@example.com", "taro-pass", session, 0, DONE_BACKUP);
        // The rejected upload leaves this medicine's server record without an image URL, while the
        // medicine itself is still sent.
        assertFalse(ServerReplacement.list(session, "medicines").getJSONObject(0).has("raw_image_url"));
        JSONArray checks = ServerReplacement.list(session, "check_doses");
        assertEquals(2, checks.length());
        assertTrue(checks.getJSONObject(0).getBoolean("is_taken"));
        assertFalse(checks.getJSONObject(1).getBoolean("is_taken"));

        // still the one account row, its password no longer kept
        backup = new dbBackup(setting).getReadableDatabase();
        // The SQL comparison yields 1 or 0, so "1 0" reads as row id 1 with a stored password that
        // no longer equals the plain text.
        assertEquals(List.of("1 0"), rows(backup, "select id || ' ' || (kn_pass = 'taro-pass') from user_account"));
        backup.close();
    }

    @Test
    public void backupAndRestoreStopWhenTheServerIsGone() throws Exception {
        server.stop();
        String error = setting.getString(R.string.transmission_error_dialog_text);
        // With no server, the session "s" never reaches anything; run waits until the transmission
        // error is the latest dialog.
        run("taro@example.com", "taro-pass", "s", 0, error);

        // the restore, lost at its categories step, starts no later step
        ProgressDialog progress = new ProgressDialog(setting);
        progress.show();
        // Starts the restore's category step on its own thread with a progress dialog shown by the
        // test, so the check covers that step's failure path.
        new BackupLoadCate(setting, new Handler(Looper.getMainLooper()), progress, "s", 1).start();
        // Waiting for either message makes a wrongly reported completion fail the assertion below
        // instead of timing out.
        waitUntil(() -> List.of(error, DONE_RESTORE).contains(message()));
        assertEquals(error, message());
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The progress dialog is still directly below the error dialog in the shown list, so no
        // later step showed a dialog of its own.
        assertEquals(progress, shown.get(shown.size() - 2));
    }

    @Test
    public void freeAccountRestoresOnceAMonth() throws Exception {
        login("hanako@example.com", "hanako-pass");
        String session = KaradanoteApi.getSessionId(setting);
        // The first restore of the month succeeds; the second run expects the refusal text as its
        // final message.
        run("hanako@example.com", "hanako-pass", session, 1, DONE_RESTORE);
        run("hanako@example.com", "hanako-pass", session, 1,
                "このアカウントでは、今月分の無料での復元はすでに行われています。引き続き復元を行うには、プレミアムサービスに登録してください。");
        // the restore stopped at its first step: no next step, no completion
        AlertDialog forbidden = ShadowAlertDialog.getLatestAlertDialog();
        // The pause and the looper idle give any later step time to post its dialog; the same
        // latest dialog afterwards proves none did.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(forbidden, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void backupEntryBranches() throws Exception {
        // the sign-in app is not installed: the error dialog, whose OK opens its store page
        shadowOf(setting.getApplication()).checkActivities(true);
        setting.findViewById(R.id.backup).performClick();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(String.valueOf(shadowOf(error).getMessage()).contains("インストールしてください"));
        shadowOf(setting.getApplication()).checkActivities(false);
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=jp.co.fenvelin.android.karadanote",
                shadowOf(setting).getNextStartedActivity().getDataString());

        // the sign-in is cancelled: no menu
        setting.findViewById(R.id.backup).performClick();
        Intent signIn = shadowOf(setting).getNextStartedActivityForResult().intent;
        // A cancelled result leaves the earlier error as the latest dialog, so no menu was shown.
        shadowOf(setting).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        assertEquals(error, ShadowAlertDialog.getLatestAlertDialog());

        // ログアウト hands the account to the sign-in app; a cancelled confirmation starts nothing
        setting.findViewById(R.id.backup).performClick();
        signIn = shadowOf(setting).getNextStartedActivityForResult().intent;
        shadowOf(setting).receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra("MAIL", "taro@example.com").putExtra("PASS", "taro-pass").putExtra("SESSION", "s"));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(List.of("バックアップ", "復元", "ログアウト", "キャンセル"), items(menu));
        // Item 2 is ログアウト, which starts the sign-in app's activity carrying the mail and password
        // from the result.
        shadowOf(menu).clickOnItem(2);
        Intent logout = shadowOf(setting).getNextStartedActivity();
        assertEquals("jp.co.fenvelin.android.karadanote.SubscriptionActivity", logout.getComponent().getClassName());
        assertEquals("taro@example.com", logout.getStringExtra("LOGIN_MAIL"));
        assertEquals("taro-pass", logout.getStringExtra("LOGIN_PASS"));
        // The menu is shown again because clicking an item dismissed it.
        menu.show();
        shadowOf(menu).clickOnItem(0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertNotEquals(menu, confirm);
        // Declining the confirmation must close it without a progress or result dialog taking its
        // place.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(confirm.isShowing());
        assertEquals(confirm, ShadowAlertDialog.getLatestAlertDialog());
    }

    // ---- helpers ----

    private String[] login(String mail, String password) throws Exception {
        // Two slots written by the anonymous listener: [0] on success, [1] on failure; waitUntil
        // polls until either is set.
        String[] answer = new String[2];
        KaradanoteApi.login(setting, mail, password, new KaradanoteApi.KaradanoteApiCallbackListener() {
            public void successed(String result) {
                answer[0] = result;
            }

            public void failed(String error) {
                answer[1] = error;
            }
        });
        waitUntil(() -> answer[0] != null || answer[1] != null);
        return answer;
    }

    /** The backup entry, the sign-in app's answer, a menu item and its confirmation. */
    private void run(String mail, String password, String session, int item, String done) throws Exception {
        // Each call starts from the backup entry, so any menu or dialog from an earlier run is
        // replaced.
        setting.findViewById(R.id.backup).performClick();
        Intent signIn = shadowOf(setting).getNextStartedActivityForResult().intent;
        assertEquals("jp.co.fenvelin.android.karadanote.SubscriptionActivity", signIn.getComponent().getClassName());
        shadowOf(setting).receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra("MAIL", mail).putExtra("PASS", password).putExtra("SESSION", session));
        // The menu appears as the latest dialog once the sign-in result is received; the item
        // index selects backup (0), restore (1) or logout (2).
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // The item opens a confirmation dialog whose positive button starts the operation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> done.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    private static String message() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private static void insert(SQLiteDatabase db, String table, Object... pairs) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            // Values go in as String.valueOf, so ints, doubles and strings can be passed side by
            // side as name/value pairs.
            cv.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        // insertOrThrow makes a fixture that breaks a table constraint fail the test at once.
        db.insertOrThrow(table, null, cv);
    }

    private static void insertMedicine(SQLiteDatabase db, String member, String name, int day, int period, int interval,
            double quantity, String unit, String image, String times, String cates, String memo) {
        // Every fixture medicine has check_flag 1 and month column 0, with the day taken from the
        // argument.
        insert(db, "table_medicine", "member", member, "medicine", name, "get_y", 2026, "get_m", 0, "get_d", day,
                "period", period, "interval", interval, "quantity", quantity, "unit", unit, "image", image,
                "check_flag", 1, "check_times", times, "cate", cates, "memo", memo);
    }

    private static void insertCheck(SQLiteDatabase db, int day, int medicine, int time) {
        // Every fixture tick is recorded as taken at 8:05.
        insert(db, "table_check", "check_date_y", 2026, "check_date_m", 0, "check_date_d", day, "med_dbid", medicine,
                "time_dbid", time, "check_flag", 1, "check_time_h", 8, "check_time_m", 5);
    }

    private static List<String> items(AlertDialog dialog) {
        List<String> items = new ArrayList<>();
        for (CharSequence item : shadowOf(dialog).getItems()) items.add(item.toString());
        return items;
    }

    private static List<String> rows(SQLiteDatabase db, String sql) {
        List<String> rows = new ArrayList<>();
        // Only column 0 is read, so each query must select one expression.
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) rows.add(c.getString(0));
        }
        return rows;
    }

    /** "1,13,/4," as names: "朝,おやつ/眼科". */
    private static String names(SQLiteDatabase db, String timesAndCates) {
        String[] parts = timesAndCates.split("/");
        // The trailing comma is stripped, so "1,13," becomes "in (1,13)"; times are ordered by
        // time_h and categories by _id, which fixes the order of the joined names.
        return String.join(",", rows(db, "select name from table_time where _id in (" + parts[0].replaceAll(",$", "") + ") order by time_h"))
                + "/" + String.join(",", rows(db, "select name from table_cate where _id in (" + parts[1].replaceAll(",$", "") + ") order by _id"));
    }
}
