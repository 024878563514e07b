/*
 * Fetches every day's timetable with one POST and shows one day's periods at a time in a ListView
 * whose header holds the day name and prev/next buttons. The response listener stores all days in
 * allDayTimetableArray and calls getTimeTable with a start index. The buttons call it with -1 or
 * +1. getTimeTable moves currentPos, replaces timetableArray with that day's "period" array and
 * notifies the adapter, which reads timetableArray on every call. getTimeTable relies on
 * customAdapter and textView_date being set in onCreateView, and it shows nothing until
 * allDayTimetableArray is loaded.
 */
package com.galrarel.achiever974.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.galrarel.achiever974.R;
import com.galrarel.achiever974.Volley.VolleySingleton;
import com.galrarel.achiever974.activity.Config;
import com.galrarel.achiever974.activity.CreateRequestClass;
import com.galrarel.achiever974.ads.AdsClass;
import com.galrarel.achiever974.util.AlertBoxUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment showing the timetable day by day
 */
public class TimeTableFragment extends Fragment {
    private static final String TAG = "DailyWorkActivity";
    EfficientAdapter customAdapter;
    ListView _listView_assignment;
    ProgressBar progressBar;
    TextView textView_no_work;
    /**
     * Periods of the day on screen; it starts empty, so the adapter reports zero rows until a day
     * is loaded.
     */
    JSONArray timetableArray = new JSONArray();
    /**
     * Every day from the "Timetable" response key, indexed the same way as currentPos.
     */
    JSONArray allDayTimetableArray = new JSONArray();
    /**
     * Index into allDayTimetableArray of the day on screen; it starts at 0.
     */
    int currentPos;
    TextView textView_date;
    LinearLayout lay_empty_work;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_timetable, container, false);

        lay_empty_work = (LinearLayout) rootView.findViewById(R.id.lay_empty_work);
        _listView_assignment = (ListView) rootView.findViewById(R.id.listView_assignment);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        textView_no_work = (TextView) rootView.findViewById(R.id.textView_no_work);

        // The header is inflated against the list with attachToRoot false, so it gets list layout
        // params without being added twice. addHeaderView passes isSelectable false, so tapping it
        // selects nothing.
        ViewGroup header = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.header_daily_work, _listView_assignment, false);
        textView_date = (TextView) header.findViewById(R.id.textView_date);
        _listView_assignment.addHeaderView(header, null, false);

        Button button_prev = (Button) header.findViewById(R.id.button_prev);
        Button button_next = (Button) header.findViewById(R.id.button_next);

        button_prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With zero or one day loaded, or on the first day, this stops the click, so
                // currentPos never goes below 0 through this button.
                if (currentPos > 0) {

                    getTimeTable(-1);

                    // Only a click that passes the guard reaches saveAdCount, so pressing at the
                    // first day is not counted.
                    AdsClass.saveAdCount(getActivity());

                }


            }
        });

        button_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With no days loaded, length() - 1 is -1 and nothing happens. With 5 days, next
                // works while currentPos is 0 to 3.
                if (currentPos < allDayTimetableArray.length() - 1) {

                    getTimeTable(1);

                    AdsClass.saveAdCount(getActivity());
                }

            }
        });


        customAdapter = new EfficientAdapter(getActivity());
        _listView_assignment.setAdapter(customAdapter);
        getTimetableData(getActivity());

        return rootView;
    }


    /**
     * Moves relative to currentPos. Any JSONException from a missing day, "Day" or "period" is
     * caught and ignored, and the header and rows then keep what they showed before.
     */
    public void getTimeTable(int changeno) {
        try {

            currentPos += changeno;
            JSONObject obj = allDayTimetableArray.getJSONObject(currentPos);

            textView_date.setText(obj.getString("Day"));

            // Replacing the field is enough, because getCount and getView read timetableArray on
            // every call.
            timetableArray = obj.getJSONArray("period");


            customAdapter.notifyDataSetChanged();

        } catch (Exception e) {
        }

    }

    //Get timetable data from server
    private void getTimetableData(Context context) {

        progressBar.setVisibility(View.VISIBLE);
        // The header is part of the list, so the buttons are hidden too until the success branch
        // shows the list.
        _listView_assignment.setVisibility(View.GONE);

        String url = Config.GetUrl() + "AppTimetable";
        Map<String, String> params = CreateRequestClass.CreateRequest("180", Config.studentId);
        params.put("schoolid", Config.schoolId);

        final AlertBoxUtil alertBoxUtil = new AlertBoxUtil();

        JSONObject jsonObj = new JSONObject(params);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, jsonObj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressBar.setVisibility(View.GONE);

                        try {
                            // A code of 0 carries a server message that is shown in a dialog, and
                            // the list stays hidden. The getActivity check skips the dialog once
                            // the fragment is detached.
                            if (response.getInt("code") == 0) {

                                if (getActivity() != null) {
                                    alertBoxUtil.confirmationAlert(context, "", response.getString("message"), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            alertBoxUtil.release();
                                        }
                                    });

                                }
                            } else {

                                // The list is made visible before parsing, so a missing
                                // "Timetable" or "message" key still leaves it shown while the
                                // catch below opens the server error dialog.
                                _listView_assignment.setVisibility(View.VISIBLE);
                                allDayTimetableArray = response.getJSONArray("Timetable");
                                // "message" holds the index of the day to show first
                                int pos = response.getInt("message");

                                // Negative indexes fall back to the first day; for example, -1
                                // becomes 0.
                                if (pos < 0)
                                    pos = 0;

                                // getTimeTable adds to currentPos, which is set back to 0 for this
                                // load, so pos acts as an absolute index. For example, a "message"
                                // of 3 shows day index 3.
                                currentPos = 0;
                                getTimeTable(pos);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            if (getActivity() != null) {

                                alertBoxUtil.confirmationAlert(context, "", getResources().getString(R.string.server_error), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        alertBoxUtil.release();
                                    }
                                });
                            }
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The progress bar is hidden and the error shown only while the fragment is
                // attached.
                if (getActivity() != null) {
                    progressBar.setVisibility(View.GONE);
                    Config.showJsonError(context, error, true);
                }
            }
        });
        jsonObjReq.setTag(TAG);
        // Each attempt waits up to 20000 ms, with Volley's default retry count and backoff
        // multiplier.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleySingleton.getInstance(getActivity().getApplicationContext()).addToRequestQueue(jsonObjReq);
    }


    static class ViewHolder {
        TextView textview_subject;
        TextView textview_date;
        TextView textView_footer;
    }


    //adapter for listing all content in the listview
    private class EfficientAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public EfficientAdapter(Context context) {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = LayoutInflater.from(context);

        }

        /**
         * The number of items in the list is the number of periods of the current day
         */
        public int getCount() {
            // Counts only the current day's periods; the header row is added by the ListView and
            // is not counted here.
            return timetableArray.length();
        }

        /**
         * Returns the position, not the period object; callers must read timetableArray
         * themselves.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }


        //display period details in each list item
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            ViewHolder holder;

            // Rows without a tag are inflated again, so any view that lacks a ViewHolder is never
            // cast from getTag().
            if (convertView == null || convertView.getTag() == null) {
                convertView = mInflater.inflate(R.layout.row_timetable, null);

                // Creates a ViewHolder and store references to the children views
                holder = new ViewHolder();
                holder.textview_subject = (TextView) convertView.findViewById(R.id.textView_subject);
                holder.textview_date = (TextView) convertView.findViewById(R.id.textView_date);
                holder.textView_footer = (TextView) convertView.findViewById(R.id.textView_footer);
                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextViews.
                holder = (ViewHolder) convertView.getTag();
            }

            try {


                // The subject, "heading" and "footer" values are set in order. If a key is
                // missing, the catch leaves the later fields with text from the recycled row; for
                // example, a missing "heading" updates only the subject.
                holder.textview_subject.setText(timetableArray.getJSONObject(position).getString("subject"));
                holder.textview_date.setText(timetableArray.getJSONObject(position).getString("heading"));
                holder.textView_footer.setText(timetableArray.getJSONObject(position).getString("footer"));

            } catch (Exception e) {
            }


            return convertView;
        }
    }

}
