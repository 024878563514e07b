package com.galrarel.achiever974.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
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
import com.galrarel.achiever974.util.AlertBoxUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment listing notifications
 */
public class NotificationFragment extends Fragment {
    private static final String TAG = "DailyWorkActivity";
    EfficientAdapter customAdapter;
    ListView _listView_assignment;
    ProgressBar progressBar;
    JSONArray notificationArray = new JSONArray();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_daily_work, container, false);

        _listView_assignment = (ListView) rootView.findViewById(R.id.listView_assignment);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        // Config is loaded only while mode is still unset, because the request below reads
        // Config.GetUrl() and Config.studentId.
        if (Config.mode == "")
            Config.setInformation(getActivity().getApplicationContext());

        customAdapter = new EfficientAdapter(getActivity());
        _listView_assignment.setAdapter(customAdapter);

        // notificationArray is a fragment field, so it outlives the view; a recreated view reuses
        // loaded rows without a new request. An empty server result triggers a fresh request each
        // time the view is built.
        if (notificationArray.length() == 0)
            getNotificationData(getActivity());
        else
            progressBar.setVisibility(View.GONE);

        return rootView;
    }


    //Get notification data from server
    private void getNotificationData(Context context) {

        progressBar.setVisibility(View.VISIBLE);
        String url = Config.GetUrl() + "AppAlert";
        Map<String, String> params = CreateRequestClass.CreateRequest("32", Config.studentId);

        final AlertBoxUtil alertBoxUtil = new AlertBoxUtil();

        JSONObject jsonObj = new JSONObject(params);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, jsonObj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressBar.setVisibility(View.GONE);

                        try {
                            // A code of 0 means the server refused the request; its message is
                            // shown and the list keeps whatever it held before.
                            if (response.getInt("code") == 0) {

                                // The response can arrive after the fragment has detached, so the
                                // dialog is shown only while an activity is attached.
                                if (getActivity() != null) {
                                    alertBoxUtil.confirmationAlert(context, "", response.getString("message"), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            alertBoxUtil.release();
                                        }
                                    });
                                }

                            } else {

                                // The field is replaced, not filled; this works because the
                                // adapter reads notificationArray on every call. A missing "data"
                                // key lands in the catch below as a server error.
                                notificationArray = response.getJSONArray("data");
                                customAdapter.notifyDataSetChanged();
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

                // The progress bar is hidden only while attached; a detached fragment is left
                // untouched.
                if (getActivity() != null) {
                    progressBar.setVisibility(View.GONE);
                    Config.showJsonError(context, error, true);

                }
            }
        });
        // Both fragments use the same tag, so cancelling requests by this tag affects both.
        jsonObjReq.setTag(TAG);
        // Each attempt waits up to 20000 ms, with Volley's default retry count and backoff.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The application context is passed so the shared queue does not hold on to the activity.
        VolleySingleton.getInstance(getActivity().getApplicationContext()).addToRequestQueue(jsonObjReq);
    }


    static class ViewHolder {
        TextView textview_subject;
        TextView textview_date;
        ImageButton imageButton_download_assignment;
        ImageButton imageButton_upload_assignment;
    }


    //adapter for listing all content in the listview
    private class EfficientAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public EfficientAdapter(Context context) {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = LayoutInflater.from(context);

        }

        /**
         * The number of items in the list is the number of notifications
         */
        public int getCount() {
            return notificationArray.length();
        }

        /**
         * Returns the position, not the JSON object; callers must read notificationArray themselves.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }


        //display notification details in each list item
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            ViewHolder holder;

            // Rows without a holder tag are inflated fresh, so a recycled row with a null tag is
            // never cast.
            if (convertView == null || convertView.getTag() == null) {
                convertView = mInflater.inflate(R.layout.row_assignment, null);

                // Creates a ViewHolder and store references to the children views
                holder = new ViewHolder();
                holder.textview_subject = (TextView) convertView.findViewById(R.id.textView_subject);
                holder.textview_date = (TextView) convertView.findViewById(R.id.textView_date);
                holder.imageButton_download_assignment = (ImageButton) convertView.findViewById(R.id.imageButton_download_assignment);
                // Both buttons are hidden once, when the row is created. They are never made
                // visible, so recycled rows keep them hidden.
                holder.imageButton_download_assignment.setVisibility(View.GONE);
                holder.imageButton_upload_assignment = (ImageButton) convertView.findViewById(R.id.imageButton_upload_assignment);
                holder.imageButton_upload_assignment.setVisibility(View.GONE);
                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextViews.
                holder = (ViewHolder) convertView.getTag();
            }

            try {


                // The "date" value goes into textview_subject and "heading" into textview_date. If
                // either key is missing, the exception is swallowed and a recycled row keeps its
                // previous text.
                holder.textview_subject.setText(notificationArray.getJSONObject(position).getString("date"));
                holder.textview_date.setText(notificationArray.getJSONObject(position).getString("heading"));

            } catch (Exception e) {
            }


            return convertView;
        }
    }

}
