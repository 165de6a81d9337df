package jp.co.fenvelin.android.okusurinote;

import static jp.co.fenvelin.android.okusurinote.ServerReplacement.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.fenvelin.library.activity.PRWebActivity;
import com.fenvelin.library.models.EmbeddedParam;
import com.fenvelin.library.view.PREmbeddedAdvertisementView;

import core.MyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The embedded ad view, with the ad page served by the ad host's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EmbeddedAdTest {

    private final ServerReplacement server = new ServerReplacement();

    @Before
    public void setUp() throws Exception {
        server.start();
        TopApp.createProviders();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void topShowsTheAdFromItsSecondStart() throws Exception {
        ActivityController<TopActivity> controller = Robolectric.buildActivity(TopActivity.class).setup();
        TopActivity top = controller.get();
        assertNull(top.embeddedAdvertisementView);

        // the ad's close link: removed, and the next request tells it (event 3)
        PREmbeddedAdvertisementView ad = restart(controller);
        click(ad, "webview://close");
        assertTrue(ad.isRemoved());
        assertEquals(3, loopEventId(top));

        // the ad itself opens the browser (event 4), so does the store link (3); the question
        // link opens the mail screen (3)
        click(restart(controller), "https://ads.example/uploads/app_ads/medicine_note/present1.html");
        assertEquals("https://ads.example/uploads/app_ads/medicine_note/present1.html",
                shadowOf(top.getApplication()).getNextStartedActivity().getDataString());
        assertEquals(4, loopEventId(top));
        String store = "https://play.google.com/store/apps/details?id=jp.co.fenvelin.android.karadanote";
        click(restart(controller), store);
        assertEquals(store, shadowOf(top.getApplication()).getNextStartedActivity().getDataString());
        assertEquals(3, loopEventId(top));
        click(restart(controller), "webview://question");
        assertEquals(SendMailActivity.class.getName(),
                shadowOf(top.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(3, loopEventId(top));

        // back removes a shown ad first, then leaves the screen
        ad = restart(controller);
        top.onBackPressed();
        assertTrue(ad.isRemoved());
        assertNull(ad.getParent());
        assertFalse(top.isFinishing());
        top.onBackPressed();
        assertTrue(top.isFinishing());
    }

    /** An ad link no app on the device opens, and an ad that can't be had offline: either way the ad goes. */
    @Test
    public void adThatCannotOpenOrLoadGoesAway() throws Exception {
        ActivityController<TopActivity> controller = Robolectric.buildActivity(TopActivity.class).setup();
        TopActivity top = controller.get();
        shadowOf(top.getApplication()).checkActivities(true);
        click(restart(controller), "line://msg/text/okusuri");
        assertFalse(top.isFinishing());

        // offline: the request fails, the ad is taken off, and one back leaves the screen
        server.stop();
        controller.pause().stop().restart().resume();
        PREmbeddedAdvertisementView ad = top.embeddedAdvertisementView;
        waitUntil(ad::isRemoved);
        assertFalse(ad.isShowing());
        top.onBackPressed();
        assertTrue(top.isFinishing());
    }

    @Test
    public void webPageProgressShowsTheAdOrRemovesAnEmptyOne() throws Exception {
        PRWebActivity web = openWeb("okusuri");
        PREmbeddedAdvertisementView ad = web.findViewById(R.id.pr_embedded);
        View progress = (View) ad.getParent();
        waitUntil(() -> progress.getVisibility() == View.VISIBLE);
        assertTrue(page(ad).contains("webview://close"));

        web = openWeb("noads");
        PREmbeddedAdvertisementView empty = web.findViewById(R.id.pr_embedded);
        waitUntil(() -> empty.getParent() == null);
        assertTrue(empty.isRemoved());
    }

    // ---- helpers ----

    /** Leaves TopActivity and comes back to it; its ad once loaded. */
    private static PREmbeddedAdvertisementView restart(ActivityController<TopActivity> controller) throws Exception {
        controller.pause().stop().restart().resume();  // restart() starts it again
        PREmbeddedAdvertisementView ad = controller.get().embeddedAdvertisementView;
        assertEquals(controller.get().findViewById(android.R.id.content), ad.getParent());
        waitUntil(() -> page(ad) != null);
        assertTrue(page(ad).contains("webview://question"));
        return ad;
    }

    private static String page(PREmbeddedAdvertisementView ad) {
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(webView(ad)).getLastLoadDataWithBaseURL();
        return data == null ? null : data.data;
    }

    private static WebView webView(ViewGroup ad) {
        return (WebView) ad.getChildAt(ad.getChildCount() - 1);
    }

    /** A tap on a link of the ad page. */
    private static void click(PREmbeddedAdvertisementView ad, String url) {
        WebView view = webView(ad);
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url));
        assertTrue(ad.isRemoved());
    }

    private static int loopEventId(TopActivity top) {
        return ((MyApplication) top.getApplication()).getPreferences(top).getInt("loop_event_id", 2);
    }

    /** PRWebActivity with an embedded ad for the app; its page starts loading. */
    private static PRWebActivity openWeb(String app) {
        Intent intent = new Intent(Intent.ACTION_VIEW).putExtra(PRWebActivity.INTENT_URL, "https://app.example/html/help.html")
                .putExtra(PRWebActivity.INTENT_TITLE, "ヘルプ").putExtra(PRWebActivity.INTENT_THEME, R.style.MyWebActivity)
                .putExtra(PRWebActivity.INTENT_EMBEDDED, new EmbeddedParam(app, 100, 2));
        PRWebActivity web = Robolectric.buildActivity(PRWebActivity.class, intent).setup().get();
        WebView page = web.findViewById(R.id.pr_web);
        shadowOf(page).getWebViewClient().onPageStarted(page, "https://app.example/html/help.html", null);
        return web;
    }
}
