/*
 * Checks the settings screen's mail, web and notice entries. The mail screen turns the spinner
 * choice into the subject and the typed text into the start of the body. The web entries open
 * PRWebActivity with a url, title and theme, and the Help and Search screens open with their own
 * WebView. The tests call the WebViewClient directly: links load in place with a progress spinner,
 * the app headers and the login go only to the app's own hosts, and links that no app handles
 * leave the page open. The back key walks page history, while the left button's behaviour depends
 * on the theme.
 */
package jp.co.fenvelin.android.okusurinote;

import static jp.co.fenvelin.android.okusurinote.SettingsSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvelin.library.activity.PRWebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

/** お問い合わせ mail; Q＆A, terms and privacy in PRWebActivity; the help and search pages; the premium notice. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMailWebTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void mailCarriesTheCategoryAndTheTextAndHelpOpens() {
        SendMailActivity mail = next(fromSettings("お問い合わせ"), SendMailActivity.class);
        Spinner spinner = mail.findViewById(R.id.spinner);
        // The spinner offers six categories; index 2 yields the バグ報告 subject checked below.
        assertEquals(6, spinner.getCount());
        spinner.setSelection(2);
        ((EditText) mail.findViewById(R.id.editText)).setText("アラームが鳴りません");
        tap(mail, "送信");

        Intent sent = shadowOf(mail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        // ACTION_SENDTO with a mailto URI is matched only by mail apps.
        assertEquals("mailto", sent.getData().getScheme());
        assertEquals("お薬ノート(android)：バグ報告", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = sent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("アラームが鳴りません"));
        // The body is passed as the assertion message so that a failure shows it.
        assertTrue(body, body.endsWith("versionCode=33 : versionName=3.3.0"));

        HelpActivity help = next(tap(mail, "ヘルプ"), HelpActivity.class);
        assertEquals("https://app.example/html/help.html", page(help, R.id.WebView).getLastLoadedUrl());
        assertEquals("ヘルプ", text(help, R.id.TextCENTER));
        tap(help, "戻る");
        assertTrue(help.isFinishing());
    }

    @Test
    public void eachWebEntryOpensItsPageAndItsLeftButtonCloses() {
        Activity setting = next(tap(startApp(), "設定"), SettingActivity.class);
        // find returns null here, meaning no visible view on the settings screen has that label.
        assertNull(find(setting.getWindow().getDecorView(), "ヘルプ"));   // Q＆A is offered once
        tap(setting, "使い方ガイド");
        // The guide opens a dialog titled 使い方ガイド rather than a new screen.
        assertEquals("使い方ガイド", shadowOf(dialog()).getTitle().toString());
        dialog().dismiss();

        PRWebActivity qa = next(tap(setting, "Q＆A"), PRWebActivity.class);
        String url = page(qa, R.id.pr_web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://www.app-maker.example/lp/app_qa?appName=okusuri"
                + "&address=support%40app-maker.example&deviceInfo="));
        // getQueryParameter decodes the value, which starts with two newlines, then the app name
        // and version.
        assertTrue(url, Uri.parse(url).getQueryParameter("deviceInfo").startsWith("\n\nAppName: お薬ノート\nAppVersion: 33\n"));
        assertEquals("ヘルプ", text(qa, R.id.pr_title));
        // The Q＆A page gets the MyWebActivity theme through the intent's theme extra.
        assertEquals(R.style.MyWebActivity, qa.getIntent().getIntExtra("theme", 0));
        PRWebActivity terms = next(tap(setting, "利用規約"), PRWebActivity.class);
        assertEquals("https://corp.app-maker.example/terms", page(terms, R.id.pr_web).getLastLoadedUrl());
        assertEquals("", text(terms, R.id.pr_title));
        PRWebActivity privacy = next(tap(setting, "プライバシーポリシー"), PRWebActivity.class);
        assertEquals("https://corp.app-maker.example//privacy-policy/", page(privacy, R.id.pr_web).getLastLoadedUrl());

        // this theme's left button closes at once, whatever the page history; the back key walks it
        history(terms, R.id.pr_web);
        tap(terms, "戻る");
        assertTrue(terms.isFinishing());
        backWalksHistoryThenLeaves(privacy, R.id.pr_web);
        tap(setting, "戻る");
        assertTrue(setting.isFinishing());
    }

    @Test
    public void libraryThemeGoesBackAndProgressShowsWhileLoading() {
        // This page uses the PRWebActivity theme, whose left button goes back before it closes.
        PRWebActivity web = libraryPage();
        assertEquals("お知らせ", text(web, R.id.pr_title));
        WebView view = web.findViewById(R.id.pr_web);
        WebViewClient client = shadowOf(view).getWebViewClient();
        View spinner = web.findViewById(R.id.pr_right);
        // The pr_right view is the loading spinner, hidden before any page event.
        assertEquals(View.GONE, spinner.getVisibility());

        // a link tapped in the page loads in place, the spinner up while it loads
        assertTrue(client.shouldOverrideUrlLoading(view, "https://a.example/2"));
        assertEquals("https://a.example/2", shadowOf(view).getLastLoadedUrl());
        // The callbacks are called in the order the engine would call them: start, then finish.
        client.onPageStarted(view, "https://a.example/2", null);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals("読み込み中…", text(web, R.id.progress_title));
        client.onPageFinished(view, "https://a.example/2");
        assertEquals(View.GONE, spinner.getVisibility());
        assertEquals("読み込みが完了しました", text(web, R.id.progress_title));

        // With two history entries, the first 戻る goes back once and the screen stays; the second
        // closes it.
        ShadowWebView page = history(web, R.id.pr_web);
        tap(web, "戻る");
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(web.isFinishing());
        tap(web, "戻る");
        assertTrue(web.isFinishing());
    }

    /** The app's data in the headers and the page's built-in login: for the page's own host and the chat, no other site. */
    @Test
    public void appHeadersAndLoginGoOnlyToTheAppsOwnHosts() {
        PRWebActivity web = libraryPage();
        WebView view = web.findViewById(R.id.pr_web);
        WebViewClient client = shadowOf(view).getWebViewClient();
        ShadowWebView page = shadowOf(view);
        assertEquals("android", page.getLastAdditionalHttpHeaders().get("os"));
        // Both the page's host and the chat host receive the InstallStatus header.
        for (String url : new String[] {"https://a.example/2", "https://chat.example/room"}) {
            assertTrue(client.shouldOverrideUrlLoading(view, url));
            assertEquals(url, page.getLastLoadedUrl());
            assertTrue(url, page.getLastAdditionalHttpHeaders().containsKey("InstallStatus"));
        }
        assertTrue(client.shouldOverrideUrlLoading(view, "https://other.example/news"));
        assertEquals("https://other.example/news", page.getLastLoadedUrl());
        Map<String, String> sent = page.getLastAdditionalHttpHeaders();
        // For another host, no extra headers were sent; either null or an empty map is accepted.
        assertTrue(String.valueOf(sent), sent == null || sent.isEmpty());

        // The login is accepted for the page's own host and refused for any other.
        assertEquals("proceed", login(client, view, "a.example"));
        assertEquals("cancel", login(client, view, "other.example"));
    }

    /** Links to a store, mail or other app that the device lacks: the page stays, nothing crashes. */
    @Test
    public void linksNoAppHandlesLeaveThePagesOpen() {
        // With checkActivities on, starting an intent that nothing resolves throws
        // ActivityNotFoundException, so each link below must be handled without crashing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, new Intent(app, HelpActivity.class)).setup().get();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent(app, SearchActivity.class))
                .setup().get();
        PRWebActivity web = libraryPage();
        // Each entry holds the screen, its WebView id and the link to try.
        Object[][] links = {{help, R.id.WebView, "tel:0120000000"}, {search, R.id.WebView, "sms:0120000000"},
                {web, R.id.pr_web, "market://details?id=jp.co.fenvelin.android.bpnote"},
                {web, R.id.pr_web, "mailto:support@app-maker.example"},
                {web, R.id.pr_web, "https://apps.example/app_market?name=ketsuatsu"}};
        for (Object[] link : links) {
            Activity screen = (Activity) link[0];
            WebView view = screen.findViewById((Integer) link[1]);
            assertTrue((String) link[2], shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, (String) link[2]));
            assertFalse(screen.isFinishing());
        }
    }

    @Test
    public void helpAndSearchBackKeyWalksTheirHistory() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, new Intent(app, HelpActivity.class)).setup().get();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent(app, SearchActivity.class))
                .setup().get();
        assertEquals("https://medinfo.example/medicine/?from=okusurinote", page(search, R.id.WebView).getLastLoadedUrl());
        backWalksHistoryThenLeaves(help, R.id.WebView);
        backWalksHistoryThenLeaves(search, R.id.WebView);
    }

    @Test
    public void premiumNoticeMarksItselfSeenAndOpensSettings() {
        PremiumInfoActivity premium = Robolectric.buildActivity(PremiumInfoActivity.class,
                new Intent(app, PremiumInfoActivity.class).setAction(Intent.ACTION_VIEW)).setup().get();
        // The default is false, so this passes only if opening the notice wrote PREMIUM_INFO as
        // true.
        assertTrue(app.getSharedPreferences("data_tutorial", Context.MODE_PRIVATE).getBoolean("PREMIUM_INFO", false));
        next(tap(premium, "設定画面へ"), SettingActivity.class);
        assertTrue(premium.isFinishing());
    }

    private PRWebActivity libraryPage() {
        // url, title and theme are the extras the page reads; the theme picks how its left button
        // behaves.
        Intent intent = new Intent(app, PRWebActivity.class).putExtra("url", "https://a.example/1")
                .putExtra("title", "お知らせ").putExtra("theme", R.style.PRWebActivity);
        return Robolectric.buildActivity(PRWebActivity.class, intent).setup().get();
    }

    /** What the page's client answers when the host asks for a login: proceed or cancel. */
    private static String login(WebViewClient client, WebView view, String host) {
        // A one-element array lets the anonymous handler record the answer; it stays null if
        // neither method is called.
        String[] answer = {null};
        client.onReceivedHttpAuthRequest(view, new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                answer[0] = "proceed";
            }

            @Override
            public void cancel() {
                answer[0] = "cancel";
            }
        }, host, "members");
        return answer[0];
    }

    private static ShadowWebView page(Activity screen, int id) {
        return shadowOf((WebView) screen.findViewById(id));
    }

    /** The page's history as the engine keeps it: its first page, then a second one. */
    private static ShadowWebView history(Activity screen, int id) {
        ShadowWebView page = page(screen, id);
        // Two entries, the loaded URL and a "#next" variant of it, give back exactly one step.
        page.pushEntryToHistory(page.getLastLoadedUrl());
        page.pushEntryToHistory(page.getLastLoadedUrl() + "#next");
        return page;
    }

    private static void backWalksHistoryThenLeaves(Activity screen, int id) {
        ShadowWebView page = history(screen, id);
        // The first back key goes back once and keeps the screen; the second finishes it.
        backKey(screen);
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(screen.isFinishing());
        backKey(screen);
        assertTrue(screen.isFinishing());
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void backKey(Activity screen) {
        // Both halves of the key press are sent, as a real key produces them, and then the looper
        // runs any work they posted.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }
}
