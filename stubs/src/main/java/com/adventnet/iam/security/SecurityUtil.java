package com.adventnet.iam.security;

import com.adventnet.iam.IAMProxy;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the hosting server's sign-in (IAM) signing utility, which no registry serves. It
 * signs with no secret: the value only changes with the service name and the time.
 */
public class SecurityUtil {

    private SecurityUtil() {
    }

    /**
     * @return a signature of the form {@code <service name>:<time in ms>:<SHA-256 of both, hex>}.
     */
    public static String sign() {
        String signed = IAMProxy.getServiceName() + ":" + System.currentTimeMillis();
        try {
            StringBuilder signature = new StringBuilder(signed).append(':');
            for (byte b : MessageDigest.getInstance("SHA-256").digest(signed.getBytes(StandardCharsets.UTF_8))) {
                signature.append(String.format("%02x", b));
            }
            return signature.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
