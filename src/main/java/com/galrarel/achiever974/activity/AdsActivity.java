/*
 * Shows a full-screen web page from the "Url" extra and treats a plain tap on it as a click on the
 * ad, opening "adClickUrl" in an external viewer. onTouch reports a tap by queueing a delayed
 * CLICK_ON_WEBVIEW message on the handler. If the page starts a link navigation within that delay,
 * shouldOverrideUrlLoading queues CLICK_ON_URL, which cancels the pending tap so that only the
 * in-page link is followed. The cross image closes the screen, and back steps through the WebView
 * history first.
 */
package com.galrarel.achiever974.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.galrarel.achiever974.R;

public class AdsActivity extends Activity implements View.OnTouchListener, Handler.Callback  {


    private static final String TAG = "AdActivity";
    WebView webView;
    String adClickUrl;
    private WebViewClient client;
    /**
     * Handler message codes: 1 is a pending tap on the page, 2 is a link navigation that cancels
     * it.
     */
    private static final int CLICK_ON_WEBVIEW = 1;
    private static final int CLICK_ON_URL = 2;
    /**
     * The handler uses this activity as its callback, so both messages arrive in handleMessage on
     * the thread that created it.
     */
    private final Handler handler = new Handler(this);
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_web);
        webView = (WebView) findViewById(R.id.webView);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        if(Config.mode == ""){
            Config.setInformation(getApplicationContext());
        }
        ImageView imageView = (ImageView) findViewById(R.id.imageView_cross);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        // Both values are read from the launch intent's extras, which this code expects to be
        // present.
        String url = getIntent().getExtras().getString("Url");
        adClickUrl = getIntent().getExtras().getString("adClickUrl");
        webView.setOnTouchListener(this);
        webView.setVerticalScrollBarEnabled(false);
        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                handler.sendEmptyMessage(CLICK_ON_URL);
                // Returning false lets the WebView load the link itself; the message only
                // suppresses the ad-click tap.
                return false;
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                    progressBar.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack())
            webView.goBack();
        else
            super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean handleMessage(final Message msg) {
        if (msg.what == CLICK_ON_URL) {
            // Removes any tap still waiting in its 500 ms delay, so a tap that led to link
            // navigation does not also open adClickUrl.
            handler.removeMessages(CLICK_ON_WEBVIEW);
            return true;
        }
        // A click URL of two characters or fewer is treated as absent, e.g. "#" never opens
        // anything.
        if (msg.what== CLICK_ON_WEBVIEW && (adClickUrl.length() > 2)) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adClickUrl)));
            return true;
        }
        return false;
    }
    /**
     * Records whether the current touch has moved, so a scroll or drag that ends in ACTION_UP is
     * not counted as a tap.
     */
    boolean isMoving = false;
    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        if (v.getId() == R.id.webView) {
            if(event.getAction() == MotionEvent.ACTION_MOVE) {
                isMoving = true;
            }
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                isMoving = false;
            }
            if(event.getAction() == MotionEvent.ACTION_UP) {
                if(isMoving ==false) {
                    // The 500 ms delay gives a link navigation time to cancel this tap before it
                    // fires.
                    handler.sendEmptyMessageDelayed(CLICK_ON_WEBVIEW, 500);
                }
                isMoving = false;
            }

        }
        // Returning false leaves the event to the WebView, so scrolling and link clicks still
        // work.
        return false;
    }
}
