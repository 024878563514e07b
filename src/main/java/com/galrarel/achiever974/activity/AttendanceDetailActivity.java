/*
 * Shows the day-by-day attendance for one month, chosen by the month name and year passed in the
 * launching intent. onCreate sets up the toolbar and an empty list, converts the month name to its
 * 1-based number and posts a Volley request. On success, the response's data array replaces
 * attendanceDetailArray, and the inner adapter, which reads that field directly, redraws. A
 * response code of 0 or a malformed response shows a dialog whose button goes back, and a network
 * error is passed to Config.showJsonError.
 */
package com.galrarel.achiever974.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendanceDetailActivity extends AppCompatActivity {
    Toolbar _mToolbar;
    ListView _listView_assignment;
    private static final String TAG = "AttendanceDetailActivity";
    /**
     * Starts empty so the list shows no rows until the response arrives; it is replaced wholesale,
     * never appended to.
     */
    JSONArray attendanceDetailArray = new JSONArray();
    /**
     * Index 0 is January, so indexOf plus one gives the calendar month number sent in the request.
     */
    ArrayList<String> monthName = new ArrayList<>();
    EfficientAdapter customAdapter;
    ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance_detail);
        _mToolbar = (Toolbar) findViewById(R.id.toolbar);
        _listView_assignment = (ListView) findViewById(R.id.listView_assignment);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        if (Config.mode == "")
            Config.setInformation(getApplicationContext());
        setSupportActionBar(_mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Drawable upArrow = getResources().getDrawable(R.drawable.icon_back);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setTitle(Config.titleText(getApplicationContext(), "ATTENDANCE DETAIL"));
        Answers.getInstance().logCustom(new CustomEvent("Attendance Details"));
        // The adapter is attached before the request is queued, so notifyDataSetChanged in the
        // response has a list to refresh.
        customAdapter = new EfficientAdapter(this);
        _listView_assignment.setAdapter(customAdapter);
        monthName.add("January");
        monthName.add("February");
        monthName.add("March");
        monthName.add("April");
        monthName.add("May");
        monthName.add("June");
        monthName.add("July");
        monthName.add("August");
        monthName.add("September");
        monthName.add("October");
        monthName.add("November");
        monthName.add("December");
        // Both extras are required; month arrives as a name such as March, not a number.
        String month = getIntent().getExtras().getString("month");
        String year = getIntent().getExtras().getString("year");
        // March has index 2, so "3" is sent; a name not in the list gives indexOf -1 and sends
        // "0".
        getAttendanceDetailData(this, "" + (monthName.indexOf(month) + 1), year);
    }

    /**
     * Builds the request body from the shared base parameters plus month and year, all as strings,
     * and queues it. The results arrive later on the main thread through the callbacks below, so
     * they can touch views directly.
     */
    private void getAttendanceDetailData(final Context context, String month, String year) {
        progressBar.setVisibility(View.VISIBLE);
        String arg_url = Config.GetUrl() + "AppAttendancedetail";
        Map<String, String> jsonParams = CreateRequestClass.CreateRequest("61", Config.studentId);
        jsonParams.put("month", month);
        jsonParams.put("year", year);
        final AlertBoxUtil alertBoxUtil = new AlertBoxUtil();
        JSONObject jsonobj = new JSONObject(jsonParams);
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, arg_url, jsonobj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressBar.setVisibility(View.GONE);
                try {
                    // A code of 0 is handled as a failure: the server's message is shown, and the
                    // dialog's button goes back and releases the dialog.
                    if (response.getInt("code") == 0) {
                        // The dialog is skipped once the activity is closing, since it could not
                        // be shown on a finishing window.
                        if (!isFinishing() && !isDestroyed())
                            alertBoxUtil.confirmationAlert(context, "", response.getString("message"), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    onBackPressed();
                                    alertBoxUtil.release();
                                }
                            });
                    } else {
                        // Any code other than 0 is taken as success; reassigning the field is
                        // enough because the adapter reads it on every getCount and getView call.
                        attendanceDetailArray = response.getJSONArray("data");
                        customAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    // Reached when the code, data or message key is missing or has the wrong type.
                    e.printStackTrace();
                    if (!isFinishing() && !isDestroyed())
                        alertBoxUtil.confirmationAlert(context, "", getResources().getString(R.string.server_error), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onBackPressed();
                                alertBoxUtil.release();
                            }
                        });
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Unlike the success path, the progress bar is hidden only while the activity is
                // still alive.
                if (!isFinishing() && !isDestroyed()) {
                    progressBar.setVisibility(View.GONE);
                    Config.showJsonError(context, error, true);
                }
            }
        });
        // The tag lets this screen's requests be found in the Volley queue, for example to cancel
        // them together.
        postRequest.setTag(TAG);
        // Waits 20000 ms per attempt and uses Volley's default retry count and backoff multiplier.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(postRequest);
    }

    /**
     * An inner class so it reads the activity's current attendanceDetailArray on each call; each
     * row shows one entry's title and date.
     */
    private class EfficientAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public EfficientAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return attendanceDetailArray.length();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows without a holder tag are inflated fresh; otherwise the holder's cached views
            // are reused.
            if (convertView == null || convertView.getTag() == null) {
                convertView = mInflater.inflate(R.layout.row_report_card, null);
                holder = new ViewHolder();
                holder.textview_subject = (TextView) convertView.findViewById(R.id.textView_subject);
                holder.textview_date = (TextView) convertView.findViewById(R.id.textView_date);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                // The title is a one-letter status: P, A and H each set their own text color, and
                // any other value falls back to the color used for H.
                String status = attendanceDetailArray.getJSONObject(position).getString("title");
                if (status.equals("P"))
                    holder.textview_subject.setTextColor(Color.parseColor("#000000"));
                else if (status.equals("A"))
                    holder.textview_subject.setTextColor(Color.parseColor("#FF0000"));
                else if (status.equals("H"))
                    holder.textview_subject.setTextColor(Color.parseColor("#0000FF"));
                else
                    holder.textview_subject.setTextColor(Color.parseColor("#0000FF"));
                holder.textview_subject.setText(status);
                holder.textview_date.setText(attendanceDetailArray.getJSONObject(position).getString("date"));
            } catch (Exception e) {
            }
            return convertView;
        }
    }

    static class ViewHolder {
        TextView textview_subject, textview_date;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar's up arrow is handled here, and it acts like the back button; the item
        // is still passed on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
