/*
 * Drives the app's alarm paths end to end under Robolectric. Each test seeds medicine rows, either
 * straight into the database through medicine and set or through the registration screens. It then
 * reads the shadow AlarmManager for scheduled PendingIntents, fires them with fire, and inspects
 * what the shadow NotificationManager holds. startApp moves the default time zone so local time is
 * 05:xx before SplashActivity starts, and restoreZone puts it back, so every time built by at lies
 * later today. Alarms are matched to receivers by the component class of their saved intent, and
 * to medicines by the ID extra.
 */
package jp.co.fenvelin.android.okusurinote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.torvolor.util.AlarmUtils2;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import Model.HelperTable;
import Model.MedTrashDAO;

/**
 * Dose alarms, missed-dose reminders, expiry alerts and their notifications, under Robolectric's
 * AlarmManager and NotificationManager. Alarms are fired by sending their PendingIntent.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    /**
     * Dose notices read the medicine name, a space and this text, for the quantity 1.0 and unit 錠
     * that medicine() writes.
     */
    private static final String DOSE = "1.0錠の服用時間です";
    /**
     * A reminder replaces the dose notice with this text, without the medicine name, when the dose
     * was not ticked.
     */
    private static final String MISSED = "お薬の飲み忘れがあります";

    private TimeZone savedZone;
    private Application app;
    private AlarmManager alarms;
    private NotificationManager notes;

    @Before
    public void startApp() {
        // The app reads the real clock through Calendar in the default zone. A zone where it is
        // now 05:xx puts every default dose time (07:30 the earliest) and the 09:00 expiry alert
        // still ahead today, whenever the run starts.
        savedZone = TimeZone.getDefault();
        // The UTC hour is the starting point for picking a zone offset that makes local time
        // 05:xx.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Hours to add to UTC to reach hour 5, kept in 0..23. For example, at 14:20 UTC, (5 - 14 +
        // 24) % 24 = 15.
        int offset = (5 - utcHour + 24) % 24;
        // Offsets above 14 are taken one day back, so the offset stays within -9..+14 hours. Here
        // 15 becomes -9, and 14:20 - 9h = 05:20 local. Minutes are those of UTC, so local time
        // falls between 05:00 and 05:59.
        TimeZone.setDefault(new SimpleTimeZone((offset > 14 ? offset - 24 : offset) * 3600000, "Local"));

        // Idling the main looper for two seconds lets the startup work that SplashActivity posts
        // run before the tests touch the database or alarms.
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        app = RuntimeEnvironment.getApplication();
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void restoreZone() {
        // Restoring the zone keeps later test classes in the same JVM on their original zone.
        TimeZone.setDefault(savedZone);
    }

    @Test
    public void registeringSetsNextDoseAlarmTrashCancelsItRestoreSetsItAgain() {
        RegistMedicineActivity reg = Robolectric.buildActivity(RegistMedicineActivity.class).setup().get();
        ListView rows = reg.findViewById(R.id.listView2);
        // Row 0 gets the medicine name back in value_1 from the screen it starts for a result.
        answer(reg, rows, 0, new Intent().putExtra("value_1", "Amlo"));
        // Row 2 opens a dialog whose EditText takes the course length. Here it is 7 days.
        rows.performItemClick(null, 2, 0);
        AlertDialog period = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(period).getView()).setText("7");
        ok();
        // Quantity 1.0 and unit 錠 make the notice text match DOSE.
        answer(reg, rows, 4, new Intent().putExtra("value_1", 1f).putExtra("value_2", "錠"));
        // Dose times use the same form as check_times: ids 1 and 3, each followed by a comma.
        answer(reg, rows, 5, new Intent().putExtra("value_1", "1,3,"));
        reg.findViewById(R.id.ButtonRIGHT).performClick();

        // Only the earliest coming dose gets an alarm. Of times 1 and 3, that is 08:00 today,
        // because the clock is at 05:xx.
        ScheduledAlarm dose = only(alarmsTo(ActivityAlarmReceiver.class));
        assertAt(at(0, 8, 0), dose);
        Intent extras = shadowOf(dose.operation).getSavedIntent();
        assertEquals("Amlo", extras.getStringExtra("MEDICINE"));
        assertEquals(1, extras.getIntExtra("TIME_ID", -1));
        // The row id of the new medicine, matched below against the trash entry.
        int id = extras.getIntExtra("ID", -1);

        MedicineListActivity list = Robolectric.buildActivity(MedicineListActivity.class).setup().get();
        // Context menu item 2, once confirmed, moves the medicine to the trash and cancels its
        // dose alarm with it.
        contextMenu(list, 2);
        ok();
        assertEquals(id, new MedTrashDAO(app).getTrashAll().get(0).getMed_id());
        assertTrue(alarmsTo(ActivityAlarmReceiver.class).isEmpty());

        TrashListActivity trash = Robolectric.buildActivity(TrashListActivity.class).setup().get();
        // Item 1 on the trash list restores the medicine, and its 08:00 alarm is set again.
        contextMenu(trash, 1);
        ok();
        assertAt(at(0, 8, 0), only(alarmsTo(ActivityAlarmReceiver.class)));
    }

    @Test
    public void doseAlarmPostsNoticeThatOpensCheckAndSetsNextDoseAndReminder() throws Exception {
        int id = medicine("Amlo", "1,3,", 0, 7);
        // Sets the alarm directly, as saving on the registration screen does.
        AlarmUtils2.setMedicineAlarmById(app, id);

        fire(only(alarmsTo(ActivityAlarmReceiver.class)));

        // The notice is posted under the medicine's row id, so each medicine holds at most one
        // notice at a time.
        Notification n = shadowOf(notes).getNotification(id);
        assertEquals("Amlo " + DOSE, text(id));
        assertEquals("channel", n.getChannelId());
        assertEquals(R.drawable.status_icon_medicine, n.getSmallIcon().getResId());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(CheckActivity.class.getName(), tap.getComponent().getClassName());
        // A dose notice opens the check screen with ALARM_ID 1. A reminder's tap carries 2, as the
        // next test shows.
        assertEquals(1, tap.getIntExtra("ALARM_ID", 0));
        // The next dose alarm stands (08:00 still, as the run's clock is before it and it is not
        // ticked), and the reminder follows the dose by the default 30 minutes.
        assertAt(at(0, 8, 0), only(alarmsTo(ActivityAlarmReceiver.class)));
        ScheduledAlarm reminder = only(alarmsTo(ActivityAlarmReminderReceiver.class));
        assertAt(at(0, 8, 30), reminder);
        assertEquals(id, shadowOf(reminder.operation).getSavedIntent().getIntExtra("ID", -1));
    }

    @Test
    public void eachNoticeOpensCheckWithItsOwnDoseTimeAndKind() throws Exception {
        int morning = medicine("Amlo", "1,", 0, 7);
        int evening = medicine("Loxo", "3,", 0, 7);
        fireDose(morning);
        fireDose(evening);
        assertEquals(new Date(at(0, 8, 0)) + " 1", tap(morning));

        // Each reminder replaces its medicine's notice. The tap then carries kind 2, and each
        // notice keeps its own dose time, 08:00 or 18:00.
        fire(reminder(morning));
        fire(reminder(evening));
        assertEquals(new Date(at(0, 8, 0)) + " 2", tap(morning));
        assertEquals(new Date(at(0, 18, 0)) + " 2", tap(evening));
    }

    @Test
    public void alarmSoundFollowsSilentModeChoiceAndVolume() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The alarm stream starts at volume 6, so the test can tell which doses change it.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 6, 0);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // manor_mode 0 under a silent ringer: the notice has no sound and the volume stays at 6.
        int quiet = medicine("Amlo", "1,", 0, 7);
        set(quiet, "seek_sound", 2);
        // manor_mode 1 rings even in silent mode, with the default alarm sound and the volume set
        // from seek_sound, 3.
        int loud = medicine("Loxo", "1,", 0, 7);
        set(loud, "manor_mode", 1);
        set(loud, "seek_sound", 3);
        // With seek_sound -1 the notice still has a sound, and the volume keeps the 3 set by the
        // previous dose.
        int keep = medicine("Muco", "1,", 0, 7);
        set(keep, "seek_sound", -1);

        fireDose(quiet);
        assertNull(shadowOf(notes).getNotification(quiet).sound);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_ALARM));

        fireDose(loud);
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), shadowOf(notes).getNotification(loud).sound);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_ALARM));

        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        fireDose(keep);
        assertNotNull(shadowOf(notes).getNotification(keep).sound);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void bootSetsDoseAlarmsAndExpiryAlertsAgainButNotForTrashedOrAlertOff() {
        // Period 4 starting today puts the last day three days ahead.
        int on = medicine("Amlo", "1,3,", 0, 4);
        int trashed = medicine("Loxo", "1,", 0, 4);
        // Inserting the id into the trash table is enough to count the medicine as trashed, with
        // no screen involved.
        new MedTrashDAO(app).insert(trashed);
        int off = medicine("Muco", "1,", 0, 4);
        set(off, "alart_flag", 0);
        SetAlertActivity setting = Robolectric.buildActivity(SetAlertActivity.class).setup().get();
        ((ListView) setting.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        // Item 3 of the expiry setting is the alert three days before the last day, which is 09:00
        // today for these medicines.
        choose(3);

        restart();

        ScheduledAlarm dose = only(alarmsTo(ActivityAlarmReceiver.class));
        // The dose PendingIntent's request code is the medicine id.
        assertEquals(on, shadowOf(dose.operation).getRequestCode());
        assertAt(at(0, 8, 0), dose);
        ScheduledAlarm expiry = only(alarmsTo(ActivityAlarmReceiver2.class));
        // The expiry alarm's ID extra is the medicine id plus 10000.
        assertEquals(on, shadowOf(expiry.operation).getSavedIntent().getIntExtra("ID", -1) - 10000);
        assertAt(at(0, 9, 0), expiry);

        // 通知しない: no expiry alert after the next restart
        ((ListView) setting.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        // Item 0 of the same dialog turns expiry alerts off.
        choose(0);
        restart();
        assertTrue(alarmsTo(ActivityAlarmReceiver2.class).isEmpty());
    }

    /** A restart as the device does it: every alarm gone, then BOOT_COMPLETED to the receivers. */
    private void restart() {
        // The shadow keeps alarms across the broadcast, so each one is cancelled first and only
        // what the boot receivers set remains.
        for (ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) alarms.cancel(a.operation);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling runs the receivers that got BOOT_COMPLETED.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void oneDayCourseAndLastDayOfCourseGetTheirAlarmEndedCourseNone() {
        // A course of one day starting today still has today's 08:00 dose.
        int oneDay = medicine("Amlo", "1,", 0, 1);
        // Started two days ago with period 3, today is the last day, so the dose still rings.
        int lastDay = medicine("Loxo", "1,", -2, 3);
        // Started three days ago with period 3, the course ended yesterday, so no alarm is set.
        int ended = medicine("Muco", "1,", -3, 3);
        for (int id : new int[]{oneDay, lastDay, ended}) AlarmUtils2.setMedicineAlarmById(app, id);

        assertAt(at(0, 8, 0), doseAlarm(oneDay));
        assertAt(at(0, 8, 0), doseAlarm(lastDay));
        assertNull(doseAlarm(ended));
    }

    @Test
    public void reminderPostsOnlyForDoseNotTickedAndTickedDoseMovesToNext() throws Exception {
        int ticked = medicine("Amlo", "1,3,", 0, 7);
        int missed = medicine("Loxo", "1,", 0, 7);
        fireDose(ticked);
        fireDose(missed);

        // The notice's tap opens the check screen, where the 08:00 dose of Amlo is ticked.
        shadowOf(notes).getNotification(ticked).contentIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        CheckActivity check = Robolectric.buildActivity(CheckActivity.class, open).setup().get();
        tick(check, "Amlo", "朝");

        // Every pending reminder is fired, one per medicine.
        for (ScheduledAlarm r : alarmsTo(ActivityAlarmReminderReceiver.class)) fire(r);
        // The ticked medicine keeps its dose text, because its reminder posted nothing.
        assertEquals("Amlo " + DOSE, text(ticked));
        assertEquals(MISSED, text(missed));

        // The ticked 08:00 dose rings no more: its pending alarm posts nothing and moves on.
        notes.cancelAll();
        // The dose alarm still stands at 08:00, because firing leaves the current time's alarm in
        // place until its dose is ticked.
        fire(doseAlarm(ticked));
        assertNull(shadowOf(notes).getNotification(ticked));
        assertAt(at(0, 18, 0), doseAlarm(ticked));
    }

    @Test
    public void noReminderForDoseTickedInTimeViewTrashedMedicineOrDelayZero() throws Exception {
        int ticked = medicine("Amlo", "1,", 0, 7);
        int trashed = medicine("Loxo", "1,", 0, 7);
        int later = medicine("Muco", "1,", 0, 7);
        for (int id : new int[]{ticked, trashed, later}) fireDose(id);
        // Clearing the dose notices means any notice counted later can only come from a reminder.
        notes.cancelAll();

        // The check screen switched to its time view (時間別), where Amlo's dose is ticked.
        CheckActivity check = Robolectric.buildActivity(CheckActivity.class).setup().get();
        // The settings button's item 1 starts CheckByTimeActivity, whose intent is taken from the
        // recorded starts.
        check.findViewById(R.id.ButtonSETTING).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent byTime = shadowOf(app).getNextStartedActivity();
        tick(Robolectric.buildActivity(CheckByTimeActivity.class, byTime).setup().get(), "Amlo", "朝");
        // The medicine is trashed after its reminder is already pending, so firing that reminder
        // tests the trash check at post time.
        new MedTrashDAO(app).insert(trashed);
        fire(reminder(ticked));
        fire(reminder(trashed));
        assertEquals(0, shadowOf(notes).size());

        // SetReminderActivity: アラートで通知しない. The pending reminder posts nothing and the
        // next dose alarm sets none.
        SetReminderActivity setting = Robolectric.buildActivity(SetReminderActivity.class).setup().get();
        ((ListView) setting.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        // Item 0 of the reminder setting turns reminders off.
        choose(0);
        // A reminder set before the change posts nothing once the setting is off.
        fire(reminder(later));
        assertEquals(0, shadowOf(notes).size());
        fireDose(later);
        assertEquals("Muco " + DOSE, text(later));
        assertNull(reminder(later));
    }

    @Test
    public void remindersOfTimeIdsOverTenKeepApartFromAnotherMedicinesAndCancelByMedicine() throws Exception {
        // Two-digit time ids 11 and 12. The 10:30 reminder below follows a 10:00 dose.
        int high = medicine("Amlo", "11,12,", 0, 7);
        int low = medicine("Loxo", "1,2,", 0, 7);
        fireDose(high);
        fireDose(low);

        assertAt(at(0, 10, 30), reminder(high));
        assertAt(at(0, 8, 30), reminder(low));

        // Cancelling by medicine removes only that medicine's reminder, and the other medicine's
        // 08:30 reminder stays.
        AlarmUtils2.cancelReminderAlarmById(app, high);
        assertNull(reminder(high));
        assertAt(at(0, 8, 30), reminder(low));
    }

    @Test
    public void expiryAlertPostsOneNoticePerMedicineThatOpensTheList() throws Exception {
        // Two medicines with period 4 have their last day three days ahead, so their alert falls
        // at 09:00 today.
        medicine("Amlo", "1,", 0, 4);
        medicine("Loxo", "1,", 0, 4);
        // With period 3 the last day is two days ahead, so its alert day was yesterday and no
        // alarm is set.
        medicine("Muco", "1,", 0, 3);

        SetAlertActivity setting = Robolectric.buildActivity(SetAlertActivity.class).setup().get();
        ((ListView) setting.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        choose(3);

        // Last day in three days, alert three days before: today 09:00. Muco's day is past.
        List<ScheduledAlarm> expiry = alarmsTo(ActivityAlarmReceiver2.class);
        assertEquals(2, expiry.size());
        for (ScheduledAlarm a : expiry) {
            assertAt(at(0, 9, 0), a);
            fire(a);
        }
        List<Notification> posted = shadowOf(notes).getAllNotifications();
        // Each alert posts its own notice, so two alarms give two notices.
        assertEquals(2, posted.size());
        for (Notification n : posted) {
            assertEquals("もうすぐお薬がなくなります", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(MedicineListActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        }
    }

    @Test
    public void tutorialAlarmRingsAtOnceForRegisteredMedicine() throws Exception {
        // A second medicine is registered first, so the alarm must follow the id in the intent
        // rather than the first row.
        medicine("Loxo", "1,", 0, 7);
        int id = medicine("Amlo", "1,", 0, 7);
        Intent intent = new Intent(app, RegisterFinishActivity.class)
                .putExtra("tutorial_return_top", true).putExtra("tutorial_registered_medicine_id", id);
        Robolectric.buildActivity(RegisterFinishActivity.class, intent).setup();
        ok();

        ScheduledAlarm now = only(alarmsTo(ActivityAlarmReceiver.class));
        // A trigger at or before now means the alarm goes off at once.
        assertTrue(now.getTriggerAtMs() <= System.currentTimeMillis());
        fire(now);
        assertEquals("Amlo " + DOSE, text(id));
    }

    // ---- helpers

    /** A daily medicine of 1.0錠, alarm on, started startDay days from today. */
    private int medicine(String name, String times, int startDay, int period) {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, startDay);
        ContentValues v = new ContentValues();
        v.put("member", "じぶん");
        v.put("medicine", name);
        v.put("get_y", start.get(Calendar.YEAR));
        // Calendar's zero-based month is stored as it is.
        v.put("get_m", start.get(Calendar.MONTH));
        v.put("get_d", start.get(Calendar.DAY_OF_MONTH));
        v.put("period", period);
        v.put("interval", 0);
        v.put("quantity", 1.0);
        v.put("unit", "錠");
        v.put("image", "");
        v.put("check_flag", 1);
        v.put("check_times", times);
        v.put("cate", "");
        v.put("memo", "");
        v.put("alart_flag", 1);
        v.put("manor_mode", 0);
        // seek_sound 5 and manor_mode 0 are the defaults that the sound test overrides.
        v.put("seek_sound", 5);
        SQLiteDatabase db = new HelperTable(app).getWritableDatabase();
        // insert returns the new row id, narrowed to int.
        int id = (int) db.insert(HelperTable.tb_name_medicine, null, v);
        db.close();
        return id;
    }

    private void set(int id, String column, int value) {
        ContentValues v = new ContentValues();
        v.put(column, value);
        SQLiteDatabase db = new HelperTable(app).getWritableDatabase();
        db.update(HelperTable.tb_name_medicine, v, "_id = ?", new String[]{String.valueOf(id)});
        db.close();
    }

    /** Row of the list opens a screen for a result, which answers with result. */
    private static void answer(Activity screen, ListView rows, int row, Intent result) {
        rows.performItemClick(null, row, 0);
        // receiveResult needs the very intent that was started, which
        // getNextStartedActivityForResult takes from the recorded starts.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
    }

    /** Long-presses the first row of the screen's list and picks the context menu item. */
    private static void contextMenu(Activity screen, int item) {
        ListView list = screen.findViewById(R.id.listView);
        // Robolectric shows the context menu as an alert dialog, so the item is clicked on the
        // latest dialog. Only row 0 is used, because each test has a single row there.
        list.showContextMenuForChild(list.getChildAt(0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private static void choose(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ok();
    }

    /** The latest dialog's positive button; its listener runs from the main looper. */
    private static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the listener's posted work before the test reads alarms.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ticks the check screen's row of the medicine at the dose time named label. */
    private static void tick(Activity screen, String medicine, String label) {
        ListView rows = screen.findViewById(R.id.listView);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // A row matches when row_text1 holds the medicine name and row_text2 starts with the
            // dose label, such as 朝.
            if (((TextView) row.findViewById(R.id.row_text1)).getText().toString().contains(medicine)
                    && ((TextView) row.findViewById(R.id.row_text2)).getText().toString().startsWith(label)) {
                row.findViewById(R.id.checkBox1).performClick();
                return;
            }
        }
        // Reached only when no row matches, so a changed row layout fails here instead of passing
        // unticked.
        fail("no row of " + medicine + " at " + label);
    }

    private List<ScheduledAlarm> alarmsTo(Class<?> receiver) {
        List<ScheduledAlarm> found = new ArrayList<>();
        for (ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
            // Alarms are matched by the receiver class of their saved intent.
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                found.add(a);
            }
        }
        return found;
    }

    private ScheduledAlarm alarmOf(Class<?> receiver, int id) {
        for (ScheduledAlarm a : alarmsTo(receiver)) {
            // Rows without an ID extra read -1 and never match a row id.
            if (shadowOf(a.operation).getSavedIntent().getIntExtra("ID", -1) == id) return a;
        }
        return null;
    }

    private ScheduledAlarm doseAlarm(int id) {
        return alarmOf(ActivityAlarmReceiver.class, id);
    }

    private ScheduledAlarm reminder(int id) {
        return alarmOf(ActivityAlarmReminderReceiver.class, id);
    }

    private static ScheduledAlarm only(List<ScheduledAlarm> list) {
        assertEquals(1, list.size());
        return list.get(0);
    }

    /** As AlarmManager does when an alarm goes off: drops it, then sends its PendingIntent. */
    private void fire(ScheduledAlarm alarm) throws Exception {
        // Cancelling first keeps the fired alarm out of the list, so any alarm the receiver sets
        // is the only one left.
        alarms.cancel(alarm.operation);
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fireDose(int id) throws Exception {
        AlarmUtils2.setMedicineAlarmById(app, id);
        fire(doseAlarm(id));
    }

    /** What a tap on the medicine's notice opens the check screen with: its dose time and ALARM_ID. */
    private String tap(int id) {
        Intent i = shadowOf(shadowOf(notes).getNotification(id).contentIntent).getSavedIntent();
        // TIME is cut to whole seconds, so 08:00:00.437 prints the same as at(0, 8, 0). It is
        // followed by the kind.
        return new Date(i.getLongExtra("TIME", 0) / 1000 * 1000) + " " + i.getIntExtra("ALARM_ID", 0);
    }

    private String text(int id) {
        return shadowOf(notes).getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static long at(int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // day counts from today. The time of day is set exactly, with seconds and milliseconds
        // zeroed.
        c.add(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Alarm times keep the milliseconds of the moment they were computed. */
    private static void assertAt(long expected, ScheduledAlarm alarm) {
        assertNotNull(alarm);
        // Dividing by 1000 and multiplying back drops the milliseconds before comparing.
        assertEquals(new Date(expected), new Date(alarm.getTriggerAtMs() / 1000 * 1000));
    }
}
