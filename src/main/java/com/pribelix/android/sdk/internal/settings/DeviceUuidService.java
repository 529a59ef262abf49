package com.pribelix.android.sdk.internal.settings;

import android.content.Context;
import android.provider.Settings.Secure;

import com.pribelix.android.sdk.internal.log.Logger;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Makes the device id the library reports: an MD5 of a device identifier joined with the app key,
 * so the same device gets a different id in each app.
 */
public class DeviceUuidService {

    private DeviceUuidService() {
    }

    public static String generateHashDeviceUUID(String appKey, Context context) {
        String androidId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
        // With no usable ANDROID_ID a random UUID stands in, so every call then yields a different
        // id.
        if (androidId == null || androidId.length() == 0) {
            androidId = UUID.randomUUID().toString();
        }
        return md5(androidId + appKey);
    }

    public static String convertClientsOwnDeviceUuid(String clientsOwnDeviceUuid, String appKey) {
        // This uses the same hashing as generated ids, so a caller's own uuid also maps to a
        // different id per app key.
        return md5(clientsOwnDeviceUuid + appKey);
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Each digest byte becomes two lowercase hex digits, so the 16-byte MD5 gives a
                // 32-character string.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            Logger.e("OlAndroidLibrary: could not hash the device id", e);
            // Callers get null when hashing fails.
            return null;
        }
    }
}
