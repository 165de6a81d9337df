/*
 * Sends analytics through three channels: Firebase Analytics events, a Google Analytics tracker,
 * and HTTP posts to google-analytics.com built by hand and sent on new threads. One instance sits
 * in a static field set by createInstance, and getInstance returns null before that call.
 * setUserProperty should run before pageview or log, because those put clientId into the request
 * as is. Most event paths attach system database key 8, which the code's comments call the
 * referrer, so PRSystemDatabase must already exist.
 */
package com.fenvelin.library.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenvelin.library.util.ApplicationFactory;
import com.fenvelin.library.util.MyCompanyApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class PRAnalytics {

    private static PRAnalytics instance;
    /**
     * Static, so setDebugMode affects whichever instance exists; it only switches logging of the
     * HTTP request bodies.
     */
    private static boolean isDebug;

    private Tracker mCommonTracker = null;
    private FirebaseAnalytics firebaseAnalytics = null;
    private String clientId = null;

    /**
     * Replaces any earlier instance without touching it.
     */
    public static void createInstance(Context context, int commonTrackerInfo) {
        instance = new PRAnalytics(context, commonTrackerInfo);
    }

    public static void setDebugMode(boolean isDebug) {
        PRAnalytics.isDebug = isDebug;
    }

    public static PRAnalytics getInstance() {
        return instance;
    }

    /**
     * commonTrackerInfo is the int resource id of a tracker configuration, as
     * GoogleAnalytics.newTracker expects.
     */
    public PRAnalytics(Context context, int commonTrackerInfo) {
        mCommonTracker = GoogleAnalytics.getInstance(context).newTracker(commonTrackerInfo);
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * アナリティクスのクライアントIDとインストール日時を設定する
     *
     * @param clientId クライアントID
     */
    public void setUserProperty(Context context, String clientId) {
        // Stored before the package lookup so the client id is set even if that lookup fails.
        this.clientId = clientId;

        try {
            // install_timestampの設定
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            long installTimestamp = packageInfo.firstInstallTime;
            // The first-install time is formatted in the device's default time zone as a
            // "yyyy-MM-dd HH:mm:ss" string.
            firebaseAnalytics.setUserProperty("install_timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(installTimestamp)));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * アナリティクスにデータを送信する。主にスクリーンビューで利用。
     */
    public void pageview(String pageName) {
        googleAnalytics(pageName);
    }

    /**
     * アナリティクスにデータを送信する。イベントログ。
     */
    public void log(String category, String action, String label) {
        Bundle b = new Bundle();
        setBundleFA(b, "action", action);

        // label must be non-null; an empty label is left out of the Firebase bundle, though the
        // HTTP path still sends it as an empty el value.
        if (!label.isEmpty()) {
            setBundleFA(b, "label", label);
        }

        // referrerの設置
        setBundleFA(b, "cd1", PRSystemDatabase.getInstance().selectSystem(8L));
        // category becomes the Firebase event name; action, label and the key 8 value travel as
        // parameters.
        firebaseAnalytics.logEvent(category, b);

        googleAnalytics(category, action, label);
    }

    // 100文字を超える値はキーに連番を付けて分割する
    private void setBundleFA(Bundle b, String key, String val) {
        // Null or empty values are dropped, so no key is written for them.
        if (val == null || val.isEmpty()) {
            // ignore
        } else {
            // Example: a 250-character value gives count 3 and is stored as key_0 (chars 0–99),
            // key_1 (100–199) and key_2 (200–249); a value of exactly 100 characters stays under
            // the plain key.
            int count = (int)Math.ceil(val.length() / 100.0);
            if (count <= 1) {
                b.putString(key, val);
            } else {
                for (int i = 0; i < count; i++) {
                    b.putString(key + "_" + i, val.substring(i * 100, Math.min(val.length(), (i + 1) * 100)));
                }
            }
        }
    }

    private void googleAnalytics(String category, String action, String label) {
        // referrerの設置
        String referrer = PRSystemDatabase.getInstance().selectSystem(8L);

        String body = null;
        try {
            // Category, action, label and the key 8 value are URL-encoded as UTF-8, while clientId
            // is appended unencoded.
            body = "v=1&t=event&tid=UA-XXXXXXXX-X&ec=" + URLEncoder.encode(category, "UTF-8") + "&ea=" + URLEncoder.encode(action, "UTF-8") + "&el=" + URLEncoder.encode(label, "UTF-8") + "&cid=" + clientId + "&cd1=" + URLEncoder.encode(referrer, "UTF-8");

            if (isDebug) {
                Log.d(getClass().getSimpleName(), "send event to Google Analytics: body is " + body);
            }

            sendGoogleAnalytics(body);

        } catch (UnsupportedEncodingException e) {
            // ignore
        }
    }

    private void googleAnalytics(String screen) {
        String body = null;
        try {
            // Page hits carry only the page path and clientId, with no key 8 dimension.
            body = "v=1&t=pageview&tid=UA-XXXXXXXX-X&dp=" + URLEncoder.encode(screen, "UTF-8") + "&cid=" + clientId;

            if (isDebug) {
                Log.d(getClass().getSimpleName(), "send page to Google Analytics: body is " + body);
            }

            sendGoogleAnalytics(body);

        } catch (UnsupportedEncodingException e) {
            // ignore
        }
    }

    /**
     * Each hit gets its own thread with no retry; failures are only printed, and the response body
     * is read and discarded.
     */
    private void sendGoogleAnalytics(final String body) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection con = null;
                try {
                    URL url = new URL("https://www.google-analytics.com/collect");

                    // コネクションを取得
                    con = (HttpURLConnection) url.openConnection();

                    // メソッドにPOSTをセット
                    con.setRequestMethod("POST");

                    // データを書き込む
                    con.setDoOutput(true);
                    con.setDoInput(true);
                    con.connect();
                    PrintWriter pw = new PrintWriter(con.getOutputStream());
                    pw.print(body);
                    pw.close();

                    // responseの本体を読み込む
                    final int code = con.getResponseCode();
                    final InputStream is;
                    // For non-200 codes the error stream is read instead, since getInputStream
                    // throws for error responses.
                    if (code == HttpURLConnection.HTTP_OK) {
                        is = con.getInputStream();
                    } else {
                        is = con.getErrorStream();
                    }
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    String line;
                    StringBuilder stringBuilder = new StringBuilder();
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    reader.close();
                    con.disconnect();

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (con != null) {
                        con.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * Goes to Firebase only, as an "exception" event carrying the text under "message".
     */
    public void error(String error) {
        Bundle b = new Bundle();
        b.putString("message", error);
        firebaseAnalytics.logEvent("exception", b);
    }

    /**
     * アナリティクスにデータを送信する
     *
     * @param category 情報の区分
     * @param action アクション
     * @param label ラベル
     * @param value 値
     */
    public void send(String category, String action, String label, long value) {

        // ビルダーにセット
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        // Goes through the Play services tracker rather than the hand-built HTTP path, with key 8
        // as custom dimension 1.
        builder.setCategory(category);
        builder.setAction(action);
        builder.setLabel(label);
        builder.setValue(value);

        // referrerの設置
        builder.setCustomDimension(1, PRSystemDatabase.getInstance().selectSystem(8L));

        mCommonTracker.send(builder.build());
    }

    public void sendUserEvent(String userAction, String actionData) {

        // ビルダーにセット
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        // Only category and action are set: no label and no value.
        builder.setCategory(userAction);
        builder.setAction(actionData);
        // referrerの設置
        builder.setCustomDimension(1, PRSystemDatabase.getInstance().selectSystem(8L));

        mCommonTracker.send(builder.build());
    }

    public void sendScreen(String screenName) {
        // スクリーン名のセット
        mCommonTracker.setScreenName(screenName);

        // The screen name set on the tracker above stays for later hits from the same tracker as
        // well.
        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
        // referrerの設置
        builder.setCustomDimension(1, PRSystemDatabase.getInstance().selectSystem(8L));

        mCommonTracker.send(builder.build());
    }

    /**
     * アプリ導入状況ログ
     *
     * @param context
     */
    public void sendAppDownloadStatus(Context context) {

        // 初期化でないならば、今日の状態を確認する
        if (!PRSystemDatabase.getInstance().selectSystem(2000L).equals(String.valueOf(0L))) {
            // 今日
            Calendar today = Calendar.getInstance();
            // 前回送信日時
            Calendar target = Calendar.getInstance();
            // Key 2000 holds the last send time in milliseconds, and "0" means nothing has been
            // sent, which skips this check.
            target.setTimeInMillis(Long.parseLong(PRSystemDatabase.getInstance().selectSystem(2000L)));
            // Compares year, month and day in the default time zone, so sends at 23:50 and 00:10
            // count as different days; at most one run per local day gets through.
            if ((today.get(Calendar.YEAR) == target.get(Calendar.YEAR)) && (today.get(Calendar.MONTH) == target.get(Calendar.MONTH)) && (today.get(Calendar.DATE) == target.get(Calendar.DATE))) {
                return;
            }
        }

        // 更新時間を格納する
        PRSystemDatabase.getInstance().updateSystem(2000L, String.valueOf(System.currentTimeMillis()));

        // referrerの設置
        final String referrer = PRSystemDatabase.getInstance().selectSystem(8L);

        // 各アプリの状態を送信する
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Key 2000 is updated before this thread starts, so the day counts as sent even if
                // the hits fail. One event per listed app goes out 2000 ms apart, so with five
                // apps the thread runs about ten seconds.
                for (final MyCompanyApplication app : ApplicationFactory.createApplicationList()) {
                    final HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
                    builder.setCategory("自社アプリ");
                    builder.setAction(app.getName());
                    // referrerの設置
                    builder.setCustomDimension(1, referrer);

                    mCommonTracker.send(builder.build());

                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }
}
