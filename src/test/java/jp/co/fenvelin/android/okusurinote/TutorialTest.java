/*
 * Follows the first-registration tutorial through the top, registration, finish and check screens.
 * Each screen is built by Robolectric from the intent the previous one started. The tutorial
 * travels only in intent extras, so each started intent is read and then fed to the next screen.
 * The first test accepts the guide and checks the test alarm and the pointer on the finish screen.
 * The second declines the guide, shows each flag passed on as false, then switches single steps on
 * by adding the extras by hand.
 */
package jp.co.fenvelin.android.okusurinote;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.fenvelin.library.view.PRTutorialView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import Model.HelperTable;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    @Before
    public void newInstall() throws Exception {
        TopApp.install();
    }

    /** A new user's first registration, from the guide of the first start to the check screen. */
    @Test
    public void firstRegistrationTutorial() throws Exception {
        ActivityController<TopActivity> top = TopApp.start();
        TopApp.click(TopApp.dialog("使い方ガイド"), BUTTON_POSITIVE);  // お薬を登録してみる
        top.windowFocusChanged(true);

        Intent register = TopApp.tap(top.get(), "お薬登録");
        assertTrue(register.getBooleanExtra("tutorial_register", false));
        Intent finish = registerMedicine(register, "カロナール");
        assertTrue(finish.getBooleanExtra("tutorial_return_top", false));
        // The id comes from the finish intent (-1 if absent) and is checked below against the
        // medicine table.
        int id = finish.getIntExtra("tutorial_registered_medicine_id", -1);
        SQLiteDatabase db = new HelperTable(RuntimeEnvironment.getApplication()).getReadableDatabase();
        Cursor c = db.query(HelperTable.tb_name_medicine, new String[]{"medicine"}, "_id = ?", new String[]{"" + id}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("カロナール", c.getString(0));
        c.close();
        db.close();

        // the finish screen offers the test alarm, which rings this medicine at once
        Activity done = Robolectric.buildActivity(RegisterFinishActivity.class, finish).setup().get();
        AlertDialog offer = TopApp.dialog(done.getString(R.string.tutorial_test_alarm_text));
        // No alarm with the test request code exists before the offer is accepted.
        assertNull(testAlarm());
        long now = System.currentTimeMillis();
        TopApp.click(offer, BUTTON_POSITIVE);  // 鳴らす
        ScheduledAlarm alarm = testAlarm();
        assertNotNull(alarm);
        assertEquals(id, shadowOf(alarm.operation).getSavedIntent().getIntExtra("ID", -1));
        // Allowing 1000 ms after the click, the trigger time shows the alarm rings at once rather
        // than at a scheduled dose time.
        assertTrue(alarm.triggerAtTime <= now + 1000);

        // and points at its home button
        PRTutorialView pointer = pointer(done);
        assertNotNull(pointer);
        // Polls at most 250 × 20 ms, about 5 seconds, idling the main looper each round so the
        // pointer's drawable can be set.
        for (int i = 0; i < 250 && pointer.getDrawable() == null; i++) {  // its AsyncTask waits for the button's layout
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(pointer.getDrawable());

        // home brings the tutorial back to the running top screen (singleTask delivers it to onNewIntent)
        Intent home = TopApp.tap(done, "ホーム");
        assertEquals(TopActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("tutorial_take_medicine", false));
        // The manifest's launch mode is read to confirm singleTask, which is why the home intent
        // goes to newIntent on the running controller instead of a new TopActivity.
        ActivityInfo info = done.getPackageManager().getActivityInfo(new ComponentName(done, TopActivity.class), 0);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode);
        top.newIntent(home);

        assertTrue(TopApp.tap(top.get(), "服用チェック").getBooleanExtra("tutorial_check", false));
        // the tutorial is over
        top.windowFocusChanged(true);
        // With true as the default, getBooleanExtra returns false only when the extra is present
        // and false, so the flag is sent explicitly off, not left out.
        assertFalse(TopApp.tap(top.get(), "服用チェック").getBooleanExtra("tutorial_check", true));
        assertFalse(TopApp.tap(top.get(), "お薬登録").getBooleanExtra("tutorial_register", true));
    }

    /** Outside the tutorial nothing is offered or pointed at and no flag is passed on; only the home intent's flag starts it. */
    @Test
    public void withoutTutorialNothingIsPassedOn() throws Exception {
        ActivityController<TopActivity> top = TopApp.start();
        TopApp.click(TopApp.dialog("使い方ガイド"), BUTTON_NEGATIVE);
        top.windowFocusChanged(true);
        Intent finish = registerMedicine(TopApp.tap(top.get(), "お薬登録"), "ロキソニン");
        // Again defaulting to true, so false proves the finish intent carries the flag set to
        // false.
        assertFalse(finish.getBooleanExtra("tutorial_return_top", true));
        Activity done = Robolectric.buildActivity(RegisterFinishActivity.class, finish).setup().get();
        assertNull(TopApp.dialog(done.getString(R.string.tutorial_test_alarm_text)));
        assertNull(pointer(done));
        Intent home = TopApp.tap(done, "ホーム");
        assertFalse(home.getBooleanExtra("tutorial_take_medicine", true));
        top.newIntent(home);
        assertFalse(TopApp.tap(top.get(), "服用チェック").getBooleanExtra("tutorial_check", true));

        // declining the test alarm sets none
        finish.putExtra("tutorial_return_top", true);
        done = Robolectric.buildActivity(RegisterFinishActivity.class, finish).setup().get();
        TopApp.click(TopApp.dialog(done.getString(R.string.tutorial_test_alarm_text)), BUTTON_NEGATIVE);  // 鳴らさない
        assertNull(testAlarm());

        // a home intent carrying the flag turns the tutorial on
        top.newIntent(new Intent(RuntimeEnvironment.getApplication(), TopActivity.class).putExtra("tutorial_take_medicine", true));
        assertTrue(TopApp.tap(top.get(), "服用チェック").getBooleanExtra("tutorial_check", false));
    }

    /** Fills in the registration screen opened by this intent and saves; returns the finish screen's intent. */
    private static Intent registerMedicine(Intent register, String name) {
        // Row 0 gets the name, row 2 opens the period dialog where 5 is typed, row 4 gets 1 錠, and
        // row 5 gets the string 1, before saving.
        Activity reg = Robolectric.buildActivity(RegistMedicineActivity.class, register).setup().get();
        ListView rows = reg.findViewById(R.id.listView2);
        answer(reg, rows, 0, new Intent().putExtra("value_1", name));
        rows.performItemClick(null, 2, 2);
        AlertDialog period = TopApp.dialog("服薬期間を編集");
        ((EditText) shadowOf(period).getView()).setText("5");
        TopApp.click(period, BUTTON_POSITIVE);
        answer(reg, rows, 4, new Intent().putExtra("value_1", 1f).putExtra("value_2", "錠"));
        answer(reg, rows, 5, new Intent().putExtra("value_1", "1,"));
        Intent finish = TopApp.tap(reg, "保存");
        assertEquals(RegisterFinishActivity.class.getName(), finish.getComponent().getClassName());
        return finish;
    }

    /** Taps a row that opens an input screen and returns that screen's result. */
    private static void answer(Activity reg, ListView rows, int row, Intent result) {
        // Clears earlier intents, taps the row, then hands the screen it opened an OK result, as
        // if the input screen had been filled in and closed.
        TopApp.next();
        rows.performItemClick(null, row, row);
        Intent input = shadowOf(reg).getNextStartedActivityForResult().intent;
        shadowOf(reg).receiveResult(input, Activity.RESULT_OK, result);
    }

    private static ScheduledAlarm testAlarm() {
        // Returns the scheduled alarm whose PendingIntent has request code 20000, or null when
        // there is none.
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            if (a.operation != null && shadowOf(a.operation).getRequestCode() == 20000) return a;
        }
        return null;
    }

    /**
     * Looks only among the direct children of android.R.id.content, where a PRTutorialView would
     * be added; null when none is there.
     */
    private static PRTutorialView pointer(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View v = content.getChildAt(i);
            if (v instanceof PRTutorialView) return (PRTutorialView) v;
        }
        return null;
    }
}
