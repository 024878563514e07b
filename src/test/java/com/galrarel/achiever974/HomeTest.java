/*
 * Robolectric tests of the home screen for one signed-in account. Each test takes a page of the
 * home pager by position, waits until the server's answers show, then taps buttons, rows, drawer
 * entries or the menu and checks the text shown or the screen started. The expected texts come
 * from the test server's data for that account, and today's date comes from Screens.day and
 * LocalDate.now. Screens supplies the waits, so each assertion runs after the main looper has
 * delivered the responses.
 */
package com.galrarel.achiever974;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import com.galrarel.achiever974.activity.ChangePasswordActivity;
import com.galrarel.achiever974.activity.DayOutingActivity;
import com.galrarel.achiever974.activity.DayOutingAlbumActivity;
import com.galrarel.achiever974.activity.DirectoryActivity;
import com.galrarel.achiever974.activity.EditProfileActivity;
import com.galrarel.achiever974.activity.FeedbackActivity;
import com.galrarel.achiever974.activity.HomeActivity;
import com.galrarel.achiever974.activity.ReportCardActivity;
import com.galrarel.achiever974.activity.VideoDetailActivity;
import com.galrarel.achiever974.activity.WorkImageActivity;
import com.galrarel.achiever974.adapter.NavigationDrawerAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends ServerTestBase {

    /**
     * Day names in the order the timetable steps through them. Sunday has no entry, so indexes run
     * from 0 for Monday to 5 for Saturday, and the stepping below clamps at both ends.
     */
    private static final String[] DAYS = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
    private HomeActivity home;

    @Before
    public void openHome() {
        // Runs before each test, so each test starts on a freshly signed-in home screen. The
        // account and password must match the test server's records.
        home = openHome("A1001", "pass1001");
    }

    @Test
    public void classworkAndHomeworkShowTheDayAndStepThroughDays() {
        // Page 0 is classwork, and its first load is for today, so the date label must read
        // today's date.
        View classwork = page(home, 0);
        Screens.waitForText(classwork, "Fractions: adding like fractions");
        assertTrue(Screens.texts(classwork).contains(Screens.day(0)));
        // Each prev tap moves one day back and sends a new request. The wait confirms that the
        // list now holds that day's work.
        classwork.findViewById(R.id.button_prev).performClick();
        Screens.waitForText(classwork, "Reading: The Honest Woodcutter");
        assertTrue(Screens.texts(classwork).contains(Screens.day(-1)));
        // Together with the first tap, these 29 taps put the list at day -30, the earliest day
        // with classwork on the server.
        for (int i = 0; i < 29; i++) {
            classwork.findViewById(R.id.button_prev).performClick();
        }
        Screens.waitForText(classwork, "Leaf printing");
        // The day before, the server sends nothing for: no work.
        classwork.findViewById(R.id.button_prev).performClick();
        Screens.waitForText(classwork, "No Classwork!");
        assertTrue(!Screens.texts(classwork).contains("Leaf printing"));
        // From day -31, 33 taps forward land on day +2, which has no classwork. The date label
        // below confirms that every tap counted.
        for (int i = 0; i < 33; i++) {
            classwork.findViewById(R.id.button_next).performClick();
        }
        Screens.waitForText(classwork, "No Classwork!");
        assertTrue(Screens.texts(classwork).contains(Screens.day(2)));

        // Page 1 is homework, loaded for today on its own.
        View homework = page(home, 1);
        Screens.waitForText(homework, "Exercise 4.3, questions 1-10");
        assertTrue(Screens.texts(homework).contains("Learn the new words"));
    }

    @Test
    public void workImageOpensAndItsDownloadIsSavedUnderTheStudentsName() throws Exception {
        // Row 1 of today's classwork has an image. Its thumbnail must start WorkImageActivity with
        // the file URL, built by replacing the api/ part of the server's base URL with files/ and
        // the name.
        ListView list = page(home, 0).findViewById(R.id.listView_assignment);
        Screens.waitForText(list, "Fractions: adding like fractions");
        Screens.row(list, 1).findViewById(R.id.imageview_work).performClick();
        Intent intent = Screens.nextIntent(home);
        assertEquals(WorkImageActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(server.baseUrl().replace("api/", "files/fractions-board.jpg"), intent.getStringExtra("ImageUrl"));

        // The storage permission is granted before the image screen starts, so its download can be
        // written to external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity image = Screens.start(intent);
        image.findViewById(R.id.imageView_close).performClick();
        // The file name is built from the work's title: "Fractions: adding like fractions" becomes
        // Fractions_adding_like_fractions.jpg, inside a folder named after the student.
        File saved = new File(Environment.getExternalStorageDirectory(), "Achiever/Aarav/Fractions_adding_like_fractions.jpg");
        // idleUntil keeps the main looper running while the download finishes, and fails after 20
        // seconds if the file never gets content.
        Screens.idleUntil(() -> saved.length() > 0);
    }

    @Test
    public void videoThumbnailOpensVideoDetailWithTheVideosId() {
        ListView list = page(home, 0).findViewById(R.id.listView_assignment);
        Screens.waitForText(list, "Fractions: adding like fractions");
        // Row 2 holds a video. Its thumbnail opens VideoDetailActivity and passes the video's id
        // under the youtubeid key.
        Screens.row(list, 2).findViewById(R.id.imageview_work).performClick();
        Intent intent = Screens.nextIntent(home);
        assertEquals(VideoDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("dQw4w9WgXcQ", intent.getStringExtra("youtubeid"));
    }

    @Test
    public void timetableStartsAtTheServersDayAndStepsThroughDays() {
        View timetable = page(home, 3);
        DayOfWeek today = LocalDate.now().getDayOfWeek();
        // Today's weekday picks the first page. Monday gives 0 and Wednesday (getValue 3) gives 2;
        // Sunday has no page, so it falls back to 0.
        int first = today == DayOfWeek.SUNDAY ? 0 : today.getValue() - 1;
        int shown = first;
        Screens.waitForText(timetable, DAYS[shown]);
        timetable.findViewById(R.id.button_next).performClick();
        // Next on Saturday stays on Saturday, so the expected index is capped at 5. From Friday
        // (4) it becomes 5, and from Saturday it stays 5.
        shown = Math.min(shown + 1, DAYS.length - 1);
        Screens.waitForText(timetable, DAYS[shown]);
        timetable.findViewById(R.id.button_prev).performClick();
        timetable.findViewById(R.id.button_prev).performClick();
        // Two prev taps from index 1 stop at 0 rather than reaching -1, so the expectation is
        // clamped to Monday.
        shown = Math.max(shown - 2, 0);
        Screens.waitForText(timetable, DAYS[shown]);
        assertTrue(Screens.texts(timetable).contains("Period 1"));
        // Swiped two pages away and back, the page is built again at the server's day.
        timetable.findViewById(R.id.button_next).performClick();
        page(home, 5);
        Screens.waitForText(page(home, 3), DAYS[first]);
    }

    @Test
    public void examTimetableShowsTheServersExamAndLoadsAnotherWhenPicked() {
        // Page 4 is the exam timetable. It opens on the server's current exam, Half Yearly, whose
        // first date is 21/09/2026.
        View exams = page(home, 4);
        Screens.waitForText(exams, "21/09/2026");
        Spinner spinner = exams.findViewById(R.id.spinner_exam);
        assertEquals("Half Yearly", spinner.getSelectedItem());
        // Picking the first spinner entry loads another exam and replaces the list, so the Half
        // Yearly date must be gone.
        spinner.setSelection(0);
        Screens.waitForText(exams, "05/08/2026");
        List<String> texts = Screens.texts(exams);
        assertTrue(texts.contains("English"));
        assertTrue(!texts.contains("21/09/2026"));
        // After the pager goes to page 6 and comes back, the page must show the server's exam
        // again rather than the last pick.
        page(home, 6);
        exams = page(home, 4);
        Screens.waitForText(exams, "21/09/2026");
        assertEquals("Half Yearly", ((Spinner) exams.findViewById(R.id.spinner_exam)).getSelectedItem());
    }

    @Test
    public void drawerAndMenuOpenTheirScreens() {
        // The drawer rows 0 to 4 in order, each paired with the screen it must start.
        Class<?>[] screens = {ReportCardActivity.class, DirectoryActivity.class, DayOutingAlbumActivity.class,
                FeedbackActivity.class, ChangePasswordActivity.class};
        for (int i = 0; i < screens.length; i++) {
            tapDrawerRow(home, i);
            assertEquals(screens[i].getName(), Screens.nextIntent(home).getComponent().getClassName());
        }
        // Menu item 0 opens the profile editor.
        home.onOptionsItemSelected(menuItem(home, 0));
        assertEquals(EditProfileActivity.class.getName(), Screens.nextIntent(home).getComponent().getClassName());

        RecyclerView drawer = home.findViewById(R.id.drawer_list);
        ((NavigationDrawerAdapter) drawer.getAdapter()).delete(0);
        Screens.idleUntil(() -> drawer.getChildCount() == screens.length - 1);
        assertEquals(List.of("Directory"), Screens.texts(drawer.findViewHolderForAdapterPosition(0).itemView));
    }

    @Test
    public void dayOutingAlbumOpensItsPhotos() {
        // Built directly rather than through the drawer, so it loads its album grid itself.
        DayOutingAlbumActivity albums = Robolectric.buildActivity(DayOutingAlbumActivity.class).setup().get();
        // Grid item 1 is the second album. Its id and name reach the photo screen as string
        // extras.
        tapRow(albums.findViewById(R.id.grid_view), 1);
        Intent intent = Screens.nextIntent(albums);
        assertEquals(DayOutingActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("2", intent.getStringExtra("albumId"));
        assertEquals("Sports Meet", intent.getStringExtra("albumName"));
    }
}
