/*
 * Starts a fresh install, follows the first-start guide dialog into its page, then opens the guide
 * again from settings. It checks that the tutorial flag stored in the data_tutorial preferences is
 * used by the top screen. The flag must be written by the settings dialog and cleared when the top
 * screen gains focus, so registration opens in tutorial mode only once.
 */
package jp.co.fenvelin.android.okusurinote;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    /**
     * Title of the guide dialog, which the first start and the settings' guide view both show.
     */
    private static final String GUIDE = "使い方ガイド";

    @Before
    public void newInstall() throws Exception {
        // Each test starts from a fresh install, which the first-start guide needs.
        TopApp.install();
    }

    /** The guide of the first start: its page, and the tutorial it starts, which the top screen picks up. */
    @Test
    public void guideShowsItsPageAndStartsTheTutorial() {
        ActivityController<TopActivity> top = TopApp.start();
        TopApp.next();
        // The neutral button of the guide dialog starts the guide page, which is the next activity
        // started.
        TopApp.click(TopApp.dialog(GUIDE), BUTTON_NEUTRAL);
        Intent page = TopApp.next();
        assertEquals(Guide1Activity.class.getName(), page.getComponent().getClassName());
        Activity guide1 = Robolectric.buildActivity(Guide1Activity.class, page).setup().get();
        String text = RuntimeEnvironment.getApplication().getString(R.string.guide_text);
        assertNotNull(TopApp.view(guide1.getWindow().getDecorView(), text));
        TopApp.tap(guide1, "閉じる");
        assertTrue(guide1.isFinishing());

        // the guide again from the settings' guide view
        Activity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.guide).performClick();
        TopApp.click(TopApp.dialog(GUIDE), BUTTON_POSITIVE);
        // The positive button of the same dialog stores tutorial_start_register as true.
        assertTrue(tutorial().getBoolean("tutorial_start_register", false));

        // back on the top screen the tutorial runs: registration is opened in tutorial mode, once
        top.windowFocusChanged(true);
        // Gaining focus clears the flag; since the read's default is true, a false here means the
        // key was written as false.
        assertFalse(tutorial().getBoolean("tutorial_start_register", true));
        assertTrue(TopApp.tap(top.get(), "お薬登録").getBooleanExtra("tutorial_register", false));
    }

    private static SharedPreferences tutorial() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("data_tutorial", Context.MODE_PRIVATE);
    }
}
