/*
 * Shows one student's report card for a chosen exam: the rows come from an "AppExamcard" POST and
 * the exam names fill a spinner. onCreate binds the views and asks for exam "0". parseJson stores
 * the rows in reportArray, which EfficientAdapter reads on every redraw. On the first successful
 * reply it also fills examArray and the spinner. Picking another exam clears the list and repeats
 * the request with that exam's id. The alerts' OK handlers leave the screen when examArray is
 * still empty, because a failed first load leaves nothing to choose.
 */
package com.galrarel.achiever974.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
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
import com.galrarel.achiever974.ads.AdsClass;
import com.galrarel.achiever974.util.AlertBoxUtil;
import com.galrarel.achiever974.util.ProgressDialogClass;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportCardActivity extends AppCompatActivity {
    ListView _listView_assignment;
    Spinner _examSpinner;
    Toolbar _mToolbar;
    ImageView  imageView_download;
    EfficientAdapter customAdapter;
    ProgressBar progressBar;
    /**
     * Holds the exam list as {"exam": name, "id": id} objects. It is filled once, from the first
     * successful reply. While it is empty, the alerts close the screen.
     */
    JSONArray examArray = new JSONArray();
    /**
     * Row data shown by EfficientAdapter. It is replaced, never mutated, so notifyDataSetChanged
     * must follow each assignment.
     */
    JSONArray reportArray = new JSONArray();
    /**
     * Swallows the spinner's first onItemSelected, which comes from the initial setSelection and
     * would otherwise re-request the exam just loaded.
     */
    boolean isFirstTime = true;
    private static final String TAG = "ReportCardActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assignment);
        _mToolbar = findViewById(R.id.toolbar);
        imageView_download = findViewById(R.id.imageView_download);
        _listView_assignment = findViewById(R.id.listView_assignment);
        _examSpinner = findViewById(R.id.spinner_exam);
        progressBar= findViewById(R.id.progressBar);
        AdsClass.saveAdCount(ReportCardActivity.this);

        // Config is filled lazily, because Config.GetUrl and Config.studentId are read by the
        // requests below.
        if(Config.mode=="")
        {
            Config.setInformation(getApplicationContext());
        }

        setSupportActionBar(_mToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Drawable upArrow = getResources().getDrawable(R.drawable.icon_back);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setTitle(Config.titleText(getApplicationContext(),"REPORT CARD"));
        // The adapter is attached before any request, so getCount sees the empty reportArray and
        // the list starts blank.
        customAdapter = new EfficientAdapter(ReportCardActivity.this);
        _listView_assignment.setAdapter(customAdapter);
        _examSpinner.setVisibility(View.VISIBLE);
        // Exam id "0" asks the server for its own default exam. The reply's "selectedid" then
        // tells which spinner entry to preselect.
        getExamData(ReportCardActivity.this,"0");
        imageView_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reportCardDownload();
            }
        });
    }

    /**
     * Posts the request with examId added to the common parameters, shows a blocking progress
     * dialog, and hands success to parseJson. A reply code of 0 shows the server's message, a JSON
     * parse failure shows a server error, and a network failure shows a no-network alert.
     */
    private void getExamData(final Context context, String examid) {
        ProgressDialogClass.showProgressDialog(context, "Loading...");
        String url = Config.GetUrl() + "AppExamcard";
        Map<String, String> params = CreateRequestClass.CreateRequest("111", Config.studentId);
        params.put("examId", examid);
        final AlertBoxUtil alertBoxUtil = new AlertBoxUtil();
        JSONObject jsonObject = new JSONObject(params);

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url,jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        ProgressDialogClass.dismissProgressDialog();
                        // parseJson returns the reply's "code", so only code 0 raises the message
                        // alert. Other non-1 codes just empty the list silently.
                        try {
                            //shows json response parse according to Json format

                            if(parseJson(response,context)==0){
                                // Showing a dialog on a finishing or destroyed activity would
                                // fail, so the alert is skipped once the screen is going away.
                                if (!isFinishing() && !isDestroyed()) {
                                    alertBoxUtil.confirmationAlert(context, "", response.getString("message"), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // With no exams loaded there is nothing to choose
                                            // from, so dismissing the alert also closes the
                                            // screen. Once the spinner is filled, the user stays
                                            // and can pick another exam.
                                            if(examArray.length()==0){
                                                ReportCardActivity.this.onBackPressed();
                                            }
                                            alertBoxUtil.release();
                                        }
                                    });
                                }
                            }
                        } catch (JSONException e) {
                            // if JSON response fails
                            if (!isFinishing() && !isDestroyed()) {
                                alertBoxUtil.confirmationAlert(context, "", getResources().getString(R.string.server_error), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if(examArray.length()==0){
                                            ReportCardActivity.this.onBackPressed();
                                        }
                                        alertBoxUtil.release();
                                    }
                                });
                            }

                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //handles volley error
                try {
                    // The progress dialog is only dismissed inside this guard. The empty catch
                    // keeps any failure while building the alert from reaching Volley's callback
                    // thread.
                    if (!isFinishing() && !isDestroyed()) {
                        ProgressDialogClass.dismissProgressDialog();
                        alertBoxUtil.confirmationAlert(context, getResources().getString(R.string.no_network_title),getResources().getString(R.string.no_network_msg), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if(examArray.length()==0){
                                    ReportCardActivity.this.onBackPressed();
                                }
                                alertBoxUtil.release();
                            }
                        });
                    }
                } catch (Exception e) {
                }
            }
        });
        // Adding request to request queue
        jsonObjReq.setTag(TAG);
        // Sets a 20000 ms socket timeout, keeping Volley's default retry count and backoff
        // multiplier.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(jsonObjReq);
    }

    /**
     * Returns the reply's "code" and throws JSONException when "code", or for code 1 any of
     * "selectedid", "data" or "exam", is missing.
     */
    private int parseJson(JSONObject response, final Context context) throws JSONException {
        int code = response.getInt("code");
        if (code == 1) {
            String selectedExamId = response.getString("selectedid");
            reportArray = response.getJSONArray("data");

            // The list is refreshed with the new rows before the spinner is built, so rows appear
            // even if the exam parsing that follows throws.
            customAdapter.notifyDataSetChanged();
            // The spinner is built only once. Later replies, for other exams, replace reportArray
            // but keep the existing exam list and listener.
            if(examArray.length()==0) {
                examArray = response.getJSONArray("exam");
                List<String> examNames = new ArrayList<>();
                // If no exam id matches "selectedid", the index stays 0 and the first exam is
                // preselected. For example, exams with ids 4, 7, 9 and selectedid "7" give index
                // 1.
                int selectedIndex=0;
                for (int i = 0; i < examArray.length(); i++) {
                    String examName = examArray.getJSONObject(i).getString("exam");
                    String examId = examArray.getJSONObject(i).getString("id");
                    examNames.add(examName);
                    if(selectedExamId.equals(examId)){
                        selectedIndex=i;
                    }
                }
                ArrayAdapter examAdapter = new ArrayAdapter(ReportCardActivity.this, android.R.layout.simple_spinner_item,examNames);
                examAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                _examSpinner.setAdapter(examAdapter);
                _examSpinner.setSelection(selectedIndex);
                // The listener is set after setSelection. The initial selection is still delivered
                // to it at layout time, which is why isFirstTime exists.
                _examSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        try {
                            // position indexes examArray directly, because the spinner's names
                            // were added in the same order. The rows are cleared first so the
                            // previous exam's marks do not show while the new request runs.
                            if (!isFirstTime) {
                                reportArray = new JSONArray();
                                customAdapter.notifyDataSetChanged();
                                getExamData(context, examArray.getJSONObject(position).getString("id"));
                                AdsClass.saveAdCount(ReportCardActivity.this);
                            }
                            // Set on every call, so only the very first selection event is
                            // ignored.
                            isFirstTime=false;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
            }
        } else {
            // Any code other than 1 empties the list. For example, code 2 leaves a blank list with
            // no alert, while code 0 also gets the alert from getExamData.
            reportArray = new JSONArray();
            customAdapter.notifyDataSetChanged();
        }
        // The caller compares this code against 0 to decide whether to show the server's
        // "message".
        return code;

    }

    /**
     * Loads the report rows from "AppReport" with the inline progress bar instead of a dialog.
     * Here a code of 0 shows the message and closes the screen on dismissal, and any other code
     * replaces reportArray with "data". Network errors go to Config.showJsonError.
     */
    private void getReportCardData(final Context context) {
        progressBar.setVisibility(View.VISIBLE);
        String url = Config.GetUrl() + "AppReport";
        Map<String, String> params = CreateRequestClass.CreateRequest("110", Config.studentId);
        final AlertBoxUtil alertBoxUtil=new AlertBoxUtil();
        JSONObject jsonObject = new JSONObject(params);

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url,jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The progress bar is hidden before parsing, so it disappears even when
                        // the reply cannot be parsed.
                        progressBar.setVisibility(View.GONE);
                        try {
                            //shows json response parse according to Json format
                            if (response.getInt("code") == 0) {
                                {
                                    if (!isFinishing() && !isDestroyed()) {
                                        alertBoxUtil.confirmationAlert(context, "", response.getString("message"), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                ReportCardActivity.this.onBackPressed();
                                                alertBoxUtil.release();
                                            }
                                        });
                                    }
                                }
                            } else {
                                // Any non-zero code is treated as success here, unlike parseJson,
                                // which needs exactly 1.
                                reportArray = response.getJSONArray("data");
                                customAdapter.notifyDataSetChanged();

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // if JSON response fails
                            if (!isFinishing() && !isDestroyed()) {
                                alertBoxUtil.confirmationAlert(context, "", getResources().getString(R.string.server_error), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        ReportCardActivity.this.onBackPressed();
                                        alertBoxUtil.release();
                                    }
                                });
                            }

                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //handles volley error
                if (!isFinishing() && !isDestroyed()) {
                    progressBar.setVisibility(View.GONE);
                    // Network failures are handed to Config.showJsonError together with the
                    // context.
                    Config.showJsonError(context,error,true);
                }


            }
        });
        // Adding request to request queue
        jsonObjReq.setTag(TAG);
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(jsonObjReq);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    public void reportCardDownload() {
    }

    /**
     * Adapts reportArray to list rows. It reads the outer field on each call, so replacing the
     * array and then calling notifyDataSetChanged is enough to change what is shown.
     */
    private class EfficientAdapter extends BaseAdapter {
        private LayoutInflater mInflater;


        public EfficientAdapter(Context context) {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = LayoutInflater.from(context);
        }

        /**
         * The number of items in the list is determined by the number of rows
         * in the report array.
         *
         * @see android.widget.ListAdapter#getCount()
         */
        public int getCount() {
            // An empty or freshly cleared array gives zero rows.
            return reportArray.length();
        }

        /**
         * Since the data comes from an array, just returning the index is
         * sufficent to get at the data. If we were using a more complex data
         * structure, we would return whatever object represents one row in the
         * list.
         *
         * @see android.widget.ListAdapter#getItem(int)
         */
        public Object getItem(int position) {
            // The row index itself is returned, and the row's JSON is looked up again in getView.
            return position;
        }

        /**
         * Use the array index as a unique id.
         *
         * @see android.widget.ListAdapter#getItemId(int)
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * Make a view to hold each row.
         *
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         * android.view.ViewGroup)
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // A recycled view without a ViewHolder tag is inflated again instead of cast, so
            // foreign views are never reused.
            if ((convertView == null)||(convertView.getTag()==null)) {
                convertView = mInflater.inflate(R.layout.row_report_card, null);
                holder =new ViewHolder();
                holder.textview_subject = convertView.findViewById(R.id.textView_subject);
                holder.textview_date = convertView.findViewById(R.id.textView_date);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            //shows data form Json in list view
            try {
                // Each row reads the object at position. If a key is missing or the array has
                // shrunk, the exception is swallowed and the recycled row keeps its previous text.
                holder.textview_subject.setText(reportArray.getJSONObject(position).getString("marks"));
                holder.textview_date.setText(reportArray.getJSONObject(position).getString("subject"));

            } catch (Exception e) {
            }
            return convertView;
        }
    }

    /**
     * Caches the row's views so findViewById runs only when a row is first inflated.
     */
    static class ViewHolder {
        TextView textview_subject, textview_date;
        ImageButton  imageButton_download_assignment;

    }
}
