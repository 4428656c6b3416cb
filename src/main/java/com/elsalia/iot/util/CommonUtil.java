/*
 * Static helpers for the iot code: AES/CBC text encryption carried as Base64, small JSON reply
 * bodies, a server address read from a properties file, parsing of the server's login time, and
 * whole-file UTF-8 reads and writes. No method keeps state between calls, and each call makes its
 * own Cipher, Gson or SimpleDateFormat.
 */
package com.elsalia.iot.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Helpers of the iot library: AES text, reply JSON, server property and files.
 */
public class CommonUtil {

    /**
     * PKCS5 padding lets text of any length be encrypted. CBC needs the caller's IvParameterSpec
     * to be 16 bytes, the AES block size, and decryption must use the same key and IV as
     * encryption.
     */
    private static final String CIPHER = "AES/CBC/PKCS5Padding";

    /** Server time of "LoginTime". */
    private static final String LOGIN_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /** AES/CBC of the UTF-8 text, as Base64. */
    public static String Encrypt( SecretKey key, IvParameterSpec ips, String text ) {
        // Every cipher failure, such as a wrong key length, is rethrown unchecked, unlike Decrypt.
        try {
            Cipher cipher = Cipher.getInstance( CIPHER );
            cipher.init( Cipher.ENCRYPT_MODE, key, ips );
            byte[] encrypted = cipher.doFinal( text.getBytes( StandardCharsets.UTF_8 ) );
            return Base64.getEncoder().encodeToString( encrypted );
        } catch( Exception e ) {
            throw new IllegalStateException( e );
        }
    }

    /**
     * Reverses Encrypt: Base64 text to bytes, then decryption, then UTF-8. Failures are thrown as
     * they are, e.g. IllegalArgumentException for bad Base64, and usually BadPaddingException when
     * the key or data does not match.
     */
    public static String Decrypt( SecretKey key, IvParameterSpec ips, String text ) throws Exception {
        Cipher cipher = Cipher.getInstance( CIPHER );
        cipher.init( Cipher.DECRYPT_MODE, key, ips );
        byte[] decrypted = cipher.doFinal( Base64.getDecoder().decode( text ) );
        return new String( decrypted, StandardCharsets.UTF_8 );
    }

    /** "Bluemix-Server" of user.dir/System.properties, null when there is none. */
    public static String getBluemixServerProperty() {
        String filepath = System.getProperty( "user.dir" ) + "/System.properties";
        Properties props = new Properties();
        // A missing or unreadable file gives null, the same as a file without the key.
        // Properties.load reads the stream as ISO-8859-1.
        try( InputStream in = new FileInputStream( filepath ) ) {
            props.load( in );
        } catch( IOException e ) {
            return null;
        }
        return props.getProperty( "Bluemix-Server" );
    }

    public static String responseCodeStatus( String code, String status ) {
        JsonObject response = new JsonObject();
        response.addProperty( "ResponseCode", code );
        response.addProperty( "ResponseStatus", status );
        return response.toString();
    }

    public static String responseCodeStatus( String appId, String code, String status ) {
        JsonObject response = new JsonObject();
        response.addProperty( "appid", appId );
        response.addProperty( "ResponseCode", code );
        response.addProperty( "ResponseStatus", status );
        return response.toString();
    }

    /**
     * Result is added as a JSON string, so JSON text passed in arrives quoted and escaped, not
     * nested.
     */
    public static String responseResult( String code, String status, String result ) {
        JsonObject response = new JsonObject();
        response.addProperty( "ResponseCode", code );
        response.addProperty( "ResponseStatus", status );
        response.addProperty( "Result", result );
        return response.toString();
    }

    /** The value as text, null when the key is missing or null. */
    public static String verifyObjValue( JsonObject jsonObject, String key ) {
        JsonElement value = jsonObject.get( key );
        if( value == null || value.isJsonNull() ){
            return null;
        }
        // Primitives come back without quotes, so the number 5 gives 5 and the string on gives on.
        // Arrays and objects come back as their JSON text.
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    public static String mapToJsonFormat( Map<String, String> map ) {
        // By default Gson skips map entries whose value is null, so {a=null, b=x} gives {"b":"x"}.
        return new Gson().toJson( map );
    }

    /** The server's "LoginTime"; the epoch when it can't be read. */
    public static Calendar dateFormatTransformCalendar( String date ) {
        Calendar calendar = Calendar.getInstance();
        try {
            // The text is parsed in the device's default time zone. A null or malformed date ends
            // up in the catch.
            calendar.setTime( new SimpleDateFormat( LOGIN_TIME_FORMAT ).parse( date ) );
        } catch( Exception e ) {
            e.printStackTrace();
            calendar.setTimeInMillis( 0 );
        }
        return calendar;
    }

    public static String readFile( String fileName ) throws IOException {
        File file = new File( fileName );
        // The buffer is sized from the file length up front. The loop keeps reading because one
        // read call may return fewer bytes than asked for, and it stops early at end of stream.
        byte[] content = new byte[(int) file.length()];
        try( InputStream in = new FileInputStream( file ) ) {
            int read = 0;
            while( read < content.length ){
                int n = in.read( content, read, content.length - read );
                if( n < 0 ){
                    break;
                }
                read += n;
            }
        }
        return new String( content, StandardCharsets.UTF_8 );
    }

    public static void writeFile( String fileName, String content ) {
        // FileOutputStream creates the file, or truncates an existing one, before writing.
        try( OutputStream out = new FileOutputStream( fileName ) ) {
            out.write( content.getBytes( StandardCharsets.UTF_8 ) );
        } catch( IOException e ) {
            throw new IllegalStateException( e );
        }
    }
}
