/*
 * Lets a user register a student on this device by entering a school id, an admission number and a
 * password. A button click runs validation, checks that the school id matches the app's school_id
 * string, and then posts the fields to the AppRegister endpoint through the shared Volley queue. A
 * response code of 0 only shows the server's message. Any other code takes the first student in
 * "data", skips it if the local database already has that id, and otherwise stores it via
 * Config.insertStudentData, subscribes to three push topics and opens StudentList.
 */
package com.galrarel.achiever974.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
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
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds a student by school id, admission number and password.
 */
public class AddStudentActivity extends AppCompatActivity {
    private static final String TAG = "AddStudentActivity";
    private static final int REQUEST_SIGNUP = 0;

    EditText _schoolIdText;
    EditText _admissionNumberText;
    EditText _passwordText;
    Button _addStudentButton;
    Toolbar _mToolbar;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_student);
        // Loads Config via setInformation while mode is empty, before titleText below and GetUrl
        // in the request read it.
        if(Config.mode == ""){
            Config.setInformation(getApplicationContext());
        }
        _mToolbar = (Toolbar) findViewById(R.id.toolbar);
        _schoolIdText = (EditText) findViewById(R.id.input_school_id);
        _admissionNumberText = (EditText) findViewById(R.id.input_admission_number);
        _passwordText = (EditText) findViewById(R.id.input_password);
        _addStudentButton = (Button) findViewById(R.id.btn_login);
        setSupportActionBar(_mToolbar);
        getSupportActionBar().setTitle(Config.titleText(getApplicationContext(), "ADD STUDENT"));
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The up arrow is shown only when the launch intent carries an "IsStudent" extra,
            // whatever its value; no extras, or other extras, hide it.
            if (extras.containsKey("IsStudent")) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                Drawable drawable = getResources().getDrawable(R.drawable.icon_back);
                getSupportActionBar().setHomeAsUpIndicator(drawable);
            } else {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        _addStudentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addStudent(AddStudentActivity.this);
            }
        });
    }

    /**
     * Public entry point for the button: invalid fields only re-enable the button, and a school id
     * that does not match shows an alert instead of sending anything.
     */
    public void addStudent(final Context context) {
        final AlertBoxUtil alertBoxUtil = new AlertBoxUtil();
        if (!validate()) {
            onLoginFailed();
            return;
        } else {
            String admissionnumber = _admissionNumberText.getText().toString();
            String schoolid = _schoolIdText.getText().toString();
            String password = _passwordText.getText().toString();
            try {
                // Only the entered id is lower-cased, so typing "ABC12" matches a resource value
                // of "abc12", while the resource value is compared as stored.
                if (schoolid.toLowerCase().equals(getResources().getString(R.string.school_id))) {
                    addStudent(AddStudentActivity.this, schoolid, admissionnumber, password);
                } else {
                    alertBoxUtil.confirmationAlert(context, getResources().getString(R.string.titlechoolidnotmatch), getResources().getString(R.string.msgschoolidnotmatch), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alertBoxUtil.release();
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Private overload that makes the network call; the success listener always dismisses the
     * progress dialog, the error listener only while the activity is alive.
     */
    private void addStudent(final Context context, final String schoolid, final String admissionnumber,
                            String password) {
        ProgressDialogClass.showProgressDialog(context, "Loading...");
        String url = Config.GetUrl() + "AppRegister";
        // The base map comes from CreateRequest with "30" and "0", and the form values are added
        // to it; the school id is sent under both schoolid and schoolcode.
        Map<String, String> params = CreateRequestClass.CreateRequest("30", "0");
        params.put("schoolid", schoolid);
        params.put("adminssionno", admissionnumber);
        params.put("password", password);
        params.put("schoolcode", schoolid);
        final AlertBoxUtil alertBoxUtil = new AlertBoxUtil();
        JSONObject jsonObj = new JSONObject(params);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, jsonObj,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        ProgressDialogClass.dismissProgressDialog();
                        try {
                            int code = response.getInt("code");
                            // A code of 0 only shows the server's message, and its OK button
                            // clears the admission number; every other code is read as carrying
                            // student data.
                            if (code == 0) {
                                // The alert needs a live window, so it is skipped when the
                                // activity is finishing or destroyed by the time the reply
                                // arrives.
                                if (!isFinishing() && !isDestroyed()){
                                    alertBoxUtil.confirmationAlert(context, "", response.getString("message"), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            _admissionNumberText.setText("");
                                            alertBoxUtil.release();
                                        }
                                    });
                                }
                            } else {
                                // Only the first element of data is used; a missing array or key
                                // throws JSONException and leads to the server-error alert below.
                                JSONObject obj = response.getJSONArray("data").getJSONObject(0);
                                String studentid=obj.getString("studentId");
                                DatabaseHelper myDbHelper1 = new DatabaseHelper(AddStudentActivity.this);
                                myDbHelper1.openDataBaseForWrite();
                                String storedStudentId = myDbHelper1.checkStudentAlreadyAddded(studentid);
                                myDbHelper1.close();
                                // A stored id equal to the received one means the student is
                                // already on this device, so nothing is written or subscribed.
                                if(storedStudentId.equals(studentid)){
                                    Toast.makeText(getApplicationContext(), "Student is already added.", Toast.LENGTH_LONG).show();
                                }else {
                                    // insertStudentData reports success as a boolean; on false no
                                    // topics are subscribed and the screen stays open for another
                                    // try.
                                    if (Config.insertStudentData(context, obj, schoolid, admissionnumber, true)) {
                                        String classid = obj.getString("classId");
                                        String sectionid = obj.getString("sectionId");
                                        // Topic names come from the response ids and the school id
                                        // as typed, not lower-cased: classId "5", sectionId "2"
                                        // and school "abc" give cid_5_0, cid_5_2 and sid_abc.
                                        subscribetopic("cid_" + classid + "_" + 0);
                                        subscribetopic("cid_" + classid + "_" + sectionid);
                                        subscribetopic("sid_" + schoolid);
                                        Toast.makeText(getApplicationContext(), "Successful Added", Toast.LENGTH_LONG).show();
                                        Intent studentListIntent = new Intent(AddStudentActivity.this, StudentList.class);
                                        // CLEAR_TOP brings back an existing StudentList and closes
                                        // screens above it, and finish() removes this screen as
                                        // well.
                                        studentListIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(studentListIntent);
                                        finish();
                                    } else {
                                        Toast.makeText(getApplicationContext(), "Some error occur. Please try again.", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (!isFinishing() && !isDestroyed()) {
                                alertBoxUtil.confirmationAlert(context, "", getResources().getString(R.string.server_error), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        alertBoxUtil.release();
                                    }
                                });
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Both the dismissal and the error display run only while the activity is still
                // alive.
                if (!isFinishing() && !isDestroyed()) {
                    ProgressDialogClass.dismissProgressDialog();
                    Config.showJsonError(context, error, false);
                }
            }
        });
        // The tag lets the request queue cancel this screen's requests as a group.
        jsonObjReq.setTag(TAG);
        // 20 s timeout and one retry, which waits 40 s.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The application context is passed to the singleton queue rather than this activity.
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(jsonObjReq);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onLoginSuccess() {
        // A confirmation dialog whose buttons have no listeners, so either button only closes it.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AddStudentActivity.this, R.style.AppCompatAlertDialogStyle);
        alertDialogBuilder.setTitle("ADD STUDENT");
        alertDialogBuilder.setMessage("Are you sure you want to add Jordan Avery? ....");
        alertDialogBuilder.setPositiveButton("CONFIRM", null);
        alertDialogBuilder.setNegativeButton("CANCEL",null);
        alertDialogBuilder.show();
    }

    public void onLoginFailed() {
        // validate has already set the error text on the fields, so this only makes the button
        // usable again.
        _addStudentButton.setEnabled(true);
    }

    /**
     * Checks all three fields without stopping at the first failure, so each empty field gets its
     * own error, and an earlier error is cleared once the field is filled.
     */
    public boolean validate() {
        boolean valid = true;
        String schoolid = _schoolIdText.getText().toString();
        if (schoolid.isEmpty() || schoolid.length() < 1) {
            _schoolIdText.setError("Please enter school id");
            valid = false;
        } else {
            _schoolIdText.setError(null);
        }
        String admissionnumber = _admissionNumberText.getText().toString();
        if (admissionnumber.isEmpty() || admissionnumber.length() < 1) {
            _admissionNumberText.setError("Please enter admission number");
            valid = false;
        } else {
            _admissionNumberText.setError(null);
        }
        String password = _passwordText.getText().toString();
        if (password.isEmpty() || password.length() < 1) {
            _passwordText.setError("Please enter password");
            valid = false;
        } else {
            _passwordText.setError(null);
        }
        return valid;
    }

    /**
     * Subscribing is asynchronous and its listener only logs the outcome, so a failed subscription
     * does not undo the stored student.
     */
    private void subscribetopic(String topic) {
        try {
            FirebaseMessaging.getInstance().subscribeToTopic(topic)
            .addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                if (!task.isSuccessful()) {
                    Log.d(TAG, "FAIL");
                }
                Log.d(TAG, "SUBSCRIBED");
                }
            });

        }catch (Exception ex){
            Log.e(TAG, "fail to subscribe",ex);
        }
    }

    /**
     * Counterpart of subscribetopic for leaving a topic; it also only logs the outcome.
     */
    private void unsubscribetopic(String topic){
        try{
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
            .addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                if (!task.isSuccessful()) {
                    Log.d(TAG, "FAIL");
                }
                Log.d(TAG, "UNSUBSCRIBED");
                }
            });
        }catch (Exception ex){
            Log.e(TAG, "Fail to unsuscribe",ex);
        }
    }
}
