/*
 * Device-side client that logs in over HTTPS, connects to the IoT platform with the credentials
 * the server returns, then publishes events and floor plan data and relays incoming commands to
 * registered CommandListener objects. On response code 0121, login copies the returned platform
 * credentials into the DeviceVo, calls connect, publishes a login-date event and seeds the floor
 * plan GUID. The base connect calls setIoVCommandCallBack, which creates the DcAppCommandCallback.
 * That callback holds the GUID shared between callers and incoming commands. Methods that use
 * dcAppCallBack therefore depend on an earlier connect or successful login.
 */
package com.elsalia.iot.service.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ibm.iotf.client.device.Command;
import com.ibm.iotf.client.device.CommandCallback;
import com.ibm.iotf.client.device.DeviceClient;
import com.elsalia.iot.device.CommandDispatcher;
import com.elsalia.iot.device.CommandListener;
import com.elsalia.iot.payload.TransferContext;
import com.elsalia.iot.payload.Transferable;
import com.elsalia.iot.service.AbstractDeviceService;
import com.elsalia.iot.ssl.Tls12SocketFactory;
import com.elsalia.iot.util.CommonUtil;
import com.elsalia.iot.util.ConstUtil;
import com.elsalia.iot.vo.DeviceVo;
import com.elsalia.iot.vo.FloorPlanInfoVo;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 *	遠端IoV鏈接服務
 */
public class DeviceServiceImpl extends AbstractDeviceService {

    /**
     * Shared by all instances and assigned only after a login that returns code 0121, so it stays
     * null until then.
     */
    static DeviceVo deviceVo = null;
    

    /**
     * Base URL for the login request, read from CommonUtil when the instance is built;
     * login(hostUrl, deviceVo) overwrites it and later login calls keep the new host.
     */
    String bluemixServerHost = CommonUtil.getBluemixServerProperty();
    
    /**
     * Supplies topic names and payload encoding for published events; syncFloorPlan also reads its
     * transfer type directly.
     */
    private TransferContext transferContext = new TransferContext();

    private Transferable transferable = transferContext.getTransferable();
    

    /**
     * AES key and IV built from the constant strings with the platform default charset; login uses
     * them to encrypt the account password. The callback class builds its own pair from the same
     * constants.
     */
    private SecretKey key = new SecretKeySpec( ConstUtil.TRANSFER_KEY.getBytes(), "AES" );

    private IvParameterSpec ips = new IvParameterSpec( ConstUtil.TRANSFER_IV_PARAMETER.getBytes() );

    /**
     * Created in setIoVCommandCallBack during connect and null until then, so syncFloorPlan,
     * getFloorPlanGUID and the success path of login must run after connect.
     */
    DcAppCommandCallback dcAppCallBack = null;

    /**
     * Hook called by the base connect once the client is connected: it registers a new callback
     * for incoming commands and starts a thread running that callback's run loop.
     */
    @Override
    public void setIoVCommandCallBack() {

        dcAppCallBack = new DcAppCommandCallback( dcDeviceClient );
        dcDeviceClient.setCommandCallback( dcAppCallBack );
        Thread t = new Thread( dcAppCallBack );
        t.start();

    }

    @Override
    public String fireIoVEvents( String IoVEvents ) throws Exception {

        // The success reply is prepared first and replaced only when the client is not connected.
        String responseText = CommonUtil.responseCodeStatus( "0000", "Success" );

        if( super.isConnected() ){
            // The transferable supplies both the topic and the encoded payload for the raw event
            // string.
            dcDeviceClient.publishEvent( transferable.getDeviceIoTEventTopicName(),
                    transferable.getDeviceIoTEventEventData( IoVEvents ), ConstUtil.QOS_LEVEL );
        }else{
            responseText = CommonUtil.responseCodeStatus( "1011", "IoT Not Connect" );
        }

        return responseText;
    }

    @Override
    public String syncFloorPlan( String floorPlan ) throws Exception {

        // Checked first because the steps below use dcDeviceClient and dcAppCallBack, both set
        // during connect.
        if( !super.isConnected() ){
            return CommonUtil.responseCodeStatus( "1011", "IoT Not Connect" );
        }

        // Only fields marked with Gson's Expose annotation are read from the JSON.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

        FloorPlanInfoVo floorPlanInfoVo = gson.fromJson( floorPlan, FloorPlanInfoVo.class );

        String guid = floorPlanInfoVo.getGuid();

        // The GUID is cached before publishing, so getFloorPlanGUID returns it even if the publish
        // then fails.
        dcAppCallBack.setDcGUID( guid );

        // Wraps the original floor plan string together with this client's device type and id.
        JsonObject event = new JsonObject();

        event.addProperty( "transferabledevicetype", dcDeviceClient.getDeviceType() );
        event.addProperty( "transferabledeviceid", dcDeviceClient.getDeviceId() );
        event.addProperty( "floorplanjsonstr", floorPlan );

        boolean publishEventStatus = false;

        // Transfer type 1 sends the wrapped JSON unchanged on the SYNC_FLOOR_PLAN event; any other
        // type lets the transferable choose the topic and encode the data.
        if( transferContext.getTransferType() == 1 ){
            publishEventStatus = dcDeviceClient.publishEvent( ConstUtil.SYNC_FLOOR_PLAN, event.toString(),
                    ConstUtil.QOS_LEVEL );
        }else{
            publishEventStatus = dcDeviceClient.publishEvent( transferable.getSyncFloorPlanTopicName(),
                    transferable.getSyncFloorPlanEventData( event.toString() ), ConstUtil.QOS_LEVEL );
        }

        String responseJsonFormat;

        // The reply code follows the boolean that publishEvent returns: 0141 for true, 0142 for
        // false.
        if( publishEventStatus ){
            responseJsonFormat = CommonUtil.responseCodeStatus( "0141", "Sync Floor Plan Success" );

        }else{
            responseJsonFormat = CommonUtil.responseCodeStatus( "0142", "Sync Floor Plan Fail" );
        }

        return responseJsonFormat;
    }

    @Override
    public String login( String hostUrl, DeviceVo deviceVo ) throws Exception {

        // Kept in the field, so later calls to login(deviceVo) keep using this host.
        bluemixServerHost = hostUrl;
        return login( deviceVo );
    }

    /**
     * Returns the server's code and status as formatted by responseCodeStatus, or null when the
     * request, the read or the parsing throws; only code 0121 also connects the platform client.
     */
    @Override
    public String login( DeviceVo deviceVo ) throws Exception {

        URL obj = new URL( bluemixServerHost + ConstUtil.VERIFYACCOUNTDEVICE );

        // The three null arguments select the default key managers, trust managers and random
        // source.
        SSLContext sslContext = SSLContext.getInstance( "TLSv1.2" );

        sslContext.init( null, null, null );

        SSLSocketFactory socketFactory = new Tls12SocketFactory( sslContext.getSocketFactory() );

        // Sets the JVM-wide default for HttpsURLConnection, so connections opened afterwards
        // anywhere in the process without their own factory also use this wrapped factory.
        HttpsURLConnection.setDefaultSSLSocketFactory( socketFactory );

        HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();

        con.setRequestMethod( "POST" );
        con.setRequestProperty( "Content-Type", "application/json; charset=UTF-8" );
        // Fixed header credentials travel separately from the account credentials sent in the
        // body.
        con.setRequestProperty( "username", ConstUtil.HEADER_USERNAME );
        con.setRequestProperty( "password", ConstUtil.HEADER_PASSWORD );
        con.setDoOutput( true );

        DataOutputStream wr = null;

        BufferedReader in = null;

        try {
            JsonObject login = new JsonObject();

            login.addProperty( "mail", deviceVo.getCustomer().getMail() );
            // The password is encrypted with the instance AES key and IV before it is added.
            login.addProperty( "password",
                    CommonUtil.Encrypt( key, ips, deviceVo.getCustomer().getPassword() ) );
            login.addProperty( "dcid", deviceVo.getDCID() );
            login.addProperty( "dcVersion", deviceVo.getDCVersion() );
            login.addProperty( "appDeviceVersion", deviceVo.getAppVersion() );
            login.addProperty( "bcmVersion", deviceVo.getBCMVersion() );

            wr = new DataOutputStream( con.getOutputStream() );
            wr.write( login.toString().getBytes( "utf-8" ) );
            wr.flush();
            wr.close();

            // Sends the request. For an HTTP error status, getInputStream below throws
            // IOException, which lands in the catch and makes the method return null.
            con.getResponseCode();

            in = new BufferedReader( new InputStreamReader( con.getInputStream() ) );

            String inputLine;
            StringBuffer response = new StringBuffer();

            while( ( inputLine = in.readLine() ) != null ){
                response.append( inputLine );
            }
            in.close();

            JsonParser jp = new JsonParser();

            // A body that is not a JSON object throws here and also leads to a null return.
            JsonObject jsonObject = jp.parse( response.toString() ).getAsJsonObject();

            if( !jsonObject.isJsonNull() ){

                String ResponseCode = CommonUtil.verifyObjValue( jsonObject, "ResponseCode" );

                String ResponseStatus = CommonUtil.verifyObjValue( jsonObject, "ResponseStatus" );

                // 0121 marks a successful login; any other code skips connecting and is returned
                // as the server sent it.
                if( ResponseCode.equals( "0121" ) ){
                    JsonArray result = jsonObject.getAsJsonArray( "Result" );

                    // Only the first element of Result is used.
                    JsonObject jsonResult = (JsonObject) result.get( 0 );

                    String IBOrgID = CommonUtil.verifyObjValue( jsonResult, "IBOrgID" );

                    String IBAuthMethod = CommonUtil.verifyObjValue( jsonResult, "IBAuthMethod" );

                    String IBAuthToken = CommonUtil.verifyObjValue( jsonResult, "IBAuthToken" );

                    String IBDeviceType = CommonUtil.verifyObjValue( jsonResult, "IBDeviceType" );

                    String IBDeviceID = CommonUtil.verifyObjValue( jsonResult, "IBDeviceID" );

                    String floorPlanGuid = CommonUtil.verifyObjValue( jsonResult, "Guid" );

                    deviceVo.setIBOrgID( IBOrgID );

                    deviceVo.setIBAuthMethod( IBAuthMethod );

                    deviceVo.setIBAuthToken( IBAuthToken );

                    deviceVo.setIBDeviceType( IBDeviceType );

                    deviceVo.setIBDeviceID( IBDeviceID );

                    // Every login connects with a clean session.
                    deviceVo.setIBCleanSession( "true" );

                    // Order matters: connect creates dcDeviceClient and dcAppCallBack, which the
                    // next two calls use.
                    connect( deviceVo );

                    // Publishes the login-date event; whether it succeeds does not change the
                    // reply.
                    updateLoginDate( deviceVo );

                    dcAppCallBack.setDcGUID( floorPlanGuid );

                    DeviceServiceImpl.deviceVo = deviceVo;

                }

                return CommonUtil.responseCodeStatus( ResponseCode, ResponseStatus );

            }

        } catch( Exception e ) {
            e.printStackTrace();
        } finally {
            // the streams stay null when the connection fails before they are opened
            if( wr != null ){
                wr.close();
            }
            if( in != null ){
                in.close();
            }
        }

        // Reached after a caught exception.
        return null;
    }

    @Override
    public String logout() throws Exception {

        // Always replies 0128, whether or not a client existed; the cached GUID and the static
        // deviceVo are left unchanged.
        super.disconnect();

        String responseText = CommonUtil.responseCodeStatus( "0128", "Logout Success" );

        return responseText;
    }

    /**
     * Returns the boolean from publishEvent, or false after printing an exception thrown while
     * building or publishing the event.
     */
    private boolean updateLoginDate( DeviceVo deviceVo )
    {

        boolean publishEventStatus = false;

        try {
            publishEventStatus = dcDeviceClient.publishEvent( transferable.getDeviceUpdateLoginDateTopicName(),
                    transferable.getDeviceUpdLoginDateEventData( deviceVo ), ConstUtil.QOS_LEVEL );
        } catch( Exception ex ) {
            ex.printStackTrace();
        }

        return publishEventStatus;
    }

    @Override
    public String getFloorPlanGUID() throws Exception {

        String responseText;

        // Reads the GUID last set by login, syncFloorPlan or an incoming GUID response.
        String dcGUID = dcAppCallBack.getDcGUID();

        // With no cached GUID, publishes a request event with no payload and replies 0000 without
        // a result. The answer arrives later as a dc-get-fp-guid-response command, which fills the
        // cache for the next call.
        if( dcGUID == null ){

            if( super.isConnected() ){
                dcDeviceClient.publishEvent( ConstUtil.DC_GET_FLOOR_PLAN_ID, null, ConstUtil.QOS_LEVEL );

                responseText = CommonUtil.responseCodeStatus( "0000", "Success" );

            }else{
                responseText = CommonUtil.responseCodeStatus( "1011", "IoT Not Connect" );
            }

        }else{
            // Example: after login cached GUID g, the reply carries code 0000 with g as its
            // result.
            responseText = CommonUtil.responseResult( "0000", "Success", dcGUID );
        }

        return responseText;
    }

    @Override
    public void disconnect() throws Exception {
        super.disconnect();
    }

    /**
     * Receives platform commands, caches the floor plan GUID, and forwards device, portal and
     * password-confirm commands to each CommandListener from CommandDispatcher. It also runs as a
     * thread that takes commands from its own queue.
     */
    private static class DcAppCommandCallback implements CommandCallback, Runnable {

        private DeviceClient deviceClient;

        /**
         * Holds the enumeration from the latest notifySysCommand call and is replaced on each
         * call.
         */
        private Enumeration listenertList = null;

        /**
         * Volatile because processCommand and the service's setDcGUID calls write it while
         * getFloorPlanGUID reads it from the caller's thread.
         */
        private volatile String dcGUID = null;

        private Transferable transferable = new TransferContext().getTransferable();

        /**
         * Built from the same constants as the service's pair; used to decrypt the password fields
         * of password-confirm commands.
         */
        private SecretKey key = new SecretKeySpec( ConstUtil.TRANSFER_KEY.getBytes(), "AES" );

        private IvParameterSpec ips = new IvParameterSpec( ConstUtil.TRANSFER_IV_PARAMETER.getBytes() );

        /**
         * Unbounded queue drained by run; take blocks while it is empty.
         */
        private BlockingQueue<Command> queue = new LinkedBlockingQueue<Command>();

        public DcAppCommandCallback( DeviceClient deviceClient ) {
            this.deviceClient = deviceClient;
        }

        public String getDcGUID() {
            return dcGUID;
        }

        public void setDcGUID( String dcGUID ) {
            this.dcGUID = dcGUID;
        }

        /**
         * The checks are separate ifs, so a GUID response is afterwards also compared against the
         * device, portal and password-confirm names.
         */
        @Override
        public void processCommand( Command cmd ) {
            String command = cmd.getCommand();
            String payload = cmd.getPayload();
            JsonParser parser = new JsonParser();

            // A GUID response replaces the cached GUID with the value the transferable extracts
            // from the payload.
            if( command.equals( "dc-get-fp-guid-response" ) ){
                getGUIDCommand( payload );
            }

            if( cmd.getCommand().equals( ConstUtil.COMMAND_DEVICE )
                    || cmd.getCommand().equals( ConstUtil.COMMAND_PORTAL ) ){
                // The payload must be a JSON object; otherwise the parser throws out of this
                // callback, because this branch has no catch.
                JsonObject cmdJsonObject = parser.parse( payload ).getAsJsonObject();

                // Tags the command with the name it arrived under, so listeners can tell device
                // commands from portal commands.
                cmdJsonObject.addProperty( "command_source", cmd.getCommand() );

                notifySysCommand( transferable.getDeviceProcessCommand( cmdJsonObject.toString() ) );

            }else if( cmd.getCommand().equals( ConstUtil.COMMAND_UPDATEPASSWORDCONFIRM ) ){
                // Any parse or decrypt failure is printed and no listener is notified.
                try {

                    Map<String, String> updPwdConfirmMap = new HashMap<String, String>();
                    JsonObject jsonObject = parser.parse( payload ).getAsJsonObject();

                    String password = CommonUtil.verifyObjValue( jsonObject, "password" );
                    String newpassword = CommonUtil.verifyObjValue( jsonObject, "newpassword" );

                    updPwdConfirmMap.put( "ResponseCode", CommonUtil.verifyObjValue( jsonObject, "ResponseCode" ) );
                    updPwdConfirmMap.put( "ResponseStatus", CommonUtil.verifyObjValue( jsonObject, "ResponseStatus" ) );
                    updPwdConfirmMap.put( "mail", CommonUtil.verifyObjValue( jsonObject, "mail" ) );
                    // Both password fields arrive encrypted and are passed to listeners decrypted.
                    updPwdConfirmMap.put( "password", CommonUtil.Decrypt( key, ips, password ) );
                    updPwdConfirmMap.put( "newpassword", CommonUtil.Decrypt( key, ips, newpassword ) );

                    notifySysCommand( transferable.getDeviceProcessCommand( CommonUtil.mapToJsonFormat( updPwdConfirmMap ) ) );

                } catch( Exception e ) {
                    e.printStackTrace();
                }
            }

        }

        private void getGUIDCommand( String sysCommand )
        {
            dcGUID = transferable.getDeviceFloorPlanGUID( sysCommand );
        }

        @Override
        public void run() {

            // Never exits: an interrupt is printed and the loop goes back to waiting.
            while( true ){
                Command cmd;

                try {
                    cmd = queue.take();
                } catch( InterruptedException e ) {
                    e.printStackTrace();
                    continue;
                }

                // Names are matched ignoring case; a command matching neither name is dropped.
                if( cmd.getCommand().equalsIgnoreCase( ConstUtil.NOTIFY_COMMAND_NAME ) ){
                    processBackupCommand();
                }

                if( cmd.getCommand().equalsIgnoreCase( ConstUtil.STATUS_COMMAND_NAME ) ){
                    this.processRestoreCommand( cmd );
                }
            }
        }

        private void processBackupCommand()
        {}

        private void processRestoreCommand( Command cmd )
        {}

        /**
         * Each listener from CommandDispatcher receives the same already-encoded string, in
         * enumeration order.
         */
        private void notifySysCommand( String sysCommand )
        {
            listenertList = CommandDispatcher.commandListeners();
            while( listenertList.hasMoreElements() ){
                ( (CommandListener) listenertList.nextElement() ).processSysCommand( sysCommand );
            }
        }
    }
}
