/*
 * Keeps rooms in a SQLite table of the shared database file and finds which rooms, names and
 * events go with an event. Each room's event ids sit in one text column as bracketed ids, e.g.
 * "[3][7]". The by-event queries match one id with a `LIKE` pattern that includes the brackets.
 * `getCoincidentEventsWithEvent` unpacks the column of every matching room and merges the ids into
 * a set.
 */
package es.lanranor.iknsponsors.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import es.lanranor.iknsponsors.model.ManagedRoom;
import es.lanranor.iknsponsors.utils.Appikn;
import es.lanranor.iknsponsors.utils.FileUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ManagedRoomsDatabaseHandler extends SQLiteOpenHelper {

    /**
     * Primary key is id, so each room id has at most one row.
     */
    private static String tableName = "managed_rooms";

    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_EVENT_IDS = "event_ids";
    private static final String KEY_ACCESS_CONTROL = "access_control";

    public ManagedRoomsDatabaseHandler(){
        // Version is the fixed constant here. It is not read from preferences as in the
        // presentations handler.
        super(Appikn.context, FileUtils.getAppDir()+Appikn.DATABASE_NAME, null, Appikn.DATABASE_VERSION);
        this.createTable();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + this.tableName);
        onCreate(db);
    }

    public void createTable(){
        SQLiteDatabase db = this.getWritableDatabase();
        String CREATE_MANAGED_ROOMS_TABLE = "CREATE TABLE IF NOT EXISTS " + this.tableName
                + "("
                + KEY_ID + " TEXT,"
                + KEY_NAME + " TEXT,"
                + KEY_EVENT_IDS + " TEXT,"
                + KEY_ACCESS_CONTROL + " INTEGER"
                +", PRIMARY KEY (" + KEY_ID + ")"
                +")";
        db.execSQL(CREATE_MANAGED_ROOMS_TABLE);
    }

    public void add(ManagedRoom managedRoom) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_ID, managedRoom.id);
        values.put(KEY_NAME, managedRoom.name);
        values.put(KEY_EVENT_IDS, managedRoom.eventIds);
        // The boolean is stored as 1 or 0, since the column is `INTEGER`.
        values.put(KEY_ACCESS_CONTROL, managedRoom.accessControl?1:0);

        db.insertWithOnConflict(this.tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close(); // Closing database connection
    }


    public ArrayList<ManagedRoom> getManagedRooms(){
        ArrayList<ManagedRoom> managedRooms = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + this.tableName;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                ManagedRoom managedRoom = new ManagedRoom();
                managedRoom.id = cursor.getString(0);
                managedRoom.name = cursor.getString(1);
                managedRoom.eventIds = cursor.getString(2);
                // Any stored value other than 1 reads back as false.
                managedRoom.accessControl = (cursor.getInt(3)==1);
                managedRooms.add(managedRoom);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return managedRooms;
    }

    public ArrayList<ManagedRoom> getManagedRoomsByEvent(String eventId){
        ArrayList<ManagedRoom> managedRooms = new ArrayList<>();
        // `LIKE` is used because `event_ids` packs several ids into one string.
        String selectQuery = "SELECT * FROM " + this.tableName+" WHERE "+KEY_EVENT_IDS+" LIKE ?";
        SQLiteDatabase db = this.getReadableDatabase();
        // Brackets in the pattern bound the id, e.g. eventId "7" matches "[3][7]" but not "[17]".
        // In SQLite `LIKE`, brackets are literal characters.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{"%["+eventId+"]%"});

        if (cursor.moveToFirst()) {
            do {
                ManagedRoom managedRoom = new ManagedRoom();
                managedRoom.id = cursor.getString(0);
                managedRoom.name = cursor.getString(1);
                managedRoom.eventIds = cursor.getString(2);
                managedRoom.accessControl = (cursor.getInt(3)==1);
                managedRooms.add(managedRoom);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return managedRooms;
    }


    public ArrayList<String> getCoincidentEventsWithEvent(String eventId){
        Set<String> coincidentEventIds = new HashSet<>();
        String selectQuery = "SELECT * FROM " + this.tableName+" WHERE "+KEY_EVENT_IDS+" LIKE ?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{"%["+eventId+"]%"});

        if (cursor.moveToFirst()) {
            do {
                // Stored as "[id1][id2]...": strip the outer brackets and split on "]["
                String dbEventIds = cursor.getString(2);
                // Every row here matched the pattern, so the string holds at least "[" + eventId +
                // "]". The substring bounds are therefore valid.
                String[] eventIds = dbEventIds.substring(1,dbEventIds.length()-1).split("]\\[");
                // Trace: rooms "[a][b]" and "[b][c]" queried with b give {a, b, c}. The queried
                // event is always included, and the set removes duplicates.
                coincidentEventIds.addAll(Arrays.asList(eventIds));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        // Order of the returned list follows the `HashSet` and is unspecified.
        return new ArrayList<String>(coincidentEventIds);
    }

    public ArrayList<String> getManagedRoomNames(){
        ArrayList<String> managedRooms = new ArrayList<>();
        // No `ORDER BY`, so names come back in whatever order SQLite returns them.
        String selectQuery = "SELECT "+KEY_NAME+" FROM " + this.tableName;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                managedRooms.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return managedRooms;
    }

    public ArrayList<String> getManagedRoomNamesByEvent(String eventId){
        ArrayList<String> managedRooms = new ArrayList<>();
        String selectQuery = "SELECT "+KEY_NAME+" FROM " + this.tableName+" WHERE "+KEY_EVENT_IDS+" LIKE ?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{"%["+eventId+"]%"});

        if (cursor.moveToFirst()) {
            do {
                managedRooms.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return managedRooms;
    }

    public int getNumManagedRooms(){
        String countQuery = "SELECT  * FROM " + this.tableName;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        // Count comes from the cursor row count of a full `SELECT`, not `COUNT(*)`.
        int count = cursor.getCount();
        cursor.close();
        db.close();

        return count;
    }

}
