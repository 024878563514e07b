/*
 * Starts SplashActivity under Robolectric, with the server that ServerTestBase runs for each test,
 * and checks which screen it goes to. With no stored student and the server stopped it should go
 * to AddStudentActivity. With a stored student it should go to StudentList and send that student's
 * id in AppInit. When the server's minimum version is above the app's, it should show an update
 * prompt whose button opens the store page.
 */
package com.galrarel.achiever974;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import com.galrarel.achiever974.activity.AddStudentActivity;
import com.galrarel.achiever974.activity.SplashActivity;
import com.galrarel.achiever974.activity.StudentList;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends ServerTestBase {

    @Test
    public void withoutStudentsAndServerSplashOpensAddStudent() {
        // With the server stopped AppInit gets no answer, and the test expects the splash to open
        // AddStudentActivity anyway because no student is stored yet.
        server.stop();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(AddStudentActivity.class.getName(), Screens.nextIntent(splash).getComponent().getClassName());
    }

    @Test
    public void withStoredStudentSplashSendsItsIdAndOpensStudentList() {
        // addStudent runs a first splash and registers A1001, so the second splash below finds a
        // stored student.
        addStudent("A1001", "pass1001");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(StudentList.class.getName(), Screens.nextIntent(splash).getComponent().getClassName());
        List<JsonObject> inits = server.records("AppInit");
        // The last AppInit record is the one this splash sent, and the test expects it to carry
        // "101", the id registered for A1001.
        assertEquals("101", inits.get(inits.size() - 1).get("studentList").getAsString());
    }

    @Test
    public void olderThanServerMinimumAsksToUpdateAndOpensStore() {
        // Raising minVersion in the live data before the splash sends AppInit makes the server
        // answer forceupdate "yes" for any non-blank app version below 2.0.0.
        server.data().getAsJsonObject("school").addProperty("minVersion", "2.0.0");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog alert = Screens.dialog();
        assertTrue(Screens.texts(alert.getWindow().getDecorView()).contains("Update Available"));
        alert.findViewById(R.id.button_positive).performClick();
        Intent store = Screens.nextIntent(splash);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.galrarel.achiever974", store.getDataString());
        assertTrue(splash.isFinishing());
    }
}
