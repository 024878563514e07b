/*
 * Shows a notice board screen with two tabs, circulars and news, each filled by its own POST
 * request and drawn through one ListView adapter. onCreate wires the tab buttons and starts the
 * circular fetch. Tab clicks go through setButtonState, which either shows a list already fetched
 * or calls getNoticeData. Fetched lists are kept in circularArray and newsArray, and adapterArray
 * points at whichever one is drawn. circularShown records the selected tab, so a late reply
 * replaces the visible list only for its own tab. Tapping a row opens NoticeBoardDetailActivity
 * with that row's heading and file.
 */
package com.galrarel.achiever974.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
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
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeBoardActivity extends AppCompatActivity {
    /**
     * Also used as the Volley request tag in getNoticeData.
     */
    private static final String TAG = "NoticeBoardActivity";
    Button _button_circular,_button_news;
    ListView _listView_assignment;
    Toolbar _mToolbar;
    ProgressBar progressBar;
    /**
     * Per-tab caches: an empty array means that tab has not been loaded yet, so selecting the tab
     * fetches it instead of showing it.
     */
    JSONArray newsArray = new JSONArray();
    JSONArray circularArray = new JSONArray();
    /**
     * The array the adapter reads for its count and row content. It is assigned one of the two
     * cached arrays rather than filled itself, and it starts empty so the list has no rows before
     * the first reply.
     */
    JSONArray adapterArray = new JSONArray();
    /** True while the circular tab is the one selected. */
    boolean circularShown = true;
    /**
     * Created once in onCreate. Every data change reassigns adapterArray and then calls
     * notifyDataSetChanged on this adapter.
     */
    EfficientAdapter customAdapter;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_board);

        _mToolbar = (Toolbar) findViewById(R.id.toolbar);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        _listView_assignment = (ListView) findViewById(R.id.listView_assignment);
        _button_circular     = (Button) findViewById(R.id.button_circular);
        _button_news         = (Button) findViewById(R.id.button_news);
        //Crashlytics
        Answers.getInstance().logCustom(new CustomEvent("Notice Board"));
        // When the mode check matches, Config is filled here before the toolbar title and the
        // later request URL read it.
        if(Config.mode == ""){
            Config.setInformation(getApplicationContext());
        }
        //ToolBar Settings
        setSupportActionBar(_mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Drawable upArrow = getResources().getDrawable(R.drawable.icon_back);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setTitle(Config.titleText(getApplicationContext(),"NOTICE BOARD"));

        _button_circular.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                circular();
            }
        });
        _button_news.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                news();
            }
        });

        // customAdapter is assigned before the first request is queued, because the response
        // listener calls notifyDataSetChanged on it.
        customAdapter = new EfficientAdapter(this);
        _listView_assignment.setAdapter(customAdapter);

        // Loads the circular tab first, matching circularShown's initial value of true. The "80"
        // log type goes to CreateRequest for circulars, and "90" for news.
        getNoticeData(this,true,"80");

        _listView_assignment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try{
                    // The clicked position indexes adapterArray, the list currently drawn, so it
                    // matches the row the user saw. The heading is upper-cased for the detail
                    // title. If a row lacks heading or file, the exception is swallowed and no
                    // screen opens.
                    Intent intent = new Intent(NoticeBoardActivity.this,NoticeBoardDetailActivity.class);
                    intent.putExtra("Title", adapterArray.getJSONObject(position).getString("heading").toUpperCase());
                    intent.putExtra("Url", adapterArray.getJSONObject(position).getString("file"));
                    startActivity(intent);
                }catch (Exception ex){}
            }
        });


    }
    //========================ACTIVITY ON CREATE ENDS HERE=====================//

    public void circular(){
        // Gives the left tab its active background, then leaves the sizing, colours and loading to
        // setButtonState.
        _button_circular.setBackgroundResource(R.drawable.tab_left_active);
        setButtonState(_button_circular,_button_news,true);
    }
    public void news(){
        // The right-tab counterpart of circular; passing false selects the news list.
        _button_news.setBackgroundResource(R.drawable.tab_right_active);
        setButtonState(_button_news,_button_circular,false);
    }
    /**
     * activeButton becomes the active tab and inactiveButton the inactive one. Width goes from
     * 100dp to 120dp, and the dp values are converted to pixels through density. For example, at
     * density 2.0 the widths are 200px and 240px.
     */
    public void setButtonState(Button activeButton,Button inactiveButton,boolean isCircular){
        float scale = getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (100 * scale), LinearLayout.LayoutParams.MATCH_PARENT);
        inactiveButton.setLayoutParams(params);
        // Background resource 0 clears the inactive tab's highlight. The active tab already got
        // its drawable from circular or news before this call.
        inactiveButton.setBackgroundResource(0);
        inactiveButton.setTextColor(getResources().getColor(R.color.colorPrimary));
        activeButton.setTextColor(getResources().getColor(R.color.white));
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams((int) (120 * scale), LinearLayout.LayoutParams.MATCH_PARENT);
        activeButton.setLayoutParams(params1);
        // Updated before any fetch starts, so a response listener checks the new selection.
        circularShown = isCircular;
        if(isCircular){
            // An empty cache triggers a request, and getNoticeData hides the list until the reply
            // arrives. A filled cache is shown at once without a network call.
            if(circularArray.length() == 0){
                getNoticeData(this,true,"80");
            }else{
                _listView_assignment.setVisibility(View.VISIBLE);
                // Pointing adapterArray at the cache and notifying the adapter redraws the list
                // with that tab's rows.
                adapterArray = circularArray;
                customAdapter.notifyDataSetChanged();
            }
        }else{
            if(newsArray.length() == 0){
                getNoticeData(this,false,"90");
            }else{
                _listView_assignment.setVisibility(View.VISIBLE);
                adapterArray = newsArray;
                customAdapter.notifyDataSetChanged();
            }
        }
        // Scrolls back to the first row whichever tab was chosen.
        _listView_assignment.setSelection(0);
    }

    /**
     * Close activity on click of back button in toolbar
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow arrives as android.R.id.home and is handled like the system back
        // button.
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }


    //========================SERVER CALL==============================//

    /**
     * Get Notice Board Data
     */
    private void getNoticeData(final Context context,final boolean isCircular,String logtype) {
        // The list is hidden while loading. Only a successful data reply makes it visible again,
        // so after a message reply or a failure it stays hidden.
        progressBar.setVisibility(View.VISIBLE);
        _listView_assignment.setVisibility(View.GONE);
        // The endpoint is the Config base URL with AppCircular or AppNews appended.
        String url = Config.GetUrl();
        if(isCircular){
            url += "AppCircular";
        }else{
            url += "AppNews";
        }
        // Request fields come from CreateRequestClass using the log type and student id, plus the
        // school id. The map then becomes the JSON body.
        Map<String, String> params = CreateRequestClass.CreateRequest(logtype, Config.studentId);
        params.put("schoolid", Config.schoolId);
        final AlertBoxUtil alertBoxUtil = new AlertBoxUtil();
        JSONObject requestBody = new JSONObject(params);
        // The response and error listeners close over isCircular. A reply that arrives after the
        // user has switched tabs only keeps its list for when that tab is selected again.
        final JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, requestBody,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The progress bar is hidden for every reply, before the reply is parsed.
                        progressBar.setVisibility(View.GONE);
                        try {
                            // A code of 0 means the server sent a message instead of data. The
                            // message is shown in a dialog whose button only dismisses it, so the
                            // activity stays open.
                            if(response.getInt("code") == 0){
                                if(!isFinishing() && !isDestroyed()){
                                    alertBoxUtil.confirmationAlert(context, "", response.getString("message"), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            alertBoxUtil.release();
                                        }
                                    });
                                }
                            }else{
                                _listView_assignment.setVisibility(View.VISIBLE);
                                if(isCircular){
                                    // The data array replaces that tab's cache, and adapterArray
                                    // switches to it only if that tab is still selected. Example:
                                    // the circular reply arrives after the user picked news, so
                                    // circularArray is filled but the news list stays on screen.
                                    circularArray = response.getJSONArray("data");
                                    if(circularShown) adapterArray = circularArray;
                                }else{
                                    newsArray = response.getJSONArray("data");
                                    if(!circularShown) adapterArray = newsArray;
                                }
                                customAdapter.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            // A missing code, message or data field ends up here. The server error
                            // dialog's button closes the activity.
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
                // Network and HTTP failures go to Config.showJsonError. While the activity is
                // finishing, nothing is shown and the progress bar is left as is.
                if (!isFinishing() && !isDestroyed()) {
                    progressBar.setVisibility(View.GONE);
                    Config.showJsonError(context, error,true);
                }
            }
        });
        // The tag lets the Volley queue select this screen's requests by tag, for example to
        // cancel them.
        jsonObjReq.setTag(TAG);
        // Adding request to request queue
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Uses a 20000 ms timeout with Volley's default retry count and backoff multiplier. The
        // request goes to the shared queue from VolleySingleton, built with the application
        // context.
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(jsonObjReq);
    }

    //========================SERVER CALL ENDS HERE=================================================//
    //========================CUSTOM ADAPTER=================================================//
    static class ViewHolder {
        /**
         * Holds a row's three text views so recycled rows skip findViewById.
         */
        TextView textView_count,textview_subject,textview_date;
    }

    /**
     * Reads the adapterArray field at call time, so reassigning it and calling
     * notifyDataSetChanged is enough to switch lists.
     */
    private class EfficientAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public EfficientAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return adapterArray.length();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the JSON row; the click listener reads adapterArray
            // directly.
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
                convertView = mInflater.inflate(R.layout.row_notice_board, null);
                // Creates a ViewHolder and store references to the child views
                // we want to bind data to.
                holder = new ViewHolder();
                holder.textView_count     = (TextView) convertView.findViewById(R.id.textView_count);
                holder.textview_subject   = (TextView) convertView.findViewById(R.id.textView_subject);
                holder.textview_date      = (TextView) convertView.findViewById(R.id.textView_date);
                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextViews.
                holder = (ViewHolder) convertView.getTag();
            }
            // Bind the data efficiently with the holder.
            try{
                // The first column is a 1-based number: position 0 shows 1 and position 4 shows 5.
                // If heading or description is missing, the views after the failing one keep
                // whatever text they had.
                holder.textView_count.setText((position + 1) + "");
                holder.textview_subject.setText(adapterArray.getJSONObject(position).getString("heading"));
                holder.textview_date.setText(adapterArray.getJSONObject(position).getString("description"));
            }catch (Exception e){

            }
            return convertView;
        }
    }
    //========================CUSTOM ADAPTER ENDS HERE=================================================//
}
