/*
 * Starts the app: it loads settings, gets a push token when none is saved, and opens the local
 * database to count the saved students. It also records any notification extras from the launching
 * intent. AppInit then posts the student ids to "AppInit". The reply can set Config values or
 * force an update. Otherwise it, and any failure, ends in moveScreen. moveScreen sends a
 * notification to its target browser or activity, or else goes to the landing screen: add a
 * student when none are saved, or the student list.
 */
package com.galrarel.achiever974.activity;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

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
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    ProgressBar progressBar;
    ImageView splashImage;
    private static final String TAG = "SplashActivity";
    /**
     * Request code passed to the Play services error dialog so its result can be told apart.
     */
    private  static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Static, so the last token outlives this activity instance.
     */
    private static String FCM_token;
    /**
     * Notification fields: they are filled in onCreate from intent extras and only read by
     * moveScreen when isNotification is set.
     */
    int i_tab=0;
    String i_url="";
    String i_schoolId, i_studentId, i_sectionId,i_classId,i_mClass;
    /**
     * Set when the launching intent has any extras bundle at all, which sends moveScreen down the
     * notification routing.
     */
    boolean isNotification = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        Config.setInformation(SplashActivity.this);
        // An empty saved RId means no push token has been stored yet, so registration is only
        // attempted then.
        if(Config.RId.equals("")){
            registerWithNotificationHubs();
        }
        splashImage=findViewById(R.id.imageView2);
        progressBar=findViewById(R.id.progressBar);
        DatabaseHelper databaseHelper=new DatabaseHelper(SplashActivity.this);
        try {
            // createDataBase must run before the database is opened. Failure is only logged, and
            // the fetch below still runs.
            databaseHelper.createDataBase();
        } catch (IOException e) {
            e.printStackTrace();
        }

        databaseHelper.close();
        // The database is reopened for writing only to read the student rows, and is closed
        // straight after so this activity holds no open handle.
        databaseHelper.openDataBaseForWrite();

        final ArrayList<HashMap<String, String>> studentList = databaseHelper.fetchStudentData();
        databaseHelper.close();


        Intent i = getIntent();
        if(i != null) {
            Bundle b = i.getExtras();
            if(b != null) {
                isNotification = true;
                i_schoolId = b.getString("schoolId");
                i_studentId= b.getString("studentId");
                i_sectionId= b.getString("sectionId");
                i_classId= b.getString("classId");
                i_mClass= b.getString("activityName");

                    if(b.containsKey("tab")) {
                        // "tab" arrives as a string and is parsed as an int, so it must be decimal
                        // digits. For example, "2" gives i_tab 2.
                        i_tab = Integer.parseInt(b.getString("tab"));
                    }
                if(b.containsKey("url")) {
                    i_url = b.getString("url");
                }

            }
        }

        Answers.getInstance().logCustom(new CustomEvent("Splash")
                .putCustomAttribute("Category", "A!"));

        // The student list is passed along so the student count can pick the landing screen after
        // the network reply.
        AppInit(studentList);

    }

    /**
     * Joins the saved student ids with commas: for example, 5, 8 and 13 give "5,8,13", and no
     * students give "". It then posts them with the common parameters. Every outcome, except a
     * forced update or a finishing activity, leads to moveScreen with the same studentCount.
     */
    private void AppInit(final ArrayList<HashMap<String, String>> studentList){

        final int studentCount = studentList.size();
        String studentListIds = "";
        for(int i=0;i<studentCount;i++){
            if(i!=0){
                studentListIds +=",";
            }
            studentListIds+=studentList.get(i).get("studentId");
        }
        String url = Config.GetUrl()+"AppInit";
        Map<String, String> params = CreateRequestClass.CreateRequest("0", "0");
        params.put("studentList", studentListIds);

        final AlertBoxUtil alertBoxUtil=new AlertBoxUtil();
        JSONObject jsonObject = new JSONObject(params);

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url,jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The dismiss call happens before any check, so a dialog left open by an
                        // earlier screen is closed whatever the reply holds.
                        ProgressDialogClass.dismissProgressDialog();
                        try {
                            //shows json response parse according to Json format
                            int code = response.getInt("code");
                            // If the activity is already finishing, the reply is ignored and no
                            // navigation starts.
                            if (!isFinishing() && !isDestroyed()) {
                                if (code == 0) {
                                    moveScreen(studentCount);
                                }else{
                                    // Only the first object of "data" is read. Its optional keys
                                    // overwrite the matching Config values, and an empty array
                                    // goes straight on.
                                    JSONArray jsonArray = response.getJSONArray("data");
                                    if (jsonArray.length() > 0) {
                                        JSONObject data = jsonArray.getJSONObject(0);
                                        if(data.has("button1"))
                                            Config.buttonName = data.getString("button1");

                                        if(data.has("url1"))
                                            Config.buttonEventUrl = data.getString("url1");

                                        if(data.has("key"))
                                            Config.YOUTUBE_API_KEY = data.getString("key");

                                        // "forceupdate" is read without a has() check. If it is
                                        // missing, a JSONException is thrown, the catch below
                                        // handles it, and startup continues normally.
                                        if(data.getString("forceupdate").equals("yes")){
                                            final String[] buttonLabels = {"Update", "Cancel"};
                                            final  AlertBoxUtil alertBoxUtil = new AlertBoxUtil();
                                            alertBoxUtil.decisionAlert(SplashActivity.this, "Update Available", "A new version of IMS is available", new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    // The market: scheme opens the store app. The catch
                                                    // falls back to the web page when no app handles it.
                                                    Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
                                                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                                    try {
                                                        startActivity(goToMarket);
                                                    } catch (ActivityNotFoundException e) {
                                                        // No store app: the store's web page offers the update.
                                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
                                                    }
                                                    // Finishing here keeps the user from going back past
                                                    // the update prompt into an older build.
                                                    finish();
                                                    alertBoxUtil.release();
                                                }
                                            }, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    // Cancel ends the whole process, so an update marked
                                                    // forced can't be skipped.
                                                    System.exit(0);
                                                    alertBoxUtil.release();
                                                }
                                            },buttonLabels);
                                        }
                                        else{
                                            moveScreen(studentCount);
                                        }

                                    } else {
                                        moveScreen(studentCount);
                                    }

                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A malformed reply is treated like an empty one: startup goes on to
                            // the normal screen.
                            moveScreen(studentCount);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //handles volley error
              moveScreen(studentCount);
            }
        });
        // Adding request to request queue
        jsonObjReq.setTag(TAG);
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(jsonObjReq);
    }
    /**
     * Saves the splash height first, then routes a notification by activityName. "ExternalBrowser"
     * opens the url in an outside app. "InternalBrowser" opens WebActivity, but only for http or
     * https. Any other name is launched as an activity in this package. A missing url or a launch
     * failure falls back to moveLandingScreen.
     */
    public void moveScreen(int studentCount){
        saveScreenHeight();
        if(isNotification)
        {
            try {
                // A notification bundle without "activityName" leaves i_mClass null. The
                // NullPointerException here is caught by the outer catch, which falls back to the
                // landing screen.
                if(i_mClass.equalsIgnoreCase("ExternalBrowser")) {
                    if (i_url != null && i_url.length() > 0) {

                        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(i_url));
                        startActivity(launchBrowser);
                    } else {
                        moveLandingScreen(studentCount);
                    }
                } else if(i_mClass.equalsIgnoreCase("InternalBrowser")) {

                    // isWebUrl keeps non-web schemes out of the in-app WebActivity.
                    if (i_url != null && i_url.length() > 0 && isWebUrl(i_url)) {
                        Intent intent = new Intent(this, WebActivity.class);
                        intent.putExtra("Url", i_url);
                        startActivity(intent);
                    } else {
                        moveLandingScreen(studentCount);
                    }
                } else  {
                    try
                    {
                        Intent intent = new Intent();
                        intent.putExtra("schoolId", i_schoolId);
                        intent.putExtra("studentId", i_studentId);
                        intent.putExtra("sectionId", i_sectionId);
                        intent.putExtra("classId", i_classId);
                        intent.putExtra("activityName", i_mClass);
                        intent.putExtra("tab", i_tab);
                        intent.putExtra("url", i_url);
                        intent.putExtra("isNotification", true);

                        // The class name is the package prefix joined directly to activityName. So
                        // a value of ".HomeActivity" gives
                        // "com.galrarel.achiever974.HomeActivity", and the name must start with a
                        // dot.
                        intent.setComponent(new ComponentName("com.galrarel.achiever974", "com.galrarel.achiever974"+i_mClass));
                        startActivity(intent);
                    } catch(ActivityNotFoundException e){
                        e.printStackTrace();
                        moveLandingScreen(studentCount);
                    }

                }
            }catch (Exception e)
            {
                e.printStackTrace();
                moveLandingScreen(studentCount);
            }
        }
        else{
            moveLandingScreen(studentCount);
        }
    }
    private static boolean isWebUrl(String url) {
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * With no saved students the user must add one first. Otherwise the student list is shown.
     * finish keeps back from returning to the splash.
     */
    public void moveLandingScreen(int studentCount){
        if(studentCount==0){
            Intent i = new Intent(SplashActivity.this, AddStudentActivity.class);
            startActivity(i);
        }
        else{
            Intent i = new Intent(SplashActivity.this, StudentList.class);
            startActivity(i);
        }
        finish();

    }
    @Override
    protected void onDestroy() {
      // splashImage is null when onCreate stopped before binding it, and saveScreenHeight would
      // then throw.
      if (splashImage!=null){
          saveScreenHeight();
      }
        super.onDestroy();
    }

    /**
     * Stores the splash image's measured height in Config and under "screenDisplayHeight". The
     * value is 0 if the view has not been laid out yet. commit writes it to disk synchronously, so
     * the value is saved before the next screen reads it.
     */
    private void saveScreenHeight(){
        Config.screenDisplayHeight = splashImage.getHeight();
        SharedPreferences pref = getSharedPreferences("Settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("screenDisplayHeight", Config.screenDisplayHeight);
        editor.commit();
    }

    /**
     * Returns true only for SUCCESS. A user-fixable problem shows Google's resolution dialog, and
     * any other problem is just logged. Both of these return false, so no registration is tried.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if(apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            else {
                Log.i(TAG, "This device is not supported by Google Play Services.");
            }
            return false;
        }
        return true;
    }

    public void registerWithNotificationHubs()
    {
        if (checkPlayServices()) {
            RegisteronFirebase();
        }
    }
    /**
     * Applies the column additions once per install. The "AlterTableDone4" flag is committed
     * before the statements run, so a failing statement is not retried on the next launch.
     */
    private void modifyTable(DatabaseHelper db){
        SharedPreferences settings = getSharedPreferences("Setting",MODE_PRIVATE);
        boolean AlterTableDone= settings.getBoolean("AlterTableDone4",false);
        if(!AlterTableDone){
            settings.edit().putBoolean("AlterTableDone4",true).commit();
            String sql1 = "ALTER TABLE StudentTable ADD imageClickUrl1 varchar DEFAULT '-'";
            String sql2 = "ALTER TABLE StudentTable ADD imageClickUrl2 varchar DEFAULT '-'";
            String sql3 = "ALTER TABLE StudentTable ADD imageClickUrl3 varchar DEFAULT '-'";
            String sql4 = "ALTER TABLE StudentTable ADD scid varchar";
            db.exucuteQuery(sql1);
            db.exucuteQuery(sql2);
            db.exucuteQuery(sql3);
            db.exucuteQuery(sql4);
        }
    }

    /**
     * The token arrives asynchronously, after startup has moved on. It is saved under both
     * "FCMtoken" and "RId" only when it differs from the stored one. Config.RId is updated at the
     * same time, and a failed task just logs and returns.
     */
    private void RegisteronFirebase(){
        try {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(@NonNull Task<InstanceIdResult> task) {
                            if (!task.isSuccessful()) {
                                Log.w(TAG, "getInstanceId failed", task.getException());
                                return;
                            }
                            FCM_token = task.getResult().getToken();
                            // Only whether a token exists is logged, never the token itself.
                            Log.d(TAG, "FCM Registration Token available: " + (FCM_token != null));

                            if (FCM_token != null) {
                                SharedPreferences settings = getSharedPreferences("Setting", MODE_PRIVATE);
                                String RIdOld = settings.getString("FCMtoken", "");
                                if (!FCM_token.equals(RIdOld)) {
                                    settings.edit().putString("FCMtoken", FCM_token).apply();
                                    Config.RId = FCM_token;
                                    settings.edit().putString("RId", Config.RId).apply();
                                }
                            }
                        }
                    });
        }catch (Exception e) {
            Log.e(TAG, "Failed to complete registration", e);
        }
    }



}
