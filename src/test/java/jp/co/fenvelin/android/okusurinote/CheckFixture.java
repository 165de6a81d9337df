package jp.co.fenvelin.android.okusurinote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import Model.HelperTable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Starts the app as a person does and reads its screens and tables, for the check and calendar tests. */
final class CheckFixture {

    private CheckFixture() {}

    /** Splash with its one-time database steps, then the top screen it hands over to. */
    static ActivityController<TopActivity> top() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return Robolectric.buildActivity(TopActivity.class, started(TopActivity.class)).setup();
    }

    /** The next started activity of that class (skipping others), as the app sent it. */
    static Intent started(Class<?> cls) {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
        }
        throw new AssertionError("not started: " + cls.getSimpleName());
    }

    /** Taps the button showing text on the top screen and starts the screen it opens. */
    static <T extends Activity> ActivityController<T> open(Activity top, String text, Class<T> cls) {
        find(top.getWindow().getDecorView(), text).performClick();
        ActivityController<T> c = Robolectric.buildActivity(cls, started(cls)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    static Calendar day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        return c;
    }

    /** A medicine as the registration screen stores it; times like "1,3," (time-table ids), interval 7 as-needed. */
    static int medicine(String name, Calendar start, int period, int interval, String times) {
        SQLiteDatabase db = db();
        SQLiteStatement st = db.compileStatement("insert into " + HelperTable.tb_name_medicine + " (member, medicine,"
                + " get_y, get_m, get_d, period, interval, quantity, unit, image, check_flag, check_times, cate, memo,"
                + " alart_flag, manor_mode, seek_sound, get_hour, get_minute)"
                + " values ('じぶん', ?, ?, ?, ?, ?, ?, 1.0, '錠', '', ?, ?, '', '', 1, 0, 0, 8, 0)");
        st.bindAllArgsAsStrings(new String[]{name, "" + start.get(Calendar.YEAR), "" + start.get(Calendar.MONTH),
                "" + start.get(Calendar.DAY_OF_MONTH), "" + period, "" + interval, interval == 7 ? "0" : "1", times});
        int id = (int) st.executeInsert();
        db.close();
        return id;
    }

    static SQLiteDatabase db() {
        return new HelperTable(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    /** table_check rows as "med time hh:mm y-m-d" (month zero-based, as stored). */
    static List<String> checks() {
        List<String> rows = new ArrayList<>();
        SQLiteDatabase db = db();
        Cursor c = db.rawQuery("select med_dbid, time_dbid, check_time_h, check_time_m, check_date_y,"
                + " check_date_m, check_date_d from " + HelperTable.tb_name_check + " order by _id", null);
        while (c.moveToNext()) {
            rows.add(String.format("%d %d %02d:%02d %d-%d-%d", c.getInt(0), c.getInt(1), c.getInt(2),
                    c.getInt(3), c.getInt(4), c.getInt(5), c.getInt(6)));
        }
        c.close();
        db.close();
        return rows;
    }

    static String rec(int med, int time, String hm, Calendar d) {
        return med + " " + time + " " + hm + " " + d.get(Calendar.YEAR) + "-" + d.get(Calendar.MONTH) + "-"
                + d.get(Calendar.DAY_OF_MONTH);
    }

    /** A list row as shown: its second line, "+" when ticked. */
    static List<String> rows(Activity a) {
        ListView lv = a.findViewById(R.id.listView);
        List<String> rows = new ArrayList<>();
        if (lv.getVisibility() != View.VISIBLE || lv.getAdapter() == null) return rows;
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View r = row(a, i);
            boolean ticked = ((CheckBox) r.findViewById(R.id.checkBox1)).isChecked();
            rows.add(((TextView) r.findViewById(R.id.row_text2)).getText() + (ticked ? "+" : ""));
        }
        return rows;
    }

    /** Presses a dialog button; its listener runs from the main looper, as on a device. */
    static void press(android.app.AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View row(Activity a, int i) {
        ListView lv = a.findViewById(R.id.listView);
        return lv.getAdapter().getView(i, null, lv);
    }

    static void tick(Activity a, int i) {
        row(a, i).findViewById(R.id.checkBox1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
