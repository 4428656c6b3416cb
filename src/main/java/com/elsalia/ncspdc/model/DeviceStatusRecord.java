/*
 * Keeps the app's live picture of the vehicle's devices, updated from decoded bus status frames.
 * StatusUpdate switches on the frame's deviceType and updates static maps of device objects
 * (tanks, lights, dimmers, triggers, HVAC units, batteries, awnings, slides, jacks, hitches, tank
 * heaters) plus single shared status objects, all exposed through static getters. StatusUpdate
 * only changes entries that are already in the maps; other code fills them. Frames that end a case
 * with break are passed on to status listeners first and then to alarm receivers; cases that
 * return early send nothing. Cross-thread hand-offs use monitors: the BCM version is written on
 * its own thread under bcmVersionLock followed by notify, and the clock, notification and
 * configuration buffers are each written while holding their own lock.
 */
package com.elsalia.ncspdc.model;

import android.os.SystemClock;

import com.elsalia.common.ReceiveData;
import com.elsalia.ncspdc.agent.FuelAgent;
import com.elsalia.ncspdc.agent.RealTimeClockAgent;
import com.elsalia.ncspdc.command.RVCCommandListener;
import com.elsalia.ncspdc.command.RVCDataFormat;
import com.elsalia.ncspdc.model.floorplan.Entity;
import com.elsalia.ncspdc.model.floorplan.FloorPlanManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
public class DeviceStatusRecord implements RVCCommandListener {

    private final String TAG = "DeviceStatusRecord";

    /**
     * Set by voltageProcessing when IO address 1 reads below 10.8 and cleared when a later reading
     * is 10.8 or higher.
     */
    private boolean houseLowPower;

    /**
     * Countdown value written back into dmRVLifeRecord when a type 28 frame arrives from an
     * address already in that map.
     */
    public static final int DM_RV_LIFE = 15;

    /**
     * Last data[0] seen in slide/jack, hitch, awning or trigger frames. It starts at 2, which the
     * trigger case reads as off and the motor cases treat as "neither 3 nor 4", which switches
     * every direction off.
     */
    private byte motorStatus = 2;
    /**
     * Bit 3 of byte 1 of the latest notification frame (type 31).
     */
    private boolean genearatorWaring;
    /**
     * Bit 5 of byte 1 of the latest notification frame.
     */
    private boolean overCurrent;

    /**
     * Listener sets keep registration order for notification and ignore duplicate adds. Only
     * alarmMessageSet is guarded by a monitor; the other three are added to, removed from and
     * iterated without locking.
     */
    private LinkedHashSet<DeviceStatusOnChangeListener> statusOnChangeListeners = new LinkedHashSet<>();
    private LinkedHashSet<AlarmMessageReceiver> alarmMessageSet = new LinkedHashSet<>();
    private LinkedHashSet<HvacScheduleStatusReceiver> hvacScheduleReceiver = new LinkedHashSet<>();
    private LinkedHashSet<AckListener> ackListenerSet = new LinkedHashSet<>();
    /**
     * After the first notification frame, revertRVCDataFormat points this object's data at the
     * incoming frame's own array, so the initial 7-byte array only serves until then.
     */
    private static ReceiveData notificationReceive = new ReceiveData();
    static {
        // No notification until the BCM's first status: alarms before it read clear bytes.
        notificationReceive.data = new byte[7];
    }
    /**
     * Raw copy of the 7 bytes of the latest type 32 frame. The low nibble of each byte indexes
     * FuelAgent.registers. The array is also the lock for writing it and for the getter.
     */
    private static byte[] tankRegisterConfiguration = new byte[7];
    /**
     * Latest type 33 bytes; only byte 0 is decoded, two bits for each of triggers 9 to 12. The
     * array is also the lock for that update.
     */
    private static byte[] triggerConfiguration = new byte[2];

    /**
     * Keyed by IO address or by the button id that generateButtonId builds from it. StatusUpdate
     * only looks up and mutates entries; a frame whose key has no entry changes nothing in the map
     * but may still be passed to listeners.
     */
    private static ConcurrentHashMap<Integer, Tank> tankHashMap = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<Integer, Light> interiorLightHashMap = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<Integer, Light> otherLightHashMap = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<Integer, Light> dimmerHashMap = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<Integer, Trigger> triggerHashMap = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<Integer, HeaterStatus> tankHeaterHashMap = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<Integer, Voltage> voltageHashMap = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<Integer, HvacStatus> hvacHashMap = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<Integer, Awning> awningHashMap = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<Integer, Slide> slideHashMap = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<Integer, Jack> jackHashMap = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<Integer, Hitch> hitchHashMap = new ConcurrentHashMap<>();
    /**
     * Keyed by the frame's source device address (deviceAddress, not the IO address); type 28
     * frames only refresh keys that already exist.
     */
    private static ConcurrentHashMap<Byte, Integer> dmRVLifeRecord = new ConcurrentHashMap<>();
    /**
     * Nothing in this class reads or writes this map apart from handing it out through the getter.
     */
    private static ConcurrentHashMap<String,Boolean> pushNotificationRecord = new ConcurrentHashMap<>();

    /**
     * Set field by field from RTC frames while holding its own monitor; the getter hands out this
     * same live instance.
     */
    private static Calendar currentDateTime = Calendar.getInstance();

    /**
     * Single shared status objects that StatusUpdate mutates in place and never replaces.
     */
    private static WaterHeaterStatus waterHeaterStatus = new WaterHeaterStatus();
    private static WaterPumpStatus waterPumpStatus = new WaterPumpStatus();
    private static GeneratorStatus generatorStatus = new GeneratorStatus();

    /**
     * Each object's IO address decides which frames it accepts: a frame with any other address
     * sets its readings to NaN. The static setters can swap an instance, and the frame cases lock
     * whichever instance is current when they run.
     */
    private static InverterInformation atsAC = new InverterInformation();
    private static InverterInformation inverterAC = new InverterInformation();
    private static InverterInformation chargerAC = new InverterInformation();
    private static InverterInformation chargerBattery = new InverterInformation();


    /**
     * Public so other code can wait on it. The type 16 worker thread assigns bcmVersion and calls
     * notify while holding this lock.
     */
    public static Object bcmVersionLock = new Object();

    /**
     * Stays empty until a version frame arrives, and is set back to empty when all three version
     * bytes are zero.
     */
    private static String bcmVersion = "";
    /**
     * Set by BCM sub-address 0x20 frames: true only when data[3] and data[4] are both 1.
     */
    private static boolean bcmChecksumRight = false;
    /**
     * Set by sub-address 0x10 frames: true when data[0] is 0.
     */
    private static boolean bcmEraseFlash = false;
    /**
     * Set by sub-address 0x23 frames: true when data[0] is 0.
     */
    private static boolean bcmCheckSum = false;

    /**
     * A single slot, not a set: registering a second receiver replaces the first.
     */
    private RTCReceiver rtcReceivers;
    /**
     * Set once an RTC frame has been applied; nothing in this class resets it.
     */
    private boolean stopRequestRTC;

    /**
     * Bit 6 of byte 1 of the latest notification frame.
     */
    private boolean bcmLowBattery;

    /**
     * Both flags come from notification byte 2: 0 clears both, 1 sets both, 2 sets only isEngaged.
     * Any other value leaves both as they were.
     */
    private boolean isTravelLock;

    private boolean isEngaged;

    /**
     * Not synchronized; adding a listener that is already registered changes nothing.
     */
    public void addStatusChangeListener(DeviceStatusOnChangeListener statusChangeListener) {
        this.statusOnChangeListeners.add(statusChangeListener);
    }

    public void removeStatusChangeListener(DeviceStatusOnChangeListener statusChangeListener) {
        if (statusOnChangeListeners.contains(statusChangeListener)) {
            statusOnChangeListeners.remove(statusChangeListener);
        }
    }

    /**
     * Locks the set, which the StatusUpdate loop and the Battery2Alert timer also lock while
     * iterating, so a registration cannot run in the middle of a delivery pass.
     */
    public void addAlarmMessageReceiver(AlarmMessageReceiver receiver) {
        synchronized (alarmMessageSet) {
            alarmMessageSet.add(receiver);
        }
    }

    public void removeAlarmMessageReceiver(AlarmMessageReceiver receiver) {
        synchronized (alarmMessageSet) {
            if (alarmMessageSet.contains(receiver)) {
                alarmMessageSet.remove(receiver);
            }
        }
    }

    /**
     * Replaces any receiver already registered.
     */
    public void addRTCReceiver(RTCReceiver receiver) {
        rtcReceivers = receiver;
    }

    /**
     * Clears the slot whichever receiver is stored; the argument is not compared.
     */
    public void removeRTCReceiver(RTCReceiver receiver) {
        rtcReceivers = null;
    }

    public void addHvacSheduleListener(HvacScheduleStatusReceiver receiver){
        hvacScheduleReceiver.add(receiver);
    }

    public void removeHvacSheduleListener(HvacScheduleStatusReceiver receiver){
        if (hvacScheduleReceiver.contains(receiver)){
            hvacScheduleReceiver.remove(receiver);
        }
    }

    public void addAckListener(AckListener listener){
        ackListenerSet.add(listener);
    }

    public void removeAckListener(AckListener listener){
        if (ackListenerSet.contains(listener)){
            ackListenerSet.remove(listener);
        }
    }

    /**
     * Returns the live map rather than a copy, so entries that callers add or remove become the
     * targets of later frames.
     */
    public static ConcurrentHashMap<Integer, Tank> getTankHashMap() {
        return tankHashMap;
    }

    public static ConcurrentHashMap<Integer, Light> getInteriorLightHashMap() {
        return interiorLightHashMap;
    }

    public static ConcurrentHashMap<Integer, Light> getOtherLightHashMap() {
        return otherLightHashMap;
    }

    public static ConcurrentHashMap<Integer, Trigger> getTriggerHashMap() {
        return triggerHashMap;
    }

    public static ConcurrentHashMap<Integer, HvacStatus> getHvacHashMap() {
        return hvacHashMap;
    }

    public static ConcurrentHashMap<Integer, Voltage> getVoltageHashMap() {
        return voltageHashMap;
    }

    public static ConcurrentHashMap<Integer, Awning> getAwningHashMap() {
        return awningHashMap;

    }

    public static ConcurrentHashMap<Integer, Jack> getJackHashMap() {
        return jackHashMap;
    }

    public static ConcurrentHashMap<Integer, Hitch> getHitchHashMap() {
        return hitchHashMap;
    }

    public static ConcurrentHashMap<Integer, HeaterStatus> getTankHeaterHashMap() {
        return tankHeaterHashMap;
    }

    public boolean isTravelLock() {
        return isTravelLock;
    }

    /**
     * True when either flag is set. After a notification byte 2 of value 2, isTravelLock() returns
     * false while this returns true.
     */
    public boolean isTravelLockAndEngaged(){
        return isTravelLock || isEngaged;
    }

    /**
     * Reads under the same lock the type 16 worker thread writes under, so a caller sees the
     * latest formatted version.
     */
    public static String getBcmVersion() {
        synchronized (bcmVersionLock) {
            return bcmVersion;
        }
    }

    public static WaterHeaterStatus getWaterHeaterStatus() {
        return waterHeaterStatus;
    }

    public static WaterPumpStatus getWaterPumpStatus() {
        return waterPumpStatus;
    }

    public static GeneratorStatus getGeneratorStatus() {
        return generatorStatus;
    }

    /**
     * Returns the shared Calendar itself; the RTC case changes its fields while holding this
     * object's monitor.
     */
    public static Calendar getCurrentDateTime() {
        return currentDateTime;
    }


    public static ConcurrentHashMap<Integer, Slide> getSlideHashMap() {
        return slideHashMap;
    }

    public static ConcurrentHashMap<Integer, Light> getDimmerHashMap() {
        return dimmerHashMap;
    }

    public static InverterInformation getAtsAC() {
        return atsAC;
    }

    public static InverterInformation getInverterAC() {
        return inverterAC;
    }

    public static InverterInformation getChargerAC() {
        return chargerAC;
    }

    public static InverterInformation getChargerBattery() {
        return chargerBattery;
    }

    /**
     * Replaces the shared instance. A frame already being processed keeps the instance it locked,
     * and later frames use the new one.
     */
    public static void setAtsAC(InverterInformation atsAC) {
        DeviceStatusRecord.atsAC = atsAC;
    }

    public static void setInverterAC(InverterInformation inverterAC) {
        DeviceStatusRecord.inverterAC = inverterAC;
    }

    public static void setChargerAC(InverterInformation chargerAC) {
        DeviceStatusRecord.chargerAC = chargerAC;
    }

    public static void setChargerBattery(InverterInformation chargerBattery) {
        DeviceStatusRecord.chargerBattery = chargerBattery;
    }

    /**
     * Dispatches one decoded frame on deviceType. Cases that break fall through to the listener
     * and alarm delivery at the end. Early returns skip that delivery: an unchanged light or tank
     * heater, a battery 2 low reading (already reported), type 12 frames from any address but 1,
     * RTC frames and acks. A deviceType with no case still reaches both delivery loops.
     */
    @Override
    public void StatusUpdate(RVCDataFormat rvcdata) {
        int index;

        switch (rvcdata.deviceType) {
            // data[0] of 1 means on and 2 means off; any other value leaves the default of off.
            case 3: // light
                boolean light_onoff = false;
                if (rvcdata.data[0] == 1) {
                    light_onoff = true;
                } else if (rvcdata.data[0] == 2) {
                    light_onoff = false;
                }
                index = rvcdata.deviceIOAddress;
                // A frame that matches no light, or that repeats the state lights already have,
                // returns here so listeners hear only about real changes.
                boolean statusChange = lightProcessing(index,light_onoff);
                if (!statusChange)
                    return;
                break;

            // A tank frame updates the volume only when a Tank is registered under the IO address;
            // data[0] and data[1] go to the tank's estimateVolume.
            case 5: // tank gauge
                index = rvcdata.deviceIOAddress;
                Tank tank = tankHashMap.get(index);
                if (tank != null) {
                    tank.setCurrentVolumne(tank.estimateVolume(rvcdata.data[0], rvcdata.data[1]));
                }
                break;

            case 6: // voltage
                // True means voltageProcessing has already told the status listeners about a
                // battery 2 low reading, so the shared delivery is skipped.
                boolean skip = voltageProcessing(rvcdata);
                if (skip) return;
                break;

            // Each motor address has two button ids, built with direction 0 and direction 1.
            // data[0] of 3 turns on the direction-1 button and 4 turns on the direction-0 button.
            // The slide map is checked first and the jack map only when no slide has that id.
            case 4: // slide / jack
                motorStatus = rvcdata.data[0];
                Slide slide;
                Jack jack;
                int relativeIOAddress1 = Slide.generateButtonId(rvcdata.deviceIOAddress, 0);
                int relativeIOAddress2 = Slide.generateButtonId(rvcdata.deviceIOAddress, 1);

                if (rvcdata.data[0] == 3) {
                    slide = slideHashMap.get(relativeIOAddress2);
                    if (slide != null)
                        slide.setOn(true);
                    else {
                        jack = jackHashMap.get(relativeIOAddress2);
                        if (jack != null)
                            jack.setOn(true);
                    }
                } else if (rvcdata.data[0] == 4) {
                    slide = slideHashMap.get(relativeIOAddress1);
                    if (slide != null)
                        slide.setOn(true);
                    else {
                        jack = jackHashMap.get(relativeIOAddress1);
                        if (jack != null)
                            jack.setOn(true);
                    }

                } else {
                    slide = slideHashMap.get(relativeIOAddress2);
                    if (slide != null)
                        slide.setOn(false);
                    slide = slideHashMap.get(relativeIOAddress1);
                    if (slide != null)
                        slide.setOn(false);
                    jack = jackHashMap.get(relativeIOAddress2);
                    if (jack != null)
                        jack.setOn(false);
                    jack = jackHashMap.get(relativeIOAddress1);
                    if (jack != null)
                        jack.setOn(false);

                }
                break;

            // Same mapping as the slide case (3 for direction 1, 4 for direction 0), but the hitch
            // map is checked first and the jack map is the fallback.
            case 8: // hitch / jack
                motorStatus = rvcdata.data[0];
                Hitch hitch;

                int relativeIOAddress11 = Hitch.generateButtonId(rvcdata.deviceIOAddress, 1);
                int relativeIOAddress12 = Hitch.generateButtonId(rvcdata.deviceIOAddress, 0);

                if (rvcdata.data[0] == 3) {
                    hitch = hitchHashMap.get(relativeIOAddress11);
                    if (hitch != null)
                        hitch.setOn(true);
                    else {
                        jack = jackHashMap.get(relativeIOAddress11);
                        if (jack != null)
                            jack.setOn(true);
                    }
                } else if (rvcdata.data[0] == 4) {
                    hitch = hitchHashMap.get(relativeIOAddress12);
                    if (hitch != null)
                        hitch.setOn(true);
                    else {
                        jack = jackHashMap.get(relativeIOAddress12);
                        if (jack != null)
                            jack.setOn(true);
                    }

                } else {
                    hitch = hitchHashMap.get(relativeIOAddress11);
                    if (hitch != null)
                        hitch.setOn(false);
                    hitch = hitchHashMap.get(relativeIOAddress12);
                    if (hitch != null)
                        hitch.setOn(false);
                    jack = jackHashMap.get(relativeIOAddress11);
                    if (jack != null)
                        jack.setOn(false);
                    jack = jackHashMap.get(relativeIOAddress12);
                    if (jack != null)
                        jack.setOn(false);

                }
                break;

            // Same direction mapping as the slide case, looked up only in the awning map with no
            // jack fallback.
            case 7: // awning
                motorStatus = rvcdata.data[0];
                Awning awning;
                int relativeIOAddress21 = Awning.generateButtonId(rvcdata.deviceIOAddress, 1);
                int relativeIOAddress22 = Awning.generateButtonId(rvcdata.deviceIOAddress, 0);
                if (rvcdata.data[0] == 3) {
                    awning = awningHashMap.get(relativeIOAddress21);
                    if (awning != null)
                        awning.setOn(true);
                } else if (rvcdata.data[0] == 4) {
                    awning = awningHashMap.get(relativeIOAddress22);
                    if (awning != null)
                        awning.setOn(true);
                } else {
                    awning = awningHashMap.get(relativeIOAddress21);
                    if (awning != null)
                        awning.setOn(false);
                    awning = awningHashMap.get(relativeIOAddress22);
                    if (awning != null)
                        awning.setOn(false);
                }
                break;

            case 9: // water pump
                // Any state other than 2 counts as running.
                waterPumpStatus.setTurnOn(rvcdata.data[0] != 2);
                break;

            case 10: // water heater
                if (rvcdata.data[0] == 2)
                    waterHeaterStatus.setTurnOn(false);
                else
                    waterHeaterStatus.setTurnOn(true);

                // The raw state byte is stored as the category even when it is 2 (off). Type 29
                // frames store 7 to 9 here instead.
                byte category = rvcdata.data[0];
                waterHeaterStatus.setCategory(category);
                break;

            // data[0] of 0 turns the generator off and flags a change. Data 3 flags a change only
            // when it was off, so repeated 3 frames while running are not reported again. Data 5
            // to 10 turn it off without flagging. The flag decides whether the listener loop at
            // the end reports this frame.
            case 14: // generator
                if (rvcdata.data[0] == 0) {
                    generatorStatus.setTurnOn(false);
                    generatorStatus.setStatusChange(true);
                } else if (!generatorStatus.isTurnOn() && rvcdata.data[0] == 3) {
                    generatorStatus.setTurnOn(true);
                    generatorStatus.setStatusChange(true);
                } else if (rvcdata.data[0] >= 5 && rvcdata.data[0] <= 10) {
                    generatorStatus.setTurnOn(false);
                    generatorStatus.setStatusChange(false);
                } else {
                    generatorStatus.setStatusChange(false);
                }
                break;

            case 16: // BCM version
                // The version bytes are copied into a final array before the worker thread reads
                // them. %d prints each byte signed: bytes 1, 2, 3 give "1.2.3", and a byte of 0xFF
                // would print as -1.
                final byte[] version = new byte[rvcdata.data.length];
                System.arraycopy(rvcdata.data, 0, version, 0, version.length);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (bcmVersionLock) {
                            // All three bytes zero means no version, so getBcmVersion returns an
                            // empty string.
                            if ((version[0] | version[1] | version[2]) == 0) {
                                bcmVersion = "";
                            } else {
                                bcmVersion = String.format("%d.%d.%d", version[0], version[1], version[2]);
                            }
                            // Wakes one thread waiting on bcmVersionLock, if any, after the new
                            // value is in place.
                            bcmVersionLock.notify();
                        }
                    }
                }).start();

                break;

            // Any state other than 2 marks the trigger on; unknown IO addresses are ignored but
            // the frame is still passed on.
            case 11: // trigger
                motorStatus = rvcdata.data[0];
                index = rvcdata.deviceIOAddress;
                Trigger t = triggerHashMap.get(index);
                if (t != null) {
                    t.setOn(rvcdata.data[0] != 2);
                }
                break;

            // Only IO address 1 goes on to the listeners; frames of this type from other addresses
            // are dropped here.
            case 12:
                if (rvcdata.deviceIOAddress != 0x01)
                    return;

                break;

            case 13: // real time clock
                // Byte 0 plus DEFAULT_YEAR_OFFSET is the year, byte 1 is a 1-based month turned
                // into Calendar's 0-based month, and byte 2 is the day. Byte 3 is skipped, and
                // bytes 4 to 6 are hour of day, minute and second. The millisecond field keeps
                // whatever it held before.
                synchronized (currentDateTime) {
                    currentDateTime.setTimeZone(TimeZone.getDefault());
                    currentDateTime.set(rvcdata.data[0] + RealTimeClockAgent.DEFAULT_YEAR_OFFSET,
                            rvcdata.data[1] - 1,
                            rvcdata.data[2],
                            rvcdata.data[4],
                            rvcdata.data[5],
                            rvcdata.data[6]);
                }

                // The system clock is reset only when it differs from the received time by more
                // than 60000 ms. A 90 s gap resets it; a 30 s gap leaves it alone.
                if (Math.abs(System.currentTimeMillis() - currentDateTime.getTimeInMillis()) > 60000) {
                    SystemClock.setCurrentTimeMillis(currentDateTime.getTimeInMillis());
                }

                // The RTC receiver is the only one told about clock frames; the return below skips
                // the status listeners and alarm receivers.
                if (rtcReceivers != null)
                    rtcReceivers.onRTCReceive();

                stopRequestRTC = true;
                return;

            // data[0] is read unsigned and halved, then rounded to the nearest ten and clamped to
            // 10 to 100. For example, 127 gives 63, then 6.3 rounds to 6, so the level is 60. A
            // value of 255 gives 127, then 130, clamped to 100. A value of 4 gives 2, then 0,
            // clamped to 10.
            case 25: // dimmer
                Light light = dimmerHashMap.get((int) rvcdata.deviceIOAddress);
                if (light != null) {
                    // Zero means off, and the light is only switched off when it is currently on.
                    // A non-zero value always switches it on.
                    if (!(rvcdata.data[0] == 0)) {
                        light.setOn(true);

                        int lightLevelTemp = ((rvcdata.data[0] & 0xff) / 2);


                        // round to tens, clamped to 10%~100%
                        int level = Math.round((float) lightLevelTemp / 10) * 10;
                        if (level > 100) level = 100;
                        if (level < 10) level = 10;


                        if (light.getLevel() != level)
                            light.setLevel(level);

                    } else if (light.isOn()) {
                        light.setOn(false);
                    }

                    // Updated on every dimmer frame, whatever the level: data[1] of 0 marks it an
                    // interior dimmer.
                    light.setInteriorDimmer(rvcdata.data[1] == 0);
                }
                break;

            case 17: // thermostat
                thermoStatProcessing(rvcdata);
                break;

            // The temperature is a 16-bit little-endian value from data[0..1], stored as a raw
            // count. For example, bytes 0x20, 0x25 give 0x2520. The short cast removes the sign
            // extension of data[1].
            case 18: // HVAC
                index = rvcdata.deviceIOAddress; //HVAC location
                HvacStatus hvacStatus = hvacHashMap.get(index);

                if (hvacStatus != null) {
                    short environmentTemperatureQuantity = (short) (((rvcdata.data[1] << 8) | (rvcdata.data[0] & 0xff)));
                    hvacStatus.setEnvironmentTemperatureQuantity(environmentTemperatureQuantity);
                }
                break;

            case 19: // roof fan
                roofFanProcessing(rvcdata);
                break;

            // Byte 0 bits 0 to 3 are interior lights 1 to 4, and bits 4 to 7 are other lights 6,
            // 7, 8 and 17. Byte 1 bits 0 to 7 are triggers 9 to 16. Byte 5 holds the pump, water
            // heater, generator and auto flags. For bit 7, the sign extension of the byte shift is
            // removed by the & 1.
            case 29: // light, trigger and device states as bit fields
                byte interiorLight = rvcdata.data[0];
                if (interiorLightHashMap.get(1) != null)
                    interiorLightHashMap.get(1).setOn((interiorLight & 1) == 1);

                if (interiorLightHashMap.get(2) != null)
                    interiorLightHashMap.get(2).setOn(((interiorLight >> 1) & 1) == 1);

                if (interiorLightHashMap.get(3) != null)
                    interiorLightHashMap.get(3).setOn(((interiorLight >> 2) & 1) == 1);

                if (interiorLightHashMap.get(4) != null)
                    interiorLightHashMap.get(4).setOn(((interiorLight >> 3) & 1) == 1);

                if (otherLightHashMap.get(6) != null)
                    otherLightHashMap.get(6).setOn(((interiorLight >> 4) & 1) == 1);

                if (otherLightHashMap.get(7) != null)
                    otherLightHashMap.get(7).setOn(((interiorLight >> 5) & 1) == 1);

                if (otherLightHashMap.get(8) != null)
                    otherLightHashMap.get(8).setOn(((interiorLight >> 6) & 1) == 1);

                if (otherLightHashMap.get(17) != null)
                    otherLightHashMap.get(17).setOn(((interiorLight >> 7) & 1) == 1);

                byte triggerLight = rvcdata.data[1];
                if (triggerHashMap.get(9) != null)
                    triggerHashMap.get(9).setOn((triggerLight & 1) == 1);
                if (triggerHashMap.get(10) != null)
                    triggerHashMap.get(10).setOn(((triggerLight >> 1) & 1) == 1);
                if (triggerHashMap.get(11) != null)
                    triggerHashMap.get(11).setOn(((triggerLight >> 2) & 1) == 1);
                if (triggerHashMap.get(12) != null)
                    triggerHashMap.get(12).setOn(((triggerLight >> 3) & 1) == 1);
                if (triggerHashMap.get(13) != null)
                    triggerHashMap.get(13).setOn(((triggerLight >> 4) & 1) == 1);
                if (triggerHashMap.get(14) != null)
                    triggerHashMap.get(14).setOn(((triggerLight >> 5) & 1) == 1);
                if (triggerHashMap.get(15) != null)
                    triggerHashMap.get(15).setOn(((triggerLight >> 6) & 1) == 1);
                if (triggerHashMap.get(16) != null)
                    triggerHashMap.get(16).setOn(((triggerLight >> 7) & 1) == 1);

                // Byte 5 bit 0 is the pump. Bits 2 and 3 form a heater code: 0 means off, and 1, 2
                // or 3 mean on with category 7, 8 or 9.
                byte devices = rvcdata.data[5];
                if (waterPumpStatus != null)
                    waterPumpStatus.setTurnOn((devices & 1) == 1);

                if (waterHeaterStatus != null) {
                    waterHeaterStatus.setTurnOn(((devices >> 2) & 3) != 0);
                    if (waterHeaterStatus.isTurnOn()) {
                        byte categorycode = (byte) ((devices >> 2) & 3);
                        if (categorycode == 1)
                            waterHeaterStatus.setCategory((byte) 7);
                        if (categorycode == 2)
                            waterHeaterStatus.setCategory((byte) 8);
                        if (categorycode == 3)
                            waterHeaterStatus.setCategory((byte) 9);
                    }
                }

                // Bits 4 and 5 must equal exactly 1 for the generator to count as on, and bit 7 is
                // auto. This case does not touch the change flag, which only gates type 14 frames.
                generatorStatus.setTurnOn(((devices >> 4) & 3) == 1);
                generatorStatus.setAuto(((devices >> 7) & 1) == 1);
                break;

            case 30: // generator data
                // The hour meter is the 24-bit little-endian value in bytes 4 to 6, times 10, plus
                // byte 3 read signed. For example, bytes 4 to 6 of 0x10, 0, 0 give 16, then 160,
                // and byte 3 of 5 makes 165.
                generatorStatus.setAuto(rvcdata.data[1] == 1);
                float d2 = rvcdata.data[3];
                float d3 = (float) (((rvcdata.data[6] & 0xff) << 16) | ((rvcdata.data[5] & 0xff) << 8) | ((rvcdata.data[4] & 0xff)));
                float hour_meter = d3 * 10;
                hour_meter += d2;
                generatorStatus.setHourMeter(hour_meter);
                break;

            case 31: // notification

                // The frame's header fields and data array are stored into the shared ReceiveData
                // first, then decoded under that object's lock. Byte 1 bit 0 is the water heater
                // fault, bit 3 the generator warning, bit 5 overcurrent and bit 6 BCM low battery.
                revertRVCDataFormat(rvcdata, notificationReceive);

                synchronized (notificationReceive) {
                    byte[] notification = notificationReceive.data;
                    System.arraycopy(rvcdata.data, 0, notification, 0, 7);
                    if (waterHeaterStatus != null)
                        waterHeaterStatus.setWaterHeaterFault((notification[1] & 1) == 1);
                    genearatorWaring = ((notification[1] >> 3) & 1) == 1;
                    overCurrent = (((notification[1] >> 5) & 1) != 0);
                    bcmLowBattery = ((notification[1] >> 6) & 1) == 1;
                    if (notification[2] == 0) {
                        isTravelLock = false;
                        isEngaged = false;
                    } else if (notification[2] == 1) {
                        isTravelLock = true;
                        isEngaged = true;
                    } else if (notification[2] == 2) {
                        isTravelLock = false;
                        isEngaged = true;
                    }
                }
                break;

            // Byte positions 0 to 6 map to tank sensor entity ids 0, 16, 1, 17, 2, 18 and 34. The
            // low nibble of each byte selects the ADC register for that entity. A byte is skipped
            // when the floor plan has no such entity or the nibble is not below the length of
            // FuelAgent.registers.
            case 32: // tank register configuration
                synchronized (tankRegisterConfiguration) {
                    System.arraycopy(rvcdata.data, 0, tankRegisterConfiguration, 0, 7);

                    for (int i = 0; i < tankRegisterConfiguration.length; i++) {
                        byte registry = (byte) (tankRegisterConfiguration[i] & 0xf);
                        Entity tankSensorEntity;
                        int id = -1;
                        if (i == 0) {
                            id = 0;
                        } else if (i == 1) {
                            id = 16;
                        } else if (i == 2) {
                            id = 1;
                        } else if (i == 3) {
                            id = 17;
                        } else if (i == 4) {
                            id = 2;
                        } else if (i == 5) {
                            id = 18;
                        } else if (i == 6) {
                            id = 34;
                        }

                        tankSensorEntity = FloorPlanManager.getCategoryEntity("ID_EQUIPMENT_BCM",
                                "ID_BCM_CATEGORY_TANK_SENSOR").get(id);
                        if (tankSensorEntity != null) {
                            if (registry < FuelAgent.registers.length)
                                tankSensorEntity.setAdc(FuelAgent.registers[registry]);
                        }
                    }
                }
                break;

            // Byte 0 holds two bits for each of triggers 9 to 12, from the lowest bit pair up.
            // Codes 1 and 2 are stored on the Trigger and, as a name, on its floor-plan entity; 0
            // changes nothing. Code 3 rewrites the frame's deviceType to -128, so listeners and
            // alarm receivers get -128 instead of 33. For example, byte 0 of 0x06 gives trigger 9
            // code 2, trigger 10 code 1, and code 0 for triggers 11 and 12.
            case 33: // trigger configuration
                synchronized (triggerConfiguration) {
                    Entity triggerEntity;
                    System.arraycopy(rvcdata.data, 0, triggerConfiguration, 0, 2);
                    HashMap<Integer, Entity> triggerEntities = FloorPlanManager.getCategoryEntity("ID_EQUIPMENT_BCM",
                            "ID_BCM_CATEGORY_TRIGGER");
                    byte populated1 = (byte) (triggerConfiguration[0] & 0x3);
                    if (populated1 > 0 && populated1 < 3) {
                        if (triggerHashMap.get(9) != null) {
                            triggerHashMap.get(9).setPopulatedCode(populated1);
                            triggerEntity = triggerEntities.get(9);
                            if (triggerEntity != null)
                                triggerEntity.setPopulated(Trigger.populatedCodeNameConvert(populated1));
                        }
                    } else if (populated1 == 3) {
                        rvcdata.deviceType = -128;
                    }

                    byte populated2 = (byte) ((triggerConfiguration[0] >> 2 ) & 0x3);
                    if (populated2 > 0 && populated2 < 3) {
                        if (triggerHashMap.get(10) != null) {
                            triggerHashMap.get(10).setPopulatedCode(populated2);
                            triggerEntity = triggerEntities.get(10);
                            if (triggerEntity != null)
                                triggerEntity.setPopulated(Trigger.populatedCodeNameConvert(populated2));
                        }
                    } else if (populated2 == 3) {
                        rvcdata.deviceType = -128;
                    }

                    byte populated3 = (byte) ((triggerConfiguration[0] >> 4 ) & 0x3);
                    if (populated3 > 0 && populated3 < 3) {
                        if (triggerHashMap.get(11) != null) {
                            triggerHashMap.get(11).setPopulatedCode(populated3);
                            triggerEntity = triggerEntities.get(11);
                            if (triggerEntity != null)
                                triggerEntity.setPopulated(Trigger.populatedCodeNameConvert(populated3));
                        }
                    } else if (populated3 == 3) {
                        rvcdata.deviceType = -128;
                    }

                    byte populated4 = (byte) ((triggerConfiguration[0] >> 6 ) & 0x3);
                    if (populated4 > 0 && populated4 < 3) {
                        if (triggerHashMap.get(12) != null) {
                            triggerHashMap.get(12).setPopulatedCode(populated4);
                            triggerEntity = triggerEntities.get(12);
                            if (triggerEntity != null)
                                triggerEntity.setPopulated(Trigger.populatedCodeNameConvert(populated4));
                        }
                    } else if (populated4 == 3) {
                        rvcdata.deviceType = -128;
                    }

                }
                break;

            // Readings apply only when the frame's IO address equals the configured one, compared
            // as bytes; otherwise all three become NaN. The 16-bit little-endian values scale as
            // follows. Voltage is the raw value times 0.05, so 0x0960 (2400) gives 120.0. Current
            // is the raw value times 0.05 minus 1600, so 0x7D00 (32000) gives 0. Frequency is the
            // raw value over 128, so 0x1E00 (7680) gives 60.0. The & 0xffff removes the sign
            // extension of the high byte.
            case 35: // ATS AC

                byte[] data = rvcdata.data;
                byte ioAddress = rvcdata.deviceIOAddress;
                synchronized (atsAC) {
                    if (atsAC != null && (byte) atsAC.getIoAddress() == ioAddress) {

                        float tempV = (((data[1] << 8) & 0xffff) | (data[0] & 0xff)) * 0.05f;
                        float tempA = ((((data[3] << 8) & 0xffff) | ((data[2] & 0xff))) * 0.05f - 1600);
                        float f = (((data[5] << 8) & 0xffff) | ((data[4] & 0xff)));
                        float tempF = f / 128f;
                        atsAC.setVoltage(tempV);
                        atsAC.setCurrent(tempA);
                        atsAC.setFrequency(tempF);

                    } else {
                        atsAC.setVoltage(Float.NaN);
                        atsAC.setCurrent(Float.NaN);
                        atsAC.setFrequency(Float.NaN);
                    }
                }
                break;

            // Same address check and voltage and current scaling as the ATS case; this source has
            // no frequency.
            case 38: // charger battery

                byte[] DCData = rvcdata.data;
                byte DCioAddress = rvcdata.deviceIOAddress;

                synchronized (chargerBattery) {
                    if (chargerBattery != null && (byte) chargerBattery.getIoAddress() == DCioAddress) {

                        float tempV = (((DCData[1] << 8) & 0xffff) | ((DCData[0] & 0xff))) * 0.05f;
                        float tempA = ((((DCData[3] << 8) & 0xffff) | ((DCData[2] & 0xff))) * 0.05f - 1600);

                        chargerBattery.setVoltage(tempV);
                        chargerBattery.setCurrent(tempA);

                    } else {
                        chargerBattery.setVoltage(Float.NaN);
                        chargerBattery.setCurrent(Float.NaN);
                    }
                }
                break;

            // Same address check and scaling as the ATS case, applied to the inverter output
            // object.
            case 36: // inverter AC

                byte[] dataC = rvcdata.data;
                byte ioAddressC = rvcdata.deviceIOAddress;
                synchronized (inverterAC) {
                    if (inverterAC != null && (byte) inverterAC.getIoAddress() == ioAddressC) {

                        float tempV = (((dataC[1] << 8) & 0xffff) | (dataC[0] & 0xff)) * 0.05f;
                        float tempA = ((((dataC[3] << 8) & 0xffff) | ((dataC[2] & 0xff))) * 0.05f - 1600);
                        float f = (((dataC[5] << 8) & 0xffff) | ((dataC[4] & 0xff)));
                        float tempF = f / 128f;

                        inverterAC.setVoltage(tempV);
                        inverterAC.setCurrent(tempA);
                        inverterAC.setFrequency(tempF);

                    } else {
                        inverterAC.setVoltage(Float.NaN);
                        inverterAC.setCurrent(Float.NaN);
                        inverterAC.setFrequency(Float.NaN);
                    }
                }
                break;

            // Same address check and scaling as the ATS case, applied to the charger AC input
            // object.
            case 37: // charger AC
                byte[] dataD = rvcdata.data;
                byte ioAddressD = rvcdata.deviceIOAddress;
                synchronized (chargerAC) {
                    if (chargerAC != null && (byte) chargerAC.getIoAddress() == ioAddressD) {

                        float tempV = (((dataD[1] << 8) & 0xffff) | (dataD[0] & 0xff)) * 0.05f;
                        float tempA = ((((dataD[3] << 8) & 0xffff) | ((dataD[2] & 0xff))) * 0.05f - 1600);
                        float f = (((dataD[5] << 8) & 0xffff) | ((dataD[4] & 0xff)));
                        float tempF = f / 128f;

                        chargerAC.setVoltage(tempV);
                        chargerAC.setCurrent(tempA);
                        chargerAC.setFrequency(tempF);

                    } else {
                        chargerAC.setVoltage(Float.NaN);
                        chargerAC.setCurrent(Float.NaN);
                        chargerAC.setFrequency(Float.NaN);
                    }
                }
                break;

            // Only a non-zero data[1] is passed to the ack listeners. Acks never reach the status
            // listeners or alarm receivers because of the return.
            case 24: // ack
                if (rvcdata.data[1] != 0) {
                    for (AckListener listener : ackListenerSet) {
                        listener.onReceive(rvcdata.data[1]);
                    }
                }
                return;

            // The IO address chooses which BCM flag the frame sets; any other address changes
            // nothing but the frame is still passed on.
            case 22: // BCM flash erase / checksum

                switch (rvcdata.deviceIOAddress){
                    case 0x10:
                        if (rvcdata.data[0] == 0)
                            bcmEraseFlash = true;
                        else
                            bcmEraseFlash = false;
                        break;
                    case 0x20:
                        if (rvcdata.data[3]==1 && rvcdata.data[4]==1)
                            bcmChecksumRight = true;
                        else
                            bcmChecksumRight = false;
                        break;
                    case 0x23:
                        if (rvcdata.data[0] == 0)
                            bcmCheckSum = true;
                        else
                            bcmCheckSum = false;

                        break;
                        default:
                            break;
                }

                break;

            // Sets the countdown for the sending device back to DM_RV_LIFE, but only when that
            // address is already recorded; new addresses are not added here.
            case 28: // RV life
                byte address = rvcdata.deviceAddress;
                byte[] data1 = rvcdata.data;

                int time = DM_RV_LIFE;

                if (dmRVLifeRecord.get(address) != null){
                    dmRVLifeRecord.replace(address,time);
                }
                break;

            // 1 means on and anything else off. IO addresses 34 and 35 are changed in the frame
            // itself to 1 and 2, so the heater map and the later listeners both see the changed
            // address.
            case 41: // tank heater
                boolean heater_onoff = false;
                if (rvcdata.data[0] == 1) {
                    heater_onoff = true;
                } else if (rvcdata.data[0] == 2) {
                    heater_onoff = false;
                }
                if (rvcdata.deviceIOAddress == 34) {
                    rvcdata.deviceIOAddress = 1;
                } else if (rvcdata.deviceIOAddress == 35) {
                    rvcdata.deviceIOAddress = 2;
                }
                boolean heaterStatusChange = tankHeaterProcessing(rvcdata.deviceIOAddress, heater_onoff);
                if (!heaterStatusChange)
                    return;
                break;
        }

        // For generator frames with no change flag the loop breaks before the first listener, so
        // no status listener hears of them.
        for (DeviceStatusOnChangeListener listener : statusOnChangeListeners) {
            if (rvcdata.deviceType == 14) {
                if (!generatorStatus.isStatusChange())
                    break;
            }
            listener.statusOnChange(rvcdata.deviceType, rvcdata.deviceIOAddress);
        }

        // Every frame that reaches this point goes to the alarm receivers, including generator
        // frames that the loop above skipped, while holding the same lock the add and remove
        // methods use.
        if (alarmMessageSet != null) {
            synchronized (alarmMessageSet) {
                for (AlarmMessageReceiver receiver : alarmMessageSet) {
                    receiver.onReceive(rvcdata.deviceType, rvcdata.deviceIOAddress, rvcdata.data);
                }
            }
        }
    }

    /**
     * Calls each registered schedule receiver in registration order; this class never calls it
     * itself.
     */
    public void noticeHvacSheduleOn(){
        for (HvacScheduleStatusReceiver receiver : hvacScheduleReceiver){
            receiver.noticeScheduleOn();
        }
    }

    public static boolean isBcmChecksumRight() {
        return bcmChecksumRight;
    }

    public static boolean isBcmEraseFlash(){
        return bcmEraseFlash;
    }

    public byte getMotorStatus() {
        return motorStatus;
    }

    public boolean isHouseLowPower() {
        return houseLowPower;
    }

    public boolean isGenearatorWaring() {
        return genearatorWaring;
    }

    public boolean isOverCurrent() {
        return overCurrent;
    }

    /**
     * Returns the shared object, not a copy; the lock covers only reading the reference, while
     * case 31 updates its fields under the same monitor.
     */
    public static ReceiveData getNotificationStatus() {
        synchronized (notificationReceive) {
            return notificationReceive;
        }
    }

    /**
     * Returns the live array that type 32 frames overwrite under the same monitor.
     */
    public static byte[] getTankRegisterConfigurationStatus() {
        synchronized (tankRegisterConfiguration) {
            return tankRegisterConfiguration;
        }
    }

    public static ConcurrentHashMap<Byte, Integer> getDmRVLifeRecord() {
        return dmRVLifeRecord;
    }

    public boolean isStopRequestRTC() {
        return stopRequestRTC;
    }

    /**
     * Widens the frame header fields to short and shares, rather than copies, the data array.
     */
    private void revertRVCDataFormat(RVCDataFormat from, ReceiveData to) {
        to.type = (short) from.deviceType;
        to.ioAddress = (short) from.deviceIOAddress;
        to.hostAddress = (short) from.deviceAddress;
        to.result = from.result;
        to.data = from.data;
    }

    /**
     * Called after an RTC frame has set currentDateTime.
     */
    public interface RTCReceiver {
        void onRTCReceive();
    }

    /**
     * Gets the frame's deviceType and IO address after the state has been updated.
     */
    public interface DeviceStatusOnChangeListener {
        void statusOnChange(int deviceType, int deviceIOAddress);
    }

    /**
     * Gets every frame that is passed on, and also (6, 2, data) from the delayed battery 2 alert.
     */
    public interface AlarmMessageReceiver {
        void onReceive(int type, int index, byte[] dataContent);
    }

    public interface HvacScheduleStatusReceiver{
        void noticeScheduleOn();
    }

    /**
     * Gets the ack frame's data[1], only when it is non-zero.
     */
    public interface AckListener{
        void onReceive(byte retain);
    }

    public static ConcurrentHashMap<String,Boolean> getPushNotificationRecord(){
        return pushNotificationRecord;
    }

    /**
     * The 16-bit little-endian raw value is multiplied by 0.05 and rounded to one decimal: 0x00F0
     * gives 12.0 and 0x00D8 gives 10.8. The low threshold is 10.8 for IO address 1 and 11.9 for
     * address 2. Other addresses keep a threshold of 0, which no non-negative reading falls below,
     * so they are never marked low.
     */
    private boolean voltageProcessing(RVCDataFormat rvcdata){
        float voltage = (int) Math.round((((rvcdata.data[1] << 8) & 0xffff) | (rvcdata.data[0] & 0xff)) * 0.05 * 10) / 10f;

        Voltage v = voltageHashMap.get((int) rvcdata.deviceIOAddress);
        if (v != null) {

            // The previous low flag is saved before the new reading so that both directions of
            // change can be detected.
            v.setHadLowPower(v.isLowPower());

            v.setCurrentVoltage(voltage);
            float demarcationVoltage = 0;
            if (1 == rvcdata.deviceIOAddress)
                demarcationVoltage = 10.8f;
            else if (2 == rvcdata.deviceIOAddress)
                demarcationVoltage = 11.9f;

            if (voltage < demarcationVoltage) {
                v.setLowPower(true);
                if (rvcdata.deviceIOAddress == 1)
                    houseLowPower = true;

                // Battery 2 low: on the first low reading after a normal one, a timer is started
                // that sends the alarm (6, 2, data) after 1*60*1000*3 = 180000 ms. Listeners are
                // told at once on every low reading. Returning true stops StatusUpdate from
                // notifying them again and from giving alarm receivers the frame right away.
                if (2 == rvcdata.deviceIOAddress) {
                    if (!v.isHadLowPower()) {

                        final byte[] data = rvcdata.data;
                        Timer timer = new Timer("Battery2Alert");
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if (alarmMessageSet != null) {
                                    synchronized (alarmMessageSet) {
                                        for (AlarmMessageReceiver receiver : alarmMessageSet) {
                                            receiver.onReceive(6, 2, data);
                                        }
                                    }
                                }
                            }
                        }, 1 * 60 * 1000*3);
                        v.setAlertTimer(timer);
                    }

                    for (DeviceStatusOnChangeListener listener : statusOnChangeListeners) {
                        listener.statusOnChange(rvcdata.deviceType, rvcdata.deviceIOAddress);
                    }
                    return true;
                }
            } else {
                // On recovery the notice flag is set only when the previous reading was low. A
                // pending battery alert timer is cancelled, so the delayed alarm does not fire if
                // the voltage comes back within the delay.
                v.setLowPower(false);
                if (v.isHadLowPower())
                    v.setLowPowerNotice(true);

                if (rvcdata.deviceIOAddress == 1)
                    houseLowPower = false;

                if (v.getAlertTimer()!=null){
                    v.cancelAlertTimer();
                }
            }
        }
        return false;
    }

    /**
     * Index 5 switches every interior light and every dimmer to the new state. Any other index
     * looks in the interior map first, then the other-light map. The method returns true only when
     * some light actually changed, so an unknown index or a repeated state returns false.
     */
    private boolean lightProcessing(int index,boolean onOff) {
        boolean statusChange = false;
        if (index == 0x05) { //interior lights
            for (Light light
                    : interiorLightHashMap.values()) {
                if (light.isOn() != onOff) {
                    light.setOn(onOff);
                    statusChange = true;
                }
            }

            for (Light light
                    : dimmerHashMap.values()) {
                if (light.isOn() != onOff) {
                    light.setOn(onOff);
                    statusChange = true;
                }
            }

        } else if (interiorLightHashMap.get(index) != null) {
            if (interiorLightHashMap.get(index).isOn() != onOff) {
                statusChange = true;
                interiorLightHashMap.get(index).setOn(onOff);
            }
        } else if (otherLightHashMap.get(index) != null) {
            if (otherLightHashMap.get(index).isOn() != onOff) {
                statusChange = true;
                otherLightHashMap.get(index).setOn(onOff);
            }
        }
        return statusChange;
    }

    /**
     * Only applies when an HVAC entry exists for the address and isMutable allows it. The operate
     * code sets mode and source: 0x0B gives mode 0x04; 0x0C gives 0x08 with source 2; 0x0D gives
     * 0x10 with source 1; 0x14 gives 0x10 with source 2; 0x0E gives 0x02; 0x0F gives 0x08 with
     * source 1; 0x02 gives 0x01. Other codes leave mode and source unchanged.
     */
    private void thermoStatProcessing(RVCDataFormat rvcdata) {
        int index = rvcdata.deviceIOAddress; //HVAC location
        HvacStatus hvacStatus = hvacHashMap.get(index);
        if (hvacStatus != null && hvacStatus.isMutable()) {

            if (rvcdata.operate == 0x0B) {
                hvacStatus.setHvacMode((byte) 0x04);
            } else if (rvcdata.operate == 0x0C) {
                hvacStatus.setHvacMode((byte) 0x08);
                hvacStatus.setSource((byte) 0x02);
            } else {
                if (rvcdata.operate == 0x0D || rvcdata.operate == 0x14) {
                    hvacStatus.setHvacMode((byte) 0x10);
                    if (rvcdata.operate == 0X14) {
                        hvacStatus.setSource((byte) 0x02);
                    } else {
                        hvacStatus.setSource((byte) 0x01);
                    }
                } else {
                    if (rvcdata.operate == 0x0E) {
                        hvacStatus.setHvacMode((byte) 0x02);
                    } else if (rvcdata.operate == 0x0F){
                        hvacStatus.setHvacMode((byte) 0x08);
                        hvacStatus.setSource((byte) 0x01);
                    } else if (rvcdata.operate == 0x02){
                        hvacStatus.setHvacMode((byte) 0x01);
                    }
                }
            }


            // data[4] maps 1, 3, 0 and 4 to fan types 0x02, 0x04, 0x08 and 0x01; any other value
            // keeps the current fan type.
            if (rvcdata.data[4] == 0x01) {

                hvacStatus.setHvacFanType((byte) 0x02);

            } else {
                if (rvcdata.data[4] == 0x03) {

                    hvacStatus.setHvacFanType((byte) 0x04);

                } else {
                    if (rvcdata.data[4] == 0x00) {

                        hvacStatus.setHvacFanType((byte) 0x08);

                    } else {
                        if (rvcdata.data[4] == 0x04) {

                            hvacStatus.setHvacFanType((byte) 0x01);

                        }
                    }
                }
            }

            // The set point is the little-endian value of data[2..3], clamped into 0x23A0..0x2620
            // and used for both the cooler and heater set points. 0x2000 is raised to 0x23A0. A
            // raw value of 0x8000 or above becomes negative as a short and is also raised to
            // 0x23A0.
            short temperature = (short) (((rvcdata.data[3] & 0xff) << 8) | (rvcdata.data[2] & 0xff));
            if (temperature < (short) 0x23A0) {
                temperature = (short) 0x23A0;
            } else if (temperature > (short) 0x2620) {
                temperature = (short) 0x2620;
            }
            hvacStatus.setCoolerTemperatureQuantity(temperature);
            hvacStatus.setHeaterTemperatureQuantity(temperature);
        }
    }

    /**
     * Public and also used for type 19 frames, with the same isMutable check as the thermostat.
     * Vent fan speed comes from data[1] / 50: 0 gives 0x01, up to 1 gives 0x02, up to 2 gives
     * 0x04, and up to 4 gives 0x08. For example, 75 gives 1.5, which is 0x04. Values above 200
     * keep the old speed.
     */
    public void roofFanProcessing(RVCDataFormat rvcdata){
        int index = rvcdata.deviceIOAddress; //HVAC location
        HvacStatus hvacStatus = hvacHashMap.get(index);
        if (hvacStatus != null && hvacStatus.isMutable()) {

            byte state = (byte) (rvcdata.data[0] & 0x3);
            int i = rvcdata.data[1] & 0xff;
            float percent = (float) i / 50;

            if (percent == 0) {
                hvacStatus.setVentFan((byte) 0x01);
            } else {
                if (percent <= 1) {
                    hvacStatus.setVentFan((byte) 0x02);
                } else {
                    if (percent > 1 && percent <= 2) {
                        hvacStatus.setVentFan((byte) 0x04);
                    } else {
                        if (percent > 2 && percent <= 4) {
                            hvacStatus.setVentFan((byte) 0x08);
                        }
                    }
                }
            }

            // The low two bits of data[2] set the flow: 0 gives 0x02 and 1 gives 0x01, while 2 and
            // 3 keep the current flow.
            if (((0x3) & (rvcdata.data[2] >> 0)) == 0) {
                hvacStatus.setVentFlow((byte) 0x02);
            } else {
                if (((0x3) & (rvcdata.data[2] >> 0)) == 1) {
                    hvacStatus.setVentFlow((byte) 0x01);
                }
            }

            // Bits 2 to 5 of data[2]: 0 or 0xF gives vent 0x01, and any other value gives 0x02.
            // The mask removes the sign extension of the shift.
            byte status = (byte) ((0xf) & (rvcdata.data[2] >> 2));
            if (status != 0 && status != 0xf) {
                hvacStatus.setVent((byte) 0x02);
            } else {
                hvacStatus.setVent((byte) 0x01);
            }

            // Ambient temperature (data[3..4]) and set point (data[5..6]) are stored as raw
            // little-endian counts, without clamping.
            short temperature = (short) (((rvcdata.data[4] & 0xff) << 8) | (rvcdata.data[3] & 0xff));
            hvacHashMap.get(index).setVentEnvironmentTemperatureQuantity(temperature);

            short setpointQuantity = (short) (((rvcdata.data[6] & 0xff) << 8) | (rvcdata.data[5] & 0xff));
            hvacHashMap.get(index).setVentSetpointTemperatureQuantity(setpointQuantity);

        }

    }

    /**
     * Same change detection as lightProcessing: false when no heater has that address or its state
     * already matches, which makes StatusUpdate return without notifying.
     */
    private boolean tankHeaterProcessing(int ioAddress,boolean onOff){
        boolean statusChange = false;
        if (tankHeaterHashMap.get(ioAddress) != null) {
            if (tankHeaterHashMap.get(ioAddress).isTurnOn() != onOff) {
                statusChange = true;
                tankHeaterHashMap.get(ioAddress).setTurnOn(onOff);
            }
        }
        return statusChange;
    }



}
