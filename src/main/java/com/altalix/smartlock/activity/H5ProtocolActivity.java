/*
 * Shows a fixed web page in a WebView under a title from a string resource, with a progress bar
 * that follows page loading and a back button that closes the screen. onCreate inflates the
 * layout, then resetAdminPwdFlags binds the views and starts the load, then setListeners attaches
 * the click handler. That order matters: setListeners uses backButton, which is only assigned in
 * resetAdminPwdFlags.
 */
package com.altalix.smartlock.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.altalix.smartlock.R;

public class H5ProtocolActivity extends BaseActivity implements View.OnClickListener{
	private ImageView backButton;
	private TextView titleView;
	private WebView webView;
	private ProgressBar progressBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_h5);
		setCurrentActivity(this);
		resetAdminPwdFlags();
		setListeners();
		
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void resetAdminPwdFlags() {
		backButton = (ImageView) findViewById(R.id.ivBack);
		titleView = (TextView) findViewById(R.id.tvTitle);
		titleView.setText(getString(R.string.h5_regprotocol));
		progressBar = (ProgressBar) findViewById(R.id.myProgressBar);
		webView = (WebView) findViewById(R.id.mywebview);
		webView.loadUrl("http://www.vendor.example/jsp/index.html");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Each link clicked in the page loads into this same WebView. Returning true
				// reports that the app handled the navigation itself, so the URL is not passed to
				// another app.
				view.loadUrl(url);
				return true;
			}
		});
		
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// At 100 the load is done and the bar is hidden. Any lower value shows the bar
				// again if it was hidden and sets it to that percentage, so a later navigation
				// after a finished load brings the bar back.
				if (newProgress == 100) {
					progressBar.setVisibility(View.INVISIBLE);
				} else {
					if (View.INVISIBLE == progressBar.getVisibility()) {
						progressBar.setVisibility(View.VISIBLE);
					}
					progressBar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}
		});
	}
	
	private void setListeners(){
		backButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivBack:
			finish();
			break;

		default:
			break;
		}
	}
	
	
	
	
}
