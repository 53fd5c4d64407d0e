// Stand-in for React Native's SoLoader, the loader of native libraries. This build runs on the JVM
// and has no native libraries to load.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
    /**
     * Does nothing; SoLoader initializes native loading.
     */
    public static void init(Context context, boolean nativeExopackage) {
    }
}
