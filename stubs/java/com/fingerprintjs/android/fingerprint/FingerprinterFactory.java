// Stand-in for FingerprintJS's FingerprinterFactory, which the registries here do not serve.
package com.fingerprintjs.android.fingerprint;

import android.content.Context;

public class FingerprinterFactory {
    public static Fingerprinter create(Context context) {
        return new Fingerprinter(context.getApplicationContext());
    }
}
