/*
 * Implements the accessory side of a framed handshake with a connected device, using an
 * authentication chip reached over I2C through the native methods at the end of the class. The
 * constructor runs the chip control routine, reads the chip's authentication data into
 * DevAuthenticationBuf and builds the serial number from the Bluetooth address. StartIDPS builds
 * the first outgoing frame. After that, each incoming frame given to ReadDataFromiDevice is
 * checked and its transaction ID is stored in mTransID, and its command picks the next frame to
 * send: identification tokens, the authentication data in 227-byte chunks, or a challenge handed
 * to the chip. When a signature is requested, SendSignatureDatatoiPod reads the chip's answer and
 * frames it; outgoing frames share one layout of 0xFF 0x55, a length byte, 0x00, the command, a
 * two-byte transaction ID, the payload and a checksum.
 */
package com.elsalia.bt;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.util.Log;

import com.elsalia.ncspdc.model.DeviceStatusRecord;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.lang3.StringUtils;

public class AppleService {

    private static final String TAG = "AppleService";

    /**
     * Command codes: outgoing frames carry them in the fifth byte, and incoming frames are
     * dispatched on readBuf[3]. An incoming IAP_ACK carries a status byte and then the code of the
     * command it acknowledges.
     */
    public static final int IAP_ACK = 0x2;
    public static final int IAP_RequestTransportMaxPayloadSize = 0x11;
    public static final int IAP_ReturnTransportMaxPayloadSize = 0x12;
    public static final int IAP_GetDevAuthenticationInfo = 0x14;
    public static final int IAP_RetDevAuthenticationInfo = 0x15;
    public static final int IAP_GetDevAuthenticationSignature = 0x17;
    public static final int IAP_RetDevAuthenticationSignature = 0x18;
    public static final int IAP_AckDevAuthenticationInfo = 0x16;
    public static final int IAP_AckDevAuthenticationStatus = 0x19;
    public static final int IAP_GetiPodOptionsForLingo = 0x4B;
    public static final int IAP_RetiPodOptionsForLingo = 0x4C;
    public static final int IAP_SetFIDTokenValues = 0x39;
    public static final int IAP_RetFIDTokenValueACKs = 0x3A;
    public static final int IAP_StartIDPS = 0x38;
    public static final int IAP_EndIDPS = 0x3B;
    public static final int IAP_IDPSStatus = 0x3C;

    /**
     * Chunk size for sending the authentication data. A full chunk frame is 11 header bytes plus
     * 227 data bytes plus a checksum, 239 bytes in all, which fits both the single length byte
     * (235) and the 256-byte work buffer.
     */
    public static final int divisor_number = 227;
    /**
     * Filled by ReadDevAuthenticationBuf during construction and read chunk by chunk in
     * ReadDataFromiDevice; chunk n starts at offset n * 227.
     */
    public byte[] DevAuthenticationBuf = new byte[1024];
    public static final String sAccessoryManufacturer = "ASA";
    public static final String sAccessoryModelNumber = "1.12.126";
    /**
     * Not final because the constructor appends six address characters to it before any token
     * frame is built.
     */
    public String sAccessorySerialNumber = "NCSPDC";
    public static final String sAccessoryName = "NCSP3";
    public static final String sBundleSeedIDString = "A1B2C3D4E5";

    public static final String sProtocolString = "com.jensen.gadget";
    /**
     * Starts at 0x100 for StartIDPS, is replaced by the ID of every incoming frame that passes the
     * checks, and is incremented before some replies; SendSignatureDatatoiPod reuses whatever
     * value is current.
     */
    public int mTransID = 0x100;
    /**
     * Next chunk to send. IAP_GetDevAuthenticationInfo resets it to 0, and each chunk frame sent
     * advances it by one.
     */
    public int mDevAuthenticationIndex = 0;
    /**
     * Number of 227-byte chunks, rounded up. For 608 bytes of data that is 608 / 227 = 2 remainder
     * 154, so 3.
     */
    public int mDevAuthenticationSum = 0;
    /**
     * Byte count of the authentication data as read from the chip's two-byte big-endian length.
     */
    public int mDevAuthenticationLen = 0;

    /**
     * The chip control calls come first so that the chip has been set up before its data is read;
     * the data is read here so the chunk state is ready before any request for it arrives.
     */
    public AppleService() {
        initAppleIC();
        ReadDevAuthenticationBuf();

        // The serial number gets the last six hex digits of the Bluetooth address, so
        // AA:BB:CC:DD:EE:FF gives NCSPDCDDEEFF. Fewer than six characters after the colons are
        // removed, such as the empty string from a reflection failure, are appended as they are.
        String str = getBluetoothMacAddress();
        str = str.replace(":", "");
        str = str.substring(Math.max(0, str.length() - 6));

        sAccessorySerialNumber += str;
    }

    /**
     * Returns the adapter address as text with colons, or an empty string when the reflective
     * lookup fails, since every checked reflection exception is caught and dropped.
     */
    private static String getBluetoothMacAddress() {

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        String bluetoothMacAddress = "";

        // From Android 6.0, BluetoothAdapter.getAddress hands apps a fixed placeholder, so on
        // those versions the address is taken from the adapter's private mService object by
        // calling its getAddress method through reflection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Field mServiceField = mBluetoothAdapter.getClass().getDeclaredField("mService");
                mServiceField.setAccessible(true);
                Object btManagerService = mServiceField.get(mBluetoothAdapter);

                if (btManagerService != null) {
                    bluetoothMacAddress = (String) btManagerService.getClass()
                            .getMethod("getAddress").invoke(btManagerService);
                }
            } catch (NoSuchFieldException e) {

            } catch (NoSuchMethodException e) {

            } catch (IllegalAccessException e) {

            } catch (InvocationTargetException e) {

            }
        } else {
            // Before Android 6.0 the public call returns the real address.
            bluetoothMacAddress = mBluetoothAdapter.getAddress();
        }

        return bluetoothMacAddress;
    }

    /**
     * Calls the native control routine with 0 and then with 1, in that order.
     */
    public void initAppleIC() {
        applechipctrl(0);
        applechipctrl(1);
    }

    /**
     * Builds the opening frame from the current mTransID. With 0x100 it is FF 55 04 00 38 01 00
     * C3: the length byte is 7 - 2 - 1 = 4, the sum from the length byte onward is 4 + 0x38 + 1 =
     * 61, and 256 - 61 = 195 = 0xC3. The array is sized 8 to leave room for that checksum.
     */
    public byte[] StartIDPS() {

        byte[] commnad = new byte[8];
        int i = 0;
        int len = 0;
        int sum = 0;
        int index;

        len = i;
        i++;
        commnad[len] = (byte) 0xFF;
        len = i;
        i++;
        commnad[len] = (byte) 0x55;
        // Position of the length byte
        index = i;
        len = i;
        i++;
        commnad[len] = (byte) 0x00;
        len = i;
        i++;
        commnad[len] = (byte) 0x00;
        len = i;
        i++;
        commnad[len] = (byte) IAP_StartIDPS;
        len = i;
        i++;
        commnad[len] = (byte) ((mTransID >> 8) & 0xff);
        len = i;
        i++;
        commnad[len] = (byte) (mTransID & 0xff);
        // The length counts the bytes after the length byte and before the checksum, so the two
        // header bytes, the length byte itself and the checksum are left out.
        commnad[index] = (byte) (i - index - 1);

        // Sums from the length byte, not from 0xFF 0x55. Adding signed bytes and masking with 0xff
        // gives the same result mod 256 as unsigned sums, so the chosen checksum makes everything
        // from the length byte through the checksum add up to zero.
        for (len = index; len < i; len++) {
            sum = (sum + commnad[len]) & 0xff;
        }

        commnad[i] = (byte) ((256 - sum) & 0xff);
        return commnad;
    }

    /**
     * Expects an incoming frame that starts at 0x55 with no 0xFF byte, followed by length, 0x00,
     * command, two-byte transaction ID and payload. It returns null for a frame that fails any
     * check, a trimmed reply frame, or the 256-byte buffer as it stands for status-only cases.
     * Those are all zeros except after a passed status check (starting FF FE FD FC) and after a
     * signature request (starting 0x01).
     */
    public byte[] ReadDataFromiDevice(byte[] readBuf) {
        byte[] commnad = new byte[256];
        if (readBuf == null || readBuf.length < 6) {
            Log.d(TAG, "Unknow command!!!");
            return null;
        }
        // readBuf[1] is a signed byte, so a length of 0x80 or more reads as negative and is
        // rejected below; accepted payload lengths are 1 to 127.
        int readLen = readBuf[1];
        int i = 0;
        int j = 0;
        int index = 0;
        int len = 0;
        int sum = 0;

        commnad[0] = 0;

        // The frame needs readLen + 3 bytes: 0x55, the length byte, readLen bytes and the
        // checksum. This check comes before any index derived from readLen is used.
        if (readLen < 0 || readLen + 3 > readBuf.length) {
            String readMessage = convertToHexString(readBuf, readBuf.length);
            Log.d(TAG, "Unknow command!!!" + readMessage);
            return null;
        }

        if (readBuf[0] != (byte) 0x55 || readLen == 0 || readBuf[2] != 0x00) {
            String readMessage = convertToHexString(readBuf, readBuf[1] + 3);
            Log.d(TAG, "Unknow command!!!" + readMessage);
            return null;
        }

        // Adds the length byte, the readLen bytes and the checksum. For 55 06 00 02 01 00 00 38 BF
        // the sum is 6 + 2 + 1 + 0x38 + 0xBF = 256, whose low byte is 0, so the frame passes.
        for (i = 1; i <= (readLen + 2); i++) {
            sum += (int) readBuf[i];
        }

        if ((sum & 0xff) != 0) {
            Log.d(TAG, "Checksum error!!!");
            return null;
        }

        // Stores the peer's big-endian transaction ID so every reply built below echoes it, or the
        // value after it where it is incremented first.
        mTransID = ((readBuf[4] & 0xff) << 8) + (readBuf[5] & 0xff);

        sum = 0;
        switch (readBuf[3]) {
            case IAP_ACK:
                // An acknowledgement needs status 0x00 in readBuf[6] and the acknowledged command
                // in readBuf[7]. Any other acknowledged command leaves the buffer empty, and the
                // trimming at the end then returns four zero bytes.
                if (readBuf.length < 8 || readBuf[6] != 0x00)
                    return null;

                switch (readBuf[7]) {
                    case IAP_StartIDPS:

                        // An acknowledged StartIDPS is answered with
                        // IAP_RequestTransportMaxPayloadSize under the next transaction ID, with
                        // no payload.
                        mTransID++;

                        i = index;
                        index++;
                        commnad[i] = (byte) 0xFF;
                        i = index;
                        index++;
                        commnad[i] = 0x55;
                        len = index;
                        i = index;
                        index++;
                        commnad[i] = (byte) 0x00;
                        i = index;
                        index++;
                        commnad[i] = (byte) 0x00;
                        i = index;
                        index++;
                        commnad[i] = (byte) IAP_RequestTransportMaxPayloadSize;
                        i = index;
                        index++;
                        commnad[i] = (byte) ((mTransID >> 8) & 0xff);
                        i = index;
                        index++;
                        commnad[i] = (byte) (mTransID & 0xff);
                        commnad[len] = (byte) (index - len - 1);

                        for (i = len; i < index; i++) {
                            sum = (sum + commnad[i]) & 0xff;
                        }
                        commnad[index] = (byte) ((256 - sum) & 0xff);
                        break;

                    // An acknowledged chunk frame triggers the next chunk, without changing the
                    // transaction ID. Once every chunk has gone out the case breaks with an empty
                    // buffer, so four zero bytes are returned.
                    case IAP_RetDevAuthenticationInfo:
                        if (mDevAuthenticationIndex >= mDevAuthenticationSum) {
                            Log.d(TAG, "End RetDevAuthenticationInfo!!!");
                            break;
                        }
                        i = index;
                        index++;
                        commnad[i] = (byte) 0xFF;
                        i = index;
                        index++;
                        commnad[i] = 0x55;
                        len = index;
                        i = index;
                        index++;
                        commnad[i] = (byte) 0x00;
                        i = index;
                        index++;
                        commnad[i] = (byte) 0x00;
                        i = index;
                        index++;
                        commnad[i] = (byte) IAP_RetDevAuthenticationInfo;
                        i = index;
                        index++;
                        commnad[i] = (byte) ((mTransID >> 8) & 0xff);
                        i = index;
                        index++;
                        commnad[i] = (byte) (mTransID & 0xff);
                        i = index;
                        index++;
                        // Two fixed payload bytes, then the current chunk index and the last chunk
                        // index, and then the chunk data.
                        commnad[i] = (byte) 0x02;
                        i = index;
                        index++;
                        commnad[i] = (byte) 0x00;
                        i = index;
                        index++;

                        commnad[i] = (byte) mDevAuthenticationIndex;
                        i = index;
                        index++;
                        commnad[i] = (byte) (mDevAuthenticationSum - 1);
                        // Only the last chunk can be short. With 608 bytes, chunks 0 and 1 carry
                        // 227 bytes and chunk 2 carries 608 % 227 = 154, which gives a length byte
                        // of 11 + 154 - 3 = 162.
                        if ((mDevAuthenticationIndex == (mDevAuthenticationSum - 1)) && ((mDevAuthenticationLen % divisor_number) > 0)) {
                            System.arraycopy(DevAuthenticationBuf, (mDevAuthenticationIndex * divisor_number), commnad, index, (mDevAuthenticationLen % divisor_number));
                            index += (mDevAuthenticationLen % divisor_number);
                        } else {
                            System.arraycopy(DevAuthenticationBuf, (mDevAuthenticationIndex * divisor_number), commnad, index, divisor_number);
                            index += divisor_number;
                        }
                        commnad[len] = (byte) (index - len - 1);
                        for (i = len; i < index; i++) {
                            sum = (sum + commnad[i]) & 0xff;
                        }
                        commnad[index] = (byte) ((256 - sum) & 0xff);
                        mDevAuthenticationIndex++;
                        break;
                }
                break;

            // No frame is sent back. On status 0x00 the first four bytes become FF FE FD FC;
            // otherwise the buffer is returned all zero.
            case IAP_AckDevAuthenticationStatus:
                if (readBuf.length > 6 && readBuf[6] == 0x00) {
                    commnad[0] = (byte) 0xFF;
                    commnad[1] = (byte) 0xFE;
                    commnad[2] = (byte) 0xFD;
                    commnad[3] = (byte) 0xFC;
                    Log.d(TAG, "Authentication operation passed");
                } else {
                    Log.e(TAG, "Authentication operation failed!!!");
                }
                return commnad;

            // Answers with one IAP_SetFIDTokenValues frame under the next transaction ID. After
            // the transaction ID comes a token count byte and then each token as a length byte
            // followed by its bytes. Each token's length byte is written as 0 and patched once its
            // bytes are in place.
            case IAP_RetiPodOptionsForLingo:
                int tokenNum = 0;
                int tokenPos;
                int totalLen;

                mTransID++;

                i = index;
                index++;
                commnad[i] = (byte) 0xFF;
                i = index;
                index++;
                commnad[i] = 0x55;
                totalLen = index;
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                i = index;
                index++;
                commnad[i] = (byte) IAP_SetFIDTokenValues;
                i = index;
                index++;
                commnad[i] = (byte) ((mTransID >> 8) & 0xff);
                i = index;
                index++;
                commnad[i] = (byte) (mTransID & 0xff);
                // Number of tokens, filled in at the end
                tokenPos = index;
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                // First token: a length byte, later set to 12, then twelve fixed bytes.
                len = index;
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                i = index;
                index++;
                commnad[i] = (byte) 0x01;
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                i = index;
                index++;
                commnad[i] = (byte) 0x02;
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                i = index;
                index++;
                commnad[i] = (byte) 0x02;
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                commnad[len] = (byte) (index - len - 1);
                tokenNum++;

                // Second token: a length byte, later set to 10, then ten fixed bytes.
                len = index;
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                i = index;
                index++;
                commnad[i] = (byte) 0x01;
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                i = index;
                index++;
                commnad[i] = (byte) 0x02;
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                commnad[len] = (byte) (index - len - 1);
                tokenNum++;

                len = index;
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                i = index;
                index++;
                commnad[i] = (byte) 0x02;
                i = index;
                index++;
                commnad[i] = (byte) 0x01;
                // Name token: 00 02 01, the name bytes and a terminating zero. "NCSP3" gives a
                // length of 3 + 5 + 1 = 9.
                j = 0;
                byte[] tempBuf = sAccessoryName.getBytes();
                while (j < sAccessoryName.getBytes().length) {
                    i = index;
                    index++;
                    commnad[i] = tempBuf[j++];
                }
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                commnad[len] = (byte) (index - len - 1);
                tokenNum++;

                len = index;
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                i = index;
                index++;
                commnad[i] = (byte) 0x02;
                i = index;
                index++;
                commnad[i] = (byte) 0x04;
                // Takes the build display string up to its first space, splits it on dots
                // (StringUtils.split drops empty parts) and writes each part as one byte. "2.5.17
                // rel" gives 02 05 11. The string must contain a space and each part must be an
                // integer, or substring or parseInt throws.
                String[] tokens = StringUtils.split(Build.DISPLAY.substring(0, Build.DISPLAY.indexOf(" ")), ".");
                for (String token : tokens) {
                    i = index;
                    index++;
                    commnad[i] = (byte) Integer.parseInt(token);
                }
                commnad[len] = (byte) (index - len - 1);
                tokenNum++;

                len = index;
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                i = index;
                index++;
                commnad[i] = (byte) 0x02;
                i = index;
                index++;
                commnad[i] = (byte) 0x05;
                // The same dotted-number encoding, applied to the string returned by
                // DeviceStatusRecord.getBcmVersion().
                tokens = StringUtils.split(DeviceStatusRecord.getBcmVersion(), ".");
                for (String token : tokens) {
                    i = index;
                    index++;
                    commnad[i] = (byte) Integer.parseInt(token);
                }
                commnad[len] = (byte) (index - len - 1);
                tokenNum++;

                len = index;
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                i = index;
                index++;
                commnad[i] = (byte) 0x02;
                i = index;
                index++;
                commnad[i] = (byte) 0x06;
                j = 0;
                tempBuf = sAccessoryManufacturer.getBytes();
                while (j < sAccessoryManufacturer.getBytes().length) {
                    i = index;
                    index++;
                    commnad[i] = tempBuf[j++];
                }
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                commnad[len] = (byte) (index - len - 1);
                tokenNum++;

                len = index;
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                i = index;
                index++;
                commnad[i] = (byte) 0x02;
                i = index;
                index++;
                commnad[i] = (byte) 0x07;
                j = 0;
                tempBuf = sAccessoryModelNumber.getBytes();
                while (j < sAccessoryModelNumber.getBytes().length) {
                    i = index;
                    index++;
                    commnad[i] = tempBuf[j++];
                }
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                commnad[len] = (byte) (index - len - 1);
                tokenNum++;

                len = index;
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                i = index;
                index++;
                commnad[i] = (byte) 0x02;
                i = index;
                index++;
                commnad[i] = (byte) 0x08;
                j = 0;
                // Uses the serial number as completed in the constructor, for example 12
                // characters plus the 00 02 08 header and a zero, giving a length of 16.
                tempBuf = sAccessorySerialNumber.getBytes();
                while (j < sAccessorySerialNumber.getBytes().length) {
                    i = index;
                    index++;
                    commnad[i] = tempBuf[j++];
                }
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                commnad[len] = (byte) (index - len - 1);
                tokenNum++;

                len = index;
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                i = index;
                index++;
                commnad[i] = (byte) 0x02;
                i = index;
                index++;
                // Token of the 00 02 0C header followed by four zero bytes.
                commnad[i] = (byte) 0x0C;
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                commnad[len] = (byte) (index - len - 1);
                tokenNum++;

                len = index;
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                i = index;
                index++;
                commnad[i] = (byte) 0x04;
                i = index;
                index++;
                commnad[i] = (byte) 0x01;
                j = 0;
                // Protocol string token under the 00 04 01 header, ending in a zero byte.
                tempBuf = sProtocolString.getBytes();
                while (j < sProtocolString.getBytes().length) {
                    i = index;
                    index++;
                    commnad[i] = tempBuf[j++];
                }
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                commnad[len] = (byte) (index - len - 1);
                tokenNum++;

                len = index;
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                i = index;
                index++;
                // Last token, with the three-byte header 00 00 05 and a zero-terminated string. It
                // is not added to tokenNum, which is why the count written below adds one; ten
                // tokens are counted above, so the count byte is 11.
                commnad[i] = (byte) 0x05;
                j = 0;
                tempBuf = sBundleSeedIDString.getBytes();
                while (j < sBundleSeedIDString.getBytes().length) {
                    i = index;
                    index++;
                    commnad[i] = tempBuf[j++];
                }
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                commnad[len] = (byte) (index - len - 1);
                commnad[tokenPos] = (byte) (tokenNum + 1);
                // The frame length is patched only after every token is in place, because it
                // covers the count byte and all tokens.
                commnad[totalLen] = (byte) (index - totalLen - 1);

                for (i = totalLen; i < index; i++) {
                    sum = (sum + commnad[i]) & 0xff;
                }
                commnad[index] = (byte) ((256 - sum) & 0xff);
                break;

            // Nothing is sent back; the status byte is only logged and the zeroed buffer is
            // returned.
            case IAP_AckDevAuthenticationInfo:
                if (readBuf.length > 6 && readBuf[6] == 0x00) {
                    Log.d(TAG, "Authentication information supported");
                } else {
                    Log.d(TAG, " Certificate is invalid!!!");
                }
                return commnad;

            // Copies the 20 bytes after the transaction ID into the buffer and hands them to the
            // chip as its challenge. The incoming frame must hold at least 26 bytes or null is
            // returned.
            case IAP_GetDevAuthenticationSignature:
                if (readBuf.length < 6 + 20)
                    return null;
                System.arraycopy(readBuf, 6, commnad, 0, 20);
                SetChellengeData(commnad, 20);

                // Overwritten only after SetChellengeData has taken all 20 bytes, so the challenge
                // sent to the chip is intact. The returned buffer then starts with 0x01 instead of
                // 0xFF, and no frame is built here.
                commnad[0] = (byte) 0x01;
                return commnad;

            // Restarts the chunk sequence: chunk 0 is sent under the peer's own transaction ID,
            // and later chunks follow each acknowledgement in the IAP_ACK case.
            case IAP_GetDevAuthenticationInfo:
                mDevAuthenticationIndex = 0;

                i = index;
                index++;
                commnad[i] = (byte) 0xFF;
                i = index;
                index++;
                commnad[i] = (byte) 0x55;
                len = index;
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                i = index;
                index++;
                commnad[i] = (byte) IAP_RetDevAuthenticationInfo;
                i = index;
                index++;
                commnad[i] = (byte) ((mTransID >> 8) & 0xff);
                i = index;
                index++;
                commnad[i] = (byte) (mTransID & 0xff);
                i = index;
                index++;
                commnad[i] = (byte) 0x02;
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                i = index;
                index++;

                commnad[i] = (byte) mDevAuthenticationIndex;
                i = index;
                index++;
                commnad[i] = (byte) (mDevAuthenticationSum - 1);
                // Always copies a full 227 bytes for chunk 0 and does not use the shorter
                // last-chunk length.
                System.arraycopy(DevAuthenticationBuf, (mDevAuthenticationIndex * divisor_number), commnad, index, divisor_number);
                index += divisor_number;
                commnad[len] = (byte) (index - len - 1);
                for (i = len; i < index; i++) {
                    sum = (sum + commnad[i]) & 0xff;
                }
                commnad[index] = (byte) ((256 - sum) & 0xff);
                mDevAuthenticationIndex++;
                break;

            // Answers with IAP_GetiPodOptionsForLingo under the next transaction ID, with a single
            // 0x00 payload byte.
            case IAP_ReturnTransportMaxPayloadSize:
                mTransID++;

                i = index;
                index++;
                commnad[i] = (byte) 0xFF;
                i = index;
                index++;
                commnad[i] = 0x55;
                len = index;
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                i = index;
                index++;
                commnad[i] = (byte) IAP_GetiPodOptionsForLingo;
                i = index;
                index++;
                commnad[i] = (byte) ((mTransID >> 8) & 0xff);
                i = index;
                index++;
                commnad[i] = (byte) (mTransID & 0xff);
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                commnad[len] = (byte) (index - len - 1);

                for (i = len; i < index; i++) {
                    sum = (sum + commnad[i]) & 0xff;
                }
                commnad[index] = (byte) ((256 - sum) & 0xff);
                break;

            // Once the token values are acknowledged, IAP_EndIDPS is sent under the next
            // transaction ID with a single 0x00 payload byte.
            case IAP_RetFIDTokenValueACKs:
                mTransID++;

                i = index;
                index++;
                commnad[i] = (byte) 0xFF;
                i = index;
                index++;
                commnad[i] = 0x55;
                len = index;
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                i = index;
                index++;
                commnad[i] = (byte) IAP_EndIDPS;
                i = index;
                index++;
                commnad[i] = (byte) ((mTransID >> 8) & 0xff);
                i = index;
                index++;
                commnad[i] = (byte) (mTransID & 0xff);
                i = index;
                index++;
                commnad[i] = (byte) 0x00;
                commnad[len] = (byte) (index - len - 1);

                for (i = len; i < index; i++) {
                    sum = (sum + commnad[i]) & 0xff;
                }
                commnad[index] = (byte) ((256 - sum) & 0xff);
                break;


            // A status of 0 in readBuf[6] means success. Either way only a log line results and
            // the zeroed buffer is returned.
            case IAP_IDPSStatus:
                if (readBuf.length > 6 && readBuf[6] == 0)
                    Log.d(TAG, "The iPod received all required token-value fields");
                else
                    Log.d(TAG, "One or more required token-value fields were missing; IDPS fails.");
                return commnad;

            // Unrecognised commands are logged as hex and answered with the untouched all-zero
            // 256-byte buffer.
            default:
                String strdebug = convertToHexString(readBuf, readBuf[1] + 3);
                Log.d(TAG, "Unsupport command!!! " + strdebug);
                return commnad;

        }

        // Trims the buffer to the frame length plus the two header bytes, the length byte and the
        // checksum. Adding 256 and masking turns a signed length byte back into 0 to 255; a length
        // of 4 gives 8 bytes, and a length of 235 gives 239.
        byte[] data = new byte[(commnad[2] + 4 + 256) & 0xff];
        System.arraycopy(commnad, 0, data, 0, ((commnad[2] + 4 + 256) & 0xff));
        return data;
    }

    /**
     * Opens the bus, reads one value at sub-address 0x10 of device 0x10, closes the bus and
     * returns its upper four bits. If the read fails the value stays 0, so the result is 0.
     */
    public int CheckAuthenticationStatus() {
        int[] i2cbuf = new int[1];
        int slaveAddr = 0x10;
        int subAddr = 0x10;
        int fileHander = open("/dev/i2c-2");

        i2cbuf[0] = 0;
        if (read(fileHander, slaveAddr, subAddr, i2cbuf, 1) == -1) {
            Log.d(TAG, "Read error!!!");
        }

        close(fileHander);
        return (i2cbuf[0] >> 4);
    }

    /**
     * Writes three things to device 0x10 in order: 0 and len at sub-address 0x20, the challenge
     * bytes at 0x21, and 0x01 at 0x10. len must be at least 2, because the first write uses two
     * slots of the len-sized array.
     */
    public void SetChellengeData(byte[] write, int len) {
        int[] i2cbuf = new int[len];
        int slaveAddr = 0x10;
        int subAddr = 0x20;
        int fileHander = open("/dev/i2c-2");

        i2cbuf[0] = 0;
        i2cbuf[1] = len;
        if (write(fileHander, slaveAddr, subAddr, i2cbuf, 2) == -1) {
            Log.d(TAG, "Write error!!!");
        }

        // Copies signed bytes into ints, so a challenge byte of 0x80 or more reaches the native
        // write as a negative value.
        for (int j = 0; j < len; j++)
            i2cbuf[j] = write[j];
        subAddr = 0x21;
        if (write(fileHander, slaveAddr, subAddr, i2cbuf, len) == -1) {
            Log.d(TAG, "Write error!!!");
        }

        // set authentication control
        i2cbuf[0] = 0x01;
        subAddr = 0x10;
        if (write(fileHander, slaveAddr, subAddr, i2cbuf, 1) == -1) {
            Log.d(TAG, "Write error!!!");
        }

        close(fileHander);
    }

    /**
     * Builds an IAP_RetDevAuthenticationSignature frame from the current mTransID, which the
     * signature request left as the peer sent it. The signature bytes the chip holds become the
     * payload. The full 256-byte buffer is returned without trimming, with zeros after the
     * checksum.
     */
    public byte[] SendSignatureDatatoiPod() {
        byte[] commnad = new byte[256];
        int[] i2cbuf = new int[128];
        int i = 0;
        int len = 0;
        int sum = 0;
        int index = 0;
        int slaveAddr = 0x10;

        int fileHander = open("/dev/i2c-2");

        i = index;
        index++;
        commnad[i] = (byte) 0xFF;
        i = index;
        index++;
        commnad[i] = 0x55;
        len = index;
        i = index;
        index++;
        commnad[i] = (byte) 0x00;
        i = index;
        index++;
        commnad[i] = (byte) 0x00;
        i = index;
        index++;
        commnad[i] = (byte) IAP_RetDevAuthenticationSignature;
        i = index;
        index++;
        commnad[i] = (byte) ((mTransID >> 8) & 0xff);
        i = index;
        index++;
        commnad[i] = (byte) (mTransID & 0xff);

        int subAddr = 0x11;
        if (read(fileHander, slaveAddr, subAddr, i2cbuf, 2) == -1) {
            Log.d(TAG, "Read error!!!");
        }

        // Get Signature Len
        int SignatureDataLen = (i2cbuf[0] << 8) + i2cbuf[1];
        // The length comes from the two big-endian values read at 0x11 and is used directly as the
        // read count for 0x12 into a 128-slot array. A 128-byte signature makes a length byte of 7
        // + 128 - 3 = 132.
        subAddr = 0x12;
        // If this read fails, no payload is added and the frame still goes out with only its
        // header, length and checksum.
        if (read(fileHander, slaveAddr, subAddr, i2cbuf, SignatureDataLen) == -1) {
            Log.d(TAG, "Read error!!!");
        } else {
            for (int j = 0; j < SignatureDataLen; j++) {
                i = index;
                index++;
                commnad[i] = (byte) (i2cbuf[j] & 0xff);
            }
        }

        commnad[len] = (byte) (index - len - 1);

        for (i = len; i < index; i++) {
            sum = (sum + commnad[i]) & 0xff;
        }

        commnad[index] = (byte) ((256 - sum) & 0xff);

        close(fileHander);
        return commnad;
    }

    /**
     * Reads the two-byte length at 0x30, then the data in 128-byte blocks from sub-addresses 0x31
     * upward, then any remainder from the next sub-address. For 608 bytes that is four blocks at
     * 0x31 to 0x34 (512 bytes) and 96 bytes at 0x35. It returns 1 when every read succeeds and 0
     * if any fails, and it keeps going after a failure.
     */
    public int ReadDevAuthenticationBuf() {

        int fileHander;
        int slaveAddr;
        int i2cbuf[] = new int[128];
        int i = 0;
        int j = 0;
        int index = 0;
        int subAddr = 0;
        int status = 1;
        slaveAddr = 0x10;

        // Open Device
        fileHander = open("/dev/i2c-2");

        // Read authentication data length
        subAddr = 0x30;

        if (read(fileHander, slaveAddr, subAddr, i2cbuf, 2) == -1) {
            Log.d(TAG, "Read error!!!");
            status = 0;
        } else {
            Log.d(TAG, " buf0= " + Integer.toHexString(i2cbuf[0]) + " buf1= " + Integer.toHexString(i2cbuf[1]));
        }

        // If the length read fails the array still holds zeros, so the length and chunk count
        // become 0 and no blocks are read.
        mDevAuthenticationLen = (i2cbuf[0] << 8) + i2cbuf[1];

        // Chunking for sending uses 227 bytes while reading from the chip uses 128-byte blocks;
        // both walk the same contiguous DevAuthenticationBuf.
        mDevAuthenticationSum = mDevAuthenticationLen / divisor_number;
        if ((mDevAuthenticationLen % divisor_number) > 0)
            mDevAuthenticationSum++;

        for (i = 0; i < (mDevAuthenticationLen / 128); i++) {
            subAddr = 0x31 + i;

            if (read(fileHander, slaveAddr, subAddr, i2cbuf, 128) == -1) {
                Log.d(TAG, "Read error!!!");
                status = 0;
            } else {
                for (j = 0; j < 128; j++) {
                    DevAuthenticationBuf[index++] = (byte) (i2cbuf[j] & 0xff);
                }

                final byte[] AuthenticationBuf = new byte[128];
                System.arraycopy(DevAuthenticationBuf, (128 * i), AuthenticationBuf, 0, 128);
            }
        }

        if ((mDevAuthenticationLen % 128) > 0) {
            int remainder = mDevAuthenticationLen % 128;
            subAddr = (mDevAuthenticationLen / 128) + 0x31;

            if (read(fileHander, slaveAddr, subAddr, i2cbuf, remainder) == -1) {
                Log.d(TAG, "Read error!!!");
                status = 0;
            } else {
                for (j = 0; j < remainder; j++) {
                    DevAuthenticationBuf[index++] = (byte) (i2cbuf[j] & 0xff);
                }

                final byte[] AuthenticationBuf = new byte[remainder];
                System.arraycopy(DevAuthenticationBuf, (128 * (mDevAuthenticationLen / 128)), AuthenticationBuf, 0,
                        remainder);
            }
        }

        // Close Device
        close(fileHander);

        return status;
    }

    /**
     * Formats every byte of buf as minimal lowercase hex followed by a space; a byte of -1 prints
     * as "ff " and 5 prints as "5 ".
     */
    private String convertToHexString(byte[] buf, int nLength) { // 以十六进制将byte转换为String

        String strRev = new String();
        String tmp;
        for (int i = 0; i < buf.length; i++) {
            tmp = String.format("%01x ", buf[i]);
            strRev += tmp;
        }
        return strRev;
    }

    /**
     * The native routines below come from the AppleAuthentication library loaded in the static
     * block. open returns a handle that the callers pass to read, write and close.
     */
    public native void applechipctrl(int iTestCommand);

    public native int open(String str);

    /**
     * Like read, this returns -1 on failure, which is the only result the callers check.
     */
    public native int write(int fp, int saddr, int subaddr, int[] wbuf, int len);

    public native int read(int fp, int saddr, int subaddr, int[] rbuf, int len);

    public native void close(int iTestCommand);

    public native int gammaset(int gamma);

    static {
        // Runs when the class is first initialised, before any native method can be called; if the
        // library cannot be found, class initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("AppleAuthentication");
    }
}
