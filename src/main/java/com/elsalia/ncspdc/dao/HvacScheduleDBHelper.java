/*
 * Stores HVAC schedules through ScheduleDBHelper, writing the schedule row and its temperature row
 * together in one transaction, and reads them back as one joined record. UpdateHVACSchedule asks
 * the DCCenter singleton, fetched at construction, to push the HVAC schedule.
 */
package com.elsalia.ncspdc.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.elsalia.dc.DCCenter;
import com.elsalia.ncspdc.model.HvacSchedule;

public class HvacScheduleDBHelper {

    public final int SCHEDULE_ONE_ID = 1;
    public final int SCHEDULE_TWO_ID = 2;
    public final int SCHEDULE_THREE_ID = 3;
    public final int SCHEDULE_FOUR = 4;

    private ScheduleDBHelper dbHelper;
    private DCCenter dcCenter;

    public HvacScheduleDBHelper(Context context) {
        dbHelper = new ScheduleDBHelper(context);
        dcCenter = DCCenter.getInstance();
    }

    public HvacSchedule queryHvacScheduleByScheduleId(int id) {
        return dbHelper.queryHvacScheduleByScheduleId(id);
    }

    public void saveSchedule(HvacSchedule info) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // The transaction commits only when both replace calls return a positive row id, and
            // && skips the temperature write if the first fails. Without setTransactionSuccessful,
            // endTransaction rolls back both rows.
            if ((dbHelper.saveDefaultSchedule(db, info) > 0)
                    && (dbHelper.saveTemperature(db, info) > 0)) {
                db.setTransactionSuccessful();
            }
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    public void UpdateHVACSchedule() {
        dcCenter.UpdateHVACSchdule();
    }


}
