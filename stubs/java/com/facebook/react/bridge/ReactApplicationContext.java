// Stand-in for React Native's ReactApplicationContext: the application's context as the native
// modules see it. The host that runs the JavaScript attaches its modules (such as the event
// emitter) with setJSModule, and getJSModule hands them to native code.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.util.HashMap;
import java.util.Map;

public class ReactApplicationContext extends ContextWrapper {
    private final Map<Class<?>, JavaScriptModule> mJSModules = new HashMap<>();

    public ReactApplicationContext(Context base) {
        super(base);
    }

    public <T extends JavaScriptModule> void setJSModule(Class<T> moduleInterface, T module) {
        mJSModules.put(moduleInterface, module);
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> moduleInterface) {
        // Gives null if unset; React Native throws when no instance runs.
        return moduleInterface.cast(mJSModules.get(moduleInterface));
    }

    /** The host runs no activity. */
    public Activity getCurrentActivity() {
        return null;
    }
}
