/*
 * Thin wrapper that opens its own ScheduleDBHelper and forwards generator schedule reads and saves
 * to it. sendSheduleToRemote separately asks the DCCenter singleton to push the generator schedule
 * and saves nothing itself.
 */
package com.elsalia.ncspdc.dao;

import android.content.Context;

import com.elsalia.dc.DCCenter;
import com.elsalia.ncspdc.model.GeneratorSchedule;

public class GeneratorScheduleDBHelper {

    public static final int SCHEDULE_ONE_ID = 1;
    private ScheduleDBHelper dbHelper;

    public GeneratorScheduleDBHelper(Context context) {
        dbHelper = new ScheduleDBHelper(context);
    }

    public GeneratorSchedule queryGeneratorScheduleByScheduleId(int id) {
        return dbHelper.queryGeneratorScheduleByScheduleId(id);
    }

    public long saveSchedule(GeneratorSchedule info) {
        return dbHelper.saveSchedule(info);
    }

    public void sendSheduleToRemote() {
        DCCenter dcCenter = DCCenter.getInstance();
        dcCenter.UpdateGeneratorSchdule();
    }

}
