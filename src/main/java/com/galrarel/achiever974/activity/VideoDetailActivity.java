package com.galrarel.achiever974.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galrarel.achiever974.R;

/**
 * Plays a work video through YouTube's embed page and shows its description. Extras: "youtubeid"
 * and "description".
 */
public class VideoDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_detail);
        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("https://www.youtube.com/embed/" + getIntent().getStringExtra("youtubeid"));
        ((TextView) findViewById(R.id.textView_description)).setText(getIntent().getStringExtra("description"));
    }
}
