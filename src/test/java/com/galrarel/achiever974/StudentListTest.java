/*
 * Checks StudentList after students are added through the app. Tapping a row should make that
 * student current, which Config.setInformation then reads back. The Add Student action should open
 * AddStudentActivity with an IsStudent extra.
 */
package com.galrarel.achiever974;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.galrarel.achiever974.activity.AddStudentActivity;
import com.galrarel.achiever974.activity.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StudentListTest extends ServerTestBase {

    @Test
    public void tappedStudentBecomesCurrentAndIsReadBack() {
        addStudent("A1001", "pass1001");
        Activity list = addStudent("A1002", "pass1002");
        ListView listView = list.findViewById(R.id.listView_assignment);
        List<String> texts = Screens.texts(listView);
        assertTrue(texts.contains("Aarav"));
        assertTrue(texts.contains("Meera"));

        // Row 1 is expected to be A1002, the second student added.
        tapRow(listView, 1);
        // Clearing studentId first makes the asserted "102" come from what setInformation reads,
        // not from a value left over from the earlier taps.
        Config.studentId = "";
        Config.setInformation(list);
        assertEquals("102", Config.studentId);
        assertEquals("gvs974", Config.schoolId);
        assertEquals("12", Config.scid);
        assertEquals("A1002", Config.admissionNumber);
    }

    @Test
    public void addStudentActionOpensAddStudent() {
        Activity list = addStudent("A1001", "pass1001");
        list.onOptionsItemSelected(menuItem(list, 0));
        Intent next = Screens.nextIntent(list);
        assertEquals(AddStudentActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.hasExtra("IsStudent"));
    }
}
