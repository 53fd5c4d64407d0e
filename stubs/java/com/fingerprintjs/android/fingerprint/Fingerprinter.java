// Stand-in for FingerprintJS's Fingerprinter, which the registries here do not serve. It computes a
// stable device id from this device's identifiers (ANDROID_ID and the build's fields) and hands it
// to the listener later on the main looper, so the caller never gets it synchronously.
package com.fingerprintjs.android.fingerprint;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.function.Function;

public class Fingerprinter {
    public enum Version {
        V_5
    }

    private final Context mContext;

    Fingerprinter(Context context) {
        mContext = context;
    }

    /**
     * The version is ignored here; the library computes by the version given.
     */
    public void getDeviceId(Version version, Function<DeviceIdResult, ?> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.apply(new DeviceIdResult(computeId())));
    }

    private String computeId() {
        String source = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID)
                + "|" + Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.FINGERPRINT;
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8));
            StringBuilder id = new StringBuilder();
            for (int i = 0; i < 16; i++) {
                id.append(String.format("%02x", hash[i]));
            }
            return id.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
