package com.galrarel.achiever974;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.galrarel.achiever974.activity.AddStudentActivity;
import com.galrarel.achiever974.activity.DatabaseHelper;
import com.galrarel.achiever974.activity.StudentList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AddStudentTest extends ServerTestBase {

    private AddStudentActivity screen;

    @Before
    public void openScreen() {
        screen = (AddStudentActivity) startApp();
    }

    @Test
    public void emptyFieldsGetTheirErrorsAndNothingIsSent() {
        submit(screen, "", "", "");
        assertNotNull(((EditText) screen.findViewById(R.id.input_school_id)).getError());
        assertNotNull(((EditText) screen.findViewById(R.id.input_admission_number)).getError());
        assertNotNull(((EditText) screen.findViewById(R.id.input_password)).getError());
        Screens.settle();
        assertTrue(server.records("AppRegister").isEmpty());
    }

    @Test
    public void anotherSchoolIdGetsTheMismatchAlertAndNothingIsSent() {
        submit(screen, "abc123", "A1001", "pass1001");
        assertTrue(Screens.texts(Screens.dialog().getWindow().getDecorView()).contains(screen.getString(R.string.titlechoolidnotmatch)));
        Screens.settle();
        assertTrue(server.records("AppRegister").isEmpty());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        submit(screen, "GVS974", "A1001", "wrong");
        assertTrue(Screens.texts(Screens.dialog().getWindow().getDecorView()).contains("Invalid password."));
    }

    @Test
    public void rightPasswordStoresTheStudentOnceAndOpensStudentList() {
        submit(screen, "gvs974", "A1001", "pass1001");
        assertEquals(StudentList.class.getName(), Screens.nextIntent(screen).getComponent().getClassName());
        assertEquals("Successful Added", ShadowToast.getTextOfLatestToast());
        DatabaseHelper db = new DatabaseHelper(screen);
        db.openDataBaseForRead();
        List<HashMap<String, String>> students = db.fetchStudentData();
        db.close();
        assertEquals(1, students.size());
        assertEquals("101", students.get(0).get("studentId"));
        assertEquals("gvs974", students.get(0).get("schoolId"));
        assertEquals("A1001", students.get(0).get("adminssionNo"));
        assertEquals("Aarav", students.get(0).get("fName"));

        AddStudentActivity again = Robolectric.buildActivity(AddStudentActivity.class).setup().get();
        submit(again, "gvs974", "A1001", "pass1001");
        Screens.idleUntil(() -> "Student is already added.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
