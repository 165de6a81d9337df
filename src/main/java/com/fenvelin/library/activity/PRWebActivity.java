/*
 * Shows a URL in a PRWebView under a title bar, with a full-screen progress overlay laid over the
 * content and an optional embedded ad inside it. The intent supplies URL, title, theme, font, POST
 * data and an EmbeddedParam. PRWebView reports page start, page finish, redirects and completion
 * through the Listener methods, which switch the overlay between its loading and finished states.
 * back() is the shared exit path for the back key, the left title button and redirects.
 */
package com.fenvelin.library.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvelin.library.models.EmbeddedParam;
import com.fenvelin.library.util.Util;
import com.fenvelin.library.view.PREmbeddedAdvertisementView;
import com.fenvelin.library.view.PRWebView;

import jp.co.fenvelin.android.okusurinote.R;

public class PRWebActivity extends Activity implements PRWebView.Listener, PREmbeddedAdvertisementView.AdClickListener, PREmbeddedAdvertisementView.AdLoadListener {

    public static final String INTENT_URL       = "url";
    public static final String INTENT_TITLE     = "title";
    public static final String INTENT_THEME     = "theme";
    public static final String INTENT_FONT      = "font";
    public static final String INTENT_DATA      = "data";
    public static final String INTENT_EMBEDDED  = "embedded";

    protected PRWebView webView = null;
    protected View progressDialog = null;
    protected String title = "";
    private TextView titleView = null;
    EmbeddedParam param;

    protected PREmbeddedAdvertisementView embeddedView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applied before setContentView so the layout and the theme attributes read later
        // (webLeftType, webMode) come from this intent's theme, falling back to
        // R.style.PRWebActivity.
        this.setTheme(getIntent().getIntExtra(INTENT_THEME, R.style.PRWebActivity));
        setContentView(R.layout.activity_web);

        webView = (PRWebView) findViewById(R.id.pr_web);
        // Must run before loadUrl below, since onPageStartedLogic, complete and back all use
        // progressDialog.
        initProgress();

        titleView = (TextView) findViewById(R.id.pr_title);
        TextView left = (TextView)findViewById(R.id.pr_left);
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The boolean resource referenced by the theme attribute webLeftType chooses the
                // button's role: true closes the screen outright, false steps back like the back
                // key.
                boolean leftCloses = getResources().getBoolean(Util.getResourseIdFromTheme(PRWebActivity.this, R.attr.webLeftType));
                if (leftCloses) {
                    finish();
                } else {
                    back();
                }
            }
        });
        webView.setListener(this);

        // タイトルをセット
        String tempTitle = getIntent().getStringExtra(INTENT_TITLE);
        if (tempTitle != null) {
            titleView.setText(tempTitle);
            title = tempTitle;
        }

        // POSTデータをセット
        String postData = getIntent().getStringExtra(INTENT_DATA);
        webView.setmData(postData);

        // WebViewにURLを読み込む
        webView.loadUrl(getIntent().getStringExtra(INTENT_URL));

        String font = getIntent().getStringExtra(INTENT_FONT);
        if (font != null) {
            titleView.setTypeface(Typeface.createFromAsset(getAssets(), font));
            left.setTypeface(Typeface.createFromAsset(getAssets(), font));
        }

        //エンベデッド広告
        param = (EmbeddedParam)getIntent().getSerializableExtra(INTENT_EMBEDDED);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result, whatever its requestCode, is handed to the web view; super is not called.
        webView.showImage(requestCode, resultCode, data);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The back key is swallowed on both down and up, and back() runs only on the up event, so
        // one press makes one step.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                return true;
            }
            back();
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * close, showStore and showQuestion are Listener hooks this screen leaves empty.
     */
    @Override
    public void close() {
        //処理なし
    }

    @Override
    public void showStore() {
        //処理なし
    }

    @Override
    public void showQuestion() {
        //処理なし
    }

    @Override
    public void onPageStartedLogic(WebView view, String url, Bitmap favicon) {
        // ステータスバーのスピナーを表示
        findViewById(R.id.pr_right).setVisibility(View.VISIBLE);
        ((TextView)progressDialog.findViewById(R.id.progress_title)).setText(R.string.web_progress_title);
        progressDialog.findViewById(R.id.progress_progress).setVisibility(View.VISIBLE);
        progressDialog.findViewById(R.id.progress_complete).setVisibility(View.GONE);
        progressDialog.findViewById(R.id.progress_close).setVisibility(View.GONE);
        // The ad view sits inside the overlay layout and is looked up on each page start; it is
        // shown only when param exists and it is not already showing, so later loads do not
        // restart it.
        embeddedView = (PREmbeddedAdvertisementView) progressDialog.findViewById(R.id.pr_embedded);
        //エンベデッド広告
        if(param!=null && embeddedView!=null && !embeddedView.isShowing()){
            embeddedView.setAdClickListener(this);
            embeddedView.setAdLoadListener(this);

            embeddedView.showWithParamter(param.app, param.days, param.eventId);
        }
    }

    @Override
    public void onPageFinishedLogic(WebView view, String url) {
        // ステータスバーのスピナーを非表示
        findViewById(R.id.pr_right).setVisibility(View.GONE);
        ((TextView)progressDialog.findViewById(R.id.progress_title)).setText(R.string.web_progress_complete_title);
        // The overlay switches from spinner to completed state with its close button, but its own
        // visibility is left to complete().
        progressDialog.findViewById(R.id.progress_progress).setVisibility(View.GONE);
        progressDialog.findViewById(R.id.progress_complete).setVisibility(View.VISIBLE);
        progressDialog.findViewById(R.id.progress_close).setVisibility(View.VISIBLE);
    }

    @Override
    public void onRedirect(String url, boolean isMain) {
        // When the theme's webMode boolean is true, each redirect runs back(), which may hide the
        // overlay, go back in history or finish the screen.
        boolean webMode = getResources().getBoolean(Util.getResourseIdFromTheme(this, R.attr.webMode));
        if (webMode) {
            back();
        }
    }

    private void initProgress() {
        // Inflated without a parent, sized to fill, attached to the activity's content root and
        // hidden with GONE; its close button hides it with INVISIBLE instead, which back()
        // likewise treats as not visible.
        progressDialog = getLayoutInflater().inflate(R.layout.dialog_progress, null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        progressDialog.setLayoutParams(params);
        progressDialog.findViewById(R.id.progress_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog.setVisibility(View.INVISIBLE);
            }
        });
        ((ViewGroup) findViewById(android.R.id.content)).addView(progressDialog);
        progressDialog.setVisibility(View.GONE);
    }

    @Override
    public void complete(boolean isRedirect) {
        // The overlay becomes visible only for completions that PRWebView marks as redirects.
        if (isRedirect) {
            progressDialog.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 戻るボタンクリック時の処理
     */
    protected void back() {
        // Checks in this order: a visible overlay is hidden first and its ad removed, then web
        // history, then finish. Example: with the overlay shown and one earlier page, three
        // presses hide the overlay, go back a page, then close the screen.
        if (progressDialog.getVisibility() == View.VISIBLE) {
            progressDialog.setVisibility(View.INVISIBLE);
            if(embeddedView!=null) embeddedView.remove();
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public void clickAd() {
        // Hides the overlay but leaves the ad view in place, unlike back().
        progressDialog.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onLoadChat() {
        //チャットはロードしない
    }

    /**
     * Keeps the visible title and the title field in step; this is an overload taking String,
     * separate from Activity.setTitle(CharSequence).
     */
    public void setTitle(String title) {
        titleView.setText(title);
        this.title = title;
    }
}
