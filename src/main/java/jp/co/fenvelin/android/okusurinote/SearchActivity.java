/*
 * Shows a medicine search web page inside a WebView, with a top bar whose back button closes the
 * screen. onCreate builds the top bar, then installs three callbacks that share one spinner
 * ProgressDialog. Page start shows the dialog, and either page finish or a new picture dismisses
 * it. In-page links using http or https stay in the WebView, while any other scheme is handed to
 * an external app. The hardware back key walks the WebView's history before it falls back to the
 * normal activity behaviour.
 */
package jp.co.fenvelin.android.okusurinote;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * SearchActivityクラス：　お薬検索
 * 検索ページのWebView表示
 */
public class SearchActivity extends Activity {	
	/**
	 * This is only the first page loaded. All later navigation happens inside the WebView and does
	 * not change this field.
	 */
	private String web_url = "https://medinfo.example/medicine/?from=okusurinote";
	
    /**
     * onCreate
     * アクティビティの作成
     * アクティビティが起動すると最初に呼ばれるメソッド
     */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.lo_search);  	
        
        //UpBarのレイアウト呼び出し
        IncludeTopBar();
        
        //プログレスダイアログ
        final ProgressBar progressBar = new ProgressBar(this);
        // Shared by the client, chrome client and picture listener, which is why it is declared
        // final for the anonymous classes.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        
        //WebViewのインスタンス作成
        WebView webview = (WebView) findViewById(R.id.WebView);
        
        //WebViewClient
        WebViewClient webViewClient = new WebViewClient() {
        	@Override
        	public void onPageFinished(WebView view,String url){
        		// Checks isShowing first because the picture listener may already have dismissed
        		// the dialog for this page.
        		if (progressDialog.isShowing() == true)
        			progressDialog.dismiss();
        		
        	    progressBar.setVisibility(View.GONE);
        	}
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Fires for every page load, including each link followed inside the view, so the
                // dialog reappears on each navigation.
                progressDialog.show();
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override 
            public boolean shouldOverrideUrlLoading(WebView view,String url){
                // httpからはじまるURLは今のWebViewで読み込む
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    return false;
                }
                // それ以外のスキーム（sms:とか）は今のWebViewで読み込まない。外部アプリを起動する
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // 開けるアプリなし
                }
                // Returns true even when no app could open the link, so the WebView never tries to
                // load a non-http scheme itself.
                return true;
            }
        };
        
        //ChromeClient
        WebChromeClient webChromeClient=new WebChromeClient(){
        	@Override
        	public void onProgressChanged(WebView view,int newProgress){
        		// newProgress runs from 0 to 100 and is forwarded unchanged.
        		progressDialog.setProgress(newProgress);
        		progressBar.setProgress(newProgress);
        	}
        };
        
     	//ピクチャーリスナーを追加
        WebView.PictureListener picturelistener = new WebView.PictureListener(){
        	@Override
        	public void onNewPicture(WebView view,Picture picture){
        		// Second path to dismissing the dialog: the first rendered picture hides it,
        		// possibly before onPageFinished.
        		if (progressDialog.isShowing() == true)
        		progressDialog.dismiss();
        	}
        };
        
        //各クライアントをWebViewに設定
        webview.setWebViewClient(webViewClient);
        webview.setWebChromeClient(webChromeClient);
        webview.setPictureListener(picturelistener);
        
        // webviewで読み込み開始
        webview.loadUrl(web_url);
        
        //=== 最低限のwebviewの設定 ===
        webview.getSettings().setBuiltInZoomControls(true);
        // JavaScript is enabled so the page's scripts can run in the view.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setVerticalScrollbarOverlay(true);
        
    }
        
    // 端末のキーが押された時の処理をオーバーライド
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// The view is looked up again here because onCreate keeps no field for it.
    	WebView webview = (WebView) findViewById(R.id.WebView);
    	// 戻るボタン処理
    	if (event.getAction() == KeyEvent.ACTION_DOWN) {
    		if (keyCode == KeyEvent.KEYCODE_BACK) {
    			// Consumes the key only when there is WebView history. On the first page the key
    			// reaches super, which finishes the activity.
    			if (webview.canGoBack() == true) {
    				// webviewで戻る
    				webview.goBack();
    				return true;
    			}
    		}
    	}
    	return super.onKeyDown(keyCode, event);
    }
    
    /**
     * TopBarのレイアウト設定 
     * <ul>
     *   <li>左側：戻る</li>
     *   <li>右側：-</li>
     * </ul>
     */
    private void IncludeTopBar(){
		//インクルードレイアウトの指定
		LinearLayout include_layout = (LinearLayout)findViewById(R.id.include_layout);
		
		//インクルードXML呼び出し
		LinearLayout TopBarLayout
			=(LinearLayout)((LayoutInflater)getApplicationContext()
									.getSystemService(LAYOUT_INFLATER_SERVICE))
									.inflate(R.layout.include_upbar_button_left, null);
		
		//TOPBARに表示するTEXTの設定
		Button LeftButton = (Button)TopBarLayout.findViewById(R.id.ButtonLEFT);
		LeftButton.setText("戻る");
		// Closes the screen at once, without walking back through the WebView's history as the
		// hardware key does.
		LeftButton.setOnClickListener(new View.OnClickListener(){
	    	public void onClick(View view){
	    		finish();
	    	}
	    });
		
    	TextView CenterText = (TextView)TopBarLayout.findViewById(R.id.TextCENTER);
    	CenterText.setText("お薬検索");
		
		// The top bar is inflated without a parent and only joins the view tree here.
		include_layout.addView(TopBarLayout);
	}
}
