/*
 * Stores presentation records in a local SQLite table and answers per-visitor and per-sponsor
 * queries over it. The constructor opens the shared database file and creates the table there,
 * because `onCreate` is empty. `add` upserts one record by id. The readers and counters filter on
 * `deleted = 0`, so flagged rows stay in the table but are hidden from every query except
 * `getLastUpdateTime`. The sponsor counters split rows by the literal types 'solicitada' and
 * 'asignada' and by the `done` flag.
 */
package es.lanranor.iknsponsors.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import es.lanranor.iknsponsors.R;
import es.lanranor.iknsponsors.model.ManagedPresentation;
import es.lanranor.iknsponsors.utils.Appikn;
import es.lanranor.iknsponsors.utils.FileUtils;

import java.util.ArrayList;

public class ManagedPresentationsDatabaseHandler extends SQLiteOpenHelper {

    /**
     * Name of the one table this handler owns. The other handlers open the same database file,
     * each with its own table.
     */
    private static String tableName = "managed_done_presentations";

    private static final String KEY_ID = "id";
    private static final String KEY_EVENT_ID = "eventId";
    private static final String KEY_VISITOR_ID = "visitorId";
    private static final String KEY_SPONSOR_ID = "sponsorId";
    private static final String KEY_SPONSOR_NAME = "sponsorName";
    private static final String KEY_TYPE = "type";
    private static final String KEY_TIME = "time";
    private static final String KEY_DONE = "done";
    private static final String KEY_DELETED = "deleted";
    private static final String KEY_UPDATED_AT = "updatedAt";

    public ManagedPresentationsDatabaseHandler(){
        // The version is read from the "DB_VERSION" preference and defaults to
        // Appikn.DATABASE_VERSION. When it is higher than the file's stored version, the first
        // open runs onUpgrade.
        super(Appikn.context, FileUtils.getAppDir()+Appikn.DATABASE_NAME, null, Appikn.getInstance().getSharedPreferences(String.valueOf(R.string.preferences_file), Context.MODE_PRIVATE).getInt("DB_VERSION", Appikn.DATABASE_VERSION));
        // `onCreate` does nothing, so the table is made here on every construction. `IF NOT
        // EXISTS` makes repeat constructions harmless.
        this.createTable();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops only this handler's table, so its rows are lost on upgrade. Because `onCreate` is
        // empty, the table comes back when `createTable` runs its `CREATE` after the open that
        // triggered the upgrade.
        db.execSQL("DROP TABLE IF EXISTS " + this.tableName);
        onCreate(db);
    }

    public void createTable(){
        SQLiteDatabase db = this.getWritableDatabase();
        // Column order matters: the readers use `SELECT *` with fixed indices 0 to 9, so a new or
        // reordered column must be matched there.
        String CREATE_MANAGED_PRESENTATIONS_TABLE = "CREATE TABLE IF NOT EXISTS " + this.tableName
                + "("
                + KEY_ID + " TEXT,"
                + KEY_EVENT_ID + " TEXT,"
                + KEY_VISITOR_ID + " TEXT,"
                + KEY_SPONSOR_ID + " TEXT,"
                + KEY_SPONSOR_NAME + " TEXT,"
                + KEY_TYPE + " TEXT,"
                + KEY_TIME + " TEXT,"
                + KEY_DONE + " INTEGER,"
                + KEY_DELETED + " INTEGER,"
                + KEY_UPDATED_AT + " TEXT"
                +", PRIMARY KEY (" + KEY_ID + ")"
                +")";
        db.execSQL(CREATE_MANAGED_PRESENTATIONS_TABLE);
    }

    public void add(ManagedPresentation managedPresentation) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_ID, managedPresentation.id);
        values.put(KEY_EVENT_ID, managedPresentation.eventId);
        values.put(KEY_VISITOR_ID, managedPresentation.visitorId);
        values.put(KEY_SPONSOR_ID, managedPresentation.sponsorId);
        values.put(KEY_SPONSOR_NAME, managedPresentation.sponsorName);
        values.put(KEY_TYPE, managedPresentation.type);
        values.put(KEY_TIME, managedPresentation.time);
        values.put(KEY_DONE, managedPresentation.done);
        values.put(KEY_DELETED, managedPresentation.deleted);
        values.put(KEY_UPDATED_AT, managedPresentation.updatedAt);

        // `CONFLICT_REPLACE` on the primary key id deletes any row with the same id and inserts
        // this one. `add` is therefore both insert and update.
        db.insertWithOnConflict(this.tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close(); // Closing database connection
    }

    public ArrayList<ManagedPresentation> getManagedPresentationsByVisitor(String visitorId){
        ArrayList<ManagedPresentation> managedPresentations = new ArrayList<>();
        // Only rows whose `deleted` is exactly 0 are returned.
        String selectQuery = "SELECT * FROM " + this.tableName + " WHERE "+KEY_VISITOR_ID+" = ? AND "+KEY_DELETED+" = 0";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(visitorId)});

        if (cursor.moveToFirst()) {
            do {
                ManagedPresentation managedPresentation = new ManagedPresentation();
                // Indices follow the column order declared in `createTable`.
                managedPresentation.id = cursor.getString(0);
                managedPresentation.eventId = cursor.getString(1);
                managedPresentation.visitorId = cursor.getString(2);
                managedPresentation.sponsorId = cursor.getString(3);
                managedPresentation.sponsorName = cursor.getString(4);
                managedPresentation.type = cursor.getString(5);
                managedPresentation.time = cursor.getString(6);
                managedPresentation.done = cursor.getInt(7);
                managedPresentation.deleted = cursor.getInt(8);
                managedPresentation.updatedAt = cursor.getString(9);

                managedPresentations.add(managedPresentation);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return managedPresentations;
    }

    public String getLastUpdateTime(String eventId){
        // `updatedAt` is `TEXT`, so `DESC` sorts by string value. The newest time comes first only
        // when every value uses the same fixed-width layout as the fallback string below.
        String selectQuery = "SELECT "+KEY_UPDATED_AT+" FROM "+this.tableName+
                " WHERE "+KEY_EVENT_ID+"=?"+
                " ORDER BY "+KEY_UPDATED_AT+" DESC"+
                " LIMIT 1";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(eventId)});
        String date;

        // With no row for the event, the fixed fallback string is returned instead, so callers
        // always get a value.
        if(cursor.moveToFirst())
            date = cursor.getString(0);
        else
            date = "1970-01-01 00:00:00";

        cursor.close();
        // Only spaces are percent-encoded, e.g. a date and a time separated by one space come back
        // joined by `%20`. Every other character passes unchanged.
        return date.replace(" ", "%20");
    }

    public int getNumManagedPresentationsByVisitor(String visitorId){
        // Uses the same `WHERE` as `getManagedPresentationsByVisitor`, so it equals that list's
        // size for the same id.
        String selectQuery = "SELECT * FROM " + this.tableName + " WHERE "+KEY_VISITOR_ID+" = ? AND "+KEY_DELETED+" = 0";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(visitorId)});
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public int getNumTotalRequestedManagedPresentationsBySponsor(String sponsorId){
        // Total for requested presentations counts every `done` value, so it can exceed positive
        // plus negative when `done` holds something other than 0 or 1.
        String selectQuery = "SELECT * FROM " + this.tableName + " WHERE "+KEY_SPONSOR_ID+" = ? AND "+KEY_TYPE+" = 'solicitada' AND "+KEY_DELETED+" = 0";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(sponsorId)});
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public int getNumPositiveRequestedManagedPresentationsBySponsor(String sponsorId){
        // Positive means `done = 1`.
        String selectQuery = "SELECT * FROM " + this.tableName + " WHERE "+KEY_SPONSOR_ID+" = ? AND "+KEY_TYPE+" = 'solicitada' AND "+KEY_DONE+" = 1 AND "+KEY_DELETED+" = 0";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(sponsorId)});
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public int getNumNegativeRequestedManagedPresentationsBySponsor(String sponsorId){
        // Negative means `done = 0`. A row with a null `done` lands in neither this count nor the
        // positive one.
        String selectQuery = "SELECT * FROM " + this.tableName + " WHERE "+KEY_SPONSOR_ID+" = ? AND "+KEY_TYPE+" = 'solicitada' AND "+KEY_DONE+" = 0 AND "+KEY_DELETED+" = 0";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(sponsorId)});
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public int getNumTotalAsignedManagedPresentationsBySponsor(String sponsorId){
        // Same three-way split as the requested counters, but for type 'asignada'.
        String selectQuery = "SELECT * FROM " + this.tableName + " WHERE "+KEY_SPONSOR_ID+" = ? AND "+KEY_TYPE+" = 'asignada' AND "+KEY_DELETED+" = 0";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(sponsorId)});
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public int getNumPositiveAsignedManagedPresentationsBySponsor(String sponsorId){
        String selectQuery = "SELECT * FROM " + this.tableName + " WHERE "+KEY_SPONSOR_ID+" = ? AND "+KEY_TYPE+" = 'asignada' AND "+KEY_DONE+" = 1 AND "+KEY_DELETED+" = 0";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(sponsorId)});
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public int getNumNegativeAsignedManagedPresentationsBySponsor(String sponsorId){
        String selectQuery = "SELECT * FROM " + this.tableName + " WHERE "+KEY_SPONSOR_ID+" = ? AND "+KEY_TYPE+" = 'asignada' AND "+KEY_DONE+" = 0 AND "+KEY_DELETED+" = 0";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(sponsorId)});
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

}
