/*
 * Connects the app to an RV-C CAN bus reached through a system binder service named flexcan.
 * sendCommand and the get helpers turn requests into 8-byte frames and append them to cmddeque.
 * init starts three threads around two queues: the receive thread copies raw frames from the
 * service into datadeque, and the parser thread decodes them, answers address, DM_RV and
 * product-id requests, defends or moves the claimed source address, and forwards device status
 * through sendToProtocol to CanRVProtocol and the RVCCommandListener. The send thread first
 * requests an address, then on each 50 ms tick sends at most one queued frame, repeats a running
 * motor command, resends stop frames, polls DM_RV and streams pending switch-plate floor plans.
 * The listener has to be set before init, because the parser thread calls it without a null check.
 */
package com.elsalia.ncspdc.command;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IFlexcanService;
import android.os.RemoteException;
import android.util.Log;

import com.elsalia.common.ReceiveData;
import com.elsalia.dc.CanRVProtocol;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Deque;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * One instance carries all bus state; the three worker threads are inner Runnables that read and
 * write its fields directly, so dc_source_address, the motor flags and the roof fan cache are
 * shared between them and the callers of the public methods.
 */
public class RVCCommand  extends Application{

    private static final String LOG_TAG = "com.example.RVCCommand";
    private final static boolean enable_debug = true;
    /**
     * Optional protocol handler installed by setReceive and shared by every instance because it is
     * static; while it is null, sendToProtocol passes every parsed report straight to the
     * listener.
     */
    private static  CanRVProtocol sCanRV = null;

    /**
     * Binder proxy to the CAN driver service, looked up in init; the receive thread and
     * sendFlexcanCommand call it without a null check, so init must have found the service before
     * frames flow.
     */
    private IFlexcanService flexcanService = null;

    /**
     * Outgoing frames appended by CMDQueCompare from any thread and drained by the send thread one
     * frame per tick; a concurrent deque lets callers, the parser thread and the send thread use
     * it without locks.
     */
    private Deque<RVCCommandFormat> cmddeque = new ConcurrentLinkedDeque<>();
    /**
     * Raw frames handed from the receive thread to the parser thread, oldest first.
     */
    private Deque<RVCCommandFormat> datadeque = new ConcurrentLinkedDeque<>();

    /**
     * Receives every parsed status report from sendToProtocol; it must be set before init starts
     * the parser thread.
     */
    private RVCCommandListener rvccommandListener;

    // ==================================================================================
    // 協定/通訊傳輸格式
    // ==================================================================================
    private boolean was_implement_address_claiming_procedure = false;   // 是否已执行响应地址申请
    private int address_claiming_procedure_count = 0;                   // 地址申请倒數

    /**
     * Source address placed in the low byte of every outgoing frame id. It starts at 0x44, and the
     * parser thread moves it when another node claims the same address, so frames built after a
     * conflict carry the new value.
     */
    public int dc_source_address = 0x44;                                        // 裝置地址
    
    private static final int ManufacturerID = 804;
    private static final int DEVICE_ADDRESS_BCM = 0x40;
    /**
     * Reset DGN whose low byte is filled with BCM_address when a reset command is built; the ACK
     * handler matches it with that low byte masked off.
     */
    private static final int DGN_GENERAL_RESET = 0x17f00;                       // Directed Command

    /**
     * Both transport DGNs end in 0xFF, so the announcement and data frames go to every node; the
     * parser and the floor-plan sender use them to move payloads longer than eight bytes in 7-byte
     * pieces.
     */
    private static final int DGN_INITIAL_PACKET = 0x0ECFF;                      // 60671
    private static final int DGN_DATA_PACKET = 0x0EBFF;                         // 60415

    /**
     * Device type codes carried in RVCDataFormat.deviceType in both directions: sendCommand
     * switches on them to pick a command DGN, and the parser sets them, some as bare literals such
     * as 5 or 17, on the status it forwards.
     */
    public static final int DEVICE_TYPE_NO_DEFINE = 0x00;                      
    public static final int DEVICE_TYPE_DC = 0x01;
    public static final int DEVICE_TYPE_BCM = 0x02;
    public static final int DEVICE_TYPE_LIGHT = 0x03;
    public static final int DEVICE_TYPE_SLIDE = 0x04;
    public static final int DEVICE_TYPE_TANK = 0x05;
    public static final int DEVICE_TYPE_VOLTAGE = 0x06;
    public static final int DEVICE_TYPE_AWNING = 0x07;
    public static final int DEVICE_TYPE_HITCH = 0x08;
    public static final int DEVICE_TYPE_WATER_PUMP = 0x09;
    public static final int DEVICE_TYPE_WATER_HEATER = 0x0A;
    public static final int DEVICE_TYPE_TRIGGER = 0x0b;
    public static final int DEVICE_TYPE_DIGITAL_INPUT = 0x0c;
    public static final int DEVICE_TYPE_DATE_TIME = 0x0d;
    public static final int DEVICE_TYPE_GENERATOR = 0x0e;
    public static final int DEVICE_TYPE_MESSAGE = 0x0f;
    public static final int DEVICE_TYPE_BCM_VERSION = 16;
    public static final int DEVICE_TYPE_THERMOSTAT = 17;
    public static final int DEVICE_TYPE_THERMOSTAT_AMBIENT = 18;
    public static final int DEVICE_TYPE_ROOF_FAN = 19;
    public static final int DEVICE_TYPE_GENERATOR_HOURMETER = 20;
    public static final int DEVICE_TYPE_GENERATOR_ACTIVE_TYPE = 21;
    public static final int DEVICE_TYPE_DOWNLOAD = 22;
    public static final int DEVICE_TYPE_RESET = 23; 
    public static final int DEVICE_TYPE_ACK = 24; 
    public static final int DEVICE_TYPE_DIMMER = 25;
    public static final int DEVICE_TYPE_GET_STATUS = 26;
    public static final int DEVICE_TYPE_GET_BCM_STATUS = 27;
    public static final int DEVICE_TYPE_DM_RV = 28;
    public static final int DEVICE_TYPE_BCM_FUNCTION = 29;
    public static final int DEVICE_TYPE_BCM_GENERATOR = 30;
    public static final int DEVICE_TYPE_BCM_NOTIFICATIONS = 31;
    public static final int DEVICE_TYPE_BCM_TANK_CONFIGURATION = 32;
    public static final int DEVICE_TYPE_BCM_TRIGGER_CONFIGURATION = 33;
    public static final int DEVICE_TYPE_DOWNLOAD_DATA = 34;
    public static final int DEVICE_TYPE_ATS_AC = 35;
    public static final int DEVICE_TYPE_INVERTER_AC = 36;
    public static final int DEVICE_TYPE_CHARGER_AC = 37;
    public static final int DEVICE_TYPE_CHARGER_BATTERY = 38;
    public static final int DEVICE_TYPE_DIMMER_GROUP = 39;
    public static final int DEVICE_TYPE_SWITCH_PLATE_FLOORPLAN = 40;
    public static final int DEVICE_TYPE_TANK_HEATER = 41;
    public static final int DEVICE_TYPE_BCM_AWNING_CONFIGURATION = 48;
    public static final int DEVICE_TYPE_BCM_TRIGGER_RESET_CONFIGURATION = 128;
    
    /**
     * Full acknowledgement DGN, equal to DGN_HIGH_ACK shifted up one byte; the parser recognises
     * acknowledgements by the high bits alone and then sets dgn to this value for the report.
     */
    public final static int DGN_ACK = 0xE800;                                   // 59392
    private static final int DGN_PRODUCT_ID = 0xFEEB;                           // 65259
    /**
     * This and the next two values are the top 9 bits of a 17-bit DGN, the parser's pf field; the
     * low byte of such a DGN holds a destination address, so requests and claims are matched on
     * these bits and the destination is checked separately.
     */
    private static final int DGN_HIGH_ACK = 0xE8;                               // 232
    private static final int DGN_HIGH_ADDRESS_REQUEST = 0xEA;                   // 234
    private static final int DGN_HIGH_ADDRESS_CLAIMED = 0xEE;                   // 238
    /**
     * Status DGNs like this one are compared with the full 17-bit dgn decoded from incoming frame
     * ids.
     */
    public final static int DGN_TANK_STATUS = 0x1FFB7;                          // 130999

    public final static int DGN_DIGITAL_INPUT_STATUS = 0x1FFB8;                 // 131000
    
    public final static int DGN_DATE_TIME_STATUS = 0x1FFFF;                     // 131071
    private static final int DGN_SET_DATE_TIME_COMMAND = 0x1FFFE;               // 131070

    /**
     * Most command and status DGNs come in pairs where the status is the command plus one; the
     * parser relies on this by comparing a stored one-shot command's DGN with dgn - 1.
     */
    private static final int DGN_DC_LOAD_COMMAND = 0x1FFBC;                     // 131004
    public final static int DGN_DC_LOAD_STATUS = 0x1FFBD;                       // 131005
    public final static int DGN_DC_DIMMER_COMMAND_2 = 0x1FEDB;                  // 130779
    public final static int DGN_DC_DIMMER_COMMAND = 0x1FFB9;                    // 131001
    public final static int DGN_DC_DIMMER_STATUS_1 = 0x1FFBB;                   // 131003
    public final static int DGN_DC_DIMMER_STATUS_3 = 0x1FEDA;                   // 130778
    public final static int DGN_ROOF_FAN_STATUS = 0x1FEA7;                      // 130727
    private static final int DGN_ROOF_FAN_COMMAND = 0x1FEA6;                    // 130726
    private static final int DGN_SLIDE_COMMAND = 0x1FFE7;                       // 131047
    public final static int DGN_SLIDE_STATUS = 0x1FFE8;                         // 131048
    public final static int DGN_AWNING_STATUS = 0x1FEF3;                        // 130803
    private static final int DGN_AWNING_COMMAND = 0x1FEF2;                      // 130802
    public final static int DGN_MESSAGE_STATUS = 0x1FEA0;                       // 130720
    public final static int DGN_MESSAGE_COMMAND = 0x1FEA1;                      // 130721
    public final static int DGN_THERMOSTAT_AMBIENT_STATUS = 0x1FF9C;            // 130972
    public final static int DGN_BCM_FUNCTION_STATUS = 0x1FE98;                  // 130712
    public final static int DGN_BCM_GENERATOR_STATUS = 0x1FE97;                 // 130711
    public final static int DGN_BCM_GENERATOR_COMMAND = 0x1FE96;                // 130710
    public final static int DGN_BCM_NOTIFICATIONS_STATUS = 0x1FE95;             // 130709
    public final static int DGN_BCM_NOTIFICATIONS_ACKNOWLEDGEMENT = 0x1FE94;    // 130708
    public final static int DGN_BCM_TANK_CONFIGURATION_STATUS = 0x1FE93;        // 130707
    public final static int DGN_BCM_TANK_CONFIGURATION_COMMAND = 0x1FE92;       // 130706
    public final static int DGN_BCM_TRIGGER_CONFIGURATION_STATUS = 0x1FE91;     // 130705
    public final static int DGN_BCM_TRIGGER_CONFIGURATION_COMMAND = 0x1FE90;    // 130704
    public final static int DGN_BCM_FW_DOWNLOAD_COMMAND = 0x1FE8E;              // 130702
    public final static int DGN_BCM_FW_DOWNLOAD_STATUS = 0x1FE8F;               // 130703
    public final static int DGN_BCM_FW_DOWNLOAD_DATA = 0x1FE8D;                 // 130701
    public final static int DGN_DOWNLOAD = 0x17d00;                             // 97536
    

    /**
     * Fan selector values used in thermostat data[4]: sendCommand maps them to a fan speed byte
     * and the parser maps the speed back into the same five codes.
     */
    public final static int DEVICE_DATA_THERMOSTAT_FAN_OFF = 0x00;
    public final static int DEVICE_DATA_THERMOSTAT_FAN_LOW = 0x01;
    public final static int DEVICE_DATA_THERMOSTAT_FAN_MIDDLE= 0x02;
    public final static int DEVICE_DATA_THERMOSTAT_FAN_HIGH = 0x03;
    public final static int DEVICE_DATA_THERMOSTAT_FAN_AUTO = 0x04;

    /**
     * Operation codes in RVCDataFormat.operate. The parser reuses the same numbers when it reports
     * state: 2 for stopped or off, 3 for moving in, 4 for moving out, and 7 to 9 for the water
     * heater modes.
     */
    public final static int OPERATE_ON = 0x01;
    public final static int OPERATE_OFF = 0x02;
    public final static int OPERATE_PLAY = 0x05;
    public final static int OPERATE_STOP = 0x06;
    public final static int OPERATE_WATERHEATER_GAS_ON = 0x07;    
    public final static int OPERATE_WATERHEATER_ELECTRIC_ON = 0x08;   
    public final static int OPERATE_WATERHEATER_BOTH_ON = 0x09;   
    public final static int OPERATE_GENERATOR_PRIME_ON = 10;
    public final static int OPERATE_THERMOSTAT_COOL_ON = 11;
    public final static int OPERATE_THERMOSTAT_HEAT_ON = 12;
    public final static int OPERATE_THERMOSTAT_AUTO_ON = 13;
    public final static int OPERATE_THERMOSTAT_FAN = 14; 
    public final static int OPERATE_THERMOSTAT_AUX_HEAT = 15; 
    public final static int OPERATE_IN = 3; 
    public final static int OPERATE_OUT = 4; 
    public final static int OPERATE_IN_AUTO = 16;  
    public final static int OPERATE_OUT_AUTO = 17; 
    public final static int OPERATE_PLAY_AUTO = 18; 
    public final static int OPERATE_THERMOSTAT_AUX_HEAT_2 = 19; 
    public final static int OPERATE_THERMOSTAT_AUTO_ON_2 = 20; 

    /**
     * The DEVICE_IO values below are instance numbers placed in byte 0 of commands and read back
     * from byte 0 of status frames.
     */
    public final static int DEVICE_IO_WATER_PUMP = 0; 
    public final static int DEVICE_IO_WATER_HEATER = 1;

    public final static int DEVICE_IO_THERMOSTAT_1 = 0x01;
    public final static int DEVICE_IO_THERMOSTAT_2 = 0x02;   
    public final static int DEVICE_IO_THERMOSTAT_3 = 0x03;
    public final static int DEVICE_IO_THERMOSTAT_4 = 0x04;  
    public final static int DEVICE_IO_MESSAGE = 0x04;   

    /**
     * Tank instances; each _SECOND or _THIRD variant sits 16 or 32 above the first tank of the
     * same kind.
     */
    public final static int DEVICE_IO_TANK_FRESH = 0;
    public final static int DEVICE_IO_TANK_FRESH_SECOND = 16;
    public final static int DEVICE_IO_TANK_BLACK = 1;
    public final static int DEVICE_IO_TANK_BLACK_SECOND = 17;
    public final static int DEVICE_IO_TANK_GRAY = 2;
    public final static int DEVICE_IO_TANK_GRAY_SECOND = 18;
    public final static int DEVICE_IO_TANK_GRAY_THIRD = 34;
    public final static int DEVICE_IO_TANK_HEATER_1 = 34;
    public final static int DEVICE_IO_TANK_HEATER_2 =  35;
    public final static int DEVICE_IO_TANK_FUEL_STATION = 20;
    public final static int DEVICE_IO_TANK_GENERATOR_FUEL = 21;
        
    public final static int DEVICE_IO_CHARGER_AC = 1;
    public final static int DEVICE_IO_CHARGER_BATTERY = 1;

    public final static int DEVICE_IO_INVERTER_AC = 0x41;

    public final static int DEVICE_IO_VOLTAGE_HOUSE = 1;
    public final static int DEVICE_IO_VOLTAGE_CHASSIS = 2;

    /**
     * Light instances 1 to 8 and 17 are what the DC load status handler classifies as lights,
     * while 9 to 16 are classified as triggers.
     */
    public final static int DEVICE_IO_LIGHT_1 = 1;
    public final static int DEVICE_IO_LIGHT_2 = 2;
    public final static int DEVICE_IO_LIGHT_3 = 3;
    public final static int DEVICE_IO_LIGHT_4 = 4;
    public final static int DEVICE_IO_LIGHT_INTERIOR = 5;    
    public final static int DEVICE_IO_LIGHT_EXTERIOR = 6;
    public final static int DEVICE_IO_LIGHT_SECURITY = 7;
    public final static int DEVICE_IO_LIGHT_AWNING = 8;
    public final static int DEVICE_IO_LIGHT_WARNING = 17;

    public final static int DEVICE_IO_TRAVEL_LOCK_STATUS = 22;
    public final static int DEVICE_IO_TRAVEL_LOCK = 23;

    public final static int DEVICE_IO_TRIGGER_1 = 9;
    public final static int DEVICE_IO_TRIGGER_2 = 10;
    public final static int DEVICE_IO_TRIGGER_3 = 11; 
    public final static int DEVICE_IO_TRIGGER_4 = 12;
    public final static int DEVICE_IO_TRIGGER_5 = 13; 
    public final static int DEVICE_IO_TRIGGER_6 = 14;
    public final static int DEVICE_IO_TRIGGER_7 = 15; 
    public final static int DEVICE_IO_TRIGGER_8 = 16;

    public final static int DEVICE_IO_SLIDE_1 = 1;
    public final static int DEVICE_IO_SLIDE_2 = 2;
    public final static int DEVICE_IO_SLIDE_3 = 3;
    public final static int DEVICE_IO_SLIDE_4 = 4;
    public final static int DEVICE_IO_SLIDE_5 = 8;
    public final static int DEVICE_IO_SLIDE_HYDRAULIC = 9;
    public final static int DEVICE_IO_SLIDE_REAR_JACK = 10;

    public final static int DEVICE_IO_AWNING_1 = 1;
    public final static int DEVICE_IO_AWNING_2 = 2;

    public final static int DEVICE_IO_DIGITAL_INPUT_ALARM = 1;
    public final static int DEVICE_IO_DIGITAL_INPUT_TRAVEL_LOCK = 2;
        
    public final static int HITCH_HYDRAULIC = 7;
    public final static int HITCH_ELECTRIC = 74;

    /**
     * Download sub-command codes sent in byte 0 of the firmware download command and echoed in
     * byte 0 of the download status that the parser decodes.
     */
    public final static int DEVICE_IO_DOWNLOAD_SWITCHPLATE_PASSCODE = 1;
    public final static int DEVICE_IO_DOWNLOAD_CLEAR_DOWNLOAD_PARTITION = 16;
    public final static int DEVICE_IO_DOWNLOAD_PARTITION_STATUS = 32;
    public final static int DEVICE_IO_DOWNLOAD_SET_PAGE_NUMBER = 33;
    public final static int DEVICE_IO_DOWNLOAD_SET_INDEX_NUMBER = 34;
    public final static int DEVICE_IO_DOWNLOAD_CHECKSUM = 35;
    public final static int DEVICE_IO_DOWNLOAD_FIRMWARE_FLASH = 48;
    public final static int DEVICE_IO_DOWNLOAD_SYSTEM_RESET = 64;
    /**
     * Placed in byte 0 of a message command to ask the BCM for one of the status pages below; the
     * page number goes in byte 1.
     */
    public final static int DEVICE_IO_GET_BCM_STATUS = 16;

    public final static int DEVICE_IO_BCM_STATUS_1 = 1;
    public final static int DEVICE_IO_BCM_STATUS_2 = 2;
    public final static int DEVICE_IO_BCM_STATUS_3 = 3;

    /**
     * Message status sub-codes, read from byte 0 of DGN_MESSAGE_STATUS to choose how many payload
     * bytes are forwarded.
     */
    public final static int DEVICE_IO_GENERATOR_FAULT_FIRST_CODE = 5;
    public final static int DEVICE_IO_GENERATOR_FAULT_SECOND_CODE = 6;
    public final static int DEVICE_IO_GENERATOR_HOURMETER_TIME = 7;
    public final static int DEVICE_IO_SET_GENERATOR_HOURMETER_TIME = 8;
    public final static int DEVICE_IO_GENERATOR_ACTIVE_TYPE = 9; 
    public final static int DEVICE_IO_SET_GENERATOR_ACTIVE_TYPE = 10; 
    public final static int DEVICE_IO_ALARM_TO_OCP = 13;

    // Tank levels
    private static final int DEVICE_TANK_LEVEL_EMPTY = 0x00;
    private static final int DEVICE_TANK_LEVEL_1_3 = 0x01;
    private static final int DEVICE_TANK_LEVEL_2_3 = 0x02;
    private static final int DEVICE_TANK_LEVEL_FULL = 0x03;

    /**
     * Water pump and water heater commands follow the command-plus-one status pairing.
     */
    private static final int DGN_WATER_PUMP_COMMAND = 0x1FFB2;                  // 130994
    public final static int DGN_WATER_PUMP_STATUS = 0x1FFB3;                    // 130995

    
    private static final int DGN_WATERHEATER_COMMAND = 0x1FFF6;                 // 131062
    public final static int DGN_WATERHEATER_STATUS = 0x1FFF7;                   // 131063

    // Thermostat Command 1 (130809)
    private static final int DGN_THERMOSTAT_COMMAND_1 = 0x1FEF9;

    // Thermostat Status 1 (131042)
    public final static int DGN_THERMOSTAT_STATUS_1 = 0x1FFE2;
    
    /* DM_RV PGN 130762 */
    public final static int DGN_DM_RV = 0x1FECA;

    /**
     * Address of the BCM, learned from a generic configuration status sent from 0x80 to 0x82; it
     * stays 0 until such a frame arrives and is added to DGN_GENERAL_RESET when a reset command is
     * built.
     */
    private int BCM_address = 0; 

    //==================================================================================
    // Generator
    //==================================================================================
    private static final int DGN_GENERATOR_COMMAND = 0x1FFDA;                   // 131034
    public final static int DGN_GENERATOR_STATUS_1 = 0x1FFDC;                   // 131036

    public final static int DGN_GENERIC_CONFIGURATION_STATUS = 0x1FED8;         // 130776

    public final static int DGN_CHARGER_STATUS = 0x1FFC7;                       // 131015
    public final static int DGN_INVERTER_AC_STATUS_1 = 0x1FFD7;                 // 131031
    public final static int DGN_CHARGER_AC_STATUS_1 = 0x1FFCA;                  // 131018
    public final static int DGN_ATS_AC_STATUS_1 = 0x1FFAD;                      // 130989
    public final static int DGN_DC_SOURCE_STATUS_1 = 0x1FFFD;                   // 131069

    public final static int DGN_BCM_AWNING_CONFIGURATION_COMMAND  = 0x1FE8B;    // 130699
    public final static int DGN_BCM_AWNING_CONFIGURATION_STATUS = 0x1FE8C;      // 130700
   
    /**
     * Unlike the other pairs, the leveling status DGN is one below its command DGN, which is why
     * the hitch status handler compares with DGN_LEVELING_CONTROL_COMMAND directly rather than
     * with dgn - 1.
     */
    private static final int DGN_LEVELING_CONTROL_COMMAND = 0x1FFEE;            // 131054
    public final static int DGN_LEVELING_CONTROL_STATUS = 0x1FFED;              // 131053

    /**
     * True while a self-repeating motor command (cmdmotor) is active; sendCommand sets it on an
     * auto start and clears it on a matching stop, and the send thread reacts to each change.
     */
    private boolean motor_is_on = false;
    /**
     * True after a one-shot start was queued; while set, auto starts are ignored. Any stop that is
     * queued directly, or a status frame reporting that command's instance stopped, clears it.
     */
    private boolean remote_motor_is_on = false;
    /**
     * Ticks since cmdmotor was last sent; sendCommand resets it to 0 on each new auto start.
     */
    private int motor_send_cmd_count = 0;
    /**
     * Countdown for stop-frame resends after a motor stop: 99 starts it, -1 means idle, and any
     * status frame reporting a stopped load, slide, awning or hitch sets it back to -1.
     */
    private int resend_stop_motor_count = -1;

    /**
     * Milliseconds the send thread waits before its first address request.
     */
    private int init_delay_time = 1000;

    /**
     * When true, switching a thermostat to cool also queues a roof fan command built from the
     * cached roof fan status.
     */
    public boolean was_dome_closed_when_ac_on = true;

    /**
     * Number of roof fan instances kept in ROOF_VAN_STATUS; instances 0 to 12 are cached, and
     * higher ones are neither stored nor used for the dome command.
     */
    private int max_hvac_size =  13;
    /**
     * One 8-byte row per roof fan instance, laid out like the roof fan status frame: byte 0 is the
     * instance and bytes 1 to 7 the last status bytes received. init fills defaults and the parser
     * overwrites rows as status arrives.
     */
    private int[][] ROOF_VAN_STATUS = new int[max_hvac_size][8];

    /**
     * Read once by init when it builds byte 4 of address_claim_data, so they must be set before
     * init to take effect.
     */
    public int node_instance = 0;
    public int function_instance = 0;

    /**
     * Eight-byte claim payload sent with every address claim and compared byte by byte with a
     * rival claim for the same address; init fills it from the Bluetooth name.
     */
    public int[] address_claim_data = {0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * One CAN frame: the 29-bit extended id built as (priority << 26) + (dgn << 8) + source
     * address, a length of 8 by default, and eight bytes held as ints that sendFlexcanCommand
     * masks to 0-255 when it sends them.
     */
    public class RVCCommandFormat {
        public int id = 0;
        public int dlc = 8;
        public int[] data = {0, 0, 0, 0, 0, 0, 0, 0};
    }

    /**
     * cmdmotor is repeated by the send thread while motor_is_on holds, cmdstopmotor is the stop
     * frame it queues and resends after motor_is_on drops, and cmdremotemotor is the last one-shot
     * start, kept so status frames can match its DGN and instance.
     */
    private RVCCommandFormat cmdmotor,cmdremotemotor,cmdstopmotor;

    /**
     * 22-character product identification; being longer than eight bytes, it is sent as one
     * announcement frame plus four 7-byte data packets.
     */
    private static char[] production_id_Array = { 'A', 'S', 'A', '*', 'N', 'C', 'S', 'P', 'D', 'C', '*', 'R', 'V', 'S', '*', '2', '0', '1', '7', '0', '7', '*' };

    /**
     * Only this thread sends frames. Each pass of its loop does one of three things: the one-time
     * address request, a full floor-plan transfer when one is pending, or a normal tick that
     * handles stop resends, the DM_RV poll, the motor repeat and one queued frame.
     */
    public class RVCCommendSendThread implements Runnable{
        @Override
        public void run(){
            RVCCommandFormat cmd;

            boolean motor_was_on = false;
            // All periods below are counted in ticks of this sleep, so changing it rescales them;
            // DM_RV_duration is 5000 / 50 = 100 ticks, about five seconds plus the time spent
            // sending.
            int sleep_time = 50;
            boolean is_init = true;

            //==================================================
            int dm_rv_count = 0;
            final int DM_RV_duration = 5000 / sleep_time;
            //==================================================

            //==================================================
            // 0.3秒 motor_send_cmd_duration reset change
            //==================================================
            final int motor_send_cmd_duration = 300 / sleep_time;

            //==================================================
            // 開機時 initial address 
            //==================================================
            while(true){
                // The first pass only sends an address request, after init_delay_time, so the node
                // asks for its own address before any queued frame goes out.
                if(is_init){
                    cmd = new RVCCommandFormat();
                    // Priority 6, request high bits 0xEA, destination dc_source_address and source
                    // 0xFE; with address 0x44 this gives 0x18EA44FE. Data bytes 00 EE 00 name the
                    // address-claim DGN 0x0EE00, low byte first.
                    cmd.id = (6 << 26) + ( DGN_HIGH_ADDRESS_REQUEST << 16) + (dc_source_address << 8) + 0xfe;
                    cmd.data[0] = 0;
                    cmd.data[1] = DGN_HIGH_ADDRESS_CLAIMED;
                    cmd.data[2] = 0;
                    // An interrupted sleep is only logged; the request is sent anyway.
                    try { Thread.sleep(init_delay_time); } catch (InterruptedException e) { e.printStackTrace(); }
                    sendFlexcanCommand(cmd);
                    is_init = false;
                }else if (switch_plate_floorplan_data_length > 0) {
                    // A floor plan is pending once sendSwitchPlateFloorPlan has set a positive
                    // length; the whole transfer runs inside this pass, so queued frames wait
                    // until it finishes.
                    try { Thread.sleep(sleep_time); } catch (InterruptedException e) { e.printStackTrace(); }
                    RVCCommandFormat cmdinit = new RVCCommandFormat();
                    int priority=0, dgn=0;
                    priority = 7;
                    dgn = DGN_INITIAL_PACKET;
                    // The announcement frame goes at priority 7 to the broadcast transport DGN.
                    cmdinit.id = (priority << 26) + (dgn << 8) + dc_source_address;
                    // Ceiling of length / 7: for 37 bytes, 30 data bytes plus the 7-byte header,
                    // 37 / 7 = 5 remainder 2, so 6 packets are sent.
                    int packet_count = switch_plate_floorplan_data_length / 7;
                    if ((switch_plate_floorplan_data_length % 7) > 0) packet_count++;
                    // The carried DGN is the download DGN with the switch plate address as its low
                    // byte: address 0x80 gives 0x17D80, sent low byte first in bytes 5 to 7 as 80
                    // 7D 01. Byte 0 is the control code 0x20, bytes 1-2 the total length, byte 3
                    // the packet count and byte 4 stays 0.
                    int dgn_tramsmitted = 0x17d00 | switch_plate_address;                    
                    cmdinit.data[0] =  0x20;
                    cmdinit.data[1] = switch_plate_floorplan_data_length & 0xff;
                    cmdinit.data[2] = (switch_plate_floorplan_data_length >> 8) & 0xff;
                    cmdinit.data[3] = packet_count;
                    cmdinit.data[5] = dgn_tramsmitted & 0xff;
                    cmdinit.data[6] = (dgn_tramsmitted >> 8) & 0xff;
                    cmdinit.data[7] = (dgn_tramsmitted >> 16) & 0xff;
                    // Sent straight to the driver, not through cmddeque, with a 50 ms pause before
                    // each frame to pace the transfer.
                    sendFlexcanCommand(cmdinit);

                    priority = 6;
                    for (int i=0; i<packet_count; i++) {
                        try { Thread.sleep(sleep_time); } catch (InterruptedException e) { e.printStackTrace(); }
                        RVCCommandFormat cmddata = new RVCCommandFormat();
                        dgn = DGN_DATA_PACKET;
                        cmddata.id = 0;
                        cmddata.id = (priority << 26) + (dgn << 8) + dc_source_address;
                        // Packets are numbered from 1; packet i carries buffer bytes i*7 to i*7+6.
                        cmddata.data[0] = i + 1; 
                        // The final packet is padded with zeros: with 37 bytes, packet 6 carries
                        // bytes 35 and 36 followed by five zeros.
                        for (int j=0; j<7; j++){
                            if ((i*7 + j) < switch_plate_floorplan_data_length)
                                cmddata.data[j+1] = switch_plate_floorplan_data[i*7 + j];
                            else
                                cmddata.data[j+1] = 0;
                        }
                        sendFlexcanCommand(cmddata);
                    }
                    // After the last packet, a floor-plan report with data[0] = 1 goes to the
                    // protocol and listener through sendToProtocol with DGN_DOWNLOAD.
                    RVCDataFormat rvcdata = new RVCDataFormat();
                    rvcdata.deviceType = DEVICE_TYPE_SWITCH_PLATE_FLOORPLAN;
                    rvcdata.deviceAddress = (byte)switch_plate_address;
                    rvcdata.deviceIOAddress = 0;
                    rvcdata.data = new byte[1];
                    rvcdata.data[0] = (byte)1;  // 寫入 switch plate floor plan 傳輸結束
                    // Clearing the length before reporting lets sendSwitchPlateFloorPlan accept
                    // the next plan; the transfer is sent once and no acknowledgement is awaited
                    // here.
                    switch_plate_floorplan_data_length = 0;
                    sendToProtocol(rvcdata, DGN_DOWNLOAD);
                }else{
                    try {
                        Thread.sleep(sleep_time);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Stop resend countdown. Java's % keeps the sign, so the idle value -1 gives
                    // -1 and nothing happens. After a stop sets 99, the counter falls by one per
                    // tick and re-queues cmdstopmotor at 90, 80, ... 10 and 0, ten resends about
                    // 500 ms apart, then rests at -1; a status frame that sets -1 ends it early.
                    if((resend_stop_motor_count % 10) == 0){
                        CMDQueCompare(cmdstopmotor);
                        resend_stop_motor_count--;
                    }else if(resend_stop_motor_count > 0){
                        resend_stop_motor_count--;
                    }

                    //==================================================
                    // Request DM RV
                    //==================================================
                    if(dm_rv_count >= DM_RV_duration){
                        // Every DM_RV_duration ticks a DM_RV frame is queued; its payload matches
                        // the reply the parser queues when another node requests DM_RV. The
                        // counter only advances on normal ticks, so a floor-plan transfer delays
                        // it.
                        RVCCommandFormat cmd_dm_rv = new RVCCommandFormat();
                        int priority = 6;
                        int dgn = DGN_DM_RV;
                        cmd_dm_rv.id = (priority << 26) + (dgn << 8) + dc_source_address;
                        cmd_dm_rv.data[0] = 5;
                        cmd_dm_rv.data[1] = 0x44;
                        cmd_dm_rv.data[2] = 0xff;
                        cmd_dm_rv.data[3] = 0xff;
                        cmd_dm_rv.data[4] = 0xff;
                        cmd_dm_rv.data[5] = 0xff;
                        cmd_dm_rv.data[6] = 0xff;
                        cmd_dm_rv.data[7] = 0xf;
                        CMDQueCompare(cmd_dm_rv);
                        dm_rv_count = 0;
                    }else{
                        dm_rv_count++;
                    }
                    
                    // motor_was_on is this thread's copy of motor_is_on; a difference means
                    // sendCommand started or stopped a motor since the last tick.
                    if(motor_was_on != motor_is_on){
                        // On/Off duration change
                        if(motor_is_on){
                            // A new auto start is sent immediately and directly, not queued, and
                            // counts as the first tick of the repeat period.
                            sendFlexcanCommand(cmdmotor);
                            motor_send_cmd_count++;
                        }else{
                            // The stop is queued once now and then resent by the countdown above.
                            resend_stop_motor_count = 99;
                            CMDQueCompare(cmdstopmotor);
                            motor_send_cmd_count = 0;
                        }
                        motor_was_on = motor_is_on;
                    }else{
                        // On duration
                        if(motor_was_on){
                            // Timing: the start goes out at tick 0 with the count at 1, ticks 1 to
                            // 5 raise it to 6, and at tick 6 the command is sent again, so a
                            // running motor command goes out every 300 ms for as long as
                            // motor_is_on stays true.
                            if(motor_send_cmd_count >= motor_send_cmd_duration){
                                motor_send_cmd_count = 0;
                                // repeat the running motor command
                                if(motor_is_on){
                                    sendFlexcanCommand(cmdmotor);
                                    motor_send_cmd_count++;
                                    // A tick that repeats the motor command skips the queue, so
                                    // queued frames lose one tick every 300 ms while a motor runs.
                                    continue;
                                }
                            }else{
                                motor_send_cmd_count++;
                            }
                        }

                        // At most one queued frame leaves per tick, so a burst of N queued frames
                        // takes about N x 50 ms to reach the bus.
                        if(cmddeque.size() > 0){
                            cmd = cmddeque.pollFirst();
                            sendFlexcanCommand(cmd);
                        }
                    }
                }
            }
        }
    }

    /**
     * Loops forever fetching one frame per pass from the driver and appending it to datadeque for
     * the parser thread.
     */
    public class RVCCommendRecieveThread implements Runnable{
        @Override
        public void run(){
            while(true){
                try {
                    RVCCommandFormat cmd;
                    cmd = new RVCCommandFormat();
                    // The length, id and bytes are then read through separate getters, and in this
                    // class only this thread calls those getters.
                    flexcanService.Flexcan_dump(0, 0);
                    // The reported length is clamped to 0..8 so the copy below stays inside data:
                    // 12 becomes 8 and -1 becomes 0, and bytes past the length stay 0.
                    cmd.dlc = Math.max(0, Math.min(flexcanService.get_dlc(), cmd.data.length));
                    cmd.id = flexcanService.get_id();
                    for(int i=0; i<cmd.dlc; i++){ cmd.data[i] = flexcanService.get_data(i) & 0xff; }
                    datadeque.offerLast(cmd);
                } catch (RemoteException e) {
                    // A failed remote call drops that pass, and the loop tries again at once
                    // without a pause.
                    Log.e(LOG_TAG, "Remote exception while flexcan send!!!");
                }
            }
        }
    }


    /**
     * The running Application, fetched reflectively in init and used to register the screen
     * receiver and the lifecycle callbacks.
     */
    Application mApplication;
    /**
     * Prepares the claim payload and roof fan defaults, registers callbacks, binds the CAN service
     * and then starts the receive, send and parser threads. Each call starts three more endless
     * threads working on the same queues.
     */
    public void init() {
        int mac = 0;

        // The adapter field is static, so only the first init in a process reads the Bluetooth
        // name; when the field is already set, mac stays 0.
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            String iStr = (mBluetoothAdapter != null) ? mBluetoothAdapter.getName() : null;
            // Without an adapter, or when the name does not end in six hex digits, mac stays 0.
            // Example: a name ending in 1A2B3C gives mac 0x1A2B3C.
            if (iStr != null && iStr.length() >= 6) {
                try {
                    mac = Integer.parseInt(iStr.substring(iStr.length() - 6), 16);
                } catch (NumberFormatException e) {
                    mac = 0;
                }
            }
        }

        Log.i("MAC", "MAC Address is: " + Integer.toHexString(mac));
        // The claim payload starts with 21 bits of mac: for mac 0x1A2B3C, bytes 0 to 2 become
        // 0x3C, 0x2B and 0x1A.
        address_claim_data[0] = mac & 0xff;                      // 裝置的流水號碼
        address_claim_data[1] = (mac >> 8) & 0xff;               // 裝置的流水號碼
        // Shift binds tighter than &, so this is (mac >> 16) & 0x1F, keeping five bits of the
        // third byte.
        address_claim_data[2] =  mac >> 16 &0x1F;                // 裝置的流水號碼
        address_claim_data[2] |= 0;
        address_claim_data[3] = 36;
        // Byte 4 ANDs node_instance with ((function_instance & 0x1F) + 7) << 3; while
        // node_instance is at its default of 0 the byte is 0.
        address_claim_data[4] = node_instance & (((function_instance & 0x1f) + 7) << 3);
        address_claim_data[5] = 0;                              //function
        address_claim_data[6] = 0;                             // device class
        // Byte 7 is checked first when two claims collide, because the parser compares from byte 7
        // down.
        address_claim_data[7] = 0x80;                           //self configurable

        // Every roof fan instance starts with the same default status row, so a cool command
        // before any roof fan status has arrived still has bytes to send.
        for (int i=0 ; i < max_hvac_size; i++) {
            ROOF_VAN_STATUS[i][0] = i;
            ROOF_VAN_STATUS[i][1] = 0x15;
            ROOF_VAN_STATUS[i][2] = 0;
            ROOF_VAN_STATUS[i][3] = 0x40;
            ROOF_VAN_STATUS[i][4] = 0xff;
            ROOF_VAN_STATUS[i][5] = 0xff;
            ROOF_VAN_STATUS[i][6] = 0x51;
            ROOF_VAN_STATUS[i][7] = 0x25;
        }

        try {
            // ActivityThread.currentApplication is a hidden platform method reached through
            // reflection; registBroadcastReceiver right after needs mApplication, so this lookup
            // has to come first.
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            mApplication = (Application) activityThread.getMethod("currentApplication").invoke(null, (Object[])
                    null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        registBroadcastReceiver();

        try {
            // ServiceManager.getService is also hidden; the binder named flexcan is wrapped in the
            // IFlexcanService proxy. Exceptions are only printed, which leaves flexcanService
            // null.
            Class<?> clz = getClass().getClassLoader().loadClass("android.os.ServiceManager");
            Method sysService = clz.getMethod("getService", String.class);
            IBinder remoteService = (IBinder) sysService.invoke(null, "flexcan");
            flexcanService =  IFlexcanService.Stub.asInterface(remoteService);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        // The threads start only after the service lookup, because the receive thread calls the
        // service on its first pass.
        new Thread(new RVCCommendRecieveThread()).start();
        new Thread(new RVCCommendSendThread()).start();
        new Thread(new RVCCommendParserThread()).start();
    }

    /**
     * Logs activity lifecycle events for the whole app and tracks whether an activity is resumed;
     * registBroadcastReceiver registers it on mApplication.
     */
    public static class RVCActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        /**
         * Set on any resume and cleared on any pause, so with several activities it follows the
         * most recent of those events.
         */
        public boolean isResume = false;

        /** 第一个调用的生命周期方法 */
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            Log.i(activity.getClass().getSimpleName(), "onCreate(Bundle)");
        }

        /** 对应activity的onStart生命周期方法 */
        @Override
        public void onActivityStarted(Activity activity) {
        Log.i(activity.getClass().getSimpleName(), "onStart()");
        }

        /** 对应activity的onResume生命周期方法 */
        @Override
        public void onActivityResumed(Activity activity) {
            Log.i(activity.getClass().getSimpleName(), "onResume()");
            isResume = true;
        }

        /** 对应activity的onPause生命周期方法 */
        @Override
        public void onActivityPaused(Activity activity) {
            Log.i(activity.getClass().getSimpleName(), "onPause()");
            isResume = false;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            Log.i(activity.getClass().getSimpleName(), "onSaveInstanceState(Bundle)");
        }

        /** 对应activity的onStop生命周期方法 */
        @Override
        public void onActivityStopped(Activity activity) {
            Log.i(activity.getClass().getSimpleName(), "onStop()");
        }

        /** 对应activity的onDestroy生命周期方法 */
        @Override
        public void onActivityDestroyed(Activity activity) {
            Log.i(activity.getClass().getSimpleName(), "onDestroy()");
        }
    }

    private final RVCActivityLifecycleCallbacks mCallbacks = new RVCActivityLifecycleCallbacks();



    /**
     * Screen on/off receiver created by registBroadcastReceiver; it only logs the two actions.
     */
    private BroadcastReceiver mPowerKeyReceiver = null;


    /**
     * Registers the screen receiver on the application context and the lifecycle callbacks;
     * mApplication must already have been set by init.
     */
    private void registBroadcastReceiver(){
        IntentFilter theFilter = new IntentFilter();
        theFilter.addAction(Intent.ACTION_SCREEN_ON);
        theFilter.addAction(Intent.ACTION_SCREEN_OFF);

        mPowerKeyReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                String strAction = intent.getAction();
                if(strAction.equals(Intent.ACTION_SCREEN_ON)){
                    Log.i(LOG_TAG, "ACTION_SCREEN_ON");
                }else if(strAction.equals(Intent.ACTION_SCREEN_OFF)){
                    Log.i(LOG_TAG, "ACTION_SCREEN_OFF");
                }
            }
        };

        mApplication.getApplicationContext().registerReceiver(mPowerKeyReceiver, theFilter);
        mApplication.registerActivityLifecycleCallbacks(mCallbacks);
    }

    /**
     * Non-zero while a floor plan waits for the send thread. It is volatile and written last in
     * sendSwitchPlateFloorPlan, so the send thread that sees a positive length also sees the
     * address and buffer written before it.
     */
    private volatile int switch_plate_floorplan_data_length = 0;
    /**
     * Address and bytes of the pending floor plan: a 7-byte header followed by the caller's data.
     */
    private int switch_plate_address = 0; 
    private byte[] switch_plate_floorplan_data;

    // Queues a floor plan for the send thread; false while a previous one is still pending
    public boolean sendSwitchPlateFloorPlan(int BCM_id, int SP_id, int address, int length, byte[] data) {
        // The buffer starts with a five-character title, then the BCM id and switch plate id, then
        // the data, so a 30-byte plan becomes 37 bytes.
        char[] iTitile = {'A', 'S', 'A', 'S', 'P'};
        // Plans shorter than five bytes are refused.
        if (length < 5) return false;
        // Only one plan can be in flight; a second call before the send thread clears the length
        // returns false and changes nothing.
        if (switch_plate_floorplan_data_length > 0) return false;
        switch_plate_address = address;
        switch_plate_floorplan_data = new byte[length + 7];   
        switch_plate_floorplan_data[0] = (byte)iTitile[0];
        switch_plate_floorplan_data[1] = (byte)iTitile[1];
        switch_plate_floorplan_data[2] = (byte)iTitile[2];
        switch_plate_floorplan_data[3] = (byte)iTitile[3];
        switch_plate_floorplan_data[4] = (byte)iTitile[4];
        switch_plate_floorplan_data[5] = (byte)BCM_id;
        switch_plate_floorplan_data[6] = (byte)SP_id;
        // data must hold at least length bytes, otherwise this copy throws
        // ArrayIndexOutOfBoundsException.
        for (int i=0; i<length; i++)
            switch_plate_floorplan_data[i+7] = data[i];
        switch_plate_floorplan_data_length = length + 7;
        return true;
    }

    /**
     * Queues one download-DGN frame that enables or disables a switch plate passcode, with the
     * digits XORed by a fixed mask and mixed with random high nibbles. It returns true in every
     * case, and data needs at least four digits when enabling.
     */
    public boolean sendSwitchPlatePasscode(boolean passcode_enable, byte[] data) {
        // Binary 10010011 is 0x93; only its low nibble 0x3 affects the nibble fields, while
        // data[7] uses all eight bits.
        int maskValue = Integer.parseInt("10010011", 2);
        char[] iTitile = {'T', 'S', '9'};
        RVCCommandFormat cmd = new RVCCommandFormat();
        int priority = 0, dgn = DGN_DOWNLOAD;
        Random rand = new Random();
        int rand1 = rand.nextInt(16);
        priority = 6;
        // The DGN is ORed with 0xFF << 8, which fills its low byte: priority 6 and source 0x44
        // give 0x197DFF44, the download DGN sent to every node.
        cmd.id = (priority << 26) | (dgn << 8) | (0xff << 8) | dc_source_address;
        // Byte 0 equals DEVICE_IO_DOWNLOAD_SWITCHPLATE_PASSCODE and bytes 1 to 3 carry a
        // three-character title.
        cmd.data[0] = 1;
        cmd.data[1] = (byte)iTitile[0];
        cmd.data[2] = (byte)iTitile[1];
        cmd.data[3] = (byte)iTitile[2];
        if (passcode_enable) {
            // Low nibble 0x2 marks enable and 0x3 below marks disable, each with a random high
            // nibble. Each following digit nibble is the digit XOR 3: a first digit of 5 gives low
            // nibble 6.
            cmd.data[4] = (((maskValue ^ 1) & 0xF) | (rand1 << 4)) & 0xff;
            int rand2 = rand.nextInt(16);
            cmd.data[5] = (((data[0] ^ maskValue) & 0xF) | (rand2 << 4)) & 0xff;
            int rand3 = rand.nextInt(16);
            cmd.data[6] = (((data[1] ^ maskValue) & 0xF) | (rand3 << 4)) & 0xff;
            // Digits three and four share this byte, then all eight bits are XORed: digits 1 and 2
            // give 0x21 ^ 0x93 = 0xB2.
            cmd.data[7] = (((data[2] & 0xF) | ((data[3] & 0xF) << 4)) ^ maskValue) & 0xff;
        }else{            
            cmd.data[4] = (((maskValue ^ 0) & 0xF) | (rand1 << 4)) & 0xff;
            // When disabling, bytes 5 to 7 are plain random values.
            int rand2 = rand.nextInt(256);
            cmd.data[5] = rand2;
            rand2 = rand.nextInt(256);
            cmd.data[6] = rand2;
            int rand3 = rand.nextInt(256);
            cmd.data[7] = rand3;
        }
        
        CMDQueCompare(cmd);
        return true;
    }

    public void setRVCCommanderListener(RVCCommandListener rvccommandListener) { this.rvccommandListener = rvccommandListener; }
    /**
     * Installs the static protocol handler consulted by sendToProtocol.
     */
    public void setReceive(CanRVProtocol protocol) { sCanRV = protocol; }

    /**
     * Appends the frame to the tail of cmddeque in every case; the send thread then sends frames
     * in arrival order.
     */
    public void CMDQueCompare(RVCCommandFormat cmd){
        boolean is_OK = true;
        if(is_OK){
            cmddeque.offerLast(cmd);
        }
    }

    /**
     * Turns one RVCDataFormat request into a frame and usually queues it; motor-style devices may
     * instead go through the motor flags. Unused bytes keep the 0 they were created with, and an
     * unknown deviceType builds and queues nothing.
     */
    public void sendCommand(RVCDataFormat rvcdata) {
        RVCCommandFormat cmd = new RVCCommandFormat();
        int priority=0, dgn=0;

        switch (rvcdata.deviceType) {
            // 0x03 switch power
            case DEVICE_TYPE_LIGHT:
                priority = 6;
                dgn = DGN_DC_LOAD_COMMAND;
                // Id example: priority 6, DGN 0x1FFBC and source 0x44 give 0x18000000 + 0x1FFBC00
                // + 0x44 = 0x19FFBC44.
                cmd.id = (priority << 26) + (dgn << 8) + dc_source_address;
                cmd.data[0] = rvcdata.deviceIOAddress;
                // Byte 2 is fixed at 250 for this and the other DC load commands; byte 4 picks the
                // action, 1 for on and 3 for off, and any other operate leaves it 0.
                cmd.data[2] = 250;
                if(rvcdata.operate == OPERATE_ON){
                    cmd.data[4] = 1;
                }else if(rvcdata.operate == OPERATE_OFF) {
                    cmd.data[4] = 3;
                }
                cmd.data[5] = 0xff;
                CMDQueCompare(cmd);
                break;
            case DEVICE_TYPE_DIMMER_GROUP:
                priority = 6;
                dgn = DGN_DC_DIMMER_COMMAND_2;
                cmd.id = (priority << 26) + (dgn << 8) + dc_source_address;
                cmd.data[0] = 0xff;
                // The group number goes in byte 1 with its top bit set, so group 3 becomes 0x83,
                // while byte 0 is 0xFF.
                cmd.data[1] = (rvcdata.data[0] | 0x80) & 0xff;
                cmd.data[2] = 250;
                if(rvcdata.operate == OPERATE_ON) cmd.data[3] = 0x00;
                else if(rvcdata.operate == OPERATE_OFF) cmd.data[3] = 0x03;
                cmd.data[4] = 0xff;
                CMDQueCompare(cmd);
                break;
            // Slides, hitches, awnings and trigger playback share one pattern: an auto start
            // becomes the repeating motor command, a plain start is queued once, and a stop either
            // becomes the running motor's stop frame or is queued directly.
            case  DEVICE_TYPE_SLIDE:
                if(rvcdata.operate == OPERATE_OFF){
                    priority = 6;
                    dgn = DGN_SLIDE_COMMAND;
                    cmd.id = (priority << 26) + (dgn << 8) + dc_source_address;
                    cmd.data[0] = rvcdata.deviceIOAddress;
                    cmd.data[2] = 0;     // stop slide
                    // The stop matches the running motor when its id, which holds the DGN, and its
                    // instance equal cmdmotor's; it then only becomes cmdstopmotor and the send
                    // thread queues and resends it. motor_is_on is checked first, so cmdmotor is
                    // not read before an auto start has created it.
                    if(motor_is_on && cmd.id == cmdmotor.id && cmd.data[0] == cmdmotor.data[0]){
                        cmdstopmotor = cmd;
                        motor_is_on = false;
                    }else{
                        // Any other stop is queued once and also ends an active one-shot start,
                        // whichever instance it was for.
                        if(remote_motor_is_on){
                            remote_motor_is_on = false;
                        }
                        CMDQueCompare(cmd);
                    }
                }else{
                    // While a repeating motor runs, every start request for these devices is
                    // ignored until it is stopped.
                    if(!motor_is_on){
                        // An auto start is taken only while no one-shot start is active; byte 2
                        // becomes 1 for out and 2 for in.
                        if(rvcdata.operate == OPERATE_IN_AUTO || rvcdata.operate == OPERATE_OUT_AUTO){
                            if(!remote_motor_is_on){
                                // A fresh object is built each time and assigned before
                                // motor_is_on is set, so a later stop compares against this
                                // command.
                                cmdmotor = new RVCCommandFormat();
                                priority = 6;
                                dgn = DGN_SLIDE_COMMAND;
                                cmdmotor.id = (priority << 26) + (dgn << 8) + dc_source_address;
                                cmdmotor.data[0] = rvcdata.deviceIOAddress;
                                if(rvcdata.operate == OPERATE_OUT_AUTO){
                                    cmdmotor.data[2] = 1;   // slide out
                                }else if(rvcdata.operate == OPERATE_IN_AUTO){
                                    cmdmotor.data[2] = 2;   // slide in
                                }
                                motor_is_on = true;
                                motor_send_cmd_count = 0;
                            }
                        }else{
                            // A plain IN or OUT queues a single command and marks the one-shot as
                            // active; any other non-auto operate takes this path too and leaves
                            // byte 2 at 0.
                            cmdremotemotor = new RVCCommandFormat();
                            priority = 6;
                            dgn = DGN_SLIDE_COMMAND;
                            cmdremotemotor.id = (priority << 26) + (dgn << 8) + dc_source_address;
                            cmdremotemotor.data[0] = rvcdata.deviceIOAddress;
                            if(rvcdata.operate == OPERATE_OUT){
                                cmdremotemotor.data[2] = 1;     // slide out
                            }else if(rvcdata.operate == OPERATE_IN){
                                cmdremotemotor.data[2] = 2;     // slide in
                            }
                            CMDQueCompare(cmdremotemotor);
                            remote_motor_is_on = true;
                        }
                    }
                }
                break;
            // 0x08 hitch  tongue
            case DEVICE_TYPE_HITCH:
                // Hitch frames use the leveling control DGN and put the action in byte 1 instead
                // of byte 2: 4 for out, 1 for in, 0 to stop.
                if(rvcdata.operate == OPERATE_OFF){
                    priority = 6;
                    dgn = DGN_LEVELING_CONTROL_COMMAND;
                    cmd.id = (priority << 26) + (dgn << 8) + dc_source_address;
                    cmd.data[0] = rvcdata.deviceIOAddress;
                    if(rvcdata.operate == OPERATE_OFF){
                        cmd.data[1] = 0;
                    }
                    if(motor_is_on && cmd.id == cmdmotor.id && cmd.data[0] == cmdmotor.data[0]){
                        cmdstopmotor = cmd;
                        motor_is_on = false;
                    }else{
                        if(remote_motor_is_on){
                            remote_motor_is_on = false;
                        }
                        CMDQueCompare(cmd);
                    }
                }else{
                    if(!motor_is_on){
                        if(rvcdata.operate == OPERATE_IN_AUTO || rvcdata.operate == OPERATE_OUT_AUTO){
                            if(!remote_motor_is_on){
                                cmdmotor = new RVCCommandFormat();
                                priority = 6;
                                dgn = DGN_LEVELING_CONTROL_COMMAND;
                                cmdmotor.id = (priority << 26) + (dgn << 8) + dc_source_address;
                                cmdmotor.data[0] = rvcdata.deviceIOAddress;
                                if(rvcdata.operate == OPERATE_OUT_AUTO){
                                    cmdmotor.data[1] = 4;   // hitch Out
                                }else if(rvcdata.operate == OPERATE_IN_AUTO){
                                    cmdmotor.data[1] = 1;   //hitch In
                                }
                                motor_is_on = true;
                                motor_send_cmd_count = 0;
                            }
                        }else{
                            cmdremotemotor = new RVCCommandFormat();
                            priority = 6;
                            dgn = DGN_LEVELING_CONTROL_COMMAND;
                            cmdremotemotor.id = (priority << 26) + (dgn << 8) + dc_source_address;
                            cmdremotemotor.data[0] = rvcdata.deviceIOAddress;
                            if(rvcdata.operate == OPERATE_OUT){
                                cmdremotemotor.data[1] = 4;       // hitch Out
                            }else if(rvcdata.operate == OPERATE_IN){
                                cmdremotemotor.data[1] = 1;       // hitch In
                            }
                            CMDQueCompare(cmdremotemotor);
                            remote_motor_is_on = true;
                        }
                    }
                }
                break;
            // 0x07 awning
            case DEVICE_TYPE_AWNING:
                // Awning handling mirrors the slide branch, with its own command DGN and the
                // action in byte 2.
                Log.i("AWNING", "[RVCCommand]AWNING SEND COMMAND");
                if(rvcdata.operate == OPERATE_OFF){
                    priority = 6;
                    dgn = DGN_AWNING_COMMAND;
                    cmd.id = (priority << 26) + (dgn << 8) + dc_source_address;
                    cmd.data[0] = rvcdata.deviceIOAddress;
                    if(rvcdata.operate == OPERATE_OFF){
                        cmd.data[2] = 0;
                    }
                    if(motor_is_on && cmd.id == cmdmotor.id && cmd.data[0] == cmdmotor.data[0]){
                        cmdstopmotor = cmd;
                        motor_is_on = false;
                    }else{
                        if(remote_motor_is_on){
                            remote_motor_is_on = false;
                        }
                        CMDQueCompare(cmd);
                    }
                }else{
                    if(!motor_is_on){
                        if(rvcdata.operate == OPERATE_IN_AUTO || rvcdata.operate == OPERATE_OUT_AUTO){
                            if(!remote_motor_is_on){
                                cmdmotor = new RVCCommandFormat();
                                priority = 6;
                                dgn = DGN_AWNING_COMMAND;
                                cmdmotor.id = (priority << 26) + (dgn << 8) + dc_source_address;
                                cmdmotor.data[0] = rvcdata.deviceIOAddress;
                                if(rvcdata.operate == OPERATE_OUT_AUTO){
                                    cmdmotor.data[2] = 1;   // Out
                                }else if(rvcdata.operate == OPERATE_IN_AUTO){
                                    cmdmotor.data[2] = 2;   // In
                                }
                                motor_is_on = true;
                                motor_send_cmd_count = 0;
                            }
                        }else{
                            cmdremotemotor = new RVCCommandFormat();
                            priority = 6;
                            dgn = DGN_AWNING_COMMAND;
                            cmdremotemotor.id = (priority << 26) + (dgn << 8) + dc_source_address;
                            cmdremotemotor.data[0] = rvcdata.deviceIOAddress;
                            if(rvcdata.operate == OPERATE_OUT){
                                cmdremotemotor.data[2] = 1;       // Out
                            }else if(rvcdata.operate == OPERATE_IN){
                                cmdremotemotor.data[2] = 2;       // In
                            }
                            CMDQueCompare(cmdremotemotor);
                            remote_motor_is_on = true;
                        }
                    }
                }
                break;
            // 0x0b trigger
            case DEVICE_TYPE_TRIGGER:
                // Trigger playback uses the DC load DGN: PLAY, STOP and PLAY_AUTO follow the motor
                // pattern, while ON and OFF below are plain load commands.
                if(rvcdata.operate == OPERATE_PLAY || rvcdata.operate == OPERATE_STOP || rvcdata.operate == OPERATE_PLAY_AUTO){
                    if(rvcdata.operate == OPERATE_STOP){
                        priority = 6;
                        dgn = DGN_DC_LOAD_COMMAND;
                        cmd.id = (priority << 26) + (dgn << 8) + dc_source_address;
                        cmd.data[0] = rvcdata.deviceIOAddress;
                        cmd.data[2] = 250;
                        cmd.data[4] = 3;
                        cmd.data[5] = 0xff;
                        if(motor_is_on && cmd.id == cmdmotor.id && cmd.data[0] == cmdmotor.data[0]){
                            cmdstopmotor = cmd;
                            motor_is_on = false;
                        }else{
                            if(remote_motor_is_on){
                                remote_motor_is_on = false;
                            }
                            CMDQueCompare(cmd);
                        }
                    }else{
                        if(!motor_is_on){
                            if(rvcdata.operate == OPERATE_PLAY_AUTO){
                                if(!remote_motor_is_on){
                                    cmdmotor = new RVCCommandFormat();
                                    priority = 6;
                                    dgn = DGN_DC_LOAD_COMMAND;
                                    cmdmotor.id = (priority << 26) + (dgn << 8) + dc_source_address;
                                    cmdmotor.data[0] = rvcdata.deviceIOAddress;
                                    cmdmotor.data[2] = 250;
                                    cmdmotor.data[4] = 1;
                                    // A playback start leaves byte 5 at 0, whereas stop and the
                                    // plain ON/OFF commands set it to 0xFF.
                                    cmdmotor.data[5] = 0;
                                    motor_is_on = true;
                                    motor_send_cmd_count = 0;
                                }
                            }else{
                                cmdremotemotor = new RVCCommandFormat();
                                priority = 6;
                                dgn = DGN_DC_LOAD_COMMAND;
                                cmdremotemotor.id = (priority << 26) + (dgn << 8) + dc_source_address;
                                cmdremotemotor.data[0] = rvcdata.deviceIOAddress;
                                cmdremotemotor.data[2] = 250;
                                cmdremotemotor.data[4] = 1;
                                cmdremotemotor.data[5] = 0;
                                CMDQueCompare(cmdremotemotor);
                                remote_motor_is_on = true;
                            }
                        }
                    }
                }else{
                    priority = 6;
                    dgn = DGN_DC_LOAD_COMMAND;
                    cmd.id = (priority << 26) + (dgn << 8) + dc_source_address;
                    cmd.data[0] = rvcdata.deviceIOAddress;
                    cmd.data[2] = 250;
                    if(rvcdata.operate == OPERATE_OFF){
                        cmd.data[4] = 3;
                    }else if(rvcdata.operate == OPERATE_ON) {
                        cmd.data[4] = 1;
                    }
                    cmd.data[5] = 0xff;
                    CMDQueCompare(cmd);
                }
                break;
            // 0x0d Set date time
            case DEVICE_TYPE_DATE_TIME:
                // Copies eight caller bytes unchanged, so rvcdata.data must have at least eight
                // entries; negative bytes are sign-extended here and cut back to 0-255 when
                // sendFlexcanCommand masks them.
                priority = 6;
                dgn = DGN_SET_DATE_TIME_COMMAND;
                cmd.id = (priority << 26) + (dgn << 8) + dc_source_address;
                for(int i=0; i<8; i++) cmd.data[i] = (int)rvcdata.data[i];
                CMDQueCompare(cmd);
                break;
            // 0x0e generator
            case DEVICE_TYPE_GENERATOR:
                // Byte 0 is 0 for stop, 1 for start and 2 for prime; any other operate also sends
                // 0.
                priority = 6;
                dgn = DGN_GENERATOR_COMMAND;
                cmd.id = (priority << 26) + (dgn << 8) + dc_source_address;
                if(rvcdata.operate == OPERATE_OFF){
                    cmd.data[0] = 0;
                }else if(rvcdata.operate == OPERATE_ON){
                    cmd.data[0] = 1;
                }else if(rvcdata.operate == OPERATE_GENERATOR_PRIME_ON){
                    cmd.data[0] = 2;
                }
                CMDQueCompare(cmd);
                break;
            // 0x0a waterheater 
            case DEVICE_TYPE_WATER_HEATER:
                // Byte 1 selects the heat sources, 0 off, 1 gas, 2 electric, 3 both; the parser
                // maps these four values back to operate codes 2, 7, 8 and 9.
                priority = 6;
                dgn = DGN_WATERHEATER_COMMAND;
                cmd.id = (priority << 26) + (dgn << 8) + dc_source_address;
                cmd.data[0] = rvcdata.deviceIOAddress;
                if(rvcdata.operate == OPERATE_OFF){              // water heater off
                    cmd.data[1] = 0;
                } else if (rvcdata.operate == OPERATE_WATERHEATER_GAS_ON) {   // water heater elc off , gas on
                    cmd.data[1] = 1;
                } else if (rvcdata.operate == OPERATE_WATERHEATER_ELECTRIC_ON) {   // water heater elc on , gas off
                    cmd.data[1] = 2;
                } else if (rvcdata.operate == OPERATE_WATERHEATER_BOTH_ON) {   // water heater elc on , gas on
                    cmd.data[1] = 3;
                }
                CMDQueCompare(cmd);
                break;
            // 0x09 waterpump
            case DEVICE_TYPE_WATER_PUMP:
                // Byte 0 is 1 for on and 0 for off.
                priority = 6;
                dgn = DGN_WATER_PUMP_COMMAND;
                cmd.id = (priority << 26) + (dgn << 8) + dc_source_address;
                if(rvcdata.operate == OPERATE_ON){              // pump on
                    cmd.data[0] = 1;
                }else if(rvcdata.operate == OPERATE_OFF){       // pump off
                    cmd.data[0] = 0;
                }
                CMDQueCompare(cmd);
                break;
            // thermostat on/off
            case DEVICE_TYPE_THERMOSTAT:
                // Builds a thermostat command from the mode in operate, the four setpoint bytes in
                // data[0..3] and the fan selector in data[4].
                priority = 6;
                dgn = DGN_THERMOSTAT_COMMAND_1;
                cmd.id = (priority << 26) + (dgn << 8) + dc_source_address;
                cmd.data[0] = rvcdata.deviceIOAddress;
                if (rvcdata.operate == OPERATE_THERMOSTAT_COOL_ON) {
                    cmd.data[1] = 1;    // cool
                } else if (rvcdata.operate == OPERATE_THERMOSTAT_HEAT_ON) {
                    cmd.data[1] = 2;    // heat
                } else if (rvcdata.operate == OPERATE_THERMOSTAT_AUTO_ON) {
                    cmd.data[1] = 3;    // auto
                } else if (rvcdata.operate == OPERATE_THERMOSTAT_FAN) {
                    cmd.data[1] = 4;    // fan
                } else if (rvcdata.operate == OPERATE_THERMOSTAT_AUX_HEAT) {
                    cmd.data[1] = 5;    // aux heat
                } else if (rvcdata.operate == OPERATE_THERMOSTAT_AUX_HEAT_2) {
                    cmd.data[1] = 6;    // aux heat 2
                } else {
                    // Any operate not listed, OPERATE_THERMOSTAT_AUTO_ON_2 included, is sent as
                    // mode 0.
                    cmd.data[1] = 0;    // Off
                }
                // Bytes 3 to 6 carry data[0..3] unchanged apart from masking to 0-255.
                cmd.data[3] = rvcdata.data[0] & 0xff;
                cmd.data[4] = rvcdata.data[1] & 0xff;
                cmd.data[5] = rvcdata.data[2] & 0xff;
                cmd.data[6] = rvcdata.data[3] & 0xff;
                // Fan selector 4 means automatic: speed byte 100 with bit 4 of the mode left
                // clear, which is how the parser recognises it.
                if (rvcdata.data[4] == 4) {                     // Fan Auto
                    cmd.data[2] = 100;
                } else {                                        // Fan On
                    // For a manual fan, bit 4 is added to any non-off mode: cool with low fan
                    // gives mode byte 0x11 and speed 50, medium is 100 and high 200.
                    if (cmd.data[1] != 0) {
                        cmd.data[1] = cmd.data[1] | (1 <<4);
                    }
                    if (rvcdata.data[4] == 1) {                 // Low Fan On
                        cmd.data[2] = 50;
                    }else if (rvcdata.data[4] == 2) {           // Middle Fan On
                        cmd.data[2] = 100;
                    }else if (rvcdata.data[4] == 3) {           // High Fan On
                        cmd.data[2] = 200;
                    }else if (rvcdata.data[4] == 0) {
                        cmd.data[2] = 0;                        // OFF Fan
                    }
                }
               if (rvcdata.operate == OPERATE_THERMOSTAT_AUTO_ON || rvcdata.operate == OPERATE_THERMOSTAT_AUTO_ON_2) {  // report locally instead of sending
                    dgn = DGN_THERMOSTAT_STATUS_1;
                    sendToProtocol(rvcdata, dgn);
                }else {
                    CMDQueCompare(cmd);
                }
                
                // close the roof fan dome when cooling is switched on
                if(was_dome_closed_when_ac_on){
                    // Only the cool operation triggers the dome command, and only for instances 0
                    // to 12 that have a cached row.
                    if(rvcdata.operate == OPERATE_THERMOSTAT_COOL_ON){
                        priority = 6;
                        dgn = DGN_ROOF_FAN_COMMAND;
                        RVCCommandFormat cmdrooffan = new RVCCommandFormat();
                        cmdrooffan.id = (priority << 26) + (dgn << 8) + dc_source_address;
                        if (rvcdata.deviceIOAddress < max_hvac_size) {
                            for (int i=0; i<8; i++) {
                                cmdrooffan.data[i] = ROOF_VAN_STATUS[rvcdata.deviceIOAddress][i];
                            }
                            // Mask 0xC3 clears bits 2 to 5 of byte 3 and keeps the rest: a cached
                            // 0x54 becomes 0x40, and the default 0x40 is unchanged.
                            cmdrooffan.data[3] = cmdrooffan.data[3] & 0xC3 ;
                            CMDQueCompare(cmdrooffan);
                        }
                    }
                }
                break;
            // Roof fan bytes 1 to 7 come from data[0..6]; the first three are not masked here, but
            // sendFlexcanCommand masks every byte before sending.
            case DEVICE_TYPE_ROOF_FAN:
                priority = 6;
                dgn = DGN_ROOF_FAN_COMMAND;
                cmd.id = (priority << 26) + (dgn << 8) + dc_source_address;
                cmd.data[0] = rvcdata.deviceIOAddress;
                cmd.data[1] = rvcdata.data[0];
                cmd.data[2] = rvcdata.data[1];
                cmd.data[3] = rvcdata.data[2];
                cmd.data[4] = rvcdata.data[3] & 0xFF ;
                cmd.data[5] = rvcdata.data[4] & 0xFF ;
                cmd.data[6] = rvcdata.data[5] & 0xFF ;
                cmd.data[7] = rvcdata.data[6] & 0xFF ;
                CMDQueCompare(cmd);
                break;
            // Hour meter set: byte 1 is 0x81 and the four value bytes go to bytes 4 to 7 in the
            // order given.
            case DEVICE_TYPE_GENERATOR_HOURMETER:
                priority = 6;
                dgn = DGN_BCM_GENERATOR_COMMAND;
                cmd.id = (priority << 26) + (dgn << 8) + dc_source_address;
                cmd.data[1] = 0x81;
                cmd.data[4] = (int)rvcdata.data[0];
                cmd.data[5] = (int)rvcdata.data[1];
                cmd.data[6] = (int)rvcdata.data[2];
                cmd.data[7] = (int)rvcdata.data[3];
                CMDQueCompare(cmd);
                break;
            case DEVICE_TYPE_GENERATOR_ACTIVE_TYPE:
                priority = 6;
                // data[0] = 1 with data[1] = 0 becomes a plain generator stop; otherwise a BCM
                // generator command carries data[1] when data[0] is 0, or 2 when data[0] is 1, and
                // any other data[0] leaves byte 1 at 0.
                if ((rvcdata.data[0] == 1) && (rvcdata.data[1] == 0)) {
                    dgn = DGN_GENERATOR_COMMAND;
                    cmd.id = (priority << 26) + (dgn << 8) + dc_source_address;
                    cmd.data[0] = 0;
                } else {
                    dgn = DGN_BCM_GENERATOR_COMMAND;
                    cmd.id = (priority << 26) + (dgn << 8) + dc_source_address;
                    if (rvcdata.data[0] == 0) {
                        cmd.data[1] = (int)rvcdata.data[1];
                    } else if (rvcdata.data[0] == 1) {
                        cmd.data[1] = 2;
                    }
                }
                CMDQueCompare(cmd);
                break;
            // Firmware download control frames use priority 3 instead of 6; a lower priority
            // number gives a smaller id, which wins CAN bus arbitration.
            case DEVICE_TYPE_DOWNLOAD:
                priority = 3;
                dgn = DGN_BCM_FW_DOWNLOAD_COMMAND;
                cmd.id = (priority << 26) + (dgn << 8) + dc_source_address;
                cmd.data[0] = rvcdata.deviceIOAddress;
                // Set Page copies two bytes, Set Index one into byte 3, and Checksum four; other
                // sub-commands send only the code in byte 0.
                if (rvcdata.deviceIOAddress == DEVICE_IO_DOWNLOAD_SET_PAGE_NUMBER) { // Set Page
                    cmd.data[1] = rvcdata.data[0];
                    cmd.data[2] = rvcdata.data[1];
                } else if (rvcdata.deviceIOAddress == DEVICE_IO_DOWNLOAD_SET_INDEX_NUMBER) {    // Set Index
                    cmd.data[3] = rvcdata.data[0];
                } else if (rvcdata.deviceIOAddress == DEVICE_IO_DOWNLOAD_CHECKSUM) {       // Checksum
                    cmd.data[1] = rvcdata.data[0];
                    cmd.data[2] = rvcdata.data[1];
                    cmd.data[3] = rvcdata.data[2];
                    cmd.data[4] = rvcdata.data[3];
                }
                CMDQueCompare(cmd);
                break;
            case DEVICE_TYPE_RESET:
                priority = 6;
                // The BCM address fills the reset DGN's low byte: a BCM at 0x80 gives 0x17F80, and
                // before any BCM has reported it stays 0x17F00.
                dgn = DGN_GENERAL_RESET + BCM_address;
                cmd.id = (priority << 26) + (dgn << 8) + dc_source_address;
                cmd.data[0] = rvcdata.data[0];
                cmd.data[1] = rvcdata.data[1];
                CMDQueCompare(cmd);
                break;
            // The dimmer level from data[0] goes in byte 2, with byte 1 at 0xFF and byte 3 at 0.
            case DEVICE_TYPE_DIMMER:
                priority = 6;
                dgn = DGN_DC_DIMMER_COMMAND_2;
                cmd.id = (priority << 26) + (dgn << 8) + dc_source_address;
                cmd.data[0] = rvcdata.deviceIOAddress;
                cmd.data[1] = 0xFF;
                cmd.data[2] = rvcdata.data[0];
                cmd.data[3] = 0x0;
                cmd.data[4] = 0xFF;
                CMDQueCompare(cmd);
                break;
            // Tank heaters are DC loads, classified by instances 0x20 to 0x23 on the status side;
            // the command bytes match the light case.
            case DEVICE_TYPE_TANK_HEATER:
                priority = 6;
                dgn = DGN_DC_LOAD_COMMAND;
                cmd.id = (priority << 26) + (dgn << 8) + dc_source_address;
                cmd.data[0] = rvcdata.deviceIOAddress;
                cmd.data[2] = 250;
                if(rvcdata.operate == OPERATE_OFF){
                    cmd.data[4] = 3;
                }else if(rvcdata.operate == OPERATE_ON) {
                    cmd.data[4] = 1;
                }
                cmd.data[5] = 0xff;
                CMDQueCompare(cmd);
                break;
            // The seven caller bytes go to bytes 1 to 7 and byte 0 stays 0, so data must hold at
            // least seven entries.
            case DEVICE_TYPE_BCM_NOTIFICATIONS:
                priority = 6;
                dgn = DGN_BCM_NOTIFICATIONS_ACKNOWLEDGEMENT;
                cmd.id = (priority << 26) + (dgn << 8) + dc_source_address;
                for (int i=0; i< 7; i++) {cmd.data[i+1] = rvcdata.data[i];}
                CMDQueCompare(cmd);
                break;
            case DEVICE_TYPE_BCM_TANK_CONFIGURATION:
                priority = 6;
                dgn = DGN_BCM_TANK_CONFIGURATION_COMMAND;
                cmd.id = (priority << 26) + (dgn << 8) + dc_source_address;
                for (int i=0; i< 7; i++) {cmd.data[i+1] = rvcdata.data[i];}
                CMDQueCompare(cmd);
                break;
            // Only two configuration bytes are copied, into bytes 1 and 2.
            case DEVICE_TYPE_BCM_TRIGGER_CONFIGURATION:
                priority = 6;
                dgn = DGN_BCM_TRIGGER_CONFIGURATION_COMMAND;
                cmd.id = (priority << 26) + (dgn << 8) + dc_source_address;
                for (int i=0; i< 2; i++) {cmd.data[i+1] = rvcdata.data[i];}
                CMDQueCompare(cmd);                
                break;
            // A raw 8-byte firmware block, copied unchanged and sent at download priority 3.
            case DEVICE_TYPE_DOWNLOAD_DATA:
                // download data rvcdata.data[7]
                priority = 3;
                dgn =  DGN_BCM_FW_DOWNLOAD_DATA;
                cmd.id = (priority << 26) + (dgn << 8) + dc_source_address;
                for (int i=0; i< 8; i++) { cmd.data[i] = rvcdata.data[i]; }
                CMDQueCompare(cmd);
                break;
            // Get status send cmd
            case DEVICE_TYPE_GET_BCM_STATUS:
                // Same frame as getBCMStatus: sub-code 0x10 and the page from data[0].
                priority = 6;
                dgn = DGN_MESSAGE_COMMAND;
                cmd.id = (priority << 26) + (dgn << 8) + dc_source_address;
                cmd.data[0] = DEVICE_IO_GET_BCM_STATUS;
                cmd.data[1] = rvcdata.data[0] & 0xFF;
                CMDQueCompare(cmd);
               break;
            case DEVICE_TYPE_MESSAGE:
                priority = 6;
                dgn = DGN_MESSAGE_COMMAND;
                cmd.id = (priority << 26) + (dgn << 8) + dc_source_address;
                // Only the travel lock message fills the payload; for any other IO address the
                // frame is queued with all eight bytes 0.
                if (rvcdata.deviceIOAddress == DEVICE_IO_TRAVEL_LOCK) {
                    cmd.data[0] = DEVICE_IO_TRAVEL_LOCK;
                    cmd.data[1] = rvcdata.data[0];
                }
                CMDQueCompare(cmd);
                break;
            // Four configuration bytes follow a 0 in byte 0.
            case DEVICE_TYPE_BCM_AWNING_CONFIGURATION:
                priority = 6;
                dgn = DGN_BCM_AWNING_CONFIGURATION_COMMAND;
                cmd.id = (priority << 26) + (dgn << 8) + dc_source_address;
                cmd.data[0] = 0;
                cmd.data[1] = rvcdata.data[0] & 0xFF;
                cmd.data[2] = rvcdata.data[1] & 0xFF;
                cmd.data[3] = rvcdata.data[2] & 0xFF;
                cmd.data[4] = rvcdata.data[3] & 0xFF;
                CMDQueCompare(cmd);
                break;
            // request the status DGN that belongs to the device type in data[0]
            case DEVICE_TYPE_GET_STATUS: {
                // Builds a global request, high bits 0xEA with destination 0xFF, for the status
                // DGN of the device type in data[0]. The three data bytes name that DGN low byte
                // first: tank gives B7 FF 01 for 0x1FFB7.
                priority = 6;
                int dgn_high = DGN_HIGH_ADDRESS_REQUEST;
                int dgn_low = 0xff;
                cmd.id = (priority << 26) + (dgn_high << 16) + (dgn_low << 8) + dc_source_address;
                switch (rvcdata.data[0]) {
                    case DEVICE_TYPE_LIGHT:                     // DC load status
                        cmd.data[0] = 0xBD;
                        cmd.data[1] = 0xff;
                        cmd.data[2] = 1;
                        break;
                    case DEVICE_TYPE_TANK:                      // tank status
                        cmd.data[0] = 0xB7;
                        cmd.data[1] = 0xff;
                        cmd.data[2] = 1;
                        break;
                    case DEVICE_TYPE_VOLTAGE:                   // DC source status 1
                        cmd.data[0] = 0xfd;
                        cmd.data[1] = 0xff;
                        cmd.data[2] = 1;
                        break;
                    case DEVICE_TYPE_WATER_PUMP:                // water pump status
                        cmd.data[0] = 0xB3;
                        cmd.data[1] = 0xff;
                        cmd.data[2] = 1;
                        break;
                    case DEVICE_TYPE_WATER_HEATER:              // water heater status
                        cmd.data[0] = 0xF7;
                        cmd.data[1] = 0xff;
                        cmd.data[2] = 1;
                        break;
                    case DEVICE_TYPE_DATE_TIME:                 // date time status
                        cmd.data[0] = 0xff;
                        cmd.data[1] = 0xff;
                        cmd.data[2] = 1;
                        break;
                    case DEVICE_TYPE_GENERATOR:                 // generator status 1
                        cmd.data[0] = 0xDC;
                        cmd.data[1] = 0xff;
                        cmd.data[2] = 1;
                        break;
                    case DEVICE_TYPE_BCM_VERSION:               // generic configuration status
                        cmd.data[0] = 0xd8;
                        cmd.data[1] = 0xfe;
                        cmd.data[2] = 1;
                        break;
                    case DEVICE_TYPE_THERMOSTAT:                // thermostat status 1
                        cmd.data[0] = 0xE2;
                        cmd.data[1] = 0xff;
                        cmd.data[2] = 1;
                        break;
                    case DEVICE_TYPE_THERMOSTAT_AMBIENT:        // thermostat ambient status
                        cmd.data[0] = 0x9C;
                        cmd.data[1] = 0xff;
                        cmd.data[2] = 1;
                        break;
                    case DEVICE_TYPE_ROOF_FAN:                  // roof fan status
                        cmd.data[0] = 0xA7;
                        cmd.data[1] = 0xfe;
                        cmd.data[2] = 1;
                        break;
                    case DEVICE_TYPE_DIMMER:                    // DC dimmer status 3
                        cmd.data[0] = 0xDA;
                        cmd.data[1] = 0xfe;
                        cmd.data[2] = 1;
                        break;
                    case DEVICE_TYPE_BCM_FUNCTION:              // BCM function status
                        cmd.data[0] = 0x98;
                        cmd.data[1] = 0xfe;
                        cmd.data[2] = 1;
                        break;
                    case DEVICE_TYPE_BCM_GENERATOR:             // BCM generator status
                        cmd.data[0] = 0x97;
                        cmd.data[1] = 0xfe;
                        cmd.data[2] = 1;
                        break;
                    case DEVICE_TYPE_BCM_NOTIFICATIONS:         // BCM notifications status
                        cmd.data[0] = 0x95;
                        cmd.data[1] = 0xfe;
                        cmd.data[2] = 1;
                        break;
                    case DEVICE_TYPE_BCM_TANK_CONFIGURATION:    // BCM tank configuration status
                        cmd.data[0] = 0x93;
                        cmd.data[1] = 0xfe;
                        cmd.data[2] = 1;
                        break;
                    case DEVICE_TYPE_BCM_TRIGGER_CONFIGURATION: // BCM trigger configuration status
                        cmd.data[0] = 0x91;
                        cmd.data[1] = 0xfe;
                        cmd.data[2] = 1;
                        break;
                    case DEVICE_TYPE_ATS_AC:                    // ATS AC status 1
                        cmd.data[0] = 0xAD;
                        cmd.data[1] = 0xff;
                        cmd.data[2] = 1;
                        break;
                    case DEVICE_TYPE_INVERTER_AC:               // inverter AC status 1
                        cmd.data[0] = 0xd7;
                        cmd.data[1] = 0xff;
                        cmd.data[2] = 1;
                        break;
                    case DEVICE_TYPE_CHARGER_AC:                // charger AC status 1
                        cmd.data[0] = 0xca;
                        cmd.data[1] = 0xff;
                        cmd.data[2] = 1;
                        break;
                    case DEVICE_TYPE_CHARGER_BATTERY:           // charger status
                        cmd.data[0] = 0xC7;
                        cmd.data[1] = 0xff;
                        cmd.data[2] = 1;
                        break;
                    case DEVICE_TYPE_TANK_HEATER:               // DC load status
                        cmd.data[0] = 0xBD;
                        cmd.data[1] = 0xff;
                        cmd.data[2] = 1;
                        break;
                    // An unlisted device type leaves the three bytes at 0, and the request is
                    // still queued.
                    default:
                        break;
                }
                CMDQueCompare(cmd);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Queued form of the send thread's start-up request: it asks, from address 0xFE, for the claim
     * of the current dc_source_address, and the parser calls it after moving to a new address.
     */
    public void sendAddressRequest(){
        RVCCommandFormat cmd;
        cmd = new RVCCommandFormat();
        int priority = 6;
        int dgn_high = DGN_HIGH_ADDRESS_REQUEST;
        int dgn_low = dc_source_address;
        // Unlike the other requests, the destination is this node's own address and the source is
        // 0xFE.
        cmd.id = (priority << 26) + (dgn_high << 16) + (dgn_low << 8) + 0xfe;
        cmd.data[0] = 0;
        cmd.data[1] = DGN_HIGH_ADDRESS_CLAIMED;
        cmd.data[2] = 0;
        CMDQueCompare(cmd);
    }

    /**
     * Queues the voltage request before the tank request, so they reach the bus in that order, at
     * least one tick apart.
     */
    public void getStatus(){
        getVoltageStatus();
        getTankStatus();
    }

    /**
     * Global request for DC source status 1, 0x1FFFD, sent as FD FF 01.
     */
    public void getVoltageStatus(){
        RVCCommandFormat cmd = new RVCCommandFormat();
        int priority = 6;
        int dgn_high = DGN_HIGH_ADDRESS_REQUEST;
        int dgn_low = 0xff;
        cmd.id = (priority << 26) + (dgn_high << 16) + (dgn_low << 8) + dc_source_address;
        cmd.data[0] = 0xfd;    // DC source status 1
        cmd.data[1] = 0xff;
        cmd.data[2] = 1;
        CMDQueCompare(cmd);
    }
    
    public void getTankStatus(){
        RVCCommandFormat cmd = new RVCCommandFormat();
        int priority = 6;
        int dgn_high = DGN_HIGH_ADDRESS_REQUEST;
        int dgn_low = 0xff;
        cmd.id = (priority << 26) + (dgn_high << 16) + (dgn_low << 8) + dc_source_address;
        cmd.data[0] = 0xB7;    // DGN_TANK_STATUS 130999
        cmd.data[1] = 0xff;
        cmd.data[2] = 1;
        CMDQueCompare(cmd);
    }

    public void getDateTimeStatus(){
        RVCCommandFormat cmd = new RVCCommandFormat();
        int priority = 6;
        int dgn_high = DGN_HIGH_ADDRESS_REQUEST;
        int dgn_low = 0xff;
        cmd.id = (priority << 26) + (dgn_high << 16) + (dgn_low << 8) + dc_source_address;
        cmd.data[0] = 0xff;    // DATE_TIME_STATUS  131071
        cmd.data[1] = 0xff;
        cmd.data[2] = 1;
        CMDQueCompare(cmd);
    }

   public void getBCMVersion(){
       RVCCommandFormat cmd = new RVCCommandFormat();
       int priority = 6;
       int dgn_high = DGN_HIGH_ADDRESS_REQUEST;     // 0xEA
       int dgn_low = 0xff;
       cmd.id = (priority << 26) + (dgn_high << 16) + (dgn_low << 8) + dc_source_address;
       cmd.data[0] = 0xD8;     // generic configuration status
       cmd.data[1] = 0xfe;
       cmd.data[2] = 1;
       CMDQueCompare(cmd);
   }


    /**
     * Asks the BCM for a status page through a message command; status is masked to its low byte.
     */
    public void getBCMStatus(int status) {
        RVCCommandFormat cmd = new RVCCommandFormat();
        int priority = 6;
        int dgn = DGN_MESSAGE_COMMAND;
        cmd.id = (priority << 26) + (dgn << 8) + dc_source_address;
        cmd.data[0] = DEVICE_IO_GET_BCM_STATUS;     // 0x10;
        cmd.data[1] = status & 0xff;
        CMDQueCompare(cmd);
    }
    
    public void getThermostatAmbientStatus(){        
        RVCCommandFormat cmd = new RVCCommandFormat();
        int priority = 6;
        int dgn_high = DGN_HIGH_ADDRESS_REQUEST;            // 0xEA
        int dgn_low = 0xff;
        cmd.id = (priority << 26) + (dgn_high << 16) + (dgn_low << 8) + dc_source_address;
        // The low byte of 0x1FF9C is 0x9C; the other two DGN bytes follow as FF and 01.
        cmd.data[0] = DGN_THERMOSTAT_AMBIENT_STATUS & 0xff;
        cmd.data[1] = 0xff;
        cmd.data[2] = 1;
        CMDQueCompare(cmd);
    }

    public void getThermostatStatus(){
        RVCCommandFormat cmd = new RVCCommandFormat();
        int priority = 6;
        int dgn_high = DGN_HIGH_ADDRESS_REQUEST;
        int dgn_low = 0xff;
        cmd.id = (priority << 26) + (dgn_high << 16) + (dgn_low << 8) + dc_source_address;
        cmd.data[0] = DGN_THERMOSTAT_STATUS_1 & 0xff;    // DGN_THERMOSTAT_STATUS_1 131042
        cmd.data[1] = 0xff;
        cmd.data[2] = 1;
        CMDQueCompare(cmd);
    }

    public void getRoofFanStatus(){
        RVCCommandFormat cmd = new RVCCommandFormat();
        int priority = 6;
        int dgn_high = DGN_HIGH_ADDRESS_REQUEST;
        int dgn_low = 0xff;
        cmd.id = (priority << 26) + (dgn_high << 16) + (dgn_low << 8) + dc_source_address;

        // Roof fan status 0x1FEA7 needs 0xFE as its middle byte, unlike the 0x1FFxx DGNs requested
        // elsewhere.
        cmd.data[0] = DGN_ROOF_FAN_STATUS & 0xff;
        cmd.data[1] = 0xfe;
        cmd.data[2] = 0x1;
        CMDQueCompare(cmd);
    }
   
    public void getDimmerStatus(){
        RVCCommandFormat cmd = new RVCCommandFormat();
        int priority = 6;
        int dgn_high = DGN_HIGH_ADDRESS_REQUEST;
        int dgn_low = 0xff;
        cmd.id = (priority << 26) + (dgn_high << 16) + (dgn_low << 8) + dc_source_address;

        cmd.data[0] = DGN_DC_DIMMER_STATUS_3 & 0xff;
        cmd.data[1] = 0xfe;
        cmd.data[2] = 0x1;
        CMDQueCompare(cmd);
    }

    /**
     * Logs the frame, loads its bytes into the driver one by one and sends it. Returns the
     * driver's result, or 0 when the remote call fails; callers in this class ignore it.
     */
    private int sendFlexcanCommand(RVCCommandFormat cmd) {
        // Bits 8 to 24 of the id are the 17-bit DGN, so 0x19FFBC44 logs as 1ffbc.
        String str = "===> send dgn: 0x" + Integer.toHexString((cmd.id >> 8) & 0x1FFFF);
        int ret = 0;

        for(int i=0; i<cmd.dlc; i++){
            str += " 0x";
            // Pads single-digit hex values with a leading 0 so each byte logs as two digits.
            if(cmd.data[i] < 16){
                str += "0";
            }
            str += Integer.toHexString(cmd.data[i] & 0xff);
        }
        Log.i("Flexcan", str);

        try {
            // The bytes are staged with set_data before Flexcan_send, which then sends them with
            // the given id and length.
            for(int i=0; i<cmd.dlc; i++){
                flexcanService.set_data(i, cmd.data[i] & 0xff);
            }
            ret = flexcanService.Flexcan_send(cmd.id, cmd.dlc, 1, 0, 0, 1);
        } catch (RemoteException e) {
            Log.e(LOG_TAG, "Remote exception while flexcan send!!!");
        }

        return ret;
    }

    // Passes parsed data through the protocol handler and on to the listener
    private void sendToProtocol(RVCDataFormat data, int dgn) {
        // Copies the report into a ReceiveData, masking the type and addresses to 0-255 and
        // copying data so the handler works on its own array.
        ReceiveData receive = new ReceiveData();
        receive.type = (short)(data.deviceType & 0xff);
        receive.result = data.operate;
        receive.hostAddress = (short)(data.deviceAddress & 0xff);
        receive.ioAddress = (short)(data.deviceIOAddress & 0xff);
        if (data.data != null) {
            receive.data = new byte[data.data.length];
            System.arraycopy(data.data, 0, receive.data, 0, data.data.length);
        }
        boolean bParser = true;
        if (sCanRV != null) {
            // The handler's return value decides whether the listener hears about this report;
            // false drops it.
            bParser = sCanRV.read(receive);
        }
        if (!bParser) {
            return;
        }
        // The handler may change result, and that value is written back into operate before the
        // listener gets the report.
        data.operate = receive.result;
        rvccommandListener.StatusUpdate(data);
    }

    /**
     * Static, so the Bluetooth adapter lookup in init is shared by every instance in the process.
     */
    private static BluetoothAdapter mBluetoothAdapter = null;

    /**
     * Drains datadeque, decodes each frame id, answers bus management requests and turns status
     * frames into RVCDataFormat reports; frames it does not recognise are only logged.
     */
    public class RVCCommendParserThread implements Runnable {
        @Override
        public void run() {
            int sa=0, dlc, source_address, priority, dgn, pf, dgn_low;
            RVCDataFormat rvcdata;
            int DGN_Acknowledged = 0;
            // Minimum gap in milliseconds between forwarded ATS, inverter, charger AC and charger
            // reports.
            int incerter_intervals = 2000;
            // Each throttled report type keeps its own time of last forwarding, starting at thread
            // start, plus a copy of its last payload.
            Date date1 = new Date();
            long diff;
            Boolean data_changed;
            Date date_ats = new Date();
            Date date_inveter_ac = new Date();
            Date date_charger_ac = new Date();
            Date date_charger = new Date();
            byte[] data_ats = new byte[7];
            byte[] data_inveter_ac = new byte[7];
            byte[] data_charger_ac = new byte[7];
            byte[] data_charger = new byte[4];

            boolean need_sendAddressRequest, value_equal;
            RVCCommandFormat cmd;

            // Always true, so every frame goes through the decoding below.
            Boolean bEnableParser = enable_debug;
            while (true) {
                if(datadeque.size() > 0){
                    // Only the parser thread removes from datadeque, so pollFirst after the size
                    // check does not come back empty.
                    RVCCommandFormat datacmd = datadeque.pollFirst();
                    // Bytes past the frame length stay 0, so a short frame reads as zero padding.
                    int[] tmp = new int[8];
                    dlc = datacmd.dlc;
                    sa = datacmd.id;
                    // Id layout: priority bits 26-28, pf bits 16-24, dgn_low bits 8-15, source
                    // bits 0-7, dgn bits 8-24. For 0x19FFBD81: priority 6, pf 0x1FF, dgn_low 0xBD,
                    // dgn 0x1FFBD and source 0x81.
                    priority = (sa >> 26) & 0x07;
                    pf = (sa >> 16) & 0x01FF;
                    dgn_low = (sa >> 8) & 0xFF;
                    dgn = (sa >> 8) & 0x01FFFF;
                    source_address = sa & 0xFF;
                    for(int i =0; i<dlc; i++) tmp[i] = datacmd.data[i] & 0xFF;
                    if (bEnableParser) {
                        // A request frame; its bytes 0 to 2 name the requested DGN, low byte
                        // first.
                        if (pf == DGN_HIGH_ADDRESS_REQUEST) {
                            Log.i("TAG1", "DGN_HIGH_ADDRESS_REQUEST");
                            // Requests are handled only when addressed to this node or to every
                            // node (0xFF).
                            if ((dgn_low == dc_source_address) || (dgn_low == 0xff)) {
                                // A claim request from the null address 0xFE is answered by
                                // queuing this node's claim with destination byte 0.
                                if ((tmp[0] == 0) && (tmp[1] == DGN_HIGH_ADDRESS_CLAIMED) && (tmp[2] == 0) && (source_address == 0xFE)) {
                                    cmd = new RVCCommandFormat();
                                    priority = 6;
                                    pf = DGN_HIGH_ADDRESS_CLAIMED;
                                    dgn_low = 0;
                                    cmd.id = (priority << 26) + (pf << 16) + (dgn_low << 8) + (dc_source_address);
                                    for(int i=0; i<8; i++) cmd.data[i] = address_claim_data[i];
                                    CMDQueCompare(cmd);
                                }else if ((tmp[0] == 0xCA) && (tmp[1] == 0xFE) && (tmp[2] == 0x1)) {   // DM_RV request
                                    // Request for DM_RV, 0x1FECA: the reply carries the same fixed
                                    // payload as the periodic DM_RV queued by the send thread.
                                    cmd = new RVCCommandFormat();
                                    priority = 6;
                                    dgn = DGN_DM_RV;
                                    cmd.id = (priority << 26) + (dgn << 8) + (dc_source_address);
                                    cmd.data[0] = 5;
                                    cmd.data[1] = 0x44;
                                    cmd.data[2] = 0xFF;
                                    cmd.data[3] = 0xFF;
                                    cmd.data[4] = 0xFF;
                                    cmd.data[5] = 0xFF;
                                    cmd.data[6] = 0xFF;
                                    cmd.data[7] = 0x0F;
                                    CMDQueCompare(cmd);
                                }else if ((tmp[0] == 0xEB) && (tmp[1] == 0xFE) && (tmp[2] == 0)) {
                                    // Request for the product identification, 0x0FEEB.
                                    cmd = new RVCCommandFormat();
                                    priority = 6;
                                    // With 22 characters in production_id_Array, the multi-packet
                                    // branch is the one that runs.
                                    if (production_id_Array.length <= 8) {
                                        dgn = DGN_PRODUCT_ID;
                                        cmd.id = (priority << 26) + (dgn << 8) + (dc_source_address);
                                        cmd.data[0] = 0x80;
                                        CMDQueCompare(cmd);
                                    } else {
                                        // 22 / 7 = 3 remainder 1, so 4 packets, the last carrying
                                        // one character and six zeros.
                                        int packet_count = production_id_Array.length / 7 + (((production_id_Array.length % 7) > 0)? 1 : 0);
                                        dgn = DGN_INITIAL_PACKET;
                                        cmd.id = 0;
                                        cmd.id = (priority << 26) + (dgn << 8) + (dc_source_address);
                                        // Announcement layout: control byte 0x20, length 22 in
                                        // bytes 1-2, packet count in byte 3, byte 4 zero, and the
                                        // carried DGN 0x0FEEB low byte first in bytes 5-7.
                                        cmd.data[0] = 0x20;
                                        cmd.data[1] = production_id_Array.length & 0xFF;            // total number of bytes
                                        cmd.data[2] = (production_id_Array.length >> 8) & 0xFF;
                                        cmd.data[3] = packet_count;                                 // number of 7-byte packets
                                        cmd.data[4] = 0;
                                        cmd.data[5] = 0xEB;
                                        cmd.data[6] = 0xFE;
                                        cmd.data[7] = 0x0;
                                        // These frames are queued rather than sent directly, so
                                        // they leave one tick apart behind anything already
                                        // queued.
                                        CMDQueCompare(cmd);

                                        for (int i = 0; i < packet_count; i++) {                        // [byte 2-8] the data to be transmitted.
                                            cmd = new RVCCommandFormat();
                                            dgn = DGN_DATA_PACKET;
                                            cmd.id = 0;
                                            cmd.id = (priority << 26) + (dgn << 8) + (dc_source_address);
                                            // Packets are numbered from 1, and each character is
                                            // stored as its char code.
                                            cmd.data[0] = i + 1;
                                            for (int j = 0; j < 7; j++) {
                                                if ((i * 7 + j) < production_id_Array.length) {
                                                    cmd.data[j + 1] = production_id_Array[i * 7 + j];
                                                } else {
                                                    cmd.data[j + 1] = 0;
                                                }
                                            }
                                            CMDQueCompare(cmd);
                                        }
                                    }
                                }
                            }
                        } else if (pf == DGN_HIGH_ADDRESS_CLAIMED) {   // for address claiming
                            Log.i("TAG1", "DGN_HIGH_ADDRESS_CLAIMED");
                            // Only a claim for the address this node uses matters; claims for
                            // other addresses are ignored.
                            if (source_address == dc_source_address) {
                                need_sendAddressRequest = false;
                                value_equal = true;
                                // Compares the rival claim with address_claim_data from byte 7
                                // down to byte 0 and stops at the first difference. The node gives
                                // the address up when the rival's byte is lower there or when all
                                // eight bytes are equal; when the rival's byte is higher it
                                // re-asserts its own claim.
                                for (int i = 7; i >= 0; i--) {
                                    if (tmp[i] == address_claim_data[i]) {
                                        continue;
                                    } else {
                                        value_equal = false;
                                        if (tmp[i] < address_claim_data[i]) {
                                            need_sendAddressRequest = true;
                                        }
                                        break;
                                    }
                                }
                                if (need_sendAddressRequest || value_equal) {
                                    // Address sequence: 0x44, then 0x90 up to 0x9F, then back to
                                    // 0x44; from 0x9E a loss gives 0x9F, and a loss at 0x9F wraps
                                    // to 0x44.
                                    if (dc_source_address == 0x44) {
                                        dc_source_address = 0x90;
                                    } else if ((dc_source_address >= 0x90) && (dc_source_address <= 0x9E)) {
                                        dc_source_address++;
                                    } else {
                                        dc_source_address = 0x44;
                                    }
                                    // The new request is built after dc_source_address changed, so
                                    // it already carries the new address.
                                    sendAddressRequest();
                                }else {
                                    cmd = new RVCCommandFormat();
                                    priority = 6;
                                    pf = DGN_HIGH_ADDRESS_CLAIMED;
                                    dgn_low = 0;
                                    cmd.id = (priority << 26) + (pf << 16) + (dgn_low << 8) + (dc_source_address);
                                    for(int i=0; i<8; i++) cmd.data[i] = address_claim_data[i];
                                    CMDQueCompare(cmd);
                                }
                            }
                        } else {  //  for  state status info/ state status
                            // deviceType 0 means no report; branches that recognise a frame set
                            // it, and only then is the report forwarded at the end.
                            rvcdata = new RVCDataFormat();
                            rvcdata.deviceType = 0;
                            // Acknowledgement frame, accepted when addressed to this node or to
                            // every node.
                            if (pf == DGN_HIGH_ACK) {  // for command ack
                                Log.i("TAG2", "DGN_HIGH_ACK");
                                if ((dgn_low == dc_source_address) || (dgn_low == 0xff)) {
                                    dgn = DGN_ACK;
                                    rvcdata.deviceType = DEVICE_TYPE_ACK;
                                    rvcdata.deviceAddress = (byte)source_address;
                                    // The report carries byte 1 as the IO address, byte 0, the
                                    // acknowledgement code, in data[1], and in data[0] the device
                                    // type of the acknowledged command, left 0 when no case
                                    // matches.
                                    rvcdata.deviceIOAddress = (byte)tmp[1];
                                    // The acknowledged DGN comes from bytes 5 to 7, low byte
                                    // first: BC FF 01 gives 0x1FFBC, the DC load command.
                                    DGN_Acknowledged = (tmp[5] & 0xFF) | ((tmp[6] << 8) & 0xFF00) | ((tmp[7] << 16) & 0xFF0000);
                                    rvcdata.data = new byte[2];
                                    rvcdata.data[0] = 0;
                                    rvcdata.data[1] = (byte)tmp[0];
                                    Log.i("TAG2", "DGN_ACK : " + DGN_Acknowledged);
                                    // Masking with 0x1FF00 ignores the destination byte, so a
                                    // download DGN sent to any switch plate address, such as
                                    // 0x17D80, counts as a floor-plan acknowledgement; the reset
                                    // check below works the same way.
                                    if ((DGN_Acknowledged & 0x1FF00) == DGN_DOWNLOAD) {  // switch plate data
                                        Log.i("TAG2", "DGN_Acknowledged : 20");
                                        rvcdata.data[0] = DEVICE_TYPE_SWITCH_PLATE_FLOORPLAN;
                                    }else if (DGN_Acknowledged == DGN_GENERATOR_COMMAND) {  // generator
                                        Log.i("TAG2", "DGN_Acknowledged : 8");
                                        rvcdata.data[0] = DEVICE_TYPE_GENERATOR;
                                    }else if (DGN_Acknowledged == DGN_BCM_GENERATOR_COMMAND) {  // BCM generator
                                        Log.i("TAG2", "DGN_Acknowledged : 15");
                                        rvcdata.data[0] = DEVICE_TYPE_BCM_GENERATOR;
                                    }else if ((DGN_Acknowledged & 0x1FF00) == DGN_GENERAL_RESET) {
                                        Log.i("TAG2", "DGN_Acknowledged : 11");
                                        rvcdata.data[0] = DEVICE_TYPE_RESET; // reset
                                    }else if (DGN_Acknowledged == DGN_BCM_FW_DOWNLOAD_COMMAND) {
                                        Log.i("TAG2", "DGN_Acknowledged : 12");
                                        rvcdata.data[0] = DEVICE_TYPE_DOWNLOAD;  // download command
                                    }else if (DGN_Acknowledged == DGN_BCM_AWNING_CONFIGURATION_COMMAND) {
                                        Log.i("TAG2", "DGN_Acknowledged : 20");
                                        rvcdata.data[0] = DEVICE_TYPE_BCM_AWNING_CONFIGURATION;  // awning configuration
                                    }else if (DGN_Acknowledged == DGN_BCM_TRIGGER_CONFIGURATION_COMMAND) {
                                        Log.i("TAG2", "DGN_Acknowledged : 18");
                                        rvcdata.data[0] = DEVICE_TYPE_BCM_TRIGGER_CONFIGURATION;  // trigger configuration
                                    }else if (DGN_Acknowledged == DGN_BCM_TANK_CONFIGURATION_COMMAND) {
                                        Log.i("TAG2", "DGN_Acknowledged : 17");
                                        rvcdata.data[0] = DEVICE_TYPE_BCM_TANK_CONFIGURATION;  // tank configuration
                                    }else if (DGN_Acknowledged == DGN_BCM_NOTIFICATIONS_ACKNOWLEDGEMENT) {
                                        Log.i("TAG2", "DGN_Acknowledged : 16");
                                        rvcdata.data[0] = DEVICE_TYPE_BCM_NOTIFICATIONS;  // notification
                                    }else if (DGN_Acknowledged == DGN_BCM_FW_DOWNLOAD_DATA) {
                                        Log.i("TAG2", "DGN_Acknowledged : 19");
                                        rvcdata.data[0] = DEVICE_TYPE_DOWNLOAD_DATA;  // download data
                                    }else if (DGN_Acknowledged == DGN_WATERHEATER_COMMAND) {   // waterheater
                                        Log.i("TAG2", "DGN_Acknowledged : 6");
                                        rvcdata.data[0] = DEVICE_TYPE_WATER_HEATER;
                                    } else if (DGN_Acknowledged == DGN_AWNING_COMMAND) { // AWNING
                                        Log.i("TAG2", "DGN_Acknowledged : 3");
                                        rvcdata.data[0] = DEVICE_TYPE_AWNING;
                                    } else if (DGN_Acknowledged == DGN_DC_LOAD_COMMAND) {  // DC Load
                                        Log.i("TAG2", "DGN_Acknowledged : 1");
                                        // A DC load acknowledgement is classified by instance: 1-8
                                        // light, 9-16 trigger, 0x20-0x23 tank heater; other
                                        // instances leave data[0] at 0.
                                        if ((rvcdata.deviceIOAddress >= 1) && (rvcdata.deviceIOAddress <= 8)) {  // 0x1 - 0x08 switch light
                                            rvcdata.data[0] = DEVICE_TYPE_LIGHT;
                                        }else if ((rvcdata.deviceIOAddress >= 9) && (rvcdata.deviceIOAddress <= 16)){   // 0x9- 0x10 switch trigger
                                            rvcdata.data[0] = DEVICE_TYPE_TRIGGER;
                                        }else if ((rvcdata.deviceIOAddress >= 0x20) && (rvcdata.deviceIOAddress <= 0x23))
                                            rvcdata.data[0] = DEVICE_TYPE_TANK_HEATER;    // tank heater
                                    } else if (DGN_Acknowledged == DGN_SLIDE_COMMAND) { // slide
                                        Log.i("TAG2", "DGN_Acknowledged : 2");
                                        rvcdata.data[0] = DEVICE_TYPE_SLIDE;
                                    } else if (DGN_Acknowledged == DGN_MESSAGE_COMMAND) { // message
                                        Log.i("TAG2", "DGN_Acknowledged : 13");
                                        rvcdata.data[0] = DEVICE_TYPE_MESSAGE;
                                    } else if (DGN_Acknowledged == DGN_ROOF_FAN_COMMAND) { // rooffan
                                        Log.i("TAG2", "DGN_Acknowledged : 10");
                                        rvcdata.data[0] = DEVICE_TYPE_ROOF_FAN;
                                    } else if ((DGN_Acknowledged == DGN_DC_DIMMER_COMMAND) || (DGN_Acknowledged == DGN_DC_DIMMER_COMMAND_2)) {  // dimmer
                                        Log.i("TAG2", "DGN_Acknowledged : 14");
                                        rvcdata.data[0] = DEVICE_TYPE_DIMMER;
                                    } else if	(DGN_Acknowledged == DGN_SET_DATE_TIME_COMMAND) {    // date time set
                                        Log.i("TAG2", "DGN_Acknowledged : 7");
                                        rvcdata.data[0] = DEVICE_TYPE_DATE_TIME;
                                    } else if (DGN_Acknowledged == DGN_THERMOSTAT_COMMAND_1) {   // thermostat on/off
                                        Log.i("TAG2", "DGN_Acknowledged : 9");
                                        rvcdata.data[0] = DEVICE_TYPE_THERMOSTAT;
                                    } else if (DGN_Acknowledged == DGN_WATER_PUMP_COMMAND) {  // water pump
                                        Log.i("TAG2", "DGN_Acknowledged : 5");
                                        rvcdata.data[0] = DEVICE_TYPE_WATER_PUMP;
                                    } else if (DGN_Acknowledged == DGN_LEVELING_CONTROL_COMMAND) {  // hitch
                                        Log.i("TAG2", "DGN_Acknowledged : 4");
                                        rvcdata.data[0] = DEVICE_TYPE_HITCH;
                                    }
                                }
                            } else {  // for device response
                                // Tank status: byte 0 is the instance and bytes 1 to 6 are
                                // forwarded unchanged.
                                if (dgn == DGN_TANK_STATUS) {
                                    Log.i("TAG1", "DGN_TANK_STATUS");
                                    rvcdata.deviceType = 5;
                                    rvcdata.deviceAddress = (byte) source_address;
                                    rvcdata.deviceIOAddress = (byte) tmp[0];
                                    rvcdata.data = new byte[6];
                                    for (int i=0; i<6; i++) {
                                        rvcdata.data[i] = (byte) tmp[i+1];
                                    }
                                }else if (dgn == DGN_DC_SOURCE_STATUS_1) {
                                    Log.i("TAG1", "DGN_DC_SOURCE_STATUS_1");
                                    rvcdata.deviceType = 6;
                                    rvcdata.deviceAddress = (byte) source_address;
                                    rvcdata.deviceIOAddress = (byte) tmp[0];
                                    // Only DC source frames whose byte 1 is 20 are forwarded,
                                    // carrying bytes 2 and 3; any other is dropped.
                                    if (tmp[1] == 20) {
                                        rvcdata.data = new byte[2];
                                        rvcdata.data[0] = (byte) tmp[2];
                                        rvcdata.data[1] = (byte) tmp[3];
                                    } else {
                                        // continue skips the rest of this pass, including the dump
                                        // log at the bottom.
                                        continue;
                                    }
                                } else if (dgn == DGN_DIGITAL_INPUT_STATUS) {    // digital input
                                    Log.i("TAG1", "DGN_DIGITAL_INPUT_STATUS");
                                    rvcdata.deviceType = 12;
                                    rvcdata.deviceAddress = (byte) source_address;
                                    rvcdata.deviceIOAddress = (byte) tmp[0];
                                    // Alarm inputs: bits 4 to 7 of byte 1 become four 0/1 flags,
                                    // so 0xA0 gives 0, 1, 0, 1.
                                    if (rvcdata.deviceIOAddress == DEVICE_IO_DIGITAL_INPUT_ALARM) {
                                        rvcdata.data = new byte[4];
                                        rvcdata.data[0] = (byte)((tmp[1] >> 4) & (0x01) & 0xff);
                                        rvcdata.data[1] = (byte)((tmp[1] >> 5) & (0x01) & 0xff);
                                        rvcdata.data[2] = (byte)((tmp[1] >> 6) & (0x01) & 0xff);
                                        rvcdata.data[3] = (byte)((tmp[1] >> 7) & (0x01) & 0xff);
                                    } else if (rvcdata.deviceIOAddress == DEVICE_IO_DIGITAL_INPUT_TRAVEL_LOCK) {
                                        rvcdata.data = new byte[1];
                                        rvcdata.data[0] = (byte)tmp[1];
                                    }
                                } else if (dgn == DGN_DC_LOAD_STATUS) {  // DC Load
                                    Log.i("TAG1", "DGN_DC_LOAD_STATUS");
                                    rvcdata.deviceAddress = (byte) source_address;
                                    // Instances up to 8 and 17 are lights, 9-16 triggers and
                                    // 0x20-0x23 tank heaters; other instances up to 127 leave
                                    // deviceType 0, so the frame is not forwarded.
                                    rvcdata.deviceIOAddress = (byte) tmp[0];
                                    //=======================================
                                    // Light
                                    //=======================================
                                    if( (rvcdata.deviceIOAddress <= 8) || (rvcdata.deviceIOAddress == 17)){
                                        rvcdata.deviceType = 3;
                                    }else if((rvcdata.deviceIOAddress <= 16) && (rvcdata.deviceIOAddress >= 9)){
                                        //=======================================
                                        // Trigger
                                        //=======================================
                                        rvcdata.deviceType = 11;
                                    }else if ((rvcdata.deviceIOAddress >= 0x20) && (rvcdata.deviceIOAddress <= 0x23)) {
                                        rvcdata.deviceType = 41;
                                    }
                                    Log.i(LOG_TAG, "DGN_DC_LOAD_STATUS " + rvcdata.deviceIOAddress);
                                    rvcdata.data = new byte[1];
                                    // Byte 2 at 0 reads as off (2) and anything else as on (1);
                                    // off also ends the stop resends.
                                    if (tmp[2] == 0){
                                        resend_stop_motor_count = -1;
                                        rvcdata.data[0] = 2;
                                        // A one-shot start is cleared when this status answers its
                                        // command: dgn - 1 is the command DGN, 0x1FFBD - 1 =
                                        // 0x1FFBC, and the instance matches. The flag is checked
                                        // first, so cmdremotemotor has been set.
                                        if( remote_motor_is_on == true
                                                && ((cmdremotemotor.id >> 8) & 0x01FFFF) == (dgn - 1)
                                                && cmdremotemotor.data[0] == tmp[0]){
                                            remote_motor_is_on = false;
                                        }
                                    }else {
                                        rvcdata.data[0] = 1;
                                    }
                                } else if (dgn == DGN_SLIDE_STATUS) {    // slide status
                                    Log.i("E22", "DGN_SLIDE_STATUS : " + tmp[1]);
                                    rvcdata.deviceType = 4;
                                    rvcdata.deviceAddress = (byte) source_address;
                                    rvcdata.deviceIOAddress = (byte) tmp[0];
                                    rvcdata.data = new byte[1];
                                    // Slide motion in byte 1 of 0, 1 or 2 (stopped, out, in) is
                                    // reported as 2, 4 and 3, the OPERATE_OFF, OPERATE_OUT and
                                    // OPERATE_IN codes; other values leave data[0] at 0.
                                    if(tmp[1] == 0){
                                        resend_stop_motor_count = -1;
                                        rvcdata.data[0] = 2;
                                        if( remote_motor_is_on == true
                                                && ((cmdremotemotor.id >> 8) & 0x01FFFF) == (dgn - 1)
                                                && cmdremotemotor.data[0] == tmp[0]){
                                            remote_motor_is_on = false;
                                        }
                                    }else if (tmp[1] == 1) {
                                        rvcdata.data[0] = 4;
                                    }else if (tmp[1] ==  2){
                                        rvcdata.data[0] = 3;
                                    }
                                } else if (dgn == DGN_AWNING_STATUS) {   // awning
                                    Log.i("TAG1", "DGN_AWNING_STATUS");
                                    rvcdata.deviceType = 7;
                                    rvcdata.deviceAddress = (byte) source_address;
                                    rvcdata.deviceIOAddress = (byte) tmp[0];
                                    rvcdata.data = new byte[1];
                                    // Same decoding as slides, matched against the awning command
                                    // 0x1FEF2 through dgn - 1.
                                    if( tmp[1] == 0){
                                        resend_stop_motor_count = -1;
                                        rvcdata.data[0] = 2;
                                        if( remote_motor_is_on == true
                                                && ((cmdremotemotor.id >> 8) & 0x01FFFF) == (dgn - 1)
                                                && cmdremotemotor.data[0] == tmp[0]){
                                            remote_motor_is_on = false;
                                        }
                                    }else if (tmp[1] == 1) {
                                        rvcdata.data[0] = 4;
                                    }else if (tmp[1] ==  2){
                                        rvcdata.data[0] = 3;
                                    }
                                } else if (dgn == DGN_LEVELING_CONTROL_STATUS) { // hitch
                                    Log.i("E22", "DGN_LEVELING_CONTROL_STATUS");
                                    rvcdata.deviceType = 8;
                                    rvcdata.deviceAddress = (byte) source_address;
                                    rvcdata.deviceIOAddress = (byte) tmp[0];
                                    rvcdata.data = new byte[1];
                                    // Hitch motion is in byte 3: 0 stopped, 4 out, 1 in, the same
                                    // values the hitch command puts in byte 1.
                                    if(tmp[3] == 0){
                                        resend_stop_motor_count = -1;
                                        rvcdata.data[0] = 2;
                                        if( remote_motor_is_on == true
                                                && ((cmdremotemotor.id >> 8) & 0x01FFFF) == DGN_LEVELING_CONTROL_COMMAND
                                                && cmdremotemotor.data[0] == tmp[0]){
                                            remote_motor_is_on = false;
                                        }
                                    }else if (tmp[3] == 4) {
                                        rvcdata.data[0] = 4;
                                    }else if (tmp[3] ==  1){
                                        rvcdata.data[0] = 3;
                                    }
                                } else if (dgn == DGN_WATER_PUMP_STATUS) { // water pump
                                    Log.i("TAG1", "DGN_WATER_PUMP_STATUS");
                                    rvcdata.deviceType = 9;
                                    rvcdata.deviceAddress = (byte) source_address;
                                    rvcdata.data = new byte[3];
                                    // Byte 0 packs three 2-bit fields: bits 0-1 on/off, reported
                                    // as 1 or 2; bits 2-3 pressure; bits 4-5 fault, reported
                                    // inverted, 1 when the field is 0. Field values 2 and 3 leave
                                    // the output 0. For 0x05: on, pressure 1, fault output 1.
                                    if ((tmp[0] & 0x3) == 0) {        // Off
                                        rvcdata.data[0] = 2;
                                    } else if ((tmp[0] & 0x3) == 1) {     // On
                                        rvcdata.data[0] = 1;
                                    }
                                    if (((tmp[0] >> 2) & 0x3) == 0) {
                                        rvcdata.data[1] = 0;
                                    } else if (((tmp[0] >> 2) & 0x3) == 1) { // pressure on
                                        rvcdata.data[1] = 1;
                                    }
                                    if (((tmp[0] >> 4) & 0x3) == 0) {        // fault off
                                        rvcdata.data[2] = 1;
                                    } else if (((tmp[0] >> 4) & 0x3) == 1) { // fault on
                                        rvcdata.data[2] = 0;
                                    }
                                } else if (dgn == DGN_WATERHEATER_STATUS) {  // waterheater
                                    rvcdata.deviceType = 10;
                                    rvcdata.deviceAddress = (byte) source_address;
                                    rvcdata.deviceIOAddress = (byte) tmp[0];
                                    rvcdata.data = new byte[2];
                                    if (tmp[1] == 0 ) {
                                        rvcdata.data[0] = 2;
                                    } else if (tmp[1] == 1) {
                                        rvcdata.data[0] = 7;
                                    } else if (tmp[1] == 2) {
                                        rvcdata.data[0] = 8;
                                    } else if (tmp[1] == 3) {
                                        rvcdata.data[0] = 9;
                                    }
                                    // data[1] is bit 0 of byte 7.
                                    rvcdata.data[1] = (byte)(tmp[7] & 0X01);
                                    Log.i("TAG", "DGN_WATERHEATER_STATUS (rvcdata.data[1]) : " + rvcdata.data[1]);
                                } else if (dgn == DGN_DATE_TIME_STATUS) {    // date time status 131071
                                    Log.i("TAG1", "DGN_DATE_TIME_STATUS");
                                    rvcdata.deviceType = DEVICE_TYPE_DATE_TIME;
                                    rvcdata.deviceAddress =  (byte)source_address;
                                    rvcdata.data = new byte[8];
                                    // Copies as many bytes as the frame had; a shorter frame
                                    // leaves the rest of the 8-byte array at 0.
                                    for (int i=0; i<dlc; i++) {
                                        rvcdata.data[i] = (byte)tmp[i];
                                    }
                                } else if (dgn == DGN_GENERATOR_STATUS_1) {// generator status 1
                                    Log.i("TAG1", "DGN_GENERATOR_STATUS_1");
                                    rvcdata.deviceType = DEVICE_TYPE_GENERATOR;
                                    rvcdata.deviceAddress =  (byte)source_address;
                                    rvcdata.data = new byte[1];
                                    rvcdata.data[0] = (byte)tmp[0];     // generator state
                                } else if (dgn == DGN_GENERIC_CONFIGURATION_STATUS) {
                                    Log.i("TAG1", "DGN_GENERIC_CONFIGURATION_STATUS");
                                    rvcdata.deviceAddress = (byte)source_address;
                                    rvcdata.data = new byte[3];
                                    // Only sources 0x80-0x82 are reported, as the BCM version from
                                    // bytes 4-6, and that source is remembered as BCM_address for
                                    // reset commands.
                                    if ((source_address >= 0x80) && (source_address <= 0x82)) {
                                        rvcdata.deviceType = DEVICE_TYPE_BCM_VERSION;
                                        for (int i=0; i<3; i++) {
                                            rvcdata.data[i] = (byte) tmp[i+4];
                                        }
                                        BCM_address = source_address;
                                    }else if ((source_address >= 0x83) && (source_address <= 0x8A)) {
                                        for (int i=0; i<3; i++) {
                                            rvcdata.data[i] = (byte) tmp[i+4];
                                        }
                                        // Sources 0x83-0x8A are decoded but not reported, and
                                        // every other source is dropped.
                                        continue;
                                    }else{
                                        continue;
                                    }
                                }else if (dgn == DGN_MESSAGE_STATUS) { // message
                                    Log.i("TAG1", "DGN_MESSAGE_STATUS");
                                    rvcdata.deviceType = 15;
                                    rvcdata.deviceAddress = (byte)source_address;
                                    rvcdata.deviceIOAddress = (byte)tmp[0];
                                    // Status pages 1 to 3 each forward bytes 1 to 7, and the other
                                    // listed sub-codes forward one to four bytes; an unlisted
                                    // sub-code still forwards a report without data being set
                                    // here.
                                    if (rvcdata.deviceIOAddress == DEVICE_IO_BCM_STATUS_1) {
                                        rvcdata.data = new byte[7];
                                        rvcdata.data[0] = (byte)tmp[1];
                                        rvcdata.data[1] = (byte)tmp[2];
                                        rvcdata.data[2] = (byte)tmp[3];
                                        rvcdata.data[3] = (byte)tmp[4];
                                        rvcdata.data[4] = (byte)tmp[5];
                                        rvcdata.data[5] = (byte)tmp[6];
                                        rvcdata.data[6] = (byte)tmp[7];
                                    } else if (rvcdata.deviceIOAddress == DEVICE_IO_BCM_STATUS_2) {
                                        rvcdata.data = new byte[7];
                                        rvcdata.data[0] = (byte)tmp[1];
                                        rvcdata.data[1] = (byte)tmp[2];
                                        rvcdata.data[2] = (byte)tmp[3];
                                        rvcdata.data[3] = (byte)tmp[4];
                                        rvcdata.data[4] = (byte)tmp[5];
                                        rvcdata.data[5] = (byte)tmp[6];
                                        rvcdata.data[6] = (byte)tmp[7];
                                    } else if (rvcdata.deviceIOAddress == DEVICE_IO_BCM_STATUS_3) {
                                        rvcdata.data = new byte[7];
                                        rvcdata.data[0] = (byte)tmp[1];
                                        rvcdata.data[1] = (byte)tmp[2];
                                        rvcdata.data[2] = (byte)tmp[3];
                                        rvcdata.data[3] = (byte)tmp[4];
                                        rvcdata.data[4] = (byte)tmp[5];
                                        rvcdata.data[5] = (byte)tmp[6];
                                        rvcdata.data[6] = (byte)tmp[7];
                                    } else if ((rvcdata.deviceIOAddress == DEVICE_IO_MESSAGE) || (rvcdata.deviceIOAddress == DEVICE_IO_GENERATOR_FAULT_FIRST_CODE) ||
                                            (rvcdata.deviceIOAddress == DEVICE_IO_GENERATOR_FAULT_SECOND_CODE)) {
                                        rvcdata.data = new byte[1];
                                        rvcdata.data[0] = (byte)tmp[1];
                                    } else if (rvcdata.deviceIOAddress == DEVICE_IO_GENERATOR_HOURMETER_TIME) { 
                                        rvcdata.data = new byte[4];
                                        rvcdata.data[0] = (byte)tmp[1];
                                        rvcdata.data[1] = (byte)tmp[2];
                                        rvcdata.data[2] = (byte)tmp[3];
                                        rvcdata.data[3] = (byte)tmp[4];
                                    } else if (rvcdata.deviceIOAddress == DEVICE_IO_GENERATOR_ACTIVE_TYPE) {
                                        rvcdata.data = new byte[2];
                                        rvcdata.data[0] = (byte)tmp[1];
                                        Log.i("test", "(RVC) rvcdata.data[0] : " + rvcdata.data[0]);
                                        rvcdata.data[1] = (byte)tmp[2];
                                    } else if (rvcdata.deviceIOAddress == DEVICE_IO_ALARM_TO_OCP) {
                                        rvcdata.data = new byte[1];
                                        rvcdata.data[0] = (byte)tmp[1];
                                    } else if (rvcdata.deviceIOAddress == DEVICE_IO_TRAVEL_LOCK_STATUS) {
                                        rvcdata.data = new byte[1];
                                        rvcdata.data[0] = (byte)tmp[1];               
                                    }
                                } else if (dgn == DGN_THERMOSTAT_STATUS_1) {    // thermostat status
                                    Log.i("TAG1", "DGN_THERMOSTAT_STATUS_1");
                                    rvcdata.deviceType = 17;
                                    rvcdata.deviceAddress = (byte) source_address;
                                    rvcdata.deviceIOAddress = (byte) tmp[0];
                                    rvcdata.data = new byte[5];
                                    // The mode is the low nibble of byte 1, mapped to the
                                    // OPERATE_THERMOSTAT codes; 0 and values above 6 report
                                    // OPERATE_OFF.
                                    if ((tmp[1] & 0x0F) == 1){              // cool
                                        rvcdata.operate = 11;        
                                    } else if ((tmp[1] & 0x0F) == 2) {      // heat
                                        rvcdata.operate = 12;        
                                    } else if ((tmp[1] & 0x0F) == 3) {      // auto
                                        rvcdata.operate = 13;    
                                    } else if ((tmp[1] & 0x0F) == 4) {      // fan
                                        rvcdata.operate = 14;           
                                    } else if ((tmp[1] & 0x0F) == 5) {      // aux heat
                                        rvcdata.operate = 15;
                                    } else if ((tmp[1] & 0x0F) == 6) {      // aux heat 2
                                        rvcdata.operate = 19;    
                                    }  else {            
                                        rvcdata.operate = 2;  // off
                                    }
                                    rvcdata.data[0] = (byte)tmp[3];
                                    rvcdata.data[1] = (byte)tmp[4];
                                    rvcdata.data[2] = (byte)tmp[5];
                                    rvcdata.data[3] = (byte)(tmp[6]);
                                    // Bit 4 clear means automatic fan (4); when it is set, the
                                    // speed byte is binned back: 0 off, 1-50 low, 51-100 medium,
                                    // above 100 high, so a speed of 75 reports 2.
                                    if ((tmp[1] & 0x10) == 0) {
                                        rvcdata.data[4] = 4;                // fan auto
                                    } else {                                // fan on
                                        if (tmp[2] == 0) {                  // off state
                                            rvcdata.data[4] = 0;
                                        } else if (tmp[2] <= 50) {          // low speed
                                            rvcdata.data[4] = 1;
                                        } else if (tmp[2] <= 100) {         // medium
                                            rvcdata.data[4] = 2;
                                        } else {
                                            rvcdata.data[4] = 3;            // high 
                                        }
                                    }
                                } else if (dgn == DGN_THERMOSTAT_AMBIENT_STATUS) {   // Thermostat ambient status
                                    Log.i("TAG1", "DGN_THERMOSTAT_AMBIENT_STATUS");
                                    rvcdata.deviceType = 18;
                                    rvcdata.deviceAddress = (byte) source_address;
                                    rvcdata.deviceIOAddress = (byte) tmp[0];
                                    rvcdata.data = new byte[2];
                                    for (int i=0; i<2; i++) {
                                        rvcdata.data[i] = (byte) tmp[i+1];
                                    }
                                } else if (dgn == DGN_ROOF_FAN_STATUS) { // roof fan status
                                    Log.i("TAG1", "DGN_ROOF_FAN_STATUS");
                                    rvcdata.deviceType = 19;
                                    rvcdata.deviceAddress = (byte) source_address;
                                    rvcdata.deviceIOAddress = (byte) tmp[0];
                                    // Instances 0 to 12 refresh the cached row used by the
                                    // cool-mode dome command; higher instances are forwarded but
                                    // not cached.
                                    if (tmp[0] < max_hvac_size) {
                                        ROOF_VAN_STATUS[tmp[0]][0] = tmp[0];
                                    }
                                    rvcdata.data = new byte[7];
                                    for (int i=0; i<7; i++) {
                                        rvcdata.data[i] = (byte) tmp[i+1];  
                                        if (tmp[0] < max_hvac_size) {
                                            ROOF_VAN_STATUS[tmp[0]][i+1] = tmp[i+1];
                                        }
                                    }
                                } else if (dgn == DGN_BCM_FW_DOWNLOAD_STATUS) {  // BCM download feedback
                                    Log.i("TAG1", "DGN_DOWNLOAD");
                                    rvcdata.deviceType = DEVICE_TYPE_DOWNLOAD;
                                    rvcdata.deviceAddress = (byte)source_address;
                                    rvcdata.deviceIOAddress = (byte)tmp[0];
                                    // The (byte) casts keep the comparison within -128..127; every
                                    // code compared here is below 128, so they match the raw byte
                                    // values.
                                    if ((byte)tmp[0] == DEVICE_IO_DOWNLOAD_CLEAR_DOWNLOAD_PARTITION) {  // get 0x10
                                        rvcdata.data = new byte[1];    
                                        rvcdata.data[0] = (byte)tmp[1];  
                                    } else if ((byte)tmp[0] == DEVICE_IO_DOWNLOAD_PARTITION_STATUS) {    // get 0x20
                                        rvcdata.data = new byte[5];
                                        for (int i=0; i<5; i++) {
                                            rvcdata.data[i] = (byte)tmp[i+1];
                                        }
                                    } else if ((byte)tmp[0] == DEVICE_IO_DOWNLOAD_CHECKSUM) {
                                        rvcdata.data = new byte[1];
                                        rvcdata.data[0] = (byte)tmp[1];
                                    } else if ((byte)tmp[0] == DEVICE_IO_DOWNLOAD_FIRMWARE_FLASH) {
                                        rvcdata.data = new byte[1];
                                        rvcdata.data[0] = (byte)tmp[1];
                                    }
                                    dgn = DGN_BCM_FW_DOWNLOAD_STATUS;
                                } else if (dgn == DGN_DC_DIMMER_STATUS_1) {    // Dimmer
                                    Log.i("TAG1", "DGN_DC_DIMMER_STATUS_1");   
                                    rvcdata.deviceType = DEVICE_TYPE_DIMMER;
                                    rvcdata.deviceAddress =  (byte)source_address;
                                    rvcdata.deviceIOAddress = (byte)tmp[0];
                                    // No group here: byte 1 stays 0x00, as STATUS_3 gives for a group other than 125.
                                    rvcdata.data = new byte[2];
                                    rvcdata.data[0] = (byte)tmp[1];
                                } else if (dgn == DGN_DC_DIMMER_STATUS_3) {    // Dimmer
                                    Log.i("TAG1", "DGN_DC_DIMMER_STATUS_3");   
                                    rvcdata.deviceType = DEVICE_TYPE_DIMMER;
                                    rvcdata.deviceAddress = (byte)source_address;
                                    rvcdata.deviceIOAddress = (byte)tmp[0];
                                    rvcdata.data = new byte[2];
                                    rvcdata.data[0] = (byte)tmp[2];
                                    // Byte 1 of 125 marks a group and is reported as 0xFF; the
                                    // level comes from byte 2.
                                    if (tmp[1] == 125) {
                                        rvcdata.data[1] = (byte)0xFF;
                                    } else {
                                        rvcdata.data[1] = (byte)0x00;
                                    }
                                } else if (dgn == DGN_DM_RV) {
                                    Log.i("TAG1", "DGN_DM_RV");
                                    rvcdata.deviceType = DEVICE_TYPE_DM_RV;
                                    rvcdata.deviceAddress = (byte)source_address;
                                    // All eight bytes are forwarded as they arrived.
                                    rvcdata.data = new byte[8];
                                    for (int i=0; i<8; i++) {
                                        rvcdata.data[i] = (byte)tmp[i];
                                    }
                                } else if (dgn == DGN_BCM_FUNCTION_STATUS) { // BCM function status
                                    Log.i("TAG1", "DGN_BCM_FUNCTION_STATUS");
                                    rvcdata.deviceType = DEVICE_TYPE_BCM_FUNCTION;
                                    rvcdata.deviceAddress = (byte)source_address;
                                    rvcdata.deviceIOAddress = (byte)tmp[0];
                                    rvcdata.data = new byte[7];
                                    for (int i=0; i<7; i++) {
                                        rvcdata.data[i] = (byte)tmp[i+1];
                                    } 
                                } else if (dgn == DGN_BCM_GENERATOR_STATUS) { // BCM generator status
                                    Log.i("TAG1", "DGN_BCM_GENERATOR_STATUS");
                                    rvcdata.deviceType = DEVICE_TYPE_BCM_GENERATOR;
                                    rvcdata.deviceAddress = (byte)source_address;
                                    rvcdata.deviceIOAddress = (byte)tmp[0];
                                    rvcdata.data = new byte[7];
                                    for (int i=0; i<7; i++) {
                                        rvcdata.data[i] = (byte)tmp[i+1];
                                    }
                                } else if (dgn == DGN_BCM_NOTIFICATIONS_STATUS) { // BCM notification Status
                                    Log.i("TAG1", "DGN_BCM_NOTIFICATIONS_STATUS");
                                    rvcdata.deviceType = DEVICE_TYPE_BCM_NOTIFICATIONS;
                                    rvcdata.deviceAddress = (byte)source_address;
                                    rvcdata.deviceIOAddress = (byte)tmp[0];
                                    rvcdata.data = new byte[7];
                                    for (int i=0; i<7; i++) {
                                        rvcdata.data[i] = (byte)tmp[i+1];
                                    }
                                } else if (dgn == DGN_BCM_TANK_CONFIGURATION_STATUS) { // BCM Tank configuration Status
                                    Log.i("TAG1", "DGN_BCM_TANK_CONFIGURATION_STATUS");
                                    rvcdata.deviceType =  DEVICE_TYPE_BCM_TANK_CONFIGURATION;
                                    rvcdata.deviceAddress = (byte)source_address;
                                    rvcdata.deviceIOAddress = (byte)tmp[0];
                                    rvcdata.data = new byte[7];
                                    for (int i=0; i<7; i++) {
                                        rvcdata.data[i] = (byte)tmp[i+1];
                                    }
                                } else if (dgn == DGN_BCM_TRIGGER_CONFIGURATION_STATUS) { // BCM Trigger configuration Status
                                    Log.i("TAG1", "DGN_BCM_TRIGGER_CONFIGURATION_STATUS");
                                    rvcdata.deviceType = DEVICE_TYPE_BCM_TRIGGER_CONFIGURATION;
                                    rvcdata.deviceAddress = (byte)source_address;
                                    rvcdata.deviceIOAddress = (byte)tmp[0];
                                    rvcdata.data = new byte[2];
                                    for (int i=0; i<2; i++) {
                                        rvcdata.data[i] = (byte)tmp[i+1];
                                    }                                  
                                } else if (dgn == DGN_ATS_AC_STATUS_1) { // ats, reported at most every incerter_intervals ms
                                    // The next four status types are throttled: a frame is
                                    // forwarded only when more than 2000 ms have passed since the
                                    // last forwarded one of that type, and each ends with continue
                                    // so the generic forward at the end does not send it again.
                                    date1 = new Date();
                                    data_changed = false;
                                    Log.i("TAG1", "DGN_ATS_AC_STATUS_1");
                                    rvcdata.deviceType = DEVICE_TYPE_ATS_AC;
                                    rvcdata.deviceAddress =  (byte)source_address;
                                    rvcdata.deviceIOAddress = (byte)tmp[0];
                                    // Only ATS instance 9 is considered; frames for other
                                    // instances are dropped.
                                    if (rvcdata.deviceIOAddress != 0x09)  continue;
                                    rvcdata.data = new byte[7];
                                    for (int i=0; i<7; i++) {
                                        rvcdata.data[i] = (byte)tmp[i+1];
                                        if (rvcdata.data[i] != data_ats[i]) data_changed = true;
                                        data_ats[i] = rvcdata.data[i];
                                    }
                                    // Example with t0 at thread start: frames at t0+2500, t0+3000
                                    // and t0+4600 ms are forwarded, dropped after a 500 ms gap and
                                    // forwarded after a 2100 ms gap. If the clock moves backwards,
                                    // the stored time is reset and that frame is not sent.
                                    if (date1.getTime() >= date_ats.getTime()) {
                                        diff = date1.getTime() - date_ats.getTime();
                                        if (diff > incerter_intervals) {
                                            sendToProtocol(rvcdata, dgn);
                                            date_ats = date1;
                                        }
                                    }else if (date1.getTime() < date_ats.getTime()) {
                                        date_ats = date1;
                                    }
                                    continue;
                                } else if (dgn == DGN_INVERTER_AC_STATUS_1) { // inverter ac
                                    // Inverter AC status 1 uses the same throttle with its own
                                    // timestamp and no instance filter.
                                    date1 = new Date();
                                    data_changed = false;
                                    Log.i("TAG1", "DGN_INVERTER_AC_STATUS_1");
                                    rvcdata.deviceType = DEVICE_TYPE_INVERTER_AC;
                                    rvcdata.deviceAddress =  (byte)source_address;
                                    rvcdata.deviceIOAddress = (byte)tmp[0];
                                    rvcdata.data = new byte[7];
                                    for (int i=0; i<7; i++) {
                                        rvcdata.data[i] = (byte)tmp[i+1];
                                        if (rvcdata.data[i] != data_inveter_ac[i]) data_changed = true;
                                        data_inveter_ac[i] = rvcdata.data[i];
                                    }
                                    if (date1.getTime() >= date_inveter_ac.getTime()) {
                                        diff = date1.getTime() - date_inveter_ac.getTime();
                                        if (diff > incerter_intervals) {
                                            sendToProtocol(rvcdata, dgn);
                                            date_inveter_ac = date1;
                                        }
                                    }else if (date1.getTime() < date_inveter_ac.getTime()) {
                                        date_inveter_ac = date1;
                                    }
                                    continue;
                                } else if (dgn == DGN_CHARGER_AC_STATUS_1) { // charger ac
                                    date1 = new Date();
                                    data_changed = false;
                                    Log.i("TAG1", "DGN_CHARGER_AC_STATUS_1");
                                    rvcdata.deviceType = DEVICE_TYPE_CHARGER_AC;
                                    rvcdata.deviceAddress =  (byte)source_address;
                                    rvcdata.deviceIOAddress = (byte)tmp[0];
                                    rvcdata.data = new byte[7];
                                    for (int i=0; i<7; i++) {
                                        rvcdata.data[i] = (byte)tmp[i+1];
                                        if (rvcdata.data[i] != data_charger_ac[i]) data_changed = true;
                                        data_charger_ac[i] = rvcdata.data[i];
                                    }
                                    if (date1.getTime() >= date_charger_ac.getTime()) {
                                        diff = date1.getTime() - date_charger_ac.getTime();
                                        if (diff > incerter_intervals) {
                                            sendToProtocol(rvcdata, dgn);
                                            date_charger_ac = date1;
                                        }
                                    }else if (date1.getTime() < date_charger_ac.getTime()) {
                                        date_charger_ac = date1;
                                    }
                                    continue;
                                } else if (dgn == DGN_CHARGER_STATUS) { // charger
                                    // Charger status forwards bytes 1 to 4 under the same
                                    // throttle.
                                    date1 = new Date();
                                    data_changed = false;
                                    Log.i("TAG1", "DGN_CHARGER_STATUS");
                                    rvcdata.deviceType = DEVICE_TYPE_CHARGER_BATTERY;
                                    rvcdata.deviceAddress =  (byte)source_address;
                                    rvcdata.deviceIOAddress = (byte)tmp[0];
                                    rvcdata.data = new byte[4];
                                    for (int i=0; i<4; i++) {
                                        rvcdata.data[i] = (byte)tmp[i+1];
                                        if (rvcdata.data[i] != data_charger[i]) data_changed = true;
                                        data_charger[i] = rvcdata.data[i];
                                    }
                                    if (date1.getTime() >= date_charger.getTime()) {
                                        diff = date1.getTime() - date_charger.getTime();
                                        if (diff > incerter_intervals) {
                                            sendToProtocol(rvcdata, dgn);
                                            date_charger = date1;
                                        }
                                    } else if (date1.getTime() >= date_charger.getTime()) {
                                    } else if (date1.getTime() < date_charger.getTime()) {
                                        date_charger = date1;
                                    }
                                    continue;
                                } else if (dgn == DGN_BCM_AWNING_CONFIGURATION_STATUS)  { // awning configuration
                                    Log.i("TAG1", "DGN_BCM_AWNING_CONFIGURATION_STATUS");
                                    rvcdata.deviceType = DEVICE_TYPE_BCM_AWNING_CONFIGURATION;
                                    rvcdata.deviceAddress =  (byte)source_address;
                                    rvcdata.deviceIOAddress = (byte)tmp[0];
                                    rvcdata.data = new byte[4];
                                    for (int i=0; i<4; i++) {
                                        rvcdata.data[i] = (byte)tmp[i+1];
                                    }
                                }
                            }
                            // Frames that set no device type are not forwarded, while every
                            // accepted ACK sets one.
                            if (rvcdata.deviceType != 0) {
                                sendToProtocol(rvcdata, dgn);
                            }
                        }
                    }
                    // Every frame not dropped by continue is logged here; branches that build
                    // replies overwrite priority and dgn, so for those frames the log shows the
                    // reply's values rather than the received ones.
                    String str_tmp = "<=== dump priority: " + priority + " SA: " + source_address + " dgn: 0x" + Integer.toHexString(dgn);
                    for(int i=0; i<dlc; i++){
                        str_tmp += " 0x";
                        if(tmp[i] < 16){
                            str_tmp += "0";
                        }
                        str_tmp += Integer.toHexString(tmp[i]);
                    }
                    Log.i("Flexcan", str_tmp);
                } else {
                    // With nothing queued, the thread sleeps 100 ms, so a new frame can wait up to
                    // about that long before it is decoded.
                    Thread.yield();
                    try { Thread.sleep(100);
                    } catch (InterruptedException e) { e.printStackTrace(); }
                }
            }
        }
    }
}
