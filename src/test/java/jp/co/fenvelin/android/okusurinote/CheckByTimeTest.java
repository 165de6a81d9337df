/*
 * Sets the check screen's mode preference to 2 so that opening 服用チェック forwards to the by-time
 * screen, then steps through slots backward and forward. The fixture is a medicine taken every
 * other day at two slots plus an as-needed dose recorded today. assertSlot reads the header as a
 * date followed by the slot label. Steps skip days that have no dose, and ticks and reloads stay
 * on the day being shown.
 */
package jp.co.fenvelin.android.okusurinote;

import static jp.co.fenvelin.android.okusurinote.CheckFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import Model.HelperTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Calendar;

/** 服用チェック by time: one slot at a time, stepping across days, ticks on the shown day. */
@RunWith(RobolectricTestRunner.class)
public class CheckByTimeTest {

    private Activity byTime;

    private void assertSlot(Calendar day, String slot) {
        String header = ((TextView) byTime.findViewById(R.id.text_date)).getText().toString();
        // The header starts with a month/day such as "03/07", both 1-based and zero-padded.
        assertEquals(String.format("%02d/%02d", day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH)),
                header.substring(0, 5));
        assertTrue(header, header.endsWith(slot));
    }

    private void step(int button) {
        byTime.findViewById(button).performClick();
    }

    @Test
    public void stepsThroughSlotsAcrossDaysAndTicksOnTheShownDay() {
        ActivityController<TopActivity> top = top();
        // commit() writes synchronously, so the preference is in place before the check screen
        // reads it.
        top.get().getSharedPreferences("draw_config", Context.MODE_PRIVATE).edit().putInt("CHECK_DRAW", 2).commit();
        // every other day (today-4, today-2, today, ...) at 朝 08:00 and 夜 18:00; an as-needed dose today
        int a = medicine("A", day(-4), 10, 1, "1,3,");
        // C has no slots; today's record with time_dbid 0 at 21:05 shows as the 頓服薬 slot.
        int c = medicine("C", day(-4), 0, 7, "");
        Calendar today = day(0), twoDaysAgo = day(-2);
        db().execSQL("insert into " + HelperTable.tb_name_check + " (check_date_y, check_date_m, check_date_d,"
                + " med_dbid, time_dbid, check_flag, check_time_h, check_time_m) values (?, ?, ?, ?, 0, 1, 21, 5)",
                new Object[]{today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), c});

        // The check screen finishes at once after starting the by-time screen; that intent is
        // reused to build it.
        assertTrue(open(top.get(), "服用チェック", CheckActivity.class).get().isFinishing());
        byTime = Robolectric.buildActivity(CheckByTimeActivity.class, started(CheckByTimeActivity.class)).setup().get();
        assertSlot(today, "頓服薬 21:05");
        assertEquals(Arrays.asList("頓服薬 21:05+"), rows(byTime));
        // Button03 (forward) is disabled on the latest slot; Button02 steps back.
        assertFalse(byTime.findViewById(R.id.Button03).isEnabled());

        step(R.id.Button02);
        assertSlot(today, "夜 18:00");
        assertTrue(byTime.findViewById(R.id.Button03).isEnabled());
        step(R.id.Button02);
        assertSlot(today, "朝 08:00");
        assertEquals(Arrays.asList("朝 08:00"), rows(byTime));

        // yesterday has no dose: the day before is shown, and ticks and reloads stay on it
        step(R.id.Button02);
        assertSlot(twoDaysAgo, "夜 18:00");
        // The tick is stored for the shown day, two days ago, not for today.
        tick(byTime, 0);
        assertEquals(Arrays.asList(rec(c, 0, "21:05", today), rec(a, 3, "18:00", twoDaysAgo)), checks());
        ListView lv = byTime.findViewById(R.id.listView);
        lv.performItemClick(row(byTime, 0), 0, 0);
        ShadowActivity.IntentForResult sent = shadowOf(byTime).getNextStartedActivityForResult();
        assertEquals(a, sent.intent.getIntExtra("DB_ID", 0));
        // Returning from the edit screen reloads the list but keeps the shown day and slot.
        shadowOf(byTime).receiveResult(sent.intent, Activity.RESULT_OK, new Intent());
        assertSlot(twoDaysAgo, "夜 18:00");
        assertEquals(Arrays.asList("夜 18:00+"), rows(byTime));

        step(R.id.Button03);
        assertSlot(today, "朝 08:00");
        step(R.id.Button03);
        // From today's 朝, two forward steps pass 夜 and reach 頓服薬 again, where forward is disabled.
        step(R.id.Button03);
        assertSlot(today, "頓服薬 21:05");
        assertFalse(byTime.findViewById(R.id.Button03).isEnabled());
    }
}
