/*
 * Stand-in for the MQTT side of IBM's Watson IoT platform: a small MQTT 3.1/3.1.1 broker over TLS
 * on 127.0.0.1 (QoS 0 and 1, no retained or will messages). Like the platform it gives every
 * device its own topic space: a device ("d:org:type:id") publishes iot-2/evt/E/fmt/F and
 * subscribes iot-2/cmd/C/fmt/F, which are the application topics iot-2/type/T/id/I/evt/... and
 * .../cmd/... that applications ("a:org:appId") publish and subscribe. A device's connect and
 * disconnect are published on iot-2/type/T/id/I/mon. Credentials are checked with the cloud
 * stand-in, which also receives every event.
 */
package com.elsalia.host.cloud;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

import org.joda.time.DateTime;

import com.google.gson.JsonObject;

/**
 * Each accepted socket gets a Client on its own thread. Clients that pass CONNECT join the shared
 * list, and every routed message is offered to each of them. A client forwards a message only when
 * one of its subscription filters matches.
 */
public class WatsonBroker {

    /** Reason of a device's /mon message after an MQTT DISCONNECT. */
    public static final String REASON_NORMAL = "The connection has completed normally.";

    /** Checks credentials and takes the events that are addressed to the cloud. */
    public interface Backend {
        /**
         * Gets null for user or password when the CONNECT flags leave them out; false refuses the
         * connection with CONNACK return code 4.
         */
        boolean authorize( String clientId, String user, String password );

        /** True when the event is a request to the cloud and goes to no application. */
        boolean onEvent( String type, String id, String event, String payload, String publisher );
    }

    private final Backend backend;
    /**
     * Copy-on-write, so route and isDeviceConnected can iterate from any client thread while other
     * threads add or remove themselves.
     */
    private final List<Client> clients = new CopyOnWriteArrayList<Client>();

    public WatsonBroker( Backend backend ) {
        this.backend = backend;
    }

    public void start( SSLContext ssl, int port ) throws IOException {
        // Bound to the loopback address only, with a backlog of 50 pending connections.
        final ServerSocket server = ssl.getServerSocketFactory().createServerSocket( port, 50, InetAddress.getByName( "127.0.0.1" ) );
        // Accept and client threads are daemons, so open connections never keep the JVM running.
        Thread accept = new Thread( new Runnable() {
            public void run() {
                while( !server.isClosed() ){
                    try {
                        // A failed accept is swallowed and the loop rechecks isClosed before
                        // trying again.
                        final Socket s = server.accept();
                        Thread t = new Thread( new Runnable() {
                            public void run() {
                                new Client( s ).run();
                            }
                        }, "broker-client" );
                        t.setDaemon( true );
                        t.start();
                    } catch( IOException e ) {
                        // closed
                    }
                }
            }
        }, "broker-accept" );
        accept.setDaemon( true );
        accept.start();
    }

    /** True while the device has a connection. */
    public boolean isDeviceConnected( String type, String id ) {
        // Only clients that passed CONNECT are listed, and applications have a null deviceType,
        // which the first test skips.
        for( Client c : clients ){
            if( c.deviceType != null && c.deviceType.equals( type ) && c.deviceId.equals( id ) ){
                return true;
            }
        }
        return false;
    }

    /** Sends a command to a device (and to the applications that watch its commands). */
    public void sendCommand( String type, String id, String command, String payload ) {
        route( "iot-2/type/" + type + "/id/" + id + "/cmd/" + command + "/fmt/json",
                payload.getBytes( StandardCharsets.UTF_8 ) );
    }

    private void route( String topic, byte[] payload ) {
        // Every client is offered the message, the publisher included; deliver drops it where no
        // subscription matches.
        for( Client c : clients ){
            c.deliver( topic, payload );
        }
    }

    /** Publishes what the platform reports on a device's connection. */
    private void status( Client c, String action, String reason ) {
        JsonObject mon = new JsonObject();
        mon.addProperty( "Action", action );
        mon.addProperty( "Time", new DateTime().toString() );
        mon.addProperty( "ClientAddr", "127.0.0.1" );
        mon.addProperty( "ClientID", c.clientId );
        // Port, Protocol and ClientAddr are fixed values, as are ReadBytes and WriteBytes below.
        // WriteMsg and ReadMsg are the client's counts of publishes sent and received.
        mon.addProperty( "Port", 8883 );
        mon.addProperty( "Protocol", "mqtt4-ssl" );
        if( action.equals( "Disconnect" ) ){
            mon.addProperty( "User", c.user );
            mon.addProperty( "ConnectTime", c.connectTime );
            mon.addProperty( "WriteMsg", c.written );
            mon.addProperty( "ReadMsg", c.read );
            mon.addProperty( "ReadBytes", 0 );
            mon.addProperty( "WriteBytes", 0 );
            mon.addProperty( "Reason", reason );
        }
        // For a device this is "iot-2/type/T/id/I/mon".
        route( c.prefix + "mon", mon.toString().getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * Compares level by level, where "+" matches any one level and "#" matches the rest. For
     * example, "iot-2/type/+/id/+/evt/#" matches "iot-2/type/T/id/I/evt/temp/fmt/json".
     */
    static boolean matches( String filter, String topic ) {
        String[] f = filter.split( "/", -1 );
        String[] t = topic.split( "/", -1 );
        for( int i = 0; i < f.length; i++ ){
            // Checked before the length test, so "a/#" also matches "a" itself.
            if( f[i].equals( "#" ) ){
                return true;
            }
            if( i >= t.length || ( !f[i].equals( "+" ) && !f[i].equals( t[i] ) ) ){
                return false;
            }
        }
        // Reached when the filter runs out first, so "a/+" does not match "a/b/c".
        return f.length == t.length;
    }

    private class Client {
        final Socket socket;
        OutputStream out;
        String clientId;
        String user;
        String deviceType;
        String deviceId;
        /** "iot-2/type/T/id/I/" for a device, "" for an application. */
        String prefix = "";
        String connectTime;
        /**
         * Maps each filter to its granted QoS. Only the client's own thread writes it, while
         * deliver reads it from other clients' threads.
         */
        final Map<String, Integer> subscriptions = new ConcurrentHashMap<String, Integer>();
        /**
         * Packet id for outgoing QoS 1 publishes, kept between 1 and 65535.
         */
        int nextId = 1;
        int written;
        int read;
        /**
         * Set only by DISCONNECT, so any other end is reported as lost.
         */
        boolean normal;

        Client( Socket socket ) {
            this.socket = socket;
        }

        void run() {
            try {
                out = socket.getOutputStream();
                DataInputStream in = new DataInputStream( socket.getInputStream() );
                while( true ){
                    int header = in.readUnsignedByte();
                    int length = 0;
                    // Remaining length is seven bits per byte, low bits first, and a set top bit
                    // means more follow. For example, 0xC1 0x02 gives 65 + 2 × 128 = 321.
                    for( int shift = 0;; shift += 7 ){
                        int b = in.readUnsignedByte();
                        length |= ( b & 0x7F ) << shift;
                        if( ( b & 0x80 ) == 0 ){
                            break;
                        }
                    }
                    byte[] body = new byte[length];
                    in.readFully( body );
                    // The high nibble is the packet type and the low nibble is the flags (QoS bits
                    // for PUBLISH).
                    if( !packet( header >> 4, header & 0x0F, new Reader( body ) ) ){
                        break;
                    }
                }
            } catch( IOException e ) {
                // connection lost
            } finally {
                close();
                // remove is true only for a client that was added after a successful CONNECT, so
                // refused clients publish no status. Removing it first also keeps the Disconnect
                // message from going to itself.
                if( clients.remove( this ) && deviceType != null ){
                    status( this, "Disconnect", normal ? REASON_NORMAL : "The connection was lost." );
                }
            }
        }

        /** Handles one packet; false ends the connection. */
        boolean packet( int type, int flags, Reader r ) throws IOException {
            switch( type ){
            case 1: // CONNECT
                r.string(); // protocol name
                r.in.readUnsignedByte(); // level
                int connectFlags = r.in.readUnsignedByte();
                r.in.readUnsignedShort(); // keep alive
                clientId = r.string();
                // The will flag means a will topic and message follow; both are read and dropped.
                if( ( connectFlags & 0x04 ) != 0 ){
                    r.string();
                    r.string();
                }
                user = ( connectFlags & 0x80 ) != 0 ? r.string() : null;
                String password = ( connectFlags & 0x40 ) != 0 ? r.string() : null;
                if( !backend.authorize( clientId, user, password ) ){
                    send( 0x20, new byte[] { 0, 4 } );
                    return false;
                }
                // With a limit of 4, "d:org:type:id" gives type in parts[2] and id in parts[3],
                // and any further colons stay in the id.
                String[] parts = clientId.split( ":", 4 );
                if( parts[0].equals( "d" ) ){
                    deviceType = parts[2];
                    deviceId = parts[3];
                    prefix = "iot-2/type/" + deviceType + "/id/" + deviceId + "/";
                }
                // An existing connection with the same client id is closed. Its own thread then
                // removes it and reports a lost connection.
                for( Client old : clients ){
                    if( old.clientId.equals( clientId ) ){
                        old.close();
                    }
                }
                connectTime = new Date().toString();
                // CONNACK is sent before the client joins the list and the Connect status is
                // published, so the device gets no traffic ahead of its acknowledgement.
                send( 0x20, new byte[] { 0, 0 } );
                clients.add( this );
                if( deviceType != null ){
                    status( this, "Connect", null );
                }
                return true;
            case 3: // PUBLISH
                int qos = ( flags >> 1 ) & 3;
                String topic = r.string();
                int id = qos > 0 ? r.in.readUnsignedShort() : 0;
                // Counts received publishes; status reports this count as ReadMsg.
                read++;
                publish( topic, r.rest() );
                // acknowledged once the cloud has taken it
                if( qos > 0 ){
                    // QoS 1 gets PUBACK (0x40). QoS 2 gets PUBREC (0x50) and is completed by the
                    // PUBREL case below.
                    send( qos == 1 ? 0x40 : 0x50, new byte[] { (byte) ( id >> 8 ), (byte) id } );
                }
                return true;
            case 6: // PUBREL
                // Answers PUBREL with PUBCOMP, echoing its packet id.
                send( 0x70, r.rest() );
                return true;
            case 8: // SUBSCRIBE
            case 10: // UNSUBSCRIBE
                int packetId = r.in.readUnsignedShort();
                ByteArrayOutputStream ack = new ByteArrayOutputStream();
                ack.write( packetId >> 8 );
                ack.write( packetId );
                while( r.in.available() > 0 ){
                    // A device filter loses its leading "iot-2/" and gains the prefix. For
                    // example, "iot-2/cmd/+/fmt/json" becomes "iot-2/type/T/id/I/cmd/+/fmt/json".
                    String filter = prefix.length() > 0 ? prefix + r.string().substring( 6 ) : r.string();
                    if( type == 8 ){
                        // Requested QoS is capped at 1. Subscribing to the same filter again
                        // replaces its entry.
                        int granted = Math.min( r.in.readUnsignedByte(), 1 );
                        subscriptions.put( filter, granted );
                        ack.write( granted );
                    }else{
                        subscriptions.remove( filter );
                    }
                }
                // SUBACK carries the packet id and one granted byte per filter, while UNSUBACK
                // carries only the packet id.
                send( type == 8 ? 0x90 : 0xB0, ack.toByteArray() );
                return true;
            case 12: // PINGREQ
                send( 0xD0, new byte[0] );
                return true;
            case 14: // DISCONNECT
                normal = true;
                return false;
            // Acknowledgements from the client are ignored, and unacknowledged publishes are never
            // resent.
            default: // PUBACK, PUBREC, PUBCOMP
                return true;
            }
        }

        /** A device's topics are moved into its own space before they are routed. */
        void publish( String topic, byte[] payload ) {
            // For device T/I, "iot-2/evt/temp/fmt/json" becomes
            // "iot-2/type/T/id/I/evt/temp/fmt/json". Split, that gives nine parts with type at 2,
            // id at 4 and event at 6.
            String full = prefix.length() > 0 ? prefix + topic.substring( 6 ) : topic;
            String[] t = full.split( "/" );
            // An event the backend claims with true goes to no client; any other publish is
            // routed.
            if( t.length == 9 && t[0].equals( "iot-2" ) && t[5].equals( "evt" )
                    && backend.onEvent( t[2], t[4], t[6], new String( payload, StandardCharsets.UTF_8 ), clientId ) ){
                return;
            }
            route( full, payload );
        }

        void deliver( String topic, byte[] payload ) {
            Integer granted = null;
            for( Map.Entry<String, Integer> s : subscriptions.entrySet() ){
                if( matches( s.getKey(), topic ) ){
                    // One copy is sent even when several filters match, at the highest QoS they
                    // grant.
                    granted = granted == null ? s.getValue() : Math.max( granted, s.getValue() );
                }
            }
            if( granted == null ){
                return;
            }
            // Strips a device's prefix back to its own space, so
            // "iot-2/type/T/id/I/cmd/reboot/fmt/json" becomes "iot-2/cmd/reboot/fmt/json".
            String local = prefix.length() > 0 ? "iot-2/" + topic.substring( prefix.length() ) : topic;
            byte[] name = local.getBytes( StandardCharsets.UTF_8 );
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write( name.length >> 8 );
            body.write( name.length );
            body.write( name, 0, name.length );
            if( granted > 0 ){
                int id;
                // Locked because other clients' threads call deliver concurrently. The formula
                // wraps 65535 back to 1 and never yields 0.
                synchronized( this ){
                    id = nextId;
                    nextId = nextId % 0xFFFF + 1;
                }
                body.write( id >> 8 );
                body.write( id );
            }
            body.write( payload, 0, payload.length );
            try {
                // QoS goes into bits 1–2 of the header, so granted 1 gives 0x32.
                send( 0x30 | ( granted << 1 ), body.toByteArray() );
                written++;
            } catch( IOException e ) {
                // Closing the socket ends this client's read loop, whose finally removes it and
                // reports the disconnect.
                close();
            }
        }

        /**
         * Synchronized on the client, so packets written from different threads never interleave
         * on the stream.
         */
        synchronized void send( int header, byte[] body ) throws IOException {
            ByteArrayOutputStream p = new ByteArrayOutputStream();
            p.write( header );
            int n = body.length;
            // Inverse of the decoding in run: 321 gives 65 | 0x80 = 0xC1, then 0x02.
            do{
                int b = n % 128;
                n /= 128;
                p.write( n > 0 ? b | 0x80 : b );
            }while( n > 0 );
            p.write( body, 0, body.length );
            out.write( p.toByteArray() );
            out.flush();
        }

        void close() {
            try {
                socket.close();
            } catch( IOException e ) {
                // already closed
            }
        }
    }

    private static class Reader {
        final DataInputStream in;

        Reader( byte[] body ) {
            in = new DataInputStream( new ByteArrayInputStream( body ) );
        }

        String string() throws IOException {
            // An MQTT string is a two-byte big-endian length followed by that many UTF-8 bytes.
            byte[] b = new byte[in.readUnsignedShort()];
            in.readFully( b );
            return new String( b, StandardCharsets.UTF_8 );
        }

        byte[] rest() throws IOException {
            // For a stream over a byte array, available is exactly the number of unread bytes of
            // the packet body.
            byte[] b = new byte[in.available()];
            in.readFully( b );
            return b;
        }
    }
}
