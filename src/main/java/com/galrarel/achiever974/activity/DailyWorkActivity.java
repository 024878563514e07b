/*
 * Shows one day's classwork or homework for a student, from a single server fetch that is then
 * browsed locally by date. onCreate wires the views, adds a header holding the date and the
 * previous and next buttons, attaches an adapter over assignmentArray, and then starts
 * getDailyWorkData. A successful response fills classWorkArray and dailyWorkArray, both keyed by
 * date, and calls changeDate(0). Date steps and tab switches all end in getWork, which replaces
 * assignmentArray for the chosen date and type; the adapter reads that field on every redraw. The
 * header's date text is the only record of the selected day, since changeDate parses it back each
 * time.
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
import android.widget.Button;
import android.widget.ImageButton;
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

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyWorkActivity extends AppCompatActivity {
    ListView _listView_assignment;
    Toolbar _mToolbar;
    TextView textView_date;
    TextView textView_no_work;
    ProgressBar progressBar;
    LinearLayout lay_empty_work;
    /**
     * The rows the adapter shows. getWork replaces this field and never edits it in place, and it
     * stays empty until a response arrives.
     */
    JSONArray assignmentArray = new JSONArray();
    /**
     * Homework map from the response's "homework" array, keyed by date string, with each value an
     * array of entries.
     */
    JSONObject dailyWorkArray = new JSONObject();
    /**
     * Classwork map from the response's "classwork" array, keyed the same way as the homework map.
     */
    JSONObject classWorkArray = new JSONObject();
    EfficientAdapter customAdapter;
    Button button_classwork, button_homework;
    private static final String TAG = "DailyWorkActivity";
    /**
     * Selected tab: 0 is classwork and 1 is homework. It starts at 0, so the first load shows
     * classwork.
     */
    int homeWorkType = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_work);
        _mToolbar = (Toolbar) findViewById(R.id.toolbar);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        _listView_assignment = (ListView) findViewById(R.id.listView_assignment);
        textView_no_work = (TextView) findViewById(R.id.textView_no_work);
        lay_empty_work = (LinearLayout) findViewById(R.id.lay_empty_work);
        button_classwork = (Button) findViewById(R.id.button_classwork);
        button_homework = (Button) findViewById(R.id.button_homework);
        if (Config.mode == "") {
            Config.setInformation(getApplicationContext());
        }
        setSupportActionBar(_mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Drawable drawable = getResources().getDrawable(R.drawable.icon_back);

        getSupportActionBar().setHomeAsUpIndicator(drawable);
        getSupportActionBar().setTitle(Config.titleText(getApplicationContext(), "DAILY WORK"));
        // The header is inflated against the list so its layout params resolve, but it is not
        // attached here. addHeaderView attaches it and makes it unselectable, and it scrolls with
        // the rows.
        ViewGroup header_daily_work = (ViewGroup) getLayoutInflater().inflate(R.layout.header_daily_work, _listView_assignment, false);
        textView_date = (TextView) header_daily_work.findViewById(R.id.textView_date);
        _listView_assignment.addHeaderView(header_daily_work, null, false);

        // Today's date in dd/MM/yyyy. This text is what changeDate and setButtonState later read
        // back.
        Date toDate = new Date();
        textView_date.setText(getDateString(toDate));

        Button button_prev = (Button) header_daily_work.findViewById(R.id.button_prev);
        Button button_next = (Button) header_daily_work.findViewById(R.id.button_next);

        button_prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeDate(-1);
            }
        });


        button_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeDate(1);

            }
        });

        button_classwork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                classwork();
            }
        });


        button_homework.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                homework();
            }
        });

        customAdapter = new EfficientAdapter(this);
        _listView_assignment.setAdapter(customAdapter);


        getDailyWorkData(this);

    }

    /**
     * Parses the header date, moves it by the given number of days with Calendar, writes it back
     * and reloads the list. Month and year rollover come from Calendar, so the last day of a month
     * plus one gives the first of the next. A step of 0 only reloads the current date, which is
     * how the response handler fills the list.
     */
    public void changeDate(int days) {
        Date toDate = stringToDate(textView_date.getText().toString(), "dd/MM/yyyy");
        Calendar c = Calendar.getInstance();
        c.setTime(toDate);
        c.add(Calendar.DAY_OF_YEAR, days);
        toDate = c.getTime();
        textView_date.setText(getDateString(toDate));
        getWork(textView_date.getText().toString(), homeWorkType);
    }


    /**
     * The ParsePosition form of parse returns null on text it cannot read instead of throwing. A
     * null input also returns null.
     */
    private Date stringToDate(String aDate, String aFormat) {

        if (aDate == null) return null;
        ParsePosition pos = new ParsePosition(0);
        SimpleDateFormat simpledateformat = new SimpleDateFormat(aFormat);
        return simpledateformat.parse(aDate, pos);

    }

    public String getDateString(Date date) {

        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        return df.format(date);
    }

    /**
     * Marks the left tab active and selects classwork. setButtonState then restyles both tabs and
     * reloads the list for the same date.
     */
    public void classwork() {
        button_classwork.setBackgroundResource(R.drawable.tab_left_active);
        homeWorkType = 0;
        setButtonState(button_classwork, button_homework);


    }

    /**
     * Mirror of classwork for the right tab, selecting homework.
     */
    public void homework() {
        button_homework.setBackgroundResource(R.drawable.tab_right_active);
        homeWorkType = 1;
        setButtonState(button_homework, button_classwork);


    }

    /**
     * Picks the array for the given date from the classwork map (type 0) or the homework map (any
     * other type) and sets the matching empty-state text. It then refreshes the list and toggles
     * the empty panel.
     */
    public void getWork(String todate, int type) {
        try {
            if (type == 0) {
                textView_no_work.setText("No Classwork!");
                // The response holds one JSON object per kind of work, keyed by the date string
                // exactly as shown in the header, in dd/MM/yyyy form. A date with no key shows as
                // a day without work.
                assignmentArray = classWorkArray.has(todate) ? classWorkArray.getJSONArray(todate) : new JSONArray();
            } else {
                textView_no_work.setText("No Homework!");
                assignmentArray = dailyWorkArray.has(todate) ? dailyWorkArray.getJSONArray(todate) : new JSONArray();

            }
            // A day holding a single entry whose id is "0" is treated as a day with no work, so
            // the empty panel shows instead of that row.
            if (assignmentArray.length() == 1) {
                JSONObject firstEntry = assignmentArray.getJSONObject(0);
                if (firstEntry.get("id").equals("0")) {
                    assignmentArray = new JSONArray();
                }
            }
            // The adapter's getCount reads the field directly, so it must be notified after the
            // field is replaced. setSelection(0) scrolls the new list back to the top.
            customAdapter.notifyDataSetChanged();
            _listView_assignment.setSelection(0);

            if (assignmentArray.length() == 0) {
                lay_empty_work.setVisibility(View.VISIBLE);
            } else {
                lay_empty_work.setVisibility(View.GONE);
            }

        } catch (Exception e) {
        }


    }

    /**
     * Widths are given in dp and scaled by screen density: the active tab gets 120 and the other
     * gets 100. For example, density 2.0 gives 240 and 200 pixels. The inactive tab loses its
     * background, and the list is reloaded for the current type.
     */
    public void setButtonState(Button greenButton, Button whiteButton) {
        float scale = getResources().getDisplayMetrics().density;
        whiteButton.setLayoutParams(new LinearLayout.LayoutParams((int) (100 * scale), ViewGroup.LayoutParams.MATCH_PARENT));
        whiteButton.setBackgroundResource(0);
        whiteButton.setTextColor(getResources().getColor(R.color.colorPrimary));
        greenButton.setTextColor(getResources().getColor(R.color.white));
        greenButton.setLayoutParams(new LinearLayout.LayoutParams((int) (120 * scale), ViewGroup.LayoutParams.MATCH_PARENT));

        getWork(textView_date.getText().toString(), homeWorkType);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the outer assignmentArray on every call, so it always shows whatever getWork set last.
     */
    private class EfficientAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public EfficientAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {


            return assignmentArray.length();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the JSON entry. Rows fetch their data
            // directly in getView.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            ViewHolder holder;

            // When convertView is not null and carries a holder, we can reuse it directly, there is no need
            // to re-inflate it. We only inflate a new View when the view supplied by ListView is null or has no tag.
            if (convertView == null || convertView.getTag() == null) {
                convertView = mInflater.inflate(R.layout.row_assignment, null);


                // Creates a ViewHolder and store references to the children views
                // we want to bind data to.
                holder = new ViewHolder();
                holder.textview_subject = (TextView) convertView.findViewById(R.id.textView_subject);
                holder.textview_date = (TextView) convertView.findViewById(R.id.textView_date);
                holder.imageButton_download_assignment = (ImageButton) convertView.findViewById(R.id.imageButton_download_assignment);

                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextViews
                // and the ImageButton.
                holder = (ViewHolder) convertView.getTag();
            }

            // Bind the data efficiently with the holder.

            try {
                // Shows each entry's "subject" and its "heading", the latter in the row's date
                // text view. The download button is always hidden.
                holder.textview_subject.setText(assignmentArray.getJSONObject(position).getString("subject"));
                holder.textview_date.setText(assignmentArray.getJSONObject(position).getString("heading"));
                holder.imageButton_download_assignment.setVisibility(View.GONE);
            } catch (Exception e) {


            }


            return convertView;
        }


    }

    static class ViewHolder {
        TextView textview_subject;
        TextView textview_date;
        ImageButton imageButton_download_assignment;

    }

    /**
     * Hides the list and shows the spinner until a response arrives. The POST body is the map from
     * CreateRequestClass plus "schoolid".
     */
    private void getDailyWorkData(final Context context) {
        progressBar.setVisibility(View.VISIBLE);
        _listView_assignment.setVisibility(View.GONE);
        String APIURL = Config.GetUrl() + "AppDailywork";
        Map<String, String> params = CreateRequestClass.CreateRequest("40", Config.studentId);
        params.put("schoolid", Config.schoolId);
        final AlertBoxUtil alertBoxUtil = new AlertBoxUtil();
        JSONObject requestBody = new JSONObject(params);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                Request.Method.POST, APIURL, requestBody, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                progressBar.setVisibility(View.GONE);
                try {
                    int code = response.getInt("code");
                    // A code of 0 means the server refused the request. Its message is shown, and
                    // dismissing the alert leaves the screen.
                    if (code == 0) {
                        // No dialog is shown once the activity is closing, since the response can
                        // arrive after the user has left.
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

                        _listView_assignment.setVisibility(View.VISIBLE);
                        // Only the first object of each array is used as the date map.
                        // changeDate(0) then fills the list for the header's date.
                        dailyWorkArray = response.getJSONArray("homework").getJSONObject(0);
                        classWorkArray = response.getJSONArray("classwork").getJSONObject(0);
                        changeDate(0);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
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
                // On a network error, the spinner is hidden only while the activity is alive. The
                // list stays hidden.
                if (!isFinishing() && !isDestroyed()) {
                    progressBar.setVisibility(View.GONE);
                    Config.showJsonError(context, error, true);
                }
            }
        });

        // The tag groups this request under TAG in the Volley queue, so it can be cancelled as a
        // group with cancelAll.
        jsObjRequest.setTag(TAG);
        // A 20 second timeout with one retry and a backoff multiplier of 1.0, so the retry waits
        // 40 seconds.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request goes on the shared queue, and Volley delivers both callbacks on the main
        // thread, so they may touch views.
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(jsObjRequest);
    }
}
