/*
 * Opens the calendar from the top screen with medicines seeded through CheckFixture, then checks
 * the month's drawn marks, the selected day's dose list, ticks, memos, taps and month changes.
 * marks() captures drawing by passing a Canvas subclass that intercepts drawRect and drawBitmap
 * and maps each position back to a day number using the cell size and offset() of the shown month.
 * Marks that land in the same cell are concatenated in draw order. expected() builds the same map
 * from a medicine's start over 30 days, and the tap coordinates use the same geometry, with grid
 * rows starting half a cell width below the view's top.
 */
package jp.co.fenvelin.android.okusurinote;

import static jp.co.fenvelin.android.okusurinote.CheckFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import Model.HelperTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.torvolor.view.calendar.CalendarView;
import org.torvolor.view.calendar.DateInfo;
import org.torvolor.view.calendar.MonthlyCalendarView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

/** カレンダー from the top screen: marks of the month, the day's doses and ticks, memos. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    /**
     * The day list: a heading row, then the four slots, none ticked; a ticked row ends with "+".
     */
    private static final String[] DAY = {"お薬一覧", "朝 08:00", "昼 12:00", "夜 18:00", "寝る前 22:00"};
    private Activity cal;
    private String memoTitle;

    private MonthlyCalendarView month() {
        // The monthly grid is the second child of the calendar_view container.
        return (MonthlyCalendarView) ((ViewGroup) cal.findViewById(R.id.calendar_view)).getChildAt(1);
    }

    /** Draws the month and returns its marks by day: "T" today, "o" capsule, "O" filled capsule, "p" pen. */
    private Map<Integer, String> marks() {
        MonthlyCalendarView month = month();
        int offset = offset();
        Map<Integer, String> marks = new TreeMap<>();
        month.draw(new Canvas(Bitmap.createBitmap(month.getWidth(), month.getHeight(), Bitmap.Config.ARGB_8888)) {
            void mark(float x, float y, String mark) {
                // Example: with offset 3 and cells 100 wide, a mark at x 150 in row 1 is cell
                // 1*7+1 = 8, which is day 8-3+1 = 6.
                int col = (int) (x / month.getCellWidth());
                int row = (int) ((y - month.getCellWidth() / 2) / month.getCellHeight());
                marks.merge(row * 7 + col - offset + 1, mark, String::concat);
            }

            @Override
            public void drawRect(Rect r, Paint p) {
                // Only rectangles in this highlight colour count, as today's "T"; other rectangles
                // are ignored.
                if (p.getColor() == Color.rgb(255, 233, 141)) mark(r.left + 1, r.top + 1, "T");
            }

            @Override
            public void drawBitmap(Bitmap b, Matrix m, Paint p) {
                float[] at = {0, 0};
                m.mapPoints(at);
                // Bitmaps are told apart by the drawable they were decoded from; anything but the
                // pen or the filled capsule counts as an empty capsule.
                int res = shadowOf(b).getCreatedFromResId();
                mark(at[0], at[1], res == R.drawable.memo_pen ? "p" : res == R.drawable.icon_drug_on ? "O" : "o");
            }
        });
        return marks;
    }

    /** Capsules on the days of this month from start for 30 days, today's mark as given. */
    private Map<Integer, String> expected(Calendar start, String todayMark) {
        Map<Integer, String> marks = new TreeMap<>();
        Calendar end = (Calendar) start.clone();
        // Adding 29 days gives 30 days including the start; days outside today's month are left
        // out because they are not drawn in this grid.
        end.add(Calendar.DATE, 29);
        for (Calendar d = (Calendar) start.clone(); !d.after(end); d.add(Calendar.DATE, 1)) {
            if (d.get(Calendar.MONTH) == day(0).get(Calendar.MONTH)) marks.put(d.get(Calendar.DAY_OF_MONTH), "o");
        }
        // Today's entry starts with "T" because the highlight is drawn before the capsule in the
        // same cell.
        marks.put(day(0).get(Calendar.DAY_OF_MONTH), "T" + todayMark);
        return marks;
    }

    /** Opens the selected day's memo, returns what it shows, and saves text with OK. */
    private String memo(String text) {
        cal.findViewById(R.id.ButtonRIGHT).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        memoTitle = shadowOf(d).getTitle().toString();
        EditText edit = (EditText) shadowOf(d).getView();
        String shown = edit.getText().toString();
        edit.setText(text);
        // The flag is cleared before OK so the assertion proves that saving the memo redrew the
        // grid.
        shadowOf(month()).clearWasInvalidated();
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertTrue("calendar redrawn", shadowOf(month()).wasInvalidated());
        return shown;
    }

    /** Column of day 1 of the shown month, Sunday 0. */
    private int offset() {
        Calendar first = (Calendar) month().getCalendar().clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // DAY_OF_WEEK counts Sunday as 1, so subtracting 1 gives columns 0 to 6.
        return first.get(Calendar.DAY_OF_WEEK) - 1;
    }

    @Test
    public void marksListsTicksAndMemos() {
        ActivityController<TopActivity> top = top();
        Calendar start = day(-3), today = day(0);
        // A uses slots 1 and 3, B slots 2 and 4, so each day in range lists all four slots.
        int a = medicine("A", start, 30, 0, "1,3,");
        medicine("B", start, 30, 0, "2,4,");
        cal = open(top.get(), "カレンダー", CalendarActivity.class).get();

        assertEquals(expected(start, "o"), marks());
        assertEquals(Arrays.asList(DAY), rows(cal));
        // Rows 1 to 4 are the slots; row 0 is the heading.
        for (int i = 1; i <= 4; i++) tick(cal, i);
        assertEquals(4, checks().size());
        // The third record is A's 18:00 dose for today.
        assertEquals(rec(a, 3, "18:00", today), checks().get(2));
        // Once every dose of today is ticked, the filled capsule is drawn after the empty one in
        // today's cell.
        assertEquals(expected(start, "oO"), marks());
        shadowOf(month()).clearWasInvalidated();
        // Unticking 昼 deletes one record and must redraw the grid, which drops the filled capsule
        // again.
        tick(cal, 2);
        assertTrue(shadowOf(month()).wasInvalidated());
        assertEquals(3, checks().size());
        assertEquals(expected(start, "o"), marks());

        // ticks here show in the check list, and the other way round
        Activity check = open(top.get(), "服用チェック", CheckActivity.class).get();
        // The check list reads the same records: only 昼 is unticked.
        assertEquals(Arrays.asList("朝 08:00+", "昼 12:00", "夜 18:00+", "寝る前 22:00+"), rows(check));
        // Ticking 昼 here must show in a newly opened calendar as four ticked rows and a filled
        // capsule.
        tick(check, 1);
        cal = open(top.get(), "カレンダー", CalendarActivity.class).get();
        assertEquals(Arrays.asList("お薬一覧", "朝 08:00+", "昼 12:00+", "夜 18:00+", "寝る前 22:00+"), rows(cal));
        assertEquals(expected(start, "oO"), marks());

        // a memo shows its pen, reads back, and an empty one deletes it
        assertEquals("", memo("頭痛がした"));
        assertEquals(String.format("%04d/%02d/%02d のメモ", today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1,
                today.get(Calendar.DAY_OF_MONTH)), memoTitle);
        assertEquals(expected(start, "oOp"), marks());
        assertEquals("頭痛がした", memo(""));
        // Saving an empty memo deletes its row instead of storing empty text.
        assertEquals(0, db().rawQuery("select * from " + HelperTable.tb_name_memo, null).getCount());
        assertEquals(expected(start, "oO"), marks());

        // tapping tomorrow (or yesterday at a month's end) lists that day's doses in their own state
        Calendar other = day(day(1).get(Calendar.MONTH) == today.get(Calendar.MONTH) ? 1 : -1);
        // Cell index of the day; example: day 15 with offset 3 is cell 17, column 3, row 2, and x
        // and y aim at that cell's centre.
        int cell = other.get(Calendar.DAY_OF_MONTH) - 1 + offset();
        MonthlyCalendarView month = month();
        float x = (cell % 7 + 0.5f) * month.getCellWidth();
        float y = month.getCellWidth() / 2 + (cell / 7 + 0.5f) * month.getCellHeight();
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN is enough to change the selected date.
        month.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        assertEquals(other.get(Calendar.DAY_OF_MONTH), CalendarView.getDateInfo().day);
        // The other day lists the same slots with none ticked, since ticks belong to one date.
        assertEquals(Arrays.asList(DAY), rows(cal));

        ((ListView) cal.findViewById(R.id.listView)).performItemClick(row(cal, 1), 1, 1);
        assertEquals(a, shadowOf(cal).getNextStartedActivityForResult().intent.getIntExtra("DB_ID", 0));

        // The ">" button moves to the next month, whose header reads year 年 month 月, and selects
        // day 1.
        find(cal.findViewById(R.id.calendar_view), ">").performClick();
        Calendar next = day(0);
        next.set(Calendar.DAY_OF_MONTH, 1);
        next.add(Calendar.MONTH, 1);
        assertNotNull(find(cal.findViewById(R.id.calendar_view), next.get(Calendar.YEAR) + "年" + (next.get(Calendar.MONTH) + 1) + "月"));
        assertEquals(1, CalendarView.getDateInfo().day);

        // set to a month whose grid starts on another weekday, today's day number is selected there
        int todayDay = today.get(Calendar.DAY_OF_MONTH), shownCol = offset();
        Calendar later = day(0);
        // Searches forward for a month that has today's day number and whose day 1 falls on
        // another weekday, so the cell index really changes.
        do {
            later.set(Calendar.DAY_OF_MONTH, 1);
            later.add(Calendar.MONTH, 1);
        } while (later.getActualMaximum(Calendar.DAY_OF_MONTH) < todayDay || later.get(Calendar.DAY_OF_WEEK) - 1 == shownCol);
        // DateInfo takes a 1-based month, hence the +1.
        DateInfo expected = new DateInfo(later.get(Calendar.YEAR), later.get(Calendar.MONTH) + 1, todayDay);
        month().setCalendar(later);
        assertEquals(expected, month().getSelectedDateInfo());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void withoutMedicineTheRegisterButtonShows() {
        ActivityController<TopActivity> top = top();
        cal = open(top.get(), "カレンダー", CalendarActivity.class).get();
        // Without medicines the list is hidden and the register button shows in its place.
        assertEquals(View.GONE, cal.findViewById(R.id.layout_list).getVisibility());
        assertEquals(View.VISIBLE, cal.findViewById(R.id.layout_button).getVisibility());
        find(cal.findViewById(R.id.layout_button), "お薬を登録する").performClick();
        started(RegistMedicineActivity.class);
        // The button starts registration and finishes the calendar.
        assertTrue(cal.isFinishing());
        assertEquals("T", marks().get(day(0).get(Calendar.DAY_OF_MONTH)));
        // On a dense screen cells stay nearly square: height at least 90% of width.
        assertTrue("square cells on a dense screen", month().getCellHeight() > month().getCellWidth() * 0.9f);
        // With no medicines the only mark in the month is today's highlight.
        assertEquals(1, marks().size());
    }
}
