/*
 * Produces hex digests: MD5 of an optionally salted string, and HMAC-SHA256 of a value under a
 * string key. Both encode bytes with the platform default charset and output lowercase hex.
 */
package la.swapit.utils;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.Formatter;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import debug.log.Logger;

public class HashUtils {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static String md5(String source) {
        return saltedMd5(source, null);
    }

    public static String saltedMd5(String source, String salt) {
        // A null source gives an empty string without hashing.
        if (source == null) return "";
        StringBuffer sb = new StringBuffer();
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.reset();
            // The salt is prepended, e.g. salt "ab" and source "cd" hash "abcd"; a null or empty
            // salt adds nothing.
            if (!AppUtils.hasText(salt)) salt = "";
            String sourceWithSalt = salt + source;
            digest.update(sourceWithSalt.getBytes());
            byte[] data = digest.digest();
            for (int index = 0; index < data.length; index++) {
                // The 0xff mask turns the signed byte into 0–255, e.g. -1 becomes "ff"; single
                // digits get a leading zero, so the result is 32 characters.
                String hex = Integer.toHexString(0xff & data[index]);
                if(hex.length() == 1) sb.append('0');
                sb.append(hex);
            }
        } catch (NoSuchAlgorithmException e) {
            // The buffer stays empty here, so the method returns "".
            Logger.error(e, "Error generating Hash");
        }
        return sb.toString();
    }

    public static String hmacSha256(String value, String key) throws SignatureException {
        try {
            Key keySpec = new SecretKeySpec(key.getBytes(), "HmacSHA256");
            Mac mac = javax.crypto.Mac.getInstance(keySpec.getAlgorithm());
            mac.init(keySpec);
            // A 32-byte MAC becomes 64 hex characters.
            return toHex(mac.doFinal(value.getBytes()));
        } catch (NoSuchAlgorithmException e) {
            throw new SignatureException("error building signature, no such algorithm in device HmacSHA256");
        } catch (InvalidKeyException e) {
            throw new SignatureException("error building signature, invalid key HmacSHA256");
        }
    }

    public static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(2 * bytes.length);
        Formatter formatter = new Formatter(builder);
        for (byte b : bytes) {
            // For a byte, %02x formats negatives as unsigned, e.g. -1 gives "ff", and pads, e.g.
            // 10 gives "0a".
            formatter.format("%02x", b);
        }
        return builder.toString();
    }

}
