/*
 * Holds app-wide static state used by every request: device details, app version, student and
 * school ids, location and update flags. setInformation fills this state from the platform and
 * from two preference files, and CreateRequestClass reads it when it builds request parameters.
 * The class also stores a student row in the local database, keeping any advert list in a static
 * field. It also turns Volley errors into alerts, builds styled toolbar titles and extracts
 * YouTube video ids and thumbnail URLs. These fields are plain statics with no locking, so
 * whatever last wrote a value is what the next request sends.
 */
package com.galrarel.achiever974.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.galrarel.achiever974.R;
import com.galrarel.achiever974.util.AlertBoxUtil;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Config {

    /**
     * Read from the "Setting" preferences in setInformation; updateRequired falls back to "1"
     * there when nothing is stored.
     */
    public static String updateMsg = "", updateRequired = "", updateRequiredMessage = "";
    public static String buttonName = "", buttonEventUrl = "";
    public static String version = "1.0.0";
    public static String deviceVersion = "";
    public static String model = "";
    public static String ip = "";
    public static String manufacture = "";
    public static String appVersion = "";
    public static String deviceId = "";
    /**
     * Empty until setInformation sets it to "1"; callers use that change to tell whether the
     * fields have been loaded.
     */
    public static String mode = "";
    /**
     * The id fields start at "0", but setInformation replaces them with "" when the matching
     * preference is missing.
     */
    public static String RId = "", fName = "", admissionNumber = "", schoolId = "0", scid = "0", studentId = "0";
    /**
     * Starts at 800, but setInformation reads it from preferences and falls back to 400.
     */
    public static int screenDisplayHeight = 800;
    public static String YOUTUBE_API_KEY = "";
    public static String latitude = "", longitude = "", location = "";
    /**
     * Filled only by insertStudentData, and only when the student JSON has an "adv" array;
     * otherwise it keeps its earlier value or stays null.
     */
    public static JSONArray adsJsonArray;
    /**
     * Uppercases only the first character and leaves the rest alone, so "abc m1" becomes "Abc m1";
     * null or empty input gives "".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Every request URL is this base plus a service path, such as "AppChangepass". The system
     * property "school.api.url" can point it at another server.
     */
    public static String GetUrl() {


            return System.getProperty("school.api.url", "https://schoolapp.example/api/");

    }

    /**
     * When the model already starts with the manufacturer, for example "abc M1" from maker "abc",
     * the result is just the capitalized model, "Abc M1". Otherwise both parts are joined with a
     * dash, so maker "abc" and model "M1" give "Abc-M1". The prefix test is case-sensitive.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + "-" + model;
        }
    }

    public static String getMenufecturerName() {
        return Build.MANUFACTURER;
    }

    /**
     * Walks the interfaces in the order the system lists them and returns the first address that
     * is not loopback, which may be IPv4 or IPv6; it returns null when there is none or when
     * listing fails.
     */
    private static InetAddress getLocalAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface networkInterface = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = networkInterface
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress;
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("Config", ex.toString());
        }
        return null;
    }

    public static void setInformation(Context context) {
        deviceVersion = Build.VERSION.RELEASE;
        deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        mode = "1";
        try {
            Config.appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // InetAddress.toString gives "hostname/address", so dropping "/" leaves the address with
        // any resolved host name in front of it.
        if (getLocalAddress() != null) {
            ip = getLocalAddress().toString();
            ip = ip.replace("/", "");
        } else {
            ip = "";
        }
        PackageManager manager = context.getPackageManager();
        // Also reads versionName, but an empty string on any failure replaces the default "1.0.0".
        try {
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), 0);
            version = info.versionName;
        } catch (Exception e) {
            version = "";

        }
        model = getDeviceName();
        manufacture = getMenufecturerName();
        // Update flags and the registration id come from "Setting", while the student, school,
        // location and screen values below come from a separate file named "Settings".
        SharedPreferences sharedPreferences = context.getSharedPreferences("Setting", Context.MODE_PRIVATE);
        Config.updateMsg = sharedPreferences.getString("updateMsg", "");
        Config.updateRequired = sharedPreferences.getString("updateRequired", "1");
        Config.updateRequiredMessage = sharedPreferences.getString("updateRequiredMessage", "");
        Config.RId = sharedPreferences.getString("RId", "");

        SharedPreferences sharedPreferences1 = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        screenDisplayHeight = sharedPreferences1.getInt("screenDisplayHeight", 400);
        studentId = sharedPreferences1.getString("studentId", "");
        schoolId = sharedPreferences1.getString("schoolId", "");
        scid = sharedPreferences1.getString("scid", "");
        admissionNumber = sharedPreferences1.getString("adminssionNo", "");
        latitude = sharedPreferences1.getString("latitude", "");
        longitude = sharedPreferences1.getString("longitude", "");
        location = sharedPreferences1.getString("location", "");


    }


    /**
     * Copies the fixed student fields from the JSON into one row, together with the given school
     * id and admission number. Any missing key throws, which closes the database and returns
     * false. The JSON key "profileimage" is stored in the "profileImage" column.
     */
    public static boolean insertStudentData(Context context,JSONObject jsonObject,String schoolId,String adminssionNo,boolean isInsert){
        boolean result = false;
        DatabaseHelper db =new DatabaseHelper(context);
        db.openDataBaseForWrite();

        try {
            ContentValues values = new ContentValues();
            values.put("sectionId",jsonObject.getString("sectionId"));
            values.put("classId",jsonObject.getString("classId"));
            values.put("studentId",jsonObject.getString("studentId"));
            values.put("sectionName",jsonObject.getString("sectionName"));
            values.put("className",jsonObject.getString("className"));
            values.put("lName",jsonObject.getString("lName"));
            values.put("fName",jsonObject.getString("fName"));
            values.put("schoolId",schoolId);
            values.put("adminssionNo",adminssionNo);
            values.put("profileImage",jsonObject.getString("profileimage"));
            values.put("alert",jsonObject.getString("alert"));
            values.put("address",jsonObject.getString("address"));
            values.put("email",jsonObject.getString("email"));
            values.put("phone",jsonObject.getString("phone"));
            values.put("scid",jsonObject.getString("scid"));
            if (jsonObject.has("images")) {
                JSONArray jArrayImages = jsonObject.getJSONArray("images");

                // Image columns are written only when there are exactly three entries; any other
                // count leaves them out of the row.
                if (jArrayImages.length() == 3) {
                    values.put("image1", jArrayImages.getJSONObject(0).getString("url"));
                    values.put("image2", jArrayImages.getJSONObject(1).getString("url"));
                    values.put("image3", jArrayImages.getJSONObject(2).getString("url"));
                    values.put("imageClickUrl1", jArrayImages.getJSONObject(0).getString("clickurl"));
                    values.put("imageClickUrl2", jArrayImages.getJSONObject(1).getString("clickurl"));
                    values.put("imageClickUrl3", jArrayImages.getJSONObject(2).getString("clickurl"));
                }

            }
            if (jsonObject.has("adv")) {
              adsJsonArray = jsonObject.getJSONArray("adv");
            }

            // isInsert selects a new row in StudentTable; otherwise the update is keyed on the
            // static Config.studentId, not on the studentId found in the JSON.
            if (isInsert) {
                result = db.insertData("StudentTable", values);
            } else {
                result = db.updateTable(values, Config.studentId);
            }
            db.close();
        }catch (Exception e){
            e.printStackTrace();
            db.close();
            result = false;
        }
        return result;
    }

    /**
     * Maps the Volley error type to an alert title and message. Timeouts and lost connections
     * share the network texts; auth, server and parse failures get fixed texts; any other error
     * type shows an alert with an empty title and message. When isFinish is true, context must be
     * an Activity, because dismissing the alert calls its back handling.
     */
    public static void showJsonError(final Context context, VolleyError error, final boolean isFinish) {
        final AlertBoxUtil alertBoxUtil = new AlertBoxUtil();
        String title = "";
        String msg = "";
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            title = context.getResources().getString(R.string.no_network_title);
            msg = context.getResources().getString(R.string.no_network_msg);
        } else if (error instanceof AuthFailureError) {
            title = "Some Error";
            msg = "Please try again later";
        } else if (error instanceof ServerError) {
            title = "Server Error";
            msg = "Please try again later";
        } else if (error instanceof ParseError) {
            title = "Data Error";
            msg = "Please try again later";
        }
        alertBoxUtil.confirmationAlert(context, title, msg, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFinish) {
                    ((Activity) context).onBackPressed();
                }
                alertBoxUtil.release();
            }
        });
    }
    /**
     * The span covers the whole text; the font file is loaded from assets on every call.
     */
    public static SpannableString titleText(Context context, String titlenametext)
    {
        SpannableString spannableString = new SpannableString(titlenametext);
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Abadi MT Condensed Bold.ttf");
        spannableString.setSpan(new CustomTypefaceSpan("", typeface), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return spannableString;
    }
    public static String getYoutubeId(String youTubeUrl) {
        String pattern = "(?:youtube(?:-nocookie)?\\.com\\/(?:[^\\/\\n\\s]+\\/\\S+\\/|(?:v|e(?:mbed)?)\\/|\\S*?[?&]v=)|youtu\\.be\\/)([a-zA-Z0-9_-]{11})";
        Pattern compiledPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher matcher = compiledPattern.matcher(youTubeUrl);
        if (matcher.find()) {
            return matcher.group(1);
        } else {
            return "";
        }
    }

    /**
     * Adds no checks to the id, so an empty id from getYoutubeId still produces a URL.
     */
    public static String getYoutubeThumbnail(String videoId) {
        return "http://img.youtube.com/vi/" + videoId + "/0.jpg";
    }
}
