/*
 * Shows either the student's attendance or the school's holidays, chosen by the "pos" argument: 0
 * selects the attendance list and any other value the holiday list. Both paths share
 * attendanceArray and getAttendanceData. getAttendanceData posts to AppAttendance or AppHolidays
 * with request code "60" or "70" plus the school id. Each adapter receives the array at
 * construction, so the response handler sets the adapter's own array field as well as the
 * fragment's before notifying.
 */
package com.galrarel.achiever974.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.galrarel.achiever974.R;
import com.galrarel.achiever974.Volley.VolleySingleton;
import com.galrarel.achiever974.activity.AttendanceAdapter;
import com.galrarel.achiever974.activity.Config;
import com.galrarel.achiever974.activity.CreateRequestClass;
import com.galrarel.achiever974.activity.HolidaysCustomList;
import com.galrarel.achiever974.util.AlertBoxUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendanceHolidaysFragment extends Fragment {

    private static final String TAG = "AttendanceHolidaysFragment";
    ListView _listView_assignment;
    JSONArray attendanceArray = new JSONArray();
    AttendanceAdapter attendanceAdapter;
    HolidaysCustomList customAdapter;
    ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_attendance_holidays, container, false);
        Bundle bundle = this.getArguments();
        // getArguments must be non-null; a bundle without "pos" yields 0 and so the attendance
        // list.
        int pos = bundle.getInt("pos");
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        // The two branches bind different ListViews from the same layout, but both are kept in
        // _listView_assignment.
        if (pos == 0) {
            _listView_assignment = (ListView) rootView.findViewById(R.id.listView_assignment);

            attendanceAdapter = new AttendanceAdapter(getActivity(), attendanceArray);

            _listView_assignment.setAdapter(attendanceAdapter);

            loadAttendance();

        } else {
            _listView_assignment = (ListView) rootView.findViewById(R.id.listView_holiday);

            customAdapter = new HolidaysCustomList(getActivity(), attendanceArray);

            _listView_assignment.setAdapter(customAdapter);

            loadHolidays();
        }
        _listView_assignment.setSelection(0);


        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Fetches only while the array is empty, so a recreated view on the same fragment reuses
     * earlier data.
     */
    public void loadAttendance() {

        if (attendanceArray.length() == 0)
            getAttendanceData(getActivity(), true, "60");
    }

    public void loadHolidays() {
        if (attendanceArray.length() == 0)
            getAttendanceData(getActivity(), false, "70");
    }

    /**
     * isAttendance picks both the endpoint and which adapter receives the data; rc is passed
     * through as the request code.
     */
    private void getAttendanceData(final Context context, final boolean isAttendance, String rc) {
        progressBar.setVisibility(View.VISIBLE);
        String url = Config.GetUrl();
        if (isAttendance)
            url += "AppAttendance";
        else
            url += "AppHolidays";

        Map<String, String> params = CreateRequestClass.CreateRequest(rc, Config.studentId);
        // The school id is added to the map from CreateRequest, so that map must accept new
        // entries.
        params.put("schoolid", Config.schoolId);
        final AlertBoxUtil alertBoxUtil = new AlertBoxUtil();

        JSONObject jsonObject = new JSONObject(params);

        JsonObjectRequest reqPost = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        progressBar.setVisibility(View.GONE);
                        try {
                            int code = response.getInt("code");

                            if (code == 0) {
                                if (getActivity() != null)
                                    alertBoxUtil.confirmationAlert(context, "", response.getString("message"),
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    alertBoxUtil.release();
                                                }
                                            });
                            } else {
                                if (isAttendance) {
                                    // The adapter was built with the earlier, empty array, so its
                                    // field must point at the new array too, or the list would not
                                    // change.
                                    attendanceArray = response.getJSONArray("data");
                                    attendanceAdapter.attendanceArray = attendanceArray;
                                    attendanceAdapter.notifyDataSetChanged();
                                } else {
                                    attendanceArray = response.getJSONArray("data");
                                    customAdapter.holidayArray = attendanceArray;
                                    customAdapter.notifyDataSetChanged();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            if (getActivity() != null)
                                alertBoxUtil.confirmationAlert(context, "", getResources().getString(R.string.server_error),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                alertBoxUtil.release();
                                            }
                                        });
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() != null) {
                    progressBar.setVisibility(View.GONE);
                    // Same handling as the assignment list, except that showJsonError gets false
                    // as its third argument.
                    Config.showJsonError(context, error, false);
                }

            }
        });

        reqPost.setTag(TAG);
        // Each attempt waits 20000 ms, with Volley's default retry count and backoff.
        reqPost.setRetryPolicy(new DefaultRetryPolicy(
                20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // getActivity must be non-null here, since the queue is obtained with its application
        // context.
        VolleySingleton.getInstance(getActivity().getApplicationContext()).addToRequestQueue(reqPost);
    }
}
