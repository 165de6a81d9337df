/*
 * Both tests run the same manage scenario, given the settings label, the screen class, the table,
 * the default name for a new row, a new name, the empty-name message and the last-row refusal. The
 * scenario adds a row and checks that renaming it to empty is refused while a real name is saved.
 * It then maps the row in the backup database and checks that cancelling a delete keeps the row,
 * while confirming removes both the row and its mapping. Finally it tries to delete every row and
 * expects the last one to stay.
 */
package jp.co.fenvelin.android.okusurinote;

import static jp.co.fenvelin.android.okusurinote.SettingsSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.EditText;

import Model.HelperTable;
import Model.dbBackup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** お薬カテゴリ管理 and かぞく管理: add, rename (not to empty), delete (and its backup mapping), the last kept. */
@RunWith(RobolectricTestRunner.class)
public class SettingsCateMemberTest {

    @Test
    public void categoryAddedRenamedDeletedAndLastKept() {
        manage("お薬カテゴリ管理", SetCateActivity.class, HelperTable.tb_name_cate, "新しいお薬カテゴリ", "眼科",
                "カテゴリ名を入力してください", "お薬カテゴリは最低1個以上登録してください");
    }

    @Test
    public void personAddedRenamedDeletedAndLastKept() {
        manage("かぞく管理", SetMemberActivity.class, HelperTable.tb_name_member, "新しいかぞく", "ちち",
                "かぞく名を入力してください", "かぞくは最低1個以上登録してください");
    }

    private void manage(String button, Class<? extends Activity> cls, String table, String defaultName,
            String newName, String noName, String refusal) {
        Activity screen = next(fromSettings(button), cls);
        // The list must follow the table in _id order, since rows are compared by index.
        List<String> before = names(table);
        assertEquals(before.size(), list(screen).getCount());
        assertEquals(before.get(0), row(list(screen), 0));

        tap(screen, "追加");
        // The new row is expected right after the existing ones: with 3 rows, it is at index 3.
        int last = before.size();
        assertEquals(defaultName, names(table).get(last));
        assertEquals(defaultName, row(list(screen), last));
        // An empty name brings up the noName message, and the default name stays in the table.
        rename(screen, last, "");
        assertEquals(noName, message());
        assertEquals(defaultName, names(table).get(last));
        rename(screen, last, newName);
        assertEquals(newName, names(table).get(last));
        assertEquals(newName, row(list(screen), last));
        assertEquals("保存しました", ShadowToast.getTextOfLatestToast());

        // a backup keeps the row's server id; deleting the row drops that mapping
        int id = Integer.parseInt(query("select max(_id) from " + table).get(0));
        String mapped = table.equals(HelperTable.tb_name_cate) ? dbBackup.tb_name_bu_cate : dbBackup.tb_name_bu_member;
        // With add true, one mapping row is inserted for this id, so the count is 1.
        assertEquals(1, mappings(mapped, id, true));
        longPressRow(list(screen), last);
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(newName, names(table).get(last));
        longPressRow(list(screen), last);
        // The delete confirmation message ends with the row's current name.
        assertTrue(message().endsWith(newName));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(before, names(table));
        assertEquals(before.size(), list(screen).getCount());
        // With add false, the helper only counts, so 0 means the delete also removed the mapping.
        assertEquals(0, mappings(mapped, id, false));

        // There are before.size() attempts on row 0: with 3 rows, the first two delete and the
        // third is refused.
        for (int n = before.size(); n >= 1; n--) {
            longPressRow(list(screen), 0);
            press(dialog(), AlertDialog.BUTTON_POSITIVE);
        }
        assertEquals(refusal, message());
        assertEquals(1, names(table).size());
        assertEquals(1, list(screen).getCount());
    }

    private static void rename(Activity screen, int i, String name) {
        clickRow(list(screen), i);
        AlertDialog dialog = dialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    private static List<String> names(String table) {
        // Ordered by _id so that list indexes match the screen's rows.
        return query("select name from " + table + " order by _id");
    }

    /** Adds a backup mapping of this app row if asked, then counts them. */
    private static int mappings(String table, int appId, boolean add) {
        SQLiteOpenHelper backup = new dbBackup(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = backup.getWritableDatabase();
        if (add) {
            ContentValues cv = new ContentValues();
            // Only app_db_id is matched later; the other columns just fill the row.
            cv.put("name", "x");
            cv.put("account_id", 1);
            cv.put("app_db_id", appId);
            cv.put("web_db_id", 99);
            db.insert(table, null, cv);
        }
        Cursor c = db.query(table, null, "app_db_id = ?", new String[]{String.valueOf(appId)}, null, null, null);
        int count = c.getCount();
        c.close();
        // Closing the helper closes the database it opened.
        backup.close();
        return count;
    }
}
