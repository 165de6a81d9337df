package jp.co.fenvelin.android.okusurinote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import Model.dbBackup;

/** ゴミ箱 (TrashListActivity), reached from お薬一覧 after moving medicines there. */
@RunWith(RobolectricTestRunner.class)
public class TrashListTest extends ListScreens {

    private int a, b, c;

    /** Three medicines registered with their alarms on, a and c moved to the trash from お薬一覧. */
    private TrashListActivity trashAandC() {
        TopActivity top = startApp();
        exec("update table_alert set check_num=3");
        a = addMedicine("アムロジン", 0, 30, 0, "", 1);
        b = addMedicine("カロナール", 0, 30, 0, "", 1);
        c = addMedicine("ムコダイン", 0, 30, 0, "", 1);
        MedicineListActivity list = openList(top);
        menu(list, "アムロジン", "ゴミ箱へ移動");
        answer(DialogInterface.BUTTON_POSITIVE);
        menu(list, "ムコダイン", "ゴミ箱へ移動");
        answer(DialogInterface.BUTTON_POSITIVE);
        click(list.getWindow().getDecorView(), "ゴミ箱");
        return next(TrashListActivity.class);
    }

    /** Restore takes a medicine out of the trash and sets its alarms again, its alert being on. */
    @Test
    public void restoreBringsMedicineBackWithItsAlarm() {
        TrashListActivity trash = trashAandC();
        assertEquals("[" + b + ", " + (10000 + b) + "]", alarms().toString());

        menu(trash, "アムロジン", "復元");
        assertEquals("復元", answer(DialogInterface.BUTTON_POSITIVE));

        assertEquals("" + c, query("select med_id from table_trash"));
        assertEquals("[" + a + ", " + b + ", " + (10000 + a) + ", " + (10000 + b) + "]", alarms().toString());
        assertEquals(Arrays.asList("【 じぶん 】 ムコダイン 服用中"), rows(trash));
        click(trash.getWindow().getDecorView(), "お薬一覧");
        assertTrue(trash.isFinishing());
        assertEquals(Arrays.asList("【 じぶん 】 アムロジン 服用中", "【 じぶん 】 カロナール 服用中"),
                rows(next(MedicineListActivity.class)));
    }

    /** Delete removes the medicine, its trash row and its backup mapping, and nothing of the others. */
    @Test
    public void deleteRemovesMedicineTrashRowAndBackupMapping() {
        TrashListActivity trash = trashAandC();
        new dbBackup(app()).saveGlobalMedicineID(1, 0, 501, a, "", 1);
        new dbBackup(app()).saveGlobalMedicineID(1, 0, 503, c, "", 1);

        menu(trash, "アムロジン", "削除");
        assertEquals("データ削除", answer(DialogInterface.BUTTON_POSITIVE));

        assertEquals(b + "|" + c, query("select _id from table_medicine order by _id"));
        assertEquals("" + c, query("select med_id from table_trash"));
        Cursor mapped = new dbBackup(app()).getReadableDatabase().rawQuery("select app_db_id from table_medicine", null);
        assertTrue(mapped.moveToFirst());
        assertEquals(c, mapped.getInt(0));
        assertEquals(1, mapped.getCount());
        mapped.close();
        assertEquals(Arrays.asList("【 じぶん 】 ムコダイン 服用中"), rows(trash));
    }

    /** Delete all empties the trash, removes its medicines, and the empty text shows. */
    @Test
    public void deleteAllEmptiesTheTrash() {
        TrashListActivity trash = trashAandC();

        click(trash.getWindow().getDecorView(), "全削除");
        assertEquals("全削除", answer(DialogInterface.BUTTON_POSITIVE));

        assertEquals("" + b, query("select _id from table_medicine"));
        assertEquals("", query("select med_id from table_trash"));
        assertTrue(trash.findViewById(R.id.trash_empty_desc).isShown());
        assertFalse(trash.findViewById(R.id.listView).isShown());
        assertEquals(Arrays.asList(), rows(trash));
    }
}
