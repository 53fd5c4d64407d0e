// Stand-in for FingerprintJS's DeviceIdResult: the computed device id.
package com.fingerprintjs.android.fingerprint;

public class DeviceIdResult {
    private final String mDeviceId;

    DeviceIdResult(String deviceId) {
        mDeviceId = deviceId;
    }

    public String getDeviceId() {
        return mDeviceId;
    }
}
