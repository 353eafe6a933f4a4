package com.brirevan.cougar.asca.utils;

import com.brirevan.cougar.asca.loader.mapping.MappingInfo;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Contains handy utility methods shared by many classes in the program.
 *
 */
public class Utils {

    public static final DateTimeFormatter ISO_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

    public static String md5(String message) {
        return DigestUtils.md5Hex(message);
    }

    public static PublicKey createRSAPublicKey(String encodedKey) throws InvalidKeySpecException, NoSuchAlgorithmException {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decodeBase64(encodedKey)));
    }

    public static PrivateKey createRSAPrivateKey(String encodedKey) throws InvalidKeySpecException, NoSuchAlgorithmException {
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decodeBase64(encodedKey)));
    }

    public static String signRSA(String message, PrivateKey privateKey) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(privateKey);
        byte[] bytes = message.getBytes();
        signer.update(bytes, 0, bytes.length);

        byte[] signature = signer.sign();

        return Base64.encodeBase64String(signature);
    }

    /**
     * Replaces the provided key with the converted version of the runDateTime to be used in an SQL query.
     *
     * @param info        MappingInfo instance
     * @param sql         is the raw query
     * @param key         is the key entry of interest such as `start-time` or `end-time`
     * @param runDateTime is the runtime
     * @return converted SQL
     */
    public static String replaceDateKey(MappingInfo info, String sql, String key, DateTime runDateTime) {
        String dt = ISO_FORMATTER.print(runDateTime);
        sql = StringUtils.replace(sql, "/" + key + "/", info.isAccess() ? "CDate('" + dt + "')" : "'" + dt + "'");
        return sql;
    }

    /**
     * This method will replace the startTime and endTime keys in the query.
     *
     * @param info        is the mapping info instance
     * @param sql         is the sql statement to check
     * @param runDateTime for substitution
     * @return converted SQL
     */
    public static String replaceDateKeys(MappingInfo info, String sql, DateTime runDateTime) {

        sql = replaceDateKey(info, sql, "start-time", runDateTime);
        sql = replaceDateKey(info, sql, "end-time", runDateTime);
        return sql;
    }
}
