/*
 * Displays one notice file in a WebView through the Google Docs viewer. The viewer URL is built
 * from the Url extra, and the Title extra becomes the toolbar title. A WebViewClient shows the
 * progress bar while a page loads and hides it when loading ends.
 */
package com.galrarel.achiever974.activity;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galrarel.achiever974.R;
import com.galrarel.achiever974.ads.AdsClass;

public class NoticeBoardDetailActivity extends AppCompatActivity {
    private static final String TAG = "NoticeBoardActivity";
    Toolbar _mToolbar;
    ProgressBar progressBar;
    WebView webView_pdf;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_noticeboard_detail);

        _mToolbar = (Toolbar) findViewById(R.id.toolbar);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        webView_pdf        = (WebView) findViewById(R.id.webView_pdf);

        //Save Ad Count
        AdsClass.saveAdCount(this);
        if(Config.mode == ""){
            Config.setInformation(getApplicationContext());
        }
        //ToolBar Settings
        setSupportActionBar(_mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Drawable upArrow = getResources().getDrawable(R.drawable.icon_back);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        // Title and Url are read from the launching intent's extras, which NoticeBoardActivity
        // puts on a row click.
        getSupportActionBar().setTitle(Config.titleText(getApplicationContext(),getIntent().getExtras().getString("Title")));

        //Settings for webview
        webView_pdf.getSettings().setJavaScriptEnabled(true);
        // JavaScript was turned on just above for the viewer page. This extra is the raw file
        // address taken from the notice row.
        String url = getIntent().getExtras().getString("Url");
        // The file address is encoded, so any '&' or '#' in it stays part of the address.
        webView_pdf.loadUrl("https://docs.google.com/viewer?url=" + Uri.encode(url));
        // A WebViewClient keeps pages inside this WebView. Its callbacks show the progress bar
        // when each page starts and hide it when that page finishes.
        webView_pdf.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }
        });

    }
    //========================ACTIVITY ON CREATE ENDS HERE=====================//

    /**
     * Close activity on click of back button in toolbar
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

}
