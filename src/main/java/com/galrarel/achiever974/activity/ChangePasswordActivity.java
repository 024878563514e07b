/*
 * Runs the change-password screen: onCreate binds the three password fields and the toolbar, and
 * the submit button passes their current text to changePassword. changePassword checks the input
 * locally, then POSTs the old and new password as JSON through the shared Volley queue while a
 * progress dialog is shown. The response and error callbacks dismiss that dialog and report the
 * outcome in an alert. Request fields come from the static Config values, so onCreate loads them
 * with setInformation when they have not been set yet.
 */
package com.galrarel.achiever974.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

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

public class ChangePasswordActivity extends AppCompatActivity {
    private static final String TAG = "ChangePasswordActivity";
    Button btn_submit;
    EditText input_current_password,input_new_password,input_confirm_password;
    Toolbar _mToolbar;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        _mToolbar = findViewById(R.id.toolbar);
        input_current_password = findViewById(R.id.input_current_password);
        input_new_password = findViewById(R.id.input_new_password);
        input_confirm_password = findViewById(R.id.input_confirm_password);
        btn_submit = findViewById(R.id.btn_submit);
        // Fills the shared device and student values that CreateRequestClass later copies into
        // every request; mode is set to "1" by setInformation, so this runs only while it still
        // holds its initial value.
        if (Config.mode == ""){
            Config.setInformation(getApplicationContext());
        }

        setSupportActionBar(_mToolbar);
        // titleText wraps the title in a span that applies the bundled condensed font.
        getSupportActionBar().setTitle(Config.titleText(getApplicationContext(),"CHANGE PASSWORD"));
        Answers.getInstance().logCustom(new CustomEvent("Change Password"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Drawable icon_drawable = getResources().getDrawable(R.drawable.icon_back);
        // Home-as-up plus onOptionsItemSelected makes the toolbar back icon act like the system
        // back button.
        getSupportActionBar().setHomeAsUpIndicator(icon_drawable);



        btn_submit.setOnClickListener(new View.OnClickListener() {
                              @Override
                              public void onClick (View v){
                                  changePassword(ChangePasswordActivity.this,input_current_password.getText().toString(),input_new_password.getText().toString(),input_confirm_password.getText().toString());
                              }
                          });

    }

    /**
     * Checks run in a fixed order, and each failure shows one alert and returns before any request
     * is made. Because the match test comes before the empty test, two empty new fields pass the
     * match test and then hit the "New Password field is empty" alert. A new "abc" with a
     * confirmation "abd" instead clears both new fields once the mismatch alert is dismissed.
     */
    private void changePassword(final Context context, String currentPass, String newPass, String confirmPass) {

        if (currentPass.isEmpty()){
            AlertBoxUtil alertBoxUtil = new AlertBoxUtil();
            alertBoxUtil.confirmationAlert(context, "Current Password field is empty", "Please enter current password.", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertBoxUtil.release();
                }
            });
            return;
        }
        else if (!newPass.equals(confirmPass))
        {
            AlertBoxUtil alertBoxUtil = new AlertBoxUtil();
            alertBoxUtil.confirmationAlert(context, "", "Your passwords do not match, please re-enter.", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertBoxUtil.release();
                    input_new_password.setText("");
                    input_confirm_password.setText("");

                }
            });
            return;
        }
        else if (newPass.isEmpty())
        {
            AlertBoxUtil alertBoxUtil = new AlertBoxUtil();
            alertBoxUtil.confirmationAlert(context, "New Password field is empty.", "Please enter new password", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertBoxUtil.release();
                }
            });
            return ;
        }
        // The dialog opened here must be closed by one of the Volley callbacks below.
        ProgressDialogClass.showProgressDialog(context,"Loading...");
        String url = Config.GetUrl()+"AppChangepass";
        // Service id "13" together with the "AppChangepass" path selects the change-password
        // service; the two password keys are added to the common device and student fields.
        Map<String, String> params = CreateRequestClass.CreateRequest("13", Config.studentId);
        params.put("oldpass", currentPass);
        params.put("newpass", newPass);

        // One alert helper is shared by every branch of the response callback.
        final AlertBoxUtil alertBoxUtil = new AlertBoxUtil();
        JSONObject jobj = new JSONObject(params);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jobj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        ProgressDialogClass.dismissProgressDialog();
                        try {
                            int code = response.getInt("code");
                            // Callbacks can arrive after the user has left the screen, so the
                            // alert is only shown while the activity is still alive.
                            if (!isFinishing() && !isDestroyed()) {
                                // A code of 0 shows the server message and keeps the user on this
                                // screen; any other code shows the message and then leaves the
                                // screen once the alert is dismissed.
                                if (code == 0) {
                                    alertBoxUtil.confirmationAlert(context, "", response.getString("message"), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            alertBoxUtil.release();
                                        }
                                    });
                                }else{
                                    alertBoxUtil.confirmationAlert(context, "", response.getString("message"), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            onBackPressed();
                                            alertBoxUtil.release();
                                        }
                                    });

                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (!isFinishing() && !isDestroyed()) {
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
                if (!isFinishing() && !isDestroyed()) {
                    ProgressDialogClass.dismissProgressDialog();
                    // Passing false keeps the user on this screen after the error alert is closed.
                    Config.showJsonError(context,error, false);
                }
            }
        });
        // The tag groups this request under the activity name in the Volley queue.
        jsonObjectRequest.setTag(TAG);
        // Gives each attempt a 20-second timeout and uses Volley's default retry count and
        // backoff.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(jsonObjectRequest);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

        }
        return super.onOptionsItemSelected(item);
    }
}
