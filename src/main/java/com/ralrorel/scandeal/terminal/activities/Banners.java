/*
 * Shows the banner page whose URL is saved in AppPreferences under "url", after Helper.appendUrl,
 * in a JavaScript-enabled WebView. A progress dialog with a percentage covers only the first load.
 * After that, each load error schedules a reload of the failing URL 15 seconds later through
 * handler, whose pending callbacks onDestroy removes. Back returns to BannersSelect.
 */
package com.ralrorel.scandeal.terminal.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrorel.scandeal.R;
import com.ralrorel.scandeal.helpers.AppPreferences;
import com.ralrorel.scandeal.helpers.Helper;

public class Banners extends AppCompatActivity {

	private WebView mWebView;
	private ProgressDialog mProgressDialog;
	/**
	 * True until the first page finishes. It gates the progress dialog and decides whether an
	 * error gets default handling or a retry.
	 */
	private boolean first = true;
	private final Handler handler = new Handler();

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_banners);

		mWebView = findViewById(R.id.webview);

		try {
			// Drops cached content, disk files included, so pages come from the network. Any
			// failure is ignored.
			mWebView.clearCache(true);
		} catch (Throwable e) {

		}

		mProgressDialog = new ProgressDialog(this);

		mWebView.setBackgroundColor(getResources().getColor(R.color.zelna));

		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

				try {
					if (first) {
						mProgressDialog.setCancelable(false);

						mProgressDialog.setMessage("Loading…");

						mProgressDialog.show();
					}
				} catch (Throwable ignored) {}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				try {
					if (first) {
						mProgressDialog.dismiss();
					}
				} catch (Throwable ignored) {}

				first = false;
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link is rewritten by Helper.appendUrl and loaded in this view. Returning
				// true stops the WebView from also loading the original URL.
				view.loadUrl(Helper.appendUrl(url));

				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Errors during the first load get default handling. Later errors schedule a
				// reload through tryAgain.
				if (first) {
					super.onReceivedError(view, errorCode, description, failingUrl);
				} else {
					try {
						tryAgain(failingUrl);
					} catch (Throwable ignored) {

					}
				}
			}
		});

		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

		mWebView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				try {
					if (first) {
						mProgressDialog.setMessage("Loading… " + progress + "%");
					}
				} catch (Throwable ignored) {

				}
			}
		});

		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		mWebView.loadUrl(getUrl());
	}

	private String getUrl() {
		return Helper.appendUrl(AppPreferences.getInstance().getString("url"));
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent(this, BannersSelect.class);
		// NEW_TASK with CLEAR_TASK starts BannersSelect in a fresh task, so this activity and
		// anything below it are removed.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);

		finish();
	}

	@Override
	protected void onDestroy() {
		// Drops pending retries so no reload runs on a destroyed activity.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Reloads the failing URL after 15000 ms (15 s). Each further error schedules another retry,
	 * until the activity is destroyed.
	 */
	private void tryAgain(final String url) {
		try {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						mWebView.loadUrl(url);
					} catch (Throwable ignored) {}
				}
			}, 15000);
		} catch (Throwable ignored) {

		}
	}
}
