/*
 * Robolectric tests of the notice pages in the home pager and of the notice board, notification
 * and daily work screens opened on their own. Each test reads or changes the test server's data,
 * through server.data(), Config.studentId or server.stop(), and then waits through Screens until
 * the answer shows. The helpers here find a page's list once it is loaded, open a screen and wait
 * for a text, send a real touch through the window, and collect the alert dialogs a given screen
 * is showing. The refusal and no-network tests count those dialogs.
 */
package com.galrarel.achiever974;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.galrarel.achiever974.activity.AttendanceDetailActivity;
import com.galrarel.achiever974.activity.Config;
import com.galrarel.achiever974.activity.DailyWorkActivity;
import com.galrarel.achiever974.activity.HomeActivity;
import com.galrarel.achiever974.activity.NoticeBoardActivity;
import com.galrarel.achiever974.activity.NoticeBoardDetailActivity;
import com.galrarel.achiever974.activity.NotificationActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Attendance, holidays, circulars, news and remarks, on the home pages and on their own screens. */
@RunWith(RobolectricTestRunner.class)
public class NoticesTest extends ServerTestBase {

    private HomeActivity home;

    @Before
    public void openHome() {
        // The same account as the other tests. Its student is 101, which the refusal tests swap
        // for an unknown id.
        home = openHome("A1001", "pass1001");
    }

    /** The list of the home page at that position, once it holds the text. */
    private ListView page(int position, int listId, String text) {
        ListView list = page(home, position).findViewById(listId);
        // Waiting for a known text makes sure the list holds the server's answer and not an empty
        // adapter.
        Screens.waitForText(list, text);
        return list;
    }

    private static <T extends Activity> T open(Class<T> screen, String text) {
        // The screen is built and fully set up, then the wait on its window means callers start
        // from loaded data.
        T activity = Robolectric.buildActivity(screen).setup().get();
        Screens.waitForText(activity.getWindow().getDecorView(), text);
        return activity;
    }

    /** A tap with the finger at the view's centre, through the window as a phone delivers it. */
    private static void touch(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Coordinates are relative to the window, which is what dispatch from the root view
        // expects. For a 100-wide view at x 40, the centre is 90.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at one point make a tap. It reaches the view through the
        // root's hit testing instead of performClick, so the view must really be at that point.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The showing dialogs of that screen that hold the text (any, if null). */
    private static List<Dialog> shown(Activity owner, String text) {
        List<Dialog> found = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // A dialog's context wraps the activity it was made for, so its base context
            // identifies the owner. isShowing drops dialogs that have been closed.
            if (((ContextWrapper) d.getContext()).getBaseContext() == owner && d.isShowing()
                    && (text == null || Screens.texts(d.getWindow().getDecorView()).contains(text))) {
                found.add(d);
            }
        }
        return found;
    }

    private static List<Dialog> alerts(Activity owner, String text, int count) {
        // Waits for at least count matching dialogs, then gathers them again, so the list returned
        // may hold more than count.
        Screens.idleUntil(() -> shown(owner, text).size() >= count);
        return shown(owner, text);
    }

    private String file(String name) {
        // Builds file URLs the way the app receives them: the api/ part of the base URL is
        // replaced by files/ and the name.
        return server.baseUrl().replace("api/", "files/" + name);
    }

    @Test
    public void attendanceMonthsTwoToARowOpenTheirDaysInColour() {
        // Adds a December record with days '-PA'. It counts as 2 days, 1 present and 1 absent, so
        // the '-' day is not counted. It also makes the month count odd, so the last row holds one
        // month.
        server.data().getAsJsonArray("attendance").add(JsonParser.parseString("{studentId: '101', year: 2026, month: 12, days: '-PA'}"));
        ListView months = page(5, R.id.listView_assignment, "October 2026");
        // Two months share each row. October's 25 days are 23 present plus 2 absent; November's 24
        // are 23 plus 1.
        assertEquals(List.of("October 2026", "25", "Present 23", "Absent 2", "November 2026", "24", "Present 23", "Absent 1"),
                Screens.texts(Screens.row(months, 0)));
        View last = Screens.row(months, 1);
        assertEquals(List.of("December 2026", "2", "Present 1", "Absent 1"), Screens.texts(last));
        // With no month on its right, the right half is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, last.findViewById(R.id.layout_right).getVisibility());
        // A real touch on November's half rather than performClick, so the tap has to land on the
        // right half of the row.
        touch(Screens.row(months, 0).findViewById(R.id.layout_right));
        Intent intent = Screens.nextIntent(home);
        assertEquals(AttendanceDetailActivity.class.getName(), intent.getComponent().getClassName());

        Activity detail = Screens.start(intent);
        ListView days = detail.findViewById(R.id.listView_assignment);
        Screens.idleUntil(() -> days.getCount() > 0);
        Map<String, TextView> letters = new HashMap<>();
        // getView is called for every position, so days scrolled off screen are checked too.
        for (int i = 0; i < days.getCount(); i++) {
            View row = days.getAdapter().getView(i, null, days);
            letters.put(((TextView) row.findViewById(R.id.textView_date)).getText().toString(), row.findViewById(R.id.textView_subject));
        }
        // 25 distinct dates. A repeated date would overwrite its entry and lower the count.
        assertEquals(25, letters.size());
        // Each date pairs with a letter and a colour: P in black, A in red, H in blue.
        String[] dates = {"02/11/2026", "18/11/2026", "09/11/2026"};
        int[] colours = {Color.BLACK, Color.RED, Color.BLUE};
        for (int i = 0; i < 3; i++) {
            assertEquals("PAH".substring(i, i + 1), letters.get(dates[i]).getText().toString());
            assertEquals(colours[i], letters.get(dates[i]).getCurrentTextColor());
        }
    }

    @Test
    public void holidaysPageListsTheSchoolsHolidays() {
        // Holidays, page 6, show each holiday's name and then its date. Row 4 is the fifth
        // holiday.
        ListView list = page(6, R.id.listView_holiday, "Gandhi Jayanti");
        assertEquals(List.of("Gandhi Jayanti", "02/10/2026"), Screens.texts(Screens.row(list, 0)));
        assertEquals(List.of("Republic Day", "26/01/2027"), Screens.texts(Screens.row(list, 4)));
    }

    @Test
    public void circularsOpenAndDownloadTheirFilesAndNewsRowsHaveNone() throws Exception {
        // Page 7 is circulars. Rows show a number, then the heading, then the description.
        ListView list = page(7, R.id.listView_assignment, "Winter uniform");
        View first = Screens.row(list, 0);
        assertEquals(List.of("1", "Winter uniform", "Winter uniform is compulsory from 1 December."), Screens.texts(first));
        // Row 1 has no file, so its download button is GONE and tapping the row starts nothing.
        assertEquals(View.GONE, Screens.row(list, 1).findViewById(R.id.imageButton_download_assignment).getVisibility());
        tapRow(list, 1);
        // settle gives a start the chance to happen before the test asserts that none did.
        Screens.settle();
        assertNull(shadowOf(home).getNextStartedActivity());
        tapRow(list, 0);
        Intent intent = Screens.nextIntent(home);
        assertEquals(NoticeBoardDetailActivity.class.getName(), intent.getComponent().getClassName());
        AppCompatActivity detail = (AppCompatActivity) Screens.start(intent);
        // The detail title is the heading in capitals. The web view loads the file through the
        // Google Docs viewer, with the file URL percent-encoded as a query value.
        assertEquals("WINTER UNIFORM", detail.getSupportActionBar().getTitle().toString());
        assertEquals("https://docs.google.com/viewer?url=" + Uri.encode(file("winter-uniform.pdf")),
                shadowOf((WebView) detail.findViewById(R.id.webView_pdf)).getLastLoadedUrl());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        first = Screens.row(list, 0);
        first.findViewById(R.id.imageButton_download_assignment).performClick();
        // The latest dialog is the download's progress dialog, and its closing marks the end of
        // the download.
        Dialog progress = ShadowDialog.getLatestDialog();
        Screens.idleUntil(() -> !progress.isShowing());
        File saved = new File(Environment.getExternalStorageDirectory(), "Achiever/Aarav/Winter_uniform.pdf");
        // The saved name is the heading with its space turned into an underscore, in the student's
        // folder, and the content must begin with %PDF.
        assertTrue(Files.readString(saved.toPath()).startsWith("%PDF"));

        // News, page 8, uses the same row layout but never shows the download button, and a row
        // tap opens nothing.
        ListView news = page(8, R.id.listView_assignment, "Inter-school quiz won");
        View quiz = Screens.row(news, 0);
        assertEquals(List.of("1", "Inter-school quiz won", "Our team won the district quiz."), Screens.texts(quiz));
        assertEquals(View.GONE, quiz.findViewById(R.id.imageButton_download_assignment).getVisibility());
        tapRow(news, 0);
        Screens.settle();
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void scrolledCircularsShowTheDownloadButtonOnlyWithAFile() {
        // Twelve circulars with a file on every third one (C0, C3, C6, C9). That is enough to
        // scroll the list, so rows get reused.
        JsonArray circulars = new JsonArray();
        for (int i = 0; i < 12; i++) {
            circulars.add(JsonParser.parseString("{heading: 'C" + i + "', description: '', file: '" + (i % 3 == 0 ? "files/c.pdf" : "") + "'}"));
        }
        server.data().add("circulars", circulars);
        ListView list = page(7, R.id.listView_assignment, "C0");
        // Scrolling to each position in turn and checking every visible child catches a reused row
        // that kept the button state of the row it showed before.
        for (int k = 0; k < 12; k++) {
            Screens.row(list, k);
            for (int i = 0; i < list.getChildCount(); i++) {
                // A child's position is the first visible position plus its index. For example,
                // child 2 with first visible 4 is C6, which must show the button.
                int position = list.getFirstVisiblePosition() + i;
                assertEquals("C" + position, position % 3 == 0 ? View.VISIBLE : View.GONE,
                        list.getChildAt(i).findViewById(R.id.imageButton_download_assignment).getVisibility());
            }
        }
    }

    @Test
    public void remarksPageShowsDateAndHeading() {
        // Remarks, page 9, show each remark's date and text.
        ListView list = page(9, R.id.listView_assignment, "10/12/2026");
        assertEquals(List.of("10/12/2026", "Aarav helped a classmate with maths. Well done!"), Screens.texts(Screens.row(list, 0)));
    }

    @Test
    public void noticeBoardLoadsEachTabOnceAndOpensARow() {
        NoticeBoardActivity board = open(NoticeBoardActivity.class, "Winter uniform");
        board.findViewById(R.id.button_news).performClick();
        Screens.waitForText(board.getWindow().getDecorView(), "Inter-school quiz won");
        // With the server stopped, switching tabs must show each tab's list from its first load. A
        // new request could not reach the server, and the empty dialog check below rules out any
        // such alert.
        server.stop();
        board.findViewById(R.id.button_circular).performClick();
        Screens.settle();
        List<String> texts = Screens.texts(board.findViewById(R.id.listView_assignment));
        // The first three texts are the first circular's number, heading and description.
        assertEquals(List.of("1", "Winter uniform", "Winter uniform is compulsory from 1 December."), texts.subList(0, 3));
        board.findViewById(R.id.button_news).performClick();
        Screens.settle();
        ListView list = board.findViewById(R.id.listView_assignment);
        assertEquals("Inter-school quiz won", Screens.texts(Screens.row(list, 0)).get(1));
        assertTrue(shown(board, null).isEmpty());
        tapRow(list, 0);
        Intent intent = Screens.nextIntent(board);
        assertEquals(NoticeBoardDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The Title extra is the heading in capitals, and Url is the news item's file URL.
        assertEquals("INTER-SCHOOL QUIZ WON", intent.getStringExtra("Title"));
        assertEquals(file("quiz-winners.jpg"), intent.getStringExtra("Url"));
    }

    @Test
    public void noticeBoardShowsTheListOfTheTabInViewWhateverTheOtherTabsRequestDid() {
        NoticeBoardActivity board = open(NoticeBoardActivity.class, "Winter uniform");
        ListView list = board.findViewById(R.id.listView_assignment);
        // The news tab is refused; back on circulars, their list shows again.
        Config.studentId = "999";
        board.findViewById(R.id.button_news).performClick();
        alerts(board, "Student not found.", 1).get(0).findViewById(R.id.button_positive).performClick();
        board.findViewById(R.id.button_circular).performClick();
        // A refused tab must not leave the shared list hidden after switching back.
        assertEquals(View.VISIBLE, list.getVisibility());
        // News answers after the user has gone back to circulars.
        Config.studentId = "101";
        board.findViewById(R.id.button_news).performClick();
        // Tapping circulars at once means the news answer arrives while circulars is in view, and
        // it must not replace that list.
        board.findViewById(R.id.button_circular).performClick();
        Screens.settle();
        List<String> texts = Screens.texts(list);
        assertTrue(texts.contains("Winter uniform"));
        assertFalse(texts.contains("Inter-school quiz won"));
    }

    @Test
    public void notificationScreenListsTheRemarks() {
        Activity remarks = open(NotificationActivity.class, "Aarav helped a classmate with maths. Well done!");
        assertTrue(Screens.texts(remarks.findViewById(R.id.listView_assignment)).contains("02/12/2026"));
    }

    @Test
    public void dailyWorkSwitchesKindAndDay() {
        // Daily work opens on today's classwork.
        Activity work = open(DailyWorkActivity.class, "Fractions: adding like fractions");
        View screen = work.getWindow().getDecorView();
        assertTrue(Screens.texts(screen).contains(Screens.day(0)));
        work.findViewById(R.id.button_homework).performClick();
        Screens.waitForText(screen, "Exercise 4.3, questions 1-10");
        // On homework, prev moves to day -1.
        work.findViewById(R.id.button_prev).performClick();
        Screens.waitForText(screen, "Draw the water cycle");
        assertTrue(Screens.texts(screen).contains(Screens.day(-1)));
        // Two next taps move from day -1 to day +1, which has no homework.
        work.findViewById(R.id.button_next).performClick();
        work.findViewById(R.id.button_next).performClick();
        Screens.waitForText(screen, "No Homework!");
        assertTrue(Screens.texts(screen).contains(Screens.day(1)));
        // Switching kind keeps the day, so classwork is requested for day +1 and not for today.
        work.findViewById(R.id.button_classwork).performClick();
        Screens.waitForText(screen, "Our neighbourhood");
        assertFalse(Screens.texts(screen).contains("No Classwork!"));
        // From day +1, 31 taps back reach day -30, the same earliest classwork day as on the home
        // page.
        for (int i = 0; i < 31; i++) {
            work.findViewById(R.id.button_prev).performClick();
        }
        Screens.waitForText(screen, "Leaf printing");
        // The day before, the server sends nothing for: no work.
        work.findViewById(R.id.button_prev).performClick();
        Screens.waitForText(screen, "No Classwork!");
        assertFalse(Screens.texts(screen).contains("Leaf printing"));
    }

    @Test
    public void refusalShowsTheServersMessage() {
        Config.studentId = "999";
        // Attendance, Holidays and Circulars: OK only closes the message.
        ((ViewPager) home.findViewById(R.id.viewPager)).setCurrentItem(6);
        for (Dialog dialog : alerts(home, "Student not found.", 3)) {
            dialog.findViewById(R.id.button_positive).performClick();
        }
        assertTrue(shown(home, "Student not found.").isEmpty());
        // Here OK only closes the alerts, and the home screen keeps running.
        assertFalse(home.isFinishing());
        Activity board = Robolectric.buildActivity(NoticeBoardActivity.class).setup().get();
        alerts(board, "Student not found.", 1).get(0).findViewById(R.id.button_positive).performClick();
        assertTrue(shown(board, null).isEmpty());
        assertFalse(board.isFinishing());
        // Here OK also leaves the screen.
        Activity work = Robolectric.buildActivity(DailyWorkActivity.class).setup().get();
        alerts(work, "Student not found.", 1).get(0).findViewById(R.id.button_positive).performClick();
        assertTrue(work.isFinishing());
        // Turned while its request is out, a screen shows the answer on its new window only.
        ActivityController<NotificationActivity> remarks;
        Activity turned;
        // While the server's monitor is held, the answer is not sent, so it arrives only after the
        // screen has been recreated.
        synchronized (server) { // the stand-in answers only once this is released
            remarks = Robolectric.buildActivity(NotificationActivity.class).setup();
            turned = remarks.get();
            remarks.recreate();
        }
        // The alert must appear on the new activity, and once the looper settles, none may remain
        // on the old one.
        alerts(remarks.get(), "Student not found.", 1);
        Screens.settle();
        assertTrue(shown(turned, null).isEmpty());
    }

    @Test
    public void unreachableServerShowsTheNoNetworkAlert() {
        // With the server stopped, the three home pages and the notification screen each show a No
        // Network alert instead of the server's message.
        server.stop();
        ((ViewPager) home.findViewById(R.id.viewPager)).setCurrentItem(6);
        alerts(home, "No Network", 3);
        alerts(Robolectric.buildActivity(NotificationActivity.class).setup().get(), "No Network", 1);
    }
}
