package com.galrarel.achiever974.activity;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galrarel.achiever974.R;

/**
 * Day Outing's albums, one cover each; a tap opens the album's photos in DayOutingActivity. The
 * albums' ids, names and covers are resources.
 */
public class DayOutingAlbumActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_day_outing);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Drawable upArrow = getResources().getDrawable(R.drawable.icon_back);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setTitle(Config.titleText(getApplicationContext(), "DAY OUTING"));

        final String[] albumIds = getResources().getStringArray(R.array.album_ids);
        final String[] albumNames = getResources().getStringArray(R.array.album_names);
        TypedArray covers = getResources().obtainTypedArray(R.array.album_covers);
        Integer[] coverIds = new Integer[covers.length()];
        for (int i = 0; i < coverIds.length; i++) {
            coverIds[i] = covers.getResourceId(i, 0);
        }
        covers.recycle();

        GridView gridView = findViewById(R.id.grid_view);
        // Three square cells a row, as in DayOutingActivity.
        int width = (int) ((getResources().getDisplayMetrics().widthPixels - 8 * getResources().getDisplayMetrics().density) / 3);
        gridView.setAdapter(new DayOutingImageAdapter(this, width, coverIds));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(DayOutingAlbumActivity.this, DayOutingActivity.class);
                intent.putExtra("albumId", albumIds[i]);
                intent.putExtra("albumName", albumNames[i]);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
