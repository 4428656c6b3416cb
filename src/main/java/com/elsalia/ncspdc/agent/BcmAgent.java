/*
 * Gives the UI one entry point to the body control module. It starts the core client stack, builds
 * SendData packets for UIControl, and forwards requests to the inherited mRVCCommand. It reads
 * shared status from deviceStatusRecord. Switch plate floor plans are staged in static fields by
 * prepareSendSwitchPlates. Each later sendSwitchPlateFloorPlan(Activity) call then sends one plate
 * and removes it, until none remain. RTC polling runs on its own thread, and the BCM version read
 * can block until another thread notifies bcmVersionLock.
 */
package com.elsalia.ncspdc.agent;

import android.app.Activity;
import android.content.Context;

import com.elsalia.common.AppDefine;
import com.elsalia.common.ReceiveData;
import com.elsalia.common.SendData;
import com.elsalia.dc.CloudDevice;
import com.elsalia.dc.DCCenter;
import com.elsalia.dc.RVCanReceive;
import com.elsalia.dc.UIControl;
import com.elsalia.ncspdc.command.CommandManager;
import com.elsalia.ncspdc.listener.LocaleChangeListener;
import com.elsalia.ncspdc.model.floorplan.Category;
import com.elsalia.ncspdc.model.floorplan.Entity;
import com.elsalia.ncspdc.model.floorplan.Equipment;
import com.elsalia.ncspdc.model.floorplan.FloorPlanManager;
import com.elsalia.ncspdc.utilities.DateTimeUtility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BcmAgent extends CommandManager {
    private DCCenter dcCenter;
    private LocaleChangeListener localeChangeListener;
    /**
     * Static staging area filled by prepareSendSwitchPlates. Plates are removed from it as they
     * are sent, and every instance shares it.
     */
    private static ConcurrentHashMap<String, Equipment> switchPlates;
    private static byte programCode;

    public BcmAgent() {
        dcCenter = DCCenter.getInstance();
    }

    public void initCoreComponent(Activity activity) {
        // DCCenter must be initialised before startClient. The client is started only when a floor
        // plan is already loaded.
        dcCenter.init(activity);
        UIControl ui = UIControl.getInstance();
        if(FloorPlanManager.getFloorPlan() != null){
            dcCenter.startClient();
        }

        RVCanReceive receive = RVCanReceive.getInstance();
        ui.setListener(receive);
    }

    public void setOTAListener(Context context) {
        OTAAgent otaAgent = OTAAgent.getInstance(context);
        // Needs dcCenter.init to have created the client control first, since the chain
        // dereferences it directly.
        dcCenter.getClientControl().getmCloud().setOTAListener(otaAgent);
    }

    public void setOTAAutoDownload(Context context, boolean auto) {
        // The returned OTAAgent is not kept. The call only makes sure getInstance has run with
        // this context before the cloud auto download flag is set.
        OTAAgent.getInstance(context);
        dcCenter.getClientControl().getmCloud().setAutoDownload(auto);
    }

    public void sendCommand(int deviceIOAddress) {
        SendData send = new SendData();
        send.type = 22;
        // Casting through byte keeps only the low 8 bits and sign-extends them. For example, 200
        // becomes (byte) -56, which is then stored as short -56.
        send.ioAddress = (short) (byte) deviceIOAddress;

        UIControl ui = UIControl.getInstance();
        ui.send(send);
    }

    public void sendOEAlarmNotification(int deviceType, byte[] data) {
        // Does nothing unless the extended protocol is supported.
        if (DCCenter.sbSupportExtendProtocol) {
            // Type 12 ORs one bit into byte 0 of the stored status for each data[0..3] equal to 1.
            // For example, {1,0,1,0} sets 0x01 and 0x04. Bits are only ever set here, never
            // cleared.
            if (deviceType == 12) {
                byte alarm = getNotificationStatus().data[0];
                if (data[0] == 1) alarm |= 0x01;
                if (data[1] == 1) alarm |= 0x02;
                if (data[2] == 1) alarm |= 0x04;
                if (data[3] == 1) alarm |= 0x08;
                getNotificationStatus().data[0] = alarm;
            } else if (deviceType == 10) {
                byte warning = getNotificationStatus().data[1];
                warning |= 0x01;
                getNotificationStatus().data[1] = warning;
            } else if (deviceType == 14) {
                byte warning = getNotificationStatus().data[1];
                warning |= 0x08;
                getNotificationStatus().data[1] = warning;
            }
            // The whole notification status is written to Bluetooth channel 10 for every device
            // type, including types that changed no bits.
            DCCenter.getInstance().getClientControl().getmBT().writeToClient(10, getNotificationStatus().getByte());
        }
    }

    public void getBCMStatus(int status) {
        mRVCCommand.getBCMStatus(status);
    }

    public void queryNotificationStatus() {
        SendData send = new SendData();
        send.type = 26;
        // Type 26 is a query command; the single data byte selects what is queried. This one uses
        // 31, queryFunctionStatus uses 29 and queryTankHeaterStatus uses 41.
        send.data = new byte[]{31};

        UIControl ui = UIControl.getInstance();
        ui.send(send);
    }

    public void setAwningConfig() {
        SendData send = new SendData();
        send.type = 48;
        // The last two of the four bytes are 1 only when tank heater permission is granted;
        // otherwise all four are 0.
        if (FloorPlanManager.isTankHeaterPermission()) {
            send.data = new byte[]{0x00, 0x00, 0x01, 0x01};
        } else {
            send.data = new byte[]{0x00, 0x00, 0x00, 0x00};
        }

        UIControl ui = UIControl.getInstance();
        ui.send(send);
    }

    public ReceiveData getNotificationStatus() {
        return deviceStatusRecord.getNotificationStatus();
    }

    public byte[] getNotificationData() {
        byte[] result;
        // Locks the shared status object only while reading its array reference. The array
        // returned is the live one, not a copy, so later changes to it show through.
        synchronized(deviceStatusRecord.getNotificationStatus()){
            result = deviceStatusRecord.getNotificationStatus().data;
        }
        return result;
    }

    public static ConcurrentHashMap<String,Boolean> getPushNotificationRecord(){
        return deviceStatusRecord.getPushNotificationRecord();
    }

    public void queryFunctionStatus() {
        SendData send = new SendData();
        send.type = 26;
        send.data = new byte[]{29};

        UIControl ui = UIControl.getInstance();
        ui.send(send);
    }

    @Override
    public boolean isTravelLockAndEngaged() {
        return deviceStatusRecord.isTravelLockAndEngaged();
    }

    public boolean isOverCurrent() {
        return deviceStatusRecord.isOverCurrent();
    }

    public void sendNotificationsAckCommand(int index, byte bi) {
        SendData send = new SendData();
        send.type = 31;
        // Seven 0xFF bytes, with only the slot at index replaced by bi. An index outside 0 to 6
        // throws ArrayIndexOutOfBoundsException.
        send.data = new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        send.data[index] = bi;

        if(send.ioAddress == -1)
            return;

        UIControl ui = UIControl.getInstance();
        ui.send(send);
    }

    public ConcurrentHashMap<Byte, Integer> getDmRVLifeRecord() {
        return deviceStatusRecord.getDmRVLifeRecord();
    }

    public void setEnterDetection(boolean enable){
        if(enable){
            // Sets an application-wide static flag to 1 or 0, which every reader of AppDefine
            // sees.
            AppDefine.DEMO_IOS_CONNECTED_OPEN_LIGHT = 1;
        }else{
            AppDefine.DEMO_IOS_CONNECTED_OPEN_LIGHT = 0;
        }
    }

    public void requestVoltageTankStatus () {
        mRVCCommand.getStatus();
    }

    public void queryTankHeaterStatus() {
        SendData send = new SendData();
        send.type = 26;
        send.data = new byte[]{41};

        UIControl ui = UIControl.getInstance();
        ui.send(send);
    }

    public void requestRTCDateTime(final Context context) {
        // Polls the date and time status every 10 seconds on a background thread until
        // deviceStatusRecord reports that polling should stop.
        new Thread("requestRTCDateTime") {
            @Override
            public void run() {
                while(!deviceStatusRecord.isStopRequestRTC()){
                    mRVCCommand.getDateTimeStatus();
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Only when automatic time is enabled: turns both automatic time and automatic
                // time zone off, then back on.
                if(DateTimeUtility.getTimeSettingAuto(context)){
                    DateTimeUtility.setTimeSettingAuto(context,false);
                    DateTimeUtility.setTimeZoneSettingAuto(context,false);

                    DateTimeUtility.setTimeSettingAuto(context,true);
                    DateTimeUtility.setTimeZoneSettingAuto(context,true);
                }
            }
        }.start();

    }

    public void requestBCMVersion () {
        mRVCCommand.getBCMVersion();
    }

    public void sendHvacScheduleOn() {
        SendData send = new SendData();
        send.type = 4096;
        send.operate = 80;
        send.data = new byte[]{1};

        UIControl ui = UIControl.getInstance();
        ui.send(send);
    }

    /**
     * When the stored version is blank, the request is sent while holding bcmVersionLock and the
     * thread then waits. A notifier that synchronizes on the same lock therefore cannot fire
     * before the wait begins. There is no timeout, so the calling thread blocks until notified.
     * getBcmVersion must not return null, because trim is called on its result.
     */
    public String getBcmVersionSynchronized () {
        String bcmVersion = deviceStatusRecord.getBcmVersion();
        if(bcmVersion.trim().length() == 0){
            synchronized (deviceStatusRecord.bcmVersionLock){
                requestBCMVersion();
                try {
                    deviceStatusRecord.bcmVersionLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return deviceStatusRecord.getBcmVersion();
    }

    public void pushBCMVersionToCloud(String bcmVersion) {
        ReceiveData receiveBCM = new ReceiveData();
        receiveBCM.type = 39;
        receiveBCM.ioAddress = 1;
        receiveBCM.result = 0;
        // The version string is encoded with the platform default charset.
        receiveBCM.data = bcmVersion.getBytes();
        CloudDevice cloudDevice = dcCenter.getClientControl().getmCloud();
        cloudDevice.write(receiveBCM);
    }

    /**
     * Must run before sendSwitchPlateFloorPlan(Activity), which reads these static fields. A later
     * call replaces the whole staged set and the program code.
     */
    public static void prepareSendSwitchPlates(byte programCode, ConcurrentHashMap<String, Equipment> switchPlates) {
        BcmAgent.switchPlates = null;
        BcmAgent.switchPlates = switchPlates;
        BcmAgent.programCode = programCode;
    }

    public void sendSwitchPlateFloorPlan(final Activity activity) {
        // One plate is taken per call. The caller has to call again to send the next one.
        Set<String> switchPlates = BcmAgent.switchPlates.keySet();
        DCPreferenceAgent dcPreferenceAgent = new DCPreferenceAgent();
        // When no plates remain, or loadPrimary returns false, the else branch ends the sequence.
        // It restarts the app unless a locale change listener is set, in which case it saves the
        // locale change instead.
        if (switchPlates.size() > 0 && dcPreferenceAgent.loadPrimary(activity)) {
            String key = switchPlates.iterator().next();
            Equipment equipment = BcmAgent.switchPlates.get(key);

            Category switchPlateCategory = equipment.getCategories().get("ID_CATEGORY_SWITCH_PLATE");
            // A plate with no switch plate category or no entities is removed and skipped, and the
            // next one is taken.
            if (switchPlateCategory != null) {
                List<Entity> entityList = new ArrayList<Entity>(switchPlateCategory.getEntities().values());
                if (entityList != null && entityList.size() > 0) {
                    // Sorts entities by ascending getOrder(), so package indexes follow display
                    // order.
                    Collections.sort(entityList, new Comparator<Entity>() {
                        @Override
                        public int compare(final Entity o1, final Entity o2) {
                            return o1.getOrder() > o2.getOrder() ? 1 : (o1.getOrder() == o2.getOrder() ? 0 : -1);
                        }
                    });

                    int switchPlateIndex = equipment.getIndex();
                    byte[] dataArray = generatorSwitchPlatePackage(entityList);
                    sendSwitchPlateFloorPlan(switchPlateIndex, equipment.getAddress(), dataArray);
                    // The two-argument remove deletes the entry only if the key still maps to this
                    // same equipment.
                    BcmAgent.switchPlates.remove(key, equipment);
                    return;
                }
            }
            BcmAgent.switchPlates.remove(key, equipment);
            // Recurses immediately, so skipped plates do not use up a call.
            sendSwitchPlateFloorPlan(activity);
        } else {
            if (localeChangeListener == null)
                WorkflowAgent.restartApp(activity);
            else
                localeChangeListener.saveChange();
        }
    }

    public void sendSwitchPlateFloorPlan(int switchPlateIndex, int equipmentAddress, byte[] data) {
        mRVCCommand.sendSwitchPlateFloorPlan(programCode, switchPlateIndex, equipmentAddress, data.length, data);
    }

    // Per entity: index, length, category, ioAddress, operator, names separated by 0x0A, terminated by 0x03
    public byte[] generatorSwitchPlatePackage(List<Entity> entityList) {
        // Index counts from 1 in sorted order. The length byte covers category through the 0x03
        // terminator. For names "AB", "C" and null it is 3 + 2 + 1 + 1 + 1 = 8, giving index, 8,
        // category, ioAddress, operator, 'A', 'B', 0x0A, 'C', 0x03.
        ByteArrayOutputStream dataList = new ByteArrayOutputStream();
        int switchPlateIndex = 1;
        for (Entity entity : entityList) {
            dataList.write((byte) switchPlateIndex);
            int dataLength = 0;
            byte category = (byte) entity.getCategory();
            byte ioAddress = (byte) entity.getIoAddress();
            byte operator = (byte) entity.getOperator();

            dataLength += 3;
            byte[] name1 = null;
            if (entity.getName1() != null) {
                name1 = entity.getName1().getBytes();
                // The byte length of the encoded name is counted, not the character count. Both
                // use the platform default charset.
                dataLength += name1.length;
            }

            byte[] name2 = null;
            if (entity.getName2() != null) {
                // The extra byte counted here is the 0x0A separator written before name2; name3
                // below counts its separator the same way.
                dataLength++;
                name2 = entity.getName2().getBytes();
                dataLength += name2.length;
            }

            byte[] name3 = null;
            if (entity.getName3() != null) {
                dataLength++;
                name3 = entity.getName3().getBytes();
                dataLength += name3.length;
            }

            dataLength++;
            // The total length is written as a single byte.
            dataList.write((byte) dataLength);
            dataList.write(category);
            dataList.write(ioAddress);
            dataList.write(operator);
            try {
                if (name1 != null)
                    dataList.write(name1);

                if (name2 != null) {
                    dataList.write(0x0A);
                    dataList.write(name2);
                }

                if (name3 != null) {
                    dataList.write(0x0A);
                    dataList.write(name3);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            dataList.write(0x03);

            switchPlateIndex++;
        }

        return dataList.toByteArray();
    }

    public void setLocaleChangeListener(LocaleChangeListener localeChangeListener) {
        this.localeChangeListener = localeChangeListener;
    }

    public boolean sendSwitchPlatePasscode(String passcode) {
        int passcodeLength = passcode.length();
        byte[] data = new byte[passcodeLength];
        byte pattern = 0x00;
        for (int i = 0; i < data.length; i++) {
            // Each character is turned into its numeric value, so "1234" becomes {1, 2, 3, 4}. The
            // 0xFF mask leaves each byte unchanged.
            pattern = (byte) (Character.getNumericValue(passcode.charAt(i)));
            data[i] = (byte) ((pattern & 0xFF) & (~0 & 0xFF));
        }

        return mRVCCommand.sendSwitchPlatePasscode(true, data);
    }

    public boolean disableSwitchPlatePasscode() {
        return mRVCCommand.sendSwitchPlatePasscode(false, null);
    }

    public void unregiesterBroadCastReceiver() {
        // Skipped when no client control exists yet. Any exception from the unregister call is
        // caught and printed.
        if (dcCenter.getClientControl() != null)
            try {
                dcCenter.getClientControl().unregiesterBroadCastReceiver();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
    }

    public void stopBTManager() {
        if (dcCenter.getClientControl() != null && dcCenter.getClientControl().getmBT() != null)
            dcCenter.getClientControl().getmBT().stop();
    }

    public void deleteDCCenter() {
        // Clears only the static singleton reference; this agent's dcCenter field still points to
        // the old instance.
        DCCenter.sThis = null;
    }

    public CloudDevice getCloudDevice(){
    	return  dcCenter.getClientControl().getmCloud();
    }
}
