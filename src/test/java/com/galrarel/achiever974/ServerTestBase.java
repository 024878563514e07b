package com.galrarel.achiever974;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.AbsListView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.galrarel.achiever974.activity.AddStudentActivity;
import com.galrarel.achiever974.activity.Config;
import com.galrarel.achiever974.activity.HomeActivity;
import com.galrarel.achiever974.activity.SplashActivity;
import com.galrarel.achiever974.activity.StudentList;
import com.galrarel.achiever974.ads.AdsClass;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import schoolserver.SchoolServer;

/**
 * Starts the school server's stand-in on a free loopback port for each test and points the app
 * at it. The app's static state that outlives a test is set back to its start.
 */
public abstract class ServerTestBase {

    protected SchoolServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 takes any free port. A new server per test reloads the data file, so passwords,
        // uploads and records from one test never reach the next.
        server = SchoolServer.start(0, new File("stubs/server/school-data.json"));
        System.setProperty("school.api.url", server.baseUrl());
        // As on a phone, where lists keep their unselectable header rows in view.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // Static fields keep their values across tests in one run, so each test sets these back to
        // their start values.
        Config.mode = "";
        Config.adsJsonArray = null;
        AdsClass.eventClick = 0;
        AdsClass.nextClick = 4;
        AdsClass.adPos = 0;
        // FileProvider keeps the folders it resolved in a static cache; each test has new ones.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void stopServer() {
        server.stop();
        // Cleared after the stop so no later run keeps the URL of a closed port.
        System.clearProperty("school.api.url");
    }

    /** Fills AddStudentActivity's form with the school's id and taps Add Student. */
    protected static void submit(AddStudentActivity screen, String schoolId, String admissionNo, String password) {
        ((EditText) screen.findViewById(R.id.input_school_id)).setText(schoolId);
        ((EditText) screen.findViewById(R.id.input_admission_number)).setText(admissionNo);
        ((EditText) screen.findViewById(R.id.input_password)).setText(password);
        screen.findViewById(R.id.btn_login).performClick();
    }

    /** Starts the app at SplashActivity and returns the screen it opens. */
    protected static Activity startApp() {
        return Screens.next(Robolectric.buildActivity(SplashActivity.class).setup().get());
    }

    /**
     * Starts the app, adds the student through AddStudentActivity (reached from StudentList's Add
     * Student action once a student is stored) and returns the StudentList it opens.
     */
    protected static Activity addStudent(String admissionNo, String password) {
        Activity screen = startApp();
        // With a stored student the first screen is StudentList. Its first toolbar item must stay
        // the Add Student action.
        if (screen instanceof StudentList) {
            screen.onOptionsItemSelected(menuItem(screen, 0));
            screen = Screens.next(screen);
        }
        submit((AddStudentActivity) screen, "gvs974", admissionNo, password);
        return Screens.next(screen);
    }

    /** Adds the student, picks it in StudentList and returns the HomeActivity that opens. */
    protected static HomeActivity openHome(String admissionNo, String password) {
        Activity list = addStudent(admissionNo, password);
        tapRow(list.findViewById(R.id.listView_assignment), 0);
        return (HomeActivity) Screens.next(list);
    }

    /** The view of HomeActivity's page at that position, shown without the scroll animation. */
    protected static View page(HomeActivity home, int position) {
        ViewPager pager = home.findViewById(R.id.viewPager);
        // false turns off smooth scrolling, so the page becomes current at once.
        pager.setCurrentItem(position, false);
        // The page's view is made later than the switch, so this waits for it.
        Screens.idleUntil(() -> fragment(pager).getView() != null);
        return fragment(pager).getView();
    }

    /** The fragment of the pager's current page, which the adapter keeps while the page is built. */
    private static Fragment fragment(ViewPager pager) {
        return (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    /** Taps the row of HomeActivity's drawer at that position. */
    protected static void tapDrawerRow(HomeActivity home, int position) {
        RecyclerView drawer = home.findViewById(R.id.drawer_list);
        // A holder exists only for a row that has been laid out, so the position must come into
        // view.
        Screens.idleUntil(() -> drawer.findViewHolderForAdapterPosition(position) != null);
        drawer.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** The item at that index of the screen's toolbar menu. */
    protected static MenuItem menuItem(Activity screen, int index) {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // The toolbar's menu is filled after the screen starts, so this waits until the index
        // exists.
        Screens.idleUntil(() -> toolbar.getMenu().size() > index);
        return toolbar.getMenu().getItem(index);
    }

    /** Taps the row at that position. */
    protected static void tapRow(AbsListView list, int position) {
        // The row view is made fresh, with no parent. The position is also passed as the id, so a
        // listener that reads the id gets the position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }
}
