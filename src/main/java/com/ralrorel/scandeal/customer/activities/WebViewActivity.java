package com.ralrorel.scandeal.customer.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrorel.scandeal.R;
import com.ralrorel.scandeal.helpers.Helper;
import com.ralrorel.scandeal.helpers.WebAppInterface;

/**
 * Shows the page at url, set before the start. MainActivity starts it with startActivityForResult
 * (MainActivity.WEBVIEW_RESULT), and the page's script closes it through the "Android" bridge
 * (WebAppInterface), whose result code says where MainActivity goes next.
 */
public class WebViewActivity extends AppCompatActivity {

    public static String url;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        WebView webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new WebAppInterface(this, webView), "Android");
        // Links open here, not in a browser, so their pages keep the bridge.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(Helper.appendUrl(url));
                return true;
            }
        });
        webView.loadUrl(Helper.appendUrl(url));
    }
}
