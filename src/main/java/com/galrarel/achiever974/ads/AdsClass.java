/*
 * Counts user events in static fields and, once enough have accumulated, opens AdsActivity for the
 * next ad in Config.adsJsonArray and reports it to the server through Volley. saveAdCount(Context)
 * is the overload that can show an ad; the no-argument overload only adds to the count. Ads are
 * shown in array order, and each ad's "next" value sets how many further events must pass before
 * the following ad is shown.
 */
package com.galrarel.achiever974.ads;

import android.content.Context;
import android.content.Intent;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.galrarel.achiever974.Volley.VolleySingleton;
import com.galrarel.achiever974.activity.AdsActivity;
import com.galrarel.achiever974.activity.Config;
import com.galrarel.achiever974.activity.CreateRequestClass;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * To handle app ads click
 */

public class AdsClass {

    private static final String TAG = "AdsClass";
    /**
     * An ad is shown once eventClick exceeds this, so with the starting value 4 the fifth counted
     * event shows the first ad.
     */
    public static int nextClick = 4;
    public static int eventClick = 0;
    /**
     * Index of the next ad to show in Config.adsJsonArray.
     */
    public static int adPos = 0;

    /**
     * Both URLs are passed on as they are.
     */
    public static void showAd(Context context, String imgUrl, String adClickUrl) {

        Intent in = new Intent(context, AdsActivity.class);
        in.putExtra("Url", imgUrl);
        in.putExtra("adClickUrl", adClickUrl);
        context.startActivity(in);

    }

    public static void saveAdCount(Context context) {
        eventClick++;

        if (eventClick > nextClick) {

            try {
                // Wraps back to the first ad once the last one in the array has been shown.
                if (adPos == Config.adsJsonArray.length()) {
                    adPos = 0;
                }

                // The tracking request, with type "2", is queued before the ad's other fields are
                // read.
                AdTracking(context, Config.adsJsonArray.getJSONObject(adPos).getString("id"), "2");

                String url = Config.adsJsonArray.getJSONObject(adPos).getString("url");
                String adClickUrl = Config.adsJsonArray.getJSONObject(adPos).getString("clickurl");

                // The shown ad's "next" sets the new threshold, e.g. 3 means the fourth event
                // after this one shows the following ad.
                nextClick = Config.adsJsonArray.getJSONObject(adPos).getInt("next");

                showAd(context, url, adClickUrl);

                adPos++;
                // Counters move on only after the ad is launched; an exception above leaves them
                // as they were, so the next call tries the same ad again.
                eventClick = 0;
            } catch (Exception e) {
            }

        }
    }

    /**
     * Adds to the count without checking the threshold, so no ad is shown until the next
     * saveAdCount(Context) call.
     */
    public static void saveAdCount() {
        eventClick++;
    }

    /**
     * Posts the ad id and type, added to the base map from CreateRequestClass.CreateRequest("201",
     * Config.studentId), as JSON to the AppAdtracker endpoint under Config.GetUrl().
     */
    private static void AdTracking(final Context context, final String adId, final String type) {

        String url = Config.GetUrl() + "AppAdtracker";

        Map<String, String> params = CreateRequestClass.CreateRequest("201", Config.studentId);

        params.put("adid", adId);
        params.put("TYPE", type);


        JSONObject jsonObj = new JSONObject(params);

        final JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The code field is read only to check that it is present; its value
                            // is not used.
                            response.getInt("code");

                        } catch (JSONException e) {

                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
        // The tag lets queued requests from this class be cancelled together through Volley's
        // cancelAll.
        jsonRequest.setTag(TAG);
        // Sets a 20-second timeout with Volley's default retry count and backoff multiplier.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The application context is passed so the singleton queue does not hold on to the calling
        // context.
        VolleySingleton.getInstance(context.getApplicationContext()).addToRequestQueue(jsonRequest);
    }

}
