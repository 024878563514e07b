/*
 * Shows one work image fetched by URL and saves a copy of it to external storage when the user
 * asks. onCreate loads the image through Universal Image Loader and scales it to the screen width.
 * A tap on the imageView_close view checks the storage permission, opens the progress dialog
 * through showProgress and runs downloadFile on a new thread. The volatile running flag is the
 * shared state: showProgress sets it, the dialog's Cancel button clears it, and downloadFile
 * checks it to stop, to delete the partial file and to hold back error alerts. The worker reports
 * progress through downloadedPercent and runOnUiThread, and showError or the final dismiss closes
 * the dialog.
 */
package com.galrarel.achiever974.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.galrarel.achiever974.R;
import com.galrarel.achiever974.util.AlertBoxUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * To show a work image and let the user download it
 */
public class WorkImageActivity extends AppCompatActivity {

    /**
     * Each showProgress call creates a new dialog here; downloadFile and showError reach it only
     * through runOnUiThread.
     */
    ProgressDialog mProgressDialog;
    /**
     * Volatile because the download thread reads it while the UI thread writes it; it is true from
     * showProgress until Cancel is pressed.
     */
    private volatile boolean running = false;
    /**
     * Written by the download thread and read later by a posted UI runnable, so a later chunk may
     * overwrite the value before the runnable shows it.
     */
    int downloadedPercent = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_image);

        final ImageView workImageView = findViewById(R.id.imageView_pic);
        final ImageView close_iv = findViewById(R.id.imageView_close);
        final ProgressBar progressBar = findViewById(R.id.progressBar);

        // RGB_565 uses two bytes per pixel instead of four, and disk and memory caching let a
        // repeat load skip the network.
        final DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisk(true).cacheInMemory(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).defaultDisplayImageOptions(options).build();
        // The loader singleton must be initialised before the loadImage call below.
        ImageLoader.getInstance().init(config);

        if (Config.mode == "") {
            Config.setInformation(getApplicationContext());
        }
        Intent intent = getIntent();
        // The launching intent must carry extras with ImageUrl and workTitle; the same URL is
        // later passed to downloadFile.
        String imageUrl = intent.getExtras().getString("ImageUrl");
        final String workTitle = intent.getExtras().getString("workTitle");

        ImageLoader.getInstance().loadImage(imageUrl, options, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view,
                                        FailReason failReason) {
                // On a failed load the profile_pic drawable is shown instead.
                workImageView.setImageResource(R.drawable.profile_pic);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view,
                                          Bitmap loadedImage) {
                progressBar.setVisibility(View.GONE);
                if (loadedImage != null) {

                    // The bitmap is scaled to the full screen width with its aspect ratio kept,
                    // e.g. a 1080-pixel screen and a 400x300 image give 1080 * 300 / 400 = 810
                    // pixels of height.
                    int width = (int) getScreenWidth(WorkImageActivity.this);
                    int height;

                    // A zero dimension would make the ratio undefined, so the image falls back to
                    // a square of screen width.
                    if (loadedImage.getWidth() == 0 || loadedImage.getHeight() == 0)
                        height = width;
                    else
                        height = (int) (width * (float) loadedImage.getHeight()
                                / loadedImage.getWidth());

                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(loadedImage,
                            width, height, true);
                    workImageView.setImageBitmap(scaledBitmap);

                } else {
                    // A completed load with no bitmap shows the placeholder image.
                    workImageView.setImageResource(R.drawable.placeholder_img);
                }

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });

        // Tapping this view starts the download; it does not finish the activity.
        close_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Colons are removed and spaces become underscores, so "Art: Day 1" becomes
                    // "Art_Day_1".
                    final String fileName = workTitle.replace(":", "").replace(" ", "_");

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // On API 23 and up, without the write permission only a request with code
                        // 1 is made and no download starts; after granting, the user must tap
                        // again, since onRequestPermissionsResult only shows a toast.
                        if (ContextCompat.checkSelfPermission(WorkImageActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                            ActivityCompat.requestPermissions(WorkImageActivity.this,
                                    new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                            Manifest.permission.READ_EXTERNAL_STORAGE
                                    },
                                    1);
                        } else {
                            // showProgress must run before the thread starts so that running is
                            // already true when the read loop first tests it.
                            showProgress(fileName);

                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    downloadFile(fileName, imageUrl);
                                }
                            });
                            thread.start();
                        }
                    } else { //permission is automatically granted on sdk<23 upon installation

                        showProgress(fileName);

                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                downloadFile(fileName, imageUrl);
                            }
                        });
                        thread.start();

                    }


                } catch (Exception ignored) {

                }
            }
        });
    }

    /**
     * Returns the URL's extension, used as the file suffix; "jpg" when none is found.
     */
    public String getFileExtension(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        return extension == null || extension.isEmpty() ? "jpg" : extension;
    }

    /**
     * Runs on the worker thread. It builds the target folder from external storage, the app name
     * and Config.fName, creates it if missing, copies the URL's bytes into fileName.extension in
     * 1024-byte chunks, then either deletes the file after a cancel or asks the media scanner to
     * index it.
     */
    void downloadFile(String fileName, String fileUrl) {
        try {
            final File myFolder = new File(Environment.getExternalStorageDirectory(), "/" + getString(R.string.app_name) + "/" + Config.fName);

            // If creating the folder fails, an error is shown and the download stops.
            if (!myFolder.exists()) {
                boolean directoryStatus = myFolder.mkdirs();
                if (!directoryStatus) {
                    showError("Download Failed", "Problem creating folder");
                    return;
                }
            }

            String extension = getFileExtension(fileUrl);

            URL url = new URL(fileUrl);
            URLConnection connection = url.openConnection();
            // The length comes from this first connection, while the bytes are read from a second
            // stream that url.openStream() opens below.
            connection.connect();
            // this will be useful so that you can show a typical 0-100% progress bar
            int fileLength = connection.getContentLength();
            Log.d("ANDRO_ASYNC", "Lenght of file: " + fileLength);

            // download the file
            InputStream input = new BufferedInputStream(url.openStream());
            // The file name gets the URL's extension, e.g. Art_Day_1.png inside myFolder.
            OutputStream output = new FileOutputStream(myFolder + "/" + fileName + "." + extension);

            byte data[] = new byte[1024];
            long total = 0;
            int count;
            // Cancel takes effect at the next loop test; a chunk that has already been read is
            // still written.
            while (running && (count = input.read(data)) != -1) {

                total += count;
                // publishing the progress....
                // An unknown length (-1) shows 0%.
                downloadedPercent = fileLength > 0 ? (int) (total * 100 / fileLength) : 0;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDialog.setProgress(downloadedPercent);
                    }
                });
                // writing data to file
                output.write(data, 0, count);
            }
            // Points at the same path the output stream wrote to, rebuilt from the folder's
            // absolute path.
            File downloadedFile = new File(myFolder.getAbsolutePath() + "/" + fileName + "." + extension);

            // Tell the media scanner about the new file so that it is
            // immediately available to the user.
            if (!running) {

                //delete file since user has cancelled download
                if (downloadedFile.exists()) {
                    downloadedFile.delete();
                }
            } else {

                // On KitKat and later only the one file is scanned; older releases get a
                // media-mounted broadcast for the whole external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                    //Tell Media Scanner through Intent that new file has been downloaded
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri fileUri = Uri.fromFile(downloadedFile);
                    mediaScanIntent.setData(fileUri);
                    sendBroadcast(mediaScanIntent);


                } else {
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                            Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                }
            }

            // flushing output
            output.flush();

            // closing streams
            output.close();
            input.close();
            // The dialog is dismissed only after the streams close; on a cancelled run the Cancel
            // button has already cancelled it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog.dismiss();
                }
            });

        } catch (MalformedURLException e) {
            // A failure after Cancel is not reported, because running is already false by then.
            if (running) {
                showError("Download Failed", "Please try again later.");
            }
            e.printStackTrace();
        } catch (IOException e) {
            if (running) {
                showError("Download Failed", "Please try again later.");
            }
            e.printStackTrace();
        } catch (Exception e) {
            if (running) {
                showError("Download Failed", "Please try again later.");
            }
        }

    }

    /**
     * Posts to the UI thread so the download thread can call it. It dismisses the progress dialog,
     * so showProgress must have run first, then shows an alert whose button calls
     * AlertBoxUtil.release.
     */
    void showError(final String title, final String err) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.dismiss();
                final AlertBoxUtil alertBoxUtil = new AlertBoxUtil();
                alertBoxUtil.confirmationAlert(WorkImageActivity.this,
                        title, err, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertBoxUtil.release();
                            }
                        });
            }
        });

    }

    /**
     * Must be called on the UI thread before downloadFile starts. It sets running and builds a
     * horizontal dialog with a 0 to 100 range that matches downloadedPercent.
     */
    void showProgress(String fileName) {
        running = true;
        mProgressDialog = new ProgressDialog(WorkImageActivity.this);
        mProgressDialog.setTitle(fileName);
        mProgressDialog.setMessage("Downloading, Please Wait!");
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Clearing the flag is what stops the worker loop; cancelling the dialog alone
                // would leave the download running.
                running = false;
                mProgressDialog.cancel();
            }
        });
        mProgressDialog.setMax(100);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.show();
    }

    /**
     * Handles only request code 1 from the click listener. It judges the result by the first
     * entry, the write permission, and only shows a toast without starting a download.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {

            case 1: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(this, "Permission Granted, Now you can download file.", Toast.LENGTH_LONG).show();
                } else {

                    Toast.makeText(this, "Permission Denied, You cannot download file.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reads the default display's metrics and returns the width in pixels as a float, which
     * onCreate casts back to int.
     */
    public static float getScreenWidth(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        return outMetrics.widthPixels;
    }
}
