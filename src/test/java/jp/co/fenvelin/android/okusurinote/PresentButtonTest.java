/*
 * Checks the present button on the top screen against a local server that is started before each
 * test and stopped after it. The test starts TopActivity twice. The first start checks the unread
 * count, the list rows and opening the first present in the browser. The second start checks that
 * the opened present stays read, that the second present opens in PRWebActivity, and that the
 * badge hides once nothing is unread. The read state carries over between the two starts, so the
 * order of the steps matters.
 */
package jp.co.fenvelin.android.okusurinote;

import static jp.co.fenvelin.android.okusurinote.ServerReplacement.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvelin.library.activity.PRWebActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The present button on TopActivity, with the present list served by the ad host's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PresentButtonTest {

    /**
     * Base that every expected page URL starts with; the served list must point its pages here.
     */
    private static final String PAGES = "https://ads.example/uploads/app_ads/medicine_note/";

    /**
     * One server per test instance, started in setUp and stopped in tearDown.
     */
    private final ServerReplacement server = new ServerReplacement();

    @Before
    public void setUp() throws Exception {
        server.start();
        // Called after the server starts and before any activity is built.
        TopApp.createProviders();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void presentsCountOpenAndStayRead() throws Exception {
        TopActivity top = start();
        TextView count = top.findViewById(R.id.new_mark);
        // Two presents are unread at first.
        assertEquals("2", count.getText().toString());

        top.findViewById(R.id.present_button).performClick();
        assertEquals(View.VISIBLE, top.findViewById(R.id.balloon_back).getVisibility());
        ListView list = top.findViewById(R.id.present_list);
        // populateItems lays out the rows so that getChildAt returns real row views.
        shadowOf(list).populateItems();
        View first = list.getChildAt(0);
        assertEquals("お薬手帳カバープレゼント", ((TextView) first.findViewById(R.id.text)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.new_mark).getVisibility());
        // The row image is set asynchronously, so the test polls until it appears before clicking.
        waitUntil(() -> ((ImageView) first.findViewById(R.id.image)).getDrawable() != null);

        // the first opens the browser
        list.performItemClick(first, 0, 0);
        Intent page = shadowOf(top).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(PAGES + "present1.html", page.getDataString());
        // Opening a present clears its new mark at once, and the count drops from 2 to 1.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.new_mark).getVisibility());
        assertEquals("1", count.getText().toString());

        // the next start keeps it read; the second opens in PRWebActivity
        top = start();
        count = top.findViewById(R.id.new_mark);
        assertEquals("1", count.getText().toString());
        list = top.findViewById(R.id.present_list);
        shadowOf(list).populateItems();
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.new_mark).getVisibility());
        // The second row, at position 1, opens inside the app, not in the browser.
        list.performItemClick(list.getChildAt(1), 1, 0);
        page = shadowOf(top).getNextStartedActivity();
        assertEquals(PRWebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(PAGES + "present2.html", page.getStringExtra("url"));
        // Reading the last unread present hides the badge instead of showing 0.
        assertEquals(View.INVISIBLE, count.getVisibility());
    }

    /**
     * Builds TopActivity through setup() and waits until the present button is visible, which this
     * test takes as the present list having arrived.
     */
    private static TopActivity start() throws Exception {
        TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
        waitUntil(() -> top.findViewById(R.id.present_button).getVisibility() == View.VISIBLE);
        return top;
    }
}
