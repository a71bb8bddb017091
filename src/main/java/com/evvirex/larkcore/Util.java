/*
 * Request helpers shared by the request classes. useAppKey adds the SDK's app key from
 * CloudlarkManager to a request URL, and when an app secret is set as well, a millisecond
 * timestamp and the signature of key, secret and timestamp, so the server can check the caller.
 */
package com.evvirex.larkcore;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import okhttp3.HttpUrl;

public final class Util {
    private Util() {
    }

    public static void useAppKey(HttpUrl.Builder builder) {
        CloudlarkManager manager = CloudlarkManager.get();
        if (!manager.useAppkey()) {
            return;
        }
        builder.addQueryParameter("appKey", manager.getAppKey());
        if (manager.useAppSecret()) {
            String timestamp = String.valueOf(System.currentTimeMillis());
            builder.addQueryParameter("timestamp", timestamp)
                    .addQueryParameter("signature", getSignature(manager.getAppKey(), manager.getAppSecret(), timestamp));
        }
    }

    /**
     * Lower-case hex SHA-256 of key, secret and timestamp joined in that order.
     */
    public static String getSignature(String key, String secret, String timestamp) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((key + secret + timestamp).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
