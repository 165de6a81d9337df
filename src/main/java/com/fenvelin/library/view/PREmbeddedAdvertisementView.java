/*
 * Overlay FrameLayout that fetches one HTML ad over HTTPS with OkHttp and shows it in an inflated
 * PRWebView. The Activity constructor adds the view full screen to the activity's content root,
 * while the XML constructor leaves placement to the layout. show() builds a query from app, days,
 * eventId, the stored uid, an interval counter and the app version, then handles the reply on the
 * main thread. A non-empty body is loaded into the web view, and an empty body or a failure
 * removes the overlay. Link taps go through CustomWebViewClient to the listener callbacks or an
 * external app, and then to remove().
 */
package com.fenvelin.library.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.fenvelin.library.core.PRAnalytics;
import com.fenvelin.library.core.PRSystemDatabase;

import java.io.IOException;

import jp.co.fenvelin.android.okusurinote.R;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PREmbeddedAdvertisementView extends FrameLayout {

    public static final String AD_HOST = "embedded-ad.example";
    public static final String AD_PATH1 = "app";
    public static final String AD_PATH2 = "EmbeddedAdvertisement";
    public static final String AD_PATH3 = "advertisement.php";

    private String app;
    private int days;
    private int eventId;
    /**
     * Read once from system key 3000 when the view is built. show() stores this value plus one
     * back to the database, but this field keeps the value that was read.
     */
    private long interval;

    private PRWebView webView;
    private AdClickListener adClickListener;
    private AdLoadListener adLoadListener;

    private String baseUrl;
    private String showQuestionUrl = "webview://question";

    // 処理系変数
    private boolean isShowing = false;
    /**
     * Set to true only when remove() really detaches the view from a parent, and never reset by
     * show().
     */
    private boolean isRemoved = false;
    private Context context;

    /**
     * コンストラクタ（コードから生成）
     */
    public PREmbeddedAdvertisementView(Activity context, String app, int days, int eventId) {

        // Both the superclass and the context field get the application context; the Activity
        // itself is used only to find the content root this view is added to.
        super(context.getApplicationContext());
        this.context = context.getApplicationContext();
        this.app = app;
        this.days = days;
        this.eventId = eventId;
        // The stored value must be a decimal number, or Long.parseLong throws.
        interval = Long.parseLong(PRSystemDatabase.getInstance().selectSystem(3000L));
        init();

        // 初期化する
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((ViewGroup) context.findViewById(android.R.id.content)).addView(this);
    }

    /**
     * コンストラクタ（xmlから生成）
     */
    public PREmbeddedAdvertisementView(Context context, AttributeSet attrs) {
        // Here app stays null and days and eventId stay 0, so showWithParamter supplies them
        // before the first request.
        super(context, attrs);
        this.context = context;
        interval = Long.parseLong(PRSystemDatabase.getInstance().selectSystem(3000L));
        init();
    }

    /**
     * 初期化
     */
    private void init() {
        //透過させている
        setBackgroundResource(android.R.color.transparent);
        // タッチのフォーカスを制御する
        setClickable(false);
    }

    /**
     * 再表示
     */
    public void showWithParamter(String app, int days, int eventId) {

        this.app = app;
        this.days = days;
        this.eventId = eventId;
        show();
    }

    /**
     * 表示
     */
    public void show() {

        // Set before the request. Only remove() clears it, which a network failure or non-200
        // reply also calls.
        isShowing = true;

        // The counter moves ahead for the next view; for example, if "4" was stored when this view
        // was built, this request sends interval=4 and stores "5".
        PRSystemDatabase.getInstance().updateSystem(3000L, String.valueOf(interval + 1L));

        LayoutInflater inflater = LayoutInflater.from(context);
        // Each call inflates and adds a fresh web view. The field then points at the newest one,
        // which is the one the response callback loads into.
        webView = (PRWebView) inflater.inflate(R.layout.view_embedded, this, false);
        setWebView(webView);

        // The value stored under system key 0 is sent as the uid query parameter.
        String uid = PRSystemDatabase.getInstance().selectSystem(0L);

        int version;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Packs major.minor.patch into one number; for example, versionName "2.3.15" gives
            // 2*10000 + 3*100 + 15 = 20315. This needs at least three numeric, dot-separated
            // parts.
            version = Integer.parseInt(packageInfo.versionName.split("\\.")[0]) * 10000 + Integer.parseInt(packageInfo.versionName.split("\\.")[1]) * 100 + Integer.parseInt(packageInfo.versionName.split("\\.")[2]);
        } catch (PackageManager.NameNotFoundException e2) {
            version = 0;
        }

        HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host(AD_HOST)
                .addPathSegment(AD_PATH1)
                .addPathSegment(AD_PATH2)
                .addPathSegment(AD_PATH3)
                .addQueryParameter("from", app)
                .addQueryParameter("days", String.valueOf(days))
                .addQueryParameter("uid", uid)
                .addQueryParameter("event", String.valueOf(eventId))
                .addQueryParameter("interval", String.valueOf(interval))
                .addQueryParameter("appversion", String.valueOf(version))
                .build()
        ;

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        OkHttpClient httpClient = new OkHttpClient.Builder().build();
        // OkHttp runs these callbacks on a background thread, so all listener and view work is
        // posted to the main looper.
        httpClient.newCall(request).enqueue(new Callback() {

            final Handler mainHandler = new Handler(Looper.getMainLooper());

            // On failure the listener hears false and the view is removed, as for an empty ad.
            @Override
            public void onFailure(Call call, IOException e) {
                // ネットワークエラー
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (adLoadListener != null) {
                            adLoadListener.complete(false);
                        }
                        remove();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only HTTP 200 shows an ad. Other codes are closed unread and handled as failures.
                if (response.code() == 200) {
                    // ネットワーク正常
                    final String responseString = response.body().string();
                    // The body has already been read in full on the background thread. This post
                    // comes before the remove or load post, and posts to one handler run in order,
                    // so the listener always hears the result first.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (adLoadListener != null) {
                                adLoadListener.complete((responseString.length() > 0));
                            }
                        }
                    });
                    if (responseString.length() == 0) {
                        // 広告表示なし
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                remove();
                            }
                        });
                    } else {
                        // 広告表示あり
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                webView.loadDataWithBaseURL(
                                        "https://embedded-ad.example",
                                        responseString,
                                        "text/html",
                                        "UTF-8",
                                        null
                                );
                            }
                        });
                    }
                } else {
                    // The unread response is closed. onFailure then receives a null exception,
                    // which it does not use, so the listener hears false and the view is removed.
                    response.close();
                    onFailure(call, null);
                }
            }
        });

    }

    private void setListener() {

        setFocusable(true);
        setFocusableInTouchMode(true);
        // Once focused, this listener consumes every key event because it always returns true; a
        // Back key release also removes the overlay.
        setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    remove();
                }

                return true;
            }
        });
    }

    /**
     * android.R.idのルートに埋め込んだ場合の非表示
     */
    public void remove() {
        // Calling this again after the view is detached only clears isShowing, because getParent()
        // is then null.
        isShowing = false;
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(PREmbeddedAdvertisementView.this);
            isRemoved = true;
        }
    }

    private void setWebView(WebView webView) {

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        webView.setLayoutParams(params);

        webView.setWebViewClient(new CustomWebViewClient());

        //scroll
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        // Together with the wide viewport and overview mode, an initial scale of 1 lets the page
        // zoom out to fit the view's width.
        webView.setInitialScale(1);

        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");

        // A transparent web view keeps the overlay see-through wherever the ad HTML has no
        // background of its own.
        webView.setBackgroundColor(Color.TRANSPARENT);

        addView(webView);
    }

    public boolean isRemoved() {
        return isRemoved;
    }

    public boolean isShowing() {
        return this.isShowing;
    }

    /**
     * Takes effect on the next show(), since eventId is read only when the request URL is built.
     */
    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    private class CustomWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Every navigated URL is logged to analytics before it is routed.
            PRAnalytics.getInstance().sendScreen(url);
            PRAnalytics.getInstance().log(
                    "WebView_Embedded",
                    url,
                    ""
            );

            // The checks run in order. The close and question literals are tested before the Play
            // Store prefix, and any other URL opens externally as an ad click. Every branch except
            // the baseUrl match calls remove(), and returns true so that the web view does not
            // load the URL itself.
            if (url.equals(baseUrl)) {
                //何もせず放置
                return false;
            } else if (url.equals("webview://close") || url.equals("https://embedded-ad.example/")) {
                //閉じる
                if (adClickListener != null) {
                    adClickListener.close();
                }
                remove();
                return true;
            } else if (url.equals("webview://question") || url.equals(showQuestionUrl)) {
                //アンケート
                if (adClickListener != null) {
                    adClickListener.showQuestion();
                }
                remove();
                return true;
            } else if (url.startsWith("https://play.google.com")) {
                //storeアプリ or ブラウザでストア
                openBrowser(url);
                if (adClickListener != null) {
                    adClickListener.showStore();
                }
                remove();
                return true;
            } else {
                // 別アプリ表示(外部ブラウザ)
                openBrowser(url);
                if (adClickListener != null) {
                    adClickListener.clickAd();
                }
                remove();
                return true;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The default WebViewClient handling cancels the load on an SSL error.
            super.onReceivedSslError(view, handler, error);
        }

        private void openBrowser(String url) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // The new-task flag is needed because the context may be the application context, and
            // starting an activity from a non-activity context requires it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // When no app handles the URL, nothing opens.
            try {
                context.startActivity(intent);
            } catch (android.content.ActivityNotFoundException e) {
                // 開けるアプリなし
            }

        }

    }

    /**
     * The listener may stay null; every call site checks for null first.
     */
    public void setAdClickListener(AdClickListener listener) {
        adClickListener = listener;
    }

    public void setAdLoadListener(AdLoadListener listener) {
        adLoadListener = listener;
    }

    /**
     * 質問表示用のURLを設定する
     */
    public void setShowQuestionUrl(String url) {
        showQuestionUrl = url;
    }

    /**
     * Exactly one of these methods fires per intercepted link, chosen by the URL branch, and
     * remove() always follows it.
     */
    public interface AdClickListener {
        public void clickAd();

        public void showQuestion();

        public void close();

        public void showStore();
    }

    /**
     * Called at most once per show(), on the main thread. The argument is true when a 200 reply
     * has a non-empty body, false otherwise or when the request fails.
     */
    public interface AdLoadListener {
        public void complete(boolean isAdExist);
    }

}
