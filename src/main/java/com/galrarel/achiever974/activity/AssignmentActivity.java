/*
 * Loads the student's assignment list from the server and lets the user download each assignment's
 * attached file to external storage. onCreate attaches an adapter to the list and posts a Volley
 * JSON request. The request's response replaces assignmentArray and notifies the adapter, which
 * reads every row straight from that array. Tapping a row's download button checks storage
 * permission, opens a progress dialog through showProgress and runs downloadFile on a new thread,
 * which posts progress back to the UI thread. The volatile running flag is shared by the dialog's
 * Cancel button and the download loop. showProgress must run before downloadFile, because the loop
 * and showError both use mProgressDialog.
 */
package com.galrarel.achiever974.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.galrarel.achiever974.R;
import com.galrarel.achiever974.Volley.VolleySingleton;
import com.galrarel.achiever974.util.AlertBoxUtil;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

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

public class AssignmentActivity extends AppCompatActivity {

    private static final String TAG = "AssignmentActivity";

    EfficientAdapter customAdapter;
    ListView _listView_assignment;
    /**
     * Starts empty, so getCount returns 0 and the list shows no rows until the server response
     * replaces the array.
     */
    JSONArray assignmentArray = new JSONArray();

    ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assignment);

        if (Config.mode == "") {
            Config.setInformation(getApplicationContext());
        }

        Answers.getInstance().logCustom(new CustomEvent("Assignment"));

        _listView_assignment = (ListView) findViewById(R.id.listView_assignment);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        customAdapter = new EfficientAdapter(this);
        _listView_assignment.setAdapter(customAdapter);

        // The request is sent only after the adapter is attached, because the response handler
        // calls notifyDataSetChanged on it.
        getAssignmentData(this);
    }



    private void getAssignmentData(final Context context) {
        progressBar.setVisibility(View.VISIBLE);

        String url = Config.GetUrl() + "AppAssignment";
        final Map<String, String> params;
        // The returned map becomes the JSON POST body below, built from the service code and the
        // student id.
        params = CreateRequestClass.CreateRequest("150", Config.studentId);
        final AlertBoxUtil alertBoxUtil = new AlertBoxUtil();
        JSONObject postParam = new JSONObject(params);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, postParam, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                progressBar.setVisibility(View.GONE);

                try {
                    // A code of 0 means the server sent a message instead of a list, and
                    // dismissing that alert leaves the screen. Any other code is read as success,
                    // and the "data" array replaces the current one. A missing "code" or "data"
                    // key throws a JSONException, which goes to the catch below.
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        // The alert is shown only while the activity is alive, since a late
                        // response can arrive after the user has left, and a finishing activity
                        // cannot host a dialog.
                        if (!AssignmentActivity.this.isFinishing() && !AssignmentActivity.this.isDestroyed()) {
                            alertBoxUtil.confirmationAlert(context, "", jsonObject.getString("message"), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    onBackPressed();
                                    alertBoxUtil.release();
                                }
                            });
                        }
                    } else {
                        assignmentArray = jsonObject.getJSONArray("data");
                        customAdapter.notifyDataSetChanged();
                    }

                } catch (JSONException e) {
                    // Malformed or incomplete JSON is treated as a server error, and dismissing
                    // that alert also closes the screen.
                    e.printStackTrace();
                    if (!AssignmentActivity.this.isFinishing() && !AssignmentActivity.this.isDestroyed()) {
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
                // The progress bar is hidden here only while the activity is alive, together with
                // the error report.
                if (!AssignmentActivity.this.isFinishing() && !AssignmentActivity.this.isDestroyed()) {
                    progressBar.setVisibility(View.GONE);
                    Config.showJsonError(context, error, true);
                }
            }
        });

        jsObjRequest.setTag(TAG);

        // Each attempt gets a 20000 ms timeout, with Volley's default retry count and backoff
        // multiplier.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(jsObjRequest);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            AssignmentActivity.this.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the file extension found in the URL. When no extension can be taken from the URL it
     * falls back to "jpg", which is then used as the saved file's suffix.
     */
    public String getFileExtension(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        return extension == null || extension.isEmpty() ? "jpg" : extension;
    }



    /**
     * Written by the download thread and read by the runnable posted to the UI thread; it holds a
     * value from 0 to 100 for the progress dialog.
     */
    int downloadedPercent = 0;
    ProgressDialog mProgressDialog;

    public static final int DIALOG_DOWNLOAD_PROGRESS = 0;

    /**
     * Runs on the background thread started by a row click. It creates the target folder, streams
     * the body of fileUrl into "<fileName>.<ext>" inside it, and reports progress on the UI
     * thread. Each exception it catches ends in showError, which also dismisses the dialog.
     */
    void downloadFile(String fileName, String fileUrl) {

        try {
            final File root = new File(Environment.getExternalStorageDirectory(), "/" + getString(R.string.app_name) + "/" + Config.fName);

            if (!root.exists()) {
                // A failed mkdirs reports the error and stops the download.
                if (!root.mkdirs()) {
                    showError("Download Failed", "Problem creating folder");
                    return;
                }
            }
            String extension = getFileExtension(fileUrl);

            final File target = new File(root, fileName + "." + extension);
            // The separator is appended so that a sibling folder whose name merely begins with
            // root's name fails the prefix test. For example, a subject containing "../" resolves
            // outside root, and the download stops here.
            String rootPath = root.getCanonicalPath() + File.separator;
            if (!target.getCanonicalPath().startsWith(rootPath)) {
                showError("Download Failed", "Please try again later.");
                return;
            }

            URL url = new URL(fileUrl);
            URLConnection connection = url.openConnection();
            connection.connect();
            // The connection is used only for its Content-Length, which is -1 when the server
            // sends none. The bytes themselves are read from the separate stream that
            // url.openStream() opens.
            int fileLength = connection.getContentLength();
            Log.d("ANDRO_ASYNC", "Lenght of file: " + fileLength);
            InputStream input = new BufferedInputStream(url.openStream());
            OutputStream output = new FileOutputStream(target);
            byte data[] = new byte[1024];
            long total = 0;
            int count;
            // Reads 1024-byte chunks until the end of the stream or until Cancel clears running.
            // The flag is checked first, so a cancelled download makes no further read.
            while (running && (count = input.read(data)) != -1) {
                total += count;
                // Example: total = 512000 bytes of fileLength = 1024000 gives 50. The total is a
                // long so total * 100 does not overflow an int on large files. An unknown length
                // (-1) shows 0%.
                downloadedPercent = fileLength > 0 ? (int) (total * 100 / fileLength) : 0;
                // The dialog may only be touched on the UI thread, so the current percent is
                // posted after each chunk.
                this.runOnUiThread(new Runnable() {
                    public void run() {
                        mProgressDialog.setProgress(downloadedPercent);
                    }
                });
                output.write(data, 0, count);
            }

            // After a cancel the partially written file is deleted. The streams are then flushed
            // and closed as on a normal finish.
            if (!running) {
                if (target.exists()) {
                    target.delete();
                }
            }

            output.flush();
            output.close();
            input.close();
            this.runOnUiThread(new Runnable() {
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
        } catch (final Exception e) {
            showError("Download Failed", "Please try again later.");
        }
    }

    /**
     * Safe to call from the download thread because all work is posted to the UI thread. It closes
     * the progress dialog and shows an alert whose button only releases that alert.
     */
    void showError(final String title, final String err) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                mProgressDialog.dismiss();
                final AlertBoxUtil alertBoxUtil = new AlertBoxUtil();
                alertBoxUtil.confirmationAlert(AssignmentActivity.this, title, err, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertBoxUtil.release();
                    }
                });
            }
        });
    }

    /**
     * volatile, so the download thread sees the Cancel button's write without locking.
     */
    private volatile boolean running = false;
    /**
     * Sets running before the dialog exists, so a download thread started right after this call
     * enters its loop.
     */
    void showProgress(String fileName) {
        running = true;
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(fileName);
        mProgressDialog.setMessage("Downloading, Please Wait!");
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancel only clears the flag and closes the dialog. The download thread notices
                // on its next loop check and removes the partial file.
                running = false;
                mProgressDialog.cancel();
            }
        });
        mProgressDialog.setMax(100);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.show();
    }


    /**
     * Renders one row per element of assignmentArray, showing its "subject" and "heading" and a
     * download button that shares a single click listener.
     */
    private class EfficientAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public EfficientAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        private View.OnClickListener mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's parent is the row view, so getPositionForView maps the click back
                // to the index in assignmentArray. This holds even for recycled rows.
                int position = _listView_assignment.getPositionForView((View) view.getParent());
                try {
                    final String url = assignmentArray.getJSONObject(position).getString("file");

                    // Example: a subject of "Math: Unit 2" becomes the file name "Math_Unit_2".
                    final String fileName = assignmentArray.getJSONObject(position).getString("subject").replace(":", "").replace(" ","_");


                    // Below Android M, storage permission is granted at install, so the download
                    // starts at once.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(AssignmentActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            Toast.makeText(AssignmentActivity.this, "Write External Storage permission allows us to download file. Please allow in App Settings for additional functionality.", Toast.LENGTH_LONG).show();

                            // This tap does not download. Request code 1 leads to
                            // onRequestPermissionsResult, which only shows a toast, so the user
                            // must tap again after granting.
                            ActivityCompat.requestPermissions(AssignmentActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                        } else {
                            showProgress(fileName);
                            // The download runs off the UI thread because it does blocking network
                            // and file I/O.
                            new Thread(new Runnable() {
                                public void run() {
                                    downloadFile(fileName, url);
                                }
                            }).start();
                        }
                    }else {
                        showProgress(fileName);
                        new Thread(new Runnable() {
                            public void run() {
                                downloadFile(fileName, url);
                            }
                        }).start();
                    }

                } catch (Exception e) {

                }
            }
        };

        public int getCount() {
            return assignmentArray.length();
        }

        public Object getItem(int position) {
            // Returns the position itself rather than the JSON row.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A view with no ViewHolder tag is treated as new and inflated fresh.
            if (convertView == null || convertView.getTag() == null) {
                convertView = mInflater.inflate(R.layout.row_assignment, null);
                holder = new ViewHolder();
                holder.textview_subject = (TextView) convertView.findViewById(R.id.textView_subject);
                holder.textview_date = (TextView) convertView.findViewById(R.id.textView_date);

                holder.imageButton_download_assignment = (ImageButton) convertView.findViewById(R.id.imageButton_download_assignment);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            try {
                // optString yields an empty string for missing keys, so a row still renders.
                holder.textview_subject.setText(assignmentArray.getJSONObject(position).optString("subject"));
                holder.textview_date.setText(assignmentArray.getJSONObject(position).optString("heading"));

                holder.imageButton_download_assignment.setOnClickListener(mOnClickListener);

            } catch (Exception e) {

            }
            return convertView;
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        // Case 1 matches the request code used by the download button.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Permission Granted, Now you can download file.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, "Permission Denied, You cannot download file.", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    static class ViewHolder {
        TextView textview_subject;
        TextView textview_date;

        ImageButton imageButton_download_assignment;
    }

}
