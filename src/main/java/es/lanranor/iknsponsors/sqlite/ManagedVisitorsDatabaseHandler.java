/*
 * Stores visitor records for events in one SQLite table, managed_visitors, and maps its rows to
 * and from ManagedVisitor objects. The database is a file at a full path under the app directory.
 * The constructor creates the table itself with CREATE TABLE IF NOT EXISTS, because onCreate is
 * empty. An upgrade drops the table, and the constructor's next call recreates it empty. Writes go
 * through add, which replaces any row with the same id; the queries filter by event, by a text
 * match on name, surname or company, or by alert, and read columns by position in the order the
 * table declares them.
 */
package es.lanranor.iknsponsors.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import es.lanranor.iknsponsors.model.ManagedVisitor;
import es.lanranor.iknsponsors.utils.Appikn;
import es.lanranor.iknsponsors.utils.FileUtils;

import java.util.ArrayList;

public class ManagedVisitorsDatabaseHandler extends SQLiteOpenHelper {

    // Nombre de la tabla
    private static String tableName = "managed_visitors";

    // Table managed_visitors informations table columns names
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
    private static final String KEY_UPDATED_AT = "updatedAt";
    private static final String KEY_ATTENDED = "attended";
    private static final String KEY_CHECKED_ALERT = "checkedAlert";

    /**
     * Reads Appikn.context, which is only set in Appikn.onCreate, so a handler must not be built
     * before that runs. The name passed to the helper is a full file path, not a bare database
     * name.
     */
    public ManagedVisitorsDatabaseHandler() {
        super(Appikn.context, FileUtils.getAppDir() + Appikn.DATABASE_NAME, null, Appikn.DATABASE_VERSION);
        // Runs after super so that getWritableDatabase inside createTable can open or upgrade the
        // file first. After onUpgrade has dropped the table, this call is what puts it back.
        createTable();
    }


    /**
     * Left empty because the constructor's createTable builds the table, so a new database file
     * and an existing one both get it the same way.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + tableName);

        // Crear las tablas de nuevo
        onCreate(db);
    }

    /**
     * IF NOT EXISTS makes this safe to repeat, and every handler construction runs it. The column
     * order declared here is what the SELECT * readers index into, so adding or moving a column
     * shifts every cursor.getString(n) below.
     */
    public void createTable() {

        SQLiteDatabase db = this.getWritableDatabase();

        String CREATE_MANAGED_VISITORS_TABLE = "CREATE TABLE IF NOT EXISTS " + tableName + "("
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
                + KEY_UPDATED_AT + " TEXT,"
                + KEY_ATTENDED + " INTEGER,"
                + KEY_CHECKED_ALERT + " INTEGER,"
                + " PRIMARY KEY (" + KEY_ID + "))";

        db.execSQL(CREATE_MANAGED_VISITORS_TABLE);
    }

    /*
     * Añadir Visitante la tabla
     */
    public void add(ManagedVisitor managedVisitor) {

        SQLiteDatabase db = this.getWritableDatabase();

        // Every column is filled. The insert below uses CONFLICT_REPLACE on the id primary key, so
        // adding a visitor whose id already exists overwrites that whole row instead of failing.
        ContentValues values = new ContentValues();
        values.put(KEY_ID, managedVisitor.id);
        values.put(KEY_EVENT_ID, managedVisitor.eventId);
        values.put(KEY_ALERT, managedVisitor.alert);
        values.put(KEY_ATTENDANCE, managedVisitor.attendance);
        values.put(KEY_NAME, managedVisitor.name);
        values.put(KEY_SURNAME, managedVisitor.surname);
        values.put(KEY_POSITION, managedVisitor.position);
        values.put(KEY_COMPANY, managedVisitor.company);
        values.put(KEY_ADDRESS, managedVisitor.address);
        values.put(KEY_EMAIL, managedVisitor.email);
        values.put(KEY_PHONE, managedVisitor.phone);
        values.put(KEY_MOBILE_PHONE, managedVisitor.mobilePhone);
        values.put(KEY_UPDATED_AT, managedVisitor.updatedAt);
        // Booleans are stored as 1 or 0, and the readers treat only 1 as true.
        values.put(KEY_ATTENDED, (managedVisitor.attended ? 1 : 0));
        values.put(KEY_CHECKED_ALERT, (managedVisitor.checkedAlert ? 1 : 0));

        // Insertamos
        db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // After this close, the helper reopens the database on the next get...Database call.
        db.close();
    }

    /**
     * Obtenemos un <b>Managed Visitor</b> a través de su <b>id</b> de la Base de Datos
     *
     * @param id
     * @return - managedVisitor - un managedVisitor o <b>null</b> si no existe
     */
    public ManagedVisitor getManagedVisitor(String id) {

        SQLiteDatabase db = this.getReadableDatabase();

        // The projection is listed explicitly, so indexes 0 to 14 below follow this list. The id
        // is bound as a parameter rather than joined into the SQL.
        Cursor cursor = db.query(tableName,
                new String[]{
                        KEY_ID,
                        KEY_EVENT_ID,
                        KEY_ALERT,
                        KEY_ATTENDANCE,
                        KEY_NAME,
                        KEY_SURNAME,
                        KEY_POSITION,
                        KEY_COMPANY,
                        KEY_ADDRESS,
                        KEY_EMAIL,
                        KEY_PHONE,
                        KEY_MOBILE_PHONE,
                        KEY_UPDATED_AT,
                        KEY_ATTENDED,
                        KEY_CHECKED_ALERT},
                KEY_ID + "=?",
                new String[]{id}, null, null, null, null);

        // Nos posicionamos en el primer registro
        if (cursor != null && cursor.moveToFirst()) {

            ManagedVisitor managedVisitor = new ManagedVisitor();
            managedVisitor.id = cursor.getString(0);
            managedVisitor.eventId = cursor.getString(1);
            managedVisitor.alert = cursor.getString(2);
            managedVisitor.attendance = cursor.getString(3);
            managedVisitor.name = cursor.getString(4);
            managedVisitor.surname = cursor.getString(5);
            managedVisitor.position = cursor.getString(6);
            managedVisitor.company = cursor.getString(7);
            managedVisitor.address = cursor.getString(8);
            managedVisitor.email = cursor.getString(9);
            managedVisitor.phone = cursor.getString(10);
            managedVisitor.mobilePhone = cursor.getString(11);
            managedVisitor.updatedAt = cursor.getString(12);
            managedVisitor.attended = cursor.getInt(13) == 1;
            managedVisitor.checkedAlert = cursor.getInt(14) == 1;

            cursor.close();
            return managedVisitor;
        }
        // Reached when no row has this id: the cursor is closed and null is returned, which
        // callers must check.
        if (cursor != null) cursor.close();
        return null;
    }

    /**
     * @param eventId
     * @param match
     * @return - un Array con todos los <b>Visitantes</b> gestionados de un Evento
     */
    public ArrayList<ManagedVisitor> getManagedVisitors(String match, String eventId) {
        // Stays empty, never null, when nothing matches.
        ArrayList<ManagedVisitor> managedVisitorList = new ArrayList<ManagedVisitor>();
        // Select all Query
        String selectQuery = "SELECT  * FROM " + tableName
                + " WHERE eventId=?" + " AND (name" + " LIKE ?"
                + " OR surname LIKE ?"
                + " OR company LIKE ?)"
                + " ORDER BY surname ASC";
        // Wraps the match as a substring pattern: "ana" becomes "%ana%" and keeps a name such as
        // "Mariana", or a surname or company containing it. An empty match gives "%%", which keeps
        // every row whose name, surname or company is not NULL. SQLite LIKE ignores ASCII case.
        String pattern = "%" + match + "%";

        SQLiteDatabase db = this.getReadableDatabase();
        // The four placeholders are bound in order: the event id, then the same pattern for name,
        // surname and company. String.valueOf turns a null eventId into the text "null".
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(eventId), pattern, pattern, pattern});

        // Mientras queden registros
        if (cursor.moveToFirst()) {
            do {
                ManagedVisitor managedVisitor = new ManagedVisitor();

                // SELECT * returns columns in CREATE TABLE order, so index 0 is id and index 14 is
                // checkedAlert.
                managedVisitor.id = cursor.getString(0);
                managedVisitor.eventId = cursor.getString(1);
                managedVisitor.alert = cursor.getString(2);
                managedVisitor.attendance = cursor.getString(3);
                managedVisitor.name = cursor.getString(4);
                managedVisitor.surname = cursor.getString(5);
                managedVisitor.position = cursor.getString(6);
                managedVisitor.company = cursor.getString(7);
                managedVisitor.address = cursor.getString(8);
                managedVisitor.email = cursor.getString(9);
                managedVisitor.phone = cursor.getString(10);
                managedVisitor.mobilePhone = cursor.getString(11);
                managedVisitor.updatedAt = cursor.getString(12);
                managedVisitor.attended = (cursor.getInt(13) == 1);
                managedVisitor.checkedAlert = (cursor.getInt(14) == 1);
                managedVisitorList.add(managedVisitor);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return managedVisitorList;
    }

    public ArrayList<ManagedVisitor> getManagedVisitorsByAlert(String alert, String match, String eventId) {
        ArrayList<ManagedVisitor> managedVisitorList = new ArrayList<ManagedVisitor>();

        // Select all Query
        String selectQuery = "SELECT  * FROM " + tableName
                + " WHERE eventId=?"
                + " AND (name" + " LIKE ?"
                + " OR surname LIKE ?"
                + " OR company LIKE ?)"
                + " AND alert LIKE ?"
                + " ORDER BY surname ASC";
        String pattern = "%" + match + "%";

        SQLiteDatabase db = this.getReadableDatabase();
        // The alert filter is also a substring match: "VIP" keeps an alert such as "VIP guest".
        // Rows whose alert is NULL never match, and an empty alert keeps every non-NULL alert.
        Cursor cursor = db.rawQuery(selectQuery,
                new String[]{String.valueOf(eventId), pattern, pattern, pattern, "%" + alert + "%"});

        // Mientras queden registros
        if (cursor.moveToFirst()) {
            do {
                ManagedVisitor managedVisitor = new ManagedVisitor();
                managedVisitor.id = cursor.getString(0);
                managedVisitor.eventId = cursor.getString(1);
                managedVisitor.alert = cursor.getString(2);
                managedVisitor.attendance = cursor.getString(3);
                managedVisitor.name = cursor.getString(4);
                managedVisitor.surname = cursor.getString(5);
                managedVisitor.position = cursor.getString(6);
                managedVisitor.company = cursor.getString(7);
                managedVisitor.address = cursor.getString(8);
                managedVisitor.email = cursor.getString(9);
                managedVisitor.phone = cursor.getString(10);
                managedVisitor.mobilePhone = cursor.getString(11);
                managedVisitor.updatedAt = cursor.getString(12);
                managedVisitor.attended = (cursor.getInt(13) == 1);
                managedVisitor.checkedAlert = (cursor.getInt(14) == 1);
                managedVisitorList.add(managedVisitor);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return managedVisitorList;
    }


    /**
     * Returns every row of every event, in no set order.
     */
    public ArrayList<ManagedVisitor> getAllManagedVisitors() {
        ArrayList<ManagedVisitor> managedVisitorList = new ArrayList<ManagedVisitor>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + tableName;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // Mientras queden registros
        if (cursor.moveToFirst()) {
            do {
                ManagedVisitor managedVisitor = new ManagedVisitor();
                managedVisitor.id = cursor.getString(0);
                managedVisitor.eventId = cursor.getString(1);
                managedVisitor.alert = cursor.getString(2);
                managedVisitor.attendance = cursor.getString(3);
                managedVisitor.name = cursor.getString(4);
                managedVisitor.surname = cursor.getString(5);
                managedVisitor.position = cursor.getString(6);
                managedVisitor.company = cursor.getString(7);
                managedVisitor.address = cursor.getString(8);
                managedVisitor.email = cursor.getString(9);
                managedVisitor.phone = cursor.getString(10);
                managedVisitor.mobilePhone = cursor.getString(11);
                managedVisitor.updatedAt = cursor.getString(12);
                managedVisitor.attended = (cursor.getInt(13) == 1);
                managedVisitor.checkedAlert = (cursor.getInt(14) == 1);
                managedVisitorList.add(managedVisitor);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return managedVisitorList;
    }


    /*
 * Obtener la última fecha de registro guardado en la tabla
 * @param eventId
 */
    public String getLastUpdateTime(String eventId) {
        // This fallback is returned when the event has no rows yet.
        String updateTime = "1970-01-01 00:00:00";
        // Sorting as text picks the latest value only when all updatedAt values share one
        // fixed-width form, such as year-month-day hour:minute:second.
        String selectQuery = "SELECT updatedAt"
                + " FROM " + tableName
                + " WHERE eventId=?"
                + " ORDER BY updatedAt"
                + " DESC LIMIT 1";

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(eventId)});

        // Mientras queden registros
        if (cursor.moveToFirst()) {
            updateTime = cursor.getString(0);
        }
        cursor.close();
        // Spaces become %20 so the value can go straight into a URL; the fallback's space is
        // escaped the same way.
        return updateTime.replace(" ", "%20");

    }

    /**
     * Distinct alert values across all events, in no guaranteed order. Visitors without an alert
     * (NULL) add no entry.
     */
    public ArrayList<String> getAlertNames() {
        ArrayList<String> alertList = new ArrayList<String>();
        // Select All Query
        String selectQuery = "SELECT DISTINCT alert FROM " + tableName;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // Mientras queden registros
        if (cursor.moveToFirst()) {
            do {
                if (!cursor.isNull(0))
                    alertList.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return alertList;
    }


    /*
     * Obtener el número total de visitantes gestionados en la tabla
     */
    public int getNumManagedVisitors() {
        // Counts by selecting every row of the whole table and reading the cursor's row count.
        String countQuery = "SELECT * FROM " + tableName;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /*
    * Obtener el número total de visitantes de un evento gestionados en la tabla
    * @param eventId
    */
    public int getNumManagedVisitorsByEvent(String eventId) {
        // Counts the same way, by row count, but only for one event; the result is zero when the
        // event has no visitors.
        String countQuery = "SELECT " + KEY_ID + " FROM " + tableName + " WHERE " + KEY_EVENT_ID + "=?";

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery(countQuery, new String[]{String.valueOf(eventId)});

        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public int getNumAlertsByEvent(String eventId) {
        // Here alert is only the alias of the count(*) column, not a filter, so the query counts
        // every row of the event whatever its alert holds.
        String countQuery = "SELECT count(*)" + KEY_ALERT + " FROM " + tableName + " WHERE " + KEY_EVENT_ID + "=?";

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery(countQuery, new String[]{String.valueOf(eventId)});

        // The aggregate gives one row that holds the count
        cursor.moveToFirst();
        // The aggregate always returns exactly one row, so moveToFirst succeeds and an event with
        // no visitors gives zero.
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }
}
