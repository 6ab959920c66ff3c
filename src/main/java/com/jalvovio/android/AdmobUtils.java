/*
 * Builds Admob's test device id from the current Unity activity's ANDROID_ID: an MD5 digest
 * printed as hex.
 */
package com.jalvovio.android;

import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AdmobUtils {
    /**
     * Admob's test device id for this device: the upper-case MD5 hex of ANDROID_ID.
     */
    public static String getTestDeviceId() throws NoSuchAlgorithmException {
        String androidId = Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null ANDROID_ID makes getBytes throw NullPointerException.
        byte[] digest = MessageDigest.getInstance("MD5").digest(androidId.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // %02X gives two upper-case digits per byte, so -1 prints FF and the result is always
            // 32 characters.
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
