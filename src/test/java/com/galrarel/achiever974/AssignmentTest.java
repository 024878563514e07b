/*
 * Robolectric tests that drive the assignment screens against the base class's server: listing a
 * student's assignments, downloading a file only once storage permission is granted, picking a PDF
 * or a camera photo and submitting it, showing a refused submission, and deleting saved JSON data.
 * Each test logs in through openHome first. It then either reaches the Assignments page of
 * HomeActivity or starts AssignmentActivity or AssignmentSubmit directly. A permission prompt is
 * answered by granting it on the application shadow and then calling the activity's
 * onRequestPermissionsResult by hand. What a submission sent is read back from the records the
 * server stored under AppAssignmentSubmit.
 */
package com.galrarel.achiever974;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import com.galrarel.achiever974.activity.AssignmentActivity;
import com.galrarel.achiever974.activity.AssignmentSubmit;
import com.galrarel.achiever974.activity.HomeActivity;
import com.galrarel.achiever974.util.ReadWriteJsonFileUtils;
import com.google.gson.JsonObject;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AssignmentTest extends ServerTestBase {

    /**
     * Text of the listing's first row, a note that must show without download or upload buttons.
     */
    private static final String NOTE = "Submit all assignments by Friday";

    /** The Assignments page of HomeActivity, once it lists the student's assignments. */
    private static ListView assignmentsPage(HomeActivity home) {
        // The Assignments list sits on page index 2 of the home screen, and listed waits until its
        // rows are filled.
        return listed(page(home, 2).findViewById(R.id.listView_assignment));
    }

    private static ListView listed(ListView list) {
        // Waiting for the Maths row's text ensures the adapter holds server data before any caller
        // reads rows by position.
        Screens.waitForText(list, "Fractions worksheet");
        return list;
    }

    private static void grant(String... permissions) {
        // This only changes what permission checks return; the activity still learns of the grant
        // through onRequestPermissionsResult.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /**
     * Taps Maths' download button without the storage permission, which asks for it and saves
     * nothing, then with it, which saves the server's file as Achiever/Aarav/Maths.pdf.
     */
    private void downloadsMathsOnlyWithPermission(Activity host, ListView list) throws Exception {
        // The location the app is expected to save this row's file to, under external storage.
        File saved = new File(Environment.getExternalStorageDirectory(), "Achiever/Aarav/Maths.pdf");
        Screens.row(list, 1).findViewById(R.id.imageButton_download_assignment).performClick();
        // Without the permission, the first tap must request WRITE_EXTERNAL_STORAGE instead of
        // downloading.
        ShadowActivity.PermissionsRequest asked = shadowOf(host).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Write External Storage permission"));
        // Letting queued work run first makes the check that nothing was saved meaningful.
        Screens.settle();
        assertFalse(saved.exists());

        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not answer a permission request, so a granted result is delivered with
        // the same request code for the activity's handler to match.
        host.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Permission Granted, Now you can download file.", ShadowToast.getTextOfLatestToast());
        Screens.row(list, 1).findViewById(R.id.imageButton_download_assignment).performClick();
        // The progress dialog closing marks the end of the download.
        Screens.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Fetches the same file straight from the server by swapping "api/" in the base URL for
        // "files/maths-worksheet.pdf", and requires the saved copy to match it byte for byte.
        try (InputStream served = new URL(server.baseUrl().replace("api/", "files/maths-worksheet.pdf")).openStream()) {
            assertArrayEquals(served.readAllBytes(), Files.readAllBytes(saved.toPath()));
        }
    }

    /** Fills the remark, taps Submit and returns the stored submission once the app shows its message. */
    private JsonObject submitted(AssignmentSubmit submit, String remark) {
        ((EditText) submit.findViewById(R.id.editText_remark)).setText(remark);
        // The success message appears in the app's dialog, so the wait polls the dialog's texts
        // rather than a toast.
        submit.findViewById(R.id.btn_update).performClick();
        Screens.idleUntil(() -> Screens.texts(Screens.dialog().getWindow().getDecorView()).contains("Assignment submitted successfully."));
        List<JsonObject> records = server.records("AppAssignmentSubmit");
        // Exactly one record shows that one tap sent one request.
        assertEquals(1, records.size());
        // After a successful submit, both the picked file's label and the remark field are
        // cleared.
        assertEquals("", ((TextView) submit.findViewById(R.id.selectedFile)).getText().toString());
        assertEquals("", ((EditText) submit.findViewById(R.id.editText_remark)).getText().toString());
        return records.get(0);
    }

    @Test
    public void assignmentsPageListsTheStudentsAssignmentsAndANoteHasNoButtons() {
        // Logs in with the A1001 account before the home screen is used.
        ListView list = assignmentsPage(openHome("A1001", "pass1001"));
        List<String> texts = Screens.texts(list);
        assertTrue(texts.contains(NOTE));
        assertTrue(texts.contains("Essay: My favourite festival"));
        assertFalse(texts.contains("Plant project"));
        // Row 0 is the note and row 1 the Maths worksheet.
        View note = Screens.row(list, 0);
        assertEquals(View.GONE, note.findViewById(R.id.imageButton_download_assignment).getVisibility());
        assertEquals(View.GONE, note.findViewById(R.id.imageButton_upload_assignment).getVisibility());
        View maths = Screens.row(list, 1);
        assertEquals(View.VISIBLE, maths.findViewById(R.id.imageButton_download_assignment).getVisibility());
        assertEquals(View.VISIBLE, maths.findViewById(R.id.imageButton_upload_assignment).getVisibility());
    }

    @Test
    public void assignmentsPageDownloadsOnlyWithTheStoragePermission() throws Exception {
        HomeActivity home = openHome("A1001", "pass1001");
        downloadsMathsOnlyWithPermission(home, assignmentsPage(home));
    }

    @Test
    public void assignmentActivityListsAndDownloadsTheSameWay() throws Exception {
        openHome("A1001", "pass1001");
        // Started on its own, the activity relies on the login openHome performed to list the same
        // assignments.
        AssignmentActivity screen = Robolectric.buildActivity(AssignmentActivity.class).setup().get();
        ListView list = listed(screen.findViewById(R.id.listView_assignment));
        assertTrue(Screens.texts(list).contains(NOTE));
        assertFalse(Screens.texts(list).contains("Plant project"));
        downloadsMathsOnlyWithPermission(screen, list);
    }

    @Test
    public void uploadOpensSubmitWhichNeedsAFileThenSendsAPickedPdfAndClosesWith200() {
        HomeActivity home = openHome("A1001", "pass1001");
        // Row 2 is the essay, and its upload button passes the assignment id as the String extra
        // "2".
        Screens.row(assignmentsPage(home), 2).findViewById(R.id.imageButton_upload_assignment).performClick();
        Intent intent = Screens.nextIntent(home);
        assertEquals(AssignmentSubmit.class.getName(), intent.getComponent().getClassName());
        assertEquals("2", intent.getStringExtra("assignmentid"));
        AssignmentSubmit submit = (AssignmentSubmit) Screens.start(intent);

        // Submit with no file picked shows a toast and sends nothing.
        submit.findViewById(R.id.btn_update).performClick();
        assertEquals("Please select a file.", ShadowToast.getTextOfLatestToast());
        Screens.settle();
        assertTrue(server.records("AppAssignmentSubmit").isEmpty());

        // Select File asks for the storage permission first, and offers the choice once granted.
        submit.findViewById(R.id.selectFile).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(submit).getLastRequestedPermission();
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        submit.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Item 1 of the source dialog is the file option, which opens a PDF picker; item 0 is the
        // camera.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Intent pick = shadowOf(submit).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("application/pdf", pick.getType());
        Uri uri = Uri.parse("content://com.android.providers.downloads.documents/document/essay.pdf");
        byte[] pdf = "%PDF-1.4 my essay".getBytes();
        // Registering the bytes lets the activity read the content Uri; the label shows its last
        // path segment, "essay.pdf".
        shadowOf(submit.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(pdf));
        shadowOf(submit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals("essay.pdf", ((TextView) submit.findViewById(R.id.selectedFile)).getText().toString());

        JsonObject record = submitted(submit, "My festival essay");
        // Student id 101 belongs to the A1001 account that logged in.
        assertEquals("101", record.get("studentid").getAsString());
        assertEquals("2", record.get("id").getAsString());
        assertEquals("My festival essay", record.get("remark").getAsString());
        assertEquals("essay.pdf", record.get("file").getAsString());
        // The size is the byte count of the picked file: "%PDF-1.4 my essay" is 8 + 9 = 17 bytes.
        assertEquals(pdf.length, record.get("size").getAsInt());

        // OK on the success dialog sets result code 200 and finishes the screen.
        Screens.dialog().findViewById(R.id.button_positive).performClick();
        assertEquals(200, shadowOf(submit).getResultCode());
        assertTrue(submit.isFinishing());
    }

    @Test
    public void cameraPhotoIsCroppedCompressedAndSubmitted() throws Exception {
        openHome("A1001", "pass1001");
        // Granting storage up front leaves the camera permission as the only one asked for.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AssignmentSubmit submit = (AssignmentSubmit) Screens.start(
                new Intent(RuntimeEnvironment.getApplication(), AssignmentSubmit.class).putExtra("assignmentid", "1"));

        // Camera asks for its permission first, and opens once it is granted.
        submit.findViewById(R.id.selectFile).performClick();
        // Item 0 is the camera, which needs CAMERA permission before any capture intent starts.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ShadowActivity.PermissionsRequest asked = shadowOf(submit).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(submit).getNextStartedActivity().getAction());
        grant(Manifest.permission.CAMERA);
        submit.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent camera = shadowOf(submit).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The capture output is a content Uri from the app's file provider, which maps "pictures"
        // to the external Pictures files directory.
        assertEquals("content://com.galrarel.achiever974.provider/pictures/image.png",
                camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());

        // The camera's part: the photo is written where the app asked for it.
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        // Writes the photo to the file that provider Uri points at, where the app reads it back.
        try (FileOutputStream out = new FileOutputStream(new File(submit.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "image.png"))) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The camera result carries no data, because the photo was written to the output Uri.
        shadowOf(submit).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadowOf(submit).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        // Runs the cropper activity on the crop intent and passes its real result code and intent
        // back.
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        shadowOf(submit).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        String cropped = ((TextView) submit.findViewById(R.id.selectedFile)).getText().toString();
        assertTrue(cropped, cropped.startsWith("cropped_"));

        JsonObject record = submitted(submit, "Worksheet photo");
        assertEquals("1", record.get("id").getAsString());
        assertEquals("Worksheet photo", record.get("remark").getAsString());
        // The uploaded name wraps the cropped name, e.g. a label "cropped_42" is sent as
        // "compressed_cropped_42.jpg".
        assertEquals("compressed_" + cropped + ".jpg", record.get("file").getAsString());
        assertTrue(record.get("size").getAsInt() > 0);
    }

    @Test
    public void refusedSubmissionShowsTheServersMessageAndKeepsTheScreen() throws Exception {
        openHome("A1001", "pass1001");
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AssignmentSubmit submit = (AssignmentSubmit) Screens.start(
                new Intent(RuntimeEnvironment.getApplication(), AssignmentSubmit.class).putExtra("assignmentid", "3"));
        // A file in the cache directory serves as the picked document and is passed as a file Uri.
        File pdf = new File(submit.getCacheDir(), "project.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4".getBytes());
        submit.findViewById(R.id.selectFile).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        shadowOf(submit).receiveResult(shadowOf(submit).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        ((EditText) submit.findViewById(R.id.editText_remark)).setText("Plants");
        submit.findViewById(R.id.btn_update).performClick();
        // The server's refusal text is shown in the app's dialog.
        Screens.idleUntil(() -> Screens.texts(Screens.dialog().getWindow().getDecorView()).contains("Assignment not found."));
        assertTrue(server.records("AppAssignmentSubmit").isEmpty());
        // After a refusal, the picked file and the remark are kept, so the student can submit
        // again.
        assertEquals("project.pdf", ((TextView) submit.findViewById(R.id.selectedFile)).getText().toString());
        assertEquals("Plants", ((EditText) submit.findViewById(R.id.editText_remark)).getText().toString());
        Screens.dialog().findViewById(R.id.button_positive).performClick();
        // Unlike the success case, OK on this dialog leaves the screen open.
        assertFalse(submit.isFinishing());
    }

    @Test
    public void savedDataIsDeletedWithTheFoldersItIsKeptIn() {
        ReadWriteJsonFileUtils files = new ReadWriteJsonFileUtils(RuntimeEnvironment.getApplication());
        // Stores JSON in folder "login" under name "login"; deleteFile removes it with its
        // folders, so the later read returns null.
        files.createJsonFileData("login", "login", "{\"code\":1}");
        assertEquals("{\"code\":1}", files.readJsonFileData("login", "login"));
        files.deleteFile();
        assertNull(files.readJsonFileData("login", "login"));
    }
}
