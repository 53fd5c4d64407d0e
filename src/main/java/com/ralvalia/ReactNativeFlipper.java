package com.ralvalia;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

public class ReactNativeFlipper {
    /**
     * Called from onCreate but does nothing, so no debugging plugin is attached.
     */
    public static void initializeFlipper(Context ctx, ReactInstanceManager reactInstanceManager) {

        // We intentionally don't enable Flipper in our current setup.
    }
}
