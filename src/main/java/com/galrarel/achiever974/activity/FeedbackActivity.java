/*
 * Collects a feedback message and a type from a spinner and posts them to the server's AppFeedback
 * endpoint. onCreate restores stored settings when needed, sets up the toolbar, and wires the
 * submit button to submitFeedback. An empty message only shows an alert. Otherwise a progress
 * dialog covers the Volley request, and the server's code decides whether the screen stays open
 * (code 0) or closes after the user confirms the message.
 */
package com.galrarel.achiever974.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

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
import com.galrarel.achiever974.util.ProgressDialogClass;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class has the form that is filled to send feedback to the school.
 */
public class FeedbackActivity extends AppCompatActivity {
    /**
     * Used as the tag on the feedback request, so requests from this screen can be cancelled as a
     * group.
     */
    private static final String TAG = "FeedbackActivity";
    Button btn_submit;
    EditText input_feedback;
    Toolbar _mToolbar;
    Spinner spinner_type;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        /** Binding the views. */
        _mToolbar = findViewById(R.id.toolbar);
        spinner_type = findViewById(R.id.spinner_type);
        input_feedback = findViewById(R.id.input_feedback);
        btn_submit = findViewById(R.id.btn_submit);

        /** Loads the stored information when the mode isn't set yet */
        if (Config.mode == "") {
            // Restores the shared Config values before the toolbar title and the request use them.
            Config.setInformation(getApplicationContext());
        }

        /** Sets the toolbar of the current activity and title for that toolbar. */
        setSupportActionBar(_mToolbar);
        getSupportActionBar().setTitle(Config.titleText(getApplicationContext(), "CONTACT@SCHOOL"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        /** This provides the back button in the toolbar with a drawable. */
        Drawable drawable = getResources().getDrawable(R.drawable.icon_back);
        // Replaces the default up arrow with the app's own back icon.
        getSupportActionBar().setHomeAsUpIndicator(drawable);

        //Get information and submit the feedback when the submit button is clicked
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /** Crashlytics events functionality */
                Answers.getInstance().logCustom(new CustomEvent("Feedback"));

                // The text is sent as typed, without trimming, so a message of only spaces passes
                // the empty check.
                submitFeedback(FeedbackActivity.this, input_feedback.getText().toString(), spinner_type.getSelectedItem().toString());
            }
        });
    }

    private void submitFeedback(final Context context, String feedback, String feedbackType) {
        /** This alertDialog box pops when no input is given by the user and when submit button is clicked. */
        if (feedback.isEmpty()) {
            // The alert is released when dismissed, and no request or progress dialog is started.
            final AlertBoxUtil alertBoxUtil = new AlertBoxUtil();
            alertBoxUtil.confirmationAlert(context, "Feedback field is empty.", "Please write feedback.", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertBoxUtil.release();
                }
            });
            return;
        }
        ProgressDialogClass.showProgressDialog(context, "Loading...");
        String feedbackUrl = Config.GetUrl() + "AppFeedback";
        // Starts from the shared request map with a fixed request code and the student id, then
        // adds fbtype and feedback.
        Map<String, String> params = CreateRequestClass.CreateRequest("120", Config.studentId);
        params.put("fbtype", feedbackType);
        params.put("feedback", feedback);
        final AlertBoxUtil alertBoxUtil = new AlertBoxUtil();
        JSONObject requestBody = new JSONObject(params);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, feedbackUrl, requestBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                ProgressDialogClass.dismissProgressDialog();
                try {
                    // Parsing json object response
                    int code = response.getInt("code");
                    // A response that arrives after the activity is finishing or destroyed shows
                    // no alert, since an alert needs a live window.
                    if (isFinishing() || isDestroyed()) return;

                    // If code = 0, Failed
                    // Any other code, Success
                    if (code == 0) {

                        // Code 0 shows the server's message and keeps the form open so the user
                        // can retry.
                        alertBoxUtil.confirmationAlert(context, "", response.getString("message"), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertBoxUtil.release();
                            }
                        });
                    } else {
                        alertBoxUtil.confirmationAlert(context, "", response.getString("message"), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // On success, confirming the message closes the screen.
                                onBackPressed();
                                alertBoxUtil.release();
                            }
                        });
                    }
                } catch (JSONException e) {
                    // A response missing code or message shows the generic server error text.
                    e.printStackTrace();
                    if (isFinishing() || isDestroyed()) return;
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
                // The error is reported through Config.showJsonError only while the activity is
                // alive.
                if (isFinishing() || isDestroyed()) return;
                ProgressDialogClass.dismissProgressDialog();
                Config.showJsonError(context, error, false);
            }
        });
        // Adding request to request queue
        jsonObjReq.setTag(TAG);
        // Each attempt times out after 20 seconds, with Volley's default retry count and backoff
        // multiplier.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(jsonObjReq);

    }

    // Handles the toolbar's back button
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's back icon acts as the system back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
