/*
 * Draws a month grid of one caption row of weekday names over six date rows, fills today's cell
 * and the selected cell, and overlays per-day capsule and pen icons whose visibility comes from
 * database queries. calcCalendarMatrix fills the 6x7 DateInfo matrix from the calendar field,
 * onSizeChanged derives cell sizes and text paints, and onDraw reads both and calls CheckDataMede
 * on every pass to refresh the icon flags. The selection is a (column, row) pair where row 0 is
 * the caption and rows 1-6 map to matrix rows 0-5. Touch, trackball, keys, setToDay and
 * setFirstDay all change it through select, which clamps it and repaints the old and new cells.
 * The selection is saved into a Bundle and restored with the view state.
 */
package org.torvolor.view.calendar;

import Model.HelperTable;

import android.content.Context;
import android.content.res.Resources;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.fenvelin.android.okusurinote.CalendarActivity;
import jp.co.fenvelin.android.okusurinote.R;

/**
 * 月カレンダー表示View。
 *
 */
public class MonthlyCalendarView extends View {

    protected static final String TAG              = MonthlyCalendarView.class.getSimpleName();
    /**
     * Used by measureWidth and measureHeight, with padding added, when the layout spec is not
     * EXACTLY.
     */
    protected static final int    DEF_WIDTH        = 320;
    protected static final int    DEF_HEIGHT       = 298;
    protected static final int    DEF_HEIGHT_CAPTION  = 22;
    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState; both sides must use
     * the same keys.
     */
    protected static final String SELECT_COL       = "selectCol";
    protected static final String SELECT_ROW       = "selectRow";
    protected static final String VIEW_STATE       = "viewState";
    /**
     * Indexed 0 = Sunday to 6 = Saturday, which matches the column index used in onDraw and
     * setForground. It is built once when the class loads, with the medium-length names for the
     * locale at that moment.
     */
    protected static final String[] weekdays = { DateUtils.getDayOfWeekString(Calendar.SUNDAY,    DateUtils.LENGTH_MEDIUM),
                                               DateUtils.getDayOfWeekString(Calendar.MONDAY,    DateUtils.LENGTH_MEDIUM),
                                               DateUtils.getDayOfWeekString(Calendar.TUESDAY,   DateUtils.LENGTH_MEDIUM),
                                               DateUtils.getDayOfWeekString(Calendar.WEDNESDAY, DateUtils.LENGTH_MEDIUM),
                                               DateUtils.getDayOfWeekString(Calendar.THURSDAY,  DateUtils.LENGTH_MEDIUM),
                                               DateUtils.getDayOfWeekString(Calendar.FRIDAY,    DateUtils.LENGTH_MEDIUM),
                                               DateUtils.getDayOfWeekString(Calendar.SATURDAY,  DateUtils.LENGTH_MEDIUM) };

    /**
     * selRect always holds the pixel rectangle of (selCol, selRow); select and onSizeChanged
     * recompute it. nowRect is scratch space that onDraw reuses for today's fill.
     */
    protected final Rect selRect = new Rect();
    protected final Rect nowRect = new Rect();
    protected Calendar   calendar;
    /**
     * Assigning calendar inside this initializer means the field is non-null before any
     * constructor body runs, which initResource needs because it calls calcCalendarMatrix. The day
     * of month captured here is the one setCalendar(Calendar) reselects later.
     */
    protected int today = (this.calendar = Calendar.getInstance()).get(Calendar.DAY_OF_MONTH);
    /**
     * Indexed [date row][column]; a cell stays null when it falls before the first or after the
     * last day of the month.
     */
    protected DateInfo matrix[][] = new DateInfo[6][7];
    /**
     * Replaced on every onDraw by the array CheckDataMede returns: true when some checked medicine
     * is scheduled on that cell's date.
     */
    private boolean draw_flag_med[][] = new boolean[6][7];
    /**
     * Set to 1 by CheckDataMede when every expected dose for the cell has a matching check record;
     * onDraw then draws the "on" capsule.
     */
    private int draw_flag_med_color[][] = new int[6][7];
    /**
     * Set by CheckDataMede when a memo row has the cell's date; onDraw then draws the pen icon.
     */
    private boolean draw_flag_pen[][] = new boolean[6][7];
    /**
     * These defaults hold only when getResources() returns null; otherwise initResource replaces
     * them with color resources.
     */
    protected int                c_backgroud = Color.parseColor("#f0ffffff");
    protected int                c_foregroud = Color.parseColor("#ff000000");
    protected int                c_dark      = Color.parseColor("#6456648f");
    protected int                c_hilite    = Color.parseColor("#ffffffff");
    protected int                c_light     = Color.parseColor("#64c6d4ef");
    protected int                c_holidaty   = Color.parseColor("#ffFF0000");
    protected int                c_saturday   = Color.parseColor("#ff0000FF");
    protected int                c_selected   = Color.parseColor("#64FFA500");
    protected Paint              background   = new Paint();
    protected Paint              dark         = new Paint();
    protected Paint              hilite       = new Paint();
    protected Paint              light        = new Paint();
    protected Paint              weekdayText  = new Paint(Paint.ANTI_ALIAS_FLAG |
                                            Paint.SUBPIXEL_TEXT_FLAG);
    protected Paint                     holidayText  = new Paint(Paint.ANTI_ALIAS_FLAG |
                                            Paint.SUBPIXEL_TEXT_FLAG);
    protected Paint              selected     = new Paint();
    protected Paint              now_date     = new Paint();
    /**
     * The three sizes stay 0 until the first onSizeChanged, so getRect and touch mapping give
     * meaningless results before layout.
     */
    protected float              cellWidth;
    protected float              cellHeight;
    protected float              captionHeight;
    /**
     * Mirrors weekdayText's size so onDraw can roughly center one- and two-digit day numbers.
     */
    protected float              text_size = 0;
    /**
     * Both selection indices stay within 0..6 because select clamps them; selRow 0 means the
     * caption row.
     */
    protected int                selRow;
    protected int                selCol;
    /**
     * Ascent and descent of weekdayText, used in onDraw to center weekday names vertically in the
     * caption.
     */
    protected Paint.FontMetrics  metricsForD;
    protected Paint.FontMetrics  metricsForH;
    /**
     * Decoded in both constructors; onDraw reads the widths of the "on" capsule and the pen to
     * compute their scales.
     */
    private Bitmap image_capsule_on;
    private Bitmap image_capsule_off;
    private Bitmap image_pen;

/**
 * コンストラクタ。
 *
 * @param context
 *            Context
 */
public MonthlyCalendarView(Context context) {
    super(context);
    setFocusable(true);
    setFocusableInTouchMode(true);
    setClickable(true);
    // Runs before the bitmaps are decoded; it sets the paint colors and builds the matrix for the
    // month of the calendar field.
    initResource(null);
    Resources res = context.getResources();
    // The off and on capsules are drawn with one matrix whose scale comes from the "on" bitmap's
    // width.
    image_capsule_on = BitmapFactory.decodeResource(res, R.drawable.icon_drug_on);
    image_capsule_off = BitmapFactory.decodeResource(res, R.drawable.icon_drug);
    image_pen = BitmapFactory.decodeResource(res, R.drawable.memo_pen);
}

/**
 * xmlレイアウトからインフレートされる場合のコンストラクタ。
 *
 * @param context
 *            Context
 * @param attrs
 *            AttributeSet
 */
public MonthlyCalendarView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setFocusable(true);
    setFocusableInTouchMode(true);
    setClickable(true);

    // initResource receives the attribute set, but only color resources and fixed ARGB values are
    // applied.
    initResource(attrs);
    Resources res = context.getResources();
    image_capsule_on = BitmapFactory.decodeResource(res, R.drawable.icon_drug_on);
    image_capsule_off = BitmapFactory.decodeResource(res, R.drawable.icon_drug);
    image_pen = BitmapFactory.decodeResource(res, R.drawable.memo_pen);
}

/**
 * リソースを解析する。
 *
 * @param AttributeSet
 *            attr
 */
private void initResource(AttributeSet attr) {
    Resources r = getContext().getResources();

    // Colors are replaced only when resources are available; otherwise the field defaults stay.
    if (r != null) {
        this.c_backgroud = r.getColor(R.color.calendar_background);
        this.c_foregroud = r.getColor(R.color.calendar_foreground);
        this.c_dark      = r.getColor(R.color.calendar_dark);
        this.c_hilite    = r.getColor(R.color.calendar_hilite);
        this.c_light     = r.getColor(R.color.calendar_light);
        this.c_holidaty  = r.getColor(R.color.calendar_holiday);
        this.c_saturday  = r.getColor(R.color.calendar_saturday);
        this.c_selected  = r.getColor(R.color.calendar_selected);
    }
    this.background.setColor(this.c_backgroud);
    this.dark.setColor(this.c_dark);
    this.hilite.setColor(this.c_hilite);
    this.light.setColor(this.c_light);
    this.holidayText.setColor(this.c_holidaty);
    // The selection and today fills use these fixed opaque colors rather than the color fields
    // above.
    this.selected.setARGB(255, 165, 239, 134);
    this.now_date.setARGB(255, 255, 233, 141);

    // Builds the matrix at construction so getSelectedDateInfo and onDraw have dates before any
    // setCalendar call.
    calcCalendarMatrix();
}

@Override
protected void onRestoreInstanceState(Parcelable state) {
    // The cast works because onSaveInstanceState always returns a Bundle. select clamps the
    // restored indices and rebuilds selRect from the current cell sizes; onSizeChanged rebuilds it
    // again after layout.
    Bundle savedState = (Bundle) state;
    select(savedState.getInt(SELECT_COL), savedState.getInt(SELECT_ROW));
    super.onRestoreInstanceState(savedState.getParcelable(VIEW_STATE));
}

@Override
protected Parcelable onSaveInstanceState() {
    // The parent's state is nested under VIEW_STATE so onRestoreInstanceState can hand it back to
    // the superclass unchanged.
    Parcelable parcel = super.onSaveInstanceState();
    Bundle savedState = new Bundle();
    savedState.putInt(SELECT_COL, this.selCol);
    savedState.putInt(SELECT_ROW, this.selRow);
    savedState.putParcelable(VIEW_STATE, parcel);
    return savedState;
}

@Override
protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    // Seven equal columns; the caption is half a column tall and the rest of the height splits
    // into six rows. Example: 320x298 gives cellWidth 45.71, captionHeight 22.86 and cellHeight
    // (298 - 22.86) / 6 = 45.86.
    this.cellWidth   = w / 7F;
    this.captionHeight  = this.cellWidth / 2;
    this.cellHeight  = (h - this.captionHeight) / 6F;

    // selRect depends on the cell sizes, so it is rebuilt whenever they change.
    getRect(this.selCol, this.selRow, this.selRect);
    this.weekdayText.setStyle(Paint.Style.FILL);
    // Day and weekday text is 35% of the row height; the horizontal scale of cellWidth /
    // cellHeight widens glyphs when cells are wider than tall.
    this.weekdayText.setTextSize(this.cellHeight * 0.35f);
    weekdayText.setTextScaleX(this.cellWidth / this.cellHeight);
    this.weekdayText.setTextAlign(Paint.Align.LEFT);
    this.weekdayText.setTypeface(Typeface.DEFAULT);
    this.metricsForD = this.weekdayText.getFontMetrics();
    // Same value as the text size set above, kept for the day-number offsets in onDraw.
    text_size = this.cellHeight * 0.35f;
    this.holidayText.setStyle(Paint.Style.FILL);
    // Holiday text is half the size of weekday text (17% of the row height).
    this.holidayText.setTextSize(this.cellHeight * 0.17f);
    holidayText.setTextScaleX(this.cellWidth / this.cellHeight);
    this.holidayText.setTextAlign(Paint.Align.LEFT);
    this.metricsForH = this.holidayText.getFontMetrics();
    super.onSizeChanged(w, h, oldw, oldh);
}

@Override
protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    this.setMeasuredDimension(measureWidth(widthMeasureSpec),
                              measureHeight(heightMeasureSpec));
}

/**
 * android:layout_width属性の解析処理。
 *
 * @param measureSpec
 * @return 解析されたandroid:layout_width属性値
 */
private int measureWidth(int measureSpec) {
    int result = 0;
    int specMode = MeasureSpec.getMode(measureSpec);
    int specSize = MeasureSpec.getSize(measureSpec);

    // EXACTLY takes the parent's size as is; otherwise the default width plus horizontal padding
    // is the base.
    if (specMode == MeasureSpec.EXACTLY) {
        // Match parent
        result = specSize;
    }
    else {
        // Wrap content
        result = getPaddingLeft() + DEF_WIDTH + getPaddingRight();
        // Under AT_MOST the width is the larger of the base and the offered size. Example: no
        // padding and AT_MOST 480 gives 480; AT_MOST 200 gives 320.
        if (specMode == MeasureSpec.AT_MOST) {
            result = Math.max(result, specSize);
        }
    }

    return result;
}

/**
 * android:layout_height属性の解析処理。
 *
 * @param measureSpec
 * @return 解析されたandroid:layout_height属性値
 */
private int measureHeight(int measureSpec) {
    int result = 0;
    int specMode = MeasureSpec.getMode(measureSpec);
    int specSize = MeasureSpec.getSize(measureSpec);

    if (specMode == MeasureSpec.EXACTLY) {
        // Match parent
        result = specSize;
    }
    else {
        // Wrap content
        result = getPaddingTop() + DEF_HEIGHT + getPaddingBottom();
        // Height takes the smaller value instead. Example: no padding and AT_MOST 200 gives 200;
        // AT_MOST 500 gives 298.
        if (specMode == MeasureSpec.AT_MOST) {
            // Respect AT_MOST value if that was what is called for by
            // measureSpec
            result = Math.min(result, specSize);
        }
    }

    return result;
}

@Override
protected void onDraw(Canvas canvas) {
    // The grid fills the whole view, padding included.
    float gridRight  = this.getWidth();
    float gridBottom = this.getHeight();

    canvas.drawRect(
                    0F,
                    0F,
                    gridRight,
                    gridBottom,
                    this.background);

    // カレンダー罫線描画
    float tableHeight = 0F;
    // Eight passes draw the eight vertical column edges. The horizontal lines fall at 0, then
    // captionHeight, then one more cellHeight per pass, so pass 7 lands at captionHeight + 6 *
    // cellHeight, the view's bottom. Each line has a one-pixel hilite line beside it.
    for (int i = 0; i < 8; i++) {
        canvas.drawLine(i * this.cellWidth, 0F, i * this.cellWidth,
                        gridBottom, this.light);
        canvas.drawLine((i * this.cellWidth) + 1, 0F, (i * this.cellWidth) + 1,
                        gridBottom, this.hilite);

        if (i == 0) {
            tableHeight = 0;
        }
        else if (i == 1) {
            tableHeight += this.captionHeight;
        }
        else {
            tableHeight += this.cellHeight;
        }

        canvas.drawLine(0F,
                        tableHeight,
                        gridRight,
                        tableHeight,
                        this.dark);
        canvas.drawLine(0F,
                        tableHeight + 1,
                        gridRight,
                        tableHeight + 1,
                        this.hilite);
    }

    // 曜日描画
    this.weekdayText.setTextAlign(Paint.Align.CENTER);
    float halfWidth = (this.cellWidth / 2);
    // Baseline a quarter of a row height down, then shifted by a quarter of (ascent + descent).
    // Ascent is negative, so the shift moves the text down. Example: ascent -30 and descent 8 add
    // 5.5 px.
    float myShiftY       = (this.cellHeight / 4)                              // ←下半分
                                                         - ((this.metricsForD.ascent + this.metricsForD.descent) / 4); // ←フォントの中心点の調整
    float myShiftX       = halfWidth;
    for (int i = 0; i < 7; i++) {
        // Sunday's column uses the holiday color and Saturday's the Saturday color.
        setForground(this.weekdayText, i);
        canvas.drawText(weekdays[i],
                        (i * this.cellWidth) + myShiftX,
                        myShiftY,
                        this.weekdayText);

    }

    // 本日色設定
    for (int i = 1; i < 7; i++) {
        for (int j = 0; j < 7; j++) {
            if (this.matrix[i-1][j] != null) {
                if (this.isToday(this.matrix[i-1][j]) == true) {
                    // getRect counts row 0 as the caption, so matrix row i-1 is passed as row i.
                    getRect(j, i, this.nowRect);
                    canvas.drawRect(this.nowRect, this.now_date);
                }
            }
        }
    }

    // Drawn after today's fill, so the selection color wins when the selected cell is today.
    canvas.drawRect(this.selRect, this.selected);

    // The day loop draws left-aligned text at computed offsets, so the CENTER alignment used for
    // weekday names is undone here.
    this.weekdayText.setTextAlign(Paint.Align.LEFT);
    tableHeight = this.captionHeight;

    Paint p = new Paint();

    // The capsule is scaled to a quarter of a cell's width and the pen to a fifth. Example:
    // cellWidth 45.71 with a 64 px capsule gives scale 11.43 / 64 = 0.179.
    int icon_capsule_width = this.image_capsule_on.getWidth();
    float icon_size_per_width = this.cellWidth / 4;
    float icon_capsule_scale = icon_size_per_width / icon_capsule_width;

    int icon_pen_width = this.image_pen.getWidth();
    float icon_pen_size_per_width = this.cellWidth / 5;
    float icon_pen_scale = icon_pen_size_per_width / icon_pen_width;
    Paint icon_paint = new Paint();
    // Runs the database queries on every draw; the call also refreshes draw_flag_pen and
    // draw_flag_med_color as side effects.
    draw_flag_med = CheckDataMede(this.matrix);

    // 日にち出力
    for (int i = 1; i < 7; i++) {
        for (int j = 0; j < 7; j++) {
            if (this.matrix[i-1][j] != null) {
                // A DateInfo holiday flag overrides the Sunday and Saturday column colors.
                if (this.matrix[i-1][j].isHoliday == true) this.weekdayText.setColor(this.c_holidaty);
                else {
                    setForground(this.weekdayText, j);
                }
                // The day number's baseline sits a third of a row height below the row top.
                float dateOffsetY = (this.cellHeight / 3);
                String date = String.valueOf(this.matrix[i-1][j].day);
                if (this.isToday(this.matrix[i-1][j])) this.weekdayText.setTypeface(Typeface.DEFAULT_BOLD);
                else this.weekdayText.setTypeface(Typeface.DEFAULT);
                float dateOffsetX = 0;
                // A one-digit day shifts left by a quarter of the text size and a two-digit day by
                // half of it, centering each by approximate width. Example: cellWidth 45.71 and
                // text_size 16.05 give offsets 18.84 and 14.84.
                if(this.matrix[i-1][j].getDay() < 10) dateOffsetX = this.cellWidth / 2 - (this.text_size / 2) / 2;
                else dateOffsetX = this.cellWidth / 2 - this.text_size / 2;
                canvas.drawText(date,
                                (this.cellWidth * j) + dateOffsetX,
                                dateOffsetY + tableHeight,
                                this.weekdayText);

                // ここから薬のアイコン表示
                int icon_y = (int)(tableHeight + this.cellHeight - icon_size_per_width - ((icon_size_per_width / 2)));
                float icon_x = (int) ((this.cellWidth * j) + (icon_size_per_width / 2) + (icon_size_per_width * 1));

                Matrix matrix_icon_capsule = new Matrix();
                // The translation is divided by the scale and then scaled by the same factor, so
                // the bitmap lands exactly at (icon_x, icon_y) at the scaled size.
                matrix_icon_capsule.postTranslate(icon_x / icon_capsule_scale, icon_y / icon_capsule_scale);
                matrix_icon_capsule.postScale(icon_capsule_scale, icon_capsule_scale);

                // The off capsule marks a scheduled day; the on capsule is drawn over it at the
                // same spot once all doses are checked.
                if (draw_flag_med[i-1][j] == true) canvas.drawBitmap(this.image_capsule_off, matrix_icon_capsule, p);

                if (draw_flag_med_color[i-1][j] == 1) canvas.drawBitmap(this.image_capsule_on, matrix_icon_capsule, p);

                // The pen sits in the top-right quarter of the cell, inset 2 px from the row top
                // and 2 px left of the three-quarter mark.
                int icon_pen_y = (int) (tableHeight) + 2;
                int icon_pen_x = (int) ((this.cellWidth * j) + ((this.cellWidth / 4) * 3)) - 2;

                Matrix matrix_icon_pen = new Matrix();
                matrix_icon_pen.postTranslate(icon_pen_x / icon_pen_scale, icon_pen_y / icon_pen_scale);
                matrix_icon_pen.postScale(icon_pen_scale, icon_pen_scale);

                if (draw_flag_pen[i-1][j] == true) canvas.drawBitmap(this.image_pen, matrix_icon_pen, icon_paint);

            }
        }
        // Advances to the next row's top for both the text baseline and the icon positions.
        tableHeight += this.cellHeight;
    }
}

private boolean isToday(DateInfo date) {
    if(date == null) return false;

    Calendar calendarNow = Calendar.getInstance();
    int yearNow = calendarNow.get(Calendar.YEAR);
    int monthNow = calendarNow.get(Calendar.MONTH) + 1;
    int dayNow = calendarNow.get(Calendar.DAY_OF_MONTH);

    // DateInfo's month is 1-based, hence the + 1 on Calendar.MONTH. A field match alone is not
    // enough: DateInfo.equals must also accept a freshly built DateInfo of the same date.
    if(yearNow == date.year && monthNow == date.month && dayNow == date.day) {
        DateInfo dateNow = new DateInfo(yearNow, monthNow, dayNow);
        if(dateNow.equals(date) == true) return true;
    }
    return false;
}

private void setForground(Paint p, int j) {
    // The argument is a column index: 0 is Sunday and 6 is Saturday.
    switch (j) {
    case 0:
        p.setColor(this.c_holidaty);
        break;
    case 6:
        p.setColor(this.c_saturday);
        break;
    default:
        p.setColor(this.c_foregroud);
        break;
    }
}

protected void calcCalendarMatrix() {
    for (int i = 0; i < 6; i++) {
        for (int j = 0; j < 7; j++) {
            this.matrix[i][j] = null;
        }
    }

    // 今月の最終日を求める
    this.calendar.set(Calendar.DAY_OF_MONTH, 1);
    // DAY_OF_WEEK runs 1 = Sunday to 7 = Saturday, so wdy - 1 is the first day's column.
    int wdy = this.calendar.get(Calendar.DAY_OF_WEEK);
    // Moving to day 1 of the next month and back one day lands on this month's last day. The
    // shared calendar is left there, so year and month read below are still this month's.
    this.calendar.add(Calendar.MONTH, 1);
    this.calendar.add(Calendar.DAY_OF_MONTH, -1);
    int big_last_day = this.calendar.get(Calendar.DAY_OF_MONTH);
    int row_counter  = 0;
    int clmn_counter = wdy - 1;

    // Days fill left to right, wrapping after column 6. Example: a 31-day month starting Wednesday
    // (column 3) puts day 5 at row 1 column 0 and day 31 at index 33, row 4 column 5. The largest
    // index, 6 + 30 = 36, still fits the six rows.
    for (int i = 1; i <= big_last_day; i++) {
        this.matrix[row_counter][clmn_counter] =
                                                new DateInfo(this.calendar.get(Calendar.YEAR),
                                                             (this.calendar
                                                                     .get(Calendar.MONTH) + 1),
                                                             i);

        if (clmn_counter == 6) {
            row_counter++;
            clmn_counter = 0;
        }
        else {
            clmn_counter++;
        }
    }

    // Requests a full redraw, since every cell may have changed.
    invalidate();
}

@Override
public boolean onTouchEvent(MotionEvent motionEvent) {
    boolean retVal = false;
    switch (motionEvent.getAction()) {
    case MotionEvent.ACTION_DOWN:
        // The column is x divided by the cell width, truncated; select clamps taps past the last
        // column to 6.
        int select_col = (int) (motionEvent.getX()                                                                / this.cellWidth);
        // Taps in the caption map to row 0; below it, row = (y - captionHeight) / cellHeight + 1.
        // Example: y = 100 with caption 22.86 and cellHeight 45.86 gives 1.68, so row 2.
        float select_row = motionEvent.getY() - this.captionHeight;
        if (select_row <= 0.0f) this.select(select_col, 0);
        else this.select(select_col,
                 (int) (select_row / this.cellHeight) + 1);
        // Returning false for ACTION_DOWN means Android does not deliver the rest of that gesture
        // to this view.
        retVal = false;
        break;
    default:
        retVal = super.onTouchEvent(motionEvent);
        break;
    }
    return retVal;
}

@Override
public boolean onTrackballEvent(MotionEvent motionEvent) {
    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
        // Trackball coordinates are multiplied by their precision before the same column and row
        // mapping as touch.
        int select_col = (int) ((motionEvent.getX() * motionEvent.getXPrecision()) / (this.cellWidth));
        float select_row = (motionEvent.getY() * motionEvent.getYPrecision()) - this.captionHeight;
        if (select_row <= 0.0f) this.select(select_col, 0);
        else this.select(select_col,
                (int)(select_row / this.cellHeight) + 1);

        return false;
    }
    return super.onTrackballEvent(motionEvent);
}

@Override
public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
    boolean retVal = false;
    switch (keyCode) {
    case KeyEvent.KEYCODE_DPAD_DOWN:
        // Each arrow moves one cell; select clamps at the edges, so DPAD_UP from row 1 reaches the
        // caption row, where getSelectedDateInfo returns null.
        select(this.selCol, this.selRow + 1);
        retVal = true;
        break;
    case KeyEvent.KEYCODE_DPAD_UP:
        select(this.selCol, this.selRow - 1);
        retVal = true;
        break;
    case KeyEvent.KEYCODE_DPAD_LEFT:
        select(this.selCol - 1, this.selRow);
        retVal = true;
        break;
    case KeyEvent.KEYCODE_DPAD_RIGHT:
        select(this.selCol + 1, this.selRow);
        retVal = true;
        break;
    case KeyEvent.KEYCODE_ENTER:
    case KeyEvent.KEYCODE_SPACE:
        // Reselecting the same cell only repaints it.
        select(this.selCol, this.selRow);
        retVal = true;
        break;
    default:
        retVal = super.onKeyDown(keyCode, keyEvent);
        break;
    }
    return retVal;
}

/**
 * カレンダーを取得する。
 *
 * @return Calendar
 */
public Calendar getCalendar() {
    // Creates a calendar for the current moment if the field was cleared.
    if (this.calendar == null) this.calendar = Calendar.getInstance();

    return this.calendar;
}

/**
 * カレンダーを設定する。
 *
 * @param Calendar
 *            calendar
 */
public void setCalendar(Calendar calendar) {
    // The given object is stored, not copied, and calcCalendarMatrix moves it to the month's last
    // day, so the caller's Calendar changes too.
    this.calendar = calendar;
    calcCalendarMatrix();
    // Reselects the day number captured at construction. If the month has no such day (31 in a
    // 30-day month), nothing is selected and the old position stays.
    this.setToDay(this.today);
}

/**
 * カレンダーの単一セルの幅を取得する。
 *
 * @return float
 */
public float getCellWidth() {
    return this.cellWidth;
}

/**
 * カレンダーの単一セルの高さを取得する。
 *
 * @return float
 */
public float getCellHeight() {
    return this.cellHeight;
}

/**
 * カレンダーを設定する。
 *
 * @param int year - 年
 * @param int month - 月
 */
public void setCalendar(int year, int month) {
    // month is 1-based. clear() zeroes the time fields before the date is set; the selection is
    // left unchanged.
    this.calendar.clear();
    this.calendar.set(year, month - 1, 1);
    calcCalendarMatrix();
}

/**
 * カレンダーを設定する。
 *
 * @param int year - 年
 * @param int month - 月
 * @param int day - 日
 */
public void setCalendar(int year, int month, int day) {
    this.calendar.clear();
    this.calendar.set(year, month - 1, day);
    // calcCalendarMatrix resets the calendar to day 1 of that month, so the day argument does not
    // affect the grid or the selection.
    calcCalendarMatrix();
}

public void setToDay(int day) {
    // Each day number appears once in the matrix, so at most one cell is selected. Selection row i
    // + 1 is used because row 0 is the caption.
    for(int i = 0; i < 6; i++) {
        for (int j = 0; j < 7; j++) {
            if(this.matrix[i][j] != null &&
                                         this.matrix[i][j].day == day) select(j, i + 1) ;
        }
    }
}

/**
 * 選択されている位置を設定する。
 */
public void setFirstDay() {
    for(int i = 0; i < 6; i++) {
        for (int j = 0; j < 7; j++) {
            if(this.matrix[i][j] != null &&
                                         this.matrix[i][j].day == 1) select(j, i + 1) ;
        }
    }
}

/**
 * 選択されているセルの情報を取得する。
 *
 * @return 選択されているセルの情報を{@link DateInfo}にセットして返す。
 */
public DateInfo getSelectedDateInfo() {
    // The caption row has no date; a date row can still return null for a blank cell before or
    // after the month.
    if (this.selRow == 0) return null;
    return matrix[this.selRow - 1][this.selCol];
}

/**
 * セルを選択状態にする。
 *
 * @param col
 *            列番号(0-6まで。0が日曜日)
 * @param row
 *            行番号(0-6。0が曜日表示。1-6が日付が並ぶ)
 */
private void select(int col, int row) {
    // 次に選択状態になるセルの領域を取得し反転
    invalidate(this.selRect);
    // Both indices are clamped to 0..6. Example: (-1, 9) becomes (0, 6). The old rectangle is
    // invalidated before the move and the new one after, so both cells repaint.
    this.selCol = Math.min(Math.max(col, 0), 6);
    this.selRow = Math.min(Math.max(row, 0), 6);
    getRect(this.selCol, this.selRow, this.selRect);
    invalidate(this.selRect);
}

/**
 * セルの領域を取得する。
 *
 * @param col
 *          列番号
 * @param row
 *          行番号
 * @param rect
 *          領域
 */
private void getRect(int col, int row, Rect rect) {
    int selectionWidth  = 0;
    int selectionHeight = 0;
    // Row 0 spans from the top to captionHeight, since cellHeight * 0 is 0.
    if (row == 0) {
        selectionWidth = (int) (this.cellWidth * col);
        selectionHeight = (int) (this.cellHeight * row);
        rect.set(selectionWidth,
                 selectionHeight,
                 (int) ((this.cellWidth * col) + this.cellWidth),
                 (int) ((this.cellHeight * row)  + this.captionHeight));
    }
    else {
        // Date row r spans captionHeight + (r - 1) * cellHeight for one cellHeight, truncated to
        // int. Example: row 2 with caption 22.86 and cellHeight 45.86 gives top 68 and bottom 114.
        selectionWidth = (int) (this.cellWidth * col);
        rect.set(selectionWidth,
                 (int) ((this.cellHeight * (row - 1)) + this.captionHeight),
                 (int) ((this.cellWidth * col) + this.cellWidth),
                 (int) ((this.cellHeight * (row - 1)) + this.captionHeight + this.cellHeight));
    }
}

public void updateView() {}

private boolean[][] CheckDataMede(DateInfo dateMatrix[][])
{
    // All three flag grids are reset first, so flags from a previous month or earlier data do not
    // carry over.
    boolean result[][] = new boolean[6][7];
    for(int i = 0; i < 6; i++) {
        for(int j = 0; j < 7; j++) {
            result[i][j] = false;
            this.draw_flag_pen[i][j] = false;
        }
    }
    int todey_drink[][] = new int[6][7];
    int todey_current_drink[][] = new int[6][7];
    for(int i = 0; i < 6; i++)
    {
        for(int j = 0; j < 7; j++)
        {
            this.draw_flag_med_color[i][j] = 0;
            todey_drink[i][j] = 0;
            todey_current_drink[i][j] = 0;
        }
    }
    // The database stays open through all four queries and is closed near the end of this method.
    HelperTable hp = new HelperTable(this.getContext());
    SQLiteDatabase db = hp.getWritableDatabase();
    SQLiteCursor c = null;
    List<String> list_id = new ArrayList<String>();
    List<String> list_time_name = new ArrayList<String>();
    List<Integer> list_time_h = new ArrayList<Integer>();
    List<Integer> list_time_m = new ArrayList<Integer>();
    // Memo rows are matched on columns 1-3 against the cell's year, zero-based month (month - 1)
    // and day. The whole cursor is walked once per non-null cell.
    String sql = "select * from " + HelperTable.tb_name_memo + ";";
    int memo_length = 0;
    try
    {
        c = (SQLiteCursor)db.rawQuery(sql, null);
        memo_length = c.getCount();
    }
    catch(SQLException e)
    {
        Log.e("ERROR", e.toString());
    }
    for(int i = 1; i < 7; i++)
    {
        for(int j = 0; j < 7; j++)
        {
            if(dateMatrix[i-1][j] != null)
            {
                int temp_year = dateMatrix[i-1][j].year;
                int temp_month = dateMatrix[i-1][j].month -1;
                int temp_day = dateMatrix[i-1][j].day;
                c.moveToFirst();
                for(int l = 0; l < memo_length; l++)
                {
                    int memo_year = c.getInt(1);
                    int memo_month = c.getInt(2);
                    int memo_day = c.getInt(3);
                    if(memo_year == temp_year && memo_month == temp_month &&
                            memo_day == temp_day) this.draw_flag_pen[i-1][j] = true;
                    c.moveToNext();
                }
            }
        }
    }
    c.close();
    // Ordered by hour and minute, so time_ids holds time ids in time-of-day order.
    sql = "select * from " + HelperTable.tb_name_time + " ORDER BY time_h ASC, time_m ASC;";
    int time_ids[] = null;
    try
    {
        // Rows come in time-of-day order, and column 0 of each row becomes an entry in time_ids.
        c = (SQLiteCursor)db.rawQuery(sql, null);
        int max = c.getCount();
        c.moveToFirst();
        for(int i = 0; i < max; i++)
        {
            String temp_id = String.valueOf(c.getInt(0));
            String temp_time_name = c.getString(1);
            int temp_time_h = c.getInt(2);
            int temp_time_m = c.getInt(3);
            list_time_h.add(temp_time_h);
            list_time_m.add(temp_time_m);
            list_id.add(temp_id);
            list_time_name.add(temp_time_name + " "
                    + String.format("%1$02d", temp_time_h) + ":"
                    + String.format("%1$02d", temp_time_m));
            c.moveToNext();
        }
        String[] temp_id_list = list_id.toArray(new String[0]);
        time_ids = new int[temp_id_list.length];
        for(int i = 0; i < temp_id_list.length; i++)
        {
            time_ids[i] = Integer.parseInt(temp_id_list[i]);
        }
        c.close();
    }
    catch(SQLException e)
    {
        Log.e("ERROR", e.toString());
    }
    // This check-table cursor stays open for the lookups inside the medicine loop; it is rewound
    // before each scan.
    sql = "select * from " + HelperTable.tb_name_check + ";";
    c = null;
    int recode_length = 0;
    try
    {
        c = (SQLiteCursor)db.rawQuery(sql, null);
        recode_length = c.getCount();
    }
    catch(SQLException e)
    {
        Log.e("ERROR", e.toString());
    }
    String sql_plus = " WHERE check_flag='1'";
    // Only medicine rows with check_flag '1' are considered.
    sql = "select * from " + HelperTable.tb_name_medicine + sql_plus + ";";
    try
    {
        SQLiteCursor c_m = (SQLiteCursor)db.rawQuery(sql, null);
        int max = c_m.getCount();
        c_m.moveToFirst();
        for(int m = 0; m < max; m++)
        {
            // Columns read: 0 medicine id, 3-5 start year, month and day, 6 setvol, 7 setinterval,
            // 12 the time id string handed to CalendarActivity.GetMedList.
            int temp_id = c_m.getInt(0);
            int temp_year = c_m.getInt(3);
            int temp_month = c_m.getInt(4);
            int temp_day = c_m.getInt(5);
            c_m.getInt(18);
            c_m.getInt(19);
            int temp_setvol = c_m.getInt(6);
            int temp_setinterval = c_m.getInt(7);
            String temp_time_id = c_m.getString(12);
            // Rows whose interval column equals 7 are skipped entirely.
            if(temp_setinterval != 7)
            {
                for(int i = 1; i < 7; i++)
                {
                    for(int j = 0; j < 7; j++)
                    {
                        if(dateMatrix[i-1][j] != null)
                        {
                            int temp_year_recode = dateMatrix[i-1][j].year;
                            int temp_month_recode = dateMatrix[i-1][j].month -1;
                            int temp_day_recode = dateMatrix[i-1][j].day;
                            // A row with an empty time id string never marks a cell.
                            if(temp_time_id.equals("") == false)
                            {
                                // The cell is flagged when CalendarActivity.CheckDrinking returns
                                // true for the cell's date (zero-based month) and this row's start
                                // date, setvol and interval.
                                if(CalendarActivity.CheckDrinking(temp_year_recode, temp_month_recode,
                                        temp_day_recode, temp_year,
                                        temp_month, temp_day,
                                        temp_setvol, temp_setinterval) == true)
                                {
                                    result[i-1][j] = true;
                                }
                            }
                            // result persists across medicine rows, so a cell already marked by an
                            // earlier row also enters this block for later rows; checkMustDrink
                            // then decides whether each row adds an expected dose.
                            if(result[i-1][j] == true && temp_time_id.equals("") == false)
                            {
                                int time_list[] = CalendarActivity.GetMedList(temp_time_id);
                                for(int k = 0; k < time_ids.length; k++)
                                {
                                    for(int kl = 0; kl < time_list.length; kl++)
                                    {
                                        if(time_list[kl] == time_ids[k])
                                        {
                                            c.moveToFirst();
                                            // Each time id in both the row's list and time_ids
                                            // counts one expected dose when checkMustDrink accepts
                                            // the cell date.
                                            if(checkMustDrink(temp_year, temp_month,
                                                    temp_day, temp_setvol,
                                                    temp_setinterval, temp_year_recode,
                                                    temp_month_recode, temp_day_recode) == true) todey_drink[i-1][j]++;
                                            for(int l = 0; l < recode_length; l++)
                                            {
                                                int data_year = c.getInt(1);
                                                int data_month = c.getInt(2);
                                                int data_day = c.getInt(3);
                                                int data_medid = c.getInt(4);
                                                int data_timeid = c.getInt(5);
                                                // A check row counts as taken when its date
                                                // (zero-based month), medicine id and time id all
                                                // match. break stops after the first match, so at
                                                // most one taken dose is added per pair.
                                                if(data_year == temp_year_recode &&
                                                        data_month == temp_month_recode &&
                                                        data_day == temp_day_recode &&
                                                        data_medid == temp_id && data_timeid == time_ids[k])
                                                {
                                                    todey_current_drink[i-1][j]++;
                                                    break;
                                                }
                                                c.moveToNext();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            c_m.moveToNext();
        }
        c_m.close();
    }
    catch(SQLException e)
    {
        Log.e("ERROR", e.toString());
    }
    db.close();
    c.close();

    // Example: 2 expected and 2 found gives the on color; with 0 expected the flag stays 0 however
    // many check rows match.
    for(int i = 0; i < 6; i++)
    {
        for(int j = 0; j < 7; j++)
        {
            if(todey_current_drink[i][j] >= todey_drink[i][j] && todey_drink[i][j] > 0)
            {
                this.draw_flag_med_color[i][j] = 1;
            }
        }
    }

    return result;
}

private boolean checkMustDrink(int temp_year, int temp_month, int temp_day, int temp_setvol, int temp_setinterval, int data_year, int data_month, int data_day)
{
    // The second date is the day being tested and the first is the course start; both months are
    // zero-based as passed to Calendar.set. Time fields are zeroed because getInstance carries the
    // current time, and compareTo compares milliseconds.
    Calendar today = Calendar.getInstance();
    today.set(data_year, data_month, data_day);
    today.set(Calendar.HOUR_OF_DAY, 0);
    today.set(Calendar.MINUTE, 0);
    today.set(Calendar.SECOND, 0);
    today.set(Calendar.MILLISECOND, 0);
    Calendar start = Calendar.getInstance();
    start.set(temp_year, temp_month, temp_day);
    start.set(Calendar.HOUR_OF_DAY, 0);
    start.set(Calendar.MINUTE, 0);
    start.set(Calendar.SECOND, 0);
    start.set(Calendar.MILLISECOND, 0);
    // Days before the start are rejected.
    if(today.compareTo(start) < 0) return false;
    // The window ends (interval + 1) * setvol - 1 days after the start.
    start.add(Calendar.DAY_OF_YEAR, (temp_setinterval + 1) * temp_setvol - 1);
    if(today.compareTo(start) > 0) return false;
    Calendar today_date = Calendar.getInstance();
    today_date.set(temp_year, temp_month, temp_day);
    today_date.set(Calendar.HOUR_OF_DAY, 0);
    today_date.set(Calendar.MINUTE, 0);
    today_date.set(Calendar.SECOND, 0);
    today_date.set(Calendar.MILLISECOND, 0);
    // Candidates step from the start in (interval + 1)-day strides. Example: start May 1, interval
    // 2, setvol 3 gives a window to May 9 and candidates May 1, 4, 7 and 10. The last candidate
    // always falls one day past the window, so at most setvol dates match.
    for(int i = 0; i < temp_setvol + 1; i++)
    {
        if(i > 0) today_date.add(Calendar.DAY_OF_YEAR, temp_setinterval + 1);
        if(today.compareTo(today_date) == 0) return true;
    }
    return false;
}

private int selectDaysMedicineVolume(int temp_year, int temp_month, int temp_day)
{
    int result = 0;
    Calendar today_date = Calendar.getInstance();
    today_date.set(temp_year, temp_month, temp_day);
    HelperTable hp = new HelperTable(this.getContext());
    // Runs its own query on the same checked-medicine rows as CheckDataMede, using the same column
    // layout.
    SQLiteDatabase db = hp.getWritableDatabase();
    String sql_plus = " WHERE check_flag='1'";
    String sql = "select * from " + HelperTable.tb_name_medicine + sql_plus + ";";
    try
    {
        SQLiteCursor c = (SQLiteCursor)db.rawQuery(sql, null);
        int max = c.getCount();
        c.moveToFirst();
        for(int m = 0; m < max; m++)
        {
            int temp_setyear = c.getInt(3);
            int temp_setmonth = c.getInt(4);
            int temp_setday = c.getInt(5);
            int temp_setvol = c.getInt(6);
            int temp_setinterval = c.getInt(7);
            String temp_time_id = c.getString(12);
            // For each row CheckDrinking accepts for the given date, the number of ids from
            // GetMedList is added. The month argument goes to CheckDrinking unchanged.
            if(CalendarActivity.CheckDrinking(temp_year, temp_month, temp_day, temp_setyear,
                    temp_setmonth, temp_setday, temp_setvol,
                    temp_setinterval) == true)
            {
                if(temp_time_id.equals("") == false)
                {
                    result += CalendarActivity.GetMedList(temp_time_id).length;
                }
            }
            c.moveToNext();
        }
        c.close();
    }
    catch(SQLException e)
    {
        Log.e("ERROR", e.toString());
    }
    return result;
}

}
