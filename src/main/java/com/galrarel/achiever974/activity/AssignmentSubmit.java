/*
 * Lets the user pick a camera photo or a PDF and upload it with a remark as the submission for the
 * assignment whose id comes in the launching intent. The Select File button checks storage
 * permission and then shows a Camera/File dialog. Camera photos pass through a cropper, and the
 * chosen file's path is stored in uploadFilePath by onActivityResult. The update button checks
 * that this path names an existing file and then calls submitAssignment. submitAssignment
 * compresses images and sends a multipart POST through Ion. On success the fields are cleared, and
 * the result code tells the caller whether the assignment id was "0".
 */
package com.galrarel.achiever974.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.galrarel.achiever974.R;
import com.galrarel.achiever974.util.AlertBoxUtil;
import com.galrarel.achiever974.util.FilePath;
import com.galrarel.achiever974.util.ImageCompression;
import com.galrarel.achiever974.util.ProgressDialogClass;
import com.galrarel.achiever974.util.ReadWriteJsonFileUtils;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssignmentSubmit extends AppCompatActivity {

    private static final String TAG = "EditProfileActivity";
    Toolbar _mToolbar;
    EditText editText_description;
    EditText editText_remark;
    Button _updateButton;
    TextView selectClass;

    String assignmentid;
    String title;
    /**
     * Empty until a file is chosen. update treats any path with no existing file as nothing
     * chosen, and setBlankAllFiled resets it after a successful upload.
     */
    String uploadFilePath = "";
    /**
     * Reset to "0" in update when empty; it is not part of the upload.
     */
    String selectedClassId = "0";
    ArrayList<String> arrayClass = new ArrayList<String>();

    JSONArray classJsonArray;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assignment_submit);

        if (Config.mode == "") {
            Config.setInformation(getApplicationContext());
        }
        // The launching intent must carry an "assignmentid" extra; getExtras returns null for an
        // intent with no extras at all.
        assignmentid = getIntent().getExtras().getString("assignmentid");
        title = "Assignment";

        _mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(_mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final Drawable upArrow = getResources().getDrawable(R.drawable.icon_back);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setTitle(Config.titleText( getApplicationContext(),"Add "+title));


        editText_remark = (EditText) findViewById(R.id.editText_remark);
        _updateButton = (Button) findViewById(R.id.btn_update);


        selectedFile = (TextView) findViewById(R.id.selectedFile);
        selectedFile.setText("");
        final Button buttonSelectFile = (Button) findViewById(R.id.selectFile);
        _updateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                update();
            }
        });

        // Order matters: the dialog handler treats index 0 as Camera and any other index as File.
        String[] arraySpinner = new String[]{
                "Camera", "File"
        };

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, arraySpinner);

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

        builder.setTitle("Select File");


        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    boolean result = true;

                    // On Android M and above, the camera opens here only if permission is already
                    // held. Otherwise the request's answer reaches onRequestPermissionsResult,
                    // which opens the camera when permission is granted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        result = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

                        if (!result) {

                            ActivityCompat.requestPermissions(AssignmentSubmit.this,
                                    new String[]{android.Manifest.permission.CAMERA},
                                    REQUEST_CAMERA);

                        }
                    }

                    if(result) {
                        openCamera();
                    }

                } else {
                    Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    // The file picker offers only PDF documents.
                    galleryIntent.setType("application/pdf");
                    startActivityForResult(galleryIntent, PICK_FROM_FILE);
                }

            }
        });


        // Built once and reused by the Select File button and by the storage-permission callback.
        dialog = builder.create();


        buttonSelectFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    boolean result = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

                    if (!result) {
                        ActivityCompat.requestPermissions(AssignmentSubmit.this,
                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                REQUEST_WRITE_STORAGE);
                    } else {
                        dialog.show();
                    }
                } else {
                    dialog.show();
                }
            }
        });

        final ReadWriteJsonFileUtils readWriteJsonFileUtils = new ReadWriteJsonFileUtils(this);
        String strJson = readWriteJsonFileUtils.readJsonFileData("login", "login");

        if (strJson != null) {
            try {
                // The stored login JSON is parsed and the result is not kept. A parse failure is
                // caught, so a malformed file does not stop the screen from opening.
                new JSONObject(strJson);
            } catch (Exception ex) {
                try {
                    ex.fillInStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    AlertDialog dialog;

    /**
     * The camera writes to a fixed image.png in the app's pictures folder, and onActivityResult
     * reads that same path back for cropping. Each capture overwrites the previous one.
     */
    public void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + File.separator + "image.png");

        Uri imgUri;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            imgUri = Uri.fromFile(file);
        } else {
            imgUri = FileProvider.getUriForFile(this, this.getApplicationContext().getPackageName() + ".provider", file);
        }

        intent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);

        try {
            intent.putExtra("return-data", true);

            startActivityForResult(intent, PICK_FROM_CAMERA);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    static final int REQUEST_WRITE_STORAGE = 112;
    static final int REQUEST_CAMERA = 113;

    private static final int PICK_FROM_CAMERA = 1;
    private static final int PICK_FROM_FILE = 3;


    TextView selectedFile;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results of every request are ignored, leaving any earlier selection
        // in place.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            ImageCompression imageCompression = new ImageCompression(AssignmentSubmit.this);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                // The cropped file's path replaces the camera path that performCrop stored.
                uploadFilePath = resultUri.getPath();

                File file = new File(uploadFilePath);


                selectedFile.setText(file.getName());

                Uri.fromFile(new File(imageCompression.compressImage(uploadFilePath)));

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.getError();
            }

        } else if (requestCode == PICK_FROM_CAMERA) {
            // The camera result arrives by the fixed output file rather than in data, so the same
            // path as in openCamera is rebuilt.
            File f = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + File.separator + "image.png");
            performCrop(f.getAbsolutePath());
        } else if (requestCode == PICK_FROM_FILE) {

            try {
                Uri selectedFileUri = data.getData();

                // FilePath.getPath turns the picked URI into a file path. Any exception, including
                // one caused by a null data intent, is caught, and the activity result is set to
                // cancelled.
                uploadFilePath = FilePath.getPath(this, selectedFileUri);
                File file = new File(uploadFilePath);
                selectedFile.setText(file.getName());

            } catch (Exception e) {
                e.printStackTrace();

                setResult(RESULT_CANCELED, new Intent());
            }
        }
    }

    /**
     * Stores the camera image as the upload path before cropping, so if the crop is cancelled the
     * uncropped photo stays selected. A missing file does nothing.
     */
    void performCrop(String picPath) {
        try {
            //Start Crop Activity

            File f = new File(picPath);

            if (f.exists()) {

                Uri imageUri = Uri.fromFile(f);


                uploadFilePath = picPath;

                CropImage.activity(imageUri)
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .start(this);
            }
        }
        // respond to users whose devices do not support the crop action
        catch (ActivityNotFoundException anfe) {
            // display an error message
            String errorMessage = "Your device doesn't support the crop action!";
            Toast toast = Toast
                    .makeText(this, errorMessage, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_WRITE_STORAGE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Once storage access is granted, the picker dialog opens directly, so the
                    // user does not need to tap again.
                    dialog.show();
                } else {
                    Toast.makeText(getApplicationContext(), "The app was not allowed to write to your storage. Hence, it cannot function properly. Please consider granting it this permission", Toast.LENGTH_LONG).show();
                }
            }
            break;
            case REQUEST_CAMERA:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                } else {
                    Toast.makeText(getApplicationContext(), "The app was not allowed to Camera Permission. Hence, it cannot function properly. Please consider granting it this permission", Toast.LENGTH_LONG).show();
                }
                break;
        }

    }
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * An empty uploadFilePath gives a File that does not exist, so the "select a file" toast is
     * shown instead of uploading.
     */
    public void update() {
        String remark = editText_remark.getText().toString();

        try {

            if (selectedClassId.length() == 0)
                selectedClassId = "0";

            File f = new File(uploadFilePath);

            if (f.exists()) {
                submitAssignment(this, remark, assignmentid);
            } else {
                Toast.makeText(this, "Please select a file.", Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            Toast.makeText(this, "Please select assignment file.", Toast.LENGTH_LONG).show();
            ex.printStackTrace();
        }

    }



    /**
     * Shows a blocking progress dialog, builds the multipart upload, and handles the JSON reply in
     * Ion's callback, which dismisses the dialog first in every case.
     */
    public void submitAssignment(final Context context, String remark, final String assignmentid) {
        ProgressDialogClass.showProgressDialog(this, "Saving...");
        String url = Config.GetUrl() + "AppAssignmentSubmit";

        final AlertBoxUtil alertBoxUtil = new AlertBoxUtil();

        ImageCompression imageCompression = new ImageCompression(AssignmentSubmit.this);

        File f = null;
        // Files judged to be images by their name are compressed before upload; others, such as
        // PDFs, are sent as they are.
        if (isImageFile(uploadFilePath)) {
            f = new File(imageCompression.compressImage(uploadFilePath));
        } else {
            f = new File(uploadFilePath);
        }
        // The file is sent under "file". The service id, device and location fields from Config,
        // the student and assignment ids, and the remark are sent as multipart text fields.
        Ion.with(this)
                .load(url)
                .setMultipartFile("file", f)
                .setMultipartParameter("serviceid", "151")
                .setMultipartParameter("deviceid", Config.deviceId)
                .setMultipartParameter("mode", Config.mode)
                .setMultipartParameter("version", Config.version)
                .setMultipartParameter("ip", Config.ip)
                .setMultipartParameter("model", Config.model)
                .setMultipartParameter("deviceversion", Config.deviceVersion)
                .setMultipartParameter("manufacture", Config.manufacture)
                .setMultipartParameter("lat", Config.latitude)
                .setMultipartParameter("lon", Config.longitude)
                .setMultipartParameter("location", Config.location)
                .setMultipartParameter("regid", Config.RId)
                .setMultipartParameter("studentid", Config.studentId)
                .setMultipartParameter("appid", "com.galrarel.achiever974")
                .setMultipartParameter("scid", Config.scid)
                .setMultipartParameter("id", assignmentid)
                .setMultipartParameter("remark", remark)

                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        ProgressDialogClass.dismissProgressDialog();
                        // e is set for network or parse failures. Otherwise the reply must hold an
                        // integer "code" and a string "message".
                        if (e != null) {
                            Toast.makeText(context, "Some Error occur. Please try again.", Toast.LENGTH_LONG).show();
                        } else {
                            final int code = result.get("code").getAsInt();
                            // Only code 1 counts as success; it clears the form before showing the
                            // server's message.
                            if (code == 1) {

                                setBlankAllFiled();
                                alertBoxUtil.confirmationAlert(context, "", result.get("message").getAsString(), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        alertBoxUtil.release();
                                        // Result 100 is returned when the id is "0" and 200
                                        // otherwise, so the caller can tell the two cases apart.
                                        if (assignmentid.equals("0")) {
                                            setResult(100);
                                        } else {
                                            setResult(200);
                                        }

                                        onBackPressed();
                                    }
                                });


                            } else {
                                if (!AssignmentSubmit.this.isFinishing() && !AssignmentSubmit.this.isDestroyed()) {
                                    alertBoxUtil.confirmationAlert(context, "", result.get("message").getAsString(), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            alertBoxUtil.release();
                                        }
                                    });
                                }
                            }
                        }
                    }
                });
    }


    /**
     * Clearing uploadFilePath makes a second tap on update ask for a new file instead of uploading
     * the same one again.
     */
    public void setBlankAllFiled() {
        editText_remark.setText("");
        selectedFile.setText("");
        uploadFilePath = "";
    }

    /**
     * Decided from the file name alone. "scan.png" gives "image/png" and returns true, while
     * "notes.pdf" gives a type not starting with "image" (or null) and returns false.
     */
    public boolean isImageFile(String path) {
        String mimeType = URLConnection.guessContentTypeFromName(path);
        return mimeType != null && mimeType.startsWith("image");
    }

}
