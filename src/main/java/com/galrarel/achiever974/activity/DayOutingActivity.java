/*
 * Shows the photos of one album as a grid and opens a full-screen viewer for a tapped photo.
 * onCreate reads the album name and id from the launching intent, sizes the grid cells from the
 * screen width, and starts a POST request. When that request succeeds, the listener stores the
 * returned data array in galleryArray and builds the grid adapter from it. The click listener
 * reads galleryArray only when a cell is tapped, so it always uses the array from the latest
 * response. A code of 0 or a malformed body ends in an alert that leaves the screen, and a Volley
 * error goes to Config.showJsonError.
 */
package com.galrarel.achiever974.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.galrarel.achiever974.R;
import com.galrarel.achiever974.Volley.VolleySingleton;
import com.galrarel.achiever974.ads.AdsClass;
import com.galrarel.achiever974.util.AlertBoxUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DayOutingActivity extends AppCompatActivity {

    private static final String TAG = "GalleryActivity";

    ProgressBar progressBar;
    GridView gridView;
    /**
     * Replaced as a whole by the response's data array. The adapter and the click listener both
     * index into it by grid position.
     */
    JSONArray galleryArray = new JSONArray();
    int width;
    Toolbar _mToolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_day_outing);
        _mToolbar = (Toolbar) findViewById(R.id.toolbar);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        gridView = (GridView) findViewById(R.id.grid_view);

        AdsClass.saveAdCount(this);

        // Fills Config from the application context while Config.mode is still the empty literal.
        // Config.GetUrl, studentId and schoolId are read later in this activity.
        if (Config.mode == "") {
            Config.setInformation(getApplicationContext());
        }

        //Set Toolbar as the action bar
        setSupportActionBar(_mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Drawable upArrow = getResources().getDrawable(R.drawable.icon_back);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        // The launching intent must carry albumName and albumId extras, because both are read
        // without a null check and the name is upper-cased directly.
        getSupportActionBar().setTitle(Config.titleText(getApplicationContext(), getIntent().getExtras().getString("albumName").toUpperCase()));

        String albumId = getIntent().getExtras().getString("albumId");

        gridView = (GridView) findViewById(R.id.grid_view);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        float density = getResources().getDisplayMetrics().density;
        // Subtracts 8 dp, converted to pixels with the display density, before splitting the width
        // into three cells. For a 1080 px screen at density 3.0 this gives (1080 - 24) / 3 = 352
        // px per cell.
        float availableWidth = (size.x - (8 * density));
        width = (int) (availableWidth / 3);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // If item i has no image or title, getString throws and the empty catch drops the
                // tap without opening the viewer.
                try {

                    Intent intent = new Intent(getApplicationContext(), FullImageActivity.class);
                    intent.putExtra("imageUrl", galleryArray.getJSONObject(i).getString("image"));
                    // The count is sent as a String, while the position is sent as an int.
                    intent.putExtra("imageCount", "" + galleryArray.length());
                    intent.putExtra("imagePosition", i);
                    intent.putExtra("imageTitle", galleryArray.getJSONObject(i).getString("title"));
                    // The whole array goes along as JSON text, not only the tapped item.
                    intent.putExtra("Array", galleryArray.toString());

                    startActivity(intent);
                } catch (Exception e) {

                }
            }
        });

        // loading...
        getGalleryData(this, albumId);
    }

    /**
     * Sends one POST request for the album's images, and the progress bar stays visible until a
     * response arrives. The body is the map from CreateRequestClass.CreateRequest with request
     * code 130, plus the school and gallery ids.
     */
    private void getGalleryData(final Context context, String galleryId) {
        progressBar.setVisibility(View.VISIBLE);
        String url = Config.GetUrl() + "AppGallery";
        Map<String, String> params = CreateRequestClass.CreateRequest("130", Config.studentId);
        params.put("schoolid", Config.schoolId);
        params.put("galleryid", galleryId);

        final AlertBoxUtil alertBoxUtil = new AlertBoxUtil();

        JSONObject requestBody = new JSONObject(params);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, requestBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressBar.setVisibility(View.GONE);

                try {
                    int code = response.getInt("code");
                    // A code of 0 marks a failure that carries a message, and any other code is
                    // treated as success with a data array. The alert is shown only while the
                    // activity is alive; its button leaves the screen and then releases the alert
                    // helper.
                    if (code == 0) {
                        if (!isFinishing() && !isDestroyed()) {
                            alertBoxUtil.confirmationAlert(context, "", response.getString("message"), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    onBackPressed();
                                    alertBoxUtil.release();
                                }
                            });
                        }
                    } else {

                        galleryArray = response.getJSONArray("data");

                        // A new adapter is built on each success, using the cell width computed in
                        // onCreate.
                        gridView.setAdapter(new GalleryImageAdapter(context, width, galleryArray));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A missing code, message or data field ends up here and shows the generic
                    // server error, with the same leave-and-release button.
                    if (!isFinishing() && !isDestroyed()) {
                        alertBoxUtil.confirmationAlert(context, "", getResources().getString(R.string.server_error), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onBackPressed();
                                alertBoxUtil.release();
                            }
                        });
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Unlike onResponse, this listener hides the progress bar only while the activity
                // is still alive.
                if (!isFinishing() && !isDestroyed()) {
                    progressBar.setVisibility(View.GONE);
                    Config.showJsonError(context, error, true);
                }
            }
        });
        // The tag lets the shared Volley queue cancel this request by TAG.
        request.setTag(TAG);
        // Each attempt times out after 20000 ms, and the retry count and backoff multiplier are
        // Volley's defaults.
        request.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to volley request queue
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts like the back button, and the item is still passed on to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

}
