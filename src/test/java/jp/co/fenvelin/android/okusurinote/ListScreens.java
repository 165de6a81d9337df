package jp.co.fenvelin.android.okusurinote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.torvolor.util.AlarmUtils2;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TreeSet;

import Model.HelperTable;

/** What the list and trash tests share: the app's start, medicines as registration saves them, the screens' views. */
abstract class ListScreens {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launcher start as in StartApp: SplashActivity makes the database and hands off to TopActivity. */
    static TopActivity startApp() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TopActivity top = next(TopActivity.class);
        Dialog guide = ShadowDialog.getLatestDialog();
        if (guide != null) guide.dismiss();
        return top;
    }

    /** お薬一覧 on TopActivity. */
    static MedicineListActivity openList(TopActivity top) {
        click(top.getWindow().getDecorView(), "お薬一覧");
        return next(MedicineListActivity.class);
    }

    /**
     * A medicine as RegistMedicineActivity saves it (member じぶん, times 朝・昼・夜), started
     * daysAgo days ago, with its alarms set as the save does when the alert is on.
     */
    static int addMedicine(String name, int daysAgo, int period, int interval, String image, int alert) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        ContentValues cv = new ContentValues();
        cv.put("member", "じぶん");
        cv.put("medicine", name);
        cv.put("get_y", c.get(Calendar.YEAR));
        cv.put("get_m", c.get(Calendar.MONTH));
        cv.put("get_d", c.get(Calendar.DAY_OF_MONTH));
        cv.put("period", period);
        cv.put("interval", interval);
        cv.put("quantity", 1.5);
        cv.put("unit", "錠");
        cv.put("image", image);
        cv.put("check_flag", 1);
        cv.put("check_times", interval == 7 ? "" : "1,2,3,");
        cv.put("cate", "1,");
        cv.put("memo", "");
        cv.put("alart_flag", alert);
        cv.put("manor_mode", 0);
        cv.put("seek_sound", -1);
        SQLiteDatabase db = new HelperTable(app()).getWritableDatabase();
        int id = (int) db.insert(HelperTable.tb_name_medicine, null, cv);
        db.close();
        if (alert == 1) {
            AlarmUtils2.setMedicineAlarmById(app(), id);
            AlarmUtils2.setExpireAlarmById(app(), id);
        }
        return id;
    }

    /** Runs the SQL on the app's database and gives the first column of each row, joined by "|". */
    static String query(String sql, String... args) {
        SQLiteDatabase db = new HelperTable(app()).getReadableDatabase();
        Cursor c = db.rawQuery(sql, args);
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) sb.append(sb.length() > 0 ? "|" : "").append(c.getString(0));
        c.close();
        db.close();
        return sb.toString();
    }

    static void exec(String sql, Object... args) {
        SQLiteDatabase db = new HelperTable(app()).getWritableDatabase();
        db.execSQL(sql, args);
        db.close();
    }

    /** Starts the activity the app started last, checking it is of this class. */
    static <T extends Activity> T next(Class<T> cls) {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /** Clicks the visible view under root whose text is this. */
    static void click(View root, String text) {
        View v = find(root, text);
        if (v == null) throw new AssertionError("no view " + text);
        v.performClick();
        idle();
    }

    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The rows the list shows: "text1 text2 text3" with text3 only when visible. */
    static List<String> rows(Activity a) {
        List<String> rows = new ArrayList<>();
        ListView lv = a.findViewById(R.id.listView);
        if (!lv.isShown()) return rows;
        for (int i = 0; i < lv.getChildCount(); i++) {
            View row = lv.getChildAt(i);
            TextView t3 = row.findViewById(R.id.row_text3);
            rows.add(((TextView) row.findViewById(R.id.row_text1)).getText() + " "
                    + ((TextView) row.findViewById(R.id.row_text2)).getText()
                    + (t3.getVisibility() == View.VISIBLE ? " " + t3.getText() : ""));
        }
        return rows;
    }

    static View row(Activity a, String name) {
        ListView lv = a.findViewById(R.id.listView);
        for (int i = 0; i < lv.getChildCount(); i++) {
            View row = lv.getChildAt(i);
            if (name.contentEquals(((TextView) row.findViewById(R.id.row_text2)).getText())) return row;
        }
        throw new AssertionError("no row " + name);
    }

    /** Taps the medicine's row. */
    static void tap(Activity a, String name) {
        ListView lv = a.findViewById(R.id.listView);
        View row = row(a, name);
        int position = lv.getPositionForView(row);
        lv.performItemClick(row, position, lv.getItemIdAtPosition(position));
        idle();
    }

    /** Long-presses the medicine's row and picks the item of its context menu. */
    static void menu(Activity a, String name, String item) {
        row(a, name).performLongClick();
        idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if (item.equals(((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    /** Presses the button of the dialog shown last and gives its title. */
    static String answer(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String title = shadowOf(dialog).getTitle().toString();
        dialog.getButton(which).performClick();
        idle();
        return title;
    }

    /** Request codes of the pending alarms: a medicine's id for its dose, 10000 + id for its expiry. */
    static TreeSet<Integer> alarms() {
        ShadowAlarmManager am = shadowOf(app().getSystemService(AlarmManager.class));
        TreeSet<Integer> codes = new TreeSet<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : am.getScheduledAlarms()) {
            codes.add(shadowOf(alarm.operation).getRequestCode());
        }
        return codes;
    }
}
