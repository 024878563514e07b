/*
 * Shows a list of remarks fetched from the AppAlert endpoint in one ListView, reusing the
 * assignment screen and row layouts. onCreate sets up the toolbar, attaches the adapter and starts
 * getNotificationData. A data reply replaces notificationArray, and the adapter redraws from it. A
 * server message or an unreadable reply is shown in a dialog whose button closes the screen. Each
 * row shows the remark's date and heading, with the row layout's download button hidden.
 */
package com.galrarel.achiever974.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.galrarel.achiever974.R;
import com.galrarel.achiever974.Volley.VolleySingleton;
import com.galrarel.achiever974.util.AlertBoxUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationActivity extends AppCompatActivity {
    private static final String TAG = "NotificationActivity";

    Toolbar _mToolbar;
    ListView _listView_assignment;
    /**
     * Starts empty so the list has no rows until the reply. Each successful reply reassigns it
     * rather than appending to it.
     */
    JSONArray notificationArray = new JSONArray();
    EfficientAdapter customAdapter;
    ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assignment);

        _mToolbar = (Toolbar) findViewById(R.id.toolbar);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        _listView_assignment = (ListView) findViewById(R.id.listView_assignment);
        // When the mode check matches, Config is filled before the title and the request URL read
        // it.
        if(Config.mode == ""){
            Config.setInformation(getApplicationContext());
        }
        //ToolBar Settings
        setSupportActionBar(_mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Drawable upArrow = getResources().getDrawable(R.drawable.icon_back);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setTitle(Config.titleText(getApplicationContext(),"REMARKS"));

        // The adapter is assigned before the request is queued, because the response listener
        // calls notifyDataSetChanged on it.
        customAdapter = new EfficientAdapter(this);
        _listView_assignment.setAdapter(customAdapter);

        getNotificationData(this);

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


    //========================SERVER CALL==============================//

    /**
     * Get Notification Data
     */
    private void getNotificationData(final Context context) {
        // Only the progress bar is toggled here; the list stays visible and empty while loading.
        progressBar.setVisibility(View.VISIBLE);
        // The URL is the Config base URL plus AppAlert. The body carries CreateRequest's fields
        // for log type "32" and the student id, with no school id added.
        String url = Config.GetUrl() + "AppAlert";
        Map<String, String> params = CreateRequestClass.CreateRequest("32", Config.studentId);
        final AlertBoxUtil alertBoxUtil = new AlertBoxUtil();
        JSONObject requestBody = new JSONObject(params);
        final JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, requestBody,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The progress bar is hidden for every reply, before the reply is parsed.
                        progressBar.setVisibility(View.GONE);
                        try {
                            // A code of 0 means a message instead of data. Confirming it calls
                            // onBackPressed before releasing the dialog, so the user leaves the
                            // screen.
                            if(response.getInt("code") == 0){
                                // A dialog must not be shown on an activity that is finishing or destroyed.
                                if(!isFinishing() && !isDestroyed()){
                                    alertBoxUtil.confirmationAlert(context, "", response.getString("message"), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            onBackPressed();
                                            alertBoxUtil.release();
                                        }
                                    });
                                }
                            }else{

                                    // Any code other than 0 is taken as data. If the data field is
                                    // missing, a JSONException is thrown and handled by the catch
                                    // below.
                                    notificationArray = response.getJSONArray("data");
                                    customAdapter.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            // A missing code, message or data field ends up here. The server error
                            // dialog's button also closes the screen.
                            e.printStackTrace();
                            if (!isFinishing() && !isDestroyed()) {
                                alertBoxUtil.confirmationAlert(context, "", getResources().getString(R.string.server_error), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        onBackPressed();
                                        alertBoxUtil.release();
                                    }
                                });
                            }
                        }
                    }
                }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                // The progress bar is hidden and the error passed to Config.showJsonError only
                // while the activity is not finishing or destroyed.
                if (!isFinishing() && !isDestroyed()) {
                    progressBar.setVisibility(View.GONE);
                    Config.showJsonError(context, error,true);
                }
            }
        });
        // The tag lets the Volley queue select these requests by tag. The 20000 ms timeout uses
        // Volley's default retry count and backoff multiplier.
        jsonObjReq.setTag(TAG);
        // Adding request to request queue
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(jsonObjReq);
    }

    //========================SERVER CALL ENDS HERE=================================================//
    //========================CUSTOM ADAPTER=================================================//
    static class ViewHolder {
        /**
         * Holds the row's views so recycled rows skip findViewById.
         */
        TextView textview_subject,textview_date;
        ImageButton imageButton_download_assignment;
    }

    /**
     * Reads the notificationArray field at call time, so replacing it and calling
     * notifyDataSetChanged redraws the new list.
     */
    private class EfficientAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public EfficientAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return notificationArray.length();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the JSON row.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // When convertView is not null, we can reuse it directly, there is no need
            // to re-inflate it. We only inflate a new View when the convertView supplied
            // by ListView is null.
            if (convertView == null || convertView.getTag() == null) {
                convertView = mInflater.inflate(R.layout.row_assignment, null);
                // Creates a ViewHolder and store references to the two children views
                // we want to bind data to.
                holder = new ViewHolder();
                holder.textview_subject   = (TextView) convertView.findViewById(R.id.textView_subject);
                holder.textview_date      = (TextView) convertView.findViewById(R.id.textView_date);
                holder.imageButton_download_assignment 	     = (ImageButton) convertView.findViewById(R.id.imageButton_download_assignment);
                // The download button is hidden only when a row is inflated. A reused row keeps
                // that state because nothing here makes it visible again.
                holder.imageButton_download_assignment.setVisibility(View.GONE);
                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextViews.
                holder = (ViewHolder) convertView.getTag();
            }
            // Bind the data efficiently with the holder.
            try{
                // The view named subject shows the date and the view named date shows the heading.
                // If the date is missing, the exception is swallowed and the heading is not set.
                holder.textview_subject.setText(notificationArray.getJSONObject(position).getString("date"));
                holder.textview_date.setText(notificationArray.getJSONObject(position).getString("heading"));
            }catch (Exception e){

            }
            return convertView;
        }
    }
    //========================CUSTOM ADAPTER ENDS HERE=================================================//
}
