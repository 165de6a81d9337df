/*
 * Drives two settings screens reached from Top's 設定: the expiry alert and the reminder delay. The
 * expiry test inserts three medicines, and only the first has its alarm on and an alert day still
 * ahead. Choosing item 3 stores check_num 3 and schedules exactly one alarm for that row. キャンセル
 * keeps the stored value, and item 0 clears the value and every alarm. The reminder test stores 15
 * minutes and reads it back on a freshly opened screen.
 */
package jp.co.fenvelin.android.okusurinote;

import static jp.co.fenvelin.android.okusurinote.SettingsSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import Model.HelperTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.torvolor.util.WrapperShared;

import java.util.Calendar;
import java.util.List;

/** 期限切れアラート設定 (table_alert and the expiry alarms) and お薬飲み忘れアラート (the reminder delay). */
@RunWith(RobolectricTestRunner.class)
public class SettingsAlertReminderTest {

    /**
     * The same Robolectric application backs the database helper and the shadow alarm manager.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void threeDaysSetsTheExpiryAlarmAndNoneCancelsIt() {
        // fromSettings returns the settings screen after the tap, and next builds the screen that
        // the tap started.
        SetAlertActivity alert = next(fromSettings("期限切れアラート設定"), SetAlertActivity.class);
        Calendar start = Calendar.getInstance();
        int id = medicine(start, 1);
        medicine(start, 0);                              // its alarm switched off
        Calendar past = (Calendar) start.clone();
        past.add(Calendar.DAY_OF_MONTH, -40);
        medicine(past, 1);                               // its alert day has gone by
        // Before any choice, row 0 shows the not-notify text.
        assertEquals("期限切れアラート アラートで通知しない", row(list(alert), 0));

        choose(alert, 3, AlertDialog.BUTTON_POSITIVE);
        assertEquals(3, checkNum());
        assertEquals("期限切れアラート ３日前", row(list(alert), 0));
        List<ScheduledAlarm> alarms = alarms();
        assertEquals(1, alarms.size());
        // Only the first medicine qualifies, so the single alarm's request code is 10000 plus its
        // row id; row id 1 gives 10001.
        assertEquals(10000 + id, shadowOf(alarms.get(0).operation).getRequestCode());
        assertEquals(ActivityAlarmReceiver2.class.getName(),
                shadowOf(alarms.get(0).operation).getSavedIntent().getComponent().getClassName());
        // 30 daily doses: the last 29 days on, the alert 3 days before it at 9:00
        Calendar at = (Calendar) start.clone();
        // The start day is dose 1 of 30, so the last dose falls on start + 29 and three days
        // before it is start + 26.
        at.add(Calendar.DAY_OF_MONTH, 26);
        // This overload keeps the date and sets 9:00:00, but it leaves milliseconds untouched, so
        // they are zeroed on the next line.
        at.set(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH), 9, 0, 0);
        at.set(Calendar.MILLISECOND, 0);
        assertEquals(at.getTimeInMillis(), alarms.get(0).triggerAtTime);

        // Item 4 is picked but the dialog is dismissed with the negative button, so check_num must
        // still be 3.
        choose(alert, 4, AlertDialog.BUTTON_NEGATIVE);   // キャンセル keeps what is stored
        assertEquals(3, checkNum());
        choose(alert, 0, AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, checkNum());
        // Choosing item 0 cancels the alarm, so the shadow's scheduled list becomes empty.
        assertEquals(0, alarms().size());
        assertEquals("期限切れアラート アラートで通知しない", row(list(alert), 0));
    }

    @Test
    public void reminderOfFifteenMinutesIsKeptAndReadBack() {
        Activity setting = fromSettings("お薬飲み忘れアラート");
        SetReminderActivity reminder = next(setting, SetReminderActivity.class);
        assertEquals("お薬飲み忘れアラート 30分後", row(list(reminder), 0));
        // Item 3 is saved, then item 6 is picked and cancelled; the stored 15 shows the cancel did
        // not overwrite it.
        choose(reminder, 3, AlertDialog.BUTTON_POSITIVE);
        choose(reminder, 6, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(15, new WrapperShared(app).getInt("REMINDER_TIME_NUM", 0));
        tap(reminder, "戻る");
        // 戻る closes the reminder screen, and tapping the entry again on the same settings screen
        // builds a new one, which must read 15 back from storage.
        SetReminderActivity again = next(tap(setting, "お薬飲み忘れアラート"), SetReminderActivity.class);
        assertEquals("お薬飲み忘れアラート 15分後", row(list(again), 0));
    }

    /**
     * Row 0 opens the choice dialog. dialog() is fetched fresh before each step because it returns
     * the latest alert dialog.
     */
    private static void choose(Activity screen, int item, int button) {
        clickRow(list(screen), 0);
        shadowOf(dialog()).clickOnItem(item);
        press(dialog(), button);
    }

    private List<ScheduledAlarm> alarms() {
        // The shadow lists only alarms still scheduled, so a cancelled alarm drops out of the
        // result.
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private static int checkNum() {
        // Reads check_num from the first row of the alert table; get(0) throws if the table has no
        // row.
        return Integer.parseInt(query("select check_num from " + HelperTable.tb_name_alert).get(0));
    }

    /** A registered medicine, one a day for 30 days from start, its alarm on (1) or off (0). */
    private int medicine(Calendar start, int alarm) {
        // The month is stored as Calendar.MONTH, which is zero-based, next to the year and day of
        // the first dose.
        ContentValues cv = new ContentValues();
        cv.put("get_y", start.get(Calendar.YEAR));
        cv.put("get_m", start.get(Calendar.MONTH));
        cv.put("get_d", start.get(Calendar.DAY_OF_MONTH));
        cv.put("alart_flag", alarm);
        String[] rest = {"member", "じぶん", "medicine", "かぜ薬", "period", "30", "interval", "0", "quantity", "1",
                "unit", "錠", "check_flag", "1", "check_times", "1,", "cate", "内科", "memo", ""};
        // rest holds key and value pairs: even indexes are column names and the following odd
        // index is the value.
        for (int i = 0; i < rest.length; i += 2) cv.put(rest[i], rest[i + 1]);
        SQLiteDatabase db = new HelperTable(app).getWritableDatabase();
        // insert returns the new row id, which the test uses to predict the alarm's request code.
        int id = (int) db.insert(HelperTable.tb_name_medicine, null, cv);
        db.close();
        return id;
    }
}
