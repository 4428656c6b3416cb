/*
 * Holds state used by entity command agents: a static current view id, a static event status, and
 * a per-instance low-power flag and reminder. Subclasses implement sendCommand(id, action) and may
 * override isHouseLowPower.
 */
package com.elsalia.ncspdc.agent;

import com.elsalia.ncspdc.command.CommandManager;
import com.elsalia.ncspdc.reminder.LowPowerReminder;

/**
 * Base agent for sustainable commands.
 */
public abstract class SustainableAgent extends CommandManager {
    public static final int UNAVAILABLE = -1;
    private static int currentViewId;
    private boolean houseLowPower;
    private LowPowerReminder lowPowerReminder;
    private static int eventStatus;

    public SustainableAgent() {
        // Because currentViewId is static, constructing any subclass resets the view id to
        // UNAVAILABLE for every agent.
        currentViewId = UNAVAILABLE;
    }

    public LowPowerReminder getLowPowerReminder() {
        return lowPowerReminder;
    }

    public void setLowPowerReminder(LowPowerReminder lowPowerReminder) {
        this.lowPowerReminder = lowPowerReminder;
    }

    /**
     * Set current view's id.
     *
     * @param viewId current view's id
     */
    public static void setCurrentViewId(int viewId) {
        SustainableAgent.currentViewId = viewId;
    }

    public abstract void sendCommand(int id, byte action);

    public boolean isHouseLowPower() {
        return houseLowPower;
    }

    public void setHouseLowPower(boolean houseLowPower) {
        this.houseLowPower = houseLowPower;
    }

    /**
     * Get current view's id.
     *
     * @return current view's id
     */
    public static int getCurrentViewId() {
        return currentViewId;
    }

    public boolean isMotorActivity() {
        return deviceStatusRecord.getMotorStatus() != 2; // 2: motor stopped
    }

    public static int getEventStatus() {
        return eventStatus;
    }

    public static void setEventStatus(int eventStatus) {
        SustainableAgent.eventStatus = eventStatus;
    }
}
