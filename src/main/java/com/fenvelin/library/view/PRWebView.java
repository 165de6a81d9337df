/*
 * A WebView that adds generated request headers to its page loads and routes link clicks. Store
 * and mail links open external activities, links matching a fixed list of store URLs launch the
 * matching installed app or its store page, and other links load in place. createHeader() rebuilds
 * the headers on every loadUrl call: the OS, the app version, a value from PRSystemDatabase,
 * optional extra data and a JSON map of which listed packages are installed. mHost holds the host
 * of the last single-argument load, and isAppHost() uses it so the headers and the HTTP auth reply
 * go only to that host or the chat host. An optional Listener receives page start, page finish and
 * store-redirect events, and showImage() must be given activity results for the two request codes.
 */
package com.fenvelin.library.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;

import com.fenvelin.library.core.PRAnalytics;
import com.fenvelin.library.core.PRSystemConsts;
import com.fenvelin.library.core.PRSystemDatabase;

import java.util.HashMap;
import java.util.Map;

public class PRWebView extends android.webkit.WebView {

    /**
     * Request codes the host activity passes back to showImage(). The first triggers a page-side
     * showImage call, and the second completes a pending upload callback.
     */
    public static final int FILECHOOSER_RESULTCODE = 10000;
    public static final int INTENT_CODE = 10001;

    /**
     * Cleared after one delivery so a result is never reported twice.
     */
    private android.webkit.ValueCallback<android.net.Uri> mUploadMessage = null;

    private String mImg = null;
    private String mData = null;
    /**
     * Headers for the most recent load, replaced as a whole by each createHeader call.
     */
    private java.util.Map<String, String> mHeader = null;
    /**
     * Host of the last URL loaded through loadUrl(String). It is null until then, so before that
     * only the chat host counts as an app host.
     */
    private String mHost = null;

    /**
     * Maps store URL prefixes to package names.
     */
    private Map<String, String> appliList;

    private PRWebView.Listener listener = null;

    @SuppressLint("SetJavaScriptEnabled")
    public PRWebView(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
        // Must run before any URL handling, since openAppli iterates appliList.
        this.initAppliList();

        setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        setVerticalScrollbarOverlay(true);
        setHorizontalScrollbarOverlay(true);

        setHorizontalScrollbarOverlay(true);

        getSettings().setUseWideViewPort(true);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setBuiltInZoomControls(true);

        getSettings().setDomStorageEnabled(true);
        getSettings().setAppCacheEnabled(true);
        getSettings().setDatabaseEnabled(true);

        getSettings().setGeolocationEnabled(true);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setSupportMultipleWindows(true);

        // Remote debugging follows the app's debuggable flag, so it stays off in non-debuggable
        // builds. The setting is static and applies to every WebView in the process.
        setWebContentsDebuggingEnabled((context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        setWebViewClient(new android.webkit.WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if(listener != null) {
                    listener.onPageStartedLogic(view, url, favicon);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if(listener != null) {
                    listener.onPageFinishedLogic(view, url);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {

                // Every branch returns true, telling the WebView the app has handled the URL, so
                // it never navigates by itself. In-place loads are issued explicitly below.
                if (url.startsWith("market:")) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // On a device with no handler for the store link, the launch is skipped. The
                    // listener is told of the redirect either way.
                    try {
                        getContext().startActivity(intent);
                    } catch (android.content.ActivityNotFoundException e) {
                        // ストアアプリなし
                    }

                    if(listener != null) {
                        listener.onRedirect(url, true);
                    }

                    return true;
                } else if (url.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    try {
                        getContext().startActivity(intent);
                    } catch (android.content.ActivityNotFoundException e) {
                        // メールアプリなし
                    }
                    return true;
                } else {
                    // Chat links clear the cache, including disk files, before loading with the
                    // generated headers.
                    if (url.startsWith("https://chat.example")) {
                        clearCache(true);
                        loadUrl(url, mHeader);
                        PRAnalytics.getInstance().sendUserEvent("WebView", url);
                        PRAnalytics.getInstance().log("WebView", url, "");
                    } else {
                        // openAppli returns true for any listed store URL, whether it launched the
                        // app or the store, so such links are never loaded in the WebView.
                        if (!openAppli(url)) {
                            // アプリの情報はアプリが開いたホストにだけ送る
                            if (isAppHost(Uri.parse(url).getHost())) {
                                loadUrl(url, mHeader);
                            } else {
                                PRWebView.super.loadUrl(url);
                            }
                            // Analytics is recorded for every in-place load, whichever header set
                            // was used.
                            PRAnalytics.getInstance().sendUserEvent("WebView", url);
                            PRAnalytics.getInstance().log("WebView", url, "");
                        }

                    }
                }
                return true;
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, android.webkit.HttpAuthHandler handler, String host, String realm) {
                // Credentials go only to the app's own hosts. Other hosts get the default
                // handling, which cancels the request.
                if (isAppHost(host)) {
                    handler.proceed("YOUR_USERNAME", "YOUR_PASSWORD");
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }
        });
    }

    /**
     * Records the host so later link clicks on the same host keep getting the headers. A URL with
     * no host, such as a javascript: URL, leaves mHost unchanged.
     */
    public void loadUrl(String url) {
        createHeader();
        String host = url == null ? null : Uri.parse(url).getHost();
        if (host != null) {
            mHost = host;
        }
        super.loadUrl(url, mHeader);
    }

    public void loadUrl(String url, java.util.Map<String, String> additionalHttpHeaders) {
        // The caller's headers are copied first and the common keys are then put over them, so a
        // caller value for os, version or the other common keys is replaced. Unlike
        // loadUrl(String), this overload does not update mHost.
        createHeader(additionalHttpHeaders);
        super.loadUrl(url, mHeader);
    }

    private boolean isAppHost(String host) {
        return host != null && (host.equals(mHost) || host.equals("chat.example"));
    }

    public void showImage(int requestCode, int resultCode, android.content.Intent intent) {
        if(requestCode == PRWebView.FILECHOOSER_RESULTCODE) {
            if(resultCode == android.app.Activity.RESULT_OK) {
                // Asks the page's showImage function to display mImg. The call goes through
                // loadUrl(String), which rebuilds the headers but keeps mHost because the
                // javascript: URL has no host.
                loadUrl("javascript:showImage('"+mImg+"');");
            }
        } else if(requestCode == PRWebView.INTENT_CODE) {
            if (null == mUploadMessage) {
                return;
            }
            // A cancelled chooser or a missing intent reports null, meaning no file was picked.
            android.net.Uri result = (intent == null || resultCode != android.app.Activity.RESULT_OK) ? null : intent.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }
    }

    public void createHeader() {
        // Starting from a new empty map drops any headers from an earlier load.
        mHeader = new java.util.HashMap<>();
        this.setCommonHeader();
    }

    public void createHeader(Map<String, String> header) {
        mHeader = new HashMap<>(header);
        this.setCommonHeader();
    }

    private void setCommonHeader() {
        mHeader.put("os", "android");

        try {
            // This app's versionName goes in the version header. If the lookup fails, the key is
            // left out.
            android.content.pm.PackageInfo p = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), android.content.pm.PackageManager.GET_ACTIVITIES);
            mHeader.put("version", p.versionName);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            // 処理なし
        }

        mHeader.put("app_name", PRSystemDatabase.getInstance().selectSystem(1L));

        // The data header is sent only after setmData has given a non-null value.
        if(mData != null) {
            mHeader.put("data", mData);
        }

        // Example: with two listed packages of which only the first is installed, InstallStatus
        // holds an object mapping the first name to true and the second to false. getPackageInfo
        // throws NameNotFoundException for an absent package, which gives the false case.
        org.json.JSONObject jsonObject = new org.json.JSONObject();

        for(int i = 0; i < PRSystemConsts.INSTALL_MY_APP_LIST.length; i++) {
            try {
                getContext().getPackageManager().getPackageInfo(PRSystemConsts.INSTALL_MY_APP_LIST[i], android.content.pm.PackageManager.GET_META_DATA);
                jsonObject.put(PRSystemConsts.INSTALL_MY_APP_LIST[i], true);
            } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                try {
                    jsonObject.put(PRSystemConsts.INSTALL_MY_APP_LIST[i], false);
                } catch (org.json.JSONException ex) {
                    // 処理なし
                }
            } catch (org.json.JSONException e) {
                // 処理なし
            }
        }

        mHeader.put("InstallStatus", jsonObject.toString());
    }

    /**
     * Of these, onRedirect is called only for market: links, always with true.
     */
    public interface Listener {
        void onPageStartedLogic(WebView view, String url, Bitmap favicon);

        void onPageFinishedLogic(WebView view, String url);

        void onRedirect(String url, boolean redirected);

        void onLoadChat();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setmData(String data) {
        mData = data;
    }

    private void initAppliList() {
        // The guard keeps a second call from rebuilding the map.
        if(appliList != null) {
            return;
        } else {
            appliList = new java.util.HashMap<>();
        }
        appliList.put("https://apps.example/app_market?name=ninshin", "jp.co.fenvelin.android.ninshin");
        appliList.put("https://apps.example/app_market?name=jintsu", "jp.co.fenvelin.android.jintsu");
        appliList.put("https://apps.example/app_market?name=jyunyuhnote", "jp.co.fenvelin.android.babynote");
        appliList.put("https://apps.example/app_market?name=step_rinyushoku", "jp.co.fenvelin.android.stepbabyfood");
        appliList.put("https://apps.example/app_market?name=sleep_baby", "jp.co.fenvelin.android.gussurinbaby");
        appliList.put("https://apps.example/app_market?name=loveiku", "jp.co.fenvelin.android.love_iku_note");
        appliList.put("https://apps.example/app_market?name=ninputaijyu_note", "jp.co.fenvelin.WeightNote");
        appliList.put("https://apps.example/app_market?name=ninshin_money", "jp.co.fenvelin.android.ninshin_money");
        appliList.put("https://apps.example/app_market?name=echoframe", "jp.co.fenvelin.android.echoframe");
        appliList.put("https://apps.example/app_market?name=birth_list", "jp.co.fenvelin.PrepareList");
        appliList.put("https://apps.example/app_market?name=ninshin_shitakamo", "jp.co.fenvelin.android.ninshin_shitakamo");
        appliList.put("https://apps.example/app_market?name=monthly_album", "jp.co.fenvelin.monthlyalbum");
        appliList.put("https://apps.example/app_market?name=kodomo99", "jp.co.fenvelin.Kodomo99");
        appliList.put("https://apps.example/app_market?name=lovebaby", "jp.co.fenvelin.android.love_baby");
        appliList.put("https://apps.example/app_market?name=sleep", "jp.co.fenvelin.android.gussurin");
        appliList.put("https://apps.example/app_market?name=lunanote", "jp.co.fenvelin.android.lunanote");
        appliList.put("https://apps.example/app_market?name=okusuri", "jp.co.fenvelin.android.okusurinote");
        appliList.put("https://apps.example/app_market?name=tsuuin_note", "jp.karadanote.tsuin_note");
        appliList.put("https://apps.example/app_market?name=ketsuatsu", "jp.co.fenvelin.android.bpnote");
        appliList.put("https://apps.example/app_market?name=cafe", "jp.karadanote.cafe");
    }

    private boolean openAppli(String url) {
        for(String key: appliList.keySet()) {
            if(url.startsWith(key)) {
                String pkg = appliList.get(key);
                try {
                    getContext().getPackageManager().getPackageInfo(pkg, android.content.pm.PackageManager.GET_META_DATA);
                    getContext().startActivity(getContext().getPackageManager().getLaunchIntentForPackage(pkg));
                } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + pkg));
                    try {
                        getContext().startActivity(intent);
                    } catch (android.content.ActivityNotFoundException ex) {
                        // ストアアプリなし
                    }
                }
                return true;
            }
        }
        return false;
    }

}
