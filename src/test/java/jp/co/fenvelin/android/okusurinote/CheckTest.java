/*
 * Drives the dose-check screen through the app's own start, with medicines written straight into
 * the database in setUp. Each test opens the check screen from the top screen's button, then taps
 * rows, day buttons or dialogs. It asserts both the list text and the stored "med time hh:mm
 * y-m-d" records read back through the fixture. Records come back in insertion order, so the
 * expected lists follow the order of the taps.
 */
package jp.co.fenvelin.android.okusurinote;

import static jp.co.fenvelin.android.okusurinote.CheckFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvelin.library.view.PRTutorialView;

import Model.HelperTable;
import Model.dbBackup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** 服用チェック by date, from the top screen: the day's doses, ticks, days, 頓服薬, the gear and the tutorial. */
@RunWith(RobolectricTestRunner.class)
public class CheckTest {

    /**
     * The four time slots with their default times, in list order; the day views in these tests
     * show them as rows, and a "+" marks a tick.
     */
    private static final List<String> DAY = Arrays.asList("朝 08:00", "昼 12:00", "夜 18:00", "寝る前 22:00");
    /**
     * Both dates are taken when the test instance is built, and the records and screens are
     * compared against them.
     */
    private final Calendar today = day(0), yesterday = day(-1);
    private ActivityController<TopActivity> top;
    private int a, b, c;

    @Before
    public void setUp() {
        top = top();
        // Time-table ids 1 and 3 put A in the 朝 and 夜 slots, so rows 0 and 2 of a day belong to A.
        a = medicine("A", day(-3), 30, 0, "1,3,");   // 朝 08:00, 夜 18:00
        b = medicine("B", day(-3), 30, 0, "2,4,");   // 昼 12:00, 寝る前 22:00
        // Interval 7 with no times makes C as-needed; the fixture stores check_flag 0 for it, and
        // it is the only item the 頓服薬 picker offers.
        c = medicine("C", day(-3), 0, 7, "");        // 頓服薬
        // D is a scheduled medicine whose id is then put in the trash table.
        int trashed = medicine("D", day(-3), 30, 0, "1,");
        db().execSQL("insert into " + HelperTable.tb_name_trash + " (med_id) values (?)", new Object[]{trashed});
    }

    private Activity check() {
        return open(top.get(), "服用チェック", CheckActivity.class).get();
    }

    @Test
    public void dayListTicksUnticksAndChangesDay() {
        // Opening the screen shows the 表示設定について dialog, and the next-day button Button03 starts
        // disabled on today.
        Activity check = check();
        assertEquals("表示設定について", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(DAY, rows(check));
        assertTrue(((TextView) row(check, 0).findViewById(R.id.row_text1)).getText().toString().contains(" A "));
        assertFalse(check.findViewById(R.id.Button03).isEnabled());

        // Ticking rows 0 and 1 writes A at time id 1 and B at time id 2, each with its slot's time
        // and today's date, in tap order.
        tick(check, 0);
        tick(check, 1);
        assertEquals(Arrays.asList(rec(a, 1, "08:00", today), rec(b, 2, "12:00", today)), checks());

        // the backup keeps a mapping of the B row; unticking removes the row and the mapping
        new dbBackup(check).saveGlobalCheckID(7, 0, 99, 2, 0L, true, false, b, 2);
        tick(check, 1);
        assertEquals(Arrays.asList(rec(a, 1, "08:00", today)), checks());
        assertEquals(0, new dbBackup(check).CheckGlobalUniqueCheckIDinDB(2, 7).getCount());

        // Button02 goes back a day, which enables Button03; yesterday has no ticks yet, so the
        // rows equal DAY.
        check.findViewById(R.id.Button02).performClick();
        assertTrue(check.findViewById(R.id.Button03).isEnabled());
        assertEquals(DAY, rows(check));
        tick(check, 2);
        // Row 2 (夜) stores A at time id 3 with yesterday's date, after today's remaining A record.
        assertEquals(rec(a, 3, "18:00", yesterday), checks().get(1));
        check.findViewById(R.id.Button03).performClick();
        // Back on today only the 朝 tick remains, because B's record was removed by the untick.
        assertEquals(Arrays.asList("朝 08:00+", "昼 12:00", "夜 18:00", "寝る前 22:00"), rows(check));

        ((ListView) check.findViewById(R.id.listView)).performItemClick(row(check, 1), 1, 1);
        // Tapping row 1 (昼) opens registration for its medicine, passing B's id as DB_ID.
        assertEquals(b, started(RegistMedicineActivity.class).getIntExtra("DB_ID", 0));
    }

    @Test
    public void tickAfterEditingDoseTimeStoresNewTime() {
        check();
        // Moves time id 1 (朝) to 07:15; the screen opened afterwards shows the new time, and a
        // tick stores it while 夜 keeps 18:00.
        new HelperTable(top.get()).updateTime(1, "朝", 7, 15);
        Activity check = check();
        assertEquals(Arrays.asList("朝 07:15", "昼 12:00", "夜 18:00", "寝る前 22:00"), rows(check));
        tick(check, 0);
        tick(check, 2);
        assertEquals(Arrays.asList(rec(a, 1, "07:15", today), rec(a, 3, "18:00", today)), checks());
    }

    @Test
    public void asNeededDoseRecordedInTonpukuShowsOnItsDay() {
        Activity check = check();
        check.findViewById(R.id.ButtonRIGHT).performClick();
        // ButtonRIGHT starts TonpukuActivity for a result; the captured intent builds that screen
        // and later hands its result back.
        ShadowActivity.IntentForResult sent = shadowOf(check).getNextStartedActivityForResult();
        Activity tonpuku = Robolectric.buildActivity(TonpukuActivity.class, sent.intent).setup().get();

        View take = tonpuku.findViewById(R.id.ButtonRIGHT);
        take.performClick();
        // Taking with no medicine chosen only shows this message and writes nothing.
        assertEquals("頓服薬が選択されていません", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(checks().isEmpty());

        tonpuku.findViewById(R.id.bt_date).performClick();
        // The date picker is set to yesterday and confirmed; press idles the main looper so the
        // dialog's listener runs.
        AlertDialog dateDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) shadowOf(dateDialog).getView()).updateDate(yesterday.get(Calendar.YEAR),
                yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        press(dateDialog, AlertDialog.BUTTON_POSITIVE);
        tonpuku.findViewById(R.id.bt_time).performClick();
        TimePickerDialog timeDialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timeDialog.updateTime(21, 5);
        press(timeDialog, AlertDialog.BUTTON_POSITIVE);
        tonpuku.findViewById(R.id.bt_medicine).performClick();
        AlertDialog medDialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only C is offered; A, B and D are not.
        assertEquals(Arrays.asList("C"), Arrays.asList(shadowOf(medDialog).getItems()));
        shadowOf(medDialog).clickOnItem(0);
        press(medDialog, AlertDialog.BUTTON_POSITIVE);
        take.performClick();

        // An as-needed dose is stored with time id 0 and the time and date picked in the dialogs.
        assertEquals(Arrays.asList(rec(c, 0, "21:05", yesterday)), checks());
        assertTrue(tonpuku.isFinishing());
        shadowOf(check).receiveResult(sent.intent, Activity.RESULT_OK, shadowOf(tonpuku).getResultIntent());
        // Today's list keeps its four slots because the dose is on yesterday; one day back lists
        // it first, ticked.
        assertEquals(4, rows(check).size());
        check.findViewById(R.id.Button02).performClick();
        assertEquals(Arrays.asList("頓服薬 21:05+", "朝 08:00", "昼 12:00", "夜 18:00", "寝る前 22:00"), rows(check));
    }

    @Test
    public void gearSwitchesToByTimeAndTheChoiceIsKept() {
        Activity check = check();
        // Item 1 of the gear dialog finishes this screen and starts the by-time screen.
        check.findViewById(R.id.ButtonSETTING).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(check.isFinishing());
        Activity byTime = Robolectric.buildActivity(CheckByTimeActivity.class, started(CheckByTimeActivity.class)).setup().get();
        assertFalse(byTime.isFinishing());

        // A new CheckActivity finishes at once and starts the by-time screen again, so the choice
        // persists; started() asserts that start.
        Activity again = Robolectric.buildActivity(CheckActivity.class, new Intent(top.get(), CheckActivity.class)).setup().get();
        assertTrue(again.isFinishing());
        started(CheckByTimeActivity.class);

        byTime.findViewById(R.id.ButtonSETTING).performClick();
        // Item 0 of the by-time gear returns to CheckActivity, after which CHECK_DRAW reads 1 even
        // though the read's default is 0.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(byTime.isFinishing());
        started(CheckActivity.class);
        assertEquals(1, top.get().getSharedPreferences("draw_config", Context.MODE_PRIVATE).getInt("CHECK_DRAW", 0));
    }

    @Test
    public void tutorialPointsAtFirstCheckBox() throws Exception {
        // The tutorial extra reaches TopActivity through newIntent, and opening the check screen
        // from there starts the tutorial.
        top.newIntent(new Intent(top.get(), TopActivity.class).putExtra("tutorial_take_medicine", true));
        ActivityController<CheckActivity> controller = open(top.get(), "服用チェック", CheckActivity.class);
        controller.windowFocusChanged(true);
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        // The tutorial view is the last child added to the content frame; its private mTarget is
        // read by reflection and holds the first row's check box.
        PRTutorialView tutorial = (PRTutorialView) content.getChildAt(content.getChildCount() - 1);
        Field target = PRTutorialView.class.getDeclaredField("mTarget");
        target.setAccessible(true);
        View firstBox = ((ListView) controller.get().findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.checkBox1);
        assertEquals(Arrays.asList(firstBox), target.get(tutorial));
        // Polls for at most 250 rounds of 20 ms, about five seconds, idling the looper each time,
        // until the tutorial has a drawable.
        for (int i = 0; i < 250 && tutorial.getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(tutorial.getDrawable());

        // A second focus gain adds no second tutorial view: the content frame keeps two children.
        controller.windowFocusChanged(true);
        assertEquals(2, content.getChildCount());

        // opened again without the tutorial, nothing points
        ActivityController<CheckActivity> plain = open(top.get(), "服用チェック", CheckActivity.class);
        plain.windowFocusChanged(true);
        assertEquals(1, ((ViewGroup) plain.get().findViewById(android.R.id.content)).getChildCount());
    }
}
