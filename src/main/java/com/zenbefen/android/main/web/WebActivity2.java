/*
 * Shows the intent's "url" in a WebView, together with a header title, a progress strip and a
 * failure panel. loadData sets up the view, installs its clients and starts the load. Those
 * clients switch the header between "loading", the page title and a failure text, and show or hide
 * the progress strip. Tapping the failure panel restores the content and progress views and calls
 * loadData again. The back key and the header's left image both walk the web history first, then
 * leave.
 */
package com.zenbefen.android.main.web;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenbefen.android.main.base.BaseActivity;
import com.zenbefen.android.wakeup.R;

/**
 * 一般的Web页面打开的activity
 */
public class WebActivity2 extends BaseActivity {

	
	/**
	 * Header text while a page loads, used on first load, on each page start and on retry.
	 */
	private static String LOADING = "载入中...";
	private WebView mWebView;
	private LinearLayout mProgressLayout;
	private ProgressBar mProgressBarH;
	private RelativeLayout mContentLayout;
	private LinearLayout mLoadingFailureLayout;
	private String mUrl;
	
	private ImageView	mHeaderLeftIv;
	private TextView	mHeaderCenterTv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview2);
		
		initView();
		setListener();
	}
	
	private void initView(){
		// The url must be read before loadData, which passes it to loadUrl.
		mUrl = getIntent().getStringExtra("url");
		
		mWebView = (WebView)findViewById(R.id.web_view);
		mProgressBarH = (ProgressBar)findViewById(R.id.webview_layout_progress);
		mProgressLayout = (LinearLayout)findViewById(R.id.webview_layout_line);
		mLoadingFailureLayout = (LinearLayout)findViewById(R.id.loading_failure_layout);
		mContentLayout = (RelativeLayout)findViewById(R.id.webview_content_layout);
		mHeaderLeftIv = (ImageView)findViewById(R.id.detail_header_left);
		mHeaderCenterTv = (TextView)findViewById(R.id.detail_header_center);
		
		loadData();
		
		// Set after loadData starts the load. onPageStarted sets the same text, so the header
		// reads "loading" either way.
		mHeaderCenterTv.setText(LOADING);
	}
	
	
	private void setListener(){
		mHeaderLeftIv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goBack();
				
			}
		});
		
		// Retry: undoes the failure layout state set in onReceivedError before reloading.
		mLoadingFailureLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mContentLayout.setVisibility(View.VISIBLE);
				mLoadingFailureLayout.setVisibility(View.GONE);
				if(mProgressLayout != null){
					mProgressLayout.setVisibility(View.VISIBLE);
				}
				mHeaderCenterTv.setText(LOADING);
				loadData();
			}
		});
	}
	
	private void loadData(){
		// Wide viewport plus overview mode fits the page to the screen width; built-in zoom
		// controls are turned off.
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setBuiltInZoomControls(false);
		
		// New client objects are installed on every call, including each retry.
		mWebView.setWebViewClient(new WebViewClient(){
			
			/** 
	          * 在当前WebView中加载链接
	          */  
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) { 
				// Links open inside this WebView instead of being handed to another app. Returning
				// true tells the WebView the navigation was handled.
				view.loadUrl(url);
				return true;
			}
			
			/**
			 *  页面开始加载
			 */
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (mProgressLayout != null) {
					mProgressLayout.setVisibility(View.VISIBLE);
				}
				mHeaderCenterTv.setText(LOADING);
			}
			
			/**
			 * 页面结束加载
			 */
			@Override
			public void onPageFinished(WebView view, String url) {
				mProgressLayout.setVisibility(View.GONE);
				// A finish that follows an error keeps the failure title rather than replacing it
				// with the page title.
				if (mLoadingFailureLayout.getVisibility() != View.VISIBLE) {
					mHeaderCenterTv.setText(view.getTitle());
				}
			}
			
			/**
			 *	页面加载错误
			 */
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				if(mProgressLayout != null){
					mProgressLayout.setVisibility(View.GONE);
				}
				// Content is hidden and the failure panel shown; tapping that panel is the only
				// retry path.
				mContentLayout.setVisibility(View.GONE);
				mLoadingFailureLayout.setVisibility(View.VISIBLE);
				mHeaderCenterTv.setText("加载失败");
			}
		});
		
		mWebView.setWebChromeClient(new WebChromeClient(){
			
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The bar follows every progress tick, and the strip is hidden at 100. The title
				// can therefore appear before onPageFinished, as soon as the page reports a
				// non-empty one.
				mProgressBarH.setProgress(newProgress);
				mProgressBarH.setVisibility(View.VISIBLE);
				
				if (newProgress == 100 && mProgressLayout != null) {
					mProgressLayout.setVisibility(View.GONE);
				}
				
				if(!TextUtils.isEmpty(view.getTitle())){
					mHeaderCenterTv.setText(view.getTitle());
				}
				
			}
		});
		
		mWebView.loadUrl(mUrl);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the key-down of back is acted on. The method returns false for every key, so none
		// is reported as consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (mWebView.canGoBack()) {
				mWebView.goBack();
			}else{
				goBack();
			}
		}
		return false;
	}

	
	@Override
	public void left2Right() {
		
	}
	
}
