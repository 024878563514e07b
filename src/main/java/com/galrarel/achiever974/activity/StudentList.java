package com.galrarel.achiever974.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galrarel.achiever974.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the students stored on this device. Tapping one makes it the current student, whose ids
 * every request then sends, and opens its home screen.
 */
public class StudentList extends AppCompatActivity {

    private static final int MENU_ADD_STUDENT = 1;
    ArrayList<HashMap<String, String>> studentList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assignment);
        if (Config.mode == "") {
            Config.setInformation(getApplicationContext());
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(Config.titleText(getApplicationContext(), "STUDENTS"));

        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        databaseHelper.openDataBaseForRead();
        studentList = databaseHelper.fetchStudentData();
        databaseHelper.close();

        ListView listView = findViewById(R.id.listView_assignment);
        listView.setAdapter(new SimpleAdapter(this, studentList, android.R.layout.simple_list_item_2,
                new String[]{"fName", "className"}, new int[]{android.R.id.text1, android.R.id.text2}));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectStudent(studentList.get(position));
                startActivity(new Intent(StudentList.this, HomeActivity.class));
            }
        });
    }

    /**
     * Stores the student under the "Settings" keys that Config.setInformation reads back.
     */
    void selectStudent(HashMap<String, String> student) {
        SharedPreferences.Editor editor = getSharedPreferences("Settings", MODE_PRIVATE).edit();
        editor.putString("studentId", student.get("studentId"));
        editor.putString("schoolId", student.get("schoolId"));
        editor.putString("scid", student.get("scid"));
        editor.putString("adminssionNo", student.get("adminssionNo"));
        editor.commit();
        Config.studentId = student.get("studentId");
        Config.schoolId = student.get("schoolId");
        Config.scid = student.get("scid");
        Config.admissionNumber = student.get("adminssionNo");
        Config.fName = student.get("fName");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_ADD_STUDENT, Menu.NONE, "Add Student").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ADD_STUDENT) {
            Intent intent = new Intent(this, AddStudentActivity.class);
            intent.putExtra("IsStudent", true);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }
}
