/*
 * Loads the student's assignments with a Volley POST and lists each one as a row with subject,
 * heading and download and upload buttons. The row adapter reads the shared assignmentArray field
 * directly, so the response handler only replaces that field and notifies the adapter. A download
 * tap checks the storage permission on API 23 and up, calls showProgress on the UI thread, then
 * runs downloadFile on a new thread. That thread streams the file into a folder on external
 * storage and posts progress to the dialog. The dialog's Cancel button clears the volatile running
 * flag, which ends the copy loop and deletes the partial file. An upload tap opens
 * AssignmentSubmit with the row's id.
 */
package com.galrarel.achiever974.fragment;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.galrarel.achiever974.R;
import com.galrarel.achiever974.Volley.VolleySingleton;
import com.galrarel.achiever974.activity.AssignmentSubmit;
import com.galrarel.achiever974.activity.Config;
import com.galrarel.achiever974.activity.CreateRequestClass;
import com.galrarel.achiever974.ads.AdsClass;
import com.galrarel.achiever974.util.AlertBoxUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssignmentFragment extends Fragment {

    /**
     * Set as the Volley tag on the assignment request.
     */
    private static final String TAG = "AssignmentActivity";
    ListView _listView_assignment;
    /**
     * Starts empty and is replaced whole by the response's "data" array; an empty array is what
     * makes onCreateView send the request.
     */
    JSONArray assignmentArray = new JSONArray();
    EfficientAdapter customAdapter;
    ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_assignment, container, false);
        _listView_assignment = (ListView) rootView.findViewById(R.id.listView_assignment);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        // Fills Config from the application context when its mode is empty, before GetUrl and
        // studentId are read by the request.
        if (Config.mode == "")
            Config.setInformation(getActivity().getApplicationContext());
        customAdapter = new EfficientAdapter(getActivity());
        _listView_assignment.setAdapter(customAdapter);
        // The array lives on the fragment, not the view, so a recreated view reuses loaded rows
        // and only hides the progress bar instead of fetching again.
        if (assignmentArray.length() == 0)
            getAssignmentData(getActivity());
        else
            progressBar.setVisibility(View.GONE);
        return rootView;
    }

    /**
     * Posts the request map as JSON. A "code" of 0 shows the server's "message" in an alert. Any
     * other code loads "data" into the list. A parse failure shows the server_error string, and a
     * network failure goes to Config.showJsonError.
     */
    private void getAssignmentData(final Context context) {
        progressBar.setVisibility(View.VISIBLE);
        String getAssignmentURL = Config.GetUrl() + "AppAssignment";

        Map<String, String> params = CreateRequestClass.CreateRequest("150", Config.studentId);
        final AlertBoxUtil alertBoxUtil = new AlertBoxUtil();

        JSONObject jsonObject = new JSONObject(params);

        JsonObjectRequest reqPost = new JsonObjectRequest(Request.Method.POST, getAssignmentURL, jsonObject,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // Hidden before parsing so that every branch below leaves the bar hidden.
                        progressBar.setVisibility(View.GONE);
                        try {
                            int code = response.getInt("code");

                            if (code == 0) {
                                // Skips the alert when the fragment is no longer attached by the
                                // time the response arrives.
                                if (getActivity() != null)
                                    alertBoxUtil.confirmationAlert(context, "", response.getString("message"),
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    alertBoxUtil.release();
                                                }
                                            });
                            } else {
                                // getCount reads this field on every call, so assigning the new
                                // array and notifying is enough to redraw; a missing "data" key
                                // throws into the catch below.
                                assignmentArray = response.getJSONArray("data");
                                customAdapter.notifyDataSetChanged();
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
                // Unlike onResponse, the progress bar is only touched here while the fragment is
                // attached.
                if (getActivity() != null) {
                    progressBar.setVisibility(View.GONE);
                    Config.showJsonError(context, error, true);
                }

            }
        });

        reqPost.setTag(TAG);
        // Each attempt waits 20000 ms, with Volley's default retry count and backoff multiplier.
        reqPost.setRetryPolicy(new DefaultRetryPolicy(
                20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The shared queue is obtained with the application context; getActivity must be non-null
        // when this runs.
        VolleySingleton.getInstance(getActivity().getApplicationContext()).addToRequestQueue(reqPost);
    }

    /**
     * Caches a row's views and is stored as the row's tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView textview_subject;
        TextView textview_date;
        ImageButton imageButton_download_assignment, imageButton_upload_assignment;
    }

    // Returns the file extension of the url, falling back to "jpg"
    public String getFileExtension(String url) {
        // The extension comes only from the URL text. A URL with no recognizable extension gives
        // an empty string, which also falls back to "jpg".
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        return extension == null || extension.isEmpty() ? "jpg" : extension;
    }

    public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
    /**
     * Created by showProgress; downloadFile and showError both dismiss it, so showProgress must
     * run before the download thread starts.
     */
    ProgressDialog mProgressDialog;

    /**
     * Runs on a worker thread, so every dialog change is posted with runOnUiThread.
     */
    void downloadFile(String fileName, final String fileUrl) {
        try {
            // Target folder is external storage, then the app name, then Config.fName.
            File rootDir = new File(Environment.getExternalStorageDirectory(), "/" + getString(R.string.app_name) + "/" + Config.fName);

            // A failed mkdirs shows an error and stops the download.
            if (!rootDir.exists()) if (!rootDir.mkdirs()) {
                showError("Download Failed", "Problem creating folder");
                return;
            }

            String ext = getFileExtension(fileUrl);

            // The name is the caller's fileName plus the URL's extension, for example
            // "Math_Ch_2.pdf".
            File outFile = new File(rootDir, fileName + "." + ext);
            String rootPath = rootDir.getCanonicalPath() + File.separator;
            // Rejects any name that resolves outside rootDir, such as one containing "../"
            // segments; the trailing separator keeps a sibling folder with the same prefix from
            // passing.
            if (!outFile.getCanonicalPath().startsWith(rootPath)) {
                showError("Download Failed", "Please try again later.");
                return;
            }

            URL url = new URL(fileUrl);
            // This connection is used only for the content length; the bytes are read through a
            // second stream opened by url.openStream below.
            URLConnection conection = url.openConnection();
            conection.connect();
            // this will be useful so that you can show a tipical 0-100% progress bar
            int lenghtOfFile = conection.getContentLength();
            Log.d("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile);

            // download the file
            InputStream input = new BufferedInputStream(url.openStream());

            OutputStream output = new FileOutputStream(outFile);

            // Copies in chunks of at most 1024 bytes.
            byte data[] = new byte[1024];

            long total = 0;
            int count;
            // running is checked before each read, so Cancel takes effect after the current chunk
            // at most.
            while (running && (count = input.read(data)) != -1) {
                total += count;
                // publishing the progress....
                // An unknown length (-1) shows 0%.
                downloadedPercent = lenghtOfFile > 0 ? (int) ((total * 100) / lenghtOfFile) : 0;
                // One runnable is posted per chunk and reads the shared field when it runs, so it
                // may show a later value than this chunk's.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDialog.setProgress(downloadedPercent);
                    }
                });
                output.write(data, 0, count);
            }

            // After Cancel the loop has stopped early, so the incomplete file is removed; the
            // streams are still flushed and closed below.
            if (!running) {
                if (outFile.exists()) {
                    outFile.delete();
                }
            }

            output.flush();
            output.close();
            input.close();

            // A finished download only closes the dialog; no success message is shown.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog.dismiss();
                }
            });

        } catch (MalformedURLException e) {
            showError("Download Failed", "Please try again later.");
            e.printStackTrace();
        } catch (IOException e) {
            showError("Download Failed", "Please try again later.");
            e.printStackTrace();
        } catch (Exception e) {
            // Catches everything else, such as a null activity. Only a message is shown, with no
            // stack trace.
            showError("Download Failed", "Please try again later.");
        }
    }

    /**
     * Posts to the UI thread, dismisses the progress dialog and shows an alert with the given
     * title and text; nothing happens once the fragment is detached.
     */
    void showError(final String title, final String err) {
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog.dismiss();
                    final AlertBoxUtil alertBoxUtil = new AlertBoxUtil();
                    alertBoxUtil.confirmationAlert(getActivity(), title, err,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    alertBoxUtil.release();
                                }
                            });
                }
            });
    }

    /**
     * Written on the UI thread and read on the download thread.
     */
    private volatile boolean running = false;

    /**
     * Called on the UI thread before the worker starts; setting running to true lets the copy loop
     * run, and a maximum of 100 matches the percent values that downloadFile posts.
     */
    void showProgress(String fileName) {
        running = true;
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setTitle(fileName);
        mProgressDialog.setMessage("Downloading, Please Wait!");
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                running = false;
                mProgressDialog.cancel();
            }
        });
        mProgressDialog.setMax(100);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.show();
    }

    /**
     * Written by the download thread and read by the runnables it posts to the UI thread.
     */
    int downloadedPercent = 0;

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Code 1 matches the requestPermissions call in the download listener; only the first
        // result, write storage, is checked, and granting does not start the download, so the user
        // must tap again.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(getActivity(), "Permission Granted, Now you can download file.", Toast.LENGTH_LONG).show();

                } else {

                    Toast.makeText(getActivity(), "Permission Denied, You cannot download file.", Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    /**
     * Rows come straight from the fragment's assignmentArray; both click listeners are shared by
     * all rows and find the row by position.
     */
    private class EfficientAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public EfficientAdapter(Context c) {
            mInflater = LayoutInflater.from(c);
        }

        public int getCount() {
            return assignmentArray.length();
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Returns the position itself, not the JSON object.
         */
        public Object getItem(int position) {
            return position;
        }

        /**
         * One listener serves every row: the button's parent view gives the list position, which
         * indexes assignmentArray. AdsClass.saveAdCount runs on every tap, even when no download
         * starts.
         */
        private View.OnClickListener mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdsClass.saveAdCount();
                final int position = _listView_assignment.getPositionForView((View) v.getParent());
                try {
                    final String fileUrl = assignmentArray.getJSONObject(position).getString("file");
                    // For example the subject "Math: Ch 2" becomes the file name "Math_Ch_2".
                    final String fileName = assignmentArray.getJSONObject(position).getString("subject").replace(":", "").replace(" ", "_");

                    // From API 23 write access is a runtime permission; without it, write and read
                    // are both requested with code 1 and no download starts.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Marshmallow+
                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {

                            Toast.makeText(getActivity(), "Write External Storage permission allows us to download file. Please allow in App Settings for additional functionality.", Toast.LENGTH_LONG).show();

                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                        } else {
                            // showProgress comes first so the dialog exists and running is true
                            // before downloadFile reads them.
                            showProgress(fileName);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    downloadFile(fileName, fileUrl);
                                }
                            }).start();

                        }
                    } else {
                        // Pre Marshmallow
                        showProgress(fileName);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                downloadFile(fileName, fileUrl);
                            }
                        }).start();
                    }

                } catch (Exception e) {

                }
            }
        };

        /**
         * Starts AssignmentSubmit with the row's "id" under the "assignmentid" extra.
         */
        private View.OnClickListener uploadClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = _listView_assignment.getPositionForView((View) v.getParent());
                try {
                    String aId = assignmentArray.getJSONObject(position).getString("id");

                    Intent intent = new Intent(getActivity().getApplicationContext(), AssignmentSubmit.class);
                    intent.putExtra("assignmentid", aId);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };


        /**
         * A recycled view is reused only when it carries a ViewHolder tag; text and listeners are
         * set again on every bind because rows are recycled.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null || convertView.getTag() == null) {
                convertView = mInflater.inflate(R.layout.row_assignment, null);
                holder = new ViewHolder();
                holder.textview_subject = (TextView) convertView.findViewById(R.id.textView_subject);
                holder.textview_date = (TextView) convertView.findViewById(R.id.textView_date);
                holder.imageButton_download_assignment = (ImageButton) convertView
                        .findViewById(R.id.imageButton_download_assignment);

                holder.imageButton_upload_assignment = (ImageButton) convertView
                        .findViewById(R.id.imageButton_upload_assignment);
                convertView.setTag(holder);


            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {

                String aId = assignmentArray.getJSONObject(position).getString("id");
                // A row whose id is "0" shows only text, with both buttons hidden; other rows show
                // both.
                if (aId.equals("0")) {
                    holder.imageButton_download_assignment.setVisibility(View.GONE);
                    holder.imageButton_upload_assignment.setVisibility(View.GONE);
                } else {
                    holder.imageButton_download_assignment.setVisibility(View.VISIBLE);
                    holder.imageButton_upload_assignment.setVisibility(View.VISIBLE);
                }

                // The subject goes to the subject view and "heading" goes to the view named for
                // the date.
                holder.textview_subject.setText(assignmentArray.getJSONObject(position).getString("subject"));
                holder.textview_date.setText(assignmentArray.getJSONObject(position).getString("heading"));
                holder.imageButton_download_assignment.setOnClickListener(mOnClickListener);
                holder.imageButton_upload_assignment.setOnClickListener(uploadClickListener);
            } catch (Exception e) {
            }
            return convertView;
        }

    }

}
