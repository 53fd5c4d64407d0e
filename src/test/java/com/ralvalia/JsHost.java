package com.ralvalia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.ralvalia.bridge.BridgeModule;
import com.ralvalia.server.ConversionServer;
import com.ralvalia.tts.TTSStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The example: does the React Native host's part for this app and no more. It takes MainApplication
 * as Robolectric created it from the manifest, creates the native modules of its host's packages,
 * listens to their events as the JavaScript side, starts the conversion server stand-in on
 * 127.0.0.1:3011 and calls BridgeModule's methods from the JSON file named by -Dcalls, printing
 * each call, return value, resolved value, callback, event, toast and started activity. The tests
 * use the same host.
 * <p>
 * mvn -q test -Dtest=JsHost -Dcalls=calls.json
 */
@RunWith(RobolectricTestRunner.class)
public class JsHost {
    static final long TIMEOUT_MS = 60000;
    /** What the JavaScript side saw, a line each. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, NativeModule> modules = new HashMap<>();
    public ConversionServer server;
    public MainApplication app;

    /**
     * The device's media player: an existing file plays as long as its size takes at 48 kbit/s, and
     * a missing one raises IOException, as on a device.
     */
    @Implements(MediaPlayer.class)
    public static class DeviceMediaPlayer extends ShadowMediaPlayer {
        @Implementation
        @Override
        protected void setDataSource(String path) throws IOException {
            File file = new File(path);
            if (!file.isFile()) {
                throw new FileNotFoundException(path);
            }
            // 48 kbit/s is 6000 bytes a second, so the duration in ms is length / 6: a 6000-byte
            // file plays for 1000 ms.
            addMediaInfo(DataSource.toDataSource(path), new MediaInfo((int) (file.length() / 6), 0));
            super.setDataSource(path);
        }
    }

    /** The host's start, in a fresh application. */
    public static JsHost start() throws Exception {
        JsHost host = new JsHost();
        // Statics outlive the application that Robolectric makes for each test.
        Field store = TTSStore.class.getDeclaredField("mTTSStore");
        store.setAccessible(true);
        store.set(null, null);
        // Also static, so it is reset for the same reason.
        BridgeModule.useridTag = 0;
        host.app = (MainApplication) RuntimeEnvironment.getApplication();
        ReactApplicationContext context = new ReactApplicationContext(host.app);
        // Every event a module emits lands in the log as the JavaScript side would receive it.
        context.setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
                (name, data) -> host.log.add("event " + name + " " + json(data)));
        // The modules come from the application's own host packages, so the host sees the
        // registration the app really does.
        for (ReactPackage reactPackage : host.app.getReactNativeHost().getReactInstanceManager().getPackages()) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                host.modules.put(module.getName(), module);
            }
        }
        host.server = new ConversionServer();
        host.server.start(3011);
        return host;
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    /**
     * Calls a method of BridgeModule as React Native's bridge does: JSON objects become
     * ReadableMaps, and the Promise or Callback parameter is added. Runs the main looper until the
     * promise settles, or only what is due now when there is none. Returns the resolved value.
     */
    public Object call(String name, Object... args) throws Exception {
        NativeModule module = modules.get("BridgeModule");
        // The first public method with that name is used, so overloads are not told apart.
        Method method = Arrays.stream(module.getClass().getMethods())
                .filter(m -> m.getName().equals(name)).findFirst()
                .orElseThrow(() -> new NoSuchMethodException(name));
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        AtomicBoolean settled = new AtomicBoolean();
        AtomicReference<Object> resolved = new AtomicReference<>();
        boolean hasPromise = false;
        int next = 0;
        // Given arguments fill only the plain parameters, in order. Promise and Callback slots are
        // filled here and take no argument.
        for (int i = 0; i < types.length; i++) {
            if (types[i] == Promise.class) {
                hasPromise = true;
                // Only resolve is implemented. The value is turned into plain maps and lists so
                // tests can compare it with Map.of.
                values[i] = (Promise) value -> {
                    resolved.set(plain(value));
                    log.add("resolve " + name + " " + json(value));
                    settled.set(true);
                };
            } else if (types[i] == Callback.class) {
                values[i] = (Callback) callbackArgs -> log.add("callback " + name + " " + json(callbackArgs));
            } else {
                values[i] = argument(args[next++], types[i]);
            }
        }
        Object returned = method.invoke(module, values);
        if (returned != null) {
            log.add("return " + name + " " + json(returned));
        }
        if (hasPromise) {
            // Code that answers through a Promise can finish on later looper turns or other
            // threads, so the looper runs until it resolves.
            runUntil(settled::get);
        } else {
            // Without a promise, only the main-looper tasks already due are run.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return resolved.get();
    }

    /** Runs the main looper, advancing its clock, until done or the time-out. */
    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        // Hitting the time-out does not fail the call; the caller's assertions decide.
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Advances the looper's clock by 50 ms each round, so posted delays and playback times
            // come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Real sleep gives the server and download threads time to make progress.
            Thread.sleep(10);
        }
    }

    public static Object argument(Object value, Class<?> type) {
        if (value instanceof Map) {
            WritableMap map = Arguments.createMap();
            ((Map<?, ?>) value).forEach((key, v) -> {
                if (v instanceof Boolean) {
                    map.putBoolean((String) key, (Boolean) v);
                } else if (v instanceof Number) {
                    // Every JSON number becomes a double in the map, as it does from JavaScript.
                    map.putDouble((String) key, ((Number) v).doubleValue());
                } else {
                    map.putString((String) key, (String) v);
                }
            });
            return map;
        }
        // Only an int or Integer parameter turns a number into an int. Other values pass as they
        // are.
        return type == int.class || type == Integer.class ? ((Number) value).intValue() : value;
    }

    static Object plain(Object value) {
        if (value instanceof ReadableMap) {
            // toHashMap gives numbers back as Double, which is why tests compare dates as Double.
            return ((ReadableMap) value).toHashMap();
        }
        if (value instanceof WritableArray) {
            return ((WritableArray) value).toArrayList();
        }
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : value;
    }

    static String json(Object value) {
        return JSON.toJSONString(plain(value));
    }

    @Test
    public void run() throws Exception {
        JSONArray calls = JSON.parseArray(new String(Files.readAllBytes(Paths.get(System.getProperty("calls")))));
        JsHost host = start();
        int toasts = 0;
        int printed = 0;
        try {
            for (int i = 0; i < calls.size(); i++) {
                JSONObject call = calls.getJSONObject(i);
                // A call without "args" counts as a call with none.
                JSONArray args = call.getJSONArray("args") == null ? new JSONArray() : call.getJSONArray("args");
                host.log.add("call " + call.getString("method") + " " + args.toJSONString());
                try {
                    host.call(call.getString("method"), args.toArray());
                } catch (Exception e) {
                    // Reflection wraps a method's exception, so the cause is logged when there is
                    // one.
                    host.log.add("error " + call.getString("method") + " " + (e.getCause() != null ? e.getCause() : e));
                }
                // Only the latest toast per call is logged, so two toasts from one call show as
                // one.
                if (ShadowToast.shownToastCount() > toasts) {
                    toasts = ShadowToast.shownToastCount();
                    host.log.add("toast " + ShadowToast.getTextOfLatestToast() + " " + ShadowToast.getLatestToast().getDuration());
                }
                // One started activity is logged per call.
                Intent intent = shadowOf(host.app).getNextStartedActivity();
                if (intent != null) {
                    host.log.add("activity " + intent.getAction() + " " + intent.getDataString() + " " + intent.getPackage());
                }
                if (i == calls.size() - 1) {
                    // After the last call, queued main-looper tasks run so their events are
                    // printed too.
                    shadowOf(Looper.getMainLooper()).runToEndOfTasks();
                }
                // Locking the synchronized list keeps other threads from adding lines between the
                // size check and the reads.
                synchronized (host.log) {
                    for (; printed < host.log.size(); printed++) {
                        System.out.println(host.log.get(printed));
                    }
                }
            }
        } finally {
            host.stop();
        }
    }
}
