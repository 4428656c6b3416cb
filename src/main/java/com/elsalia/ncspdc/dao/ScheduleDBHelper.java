/*
 * SQLiteOpenHelper for schedule.db, which holds a shared schedule table keyed by schedule id and
 * category, plus an hvac_temperature table with one row per schedule id. Generator schedules live
 * only in schedule rows; HVAC schedules need both rows and are read back through a join on
 * SCHEDULE_ID filtered to the HVAC category. The query methods and the one-shot save open and
 * close their own handle. saveDefaultSchedule and saveTemperature take the caller's handle so they
 * can share a transaction. Writes use REPLACE, so saving an existing key overwrites it.
 */
package com.elsalia.ncspdc.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elsalia.ncspdc.model.GeneratorSchedule;
import com.elsalia.ncspdc.model.HvacSchedule;

public class ScheduleDBHelper extends SQLiteOpenHelper {

    /**
     * These values are stored in CATEGORY and form part of the primary key, so generator schedule
     * 1 and HVAC schedule 1 are separate rows.
     */
    public static final int SCHEDULE_CATEGORY_GENERATOR = 1;
    public static final int SCHEDULE_CATEGORY_HVAC = 2;

    private static final String DB_NAME = "schedule.db";
    /**
     * Raising this makes onUpgrade drop both tables, losing every stored schedule.
     */
    private static final int VERSION = 2;

    private final String SCHEDULE_TABLE = "schedule";
    private final String HVAC_TEMPERATURE_TABLE = "hvac_temperature";

    private final String COLUMN_SCHEDULE_ID = "SCHEDULE_ID";
    private final String COLUMN_START_HOUR = "START_HOUR";
    private final String COLUMN_START_MINUTE = "START_MINUTE";
    private final String COLUMN_END_HOUR = "END_HOUR";
    private final String COLUMN_END_MINUTE = "END_MINUTE";
    private final String COLUMN_SUNDAY = "SUN";
    private final String COLUMN_MONDAY = "MON";
    private final String COLUMN_TUESDAY = "TUE";
    private final String COLUMN_WEDNESDAY = "WED";
    private final String COLUMN_THURSDAY = "THU";
    private final String COLUMN_FRIDAY = "FRI";
    private final String COLUMN_SATURDAY = "SAT";
    private final String COLUMN_CATEGORY = "CATEGORY";
    private final String COLUMN_TEMPERATURE_A = "TEMPERATURE_A";
    private final String COLUMN_TEMPERATURE_B = "TEMPERATURE_B";
    private final String COLUMN_MODE_B = "MODE_B";

    /**
     * Kept only so onUpgrade can delete the database file by name.
     */
    private Context context;

    public ScheduleDBHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sqlSchedule = constructScheduleTable();
        db.execSQL(sqlSchedule);

        String sqlTemperature = constructTemperatureTable();
        db.execSQL(sqlTemperature);
    }

    /**
     * Every version increase discards all data instead of migrating it. Both tables are dropped,
     * the context deletes schedule.db by name, and onCreate recreates empty tables on the handle
     * passed in.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + SCHEDULE_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + HVAC_TEMPERATURE_TABLE);
        context.deleteDatabase(DB_NAME);
        onCreate(db);
    }

    public GeneratorSchedule queryGeneratorScheduleByScheduleId(int schedueId) {
        SQLiteDatabase db = getReadableDatabase();
        // The int id is concatenated into the SQL, so id 3 gives "... where CATEGORY = 1 and
        // SCHEDULE_ID = 3". The composite primary key allows at most one match; with none, info
        // stays null and null is returned.
        Cursor cursor = db.rawQuery("select * from " + SCHEDULE_TABLE + " where " + COLUMN_CATEGORY + " = " + SCHEDULE_CATEGORY_GENERATOR + " and " + COLUMN_SCHEDULE_ID + " = " + schedueId, null);
        GeneratorSchedule info = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            info = new GeneratorSchedule();
            info.setStartHour(cursor.getInt(cursor.getColumnIndex(COLUMN_START_HOUR)));
            info.setStopHour(cursor.getInt(cursor.getColumnIndex(COLUMN_END_HOUR)));
            info.setStartMinute(cursor.getInt(cursor.getColumnIndex(COLUMN_START_MINUTE)));
            info.setStopMinute(cursor.getInt(cursor.getColumnIndex(COLUMN_END_MINUTE)));
            // Day flags map index 0 to Sunday through index 6 to Saturday, and any nonzero stored
            // value reads as true.
            info.getCheckDay()[0] = cursor.getInt(cursor.getColumnIndex(COLUMN_SUNDAY)) == 0 ? false : true;
            info.getCheckDay()[1] = cursor.getInt(cursor.getColumnIndex(COLUMN_MONDAY)) == 0 ? false : true;
            info.getCheckDay()[2] = cursor.getInt(cursor.getColumnIndex(COLUMN_TUESDAY)) == 0 ? false : true;
            info.getCheckDay()[3] = cursor.getInt(cursor.getColumnIndex(COLUMN_WEDNESDAY)) == 0 ? false : true;
            info.getCheckDay()[4] = cursor.getInt(cursor.getColumnIndex(COLUMN_THURSDAY)) == 0 ? false : true;
            info.getCheckDay()[5] = cursor.getInt(cursor.getColumnIndex(COLUMN_FRIDAY)) == 0 ? false : true;
            info.getCheckDay()[6] = cursor.getInt(cursor.getColumnIndex(COLUMN_SATURDAY)) == 0 ? false : true;
            info.setCategory(cursor.getInt(cursor.getColumnIndex(COLUMN_CATEGORY)));
            info.setScheduleId(cursor.getInt(cursor.getColumnIndex(COLUMN_SCHEDULE_ID)));
        }
        if (cursor != null) {
            cursor.close();
        }
        // The handle is closed before returning, so the result is a plain object with no tie to
        // the database.
        db.close();
        return info;
    }

    public HvacSchedule queryHvacScheduleByScheduleId(int scheduleId) {
        SQLiteDatabase db = getReadableDatabase();
        // This is an implicit inner join, so an HVAC schedule row without a matching
        // hvac_temperature row is not returned and the result is null. CATEGORY is unqualified,
        // but only the schedule table has it. Both tables contribute a SCHEDULE_ID column, and the
        // join makes them equal, so reading either by name gives the same id.
        Cursor cursor = db.rawQuery("select * from " + SCHEDULE_TABLE + "," + HVAC_TEMPERATURE_TABLE + " where " + SCHEDULE_TABLE + "." + COLUMN_SCHEDULE_ID + "=" + scheduleId + " and " + COLUMN_CATEGORY + "=" + SCHEDULE_CATEGORY_HVAC + " and " + SCHEDULE_TABLE + "." + COLUMN_SCHEDULE_ID + "=" + HVAC_TEMPERATURE_TABLE + "." + COLUMN_SCHEDULE_ID + "", null);
        HvacSchedule info = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            info = new HvacSchedule();
            info.setScheduleId(cursor.getInt(cursor.getColumnIndex(COLUMN_SCHEDULE_ID)));
            info.setStartHour(cursor.getInt(cursor.getColumnIndex(COLUMN_START_HOUR)));
            info.setStopHour(cursor.getInt(cursor.getColumnIndex(COLUMN_END_HOUR)));
            info.setStartMinute(cursor.getInt(cursor.getColumnIndex(COLUMN_START_MINUTE)));
            info.setStopMinute(cursor.getInt(cursor.getColumnIndex(COLUMN_END_MINUTE)));
            info.getCheckDay()[0] = cursor.getInt(cursor.getColumnIndex(COLUMN_SUNDAY)) == 0 ? false : true;
            info.getCheckDay()[1] = cursor.getInt(cursor.getColumnIndex(COLUMN_MONDAY)) == 0 ? false : true;
            info.getCheckDay()[2] = cursor.getInt(cursor.getColumnIndex(COLUMN_TUESDAY)) == 0 ? false : true;
            info.getCheckDay()[3] = cursor.getInt(cursor.getColumnIndex(COLUMN_WEDNESDAY)) == 0 ? false : true;
            info.getCheckDay()[4] = cursor.getInt(cursor.getColumnIndex(COLUMN_THURSDAY)) == 0 ? false : true;
            info.getCheckDay()[5] = cursor.getInt(cursor.getColumnIndex(COLUMN_FRIDAY)) == 0 ? false : true;
            info.getCheckDay()[6] = cursor.getInt(cursor.getColumnIndex(COLUMN_SATURDAY)) == 0 ? false : true;
            info.setCategory(cursor.getInt(cursor.getColumnIndex(COLUMN_CATEGORY)));
            // The two temperatures are read as plain ints, and MODE_B's stored 0 or 1 becomes a
            // boolean.
            info.setTemperatureModeA(cursor.getInt(cursor.getColumnIndex(COLUMN_TEMPERATURE_A)));
            info.setTemperatureModeB(cursor.getInt(cursor.getColumnIndex(COLUMN_TEMPERATURE_B)));
            info.setModeB(cursor.getInt(cursor.getColumnIndex(COLUMN_MODE_B)) == 0 ? false : true);
        }
        if (cursor != null) {
            cursor.close();
        }
        db.close();
        return info;
    }

    /**
     * Saves a generator schedule alone: one replace on its own handle, with no temperature row.
     * replaceOrThrow raises SQLException on a failed write instead of returning -1.
     */
    public long saveSchedule(GeneratorSchedule info) {
        SQLiteDatabase db = getWritableDatabase();
        long id = saveDefaultSchedule(db, info);
        db.close();
        return id;
    }

    /**
     * Also accepts an HvacSchedule, which HvacScheduleDBHelper passes in, since only the shared
     * schedule columns are written here. The caller owns the handle; this method neither opens nor
     * closes it, which lets it join an outer transaction.
     */
    public long saveDefaultSchedule(SQLiteDatabase db, GeneratorSchedule info) {
        ContentValues value = new ContentValues();
        value.put(COLUMN_SCHEDULE_ID, info.getScheduleId());
        value.put(COLUMN_START_HOUR, info.getStartHour());
        value.put(COLUMN_START_MINUTE, info.getStartMinute());
        value.put(COLUMN_END_HOUR, info.getStopHour());
        value.put(COLUMN_END_MINUTE, info.getStopMinute());
        value.put(COLUMN_SUNDAY, info.getCheckDay()[0] ? 1 : 0);
        value.put(COLUMN_MONDAY, info.getCheckDay()[1] ? 1 : 0);
        value.put(COLUMN_TUESDAY, info.getCheckDay()[2] ? 1 : 0);
        value.put(COLUMN_WEDNESDAY, info.getCheckDay()[3] ? 1 : 0);
        value.put(COLUMN_THURSDAY, info.getCheckDay()[4] ? 1 : 0);
        value.put(COLUMN_FRIDAY, info.getCheckDay()[5] ? 1 : 0);
        value.put(COLUMN_SATURDAY, info.getCheckDay()[6] ? 1 : 0);
        value.put(COLUMN_CATEGORY, info.getCategory());
        // REPLACE deletes any row with the same SCHEDULE_ID and CATEGORY before inserting, so
        // resaving generator schedule 1 leaves a single row. The new row id is returned.
        long id = db.replaceOrThrow(SCHEDULE_TABLE, null, value);
        return id;
    }

    public long saveTemperature(SQLiteDatabase db, HvacSchedule info) {
        ContentValues value = new ContentValues();
        value.put(COLUMN_SCHEDULE_ID, info.getScheduleId());
        value.put(COLUMN_TEMPERATURE_A, info.getTemperatureModeA());
        value.put(COLUMN_TEMPERATURE_B, info.getTemperatureModeB());
        value.put(COLUMN_MODE_B, info.isModeB() ? 1 : 0);
        // SCHEDULE_ID is unique in this table, so a second save for the same id replaces the
        // earlier temperatures instead of failing.
        long id = db.replaceOrThrow(HVAC_TEMPERATURE_TABLE, null, value);
        return id;
    }

    /**
     * Removes every schedule of both categories, deleting temperature rows first because they
     * reference schedule rows. If either delete throws, the transaction is never marked
     * successful, so endTransaction rolls back both. The exception is rethrown after the handle
     * closes.
     */
    public void clearScheduleRecord() {
        SQLiteDatabase db = getReadableDatabase();
        db.beginTransaction();
        try {
            db.execSQL("delete from " + HVAC_TEMPERATURE_TABLE);
            db.execSQL("delete from " + SCHEDULE_TABLE);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw e;
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Produces "CREATE TABLE IF NOT EXISTS schedule( SCHEDULE_ID INTEGER NOT NULL,START_HOUR
     * INTEGER NOT NULL DEFAULT 0, ..., CATEGORY INTEGER NOT NULL DEFAULT 0,CONSTRAINT PK_SCHEDULE
     * PRIMARY KEY (SCHEDULE_ID,CATEGORY));". The BOOLEAN day columns hold the 0 or 1 written by
     * saveDefaultSchedule.
     */
    private String constructScheduleTable() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
        sql.append(SCHEDULE_TABLE);
        sql.append("( ");
        sql.append(COLUMN_SCHEDULE_ID);
        sql.append(" INTEGER NOT NULL");
        sql.append(",");
        sql.append(COLUMN_START_HOUR);
        sql.append(" INTEGER NOT NULL DEFAULT 0");
        sql.append(",");
        sql.append(COLUMN_START_MINUTE);
        sql.append(" INTEGER NOT NULL DEFAULT 0");
        sql.append(",");
        sql.append(COLUMN_END_HOUR);
        sql.append(" INTEGER NOT NULL DEFAULT 0");
        sql.append(",");
        sql.append(COLUMN_END_MINUTE);
        sql.append(" INTEGER NOT NULL DEFAULT 0");
        sql.append(",");
        sql.append(COLUMN_SUNDAY);
        sql.append(" BOOLEAN NOT NULL DEFAULT 0");
        sql.append(",");
        sql.append(COLUMN_MONDAY);
        sql.append(" BOOLEAN NOT NULL DEFAULT 0");
        sql.append(",");
        sql.append(COLUMN_TUESDAY);
        sql.append(" BOOLEAN NOT NULL DEFAULT 0");
        sql.append(",");
        sql.append(COLUMN_WEDNESDAY);
        sql.append(" BOOLEAN NOT NULL DEFAULT 0");
        sql.append(",");
        sql.append(COLUMN_THURSDAY);
        sql.append(" BOOLEAN NOT NULL DEFAULT 0");
        sql.append(",");
        sql.append(COLUMN_FRIDAY);
        sql.append(" BOOLEAN NOT NULL DEFAULT 0");
        sql.append(",");
        sql.append(COLUMN_SATURDAY);
        sql.append(" BOOLEAN NOT NULL DEFAULT 0");
        sql.append(",");
        sql.append(COLUMN_CATEGORY);
        sql.append(" INTEGER NOT NULL DEFAULT 0");
        sql.append(",");
        sql.append("CONSTRAINT PK_SCHEDULE PRIMARY KEY (");
        sql.append(COLUMN_SCHEDULE_ID);
        sql.append(",");
        sql.append(COLUMN_CATEGORY);
        sql.append(")");
        sql.append(");");
        return sql.toString();
    }

    /**
     * The unique SCHEDULE_ID gives at most one temperature row per id, which the HVAC query pairs
     * with the category 2 schedule row. The defaults such as 78 apply only to inserts that omit a
     * column, and saveTemperature always sets all four.
     */
    private String constructTemperatureTable() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
        sql.append(HVAC_TEMPERATURE_TABLE).append("( ");
        sql.append(COLUMN_SCHEDULE_ID).append(" INTEGER NOT NULL unique");
        sql.append(",");
        sql.append(COLUMN_TEMPERATURE_A).append(" INTEGER NOT NULL DEFAULT 78");
        sql.append(",");
        sql.append(COLUMN_TEMPERATURE_B).append(" INTEGER NOT NULL DEFAULT 78");
        sql.append(",");
        sql.append(COLUMN_MODE_B).append(" BOOLEAN NOT NULL DEFAULT 0");
        sql.append(",");
        sql.append("FOREIGN KEY(");
        sql.append(COLUMN_SCHEDULE_ID);
        sql.append(")  REFERENCES ");
        sql.append(SCHEDULE_TABLE);
        sql.append("(");
        sql.append(COLUMN_SCHEDULE_ID);
        sql.append(")");
        sql.append(");");
        return sql.toString();
    }

}
