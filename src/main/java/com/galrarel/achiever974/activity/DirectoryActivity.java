/*
 * Loads the school directory from the server into a searchable list and lets the user add a listed
 * number to the device contacts. onCreate installs an EfficientAdapter over an empty array and
 * then starts the POST request. A successful response puts the returned data array into both of
 * the adapter's lists and refreshes it. The adapter keeps arraylist as the full set and
 * directorylist as the rows now shown, and each change in the SearchView text rebuilds
 * directorylist from arraylist. All row buttons share one listener that looks up the tapped row in
 * directorylist, so it acts on the filtered rows the user sees.
 */
package com.galrarel.achiever974.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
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
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectoryActivity extends AppCompatActivity {

    private static final String TAG = "TransportActivity";

    ProgressBar progressBar;
    ListView _listView_assignment;
    EfficientAdapter customAdapter;
    SearchView searchView;
    JSONArray directoryArray = new JSONArray();
    Toolbar _mToolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_directory);

        _mToolbar = (Toolbar) findViewById(R.id.toolbar);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        _listView_assignment = (ListView) findViewById(R.id.listView_assignment);
        searchView = (SearchView) findViewById(R.id.searchView);

        AdsClass.saveAdCount(this);

        // Fills Config from the application context while Config.mode is still the empty literal.
        // Config.GetUrl, studentId and schoolId are read later in this activity.
        if (Config.mode == "") {
            Config.setInformation(getApplicationContext());
        }

        //Set Toolbar as the action bar
        setSupportActionBar(_mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Drawable upArrow = getResources().getDrawable(R.drawable.icon_back);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setTitle(Config.titleText(getApplicationContext(),"DIRECTORY"));

        // The adapter starts on the empty directoryArray, so the list and the search box work
        // before any data arrives; filtering an empty list shows nothing.
        customAdapter = new EfficientAdapter(this, directoryArray);
        _listView_assignment.setAdapter(customAdapter);

        // Logs a custom Answers event named Directory each time the activity is created.
        Answers.getInstance().logCustom(new CustomEvent("Directory"));

        //  loading...
        getDirectoryData(this);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling, because
                // filtering already happens on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The text is lower-cased here with the default locale, and filter lower-cases it
                // again, which leaves it unchanged.
                String text = newText.toLowerCase(Locale.getDefault());

                customAdapter.filter(text);
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Sends one POST request for the whole directory, with request code 100 and the school id. The
     * progress bar stays visible until a response arrives.
     */
    private void getDirectoryData(final Context context) {
        progressBar.setVisibility(View.VISIBLE);
        String url = Config.GetUrl() + "AppDirectory";
        Map<String, String> params = CreateRequestClass.CreateRequest("100", Config.studentId);
        params.put("schoolid", Config.schoolId);

        final AlertBoxUtil alertBoxUtil = new AlertBoxUtil();

        JSONObject requestBody = new JSONObject(params);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, requestBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressBar.setVisibility(View.GONE);

                try {
                    int code = response.getInt("code");
                    // A code of 0 marks a failure that carries a message, and any other code is
                    // treated as success. The alert appears only while the activity is alive; its
                    // button leaves the screen and releases the helper.
                    if (code == 0) {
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
                        directoryArray = response.getJSONArray("data");

                        // Both lists point to the same new array, which resets any filter. A query
                        // typed before the data arrived is not applied again until the search text
                        // changes.
                        customAdapter.arraylist = directoryArray;
                        customAdapter.directorylist = directoryArray;
                        customAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A missing code, message or data field ends up here and shows the generic
                    // server error alert.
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
                // Unlike onResponse, this listener hides the progress bar only while the activity
                // is alive.
                if (!isFinishing() && !isDestroyed()) {
                    progressBar.setVisibility(View.GONE);
                    Config.showJsonError(context, error, true);
                }
            }
        });
        request.setTag(TAG);
        // Each attempt times out after 20000 ms, and the retry count and backoff come from
        // Volley's defaults.
        request.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to volley request queue
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);
    }

    /**
     * Holds a row's views, stored as the row's tag, so recycled rows skip the findViewById
     * lookups.
     */
    static class ViewHolder {
        TextView textView_department_name;
        TextView textView_department_phone_number;
        TextView textView_email;

        Button button_add_to_contacts;

    }

    /**
     * Lists directory entries from directorylist. arraylist keeps the unfiltered source, and
     * filter rebuilds directorylist from it.
     */
    private class EfficientAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private JSONArray arraylist;
        private JSONArray directorylist = null;

        public EfficientAdapter(Context context, JSONArray mainarray) {
            mInflater = LayoutInflater.from(context);
            directorylist = mainarray;
            this.arraylist = new JSONArray();
            this.arraylist = mainarray;
        }

        public int getCount() {
            return directorylist.length();
        }

        /**
         * Returns the position itself, not the JSON entry. Callers that need the data must read
         * directorylist.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }


        /**
         * One listener serves every row's button. It finds the row at click time from the button's
         * parent view with getPositionForView, so recycled rows need no per-row state.
         */
        private View.OnClickListener mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                int row = _listView_assignment.getPositionForView((View) v.getParent());

                try {
                    // An entry with neither phone nor phone2 only shows a toast.
                    if (!directorylist.getJSONObject(row).has("phone") && !directorylist.getJSONObject(row).has("phone2")) {
                        Toast.makeText(DirectoryActivity.this, "Phone number is not available", Toast.LENGTH_LONG).show();
                    } else {
                        AdsClass.saveAdCount();

                        // phone is preferred and phone2 is the fallback. For an entry with only
                        // phone2 "555", primary becomes "555", and the secondary check below then
                        // skips it because it equals primary.
                        String primary = "";
                        if (directorylist.getJSONObject(row).has("phone"))
                            primary = directorylist.getJSONObject(row).getString("phone");
                        else
                            primary = directorylist.getJSONObject(row).getString("phone2");

                        // SHOW_OR_CREATE_CONTACT with a tel: URI lets the contacts app show an
                        // existing contact with that number or offer to create one. The name and
                        // email extras fill in the new contact.
                        Intent intent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, ContactsContract.Contacts.CONTENT_URI);
                        intent.setData(Uri.parse("tel:" + primary));
                        if (directorylist.getJSONObject(row).has("name"))
                            intent.putExtra(ContactsContract.Intents.Insert.NAME, directorylist.getJSONObject(row).getString("name"));
                        if (directorylist.getJSONObject(row).has("email"))
                            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, directorylist.getJSONObject(row).getString("email"));
                        // an extra field for the secondary phone number
                        if (directorylist.getJSONObject(row).has("phone2")) {
                            // For phone "111" and phone2 "222", the contact gets "222" as its
                            // secondary phone. If phone2 were also "111", no secondary phone would
                            // be added.
                            String phone2 = directorylist.getJSONObject(row).getString("phone2");
                            // if the secondary phone number is the same like the primary one, we will not take it
                            if (!primary.equals(phone2)) {
                                // we found a different secondary phone number
                                intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, directorylist.getJSONObject(row).getString("phone2"));
                            }
                        }

                        startActivity(intent);
                    }


                } catch (Exception e) {
                    // Any JSON or activity-start failure is only logged, and the tap has no other
                    // effect.
                    e.printStackTrace();
                }

            }
        };


        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled view without a ViewHolder tag is inflated again rather than cast.
            if (convertView == null || convertView.getTag() == null) {
                convertView = mInflater.inflate(R.layout.row_directory, null);
                holder = new ViewHolder();
                holder.textView_department_name = (TextView) convertView.findViewById(R.id.textView_department_name);
                holder.textView_department_phone_number = (TextView) convertView.findViewById(R.id.textView_department_phone_number);
                holder.textView_email = (TextView) convertView.findViewById(R.id.textView_email);

                holder.button_add_to_contacts = (Button) convertView.findViewById(R.id.button_add_number);
                // The shared listener is attached once per inflated row, and recycled rows keep
                // it.
                holder.button_add_to_contacts.setOnClickListener(mOnClickListener);


                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            // A missing "name" or "email" shows as empty text.
            try {
                holder.textView_department_name.setText(directorylist.getJSONObject(position).optString("name"));

                // Joins the two numbers with a comma. Phone "111" and phone2 "222" give "111,
                // 222"; only phone2 "222" gives "222"; neither gives empty text.
                String phone = "";
                if (directorylist.getJSONObject(position).has("phone")) {
                    phone = directorylist.getJSONObject(position).getString("phone");
                }

                if (directorylist.getJSONObject(position).has("phone2")) {
                    if (!phone.equals(""))
                        phone = phone + ", ";
                    phone = phone + directorylist.getJSONObject(position).getString("phone2");
                }

                holder.textView_department_phone_number.setText(phone);
                holder.textView_email.setText(directorylist.getJSONObject(position).optString("email"));

            } catch (Exception e) {
            }

            return convertView;
        }

        // Filters the list by name
        public void filter(String charText) {
            // Matches each entry's name against the query, ignoring case under the default locale.
            // The query "lib" matches "Library Office".
            try {
                charText = charText.toLowerCase(Locale.getDefault());
                directorylist = new JSONArray();
                if (charText.length() == 0) {
                    // An empty query shows the full source array again, sharing the same reference
                    // rather than a copy.
                    directorylist = arraylist;
                } else {
                    for (int i = 0; i < arraylist.length(); i++) {
                        JSONObject object = arraylist.getJSONObject(i);
                        // An entry without a "name" matches no query.
                        if (object.optString("name").toLowerCase(Locale.getDefault()).contains(charText)) {
                            directorylist.put(object);
                        }
                    }
                }
                // The list is refreshed even when no entry matched, so it then shows no rows.
                notifyDataSetChanged();
            } catch (Exception e) {

            }
        }
    }
}
