/*
 * Static helpers shared by the settings tests, driving screens as a person would. startApp runs
 * Splash, advances the clock, then builds Top from the intent Splash started and closes Top's open
 * dialogs. next and nextForResult each take the latest started intent off the shadow queue and
 * build that screen, so each tap that starts a screen is read by exactly one of them. Taps, row
 * clicks and dialog buttons idle the main looper afterwards, so dialogs and posted work are in
 * place before the next assertion. query and the list helpers read the app's database and rows as
 * the adapter draws them.
 */
package jp.co.fenvelin.android.okusurinote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import Model.HelperTable;

/** Drives the screens as a person does: taps, dialogs, and the screens Android starts. */
final class SettingsSupport {

    /** The launcher start (Splash with its database steps, then Top), Top's dialogs closed. */
    static TopActivity startApp() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Advancing the clock two seconds lets Splash's delayed start of Top run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The application shadow's queue holds the intent that Splash started.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        TopActivity top = Robolectric.buildActivity(TopActivity.class, next).setup().get();
        Dialog dialog;
        while ((dialog = ShadowDialog.getLatestDialog()) != null && dialog.isShowing()) dialog.dismiss();
        return top;
    }

    /** Top's 設定, then the settings entry with this label; returns the settings screen. */
    static Activity fromSettings(String label) {
        return tap(next(tap(startApp(), "設定"), SettingActivity.class), label);
    }

    static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The class is checked before the screen is built, so landing on the wrong screen fails
        // here.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static <T extends Activity> Child<T> nextForResult(Activity from, Class<T> cls) {
        IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(cls.getName(), request.intent.getComponent().getClassName());
        return new Child<>(request, Robolectric.buildActivity(cls, request.intent).setup().get());
    }

    /** A screen started for a result, and the request that started it. */
    static final class Child<T extends Activity> {
        final IntentForResult request;
        final T activity;

        Child(IntentForResult request, T activity) {
            this.request = request;
            this.activity = activity;
        }

        /** Hands the finished screen's result back to its caller, as Android does. */
        void returnTo(Activity parent) {
            // A result is handed back only once the child is finishing.
            assertEquals(true, activity.isFinishing());
            // Delivers the child's result code and data to the parent, matched to the request
            // intent.
            shadowOf(parent).receiveResult(request.intent, shadowOf(activity).getResultCode(),
                    shadowOf(activity).getResultIntent());
            idle();
        }
    }

    /** Clicks the visible view showing exactly this text. */
    static <T extends Activity> T tap(T activity, String text) {
        View v = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no view " + text, v);
        v.performClick();
        idle();
        return activity;
    }

    static View find(View v, String text) {
        // A view that is not VISIBLE hides its whole subtree from the search.
        if (v.getVisibility() != View.VISIBLE) return null;
        // The search is depth-first and returns the first TextView whose text equals the label
        // exactly.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ListView list(Activity activity) {
        return activity.findViewById(R.id.listView);
    }

    /** Row i as the screen's adapter draws it: row_text1, then row_text2 if there is one. */
    static String row(ListView list, int i) {
        // A null convertView makes the adapter build a fresh row; row_text2 may be absent.
        View row = list.getAdapter().getView(i, null, list);
        TextView text2 = row.findViewById(R.id.row_text2);
        String text1 = ((TextView) row.findViewById(R.id.row_text1)).getText().toString();
        return text2 == null ? text1 : text1 + " " + text2.getText();
    }

    static void clickRow(ListView list, int i) {
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
        idle();
    }

    static void longPressRow(ListView list, int i) {
        // The long-click listener is called directly, so the list must have one set.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(i, null, list), i,
                list.getItemIdAtPosition(i));
        idle();
    }

    static AlertDialog dialog() {
        // Returns the latest alert dialog, which may be an earlier one if the last action opened
        // none.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    /** The rows of a query on the app's database, each row's columns joined by a space. */
    static List<String> query(String sql) {
        SQLiteDatabase db = new HelperTable(RuntimeEnvironment.getApplication()).getReadableDatabase();
        Cursor c = db.rawQuery(sql, null);
        List<String> rows = new ArrayList<>();
        while (c.moveToNext()) {
            // Columns after the first are appended with a space, so "a b" comes from a two-column
            // row.
            StringBuilder row = new StringBuilder(c.getString(0));
            for (int i = 1; i < c.getColumnCount(); i++) row.append(' ').append(c.getString(i));
            rows.add(row.toString());
        }
        c.close();
        // Each call opens its own helper and closes the database before returning.
        db.close();
        return rows;
    }

    static void press(AlertDialog dialog, int which) {
        // Clicks the dialog's button, then idles so its effects are in place.
        dialog.getButton(which).performClick();
        idle();
    }
}
