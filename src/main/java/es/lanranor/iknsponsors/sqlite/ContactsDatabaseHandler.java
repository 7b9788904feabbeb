/*
 * Persists visitor contacts in a contacts table inside the database file under the app directory,
 * the same file the other handlers open, and maps rows back into Visitor objects. The constructor
 * opens the file and makes sure the table exists, so each instance can be queried right away.
 * Writes go through add as an insert-or-replace keyed on id. Reads select by id, or by one or
 * several events with an optional favourite filter, and every row reader depends on the column
 * order fixed in createTable.
 */
package es.lanranor.iknsponsors.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import es.lanranor.iknsponsors.model.Visitor;
import es.lanranor.iknsponsors.utils.Appikn;
import es.lanranor.iknsponsors.utils.FileUtils;

import java.util.ArrayList;

public class ContactsDatabaseHandler extends SQLiteOpenHelper {

    /**
     * Every query here uses this name, and onUpgrade drops the table by it.
     */
    private static String tableName = "contacts";

    private static final String KEY_ID = "id";
    private static final String KEY_EVENT_ID = "eventId";
    private static final String KEY_ALERT = "alert";
    private static final String KEY_ATTENDANCE = "attendance";
    private static final String KEY_NAME = "name";
    private static final String KEY_SURNAME = "surname";
    private static final String KEY_POSITION = "position";
    private static final String KEY_COMPANY = "company";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_MOBILE_PHONE = "mobilePhone";
    private static final String KEY_CREATED_AT = "createdAt";
    private static final String KEY_FAVOURITE = "favourite";
    private static final String KEY_SESSION = "session";
    private static final String KEY_NOTE = "note";

    public ContactsDatabaseHandler() {
        // The absolute path places the file under the app directory. The version is the one the
        // other handlers pass for the same file.
        super (Appikn.context, FileUtils.getAppDir() + Appikn.DATABASE_NAME, null, Appikn.DATABASE_VERSION);

        // The getWritableDatabase call inside createTable is what first opens the file. If the
        // stored version is lower than the one passed above, onUpgrade drops contacts during that
        // open, and the CREATE that follows rebuilds it empty.
        createTable();
    }

    /**
     * Adds nothing; the table comes from createTable, which each constructor call runs whether or
     * not the file is new.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops all stored contacts; onCreate adds nothing back, so the table stays absent until
        // createTable runs again.
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
        onCreate(db);
    }

    // Creating Table if it doesn't exist yet
    public void createTable() {
        // Column order here fixes the cursor indexes 0 to 15 used by the readers, since
        // getVisitors selects with *, so adding or moving a column means updating those indexes.
        // IF NOT EXISTS lets repeated calls pass and leaves an existing table's columns unchanged.
        String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + tableName + "("
                + KEY_ID + " TEXT,"
                + KEY_EVENT_ID + " TEXT,"
                + KEY_ALERT + " TEXT,"
                + KEY_ATTENDANCE + " TEXT,"
                + KEY_NAME + " TEXT,"
                + KEY_SURNAME + " TEXT,"
                + KEY_POSITION + " TEXT,"
                + KEY_COMPANY + " TEXT,"
                + KEY_ADDRESS + " TEXT,"
                + KEY_EMAIL + " TEXT,"
                + KEY_PHONE + " TEXT,"
                + KEY_MOBILE_PHONE + " TEXT,"
                + KEY_CREATED_AT + " TEXT,"
                + KEY_FAVOURITE + " INTEGER,"
                + KEY_SESSION + " INTEGER,"
                + KEY_NOTE + " TEXT,"
                + " PRIMARY KEY (" + KEY_ID + "))";
        this.getWritableDatabase().execSQL(TABLE_CREATE);
    }

    // Adding new visitor to contacts table
    public void add(Visitor v) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_ID, v.getId());
        values.put(KEY_EVENT_ID, v.getEventId());
        values.put(KEY_ALERT, v.getAlert());
        values.put(KEY_ATTENDANCE, v.getAttendance());
        values.put(KEY_NAME, v.getName());
        values.put(KEY_SURNAME, v.getSurname());
        values.put(KEY_POSITION, v.getPosition());
        values.put(KEY_COMPANY, v.getCompany());
        values.put(KEY_ADDRESS, v.getAddress());
        values.put(KEY_EMAIL, v.getEmail());
        values.put(KEY_PHONE, v.getPhone());
        values.put(KEY_MOBILE_PHONE, v.getMobilePhone());
        values.put(KEY_CREATED_AT, v.getCreatedAt());
        // Stored as 1 or 0; the readers turn only 1 back into true.
        values.put(KEY_FAVOURITE, v.isFavourite() ? 1 : 0);
        // The column is declared INTEGER but read back with getString, so callers get the stored
        // value as text.
        values.put(KEY_SESSION, v.getSession());
        values.put(KEY_NOTE, v.getNote());
        // CONFLICT_REPLACE deletes a row with the same id before inserting, so calling add twice
        // for one visitor leaves one row holding the second call's values.
        db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // Closes the helper's shared connection; the next getWritableDatabase or
        // getReadableDatabase call reopens it.
        db.close();
    }

    // Getting one visitor
    public Visitor getVisitor(String id) {
        // Stays null when no row has this id, so callers must check for null.
        Visitor v = null;

        SQLiteDatabase db = this.getReadableDatabase();
        // The explicit projection keeps indexes 0 to 15 aligned with the setters below,
        // independent of the table's physical column order.
        Cursor cursor = db.query(tableName, new String[] { KEY_ID, KEY_EVENT_ID, KEY_ALERT, KEY_ATTENDANCE, KEY_NAME, KEY_SURNAME, KEY_POSITION, KEY_COMPANY, KEY_ADDRESS, KEY_EMAIL, KEY_PHONE, KEY_MOBILE_PHONE, KEY_CREATED_AT, KEY_FAVOURITE, KEY_SESSION, KEY_NOTE }, KEY_ID + "=?", new String[] { id }, null, null, null, null);

        // id is the primary key, so at most one row comes back and only the first is read.
        if (cursor != null && cursor.moveToFirst()) {
            v = new Visitor();
            v.setId(cursor.getString(0));
            v.setEventId(cursor.getString(1));
            v.setAlert(cursor.getString(2));
            v.setAttendance(cursor.getString(3));
            v.setName(cursor.getString(4));
            v.setSurname(cursor.getString(5));
            v.setPosition(cursor.getString(6));
            v.setCompany(cursor.getString(7));
            v.setAddress(cursor.getString(8));
            v.setEmail(cursor.getString(9));
            v.setPhone(cursor.getString(10));
            v.setMobilePhone(cursor.getString(11));
            v.setCreatedAt(cursor.getString(12));
            v.setFavourite(cursor.getInt(13) == 1);
            v.setSession(cursor.getString(14));
            v.setNote(cursor.getString(15));
        }
        if (cursor != null) {
            cursor.close();
        }

        return v;
    }

    // Getting all visitors of an event
    public ArrayList<Visitor> getVisitors(Boolean favourites, String eventId) {
        // Returned empty, never null, when no row matches.
        ArrayList<Visitor> visitorList = new ArrayList<>();

        // Select All Query

        String selectQuery;

        // favourites is a three-way filter: null returns every visitor of the event, true only
        // rows with favourite 1, and false only rows with favourite 0. Each result is sorted by
        // name ascending.
        if (favourites == null) {
            selectQuery = "SELECT  * FROM " + tableName + " WHERE eventId=? ORDER BY " + KEY_NAME + " ASC";
        } else if (favourites) {
            selectQuery = "SELECT  * FROM " + tableName + " WHERE eventId=? AND " + KEY_FAVOURITE + "=1 ORDER BY " + KEY_NAME + " ASC";
        } else {
            selectQuery = "SELECT  * FROM " + tableName + " WHERE eventId=? AND " + KEY_FAVOURITE + "=0 ORDER BY " + KEY_NAME + " ASC";
        }

        SQLiteDatabase db = this.getReadableDatabase();
        // String.valueOf turns a null eventId into the text null, so such a call matches only rows
        // whose eventId is that text, not rows holding SQL NULL.
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(eventId) });

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Visitor v = new Visitor();
                // Positions follow the CREATE statement's column order because the query uses *.
                v.setId(cursor.getString(0));
                v.setEventId(cursor.getString(1));
                v.setAlert(cursor.getString(2));
                v.setAttendance(cursor.getString(3));
                v.setName(cursor.getString(4));
                v.setSurname(cursor.getString(5));
                v.setPosition(cursor.getString(6));
                v.setCompany(cursor.getString(7));
                v.setAddress(cursor.getString(8));
                v.setEmail(cursor.getString(9));
                v.setPhone(cursor.getString(10));
                v.setMobilePhone(cursor.getString(11));
                v.setCreatedAt(cursor.getString(12));
                v.setFavourite(cursor.getInt(13) == 1);
                v.setSession(cursor.getString(14));
                v.setNote(cursor.getString(15));
                visitorList.add(v);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        // return contact list
        return visitorList;
    }

    // Getting all visitors by multiple events
    public ArrayList<Visitor> getVisitors(Boolean favourites, ArrayList<String> eventIdList) {
        ArrayList<Visitor> visitorList = new ArrayList<>();

        // Preparamos una cadena de marcadores '?, ?, ...' con un argumento por cada eventId
        StringBuilder eventIdBuilder = new StringBuilder();
        // One bind argument per list entry, in list order, matching the placeholders built in the
        // loop.
        String[] eventIdArgs = new String[eventIdList.size()];

        for (int i=0; i < eventIdList.size(); i++) {
            eventIdBuilder.append("?");
            eventIdArgs[i] = String.valueOf(eventIdList.get(i));

            // The separator goes only between entries: for three ids the builder ends as ?, ?, ?
            // and eventIdArgs holds the three ids in the same order.
            if (i < eventIdList.size() - 1) {
                eventIdBuilder.append(", ");
            }
        }

        // Select All Query

        String selectQuery;

        // Uses the same three-way favourites filter as the single-event overload, with the event
        // test widened to IN over the placeholders. Visitors from all listed events are merged
        // into one name-sorted list.
        if (favourites == null) {
            selectQuery = "SELECT  * FROM " + tableName + " WHERE eventId IN (" + eventIdBuilder + ")  ORDER BY " + KEY_NAME + " ASC";
        } else if (favourites) {
            selectQuery = "SELECT  * FROM " + tableName + " WHERE eventId IN (" + eventIdBuilder + ") " + " AND " + KEY_FAVOURITE + "=1 ORDER BY " + KEY_NAME + " ASC";
        } else {
            selectQuery = "SELECT  * FROM " + tableName + " WHERE eventId IN (" + eventIdBuilder + ") " + " AND " + KEY_FAVOURITE + "=0 ORDER BY " + KEY_NAME + " ASC";
        }

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, eventIdArgs);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Visitor v = new Visitor();
                v.setId(cursor.getString(0));
                v.setEventId(cursor.getString(1));
                v.setAlert(cursor.getString(2));
                v.setAttendance(cursor.getString(3));
                v.setName(cursor.getString(4));
                v.setSurname(cursor.getString(5));
                v.setPosition(cursor.getString(6));
                v.setCompany(cursor.getString(7));
                v.setAddress(cursor.getString(8));
                v.setEmail(cursor.getString(9));
                v.setPhone(cursor.getString(10));
                v.setMobilePhone(cursor.getString(11));
                v.setCreatedAt(cursor.getString(12));
                v.setFavourite(cursor.getInt(13) == 1);
                v.setSession(cursor.getString(14));
                v.setNote(cursor.getString(15));
                visitorList.add(v);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        // return contact list
        return visitorList;
    }

    // Getting visitors count
    public int getNumVisitors() {
        // Counts every contact of every event by loading the rows and taking the cursor's row
        // count.
        String countQuery = "SELECT  * FROM " + tableName;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int cursorCount = cursor.getCount();
        cursor.close();

        return cursorCount;
    }

    // Getting visitors count by event
    public int getNumVisitorsByEvent(String eventId) {
        // Counts one event's contacts; a null eventId becomes the text null here just as in
        // getVisitors.
        String countQuery = "SELECT  * FROM " + tableName + " WHERE eventId=?";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[] { String.valueOf(eventId) });
        int cursorCount = cursor.getCount();
        cursor.close();

        return cursorCount;
    }
}
