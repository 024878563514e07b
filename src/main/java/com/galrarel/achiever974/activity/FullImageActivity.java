package com.galrarel.achiever974.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Pages through an album's photos full screen, starting at the one tapped. The extra "Array" holds
 * the album's JSON and "imagePosition" the photo to show first.
 */
public class FullImageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewPager viewPager = new ViewPager(this);
        setContentView(viewPager);
        setTitle(getIntent().getStringExtra("imageTitle"));
        try {
            viewPager.setAdapter(new CustomPagerAdapter(this, new JSONArray(getIntent().getStringExtra("Array"))));
            viewPager.setCurrentItem(getIntent().getIntExtra("imagePosition", 0));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
