/*
 * Drives the medicine list screen through the helpers it inherits. Each test starts the app,
 * writes medicines or trash rows into the database, and only then opens the list from the top
 * screen. It then checks the row labels, the row pictures, the long-press menu actions (copy, move
 * to trash) and the screens that a tap or button starts. The trash test also checks the scheduled
 * alarms before and after each move, so the list's actions are seen both on screen and in the
 * tables.
 */
package jp.co.fenvelin.android.okusurinote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Calendar;

import javax.imageio.ImageIO;

/** お薬一覧 (MedicineListActivity) as a person uses it, from TopActivity's button. */
@RunWith(RobolectricTestRunner.class)
public class MedicineListTest extends ListScreens {

    /** Lists each medicine with its state label and picture; a tap opens it in RegistMedicineActivity. */
    @Test
    public void listsMedicinesAndTapOpensOne() throws Exception {
        TopActivity top = startApp();
        // The storage permission is granted before the list opens, because the first row's picture
        // is a file path that must show as a bitmap, not as no_image.
        shadowOf(app()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File photo = new File(app().getFilesDir(), "photo.png");
        // An 8×8 RGB PNG is enough for the file to decode to a real BitmapDrawable.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", photo);
        // The returned row id is kept because tapping this row must pass it on as DB_ID.
        int last = addMedicine("アムロジン", 13, 14, 0, photo.getPath(), 0);  // last day of 14
        addMedicine("カロナール", 0, 10, 7, "", 0);                           // 頓服
        addMedicine("ムコダイン", 7, 7, 0, "", 0);                            // ended today

        MedicineListActivity list = openList(top);

        // Each label follows that medicine's state: アムロジン on the last of its 14 days still reads
        // 服用中, the interval-7 medicine reads 頓服薬, and ムコダイン, whose period ended today, has no
        // label at all.
        assertEquals(Arrays.asList("【 じぶん 】 アムロジン 服用中", "【 じぶん 】 カロナール 頓服薬",
                "【 じぶん 】 ムコダイン"), rows(list));
        ImageView photoView = row(list, "アムロジン").findViewById(R.id.row_image);
        assertTrue(photoView.getDrawable() instanceof BitmapDrawable);
        // Both a file picture and the no_image resource are BitmapDrawables, so only the resource
        // id they were created from tells them apart.
        assertNotEquals(R.drawable.no_image, shadowOf(photoView.getDrawable()).getCreatedFromResId());
        ImageView noPhoto = row(list, "ムコダイン").findViewById(R.id.row_image);
        assertEquals(R.drawable.no_image, shadowOf(noPhoto.getDrawable()).getCreatedFromResId());
        // layout1 is the empty-list area (see the last test), so it must be hidden once rows
        // exist.
        assertFalse(list.findViewById(R.id.layout1).isShown());

        tap(list, "アムロジン");
        RegistMedicineActivity regist = next(RegistMedicineActivity.class);
        assertEquals(last, regist.getIntent().getIntExtra("DB_ID", -1));
        assertNotNull(find(regist.getWindow().getDecorView(), "アムロジン"));
    }

    /** Copies a medicine with today's date and as it is; a copy of a copy takes the next number. */
    @Test
    public void copiesWithTodaysDateAndAsItIs() {
        TopActivity top = startApp();
        int id = addMedicine("アムロジン", 20, 30, 1, "", 1);
        // The start date is read back as stored, y-m-d, so the "as it is" copy can be compared
        // with it.
        String started = query("select get_y||'-'||get_m||'-'||get_d from table_medicine where _id=?", "" + id);
        MedicineListActivity list = openList(top);

        // The first copy, with today's date, becomes アムロジン(2).
        menu(list, "アムロジン", "日付を今日にしてコピー");
        assertEquals("コピー完了", answer(DialogInterface.BUTTON_POSITIVE));
        menu(list, "アムロジン", "そのままコピー");
        answer(DialogInterface.BUTTON_POSITIVE);
        // Copying the copy (2) gives アムロジン(4), because (3) already exists; the number is not
        // appended again, as in (2)(2).
        menu(list, "アムロジン(2)", "そのままコピー");
        answer(DialogInterface.BUTTON_POSITIVE);

        Calendar c = Calendar.getInstance();
        // Calendar.MONTH is zero-based and is used here with no +1, which is the form that the
        // stored get_m is compared in.
        String today = c.get(Calendar.YEAR) + "-" + c.get(Calendar.MONTH) + "-" + c.get(Calendar.DAY_OF_MONTH);
        assertEquals("アムロジン " + started + "|アムロジン(2) " + today + "|アムロジン(3) " + started
                        + "|アムロジン(4) " + today,
                query("select medicine||' '||get_y||'-'||get_m||'-'||get_d from table_medicine order by _id"));
        // One distinct concatenation means all four rows share member, period, interval, quantity,
        // unit, dose times and category; only the name and date differ.
        assertEquals("1", query("select count(distinct member||period||interval||quantity||unit||check_times||cate)"
                + " from table_medicine"));
        // The list refreshes after each copy without being reopened.
        assertEquals(Arrays.asList("【 じぶん 】 アムロジン 服用中", "【 じぶん 】 アムロジン(2) 服用中",
                "【 じぶん 】 アムロジン(3) 服用中", "【 じぶん 】 アムロジン(4) 服用中"), rows(list));
    }

    /**
     * Moving to the trash (after a キャンセル that moves nothing) takes medicines off the list and
     * cancels their alarms; ゴミ箱 then shows them and a tap opens one.
     */
    @Test
    public void movesToTrashAndCancelsAlarms() {
        TopActivity top = startApp();
        // Every table_alert row is updated before any medicine is added.
        exec("update table_alert set check_num=3");
        int a = addMedicine("アムロジン", 0, 30, 0, "", 1);
        int b = addMedicine("カロナール", 0, 30, 0, "", 1);
        int c = addMedicine("ムコダイン", 0, 30, 0, "", 1);
        // Each medicine has two alarms: its own id and its id plus 10000, e.g. id 1 gives 1 and
        // 10001, so three medicines give six.
        assertEquals("[" + a + ", " + b + ", " + c + ", " + (10000 + a) + ", " + (10000 + b) + ", "
                + (10000 + c) + "]", alarms().toString());
        MedicineListActivity list = openList(top);

        menu(list, "アムロジン", "ゴミ箱へ移動");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .endsWith("【 じぶん 】\nアムロジン"));
        // The negative button is the キャンセル: nothing reaches table_trash and all six alarms stay.
        assertEquals("ゴミ箱へ移動", answer(DialogInterface.BUTTON_NEGATIVE));
        assertEquals("", query("select med_id from table_trash"));
        assertEquals(6, alarms().size());
        menu(list, "アムロジン", "ゴミ箱へ移動");
        answer(DialogInterface.BUTTON_POSITIVE);
        menu(list, "ムコダイン", "ゴミ箱へ移動");
        answer(DialogInterface.BUTTON_POSITIVE);

        assertEquals(Arrays.asList("【 じぶん 】 カロナール 服用中"), rows(list));
        // The trash keeps the order of the moves, by _id.
        assertEquals(a + "|" + c, query("select med_id from table_trash order by _id"));
        // Only カロナール's pair of alarms remains after the other two are trashed.
        assertEquals("[" + b + ", " + (10000 + b) + "]", alarms().toString());

        click(list.getWindow().getDecorView(), "ゴミ箱");
        // Opening the trash finishes the list screen rather than stacking on top of it.
        assertTrue(list.isFinishing());
        TrashListActivity trash = next(TrashListActivity.class);
        // Trashed medicines keep their state label in the trash list.
        assertEquals(Arrays.asList("【 じぶん 】 アムロジン 服用中", "【 じぶん 】 ムコダイン 服用中"), rows(trash));
        assertFalse(trash.findViewById(R.id.trash_empty_desc).isShown());

        tap(trash, "ムコダイン");
        // A tap in the trash opens the same edit screen, with the trashed row's id.
        assertEquals(c, next(RegistMedicineActivity.class).getIntent().getIntExtra("DB_ID", -1));
    }

    /** A medicine that the trash lists twice leaves the list alone, and no other with it. */
    @Test
    public void medicineTrashedTwiceTakesNoOtherOffTheList() {
        TopActivity top = startApp();
        addMedicine("アムロジン", 0, 30, 0, "", 0);
        int b = addMedicine("カロナール", 0, 30, 0, "", 0);
        addMedicine("ムコダイン", 0, 30, 0, "", 0);
        // Two trash rows point at the same medicine; the list must drop only that one, not also
        // drop or repeat its neighbours.
        exec("insert into table_trash (med_id) values (?), (?)", b, b);

        assertEquals(Arrays.asList("【 じぶん 】 アムロジン 服用中", "【 じぶん 】 ムコダイン 服用中"), rows(openList(top)));
    }

    /** With no medicine the list shows the register button, which opens registration. */
    @Test
    public void emptyListOpensRegistration() {
        MedicineListActivity list = openList(startApp());

        // With no rows, layout1 (the register button area) is shown and layout2 is hidden.
        assertTrue(list.findViewById(R.id.layout1).isShown());
        assertFalse(list.findViewById(R.id.layout2).isShown());
        click(list.getWindow().getDecorView(), "お薬を登録する");

        // The register button finishes the list and starts registration.
        assertTrue(list.isFinishing());
        RegistMedicineActivity regist = next(RegistMedicineActivity.class);
        assertEquals(Intent.ACTION_VIEW, regist.getIntent().getAction());
        // No DB_ID is passed, so the extra falls back to -1, which marks a new registration rather
        // than an edit.
        assertEquals(-1, regist.getIntent().getIntExtra("DB_ID", -1));
    }
}
