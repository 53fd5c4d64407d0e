/*
 * Sets up the React Native host for the app, prepares the app's helper utilities at startup and
 * computes a device id that it hands to the JavaScript side. onCreate initializes the helpers and
 * then starts initAdid, which reports the id through a callback, possibly later and on another
 * thread. That callback and BridgeModule.getUserId share the static BridgeModule.useridTag under
 * one lock, so JavaScript gets a "get_user_id" event whichever side is ready first.
 */
package com.ralvalia;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.soloader.SoLoader;
import com.fingerprintjs.android.fingerprint.Fingerprinter;
import com.fingerprintjs.android.fingerprint.FingerprinterFactory;
import com.ralvalia.bridge.BridgeModule;
import com.ralvalia.utils.DBManager;
import com.ralvalia.utils.FileMgr;
import com.ralvalia.utils.PreferenceMgr;
import com.ralvalia.utils.RequestUtil;

import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    /**
     * Static handle to the running application, set in onCreate after initAdid starts, so it is
     * null until then.
     */
    public static MainApplication context;

    /**
     * Host that serves the React instance: the autolinked packages plus MyAppPackage, with
     * JavaScript entry "index".
     */
    private final ReactNativeHost mReactNativeHost =
            new DefaultReactNativeHost(this) {
                @Override
                protected List<ReactPackage> getPackages() {
                    @SuppressWarnings("UnnecessaryLocalVariable")
                    List<ReactPackage> packages = new PackageList(this).getPackages();
                    // Packages that cannot be autolinked yet can be added manually here, for example:
                    packages.add(new MyAppPackage());//自定义package
                    return packages;
                }

                @Override
                protected String getJSMainModuleName() {
                    return "index";
                }

                @Override
                public boolean getUseDeveloperSupport() {
                    // With developer support off, the app loads its bundled JavaScript instead of
                    // asking a development server for it.
                    return false;
                }

                @Override
                protected Boolean isHermesEnabled() {
                    return true;
                }
                @Override
                protected boolean isNewArchEnabled() {
                    // The old bridge architecture stays on, which is what BridgeModule's
                    // ReactMethod style relies on.
                    return false;
                }
            };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    // Android api34 适配
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // On Android 14 and later, an app targeting API 34 must pass an export flag when it
        // registers a receiver at runtime, or the call throws, so this override adds
        // RECEIVER_EXPORTED on those devices and keeps the plain call otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return super.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            return super.registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Native loading comes first, then the helpers, so PreferenceMgr is ready before
        // initAdid's callback writes to it. The initializeFlipper method shown here has an empty
        // body, so that call does nothing.
        SoLoader.init(this, /* native exopackage */ false);
        FileMgr.init(this);
        PreferenceMgr.init(this);
        DBManager.init(this);
        RequestUtil.init();
        initAdid();
        context = this;
        ReactNativeFlipper.initializeFlipper(this, getReactNativeHost().getReactInstanceManager()); // Remove this line if you don't want Flipper enabled
    }

    /**
     * Stores the computed id under "userid" and then moves the handshake on: from 2, where
     * JavaScript asked first, it sends the event and sets 3. From 0 it sets 1 so a later getUserId
     * reads the stored id. From 1 or 3 it only updates the stored value.
     */
    private void initAdid() {
        Fingerprinter fingerprinter = FingerprinterFactory.create(this);
        fingerprinter.getDeviceId(Fingerprinter.Version.V_5, result -> {
            String userid = result.getDeviceId();
            Log.v("MainApplication", userid);
            PreferenceMgr.getInstance().putString("userid", userid);
            // JS asked first, so push the id now and mark it delivered. The lock is the one
            // getUserId takes, as this callback may run on another thread.
            synchronized (BridgeModule.class) {
                if (BridgeModule.useridTag == 2) {
                    WritableMap map = Arguments.createMap();
                    map.putString("userid", userid);
                    BridgeModule.sendEvent("get_user_id", map);
                    BridgeModule.useridTag = 3;
                }
                else if (BridgeModule.useridTag == 0) {
                    BridgeModule.useridTag = 1;
                }
            }
            // The callback type needs a return value, so it returns null.
            return null;
        });
    }
}
