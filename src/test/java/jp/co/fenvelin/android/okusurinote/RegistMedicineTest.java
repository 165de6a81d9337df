/*
 * Registers and edits medicines the way a person does, moving screen to screen. Helpers build each
 * next activity from the Intent the previous one started, close a child screen and hand its result
 * back to the parent, and idle the main looper so posted work runs. The field helpers (name,
 * period, interval, quantity, times) each open one row of listView2 and fill in its dialog or
 * sub-screen. Tests then read table_medicine through HelperTable and look for the dose alarm. The
 * image tests pick a document or take a photo, rotate the screen, and check which bitmap is shown
 * by its width. A @Before step clears FileProvider's static path cache so each test resolves its
 * own files.
 */
package jp.co.fenvelin.android.okusurinote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.Map;

import Model.ClassMedicine;
import Model.ClassMedicine2;
import Model.HelperTable;

/** Registering and editing a medicine, as a person does it from the top screen. */
@RunWith(RobolectricTestRunner.class)
public class RegistMedicineTest {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    // ---- the app as a person uses it

    /** The launcher start (Splash and its database steps), then the top screen. */
    static TopActivity startTop() {
        // Splash runs its start-up steps; two seconds of main-looper time let it start the top
        // screen.
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(app()).getNextStartedActivity();
        // TopActivity is built from the Intent that Splash actually started, so it gets whatever
        // extras Splash passed.
        TopActivity top = Robolectric.buildActivity(TopActivity.class, next).setup().get();
        Dialog d = ShadowDialog.getLatestDialog();
        // A dialog shown on start, if there is one, is dismissed so that each test begins at the
        // bare top screen.
        if (d != null) d.dismiss();
        return top;
    }

    static <T extends Activity> T next(Activity from, Class<T> cls) {
        return controller(from, cls).get();
    }
    static <T extends Activity> ActivityController<T> controller(Activity from, Class<T> cls) {
        // getNextStartedActivity removes the Intent from the queue, so each started screen is
        // built only once.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(cls, i).setup();
        // Idling after setup lets work posted during onCreate or onResume run before the test
        // reads the views.
        idle();
        return c;
    }

    /** The screen that was opened for a result closes; its result goes back as Android does. */
    static void back(Activity parent, Activity child) {
        // The child must have called finish; its result code and data are then handed to the
        // parent.
        assertTrue(child.isFinishing());
        reply(parent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    static void reply(Activity parent, int code, Intent data) {
        // getNextStartedActivityForResult removes the request, so every reply consumes one pending
        // startActivityForResult and carries that request's code.
        Intent request = shadowOf(parent).getNextStartedActivityForResult().intent;
        shadowOf(parent).receiveResult(request, code, data);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View find(View v, String text) {
        // Depth-first search that returns the first TextView, buttons included, whose whole text
        // equals the given text, or null when none matches.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static void click(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        assertNotNull(text, v);
        v.performClick();
        idle();
    }

    static View line(Activity a, int list, int pos) {
        // getChildAt counts laid-out rows, so pos is a position among the visible rows.
        return ((ListView) a.findViewById(list)).getChildAt(pos);
    }

    static void row(Activity a, int list, int pos) {
        // performItemClick takes an adapter position and calls the list's item click listener.
        shadowOf((ListView) a.findViewById(list)).performItemClick(pos);
        idle();
    }

    static String shown(Activity a, int pos) {
        // row_text2 holds the value shown for a listView2 row, e.g. 朝,夜 for row 5.
        return ((TextView) line(a, R.id.listView2, pos).findViewById(R.id.row_text2)).getText().toString();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String error() {
        String m = shadowOf(dialog()).getMessage().toString();
        // The message is read before OK closes the dialog, so the next save shows a new one.
        ok();
        return m;
    }

    static void name(RegistMedicineActivity reg, String name) {
        // Row 0 of listView2 is the medicine name, which is entered on its own screen.
        row(reg, R.id.listView2, 0);
        RegistMedicineNameActivity n = next(reg, RegistMedicineNameActivity.class);
        ((AutoCompleteTextView) n.findViewById(R.id.autocomplete_country)).setText(name);
        click(n, "お薬登録");
        back(reg, n);
    }

    static void period(RegistMedicineActivity reg, String days) {
        // Row 2 is the period, and its dialog view is a single EditText.
        row(reg, R.id.listView2, 2);
        ((EditText) shadowOf(dialog()).getView()).setText(days);
        ok();
    }

    static void interval(RegistMedicineActivity reg, int choice) {
        row(reg, R.id.listView2, 3);
        // choice indexes the interval list: 0 is 毎日 and 7 is 頓服 in the tests below.
        shadowOf(dialog()).clickOnItem(choice);
        ok();
    }

    static void quantity(RegistMedicineActivity reg, String amount, String unitButton) {
        row(reg, R.id.listView2, 4);
        SetQuantityActivity q = next(reg, SetQuantityActivity.class);
        ((EditText) q.findViewById(R.id.editText1)).setText(amount);
        // A null unitButton clears editText2, leaving the unit empty.
        if (unitButton != null) click(q, unitButton);
        else ((EditText) q.findViewById(R.id.editText2)).setText("");
        click(q, "お薬登録");
        back(reg, q);
    }

    /** Ticks the dose times at the given rows of the time table. */
    static void times(RegistMedicineActivity reg, int... rows) {
        row(reg, R.id.listView2, 5);
        SetDrinkTimeActivity t = next(reg, SetDrinkTimeActivity.class);
        // Each click toggles a checkbox, so a row that is already ticked gets unticked.
        for (int r : rows) line(t, R.id.listView, r).findViewById(R.id.checkbox).performClick();
        click(t, "お薬登録");
        back(reg, t);
    }

    static void toggle(RegistMedicineActivity reg, int pos) {
        // listView4 toggles: 0 服用チェックに表示, 1 アラート設定, 2 マナーモード時にも鳴らす.
        line(reg, R.id.listView4, pos).findViewById(R.id.toggleButton1).performClick();
    }

    static RegistMedicineActivity openRegister(TopActivity top) {
        click(top, "お薬登録");
        return next(top, RegistMedicineActivity.class);
    }

    /** A daily medicine with the fields 保存 requires. */
    static void registerDaily(TopActivity top, String medicine) {
        // Leaves the date at its default and fills 14 days, 2 錠 and the times in rows 0 and 2 (朝
        // and 夜), then saves.
        RegistMedicineActivity reg = openRegister(top);
        name(reg, medicine);
        period(reg, "14");
        quantity(reg, "2", "錠");
        times(reg, 0, 2);
        click(reg, "保存");
    }

    static Cursor medicines() {
        // A fresh helper each call reads the current rows; ordering by _id makes the first row the
        // oldest medicine.
        Cursor c = new HelperTable(app()).getReadableDatabase()
                .rawQuery("select * from " + HelperTable.tb_name_medicine + " order by _id", null);
        c.moveToFirst();
        return c;
    }

    static String col(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    /** The dose alarm set for the medicine with this id, or null. */
    static ShadowAlarmManager.ScheduledAlarm doseAlarm(int id) {
        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // Any alarm aimed at ActivityAlarmReceiver whose request code equals the medicine id is
        // that medicine's dose alarm.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (ActivityAlarmReceiver.class.getName().equals(i.getComponent().getClassName())
                    && shadowOf(a.operation).getRequestCode() == id) return a;
        }
        return null;
    }

    static Bitmap shownImage(Activity reg) {
        ImageView iv = line(reg, R.id.listView3, 0).findViewById(R.id.row_image);
        BitmapDrawable d = (BitmapDrawable) iv.getDrawable();
        // Returns null while the row shows the no_image resource, so a test can tell a real
        // picture from the placeholder.
        return shadowOf(d).getCreatedFromResId() == R.drawable.no_image ? null : d.getBitmap();
    }

    /** Chooses 写真を撮る and lets the camera write a picture to the file the app shares. */
    static void takePhoto(RegistMedicineActivity reg) throws Exception {
        openCamera(reg);
        // The camera's reply carries no data; the app reads the file that openCamera has already
        // written.
        reply(reg, Activity.RESULT_OK, null);
    }

    static void openCamera(RegistMedicineActivity reg) throws Exception {
        row(reg, R.id.listView3, 0);
        // Item 0 of the image dialog is 写真を撮る.
        shadowOf(dialog()).clickOnItem(0);
        idle();
        Intent cam = shadowOf(reg).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
        // The camera must be told to write to the app's FileProvider URI.
        assertEquals(Uri.parse("content://jp.co.fenvelin.android.okusurinote.fileprovider/photos/photo"),
                cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The bytes of no_image, which decodes 48 px wide, are written to the cache file behind
        // that URI, so a taken photo shows 12 px wide at a quarter.
        try (InputStream in = app().getResources().openRawResource(R.drawable.no_image);
             OutputStream out = new FileOutputStream(new File(app().getCacheDir(), "files/photo"))) {
            in.transferTo(out);
        }
    }

    /** FileProvider keeps the paths it read in a static cache; each test has its own files. */
    @Before
    public void forgetFileProviderPaths() throws Exception {
        // The private static sCache is cleared by reflection; otherwise FileProvider keeps the
        // paths it resolved in an earlier test.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    // ---- jobs

    @Test
    public void registersDailyMedicineWithEveryField() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // ShadowMediaPlayer needs media info for each source it prepares; the default alarm sound
        // gets a 1000 ms duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        TopActivity top = startTop();
        RegistMedicineActivity reg = openRegister(top);

        row(reg, R.id.listView2, 0);
        RegistMedicineNameActivity n = next(reg, RegistMedicineNameActivity.class);
        ListAdapter names = ((AutoCompleteTextView) n.findViewById(R.id.autocomplete_country)).getAdapter();
        // The name suggestions are ClassMedicine's list followed by ClassMedicine2's, so
        // ClassMedicine2's first entry sits at index ClassMedicine.text.length.
        assertEquals(ClassMedicine.text.length + ClassMedicine2.text.length, names.getCount());
        assertEquals(ClassMedicine2.text[0], names.getItem(ClassMedicine.text.length));
        ((AutoCompleteTextView) n.findViewById(R.id.autocomplete_country)).setText("アスピリン");
        click(n, "お薬登録");
        back(reg, n);

        // The start date is set to tomorrow through the row 1 DatePicker.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 1);
        row(reg, R.id.listView2, 1);
        ((DatePicker) shadowOf(dialog()).getView()).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        ok();
        period(reg, "14");
        quantity(reg, "2", "錠");

        row(reg, R.id.listView2, 5);
        SetDrinkTimeActivity t = next(reg, SetDrinkTimeActivity.class);
        line(t, R.id.listView, 0).findViewById(R.id.checkbox).performClick();   // 朝, kept across 管理画面
        click(t, "管理画面");
        SetTimeActivity manage = next(t, SetTimeActivity.class);
        // The manage screen lists the dose times, including 寝る前.
        assertNotNull(find(manage.getWindow().getDecorView(), "寝る前"));
        click(manage, "戻る");
        back(t, manage);
        line(t, R.id.listView, 2).findViewById(R.id.checkbox).performClick();
        click(t, "お薬登録");
        back(reg, t);
        // The ticks in rows 0 and 2 show as 朝,夜.
        assertEquals("朝,夜", shown(reg, 5));

        takePhoto(reg);
        assertEquals(12, shownImage(reg).getWidth()); // 48 px shown at a quarter

        toggle(reg, 0);   // 服用チェックに表示 off
        toggle(reg, 2);   // マナーモード時にも鳴らす on
        ((SeekBar) reg.findViewById(R.id.notivVolSeek)).setProgress(4);

        row(reg, R.id.listView5, 0);
        SetMedCateActivity cate = next(reg, SetMedCateActivity.class);
        // Ticks the first category.
        line(cate, R.id.listView, 0).findViewById(R.id.checkbox).performClick();
        click(cate, "お薬登録");
        back(reg, cate);
        ((EditText) line(reg, R.id.listView5, 1).findViewById(R.id.row_memo)).setText("食後に水で");
        // the list may rebind each row's view to the other row: the memo follows the row, not the view
        ListView memoList = reg.findViewById(R.id.listView5);
        // The two rows' views are swapped: the memo row's view is bound to the category row, and
        // the static memo must still hold the text.
        View cateView = line(reg, R.id.listView5, 0), memoView = line(reg, R.id.listView5, 1);
        memoList.getAdapter().getView(0, memoView, memoList);
        assertEquals("食後に水で", RegistMedicineActivity.memo);
        memoList.getAdapter().getView(1, cateView, memoList);
        ((EditText) cateView.findViewById(R.id.row_memo)).setText("食後に水で");

        click(reg, "保存");
        Cursor c = medicines();
        assertEquals(1, c.getCount());
        // Traced: interval 0 is daily; check_flag 0 comes from toggle 0 off; rows 0 and 2 are
        // stored 1-based as 1,3,; the first category is 1,; alart_flag 1 and manor_mode 1 are on;
        // seek_sound is 4.
        assertEquals("じぶん/アスピリン/14/0/2/錠/0/1,3,/1,/食後に水で/1/1/4", col(c, "member") + "/" + col(c, "medicine")
                + "/" + col(c, "period") + "/" + col(c, "interval") + "/" + col(c, "quantity") + "/" + col(c, "unit")
                + "/" + col(c, "check_flag") + "/" + col(c, "check_times") + "/" + col(c, "cate") + "/" + col(c, "memo")
                + "/" + col(c, "alart_flag") + "/" + col(c, "manor_mode") + "/" + col(c, "seek_sound"));
        // get_m is stored zero-based, like Calendar.MONTH.
        assertEquals(day.get(Calendar.YEAR) + "/" + day.get(Calendar.MONTH) + "/" + day.get(Calendar.DAY_OF_MONTH),
                col(c, "get_y") + "/" + col(c, "get_m") + "/" + col(c, "get_d"));
        // The image column holds a file path, and the photo was copied there with content.
        assertTrue(new File(col(c, "image")).length() > 0);
        assertNotNull(doseAlarm(c.getInt(0)));
        assertTrue(reg.isFinishing());
        Intent finish = shadowOf(reg).getNextStartedActivity();
        assertEquals(RegisterFinishActivity.class.getName(), finish.getComponent().getClassName());
        // The finish screen receives the new row's id.
        assertEquals(c.getInt(0), finish.getIntExtra("tutorial_registered_medicine_id", 0));
    }

    @Test
    public void volumeBarSpansItsRowAndADragSetsTheVolume() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        RegistMedicineActivity reg = openRegister(startTop());
        View row = reg.findViewById(R.id.seeklayout);
        SeekBar bar = reg.findViewById(R.id.notivVolSeek);
        // The bar fills its row except for the row's left and right padding.
        assertEquals(row.getWidth() - row.getPaddingLeft() - row.getPaddingRight(), bar.getWidth());

        // a finger drags the bar from its left end to its right end
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The finger goes down at x 0, moves to the bar's full width and lifts there, which should
        // give the maximum volume.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, bar.getWidth(), y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, bar.getWidth(), y, 0));
        assertTrue(((TextView) reg.findViewById(R.id.notiVolText)).getText().toString().endsWith("通知音量 : " + bar.getMax()));
    }

    @Test
    public void asNeededMedicineSkipsDoseTimesAndBothShowInList() {
        TopActivity top = startTop();
        registerDaily(top, "アスピリン");

        RegistMedicineActivity reg = openRegister(top);
        name(reg, "ロキソプロフェン");
        period(reg, "5");
        quantity(reg, "1", "包");
        times(reg, 0);
        // Choice 7 is 頓服, which clears the dose times just ticked.
        interval(reg, 7);
        assertEquals("頓服薬", shown(reg, 3));
        assertEquals("", shown(reg, 5));
        // An as-needed medicine hides the alert block and the volume bar.
        assertEquals(View.GONE, reg.findViewById(R.id.layout1).getVisibility());
        assertEquals(View.GONE, reg.findViewById(R.id.seeklayout).getVisibility());

        interval(reg, 0);   // back to 毎日: the cleared dose times are needed again
        assertEquals(View.VISIBLE, reg.findViewById(R.id.layout1).getVisibility());
        click(reg, "保存");
        // Once back on 毎日, saving fails until dose times are given again.
        assertEquals("服用時刻を入力してください", error());
        interval(reg, 7);
        click(reg, "保存");

        Cursor c = medicines();
        assertEquals(2, c.getCount());
        c.moveToLast();
        // Interval 7 is saved with check_flag 0 and empty check_times.
        assertEquals("ロキソプロフェン/7/0/", col(c, "medicine") + "/" + col(c, "interval") + "/"
                + col(c, "check_flag") + "/" + col(c, "check_times"));
        // An as-needed medicine gets no dose alarm.
        assertNull(doseAlarm(c.getInt(0)));

        click(top, "お薬一覧");
        MedicineListActivity list = next(top, MedicineListActivity.class);
        assertNotNull(find(list.getWindow().getDecorView(), "アスピリン"));
        assertNotNull(find(list.getWindow().getDecorView(), "ロキソプロフェン"));
    }

    @Test
    public void editFromListShowsStoredValuesAndUpdatesSameRow() {
        TopActivity top = startTop();
        registerDaily(top, "アスピリン");
        int id = medicines().getInt(0);
        assertNotNull(doseAlarm(id));

        click(top, "お薬一覧");
        MedicineListActivity list = next(top, MedicineListActivity.class);
        shadowOf((ListView) list.findViewById(R.id.listView)).performItemClick(0);
        idle();
        // peek leaves the request queued, and the edit screen is built directly from the Intent
        // the list sent.
        Intent edit = shadowOf(list).peekNextStartedActivityForResult().intent;
        assertEquals(id, edit.getIntExtra("DB_ID", -1));
        RegistMedicineActivity reg = Robolectric.buildActivity(RegistMedicineActivity.class, edit).setup().get();
        idle();
        // The stored quantity 2 is shown as 2.0錠.
        assertEquals("アスピリン|14|2.0錠|朝,夜", shown(reg, 0) + "|" + shown(reg, 2) + "|" + shown(reg, 4) + "|" + shown(reg, 5));

        row(reg, R.id.listView2, 5);   // the stored dose times come ticked
        SetDrinkTimeActivity t = next(reg, SetDrinkTimeActivity.class);
        // Row 2 (夜) comes back ticked from the stored times.
        assertTrue(((android.widget.CheckBox) line(t, R.id.listView, 2).findViewById(R.id.checkbox)).isChecked());
        click(t, "お薬登録");
        back(reg, t);

        row(reg, R.id.listView2, 4);
        SetQuantityActivity q = next(reg, SetQuantityActivity.class);
        assertEquals("2.0", ((EditText) q.findViewById(R.id.editText1)).getText().toString());
        ((EditText) q.findViewById(R.id.editText1)).setText("1.5");
        click(q, "お薬登録");
        back(reg, q);
        toggle(reg, 1);   // アラート設定 off
        click(reg, "保存");

        Cursor c = medicines();
        assertEquals(1, c.getCount());
        // Still one row with the same id: the edit updates that row, it does not insert a new one.
        assertEquals(id + "/1.5/錠/0", c.getInt(0) + "/" + col(c, "quantity") + "/" + col(c, "unit") + "/" + col(c, "alart_flag"));
        // Turning アラート設定 off removes the existing dose alarm.
        assertNull(doseAlarm(id));
        // The edit screen returns RESULT_OK to the list that opened it.
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
    }

    @Test
    public void saveRefusesMissingFieldsAndWritesNothing() {
        TopActivity top = startTop();
        RegistMedicineActivity reg = openRegister(top);
        click(reg, "保存");
        // The checks run in a fixed order: name, period, amount, unit and then dose times, and
        // each save stops at the first field that is missing.
        assertEquals("お薬名を入力してください", error());
        name(reg, "アスピリン");
        click(reg, "保存");
        assertEquals("服用期間は最低でも1日以上を入力してください", error());
        // Zero days is refused in the same way as an empty period.
        period(reg, "0");
        click(reg, "保存");
        assertEquals("服用期間は最低でも1日以上を入力してください", error());
        period(reg, "7");
        click(reg, "保存");
        assertEquals("1度に服用する量を入力してください", error());
        quantity(reg, "", "mg");   // an empty amount comes back as -1
        click(reg, "保存");
        assertEquals("1度に服用する量を入力してください", error());
        quantity(reg, ".", "mg");  // so does a lone decimal point
        click(reg, "保存");
        assertEquals("1度に服用する量を入力してください", error());
        // A valid amount with no unit fails on the unit.
        quantity(reg, "3", null);
        click(reg, "保存");
        assertEquals("1度に服用する単位を入力してください", error());
        quantity(reg, "3", "ml");
        // An amount of 3 is shown as 3.0ml.
        assertEquals("3.0ml", shown(reg, 4));
        click(reg, "保存");
        assertEquals("服用時刻を入力してください", error());

        // No refused save writes a row, and the screen stays open.
        assertEquals(0, medicines().getCount());
        assertTrue(!reg.isFinishing());
    }

    // ---- the image: kept across a rotation, and its error paths

    /** A picked image the content resolver can read, with the storage permission granted. */
    private Uri pickableImage() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Uri picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A12");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 96 px PNG, shown at a quarter, is 24 px wide.
        Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The supplier builds a new stream for every open, so the image can be read more than
        // once.
        shadowOf(app().getContentResolver()).registerInputStreamSupplier(picked,
                () -> new java.io.ByteArrayInputStream(png.toByteArray()));
        return picked;
    }

    @Test
    public void rotationKeepsTheLatestImagePickedOrTaken() throws Exception {
        Uri picked = pickableImage();
        TopActivity top = startTop();
        click(top, "お薬登録");
        // The controller is kept so that rotate can recreate the screen; screen.get() then returns
        // the new instance.
        ActivityController<RegistMedicineActivity> screen = controller(top, RegistMedicineActivity.class);

        pick(screen.get(), picked);
        assertEquals(24, shownImage(screen.get()).getWidth());   // 96 px shown at a quarter
        rotate(screen);
        assertEquals(24, shownImage(screen.get()).getWidth());
        takePhoto(screen.get());
        rotate(screen);
        // Whichever image came last, photo or pick, is the one kept across the rotation.
        assertEquals(12, shownImage(screen.get()).getWidth());   // the photo, taken last

        pick(screen.get(), picked);
        rotate(screen);
        assertEquals(24, shownImage(screen.get()).getWidth());

        RegistMedicineActivity reg = screen.get();
        name(reg, "アスピリン");
        period(reg, "3");
        quantity(reg, "1", "錠");
        times(reg, 0);
        click(reg, "保存");
        // A picked image is saved as its content URI, not as a file path.
        assertEquals(picked.toString(), col(medicines(), "image"));
    }

    static void pick(RegistMedicineActivity reg, Uri uri) {
        pick(reg, new Intent().setData(uri));
    }

    static void pick(RegistMedicineActivity reg, Intent result) {
        row(reg, R.id.listView3, 0);
        // Item 1 of the image dialog opens the document picker.
        shadowOf(dialog()).clickOnItem(1);
        idle();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(reg).peekNextStartedActivityForResult().intent.getAction());
        // The reply grants read access and marks it persistable, so the app can keep access after
        // this session.
        reply(reg, Activity.RESULT_OK, result
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
    }

    static void rotate(ActivityController<RegistMedicineActivity> screen) {
        // Copies the current configuration and flips its orientation between portrait and
        // landscape.
        Configuration turned = new Configuration(screen.get().getResources().getConfiguration());
        turned.orientation = turned.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange recreates the activity unless it handles the change itself;
        // visible() then attaches the new window.
        screen.configurationChange(turned).visible();
        idle();
    }

    /**
     * A picker that gives the picked URI as its action string, not as data: that URI is shown and
     * its read grant kept. The screen recreated while the camera is open still takes the photo.
     */
    @Test
    public void pickWithoutDataUriAndPhotoAfterRecreation() throws Exception {
        Uri picked = pickableImage();
        TopActivity top = startTop();
        click(top, "お薬登録");
        ActivityController<RegistMedicineActivity> screen = controller(top, RegistMedicineActivity.class);

        // new Intent(String) puts the URI in the action and leaves the data null.
        pick(screen.get(), new Intent(picked.toString()));
        assertEquals(24, shownImage(screen.get()).getWidth());
        // The read grant on the picked URI has been persisted.
        assertEquals(picked, app().getContentResolver().getPersistedUriPermissions().get(0).getUri());

        openCamera(screen.get());
        rotate(screen);
        // The reply reaches the recreated screen, which still reads the photo written before the
        // rotation (12 px).
        reply(screen.get(), Activity.RESULT_OK, null);
        assertEquals(12, shownImage(screen.get()).getWidth());
    }

    @Test
    public void imageRefusedWithoutStorageAndKeptWhenCameraGivesNothing() {
        TopActivity top = startTop();
        RegistMedicineActivity reg = openRegister(top);
        row(reg, R.id.listView3, 0);
        shadowOf(dialog()).clickOnItem(0);
        idle();
        // The request code of the app's own storage permission request is reused for both answers.
        int request = shadowOf(reg).getLastRequestedPermission().requestCode;
        reg.onRequestPermissionsResult(request, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app().getString(R.string.storage_permission), ShadowToast.getTextOfLatestToast());
        // After a denial the camera must not be started.
        assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(reg).peekNextStartedActivityForResult().intent.getAction());

        reg.onRequestPermissionsResult(request, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        reply(reg, Activity.RESULT_OK, null);   // the camera closed without writing a picture
        // With no picture written, the app shows a toast and keeps the no_image placeholder.
        assertEquals("写真の保存に失敗しました", ShadowToast.getTextOfLatestToast());
        assertNull(shownImage(reg));
    }
}
