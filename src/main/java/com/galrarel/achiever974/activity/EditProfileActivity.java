/*
 * Lets a student edit their stored profile and optionally replace the profile photo, then posts
 * the changes to the server and copies them into the local database. onCreate fills the form from
 * the local student row and loads the current photo through the shared ImageLoader. Tapping the
 * photo asks for storage permission on Android M and later, then opens a camera/gallery chooser.
 * Either source goes through performCrop into a square crop, and the cropped file's path lands in
 * uploadFilePath. update checks the email, and updateProfile sends the fields, plus a Base64 PNG
 * of the compressed photo when that file exists. On success it clears the cached old photo and
 * rewrites the local row.
 */
package com.galrarel.achiever974.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.galrarel.achiever974.R;
import com.galrarel.achiever974.Volley.VolleySingleton;
import com.galrarel.achiever974.util.AlertBoxUtil;
import com.galrarel.achiever974.util.ImageCompression;
import com.galrarel.achiever974.util.ProgressDialogClass;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Updates user's personal information.
 */
public class EditProfileActivity extends AppCompatActivity {
    private static final String TAG = "EditProfileActivity";
    /**
     * Tells onActivityResult which source returned; crop results arrive under CropImage's own
     * request code instead.
     */
    private static final int PICK_FROM_CAMERA = 1;
    private static final int PICK_FROM_FILE = 3;
    private final int RESULT_CROP = 400;
    /**
     * Request code matched in onRequestPermissionsResult to reopen the chooser once storage access
     * is granted.
     */
    static final int REQUEST_WRITE_STORAGE = 112;
    static final int REQUEST_WRITE_CAMERA = 113;
    public static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE=23;
    EditText _emailText;
    EditText _phoneText;
    EditText _firstNameText;
    EditText _lastNameText;
    EditText _addressText;
    Button _updateButton;
    Toolbar _mToolbar;
    ImageView profileImageView;
    /**
     * Path of the image to upload; performCrop and a successful crop overwrite it, and update
     * sends a photo only when a file exists at this path.
     */
    String uploadFilePath = "";
    /**
     * Camera/gallery chooser, built once in onCreate and shown from the photo click or after
     * storage permission is granted.
     */
    AlertDialog dialog;
    /**
     * Display options shared by the ImageLoader configuration and by loadImage.
     */
    DisplayImageOptions options;
    /**
     * URL of the current photo from the local row; after a successful update a non-empty server
     * remark replaces it, and it is written back to the local row.
     */
    String imageUrl;

    /**
     * The chooser dialog is built before the photo click listener is attached, because that
     * listener and the permission callback both show it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        /* Binding the views. */
        _mToolbar = (Toolbar)findViewById(R.id.toolbar);
        _emailText = (EditText) findViewById(R.id.input_email);
        _phoneText = (EditText) findViewById(R.id.input_phone);
        _firstNameText = (EditText) findViewById(R.id.input_first_name);
        _lastNameText = (EditText) findViewById(R.id.input_last_name);
        _addressText = (EditText) findViewById(R.id.input_address);
        _updateButton = (Button) findViewById(R.id.btn_update);
        profileImageView = (ImageView)findViewById(R.id.profileImage);
        setSupportActionBar(_mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(Config.titleText(getApplicationContext(), "EDIT PROFILE"));

        /* Crashlytics events functionality */
        Answers.getInstance().logCustom(new CustomEvent("Edit Profile"));

        /* Assigning onClickListener to update button. On button click update() is called */
        _updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                update();
            }
        });

        // Database operations are performed to fetch student's details.
        DatabaseHelper helper = new DatabaseHelper(EditProfileActivity.this);
        helper.openDataBaseForWrite();
        // The row is read once and the helper closed right away; its keys fName, lName, address,
        // email, phone and profileImage feed the form and the photo.
        HashMap<String, String> user = helper.fetchStudentDataByStudentId(Config.studentId);
        helper.close();

        /* The adapter lets the user either capture a photo or pick one from the gallery.
         * The dialog's onClick() handles the actual selection.
         */
        String[] choices = {
                "Camera",
                "Gallery"
        };
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                EditProfileActivity.this, android.R.layout.select_dialog_item,choices);
        AlertDialog.Builder builder = new AlertDialog.Builder(EditProfileActivity.this);
        builder.setTitle("Select Image");
        builder.setAdapter( adapter, new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int item ) {
                // Item 0 is Camera and any other item is Gallery, matching the order of the
                // choices array.
                if (item == 0){
                    Intent intent	 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera writes to a fixed image.png at the external storage root, and
                    // onActivityResult rebuilds the same path to find the capture.
                    File file		 = new File(Environment.getExternalStorageDirectory(),"image.png");
                    Uri outputFileUri = (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) ? Uri.fromFile(file)
                            : FileProvider.getUriForFile(EditProfileActivity.this, getApplicationContext().getPackageName() + ".provider", file);
                    intent.putExtra( MediaStore.EXTRA_OUTPUT, outputFileUri);
                    try {
                        intent.putExtra("return-data", true);
                        // If no camera app exists, the ActivityNotFoundException is only logged,
                        // so the tap has no visible effect.
                        startActivityForResult(intent, PICK_FROM_CAMERA);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    Intent intent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, PICK_FROM_FILE);
                }
            }
        } );

        dialog = builder.create();

        /* Text fields are filled with student details fetched from the database */
        _firstNameText.setText(user.get("fName"));
        _lastNameText.setText(user.get("lName"));
        // The name fields can still be typed in, but long-press and text selection are turned off
        // for them.
        _firstNameText.setLongClickable(false);
        _firstNameText.setTextIsSelectable(false);
        _lastNameText.setLongClickable(false);
        _lastNameText.setTextIsSelectable(false);
        _addressText.setText(user.get("address"));
        _emailText.setText(user.get("email"));
        _phoneText.setText(user.get("phone"));

        /* onClickListener for profileImageView with the logic to display alert box */
        profileImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Below Android M the install-time grant applies, so the chooser opens at once;
                // otherwise a missing grant triggers a request, and onRequestPermissionsResult
                // opens the chooser if it is granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    int hasWriteStoragePermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(EditProfileActivity.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                REQUEST_WRITE_STORAGE);
                    }else {
                        dialog.show();
                    }
                }else {
                    dialog.show();
                }
            }
        });

        /* Handling student image */
        options = new DisplayImageOptions.Builder()
                .cacheOnDisk(true).cacheInMemory(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // RGB_565 uses half the memory per pixel of ARGB_8888, and disk plus memory caching lets
        // the photo reappear without a refetch; updateProfile later removes these entries by URL.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .build();
        ImageLoader.getInstance().init(config);
        imageUrl = user.get("profileImage");

        // With no stored URL the view keeps the image set by the layout.
        if (imageUrl != null) {
            loadImage();
        }
    }

    /**
     * Handles the results of the camera, the gallery and the cropping activity.
     * Photo that is cropped is set at the profileImageView.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK is dropped here, before the request code is looked at.
        if(resultCode != RESULT_OK) {return;}
        String selectedImagePath = "";
        if ( requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE){
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            ImageCompression imageCompression = new ImageCompression(this);
            if ( resultCode == RESULT_OK ) {
                // The cropped file becomes uploadFilePath and a compressed copy is shown as a
                // preview; updateProfile compresses uploadFilePath again when it sends the photo.
                uploadFilePath = result.getUri().getPath();
                Uri uri = Uri.fromFile(new File(imageCompression.compressImage(uploadFilePath)));
                profileImageView.setImageURI(uri);
            } else if ( resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE ) {
                result.getError();
                Uri uri = Uri.fromFile(new File(imageCompression.compressImage(uploadFilePath)));
                profileImageView.setImageURI(uri);
            }
        }else if(requestCode == PICK_FROM_CAMERA){
            // The camera result is read from the fixed capture path rather than from the returned
            // intent, and that file is passed to the cropper.
            File capturedFile = new File(Environment.getExternalStorageDirectory() + File.separator + "image.png");
            performCrop(capturedFile.getAbsolutePath());
        }else if(requestCode == PICK_FROM_FILE)  {

            try {
                // Get the Image from data
                Uri selectedImage = data.getData();
                // Resolves the picked content URI to a file path through the MediaStore DATA
                // column; if the query returns null, the path stays as initialised above.
                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                if(cursor != null)
                {
                    try {
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        selectedImagePath = cursor.getString(columnIndex);
                    } finally {
                        // Closing in finally frees the cursor even when the column lookup throws.
                        cursor.close();
                    }
                }
                Intent i = new Intent();
                i.putExtra("picturePath", selectedImagePath);
                // Records the picked path as this activity's result; a successful update later
                // replaces it with setResult(1).
                setResult(RESULT_OK, i);
                performCrop(selectedImagePath);

            }
            catch (Exception e) {
                // Any failure, such as a null data intent, is logged and the activity result set
                // to cancelled, and no crop starts.
                e.printStackTrace();
                setResult(RESULT_CANCELED, new Intent());
            }
        }
    }

    /**
     * Trigger the cropping activity via an intent.
     */

    void performCrop(String filePath ) {
        try {
            Uri uri = Uri.fromFile(new File(filePath));
            // Set before cropping so it names the source image until a successful crop replaces it
            // with the cropped file.
            uploadFilePath = filePath;
            // The crop is locked to a 1:1 square, and its result comes back through
            // onActivityResult under CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
            CropImage.activity(uri)
                    .setAspectRatio(1, 1)
                    .setFixAspectRatio(true)
                    .start(this);
        }
        catch(ActivityNotFoundException anfe) {
            String errorMessage = "Your device doesn't support the crop action!";
            Toast toast = Toast.makeText(EditProfileActivity.this, errorMessage, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE: {
                // An empty results array, as for a cancelled request, is treated like a denial and
                // shows the long toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    dialog.show();
                }else {
                    Toast.makeText(getApplicationContext(),"The app was not allowed to write to your storage. Hence, it cannot function properly. Please consider granting it this permission",Toast.LENGTH_LONG).show();
                }
            }
            break;
        }
    }


    /**
     * Loads imageUrl through the configured caches and shows the bitmap; a failed load or a null
     * bitmap falls back to the bundled profile_pic drawable.
     */
    private void loadImage() {
        ImageLoader.getInstance().loadImage(imageUrl, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                profileImageView.setImageResource(R.drawable.profile_pic);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null) {
                    profileImageView.setImageBitmap(loadedImage);
                }else{
                    profileImageView.setImageResource(R.drawable.profile_pic);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts as the back button.
        if (item.getItemId() == android.R.id.home) {

            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * On failed validation the button is re-enabled and nothing is sent; otherwise it stays
     * disabled until a response or error callback re-enables it, which blocks double submits.
     */
    public void update() {
        Log.d(TAG, "Login");

        if (!validate()) {
            onLoginFailed();
            return;
        }

        _updateButton.setEnabled(false);
        updateProfile(EditProfileActivity.this, _emailText.getText().toString(), _firstNameText.getText().toString(), _lastNameText.getText().toString(), _addressText.getText().toString(), _phoneText.getText().toString(), new File(uploadFilePath).exists());
    }

    // Doubles single quotes so the value can be placed inside a quoted SQL literal.
    private static String escapeSql(String value) {
        // For example, O'Neil becomes O''Neil; null stays null, which string concatenation then
        // writes as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    private void updateProfile(final Context context, final String email, final String firstName, final String lastName, final String address, final String phone, boolean profileImageSetFlag) {
        // The progress dialog opened here is dismissed in the response callback and in the error
        // callback.
        ProgressDialogClass.showProgressDialog(context, "Loading...");
        String updateProfileUrl = Config.GetUrl() + "AppProfile";
        // The request map starts from CreateRequestClass with a fixed request code and the student
        // id, then gains the school id and the profile fields.
        Map<String, String> params = CreateRequestClass.CreateRequest("31",Config.studentId);
        params.put("schoolid", Config.schoolId);
        params.put("fname", firstName);
        params.put("lname", lastName);
        params.put("address", address);
        params.put("email", email);
        params.put("mobile", phone);

        if ( profileImageSetFlag == true ) {
            // The image is compressed again from uploadFilePath, decoded, and sent as Base64 PNG
            // under profileimage; without a file the key is left out.
            Bitmap sourceBitmap = BitmapFactory.decodeFile(new ImageCompression(this).compressImage(uploadFilePath));
            params.put("profileimage", getStringImage(sourceBitmap));
        }

        final AlertBoxUtil alertBoxUtil = new AlertBoxUtil();
        JSONObject jObj = new JSONObject(params);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, updateProfileUrl, jObj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                _updateButton.setEnabled(true);
                ProgressDialogClass.dismissProgressDialog();
                try {
                    // Parsing json object response
                    int code = response.getInt("code");
                    // A response that arrives after the activity is finishing or destroyed shows
                    // no alert, since an alert needs a live window; the button and progress dialog
                    // were already reset above.
                    if (isFinishing() || isDestroyed()) return;

                    // If code = 0, Failed
                    // Any other code, Success
                    if (code == 0) {
                        alertBoxUtil.confirmationAlert(context, "", response.getString("message"), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertBoxUtil.release();
                            }
                        });
                    } else {
                        // Clearing the cached profile image
                        if (imageUrl != null) {
                            // Both the disk and memory cache entries for this URL are removed, so
                            // the next load of the URL fetches it fresh instead of showing the old
                            // photo.
                            File imageFile = ImageLoader.getInstance().getDiskCache().get(imageUrl);
                            if (imageFile.exists()) {
                                imageFile.delete();
                            }
                            MemoryCacheUtils.removeFromCache(imageUrl, ImageLoader.getInstance().getMemoryCache());
                        }

                        //To insert data when update profile is successful in database.
                        final DatabaseHelper helper = new DatabaseHelper(context);
                        helper.openDataBaseForWrite();
                        try {
                            // A non-empty remark carries the new photo URL, while an empty one
                            // keeps the old URL. Any exception in this block, including a missing
                            // remark, is swallowed, so the success alert still shows.
                            String remark = response.getString("remark");
                            if (remark.length() > 0) {
                                imageUrl = remark;
                            }
                            // Config.fName is updated so that other screens reading it see the new
                            // first name.
                            Config.fName = firstName;
                            // Each value is passed through escapeSql before it goes inside a
                            // quoted literal; for example, address O'Hare Rd becomes 'O''Hare Rd'.
                            helper.exucuteQuery("Update StudentTable SET fName= '" + escapeSql(firstName) +"', lName='" + escapeSql(lastName) + "', address='" + escapeSql(address) + "', email='" + escapeSql(email) + "', phone='" + escapeSql(phone) + "', profileImage='" + escapeSql(imageUrl) + "' where studentId = '" + escapeSql(Config.studentId) + "'");

                        } catch (Exception e) {

                        }
                        helper.close();
                        alertBoxUtil.confirmationAlert(context, "", response.getString("message"), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Result code 1 is handed to the calling screen when the user
                                // confirms the success message and the screen closes.
                                setResult(1);
                                onBackPressed();
                                alertBoxUtil.release();
                            }
                        });
                    }
                } catch (JSONException e) {
                    // A response missing code or message is treated as a server error.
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
                // Unlike the response path, the button and progress dialog are reset here only
                // while the activity is alive.
                if (isFinishing() || isDestroyed()) return;
                _updateButton.setEnabled(true);
                ProgressDialogClass.dismissProgressDialog();
                Config.showJsonError(context, error, false);
            }
        });
        // Each attempt times out after 5 seconds, with Volley's default retry count and backoff
        // multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Tagging with TAG lets requests from this screen be cancelled as a group through the
        // queue.
        request.setTag(TAG);
        // Adding request to request queue
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);
    }

    /**
     * Re-enables the update button so the user can fix the input and try again.
     */
    public void onLoginFailed() {
        _updateButton.setEnabled(true);
    }

    public boolean validate() {
        boolean valid = true;
        String email = _emailText.getText().toString();

        if (!email.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            _emailText.setError("Enter a valid email");
            valid = false;
        } else {
            _emailText.setError(null);
        }
        return valid;
    }


    // Encodes the bitmap as a Base64 PNG string
    public String getStringImage(Bitmap photo) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect.
        photo.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] byteArrayImage = baos.toByteArray();

        // Base64.DEFAULT wraps its output with line breaks, so the sent string contains newlines.
        return Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
    }
}
