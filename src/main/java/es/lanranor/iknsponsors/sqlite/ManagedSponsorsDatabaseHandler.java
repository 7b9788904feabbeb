/*
 * Keeps sponsors in a SQLite table of the shared database file, one row per sponsor id with a
 * single event id. `add` upserts by id. The readers return whole sponsors, names or ids, filtered
 * by one event or by a list of events. Event-filtered results are sorted by name; the unfiltered
 * ones have no set order.
 */
package es.lanranor.iknsponsors.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import es.lanranor.iknsponsors.model.ManagedSponsor;
import es.lanranor.iknsponsors.utils.Appikn;
import es.lanranor.iknsponsors.utils.FileUtils;

import java.util.ArrayList;

public class ManagedSponsorsDatabaseHandler extends SQLiteOpenHelper {

    /**
     * Unlike the rooms table, each row holds exactly one event id, so filters use `=` or `IN`
     * rather than `LIKE`.
     */
    private static String tableName = "managed_sponsors";

    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_EVENT_ID = "event_id";

    public ManagedSponsorsDatabaseHandler(){
        super(Appikn.context, FileUtils.getAppDir()+Appikn.DATABASE_NAME, null, Appikn.DATABASE_VERSION);
        // Table is created here because `onCreate` is empty. `IF NOT EXISTS` makes repeat
        // constructions harmless.
        this.createTable();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops only this table. It is recreated by the constructor's `createTable` after the open
        // that ran the upgrade.
        db.execSQL("DROP TABLE IF EXISTS " + this.tableName);
        onCreate(db);
    }

    public void createTable(){
        SQLiteDatabase db = this.getWritableDatabase();
        String CREATE_MANAGED_SPONSORS_TABLE = "CREATE TABLE IF NOT EXISTS " + this.tableName
                + "("
                + KEY_ID + " TEXT,"
                + KEY_NAME + " TEXT,"
                + KEY_EVENT_ID + " TEXT"
                +", PRIMARY KEY (" + KEY_ID + ")"
                +")";
        db.execSQL(CREATE_MANAGED_SPONSORS_TABLE);
    }

    public void add(ManagedSponsor managedSponsor) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_ID, managedSponsor.id);
        values.put(KEY_NAME, managedSponsor.name);
        values.put(KEY_EVENT_ID, managedSponsor.eventId);
        // Inserting Row
        db.insertWithOnConflict(this.tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close(); // Closing database connection
    }


    public ArrayList<ManagedSponsor> getManagedSponsors(){
        ArrayList<ManagedSponsor> managedSponsors = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + this.tableName;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                ManagedSponsor managedSponsor = new ManagedSponsor();
                // Indices follow the declared column order: id, name, event_id.
                managedSponsor.id = cursor.getString(0);
                managedSponsor.name = cursor.getString(1);
                managedSponsor.eventId = cursor.getString(2);
                managedSponsors.add(managedSponsor);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return managedSponsors;
    }

    public ArrayList<ManagedSponsor> getManagedSponsorsByEvent(String eventId){
        ArrayList<ManagedSponsor> managedSponsors = new ArrayList<>();
        // Sorted by name ascending for display order.
        String selectQuery = "SELECT * FROM " + this.tableName+" WHERE "+KEY_EVENT_ID+" = ? ORDER BY "+KEY_NAME+" ASC";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(eventId)});

        if (cursor.moveToFirst()) {
            do {
                ManagedSponsor managedSponsor = new ManagedSponsor();
                managedSponsor.id = cursor.getString(0);
                managedSponsor.name = cursor.getString(1);
                managedSponsor.eventId = cursor.getString(2);
                managedSponsors.add(managedSponsor);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return managedSponsors;
    }

    public ArrayList<ManagedSponsor> getManagedSponsorsByEvents(ArrayList<String> eventIds){

        ArrayList<ManagedSponsor> managedSponsors = new ArrayList<>();

        // Builds one "?" placeholder per id, comma-separated, e.g. three ids give "?, ?, ?". The
        // ids go into the matching argument array, so every value is bound rather than pasted into
        // the SQL.
        StringBuilder eventIdsSB = new StringBuilder();
        String[] eventIdArgs = new String[eventIds.size()];
        for (int i = 0; i < eventIds.size(); i++) {
            eventIdsSB.append("?");
            eventIdArgs[i] = String.valueOf(eventIds.get(i));
            if (i < eventIds.size() - 1)
                eventIdsSB.append(", ");
        }

        // An empty list yields "IN ()", which SQLite accepts and which matches no rows, so the
        // result is empty.
        String selectQuery = "SELECT  * FROM " + this.tableName+" WHERE "+KEY_EVENT_ID+" IN ("+eventIdsSB+") "+" ORDER BY "+KEY_NAME+" ASC";
        SQLiteDatabase db = this.getReadableDatabase();
        // Arguments bind to the placeholders in list order. Their count always equals the number
        // of "?" built above.
        Cursor cursor = db.rawQuery(selectQuery, eventIdArgs);

        if (cursor.moveToFirst()) {
            do {
                ManagedSponsor managedSponsor = new ManagedSponsor();
                managedSponsor.id = cursor.getString(0);
                managedSponsor.name = cursor.getString(1);
                managedSponsor.eventId = cursor.getString(2);

                managedSponsors.add(managedSponsor);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return managedSponsors;
    }

    public ArrayList<String> getManagedSponsorNames(){
        ArrayList<String> managedSponsors = new ArrayList<>();
        // No `ORDER BY` here, unlike the by-event variants, so order is unspecified.
        String selectQuery = "SELECT "+KEY_NAME+" FROM " + this.tableName;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                managedSponsors.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return managedSponsors;
    }

    public ArrayList<String> getManagedSponsorNamesByEvent(String eventId){
        ArrayList<String> managedSponsors = new ArrayList<>();
        String selectQuery = "SELECT "+KEY_NAME+" FROM " + this.tableName+" WHERE "+KEY_EVENT_ID+" = ? ORDER BY "+KEY_NAME+" ASC";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(eventId)});

        if (cursor.moveToFirst()) {
            do {
                managedSponsors.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return managedSponsors;
    }

    public ArrayList<String> getManagedSponsorIDsByEvent(String eventId){
        ArrayList<String> managedSponsors = new ArrayList<>();
        // Ids are sorted by name, like `getManagedSponsorNamesByEvent`. Positions in the two lists
        // line up when names are distinct; rows with equal names have no guaranteed relative
        // order.
        String selectQuery = "SELECT "+KEY_ID+" FROM " + this.tableName+" WHERE "+KEY_EVENT_ID+" = ? ORDER BY "+KEY_NAME+" ASC";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(eventId)});

        if (cursor.moveToFirst()) {
            do {
                managedSponsors.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return managedSponsors;
    }


    public int getNumManagedSponsors(){
        // Count is the row count of a full `SELECT` through the cursor, not `COUNT(*)`.
        String countQuery = "SELECT  * FROM " + this.tableName;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        db.close();

        return count;
    }

}
