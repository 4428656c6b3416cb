/*
 * Stand-in for the cloud that the iot code and the DC's CloudDevice talk to: the HTTPS REST
 * account server ("Bluemix-Server": device and app login, register, notification flag, forgotten
 * password) on https://localhost:8443/, and IBM's Watson IoT platform (WatsonBroker, TLS MQTT on
 * 127.0.0.1:8883) with the cloud's answers to the requests that the DC and the apps send as events
 * (floor plan, its id and values, login date, password). Accounts live in memory and are made at
 * their first login or register, like a sign-in stand-in; an app's login finds its DC through the
 * account. A DC's platform device id is its DCID without colons. The codes that the iot code names
 * (0121, 0101, 0126, 0129, 0134) mean what it reads; 0000, 0102, 0122, 0133 and 0135 are the
 * stand-in's own. The certificate is made at start: the folder it writes (default target/cloud)
 * holds truststore.jks (for -Djavax.net.ssl.trustStore) and hosts (for -Djdk.net.hosts.file),
 * which maps the platform's host name of the org "standin" to 127.0.0.1.
 */
package com.elsalia.host.cloud;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.elsalia.iot.util.CommonUtil;
import com.elsalia.iot.util.ConstUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class CloudStandIn implements WatsonBroker.Backend {

    public static final String ORG = "standin";
    public static final String DEVICE_TYPE = "dc";
    public static final int REST_PORT = 8443;
    public static final int MQTT_PORT = 8883;
    private static final String STORE_PASSWORD = "changeit";

    private final SecretKey key = new SecretKeySpec( ConstUtil.TRANSFER_KEY.getBytes(), "AES" );
    private final IvParameterSpec ips = new IvParameterSpec( ConstUtil.TRANSFER_IV_PARAMETER.getBytes() );

    private final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
    private final Map<String, Dc> dcs = new ConcurrentHashMap<String, Dc>();
    private final Map<String, App> apps = new ConcurrentHashMap<String, App>();

    private final WatsonBroker broker = new WatsonBroker( this );

    static class Account {
        String password;
        String dcid;
    }

    static class Dc {
        final String token = UUID.randomUUID().toString();
        String floorPlan;
        String guid;
        /** Last "receive" item of each equipment and io address. */
        final Map<String, JsonObject> status = new ConcurrentHashMap<String, JsonObject>();
    }

    static class App {
        final String apiKey = "a-" + ORG + "-" + UUID.randomUUID().toString().substring( 0, 8 );
        final String token = UUID.randomUUID().toString();
        String loginTime;
        String notificationFlag;
    }

    public static void main( String[] args ) throws Exception {
        if( !start( new File( args.length > 0 ? args[0] : "target/cloud" ) ) ){
            System.out.println( "cloud stand-in: one is already running" );
            return;
        }
        System.out.println( "cloud stand-in: REST https://localhost:" + REST_PORT + "/, MQTT "
                + ORG + ".messaging.internetofthings.ibmcloud.com:" + MQTT_PORT );
    }

    /**
     * Starts the stand-in, writing its certificate and hosts file to dir, unless one already
     * listens on this machine (a run's, or another class loader's in this JVM); false then.
     */
    public static synchronized boolean start( File dir ) throws Exception {
        try( Socket s = new Socket() ){
            s.connect( new InetSocketAddress( "127.0.0.1", REST_PORT ), 1000 );
            return false;
        } catch( IOException e ) {
            // none yet
        }
        new CloudStandIn().listen( dir );
        return true;
    }

    private void listen( File dir ) throws Exception {
        dir.mkdirs();
        File keystore = new File( dir, "keystore.p12" );
        File cert = new File( dir, "standin.cer" );
        File truststore = new File( dir, "truststore.jks" );
        keystore.delete();
        truststore.delete();
        keytool( "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=localhost", "-ext",
                "SAN=dns:localhost,dns:" + ORG + ".messaging.internetofthings.ibmcloud.com,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", STORE_PASSWORD );
        keytool( "-exportcert", "-alias", "standin", "-keystore", keystore.getPath(), "-storepass", STORE_PASSWORD,
                "-file", cert.getPath() );
        keytool( "-importcert", "-noprompt", "-alias", "standin", "-file", cert.getPath(), "-storetype", "JKS",
                "-keystore", truststore.getPath(), "-storepass", STORE_PASSWORD );
        try( Writer w = Files.newBufferedWriter( new File( dir, "hosts" ).toPath() ) ){
            w.write( "127.0.0.1 localhost " + ORG + ".messaging.internetofthings.ibmcloud.com\n" );
        }

        KeyStore ks = KeyStore.getInstance( "PKCS12" );
        try( InputStream in = new FileInputStream( keystore ) ){
            ks.load( in, STORE_PASSWORD.toCharArray() );
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
        kmf.init( ks, STORE_PASSWORD.toCharArray() );
        SSLContext ssl = SSLContext.getInstance( "TLSv1.2" );
        ssl.init( kmf.getKeyManagers(), null, null );

        broker.start( ssl, MQTT_PORT );
        HttpsServer rest = HttpsServer.create( new InetSocketAddress( "127.0.0.1", REST_PORT ), 50 );
        rest.setHttpsConfigurator( new HttpsConfigurator( ssl ) );
        rest.setExecutor( Executors.newCachedThreadPool() );
        rest.createContext( "/", new HttpHandler() {
            public void handle( HttpExchange exchange ) throws IOException {
                serve( exchange );
            }
        } );
        rest.start();
    }

    private static void keytool( String... args ) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add( System.getProperty( "java.home" ) + "/bin/keytool" );
        command.addAll( Arrays.asList( args ) );
        Process p = new ProcessBuilder( command ).redirectErrorStream( true ).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy( p.getInputStream(), out );
        if( p.waitFor() != 0 ){
            throw new IOException( "keytool " + args[0] + ": " + out );
        }
    }

    private static void copy( InputStream in, OutputStream out ) throws IOException {
        byte[] buffer = new byte[4096];
        for( int n; ( n = in.read( buffer ) ) > 0; ){
            out.write( buffer, 0, n );
        }
    }

    // REST

    private void serve( HttpExchange exchange ) throws IOException {
        String path = exchange.getRequestURI().getPath().substring( 1 );
        JsonObject reply;
        if( !ConstUtil.HEADER_USERNAME.equals( exchange.getRequestHeaders().getFirst( "username" ) )
                || !ConstUtil.HEADER_PASSWORD.equals( exchange.getRequestHeaders().getFirst( "password" ) ) ){
            reply = null;
            exchange.sendResponseHeaders( 401, -1 );
        }else{
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            copy( exchange.getRequestBody(), body );
            JsonObject request = JsonParser.parseString( body.toString( "UTF-8" ) ).getAsJsonObject();
            try {
                reply = answer( path, request );
            } catch( Exception e ) {
                reply = null;
            }
            if( reply == null ){
                exchange.sendResponseHeaders( 404, -1 );
            }else{
                byte[] bytes = reply.toString().getBytes( StandardCharsets.UTF_8 );
                exchange.getResponseHeaders().set( "Content-Type", "application/json; charset=UTF-8" );
                exchange.sendResponseHeaders( 200, bytes.length );
                exchange.getResponseBody().write( bytes );
            }
        }
        System.out.println( "cloud stand-in: POST /" + path + " -> " + ( reply == null ? "error" : reply.get( "ResponseCode" ) ) );
        exchange.close();
    }

    private JsonObject answer( String path, JsonObject request ) throws Exception {
        String mail = text( request, "mail" );
        if( path.equals( ConstUtil.VERIFYACCOUNTDEVICE ) ){
            Account account = account( mail, decrypt( request ), false );
            if( account == null ){
                return code( "0122", "Account or Password Error" );
            }
            String dcid = deviceId( text( request, "dcid" ) );
            account.dcid = dcid;
            Dc dc = dc( dcid );
            JsonObject result = new JsonObject();
            result.addProperty( "IBOrgID", ORG );
            result.addProperty( "IBAuthMethod", "token" );
            result.addProperty( "IBAuthToken", dc.token );
            result.addProperty( "IBDeviceType", DEVICE_TYPE );
            result.addProperty( "IBDeviceID", dcid );
            result.addProperty( "Guid", dc.guid );
            JsonArray results = new JsonArray();
            results.add( result );
            JsonObject reply = code( "0121", "Login Success" );
            reply.add( "Result", results );
            return reply;
        }
        if( path.equals( ConstUtil.VERIFYACCOUNTREMOTE ) ){
            Account account = account( mail, decrypt( request ), false );
            if( account == null ){
                return code( "0122", "Account or Password Error" );
            }
            App app = app( text( request, "appid" ) );
            app.loginTime = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" ).format( new Date() );
            app.notificationFlag = text( request, "notificationFlag" );
            boolean online = account.dcid != null && broker.isDeviceConnected( DEVICE_TYPE, account.dcid );
            JsonObject result = new JsonObject();
            result.addProperty( "OnlineStatus", online ? "1" : "0" );
            result.addProperty( "LoginTime", app.loginTime );
            result.addProperty( "IBOrgID", ORG );
            result.addProperty( "IBAuthMethod", "apikey" );
            result.addProperty( "IBAuthToken", app.token );
            result.addProperty( "IBDeviceType", DEVICE_TYPE );
            result.addProperty( "IBDeviceID", account.dcid );
            result.addProperty( "IBDeviceAuthToken", account.dcid == null ? null : dc( account.dcid ).token );
            result.addProperty( "IBID", text( request, "appid" ) );
            result.addProperty( "IBAPIKey", app.apiKey );
            JsonObject reply = code( "0121", "Login Success" );
            reply.add( "Result", result );
            return reply;
        }
        if( path.equals( ConstUtil.REGISTER ) || path.equals( ConstUtil.REGISTER_UPDATEACCOUNT )
                || path.equals( ConstUtil.REGISTER_UPDATEDC ) ){
            // registerUpdateAccount sets the account's password anew
            Account account = account( mail, decrypt( request ), path.equals( ConstUtil.REGISTER_UPDATEACCOUNT ) );
            if( account == null ){
                return code( "0102", "Account Already Exists" );
            }
            account.dcid = deviceId( text( request, "dcid" ) );
            dc( account.dcid );
            app( text( request, "appid" ) ).notificationFlag = text( request, "notificationFlag" );
            JsonObject result = new JsonObject();
            result.addProperty( "mail", mail );
            result.addProperty( "dcid", account.dcid );
            JsonArray results = new JsonArray();
            results.add( result );
            JsonObject reply = code( "0101", "Register Success" );
            reply.add( "Result", results );
            return reply;
        }
        if( path.equals( "mobilePushNotification" ) ){
            App app = apps.get( text( request, "appID" ) );
            if( app == null ){
                return code( "0135", "App Not Found" );
            }
            app.notificationFlag = text( request, "notificationFlag" );
            return code( "0000", "Success" );
        }
        if( path.equals( ConstUtil.FORGETPASSWORDREMOTE ) ){
            if( mail == null || !accounts.containsKey( mail ) ){
                return code( "0134", "Request Forget Password Fail" );
            }
            System.out.println( "cloud stand-in: password reset mail to " + mail );
            return code( "0133", "Request Forget Password Success" );
        }
        return null;
    }

    /** The account, made at its first use; null when the password is wrong. */
    private synchronized Account account( String mail, String password, boolean setPassword ) {
        Account account = accounts.get( mail );
        if( account == null ){
            account = new Account();
            account.password = password;
            accounts.put( mail, account );
        }
        if( setPassword ){
            account.password = password;
        }
        return account.password.equals( password ) ? account : null;
    }

    /** The platform's device id of a DC: its DCID (a Bluetooth address) without the colons. */
    private static String deviceId( String dcid ) {
        return dcid.replace( ":", "" );
    }

    private synchronized Dc dc( String dcid ) {
        Dc dc = dcs.get( dcid );
        if( dc == null ){
            dc = new Dc();
            dcs.put( dcid, dc );
        }
        return dc;
    }

    private synchronized App app( String appid ) {
        App app = apps.get( appid );
        if( app == null ){
            app = new App();
            apps.put( appid, app );
        }
        return app;
    }

    private String decrypt( JsonObject request ) throws Exception {
        return CommonUtil.Decrypt( key, ips, text( request, "password" ) );
    }

    private static String text( JsonObject o, String name ) {
        JsonElement e = o.get( name );
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonObject code( String code, String status ) {
        JsonObject reply = new JsonObject();
        reply.addProperty( "ResponseCode", code );
        reply.addProperty( "ResponseStatus", status );
        return reply;
    }

    // MQTT

    @Override
    public boolean authorize( String clientId, String user, String password ) {
        String[] parts = clientId.split( ":", 4 );
        if( parts.length == 4 && parts[0].equals( "d" ) && parts[1].equals( ORG ) && parts[2].equals( DEVICE_TYPE ) ){
            Dc dc = dcs.get( parts[3] );
            return dc != null && "use-token-auth".equals( user ) && dc.token.equals( password );
        }
        // Unlike the Watson IoT platform, where the app id after the org is whatever the
        // application picks and only the API key and token authenticate it, an application is
        // accepted here only under an app id that has logged in over REST, and only with the key
        // and token that login gave it.
        if( parts.length == 3 && parts[0].equals( "a" ) && parts[1].equals( ORG ) ){
            App app = apps.get( parts[2] );
            return app != null && app.apiKey.equals( user ) && app.token.equals( password );
        }
        return false;
    }

    @Override
    public boolean onEvent( String type, String id, String event, String payload, String publisher ) {
        Dc dc = dcs.get( id );
        if( dc == null ){
            return false;
        }
        JsonElement data = JsonParser.parseString( payload );
        if( event.equals( ConstUtil.EVENT_DEVICE ) ){
            for( JsonElement item : data.getAsJsonObject().getAsJsonArray( "receive" ) ){
                JsonObject receive = item.getAsJsonObject();
                receive.addProperty( "time", new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" ).format( new Date() ) );
                dc.status.put( text( receive, "eqaddress" ) + "/" + text( receive, "ioaddress" ), receive );
            }
            return false;
        }
        JsonObject reply = new JsonObject();
        String command;
        String answer = null;
        if( event.equals( ConstUtil.UPDATE_LOGIN_DATE ) ){
            String appid = text( data.getAsJsonObject(), "appid" );
            App app = appid == null ? null : apps.get( appid );
            if( app == null ){
                return true; // the DC's own login
            }
            // the app that logged in before this one leaves
            reply.addProperty( "appid", appid );
            reply.addProperty( "LoginTime", app.loginTime );
            broker.sendCommand( type, id, "remote-disconnect", reply.toString() );
            command = "update-login-date-response";
            reply = code( "0000", "Success" );
        }else if( event.equals( ConstUtil.SYNC_FLOOR_PLAN ) ){
            // DeviceServiceImpl publishes the event as a JSON string
            JsonObject sync = JsonParser.parseString( data.getAsString() ).getAsJsonObject();
            dc.floorPlan = text( sync, "floorplanjsonstr" );
            dc.guid = text( JsonParser.parseString( dc.floorPlan ).getAsJsonObject(), "guid" );
            return true;
        }else if( event.equals( ConstUtil.DC_GET_FLOOR_PLAN_ID ) || event.equals( ConstUtil.REMOTE_GET_FLOOR_PLAN_ID ) ){
            command = event + "-response";
            reply.add( "floorplanid", dc.guid == null ? JsonNull.INSTANCE : new JsonPrimitive( dc.guid ) );
        }else if( event.equals( ConstUtil.GET_FLOOR_PLAN ) ){
            if( dc.floorPlan == null ){
                return true; // nothing synced yet
            }
            command = "get-floor-plan-response";
            answer = dc.floorPlan;
        }else if( event.equals( ConstUtil.GET_FLOOR_PLAN_STATUS ) ){
            command = "get-floor-plan-status-response";
            JsonArray values = new JsonArray();
            for( JsonObject receive : dc.status.values() ){
                JsonObject value = new JsonObject();
                value.addProperty( "IOID", text( receive, "ioaddress" ) );
                value.addProperty( "IOAddress", text( receive, "eqaddress" ) );
                value.addProperty( "FPValue", text( receive, "data" ) );
                value.addProperty( "ModifiedDate", text( receive, "time" ) );
                values.add( value );
            }
            reply.add( "floorplanstatus", values );
        }else if( event.equals( ConstUtil.UPDATE_PASSWORD ) ){
            JsonObject update = data.getAsJsonObject();
            String mail = text( update, "mail" );
            Account account = accounts.get( mail );
            boolean done = false;
            try {
                if( account != null && account.password.equals( CommonUtil.Decrypt( key, ips, text( update, "password" ) ) ) ){
                    account.password = CommonUtil.Decrypt( key, ips, text( update, "newpassword" ) );
                    done = true;
                }
            } catch( Exception e ) {
                // not AES text of the shared key
            }
            reply = done ? code( "0000", "Update Password Success" ) : code( "0129", "Update Password Fail" );
            reply.addProperty( "mail", mail );
            command = "update-password-response";
            // the DC learns the new password
            JsonObject confirm = reply.deepCopy();
            confirm.addProperty( "password", text( update, "password" ) );
            confirm.addProperty( "newpassword", text( update, "newpassword" ) );
            broker.sendCommand( type, id, ConstUtil.COMMAND_UPDATEPASSWORDCONFIRM, confirm.toString() );
        }else{
            return false;
        }
        System.out.println( "cloud stand-in: " + event + " from " + publisher + " -> " + command );
        broker.sendCommand( type, id, command, answer != null ? answer : reply.toString() );
        return true;
    }
}
