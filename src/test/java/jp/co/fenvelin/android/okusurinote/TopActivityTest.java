/*
 * Tests the top screen as TopApp starts it. Each test begins from a new install, and each
 * TopApp.start call is one launch through the splash screen against the same database. Dialogs are
 * found by title or message and clicked through TopApp. clicked() drains earlier started intents
 * first, so the intent it returns is the one the click opened. The cases are the first-start guide
 * and tool tip, the once-only notices, an installation id retried after an offline start, the menu
 * buttons, おっくん's lines, and the update message tied to the version code that PRSystemDatabase
 * stores under key 1000.
 */
package jp.co.fenvelin.android.okusurinote;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.fenvelin.library.core.PRSystemDatabase;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.installations.FirebaseInstallations;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Field;

import Model.ClassOkkun;
import lib.KNFirebaseUtil;

@RunWith(RobolectricTestRunner.class)
public class TopActivityTest {

    private static final String GUIDE = "使い方ガイド";
    private static final String NOTICE = "新機能のお知らせ";
    private static final String UPDATE = "アップデートのお知らせ";

    @Before
    public void newInstall() throws Exception {
        TopApp.install();
    }

    /** The app's start, as StartApp: a first start with the guide and the tool tip, then later starts. */
    @Test
    public void firstAndSecondStart() {
        TopActivity top = TopApp.start().get();
        // Only the first start shows the guide; the new-feature notice waits until the second
        // start.
        assertNotNull(TopApp.dialog(GUIDE));
        assertNull(TopApp.dialog(NOTICE));
        View tip = top.findViewById(R.id.tooltip);
        assertEquals(View.VISIBLE, tip.getVisibility());
        // the update message of this version, its button opens the guide page
        Intent page = clicked(TopApp.dialog(UPDATE), BUTTON_POSITIVE);
        assertEquals(Guide1Activity.class.getName(), page.getComponent().getClassName());
        tip.performClick();
        // Tapping the tip hides it, and the second start keeps it hidden.
        assertEquals(View.INVISIBLE, tip.getVisibility());

        ActivityController<TopActivity> second = TopApp.start();
        assertNull(TopApp.dialog(GUIDE));
        assertNull(TopApp.dialog(UPDATE));
        assertEquals(View.INVISIBLE, second.get().findViewById(R.id.tooltip).getVisibility());
        Intent reminder = clicked(TopApp.dialog(NOTICE), BUTTON_POSITIVE);
        assertEquals(SetReminderActivity.class.getName(), reminder.getComponent().getClassName());

        // once: neither on coming back to the screen nor on the next start
        second.pause().stop().restart().start().resume();
        TopApp.start();
        assertEquals(1, TopApp.shown(NOTICE));
        assertNull(TopApp.dialog(GUIDE));
    }

    /** A first start offline: the installation id can't be had, so the start goes on and the next one gets it. */
    @Test
    public void offlineFirstStartGetsTheIdOnTheNextStart() throws Exception {
        // The static FirebaseInstallations instance is swapped by reflection for one whose getId
        // fails. It is cleared in finally so the failing replacement does not reach the next
        // start.
        Field instance = FirebaseInstallations.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, new FirebaseInstallations() {
            @Override
            public Task<String> getId() {
                return Tasks.forException(new IOException("offline"));
            }
        });
        Context app = RuntimeEnvironment.getApplication();
        try {
            assertNotNull(TopApp.start().get());
            // The start still yields a TopActivity, and no id was stored while getId failed.
            assertNull(KNFirebaseUtil.getCid(app));
        } finally {
            instance.set(null, null);
        }
        TopApp.start();
        assertNotNull(KNFirebaseUtil.getCid(app));
    }

    @Test
    public void menuButtonsOpenTheirScreens() {
        TopActivity top = TopApp.start().get();
        String[][] menu = {
                {"カレンダー", CalendarActivity.class.getName()},
                {"お薬登録", RegistMedicineActivity.class.getName()},
                {"お薬一覧", MedicineListActivity.class.getName()},
                {"服用チェック", CheckActivity.class.getName()},
                {"設定", SettingActivity.class.getName()}};
        for (String[] button : menu) {
            Intent opened = TopApp.tap(top, button[0]);
            // The button's label is the assertion message, so a failure names the menu entry.
            assertEquals(button[0], button[1], opened.getComponent().getClassName());
            // Each intent is also used to build and set up its screen, so the target's creation
            // runs with the exact extras it was sent.
            Robolectric.buildActivity(activityClass(button[1]), opened).setup();
        }
        Intent browser = TopApp.tap(top, "カラダノート");
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://health-notes.example/?from=okusuri"), browser.getData());
    }

    /** おっくん: each tap shows one of his lines with that line's answers, one or two. */
    @Test
    public void okkunSaysALineWithItsAnswers() {
        TopActivity top = TopApp.start().get();
        // Each of eight taps must show a line found in talk1 or talk2, whose rows hold the line
        // and then one or two answers.
        for (int n = 0; n < 8; n++) {
            TopApp.tap(top, "おっくん");
            AlertDialog said = TopApp.dialog("ひとこと");
            String line = String.valueOf(shadowOf(said).getMessage());
            String[] row = row(ClassOkkun.talk1, line);
            if (row == null) row = row(ClassOkkun.talk2, line);
            assertNotNull(line, row);
            assertEquals(row[1], said.getButton(BUTTON_POSITIVE).getText().toString());
            View second = said.getButton(BUTTON_NEGATIVE);
            // The negative button is visible exactly when the row has three entries: the line and
            // two answers.
            assertEquals(row.length == 3, second.getVisibility() == View.VISIBLE);
            if (row.length == 3) assertEquals(row[2], said.getButton(BUTTON_NEGATIVE).getText().toString());
            TopApp.click(said, BUTTON_POSITIVE);
            assertNull(TopApp.dialog("ひとこと"));
        }
    }

    /** The update message belongs to version code 33 only; another code is stored without a word. */
    @Test
    public void updateMessageOnlyForItsVersionCode() {
        TopApp.start();
        // an update from 3.2: the message shows once, closing it opens nothing
        PRSystemDatabase.getInstance().updateSystem(1000L, "32");
        TopApp.start();
        // The negative button closes the message without starting a screen, so clicked returns
        // null.
        assertNull(clicked(TopApp.dialog(UPDATE), BUTTON_NEGATIVE));
        // The start has stored the running version code 33 over the older one.
        assertEquals("33", PRSystemDatabase.getInstance().selectSystem(1000L));
        TopApp.start();
        // 2 = the showing at the install start plus the one after 32; the next start adds none.
        assertEquals(2, TopApp.shown(UPDATE));

        // Changing Robolectric's package info to version code 34 makes the next start an update to
        // a code with no message. The code is still stored, but no dialog appears and the count
        // stays at 2.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionCode = 34;
        TopApp.start();
        assertEquals(2, TopApp.shown(UPDATE));
        assertEquals("34", PRSystemDatabase.getInstance().selectSystem(1000L));
    }

    /**
     * Drains intents started before the click, clicks, checks that the dialog closed, and returns
     * the intent the click started, or null.
     */
    private static Intent clicked(AlertDialog dialog, int which) {
        assertNotNull(dialog);
        TopApp.next();
        TopApp.click(dialog, which);
        assertFalse(dialog.isShowing());
        return TopApp.next();
    }

    /**
     * Linear search for the row whose first entry is the shown line; null when no row matches.
     */
    private static String[] row(String[][] talk, String line) {
        for (String[] row : talk) if (row[0].equals(line)) return row;
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(String name) {
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
