/*
 * Robolectric tests for the screens reached from the home screen's drawer and options menu: report
 * card, directory, photo albums, feedback, change password and profile editing. A @Before step
 * logs in and keeps the HomeActivity, and open(row) taps a drawer row and starts the activity it
 * launched. Alerts are found by polling the latest dialog for a given text and are dismissed
 * through its button_positive. Effects at the school are checked through server.records and
 * server.data, and profile edits also through the local database row of student 101. One test
 * installs the nested ImageView shadow so that file Uri images decode.
 */
package com.galrarel.achiever974;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.widget.SearchView;
import androidx.viewpager.widget.ViewPager;

import com.galrarel.achiever974.activity.AddStudentActivity;
import com.galrarel.achiever974.activity.CustomPagerAdapter;
import com.galrarel.achiever974.activity.DatabaseHelper;
import com.galrarel.achiever974.activity.GalleryImageAdapter;
import com.galrarel.achiever974.activity.HomeActivity;
import com.galrarel.achiever974.util.ZoomImageView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest extends ServerTestBase {

    /**
     * Logged-in home screen shared by every test, set again before each one.
     */
    private HomeActivity home;

    @Before
    public void openHome() {
        home = openHome("A1001", "pass1001");
    }

    /** Taps the drawer's row and starts the screen it opens. */
    private Activity open(int row) {
        // Screens.next starts whichever activity the home screen last asked to start.
        tapDrawerRow(home, row);
        return Screens.next(home);
    }

    /** The alert showing that text, once it shows. */
    private static Dialog alert(String text) {
        // Polls until the latest dialog is showing and contains the text, so an earlier dialog
        // with other text never matches.
        Screens.idleUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && Screens.texts(d.getWindow().getDecorView()).contains(text);
        });
        return ShadowDialog.getLatestDialog();
    }

    private static void ok(String text) {
        // button_positive is the OK button of the app's own alert layout.
        alert(text).findViewById(R.id.button_positive).performClick();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void reportCardShowsTheServersExamAndLoadsAnotherWhenPicked() {
        // Drawer row 0 opens the report card.
        Activity card = open(0);
        ListView list = card.findViewById(R.id.listView_assignment);
        Screens.waitForText(list, "82/100");
        Spinner spinner = card.findViewById(R.id.spinner_exam);
        // The list's texts are flattened in row order, and the exam first selected is "Half
        // Yearly".
        assertEquals("Half Yearly", spinner.getSelectedItem());
        assertEquals(List.of("82/100", "English", "75/100", "Hindi", "95/100", "Maths", "88/100", "Science", "79/100", "EVS"),
                Screens.texts(list));
        // Choosing spinner position 0 loads a different exam, which is recognised by its "18/20"
        // text.
        spinner.setSelection(0);
        Screens.waitForText(list, "18/20");
        assertEquals(List.of("18/20", "English", "16/20", "Hindi", "20/20", "Maths", "17/20", "Science", "15/20", "EVS"),
                Screens.texts(list));
    }

    @Test
    public void directoryJoinsNumbersFiltersByNameAndAddsContacts() {
        // An entry without a name, before Reception.
        JsonArray entries = server.data().getAsJsonArray("directory");
        // Moves Reception (index 3) behind a new entry that has only an email, so the nameless
        // entry sits at index 3 and Reception at 4, five entries in all.
        JsonElement reception = entries.remove(3);
        entries.add(JsonParser.parseString("{\"email\": \"office@greenvalley.example\"}"));
        entries.add(reception);
        Activity directory = open(1);
        ListView list = directory.findViewById(R.id.listView_assignment);
        Screens.idleUntil(() -> list.getAdapter().getCount() == 5);
        // An entry with two numbers shows them joined by ", ".
        assertEquals(List.of("Add Number", "Principal's Office", "020-2555-0101, 98220-00101", "principal@greenvalley.example"),
                Screens.texts(Screens.row(list, 0)));
        assertEquals(List.of("Add Number", "Accounts", "98220-00202", "accounts@greenvalley.example"), Screens.texts(Screens.row(list, 1)));
        // The nameless entry shows only its email beside the button.
        assertEquals(List.of("Add Number", "office@greenvalley.example"), Screens.texts(Screens.row(list, 3)));

        SearchView search = directory.findViewById(R.id.searchView);
        // "RECEP" still matches "Reception", so the name filter ignores case.
        search.setQuery("RECEP", false);
        Screens.idleUntil(() -> list.getAdapter().getCount() == 1);
        assertTrue(Screens.texts(Screens.row(list, 0)).contains("Reception"));
        // Clearing the query restores all five entries.
        search.setQuery("", false);
        Screens.idleUntil(() -> list.getAdapter().getCount() == 5);

        Screens.row(list, 0).findViewById(R.id.button_add_number).performClick();
        Intent contact = Screens.nextIntent(directory);
        assertEquals(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, contact.getAction());
        // The first number becomes the tel: data and the second goes into SECONDARY_PHONE; an
        // entry with one number leaves that extra out.
        assertEquals("tel:020-2555-0101", contact.getDataString());
        assertEquals("Principal's Office", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("principal@greenvalley.example", contact.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
        assertEquals("98220-00101", contact.getStringExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE));

        Screens.row(list, 1).findViewById(R.id.button_add_number).performClick();
        contact = Screens.nextIntent(directory);
        assertEquals("tel:98220-00202", contact.getDataString());
        assertFalse(contact.hasExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE));

        // Row 2 has no phone number, so tapping it shows a toast and starts nothing.
        Screens.row(list, 2).findViewById(R.id.button_add_number).performClick();
        assertEquals("Phone number is not available", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(directory).getNextStartedActivity());
    }

    @Test
    public void dayOutingGridLoadsTheAlbumsPhotosAndPagesThroughThemFullScreen() {
        Activity albums = open(2);
        // Opens the album at grid position 1.
        tapRow(albums.findViewById(R.id.grid_view), 1);
        Activity album = Screens.next(albums);
        GridView grid = album.findViewById(R.id.grid_view);
        // The grid first shows albums, so the wait lasts until its adapter becomes
        // GalleryImageAdapter with four cells.
        Screens.idleUntil(() -> grid.getAdapter() instanceof GalleryImageAdapter && grid.getChildCount() == 4);
        for (int i = 0; i < 4; i++) {
            ImageView cell = grid.getChildAt(i).findViewById(R.id.imageView_album);
            // The stand-in's pictures are 64 x 48; the placeholder is square.
            Screens.idleUntil(() -> cell.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) cell.getDrawable()).getBitmap().getHeight() == 48);
        }

        tapRow(grid, 2);
        Intent intent = Screens.nextIntent(album);
        // The tapped cell's full picture URL is passed as imageUrl.
        assertEquals(server.baseUrl().replace("api/", "files/sports-meet-3.jpg"), intent.getStringExtra("imageUrl"));
        Activity full = Screens.start(intent);
        // The full-screen title is the tapped picture's caption.
        assertEquals("Relay", full.getTitle());
        // The pager is the only child of the content view.
        ViewPager pager = (ViewPager) ((ViewGroup) full.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(pager.getAdapter() instanceof CustomPagerAdapter);
        assertEquals(4, pager.getAdapter().getCount());
        // Paging starts at the tapped index, 2 of 4.
        assertEquals(2, pager.getCurrentItem());
        // With ViewPager's default of one page kept on each side, index 2 holds pages 1 to 3
        // (three pages) and index 0 holds pages 0 and 1 (two pages).
        Screens.idleUntil(() -> pagesShown(pager, 3));
        pager.setCurrentItem(0, false);
        Screens.idleUntil(() -> pagesShown(pager, 2));
    }

    /** Whether the pager holds that many pages, each showing its picture scaled to the screen's width. */
    private static boolean pagesShown(ViewPager pager, int count) {
        int width = pager.getResources().getDisplayMetrics().widthPixels;
        // The &= keeps a failed check, so one page without a full-width bitmap, or a wrong page
        // count, makes the result false.
        boolean shown = pager.getChildCount() == count;
        for (int i = 0; i < pager.getChildCount(); i++) {
            ZoomImageView page = pager.getChildAt(i).findViewById(R.id.full_image_view);
            shown &= page.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth() == width;
        }
        return shown;
    }

    @Test
    public void emptyFeedbackGetsItsAlertAndASentOneReachesTheSchoolWithItsType() {
        Activity feedback = open(3);
        // Sending empty feedback shows an alert and reaches no server.
        feedback.findViewById(R.id.btn_submit).performClick();
        ok("Please write feedback.");
        Screens.settle();
        assertTrue(server.records("AppFeedback").isEmpty());

        ((Spinner) feedback.findViewById(R.id.spinner_type)).setSelection(1);
        type(feedback, R.id.input_feedback, "The bus is late.");
        feedback.findViewById(R.id.btn_submit).performClick();
        Dialog thanks = alert("Thank you for your feedback.");
        JsonObject sent = server.records("AppFeedback").get(0);
        assertEquals("Complaint", sent.get("fbtype").getAsString());
        assertEquals("The bus is late.", sent.get("feedback").getAsString());
        // The screen stays open until the thanks alert's OK is tapped.
        assertFalse(feedback.isFinishing());
        thanks.findViewById(R.id.button_positive).performClick();
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void changePasswordChecksItsFieldsAndChangesItAtTheSchool() {
        Activity screen = open(4);
        // Counts dialogs before the three invalid attempts, so only their alerts can be added.
        int shown = ShadowDialog.getShownDialogs().size();
        String[] alerts = {"Please enter current password.", "Your passwords do not match, please re-enter.", "Please enter new password"};
        // Each row holds current, new and confirm values: empty current, mismatched new passwords,
        // and empty new password.
        String[][] inputs = {{"", "new1", "new1"}, {"pass1001", "new1", "new2"}, {"pass1001", "", ""}};
        for (int i = 0; i < alerts.length; i++) {
            type(screen, R.id.input_current_password, inputs[i][0]);
            type(screen, R.id.input_new_password, inputs[i][1]);
            type(screen, R.id.input_confirm_password, inputs[i][2]);
            screen.findViewById(R.id.btn_submit).performClick();
            ok(alerts[i]);
        }
        // Letting queued work run first would let any request it started show its dialog before
        // the count.
        Screens.settle();
        // A request would have shown the progress dialog.
        assertEquals(shown + 3, ShadowDialog.getShownDialogs().size());

        // A wrong current password passes local checks, but the server refuses it and the screen
        // stays.
        type(screen, R.id.input_current_password, "wrong");
        type(screen, R.id.input_new_password, "new1");
        type(screen, R.id.input_confirm_password, "new1");
        screen.findViewById(R.id.btn_submit).performClick();
        ok("Current password is incorrect.");
        assertFalse(screen.isFinishing());

        // Only the current password changes; new and confirm still hold "new1".
        type(screen, R.id.input_current_password, "pass1001");
        screen.findViewById(R.id.btn_submit).performClick();
        ok("Password changed successfully.");
        assertTrue(screen.isFinishing());

        // Adding the same student confirms the change at the school: the old password is refused
        // and the new one is accepted, then reported as already added.
        AddStudentActivity add = Robolectric.buildActivity(AddStudentActivity.class).setup().get();
        submit(add, "gvs974", "A1001", "pass1001");
        ok("Invalid password.");
        submit(add, "gvs974", "A1001", "new1");
        Screens.idleUntil(() -> "Student is already added.".equals(ShadowToast.getTextOfLatestToast()));
    }

    private Activity editProfile() {
        // Options menu item 0 opens the profile editor.
        home.onOptionsItemSelected(menuItem(home, 0));
        return Screens.next(home);
    }

    private HashMap<String, String> studentRow() {
        // Reads student 101's row from the local database, opening it for reading and closing it
        // again.
        DatabaseHelper db = new DatabaseHelper(home);
        db.openDataBaseForRead();
        HashMap<String, String> row = db.fetchStudentDataByStudentId("101");
        db.close();
        return row;
    }

    @Test
    public void editProfileShowsTheRowChecksTheEmailAndStoresWhatTheSchoolAccepted() {
        Activity screen = editProfile();
        int[] ids = {R.id.input_first_name, R.id.input_last_name, R.id.input_email, R.id.input_phone, R.id.input_address};
        String[] columns = {"fName", "lName", "email", "phone", "address"};
        // Parallel to ids and columns, e.g. the phone field is sent as "mobile" and stored in
        // column "phone".
        String[] sent = {"fname", "lname", "email", "mobile", "address"};
        String[] was = {"Aarav", "Sharma", "aarav.parent@example.com", "9876500101", "12 Park Street, Pune"};
        String[] now = {"Aaru", "Sharma-Rao", "rao@example.com", "9000000001", "7 Hill Road, Pune"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(was[i], ((EditText) screen.findViewById(ids[i])).getText().toString());
        }

        type(screen, R.id.input_email, "not-an-email");
        screen.findViewById(R.id.btn_update).performClick();
        // An invalid email sets an error on its field and sends nothing.
        assertNotNull(((EditText) screen.findViewById(R.id.input_email)).getError());
        Screens.settle();
        assertTrue(server.records("AppProfile").isEmpty());

        for (int i = 0; i < ids.length; i++) {
            type(screen, ids[i], now[i]);
        }
        screen.findViewById(R.id.btn_update).performClick();
        ok("Profile updated successfully.");
        assertTrue(screen.isFinishing());
        // Hands the editor's result back to the home screen, which shows the new first name
        // upper-cased, "AARU".
        shadowOf(home).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), null);
        assertEquals("AARU", home.getSupportActionBar().getTitle().toString());
        JsonObject request = server.records("AppProfile").get(0);
        HashMap<String, String> row = studentRow();
        for (int i = 0; i < ids.length; i++) {
            assertEquals(now[i], request.get(sent[i]).getAsString());
            assertEquals(now[i], row.get(columns[i]));
        }
        // No new picture sends an empty profileimage, yet the stored row holds the server's
        // files/profile-101.png URL, so the row is filled from the server's answer.
        assertEquals("", request.get("profileimage").getAsString());
        assertEquals(server.baseUrl().replace("api/", "files/profile-101.png"), row.get("profileImage"));
    }

    /**
     * Robolectric's native ImageDecoder can't read files through a file descriptor, which
     * ImageView.setImageURI uses for a file Uri; this shows the file as a bitmap instead.
     */
    @Implements(ImageView.class)
    public static class FileUriImageView extends ShadowView {
        @RealObject
        private ImageView view;

        @Implementation
        protected void setImageURI(Uri uri) {
            // Decodes the Uri's file path directly into a bitmap, avoiding the file-descriptor
            // decode.
            view.setImageBitmap(BitmapFactory.decodeFile(uri.getPath()));
        }
    }

    @Test
    @Config(shadows = FileUriImageView.class)
    public void cameraPictureIsCroppedCompressedSentAsPngAndItsUrlStored() throws Exception {
        Activity screen = editProfile();
        ShadowActivity shadow = shadowOf(screen);
        screen.findViewById(R.id.profileImage).performClick();
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        // Tapping the picture asks for storage permission only.
        assertEquals(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE), List.of(asked.requestedPermissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // Row 0 of the source dialog is the camera.
        tapRow(((AlertDialog) Screens.dialog()).getListView(), 0);

        Intent camera = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The app reads the camera's picture from image.png at the root of external storage, and
        // the crop intent must carry that file's Uri.
        File photo = new File(Environment.getExternalStorageDirectory(), "image.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(2400, 1600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadow.receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Uri.fromFile(photo), crop.getData());
        Activity cropper = Screens.start(crop);
        shadow.receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        screen.findViewById(R.id.btn_update).performClick();
        ok("Profile updated successfully.");
        String url = server.records("AppProfile").get(0).get("profileimage").getAsString();
        // The upload is served back under uploads/profile-101-1.png.
        assertEquals(server.baseUrl().replace("api/", "uploads/profile-101-1.png"), url);
        // Cropped square to 1600 x 1600, then compressed to 800 x 800.
        BufferedImage png = ImageIO.read(new URL(url));
        assertEquals(800, png.getWidth());
        assertEquals(800, png.getHeight());
        // After an upload, the stored row holds the uploaded picture's URL.
        assertEquals(url, studentRow().get("profileImage"));
    }

    @Test
    public void galleryPictureIsFoundByItsMediaStorePathAndCropped() {
        // Granted before the editor opens, so tapping the picture shows the source dialog without
        // a request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity screen = editProfile();
        screen.findViewById(R.id.profileImage).performClick();
        tapRow(((AlertDialog) Screens.dialog()).getListView(), 1);
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The gallery option picks from external images with ACTION_PICK.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        ContentValues photo = new ContentValues();
        photo.put(MediaStore.Images.Media.DISPLAY_NAME, "sports.jpg");
        photo.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri picked = screen.getContentResolver().insert(pick.getData(), photo);
        // Reads the DATA path of the inserted image, which is the file the app is expected to
        // resolve the picked Uri to.
        Cursor row = screen.getContentResolver().query(picked, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
        row.moveToFirst();
        File file = new File(row.getString(0));
        row.close();
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The crop input is a file Uri of that resolved path, not the picked content Uri.
        assertEquals(Uri.fromFile(file), crop.getData());
    }
}
