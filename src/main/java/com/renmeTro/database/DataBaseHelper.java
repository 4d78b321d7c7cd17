/*
 * Keeps a SQLite database that ships prebuilt in the app's assets. On first run the asset file is
 * copied into the databases directory. When the version rises, the settings rows are read out, the
 * file is replaced by a fresh asset copy, and those rows are inserted again. createDataBase drives
 * this: it opens through SQLiteOpenHelper so that onUpgrade runs and can set upgradePending, and
 * only after closing does it call upgradeToVersion3. checkDataBaseStatus only opens the file
 * read-only to report its state. myDataBase is the handle shared by openDataBase,
 * upgradeToVersion3 and copySettingsBackDB.
 */
package com.renmeTro.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renmeTro.model.Settings;
import com.renmeTro.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DataBaseHelper extends SQLiteOpenHelper {

   /**
    * Static and rewritten by every constructor from the context's real database location, so this
    * default only holds before a helper is built; every file path here is DB_PATH + DB_NAME.
    */
   public static String DB_PATH = "/data/data/com.renmeTro/databases/";
   /**
    * Passed to SQLiteOpenHelper, so raising it makes the next getReadableDatabase call onUpgrade;
    * checkDataBaseStatus compares the stored version against it.
    */
   public static int DB_VERSION = 27;
   public static String DB_NAME = "renmeTro";
   private SQLiteDatabase myDataBase;
   private final Context myContext;
   /**
    * Filled by upgradeToVersion3 with the saved settings rows and still public after the upgrade
    * finishes.
    */
   public List<Settings> settingsList = new ArrayList<Settings>();
   /**
    * Set by onUpgrade during the open inside createDataBase and read after close; once set it
    * stays true for the life of this instance.
    */
   private boolean upgradePending;


   public DataBaseHelper(Context context) {
      super(context, DB_NAME, null, DB_VERSION);
      myContext = context;
      // For example, a file at <dir>/renmeTro gives DB_PATH "<dir>/".
      DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
   }

   /**
    * Returns whether the file existed before the call, not whether a copy worked; a failed copy is
    * only logged and the call still returns false.
    */
   public boolean createDataBase() throws IOException {
      boolean dbExist = checkDataBase();

      if (dbExist) {
         Log.i("DataBaseHelper", "DB found ");
         // An upgrade found by this open replaces the file only once the open helper's handle
         // is closed.
         this.getReadableDatabase();
         this.close();
         if (upgradePending) {
            upgradeToVersion3(null);
         }
      } else {
         try {
            // With no file yet, this open creates an empty database (onCreate adds nothing) in the
            // databases directory, so FileOutputStream in copyDataBase has a place to write; the
            // asset then overwrites that empty file.
            this.getReadableDatabase();
            this.close();
            this.copyDataBase();
            Log.i("DataBaseHelper", "Copying DB");

         } catch (IOException e) {
            Log.e("IOException", "Error copying database");

         }
      }

      return dbExist;
   }

   public boolean checkDataBase() {

      boolean status = false;
      try {
         String myPath = DB_PATH + DB_NAME;
         File database = myContext.getDatabasePath(myPath);
         status = database.exists();

         if (!status) {
            Log.d("DataBaseHelper", "DataBase doesn't exists");

         }
      } catch (Exception e) {
         // Any exception yields false, which createDataBase treats the same as a missing file.
         Log.e("DataBaseHelper", "Error creating DataBase");
      }
      return status;
   }

   /**
    * Returns 1 when there is no file or the stored version is 0, 0 when the stored version is
    * below DB_VERSION, and 2 otherwise; with DB_VERSION 27, a stored 26 gives 0 and a stored 27
    * gives 2. The open is direct and read-only, so onUpgrade never runs from here.
    */
   public int checkDataBaseStatus() {
      boolean status = checkDataBase();
      int r = 1;
      if (status) {
         r = 2;
         openDataBase();
         if (myDataBase.getVersion() == 0) {
            // A database without a version is treated like a missing one
            r = 1;
         } else if (myDataBase.getVersion() < DB_VERSION) {
            r = 0;
         }
         myDataBase.close();
      }
      return r;
   }

   /**
    * Overwrites any existing file with the asset named DB_NAME, since FileOutputStream truncates
    * first.
    */
   private void copyDataBase() throws IOException {

      InputStream myInput = myContext.getAssets().open(DB_NAME);
      Log.i("DataBaseHelper", "Stage:1");
      String outFileName = DB_PATH + DB_NAME;
      Log.i("DataBaseHelper", "Stage:2");
      OutputStream myOutput = new FileOutputStream(outFileName);
      Log.i("DataBaseHelper", "Stage:3");

      byte[] buffer = new byte[1024];

      int length;
      // read returns -1 at end of stream, which ends the loop.
      while ((length = myInput.read(buffer)) > 0) {
         myOutput.write(buffer, 0, length);
      }

      myOutput.flush();
      myOutput.close();
      myInput.close();
   }

   public void openDataBase() throws SQLException {

      String myPath = DB_PATH + DB_NAME;
      // Opens the file directly, bypassing the helper, and replaces whatever myDataBase held;
      // close closes only the handle held last.
      myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);

   }

   @Override
   public synchronized void close() {
      try {
         if (myDataBase != null) {
            myDataBase.close();
         }
         super.close();
      } catch (Exception e) {
         Log.e(getClass().getSimpleName(), "Cause while closing db connection", e);
      }
   }

   @Override
   public void onCreate(SQLiteDatabase db) {

   }

   /**
    * Version 1 first gets the three extra columns, so the settings query below can read columns 7
    * to 9. Every older version then gets the full replacement, which createDataBase makes once
    * this handle is closed. With DB_VERSION 27, version 1 runs both steps and 26 runs only the
    * replacement.
    */
   @Override
   public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      if (oldVersion < 2) {
         upgradeToVersion2(db);
      }
      if (oldVersion < DB_VERSION) {
         upgradePending = true;
      }
   }

   // Saves the settings rows, replaces the database with the copy from the assets folder
   // and writes the saved settings back
   public void upgradeToVersion3(SQLiteDatabase database) {
      // A null argument means the caller has no open handle, as when createDataBase calls this
      // after closing.
      if (database == null) {
         openDataBase();
         database = myDataBase;
      }

      Cursor cursor = null;
      try {
         String selectQuery = "select * from settings";
         cursor = database.rawQuery(selectQuery, null);

         // looping through all rows and adding to list
         if (cursor.moveToFirst()) {
            // The list is replaced only when the table has at least one row; with an empty table
            // the earlier list, empty at construction, is what gets written back.
            settingsList = new ArrayList<Settings>();

            do {

               boolean status = false;
               int id = cursor.getInt(0);
               String fieldname = cursor.getString(1);
               String value1 = cursor.getString(2);
               String value2 = cursor.getString(3);
               String value3 = cursor.getString(4);
               int checkInTime = cursor.getInt(5);
               int selectedStatus = cursor.getInt(6);
               String value4 = cursor.getString(7);
               String value5 = cursor.getString(8);
               String value6 = cursor.getString(9);

               // Stored as an integer; 1 maps to true and any other value to false.
               if (selectedStatus == 1) {
                  status = true;
               }


               Settings s = new Settings(id, fieldname, value1, value2, value3, value4, value5, value6, checkInTime, status);

               // Adding Setting to list
               settingsList.add(s);
               cursor.moveToNext();
            } while (!cursor.isAfterLast());


            Log.d("DataBaseHelper", "Setting stored, entries found:" + settingsList.size());
         }

      } catch (Exception e) {
         // A read error still lets the replacement go ahead, with only the rows collected before
         // the error.
         Log.e("DataBaseHelper", "Error saving settings ");
      } finally {
         if (cursor != null) {
            cursor.close();
         }
         // Closes the read handle before the file under it is deleted.
         this.close();
      }

      try {
         // delete the old db
         boolean dbDelete = myContext.deleteDatabase(DB_PATH + DB_NAME);
         // The delete result is only logged; copyDataBase overwrites the file either way.
         Log.d("DataBaseHelper", "DataBase delete status:" + dbDelete);
         copyDataBase();

         // copy all settings back
         copySettingsBackDB(settingsList);

         Log.d("DataBaseHelper", "Finished updating the database");

      } catch (Exception e) {
         Log.e("DataBaseHelper", "Error upgrading db 3");
         e.printStackTrace();
      } finally {
         // Closes the read-write handle that copySettingsBackDB left in myDataBase.
         this.close();
      }

   }

   private void copySettingsBackDB(List<Settings> settings) {
      Log.d("DataBaseHelper", "Copying settings back to the database");
      String myPath = DB_PATH + DB_NAME;
      String SETTINGS = "settings";

      // Opened read-write straight on the new file, so no version check or onUpgrade runs.
      myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);

      Log.d("DataBaseHelper", "Storing databse open: " + myDataBase.isOpen() + " Setting list size:" + settings.size());
      for (Settings s : settings) {
         ContentValues values = new ContentValues();
         values.put("fieldname", s.getFieldname());
         // Rows keep their old _id values, so they can collide with rows already in the asset's
         // settings table.
         values.put("_id", s.getId());
         values.put("value1", s.getValue1());
         values.put("value2", s.getValue2());
         values.put("value3", s.getValue3());
         values.put("value4", s.getValue4());
         values.put("value5", s.getValue5());
         values.put("value6", s.getValue6());
         values.put("checkInTime", s.getCheckInTime());
         // A Boolean value is stored by SQLite as 1 or 0, matching the 1 test used when reading.
         values.put("status", s.isStatus());
         Log.d("DataBaseHelper", "Storing fieldname " + s.getFieldname() + " id:" + s.getId() + " value1:" + s.getValue1() + " value2:" + s.getValue2() + " value3:" + s.getValue3() + " value4:" + s.getValue4() + " value5:" + s.getValue5() + " value6:" + s.getValue6() + " checkInTime:" + s.getCheckInTime() + " status:" + s.isStatus());
         // insert returns -1 when a row cannot be inserted, for example on an _id collision, and
         // that is only logged.
         long insertId = myDataBase.insert(SETTINGS, null, values);
         Log.d("DataBaseHelper", "Setting sorted with id:" + insertId);
      }
   }

   // Adds the value4, value5 and value6 columns to the settings table
   private void upgradeToVersion2(SQLiteDatabase db) {
      db.execSQL("alter table settings add value4 VARCHAR(50)");
      db.execSQL("alter table settings add value5 VARCHAR(50)");
      db.execSQL("alter table settings add value6 VARCHAR(50)");

   }
}
