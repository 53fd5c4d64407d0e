/*
 * Hands React Native the app's native side each time it builds a bridge; both lists are built
 * afresh on every call.
 */
package com.ralvalia;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.ralvalia.bridge.BridgeModule;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's own package: BridgeModule is its only native module, and it has no views.
 */
public class MyAppPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        // The module is bound to the context that the bridge passes in.
        modules.add(new BridgeModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return new ArrayList<>();
    }
}
