/*
 * Stand-in: the tablet's MFi authentication chip on /dev/i2c-2, which AppleService reaches through
 * its native library. A Robolectric shadow of AppleService: the library is not loaded, and its
 * native calls reach this chip instead. The chip holds an RSA key made at its first use; its
 * "certificate" register gives the public key (X.509 encoded), and it signs a challenge with
 * SHA1withRSA. Registered for every start in robolectric.properties (shadows, instrumentedPackages).
 */
package com.elsalia.host;

import com.elsalia.bt.AppleService;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AppleService.class)
public class MfiChipStandIn {
    private static final String DEVICE = "/dev/i2c-2";
    private static final int SLAVE = 0x10;

    private static KeyPair key;
    private static byte[] challenge = new byte[0];
    private static byte[] signature = new byte[0];
    private static int status;

    /** The chip's public key, as its certificate registers give it. */
    public static synchronized PublicKey publicKey() {
        if (key == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(1024);
                key = generator.generateKeyPair();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return key.getPublic();
    }

    @Implementation
    protected static void __staticInitializer__() {
        // System.loadLibrary("AppleAuthentication") is left out: this chip answers instead.
    }

    @Implementation
    protected void applechipctrl(int command) {
    }

    @Implementation
    protected int open(String path) {
        return DEVICE.equals(path) ? 3 : -1;
    }

    @Implementation
    protected void close(int fp) {
    }

    @Implementation
    protected int gammaset(int gamma) {
        return 0;
    }

    @Implementation
    protected int read(int fp, int saddr, int subaddr, int[] rbuf, int len) {
        if (fp != 3 || saddr != SLAVE) {
            return -1;
        }
        byte[] value;
        synchronized (MfiChipStandIn.class) {
            byte[] certificate = publicKey().getEncoded();
            if (subaddr == 0x10) {
                value = new byte[] {(byte) status};
            } else if (subaddr == 0x11) {
                value = new byte[] {(byte) (signature.length >> 8), (byte) signature.length};
            } else if (subaddr == 0x12) {
                value = signature;
            } else if (subaddr == 0x30) {
                value = new byte[] {(byte) (certificate.length >> 8), (byte) certificate.length};
            } else if (subaddr > 0x30 && subaddr <= 0x3A) {
                int from = (subaddr - 0x31) * 128;
                value = Arrays.copyOfRange(certificate, Math.min(from, certificate.length),
                        Math.min(from + 128, certificate.length));
            } else {
                return -1;
            }
        }
        for (int i = 0; i < len; i++) {
            rbuf[i] = i < value.length ? value[i] & 0xff : 0;
        }
        return len;
    }

    @Implementation
    protected int write(int fp, int saddr, int subaddr, int[] wbuf, int len) {
        if (fp != 3 || saddr != SLAVE) {
            return -1;
        }
        synchronized (MfiChipStandIn.class) {
            if (subaddr == 0x20) {
                challenge = new byte[(wbuf[0] << 8) | wbuf[1]];
            } else if (subaddr == 0x21) {
                for (int i = 0; i < len && i < challenge.length; i++) {
                    challenge[i] = (byte) wbuf[i];
                }
            } else if (subaddr == 0x10 && wbuf[0] == 1) {
                // Control 1: sign the challenge; the status's high nibble 1 tells it is done.
                publicKey();
                try {
                    Signature signer = Signature.getInstance("SHA1withRSA");
                    signer.initSign(key.getPrivate());
                    signer.update(challenge);
                    signature = signer.sign();
                } catch (GeneralSecurityException e) {
                    throw new IllegalStateException(e);
                }
                status = 0x10;
            } else {
                return -1;
            }
        }
        return len;
    }
}
