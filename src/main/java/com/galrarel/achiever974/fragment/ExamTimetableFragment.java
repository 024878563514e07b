/*
 * Shows the current student's exam timetable: a spinner of exams above a list of rows, both
 * fetched by POST from the AppTimetableExam endpoint. onCreateView sends examId "0", and the first
 * successful reply fills timetableArray and also builds the spinner from its "exam" array,
 * preselecting the entry whose id equals "selectedid". Each later spinner pick clears the list and
 * calls getExamData again with the chosen id. Those replies only replace timetableArray, because
 * the spinner is built only while examArray is empty. EfficientAdapter reads timetableArray on
 * every getCount and getView call, so each replacement must be followed by notifyDataSetChanged.
 */
package com.galrarel.achiever974.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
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

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExamTimetableFragment extends Fragment {
    private static final String TAG = "ExamTimetableFragment";

    ListView _listView_assignment;
    Spinner _examSpinner;
    /**
     * Exam entries from the server, each with "exam" (the shown name) and "id" (sent back as
     * examId). An empty array is what tells parseJson to build the spinner, so it is reset
     * whenever a new spinner is inflated.
     */
    JSONArray examArray = new JSONArray();

    /**
     * Rows for the list, replaced whole by each reply; the adapter keeps no copy of its own.
     */
    JSONArray timetableArray = new JSONArray();

    EfficientAdapter customAdapter;

    ProgressBar progressBar;

    /**
     * Guards the spinner listener. It is reset in onCreateView so that the callback raised by a
     * new spinner's initial selection does not fetch the same exam again.
     */
    boolean isFirstTime = true;

    public ExamTimetableFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View myInflatedView = inflater.inflate(R.layout.activity_exam_timetable, container, false);

        _listView_assignment = myInflatedView.findViewById(R.id.listView_assignment);

        progressBar = myInflatedView.findViewById(R.id.progressBar);

        _examSpinner = myInflatedView.findViewById(R.id.spinner_exam);

        customAdapter = new EfficientAdapter(getActivity());
        _listView_assignment.setAdapter(customAdapter);

        _examSpinner.setVisibility(View.VISIBLE);
        // A new view has a new spinner, which the first response fills again.
        examArray = new JSONArray();
        isFirstTime = true;
        // No exam is known yet, so "0" is sent; which exam the reply covers is read back from its
        // "selectedid".
        getExamData(getActivity(), "0");

        return myInflatedView;
    }

    /**
     * Posts the student id, request id "181" and examId as a JSON body and hands the reply to
     * parseJson. progressBar is shown here and hidden again in the callbacks.
     */
    private void getExamData(final Context context, String examId) {
        progressBar.setVisibility(View.VISIBLE);
        String url = Config.GetUrl() + "AppTimetableExam";

        String requestId = "181";

        Map<String, String> params = CreateRequestClass.CreateRequest(requestId, Config.studentId);

        params.put("examId", examId);

        final AlertBoxUtil alertBoxUtil = new AlertBoxUtil();
        JSONObject obj = new JSONObject(params);

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                url, obj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        progressBar.setVisibility(View.GONE);

                        try {

                            // parseJson returns the server "code". Only 0 brings up the server's
                            // "message"; any other code besides 1 just empties the list.
                            int code = parseJson(response, context);
                            if (code == 0) {
                                if (getActivity() != null)
                                    alertBoxUtil.confirmationAlert(context, "", response.getString("message"), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            alertBoxUtil.release();
                                        }
                                    });
                            }

                        } catch (JSONException e) {

                            // Reached when "code" or "message" is missing or has the wrong type.
                            // JSON errors inside parseJson's code-1 branch are caught there and
                            // never arrive here.
                            if (getActivity() != null)
                                alertBoxUtil.confirmationAlert(context, "", getResources().getString(R.string.server_error), new View.OnClickListener() {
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

                // Network failures, timeouts and HTTP errors land here; the getActivity check
                // skips the dialog once the fragment is detached.
                if (getActivity() != null) {
                    progressBar.setVisibility(View.GONE);
                    alertBoxUtil.confirmationAlert(context, getResources().getString(R.string.no_network_title), getResources().getString(R.string.no_network_msg), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            alertBoxUtil.release();
                        }
                    });

                }
            }
        });

        // Adding request to request queue
        jsonObjReq.setTag(TAG);
        // Each attempt times out after 20000 ms, with Volley's default retry count and backoff.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // getActivity() is dereferenced, so this must only run while the fragment is attached.
        VolleySingleton.getInstance(getActivity().getApplicationContext()).addToRequestQueue(jsonObjReq);
    }

    /**
     * Applies a reply to the UI and returns its "code". With code 1 it swaps in "data" and, on the
     * first such reply only, builds the spinner. Example: an exam array with ids "4" and "7" and a
     * selectedid of "7" gives position 1; if no id matches, position stays 0.
     */
    private int parseJson(JSONObject response, Context context) throws JSONException {
        int code = response.getInt("code");
        if (code == 1) {
            try {
                String selectedId = response.getString("selectedid");
                timetableArray = response.getJSONArray("data");

                // The redraw must follow the swap, since getCount reads timetableArray directly.
                customAdapter.notifyDataSetChanged();


                // The spinner is built once per view; later replies bring a new timetable but
                // leave the exam list as it is.
                if (examArray.length() == 0) {
                    examArray = response.getJSONArray("exam");
                    ArrayList<String> examList = new ArrayList<>();
                    int position = 0;
                    for (int icount = 0; icount < examArray.length(); icount++) {

                        String examName = examArray.getJSONObject(icount).getString("exam");
                        String id = examArray.getJSONObject(icount).getString("id");

                        examList.add(examName);

                        // This is a string comparison; if several ids match, the last one wins.
                        if (selectedId.equals(id)) {
                            position = icount;
                        }
                    }

                    ArrayAdapter adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, examList);

                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    _examSpinner.setAdapter(adapter);
                    _examSpinner.setSelection(position);
                    _examSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                            try {
                                // The first callback comes from the initial selection and is skipped
                                if (!isFirstTime) {

                                    // The old rows are cleared at once so they are not shown under
                                    // the new exam while its request runs.
                                    timetableArray = new JSONArray();
                                    customAdapter.notifyDataSetChanged();

                                    AdsClass.saveAdCount(getActivity());

                                    // position indexes examArray directly because examList was
                                    // built from it in the same order.
                                    getExamData(context, examArray.getJSONObject(position).getString("id"));

                                }
                                isFirstTime = false;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });

                }
            } catch (Exception ex) {

            }
        } else {
            // Any code other than 1, including 0, leaves an empty list.
            timetableArray = new JSONArray();
            customAdapter.notifyDataSetChanged();
        }

        return code;
    }

    /**
     * Holds the row's cached views and is stored as the row's tag, so recycled rows skip
     * findViewById.
     */
    static class ViewHolder {
        TextView textview_lefthead;
        TextView textview_leftfooter;
        TextView textview_righthead;
        TextView textview_rightfooter;
    }


    /**
     * Binds each timetableArray object to one row. Its four text fields are hidden when empty so
     * blank labels take no space.
     */
    private class EfficientAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public EfficientAdapter(Context context) {

            mInflater = LayoutInflater.from(context);

        }

        public int getCount() {
            return timetableArray.length();
        }

        @Override
        public Object getItem(int position) {
            // Returns the index, not the JSON object; the row data is read from timetableArray
            // directly.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A recycled row is reused only if it carries a holder tag; otherwise a fresh row is
            // inflated.
            if (convertView != null && convertView.getTag() != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = mInflater.inflate(R.layout.row_exam_timetable, null);

                holder = new ViewHolder();
                holder.textview_lefthead = convertView.findViewById(R.id.textView_lefthead);
                holder.textview_leftfooter = convertView.findViewById(R.id.textView_leftfooter);
                holder.textview_righthead = convertView.findViewById(R.id.textView_righthead);
                holder.textview_rightfooter = convertView.findViewById(R.id.textView_rightfooter);
                convertView.setTag(holder);
            }

            try {
                // All four keys are read before any text is set, so if one key is missing the
                // exception skips every update for that row. A recycled row then keeps its
                // previous text and visibility.
                String lhead = timetableArray.getJSONObject(position).getString("lefthead");
                String lfoot = timetableArray.getJSONObject(position).getString("leftfooter");
                String rhead = timetableArray.getJSONObject(position).getString("righthead");
                String rfoot = timetableArray.getJSONObject(position).getString("rightfooter");

                holder.textview_lefthead.setText(lhead);
                holder.textview_leftfooter.setText(lfoot);
                holder.textview_righthead.setText(rhead);
                holder.textview_rightfooter.setText(rfoot);

                // Visibility is set in both directions because rows are recycled: a row hidden for
                // one item must be shown again when the next item has text.
                if (lhead.length() == 0) {
                    holder.textview_lefthead.setVisibility(View.GONE);
                } else {
                    holder.textview_lefthead.setVisibility(View.VISIBLE);
                }

                if (lfoot.length() == 0) {
                    holder.textview_leftfooter.setVisibility(View.GONE);
                } else {
                    holder.textview_leftfooter.setVisibility(View.VISIBLE);
                }

                if (rhead.length() == 0) {
                    holder.textview_righthead.setVisibility(View.GONE);
                } else {
                    holder.textview_righthead.setVisibility(View.VISIBLE);
                }

                if (rfoot.length() == 0) {
                    holder.textview_rightfooter.setVisibility(View.GONE);
                } else {
                    holder.textview_rightfooter.setVisibility(View.VISIBLE);
                }

            } catch (Exception ex) {

            }


            return convertView;
        }


    }
}
