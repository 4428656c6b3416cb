/*
 * Shared constants for the iot code: client property keys, a quality-of-service level, a topic
 * name, event and command names, device status texts, REST path segments, REST header names and a
 * file name. They are compared or sent as exact text, so a change here must match the other side.
 */
package com.elsalia.iot.util;

/**
 * Constants of the iot library. The SERVICE_* keys are the watson-iot 0.2.6 client's property
 * keys; the other values are this project's own and are shared with the cloud stand-in.
 */
public class ConstUtil {

    // watson-iot client properties
    public static final String SERVICE_ORG_ID = "org";
    public static final String SERVICE_DEVICE_TYPE = "type";
    /**
     * SERVICE_DEVICE_ID and SERVICE_ID hold the same key text, so either names the same property.
     */
    public static final String SERVICE_DEVICE_ID = "id";
    public static final String SERVICE_AUTH_METHOD = "auth-method";
    public static final String SERVICE_AUTH_TOKEN = "auth-token";
    public static final String SERVICE_CLEAN_SESSION = "clean-session";
    public static final String SERVICE_ID = "id";
    public static final String SERVIC_APIKEY = "auth-key";

    /**
     * MQTT quality of service 1 means at-least-once delivery, so a message can arrive more than
     * once.
     */
    public static final int QOS_LEVEL = 1;

    // encode mode (TransferEncode)
    public static final String TRANSFER_KEY = "0123456789abcdef";
    public static final String TRANSFER_IV_PARAMETER = "fedcba9876543210";
    public static final String TRANSFER_DEVICE_TYPE = "dc-transfer";
    public static final String TRANSFER_DEVICE_ID = "dc-transfer-1";
    public static final String TOPIC_NAME_TRANSFER_DATA = "transfer-data";
    public static final String FORWARD_FUNCTION_Event = "Event";
    public static final String FORWARD_FUNCTION_Command = "Command";

    // event and command names
    public static final String EVENT_DEVICE = "event-device";
    public static final String COMMAND_DEVICE = "command-device";
    public static final String COMMAND_PORTAL = "command-portal";
    public static final String COMMAND_UPDATEPASSWORDCONFIRM = "update-password-confirm";
    public static final String UPDATE_LOGIN_DATE = "update-login-date";
    public static final String UPDATE_PASSWORD = "update-password";
    public static final String SYNC_FLOOR_PLAN = "sync-floor-plan";
    public static final String DC_GET_FLOOR_PLAN_ID = "dc-get-fp-guid";
    public static final String REMOTE_GET_FLOOR_PLAN_ID = "remote-get-fp-guid";
    public static final String GET_FLOOR_PLAN = "get-floor-plan";
    public static final String GET_FLOOR_PLAN_STATUS = "get-floor-plan-status";
    public static final String NOTIFY_COMMAND_NAME = "notify";
    public static final String STATUS_COMMAND_NAME = "status";

    // device status (monitor topic)
    public static final String DEVICE_STATUS_ACTION_DISCONNECT = "Disconnect";
    /**
     * Reason text that goes with the Disconnect action.
     */
    public static final String DEVICE_STATUS_REASON_DISCONNECT = "The connection has completed normally.";

    // REST paths, appended to the host URL
    public static final String VERIFYACCOUNTDEVICE = "verifyAccountDevice";
    public static final String VERIFYACCOUNTREMOTE = "verifyAccountRemote";
    public static final String REGISTER = "register";
    public static final String REGISTER_UPDATEACCOUNT = "registerUpdateAccount";
    public static final String REGISTER_UPDATEDC = "registerUpdateDC";
    public static final String FORGETPASSWORDREMOTE = "forgetPasswordRemote";

    // REST header credentials
    public static final String HEADER_USERNAME = "dc-user";
    /**
     * Header names under which the REST credentials are sent.
     */
    public static final String HEADER_PASSWORD = "dc-pass";

    public static final String MOBILEOS = "Android";

    public static final String REMOTEFLOORPLAN_FILE_NAME = "RemoteFloorPlan.json";
}
