package org.torvolor.view.calendar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

import jp.co.fenvelin.android.okusurinote.CalendarActivity;

/**
 * The month calendar of the calendar screen: a header that changes the month and a
 * MonthlyCalendarView. The selected day is kept statically; tapping a day selects it and lists
 * that day's doses in CalendarActivity.
 */
public class CalendarView extends LinearLayout {

    private static CalendarView current;
    private static DateInfo dateInfo;

    private final MonthlyCalendarView monthly;
    private final TextView title;

    @SuppressLint("ClickableViewAccessibility")
    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        Button prev = new Button(context);
        prev.setText("<");
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        Button next = new Button(context);
        next.setText(">");
        header.addView(prev);
        header.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        header.addView(next);
        addView(header);

        monthly = new MonthlyCalendarView(context);
        // Its default height is in pixels; scaled by density the cells keep their shape on any screen.
        int height = Math.round(MonthlyCalendarView.DEF_HEIGHT * getResources().getDisplayMetrics().density);
        addView(monthly, new LayoutParams(LayoutParams.MATCH_PARENT, height));

        prev.setOnClickListener(v -> changeMonth(-1));
        next.setOnClickListener(v -> changeMonth(1));
        monthly.setOnTouchListener((v, event) -> {
            monthly.onTouchEvent(event);
            DateInfo selected = monthly.getSelectedDateInfo();
            if (event.getAction() == MotionEvent.ACTION_DOWN && selected != null) {
                dateInfo = selected;
                CalendarActivity.displayListView(getContext());
            }
            return true;
        });

        current = this;
        Calendar now = Calendar.getInstance();
        selectCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * The selected day, its month one-based.
     */
    public static DateInfo getDateInfo() {
        return dateInfo;
    }

    /**
     * Shows the month of the given day (month one-based), selects that day and redraws its marks.
     */
    public static void selectCalendar(int year, int month, int day) {
        dateInfo = new DateInfo(year, month, day);
        current.monthly.setCalendar(year, month, day);
        current.monthly.setToDay(day);
        current.title.setText(year + "年" + month + "月");
    }

    private void changeMonth(int amount) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(dateInfo.year, dateInfo.month - 1, 1);
        c.add(Calendar.MONTH, amount);
        selectCalendar(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, 1);
        CalendarActivity.displayListView(getContext());
    }
}
