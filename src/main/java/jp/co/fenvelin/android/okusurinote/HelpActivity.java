/*
 * Shows a help web page in the layout's WebView, under an inflated top bar whose left button
 * closes the screen. onCreate wires three listeners to one spinner dialog: page start shows it,
 * progress updates it, and page finish or a newly drawn picture dismisses it. Links whose scheme
 * is neither http nor https are handed to other apps through ACTION_VIEW instead of loading in the
 * view. The back key first walks the WebView's history, and normal back handling runs only when
 * there is none.
 */
package jp.co.fenvelin.android.okusurinote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class HelpActivity extends Activity{

	/**
	 * Read only once, by the loadUrl call in onCreate.
	 */
	private String web_url="https://app.example/html/help.html";

	//＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜
	//　起動
	//＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＜＜＜＜＜＜＜＜＜＜
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.lo_help);
		IncludeTopBar();

		final ProgressBar mProgress = new ProgressBar(this);
		// The start, progress, finish and picture callbacks below all capture this one dialog,
		// which is why it and mProgress are final locals used inside anonymous classes.
		final ProgressDialog loading = new ProgressDialog(this);
		loading.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		WebView wv = (WebView)findViewById(R.id.WebView);
        WebViewClient wvc = new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                // Both onPageFinished and onNewPicture may dismiss the same dialog, so the
                // isShowing check makes the later call do nothing.
                if (loading.isShowing()) {
                	loading.dismiss();
                }
        		mProgress.setVisibility(View.GONE);
            }
           
          @Override
          public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	  loading.show();
        	  mProgress.setVisibility(View.VISIBLE);
          }
          
          // Returning true stops the WebView from loading the URL itself, and false lets http and
          // https links open in place. For example, a mailto: or tel: link is parsed and passed to
          // whatever app handles ACTION_VIEW. If no such app exists, the exception is swallowed
          // and the help screen stays open.
          public boolean shouldOverrideUrlLoading(WebView view, String url) {
              if ( !url.startsWith("http:") && !url.startsWith("https:") ) {
                  Uri uri = Uri.parse(url);
                  Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                  try {
                      startActivity(intent);
                  } catch (ActivityNotFoundException e) {
                      // 開けるアプリなし
                  }
                  return true;
              }
              return false;
          }            
        };
        
        WebChromeClient wcc = new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int progress) {
            	// The WebChromeClient reports progress from 0 to 100, and the same value is copied
            	// to both indicators.
            	loading.setProgress(progress);
                mProgress.setProgress(progress);
            }
        };

        // Gives a second dismiss point, so the dialog can close as soon as content is drawn rather
        // than waiting for onPageFinished.
        WebView.PictureListener pl = new WebView.PictureListener() {
            @Override
            public void onNewPicture(WebView view, Picture picture) {
                if (loading.isShowing()) {
                	loading.dismiss();
                }
            }
        };

        wv.setWebViewClient(wvc);
        wv.setWebChromeClient(wcc);
        wv.setPictureListener(pl);
        wv.loadUrl(web_url);

        WebSettings settings = wv.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setJavaScriptEnabled(true);
        wv.setVerticalScrollbarOverlay(true);

	}

	//＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜
	//　戻るボタン追加
	//＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＜＜＜＜＜＜＜＜＜＜
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only while the WebView has history. For example, after following two
        // in-page links, two back presses return to the help page and a third reaches super, which
        // finishes the activity.
        WebView wv = (WebView)findViewById(R.id.WebView);
        if ( event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK ) {
            if ( wv.canGoBack() ) {
                wv.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

	//＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜
	//　アップバーインクルード
	//＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＜＜＜＜＜＜＜＜＜＜
	private void IncludeTopBar() {
		// Inflates the one-button bar with a null parent and appends it to include_layout. The
		// left button finishes the activity, and the centre text shows the help title string
		// resource.
		LinearLayout re_layout = (LinearLayout) findViewById(R.id.include_layout);

		LayoutInflater l_inflater = (LayoutInflater) getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout) l_inflater.inflate(
				R.layout.include_upbar_button_left, null);

		Button btnLeft = (Button) layout.findViewById(R.id.ButtonLEFT);
		btnLeft.setText("戻る");
		btnLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		TextView textCentor = (TextView) layout.findViewById(R.id.TextCENTER);
		textCentor.setText(getText(R.string.lo_help_title));

		re_layout.addView(layout);
	}

}
