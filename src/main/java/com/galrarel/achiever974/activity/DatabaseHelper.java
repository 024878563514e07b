/*
 * Installs a prebuilt SQLite file from the app's assets and runs queries and writes on
 * StudentTable and other tables through a directly opened handle. createDataBase copies the asset
 * into the database directory only when no file is there yet, and resetDataBase overwrites it
 * unconditionally. The query and write methods use myDataBase, which only openDataBaseForRead or
 * openDataBaseForWrite set, so one of them must be called first. Each query and write method
 * catches its exceptions and returns a default instead: 0, an empty list or map, an empty string,
 * or false. close shuts both the direct handle and the helper's own.
 */
package com.galrarel.achiever974.activity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class DatabaseHelper extends SQLiteOpenHelper {
    // The Android's default system path of your application database.
    private static String DB_PATH = "/data/data/com.galrarel.achiever974/databases/";
    /**
     * Used both as the asset name and as the file name inside the database directory.
     */
    private static String DB_NAME = "School.sqlite";
    /**
     * Null until an open method runs. It is replaced on each open call.
     */
    private SQLiteDatabase myDataBase;
    private final Context myContext;
    private static final int DATABASE_VERSION = 1;


    /**
     * Opening and closing a writable database first ensures the file and its directory exist, and
     * then the asset is copied over it. A failed copy is reported by returning false rather than
     * thrown.
     */
    public Boolean resetDataBase() throws IOException {
        Boolean response = true;
        SQLiteDatabase db = this.getWritableDatabase();
        db.close();

        try {
            copyDataBase();
        } catch (IOException e) {
            response = false;
            e.printStackTrace();
            Log.v("error", e.getMessage());

        }
        return response;
    }

    /**
     * Constructor
     * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
     *
     * @param context
     */
    public DatabaseHelper(Context context) {

        // onUpgrade does nothing, so a version change would not change the schema.
        super(context, DB_NAME, null, DATABASE_VERSION);
        // Kept to reach the assets and getDatabasePath for the whole life of the helper.
        this.myContext = context;
    }

    /**
     * Creates a empty database on the system and rewrites it with your own database.
     */
    public void createDataBase() throws IOException {
        // When the file already exists nothing is copied, so a changed asset does not replace an
        // installed file. resetDataBase does that.
        boolean dbExist = checkDataBase();
        if (!dbExist) {
            //By calling this method and empty database will be created into the default system path
            //of your application so we are gonna be able to overwrite that database with our database.

            this.getWritableDatabase().close();


            try {
                copyDataBase();
            } catch (IOException e) {
                e.printStackTrace();
                // The partly written file is removed, so the next start copies it again. A failed
                // first copy is raised as an Error rather than an IOException, so callers
                // catching only Exception will not stop it.
                delete();
                throw new Error("Error copying database");
            }

        }
    }

    /**
     * Check if the database already exist to avoid re-copying the file each time you open the application.
     *
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDataBase() {
        File dbFile = myContext.getDatabasePath(DB_NAME);
        // Only the file's existence is checked, not its contents; a failed copy removes the file.
        return dbFile.exists();
    }

    /**
     * True only when a handle has been opened and is still open. It is false before any open call
     * and after close.
     */
    boolean checkForOpen() {
        if (myDataBase != null) {
            if (myDataBase.isOpen()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Left empty because the tables come from the copied asset. An empty database created by the
     * helper gets no schema from here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * Copies your database from your local assets-folder to the just created empty database in the
     * system folder, from where it can be accessed and handled.
     * This is done by transferring ByteStream.
     */
    private void copyDataBase() throws IOException {
        //Open your local db as the input stream
        InputStream myInput = myContext.getAssets().open(DB_NAME);
        // Path to the just created empty db
        File dbFile = myContext.getDatabasePath(DB_NAME);
        //Open the empty db as the output stream
        OutputStream myOutput = new FileOutputStream(dbFile);
        //transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        // Copies in 1024-byte chunks until read reports no more bytes. For example, a 2500-byte
        // asset is written as 1024, 1024 and 452.
        int length;
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }
        //Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * This function opens the application database in a readable way.
     *
     * @throws SQLException
     */
    public void openDataBaseForRead() throws SQLException {
        //Open the database
        String myPath = myContext.getDatabasePath(DB_NAME).getPath();
        // Read-only handle. Writes made through it fail with SQLException, which the write methods
        // catch, so they return false.
        myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);

    }

    public void openDataBaseForWrite() throws SQLException {
        //Open the database
        String myPath = myContext.getDatabasePath(DB_NAME).getPath();

        // Opened without the create flag, so the file must already exist; createDataBase must have
        // run first.
        myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);

    }


    /**
     * Returns File.delete's result, which is false when there is no file to remove.
     */
    public boolean delete() {
        File dbFile = myContext.getDatabasePath(DB_NAME);
        return dbFile.delete();
    }

    /**
     * Close the database, so the cursor and the reference dont leak
     */
    @Override
    public synchronized void close() {
        // The direct handle is closed first, then the helper's own handle through super.
        if (myDataBase != null)
            myDataBase.close();
        super.close();
    }

    /**
     * tableName is placed in the SQL text as is, not bound, so it must be a plain table name. Any
     * failure, including a closed or unopened handle, returns 0.
     */
    public int getCountfetchOfTable(String tableName) {
        int count = 0;
        try {
            Cursor cur = myDataBase.rawQuery("select count(*) from " + tableName, null);
            cur.moveToFirst();
            count = cur.getInt(0);


            cur.close();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return count;
    }

    /**
     * Each row becomes a map keyed by column name. The index passed to getString matches the
     * column's place in the select list, so reordering that list means renumbering the puts. No
     * rows or a failure give an empty list.
     */
    public ArrayList<HashMap<String, String>> fetchStudentData() {
        ArrayList<HashMap<String, String>> fetch_row_list = new ArrayList<HashMap<String, String>>();
        String Select_query = "Select sectionId,classId,studentId,image1,sectionName,className ,lName,fName ,schoolId ,adminssionNo, profileImage, alert,image2,image3,address,email,phone,imageClickUrl1,imageClickUrl2,imageClickUrl3,scid from StudentTable";
        try {
            Cursor cursor_fetchrow = myDataBase.rawQuery(Select_query, null);
            if (cursor_fetchrow != null) {
                if (cursor_fetchrow.getCount() > 0) {
                    while (cursor_fetchrow.moveToNext()) {
                        HashMap<String, String> fetch_row = new HashMap<String, String>();

                        fetch_row.put("sectionId", cursor_fetchrow.getString(0));
                        fetch_row.put("classId", cursor_fetchrow.getString(1));
                        fetch_row.put("studentId", cursor_fetchrow.getString(2));
                        fetch_row.put("image1", cursor_fetchrow.getString(3));
                        fetch_row.put("sectionName", cursor_fetchrow.getString(4));
                        fetch_row.put("className", cursor_fetchrow.getString(5));
                        fetch_row.put("lName", cursor_fetchrow.getString(6));
                        fetch_row.put("fName", cursor_fetchrow.getString(7));
                        fetch_row.put("schoolId", cursor_fetchrow.getString(8));
                        fetch_row.put("adminssionNo", cursor_fetchrow.getString(9));
                        fetch_row.put("profileImage", cursor_fetchrow.getString(10));
                        fetch_row.put("alert", cursor_fetchrow.getString(11));
                        fetch_row.put("image2", cursor_fetchrow.getString(12));
                        fetch_row.put("image3", cursor_fetchrow.getString(13));
                        fetch_row.put("address", cursor_fetchrow.getString(14));
                        fetch_row.put("email", cursor_fetchrow.getString(15));
                        fetch_row.put("phone", cursor_fetchrow.getString(16));
                        fetch_row.put("imageClickUrl1", cursor_fetchrow.getString(17));
                        fetch_row.put("imageClickUrl2", cursor_fetchrow.getString(18));
                        fetch_row.put("imageClickUrl3", cursor_fetchrow.getString(19));
                        fetch_row.put("scid", cursor_fetchrow.getString(20));

                        fetch_row_list.add(fetch_row);
                    }
                }
                cursor_fetchrow.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fetch_row_list;
    }

    /**
     * Only the exact string "1" is true. Any other text is false, and a null argument throws.
     */
    boolean getBoolean(String bit) {
        return bit.equals("1");
    }

    /**
     * Returns the matching studentId, or "" when none matches or the query fails.
     */
    public String checkStudentAlreadyAddded(String studentId) {
        String Select_query = "Select studentId from StudentTable where studentId = ?";
        String studentIdAddded = "";
        try {
            Cursor cursor_fetchrow = myDataBase.rawQuery(Select_query, new String[]{studentId});
            if (cursor_fetchrow != null) {
                if (cursor_fetchrow.getCount() > 0) {
                    while (cursor_fetchrow.moveToNext()) {
                        studentIdAddded = cursor_fetchrow.getString(0);
                    }
                }
                cursor_fetchrow.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return studentIdAddded;
    }


    /**
     * Same mapping as fetchStudentData for one id. If several rows match, later rows overwrite the
     * keys, so the map holds the last one; with no match it is empty.
     */
    public HashMap<String, String> fetchStudentDataByStudentId(String studentId) {
        HashMap<String, String> fetch_row = new HashMap<String, String>();
        String Select_query = "Select sectionId,classId,studentId,image1,sectionName,className ,lName,fName ,schoolId ,adminssionNo, profileImage, alert,image2,image3,address,email,phone,imageClickUrl1,imageClickUrl2,imageClickUrl3,scid from StudentTable where studentId = ?";
        try {
            Cursor cursor_fetchrow = myDataBase.rawQuery(Select_query, new String[]{studentId});
            if (cursor_fetchrow != null) {
                if (cursor_fetchrow.getCount() > 0) {
                    while (cursor_fetchrow.moveToNext()) {

                        fetch_row.put("sectionId", cursor_fetchrow.getString(0));
                        fetch_row.put("classId", cursor_fetchrow.getString(1));
                        fetch_row.put("studentId", cursor_fetchrow.getString(2));
                        fetch_row.put("image1", cursor_fetchrow.getString(3));
                        fetch_row.put("sectionName", cursor_fetchrow.getString(4));
                        fetch_row.put("className", cursor_fetchrow.getString(5));
                        fetch_row.put("lName", cursor_fetchrow.getString(6));
                        fetch_row.put("fName", cursor_fetchrow.getString(7));
                        fetch_row.put("schoolId", cursor_fetchrow.getString(8));
                        fetch_row.put("adminssionNo", cursor_fetchrow.getString(9));
                        fetch_row.put("profileImage", cursor_fetchrow.getString(10));
                        fetch_row.put("alert", cursor_fetchrow.getString(11));
                        fetch_row.put("image2", cursor_fetchrow.getString(12));
                        fetch_row.put("image3", cursor_fetchrow.getString(13));
                        fetch_row.put("address", cursor_fetchrow.getString(14));
                        fetch_row.put("email", cursor_fetchrow.getString(15));
                        fetch_row.put("phone", cursor_fetchrow.getString(16));
                        fetch_row.put("imageClickUrl1", cursor_fetchrow.getString(17));
                        fetch_row.put("imageClickUrl2", cursor_fetchrow.getString(18));
                        fetch_row.put("imageClickUrl3", cursor_fetchrow.getString(19));
                        fetch_row.put("scid", cursor_fetchrow.getString(20));

                    }
                }
                cursor_fetchrow.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fetch_row;
    }

    /**
     * Removes every row, then VACUUM shrinks the file. It runs outside any transaction, which
     * SQLite requires for VACUUM.
     */
    public void deleteTableData(String tableName) {
        try {
            String Delete_query = "DELETE FROM " + tableName;
            myDataBase.execSQL(Delete_query);
            myDataBase.execSQL("VACUUM");
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true whenever the update ran, even if no row matched, because the affected-row count
     * is ignored.
     */
    public boolean updateTable(ContentValues cv, String studentId) {
        boolean flag = false;
        try {
            myDataBase.beginTransaction();
            myDataBase.update("StudentTable", cv, "studentId=?", new String[]{studentId});
            myDataBase.setTransactionSuccessful();
            flag = true;
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            myDataBase.endTransaction();
        }

        return flag;
    }

    /**
     * Runs the given statement inside a transaction. Failures are only printed, and the caller
     * gets no result.
     */
    public void exucuteQuery(String sql) {
        try {

            myDataBase.beginTransaction();
            myDataBase.execSQL(sql);
            myDataBase.setTransactionSuccessful();

        } catch (SQLException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            myDataBase.endTransaction();
        }
    }

    /**
     * insertOrThrow raises SQLException on a constraint failure, such as a duplicate key, so that
     * case returns false.
     */
    public Boolean insertData(String table, ContentValues cv) {
        Boolean flag = false;
        try {
            myDataBase.beginTransaction();
            myDataBase.insertOrThrow(table, null, cv);
            myDataBase.setTransactionSuccessful();
            flag = true;
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The insert is committed only if setTransactionSuccessful was reached. Otherwise
            // endTransaction rolls it back.
            myDataBase.endTransaction();
        }
        return flag;
    }
}
