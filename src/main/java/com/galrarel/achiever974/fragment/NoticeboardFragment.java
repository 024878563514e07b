/*
 * Lists notice-board items fetched by POST. Items come from AppCircular when the "pos" argument is
 * 0 or any value other than 1, and from AppNews when it is 1. Only when "pos" is 0 can rows with a
 * "file" URL be opened in NoticeBoardDetailActivity or downloaded to external storage. The
 * download button's shared listener checks the storage permission, opens a ProgressDialog through
 * showProgress and runs downloadFile on a new thread. That thread and the dialog's Cancel button
 * share the volatile running flag: showProgress sets it, Cancel clears it, and the copy loop stops
 * when it reads false.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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
import com.galrarel.achiever974.activity.Config;
import com.galrarel.achiever974.activity.CreateRequestClass;
import com.galrarel.achiever974.activity.NoticeBoardDetailActivity;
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

public class NoticeboardFragment extends Fragment {
    private static final String TAG = "DailyWorkActivity";


    /**
     * Items from the last reply, each read for "heading", "description" and "file". The array
     * stays with the fragment instance, so a recreated view reuses it instead of fetching again.
     */
    JSONArray adapterArray = new JSONArray();
    ProgressDialog mProgressDialog;
    /**
     * Volatile because the UI thread writes it (showProgress and Cancel) and the download thread
     * reads it in its copy loop.
     */
    private volatile boolean running = false;
    ListView _listView_assignment;
    ProgressBar progressBar;
    EfficientAdapter customAdapter;
    /**
     * Written on the download thread just before each Runnable that reads it is posted to the UI
     * thread.
     */
    int downloadedPercent = 0;
    /**
     * Copied from the "pos" argument: 1 selects news and every other value selects circulars, but
     * only 0 enables opening and downloading files.
     */
    int type = 0;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View myInflatedView = inflater.inflate(R.layout.activity_daily_work, container, false);

        Bundle args = getArguments(); // your arguments are available here
        // A Bundle must be supplied; if it has no "pos" key, the value reads as 0.
        type = args.getInt("pos");

        _listView_assignment = myInflatedView.findViewById(R.id.listView_assignment);
        progressBar = myInflatedView.findViewById(R.id.progressBar);
        customAdapter = new EfficientAdapter(getActivity());

        _listView_assignment.setAdapter(customAdapter);

        // Request ids "80" and "90" pair with the circular and news endpoints that getNewsData
        // picks for the same value.
        String requestId = "";
        if (type == 0) {
            requestId = "80";
        } else if (type == 1) {
            requestId = "90";
        } else {
            requestId = "80";
        }

        // Only an empty array triggers a fetch, so a retained fragment shows its cached rows. A
        // reply with an empty "data" array is fetched again the next time the view is created.
        if (adapterArray.length() == 0) {

            getNewsData(getActivity(), type, requestId);

        } else {
            progressBar.setVisibility(View.GONE);
        }

        _listView_assignment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (type == 0) {
                    try {
                        final String urlText = adapterArray.getJSONObject(position).getString("file");

                        // Rows with an empty "file" do nothing on click.
                        if (urlText.length() > 0) {

                            Intent intent = new Intent(getActivity(), NoticeBoardDetailActivity.class);
                            // For example, a heading of "Sports Day" becomes the title "SPORTS
                            // DAY".
                            intent.putExtra("Title", adapterArray.getJSONObject(position).getString("heading").toUpperCase());
                            intent.putExtra("Url", urlText);
                            startActivity(intent);

                        }
                    } catch (Exception ex) {

                    }
                }
            }
        });
        return myInflatedView;
    }

    /**
     * pos picks the endpoint, and requestId goes into the body along with the student and school
     * ids. The list stays hidden after code 0, after a reply with no readable "code", and after a
     * network failure; only the alert is shown.
     */
    private void getNewsData(final Context context, int pos, String requestId) {
        progressBar.setVisibility(View.VISIBLE);
        _listView_assignment.setVisibility(View.GONE);
        String url;

        String mainUrl = Config.GetUrl();
        if (pos == 0) {
            url = mainUrl + "AppCircular";
        } else if (pos == 1) {
            url = mainUrl + "AppNews";
        } else {
            url = mainUrl + "AppCircular";
        }

        Map<String, String> params = CreateRequestClass.CreateRequest(requestId, Config.studentId);
        params.put("schoolid", Config.schoolId);

        final AlertBoxUtil alertBoxUtil = new AlertBoxUtil();

        JSONObject obj = new JSONObject(params);

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                url, obj,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        progressBar.setVisibility(View.GONE);

                        try {
                            int code = response.getInt("code");
                            // Any non-zero code is treated as success and must then carry a "data"
                            // array.
                            if (code == 0) {

                                if (getActivity() != null)
                                    alertBoxUtil.confirmationAlert(context, "", response.getString("message"), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            alertBoxUtil.release();
                                        }
                                    });
                            } else {
                                _listView_assignment.setVisibility(View.VISIBLE);
                                adapterArray = response.getJSONArray("data");
                                customAdapter.notifyDataSetChanged();

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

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
                if (getActivity() != null) {
                    progressBar.setVisibility(View.GONE);
                    // Reporting this VolleyError is left to Config.showJsonError.
                    Config.showJsonError(context, error, true);
                }
            }
        });

        // Adding request to request queue
        jsonObjReq.setTag(TAG);
        // Each attempt times out after 20000 ms, with Volley's default retries and backoff.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // getActivity() is dereferenced, so the fragment must be attached.
        VolleySingleton.getInstance(getActivity().getApplicationContext()).addToRequestQueue(jsonObjReq);
    }

    /**
     * Holds the row's cached views and is stored as the row's tag.
     */
    static class ViewHolder {
        TextView textView_count;
        TextView textview_subject;
        TextView textview_date;
        ImageView imageButton_download_assignment;

    }

    /**
     * Returns the URL's file extension; it defaults to "pdf" when the URL has none.
     */
    public String getFileExtension(String url) {
        // For a URL whose path ends in /notice.docx this yields "docx"; a path with no extension
        // yields an empty string, so "pdf" is used.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);

        if (extension == null || extension.isEmpty())
            return "pdf";
        else
            return extension;
    }

    /**
     * Runs on the worker thread started by mOnClickListener and needs showProgress to have run
     * first, since it reads running and updates mProgressDialog. The file is saved as external
     * storage / app name / Config.fName / fileName.extension, and every failure is reported
     * through showError, which also dismisses the dialog.
     */
    void downloadFile(String fileName, String urlText) {

        try {
            File rootFile = new File(Environment.getExternalStorageDirectory(), "/" + getString(R.string.app_name) + "/" + Config.fName);
            if (!rootFile.exists()) {
                // A failed mkdirs shows the error and stops the download.
                if (!rootFile.mkdirs()) {
                    showError("Download Failed", "Problem creating folder");
                    return;
                }
            }

            String extension = getFileExtension(urlText);

            File outFile = new File(rootFile, fileName + "." + extension);
            // Refuses any name whose resolved path falls outside rootFile; for example, a heading
            // containing "../" would otherwise write beyond the folder.
            if (!outFile.getCanonicalPath().startsWith(rootFile.getCanonicalPath() + File.separator)) {
                showError("Download Failed", "Please try again later.");
                return;
            }

            URL url = new URL(urlText);
            // This first connection only supplies the Content-Length; the bytes come from a second
            // request made by url.openStream().
            URLConnection connection = url.openConnection();
            connection.connect();
            // this will be useful so that you can show a typical 0-100% progress bar
            int fileLength = connection.getContentLength();
            Log.d("ANDRO_ASYNC", "Lenght of file: " + fileLength);


            // download the file
            InputStream input = new BufferedInputStream(url.openStream());
            OutputStream output = new FileOutputStream(outFile);

            byte data[] = new byte[1024];
            long total = 0;
            int count;


            // the loop stops early when the download is cancelled
            while (running) {

                // read returns up to 1024 bytes, or -1 at the end of the stream.
                count = input.read(data);

                if (count == -1)
                    break;

                total += count;
                // Percentage of bytes received, for example 51200 of 204800 gives 25.
                // getContentLength() returns -1 when the length is unknown, which shows 0%.
                downloadedPercent = fileLength > 0 ? (int) (total * 100 / fileLength) : 0;
                // The dialog belongs to the UI thread, so each chunk posts its progress update
                // there.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDialog.setProgress(downloadedPercent);
                    }
                });

                output.write(data, 0, count);

            }

            // a cancelled download leaves no partial file behind
            if (!running) {
                if (outFile.exists()) {
                    outFile.delete();
                }
            }
            output.flush();

            // closing streams
            output.close();
            input.close();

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
            // Also catches a null getActivity() if the fragment detaches mid-download; showError
            // then shows nothing.
            showError("Download Failed", "Please try again later.");
        }
    }

    /**
     * Called from the worker thread. It posts to the UI thread, dismisses the progress dialog and
     * shows head and err in an alert; nothing is shown once the fragment is detached.
     */
    void showError(final String head, final String err) {
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog.dismiss();
                    AlertBoxUtil boxUtil = new AlertBoxUtil();
                    boxUtil.confirmationAlert(getActivity(), head, err, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boxUtil.release();
                        }
                    });
                }
            });
    }

    /**
     * Must run on the UI thread before the download thread starts, because it sets running to
     * true. Otherwise the copy loop would exit at once and the empty file would be deleted.
     */
    void showProgress(final String msg) {
        AdsClass.saveAdCount();
        running = true;
        mProgressDialog = new ProgressDialog(getActivity());

        mProgressDialog.setTitle(msg);

        mProgressDialog.setMessage("Downloading, Please Wait!");
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Clearing running lets the worker leave its loop and delete the partial file;
                // cancel only closes the dialog.
                running = false;
                mProgressDialog.cancel();

            }
        });
        // A maximum of 100 matches the percentage computed in downloadFile.
        mProgressDialog.setMax(100);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.show();
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // getPositionForView maps the button's parent, a view inside the row, to the list
            // position that indexes adapterArray.
            final int position = _listView_assignment.getPositionForView((View) v.getParent());

            try {
                final String urlText = adapterArray.getJSONObject(position).getString("file");
                // Colons are removed, then spaces become underscores; for example, "Exam Notice:
                // Term 1" becomes "Exam_Notice_Term_1". Other characters are kept as they are.
                final String fileName = adapterArray.getJSONObject(position).getString("heading").replace(":", "").replace(" ", "_");

                // Runtime permission checks apply from Android 6.0; older versions go straight to
                // the download.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);

                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

                        Toast.makeText(getActivity(), "Write External Storage permission allows us to download file. Please allow in App Settings for additional functionality.", Toast.LENGTH_LONG).show();
                        // The download is not started on this tap; after granting, the user has to
                        // tap the button again. Request code 1 is the one handled in
                        // onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);

                    } else {

                        showProgress(fileName);

                        new Thread(new Runnable() {
                            public void run() {
                                downloadFile(fileName, urlText);
                            }
                        }).start();

                    }
                } else {

                    showProgress(fileName);

                    new Thread(new Runnable() {
                        public void run() {
                            downloadFile(fileName, urlText);
                        }
                    }).start();

                }


            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Answers the code-1 request from mOnClickListener with a toast only. Only the first result,
     * write access, is checked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {


        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getActivity(), "Permission Granted, Now you can download file.", Toast.LENGTH_LONG).show();

                } else {
                    Toast.makeText(getActivity(), "Permission Denied, You cannot download file.", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }


    private class EfficientAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public EfficientAdapter(Context context) {

            mInflater = LayoutInflater.from(context);

        }

        public int getCount() {
            return adapterArray.length();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView != null && convertView.getTag() != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = mInflater.inflate(R.layout.row_notice_board, null);

                holder = new ViewHolder();
                holder.textView_count = convertView.findViewById(R.id.textView_count);
                holder.textview_subject = convertView.findViewById(R.id.textView_subject);
                holder.textview_date = convertView.findViewById(R.id.textView_date);

                holder.imageButton_download_assignment = convertView.findViewById(R.id.imageButton_download_assignment);

                convertView.setTag(holder);
            }

            try {

                // Downloads are offered only for type 0 rows with a non-empty "file". All such
                // rows share mOnClickListener, which finds its row by list position.
                if (type == 0) {
                    if (adapterArray.getJSONObject(position).getString("file").length() > 0) {
                        holder.imageButton_download_assignment.setVisibility(View.VISIBLE);
                        holder.imageButton_download_assignment.setOnClickListener(mOnClickListener);
                    } else {
                        holder.imageButton_download_assignment.setVisibility(View.GONE);
                    }
                } else {
                    holder.imageButton_download_assignment.setVisibility(View.GONE);
                }
                // Numbering is 1-based: position 0 shows "1".
                holder.textView_count.setText("" + (position + 1));
                holder.textview_subject.setText(adapterArray.getJSONObject(position).getString("heading"));

                // The "description" text is shown in the date field.
                holder.textview_date.setText(adapterArray.getJSONObject(position).getString("description"));


            } catch (Exception ex) {

            }


            return convertView;
        }


    }

}
