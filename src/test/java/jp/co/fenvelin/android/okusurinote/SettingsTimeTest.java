/*
 * Drives the dose-time screens through Robolectric. The first test adds a time from registration's
 * dose-time list by way of SetTimeActivity and SetTimeDetailActivity. The second renames a time,
 * deletes times and keeps the last one. Each check compares the list rows, which pad hours and
 * minutes to two digits, with the tb_name_time table read by times(), whose SQL concatenation
 * leaves them unpadded (09:15 on screen, 9:15 in the table). Child screens are opened for a
 * result, and their returnTo hands that result to the parent, so checks on the parent come after
 * it.
 */
package jp.co.fenvelin.android.okusurinote;

import static jp.co.fenvelin.android.okusurinote.SettingsSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import Model.HelperTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

/** 服用時間管理 and its detail screen, from the settings and from registration's dose-time list. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTimeTest {

    @Test
    public void doseTimeFromPresetAndPickerIsStoredAndListedInRegistration() {
        startApp();
        // registration opens its dose-time list with the ids already ticked; none for a new medicine
        Intent fromRegist = new Intent(RuntimeEnvironment.getApplication(), SetDrinkTimeActivity.class)
                .putExtra("CHECK", "");
        SetDrinkTimeActivity drink = Robolectric.buildActivity(SetDrinkTimeActivity.class, fromRegist).setup().get();
        // The new time is expected at index before both in the table ordered by _id and in each
        // list, so each list shows one row per table row in the same order.
        int before = list(drink).getCount();

        Child<SetTimeActivity> times = nextForResult(tap(drink, "管理画面"), SetTimeActivity.class);
        Child<SetTimeDetailActivity> detail = nextForResult(tap(times.activity, "追加"), SetTimeDetailActivity.class);
        tap(detail.activity, "食後（朝）");
        // Tapping the time field, which still reads 00:00, opens the TimePickerDialog taken on the
        // next line.
        tap(detail.activity, "00:00");
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime only moves the picker; the field changes after the positive button, which
        // writes 9 and 15 as 09:15.
        picker.updateTime(9, 15);
        press(picker, AlertDialog.BUTTON_POSITIVE);
        assertEquals("09:15", ((TextView) detail.activity.findViewById(R.id.editText2)).getText().toString());
        tap(detail.activity, "保存");
        detail.returnTo(times.activity);

        // The table keeps the hour and minute as stored numbers, so the row reads 9:15 where the
        // list shows 09:15.
        assertEquals("食後（朝） 9:15", times().get(before));
        assertEquals("食後（朝） 09:15", row(list(times.activity), before));

        tap(times.activity, "戻る");
        // Opened from registration, 戻る ends with RESULT_OK, so after returnTo the dose-time list
        // has one more row than before.
        assertEquals(Activity.RESULT_OK, shadowOf(times.activity).getResultCode());
        times.returnTo(drink);
        assertEquals(before + 1, list(drink).getCount());
        assertEquals("食後（朝） 09:15", row(list(drink), before));
    }

    @Test
    public void doseTimeEditedDeletedLastKeptAndTermsExplained() {
        // Opened from the settings screen, not for a result, which is why 戻る below ends with
        // RESULT_CANCELED.
        SetTimeActivity times = next(fromSettings("服用時間管理"), SetTimeActivity.class);
        tap(times, "用語");
        assertEquals("服薬時間用語について", shadowOf(dialog()).getTitle().toString());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);

        // Row 0 of a fresh install is 朝 08:00, as the detail screen's fields show.
        clickRow(list(times), 0);
        Child<SetTimeDetailActivity> detail = nextForResult(times, SetTimeDetailActivity.class);
        EditText name = detail.activity.findViewById(R.id.editText1);
        assertEquals("朝", name.getText().toString());
        assertEquals("08:00", ((TextView) detail.activity.findViewById(R.id.editText2)).getText().toString());
        // An empty name is refused with a message, and the detail screen stays open instead of
        // finishing.
        name.setText("");
        tap(detail.activity, "保存");
        assertEquals("時間種別を入力してください。", message());
        assertFalse(detail.activity.isFinishing());
        name.setText("起床");
        tap(detail.activity, "保存");
        detail.returnTo(times);
        assertEquals("起床 08:00", row(list(times), 0));
        // The minute 0 is stored as a number, so the concatenation gives 8:0, not 08:00.
        assertEquals("起床 8:0", times().get(0));

        int count = list(times).getCount();
        // A long press asks before deleting, and the question ends with the row's own text.
        longPressRow(list(times), 0);
        assertTrue(message().endsWith("起床 08:00"));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(count - 1, list(times).getCount());
        assertEquals("昼 12:00", row(list(times), 0));
        // The loop runs once per remaining row, always on row 0. Every pass but the last deletes a
        // row; the last is refused with the minimum-one message. With 3 rows left, passes 1 and 2
        // delete, pass 3 is refused, and the row with the highest _id remains.
        for (int n = list(times).getCount(); n >= 1; n--) {
            longPressRow(list(times), 0);
            press(dialog(), AlertDialog.BUTTON_POSITIVE);
        }
        assertEquals("服薬時間は最低1個以上登録してください", message());
        assertEquals(Arrays.asList("食間（昼〜夜） 14:0"), times());

        // opened from the settings, 戻る only closes: no result for a caller
        tap(times, "戻る");
        assertTrue(times.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(times).getResultCode());
    }

    /**
     * Reads names and times straight from the table in _id order, without going through any
     * screen.
     */
    private static List<String> times() {
        return query("select name, time_h || ':' || time_m from " + HelperTable.tb_name_time + " order by _id");
    }
}
