/*
 * Checks that CommonUtil.Encrypt and Decrypt, given the same AES key and IV built from ConstUtil's
 * constants, round-trip a password, and that verifyObjValue returns reply fields as strings or
 * null.
 */
package com.elsalia.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.elsalia.iot.util.CommonUtil;
import com.elsalia.iot.util.ConstUtil;
import com.google.gson.JsonParser;
import com.google.gson.JsonObject;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** The iot library's password cipher and its reading of reply fields. */
public class CommonUtilTest {

    @Test
    public void passwordSurvivesEncryptAndDecrypt() throws Exception {
        SecretKey key = new SecretKeySpec(ConstUtil.TRANSFER_KEY.getBytes(), "AES");
        IvParameterSpec ips = new IvParameterSpec(ConstUtil.TRANSFER_IV_PARAMETER.getBytes());
        // The non-ASCII letter and the space show that more than plain ASCII survives the round
        // trip; the sealed form must also differ from the input.
        String sealed = CommonUtil.Encrypt(key, ips, "pässword 123");
        assertNotEquals("pässword 123", sealed);
        assertEquals("pässword 123", CommonUtil.Decrypt(key, ips, sealed));
    }

    @Test
    public void missingOrNullFieldReadsAsNull() {
        JsonObject reply = JsonParser.parseString("{\"ResponseCode\":\"0121\",\"Guid\":null,\"OnlineStatus\":1}")
                .getAsJsonObject();
        assertEquals("0121", CommonUtil.verifyObjValue(reply, "ResponseCode"));
        // A numeric field reads as its text, 1 as "1"; a field set to JSON null and a field that
        // is absent both read as null.
        assertEquals("1", CommonUtil.verifyObjValue(reply, "OnlineStatus"));
        assertNull(CommonUtil.verifyObjValue(reply, "Guid"));
        assertNull(CommonUtil.verifyObjValue(reply, "Result"));
    }
}
