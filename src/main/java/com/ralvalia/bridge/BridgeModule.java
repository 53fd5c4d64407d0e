/*
 * Native module that JavaScript reaches as "BridgeModule". Most methods copy fields from a
 * JavaScript map into a TTSItem with the caller's Promise or Callback and pass it to the shared
 * TTSStore, which finishes the call. The rest show toasts, send the user id event, open a store
 * review and extract audio on a worker thread. Events go out through the static sendEvent, which
 * uses the context kept by the latest constructor. getUserId works with MainApplication.initAdid
 * through the locked useridTag.
 */
package com.ralvalia.bridge;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.ralvalia.tts.TTSItem;
import com.ralvalia.tts.TTSStore;
import com.ralvalia.utils.AudioUtil;
import com.ralvalia.utils.PreferenceMgr;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BridgeModule extends ReactContextBaseJavaModule {

    /**
     * Static so the static sendEvent can reach JavaScript. Each new instance replaces it with its
     * own context.
     */
    private static ReactApplicationContext rcCxt;
    private int listenerCount = 0;
    /**
     * Handshake state shared with MainApplication.initAdid, with values 0 to 3 as described there.
     * Both sides check and set it while holding the BridgeModule class lock.
     */
    public static int useridTag = 0;
    public BridgeModule(ReactApplicationContext cxt) {
        super(cxt);
        rcCxt = cxt;
    }

    @Override
    public String getName() {
        return "BridgeModule";
    }

    private static final String DURATION_SHORT_KEY = "SHORT";

    private static final String DURATION_LONG_KEY = "LONG";
    /**
     * JavaScript reads these as BridgeModule.SHORT and BridgeModule.LONG, ready to pass as
     * showToast's duration.
     */
    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put(DURATION_SHORT_KEY, Toast.LENGTH_SHORT);
        constants.put(DURATION_LONG_KEY, Toast.LENGTH_LONG);
        return constants;
    }

    @ReactMethod
    public void showToast(String message, int duration) {
        // A text toast has no view on Android 11 and later for apps that target 30 or more, so the
        // view is styled only when there is one: the default layout, a LinearLayout holding the
        // system message TextView.
        Toast toast = Toast.makeText(getReactApplicationContext(), message, duration);
        if (toast.getView() != null) {
            LinearLayout toastLayout = (LinearLayout) toast.getView();
            toastLayout.setBackgroundColor(Color.BLACK);
            TextView v = toast.getView().findViewById(android.R.id.message);
            v.setTextColor(Color.WHITE);
        }
        toast.show();
    }


    /**
     * Builds a preview request. The map must hold every key read here, because tspeed, tone and
     * forceConvert are read with no fallback. The two doubles are narrowed to float. The promise
     * travels inside the item, so TTSStore settles it.
     */
    @ReactMethod
    public void tryWithItem(ReadableMap data, Promise promise) {
        TTSItem item = new TTSItem();
        item.value = data.getString("value");
        item.voice = data.getString("voice");
        item.style = data.getString("style");
        item.role = data.getString("role");
        item.tspeed = (float) data.getDouble("tspeed");
        item.tone = (float) data.getDouble("tone");
        item.isExport = false;
        item.promise = promise;

        item.isForceConvert = data.getBoolean("forceConvert");
        TTSStore.sharedTTS().tryWithItem(item);
    }

    /**
     * Same as tryWithItem except for isExport = true. Both go to TTSStore.tryWithItem, which tells
     * them apart by that flag.
     */
    @ReactMethod
    public void exportWithItem(ReadableMap data, Promise promise) {
        TTSItem item = new TTSItem();
        item.value = data.getString("value");
        item.voice = data.getString("voice");
        item.style = data.getString("style");
        item.role = data.getString("role");
        item.tspeed = (float) data.getDouble("tspeed");
        item.tone = (float) data.getDouble("tone");
        item.isExport = true;
        item.promise = promise;
        item.isForceConvert = data.getBoolean("forceConvert");
        TTSStore.sharedTTS().tryWithItem(item);
    }

    /**
     * Playback needs only the file path and the callback. The other TTSItem fields keep their
     * defaults.
     */
    @ReactMethod
    public void playWithItem(ReadableMap data, Callback fn) {
        TTSItem item = new TTSItem();
        item.filePath = data.getString("filePath");
        item.fn = fn;
        TTSStore.sharedTTS().playWithItem(item);
    }

    @ReactMethod
    public void getRecords(Promise promise) {
        TTSItem item = new TTSItem();
        item.promise = promise;
        TTSStore.sharedTTS().getRecords(item);
    }

    /**
     * React Native's event emitter calls these two methods when JavaScript adds or removes
     * listeners.
     */
    @ReactMethod
    public void addListener(String eventName) {
        // Keep:
        // Required for RN built in Event Emitter Calls.
        listenerCount += 1;
    }

    @ReactMethod
    public void removeListeners(Integer count) {
        // Keep:
        // Required for RN built in Event Emitter Calls.
        listenerCount -= count;
    }

    /**
     * Needs rcCxt, so a module instance must exist first. The id callback in MainApplication sends
     * only in state 2, which only getUserId sets, so by then an instance has been constructed.
     */
    public static void sendEvent(String eventName, WritableMap params) {
        rcCxt
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    @ReactMethod
    public void stopPlay() {
        TTSStore.sharedTTS().stopPlay();
    }

    /**
     * Example: if JavaScript calls first, the tag goes from 0 to 2 and the event waits for the id
     * callback. If the id is ready first, the tag is 1 and this sends the stored id at once and
     * sets 3. Later calls in state 3 send it again.
     */
    @ReactMethod
    public void getUserId() {
        synchronized (BridgeModule.class) {
            if (useridTag == 1 || useridTag == 3) {
                WritableMap map = Arguments.createMap();
                map.putString("userid", PreferenceMgr.getInstance().getString("userid"));
                BridgeModule.sendEvent("get_user_id", map);
                useridTag = 3;
            } else if (useridTag == 0) {
                useridTag = 2;
            }
        }
    }
    /**
     * With "googleplay" true, it opens the app's store page, and FLAG_ACTIVITY_NEW_TASK is needed
     * because it starts from an application context. A failure to start shows up as a toast.
     * Otherwise it runs the in-app review flow, launched on the current activity, and only logs
     * the outcome.
     */
    @ReactMethod
    public void requestReview(ReadableMap data) {
        if(data.getBoolean("googleplay"))
        {
            try {
                Uri uri = Uri.parse("market://details?id=com.rainservice.ralvalia");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setPackage("com.android.vending");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                rcCxt.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(rcCxt, e.toString(), Toast.LENGTH_SHORT).show();
            }
        }
        else {
            ReviewManager manager = ReviewManagerFactory.create(rcCxt);
            Task<ReviewInfo> request = manager.requestReviewFlow();
            request.addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    Log.v("123", "1234");
                    // We got the ReviewInfo object
                    Task<Void> flow = manager.launchReviewFlow(rcCxt.getCurrentActivity(), task.getResult());
                    flow.addOnCompleteListener(task2 -> {
                        // The flow has finished; whatever the result, only log it.
                        Log.v("123", "123456");
                    });
                } else {
                    Log.v("123", "12345");
                    // There was some problem, continue regardless of the result.
                }
            });
        }
    }
    /**
     * Stores the settings string unchanged under "tts_sdk_settings".
     */
    @ReactMethod
    public void setTTS_SDKSettings(ReadableMap data) {
        PreferenceMgr.getInstance().putString("tts_sdk_settings", data.getString("tts_sdk_settings"));
    }

    @ReactMethod
    public void deleteAllRecords() {
        TTSStore.sharedTTS().deleteAllRecords();
    }

    /**
     * Each call gets its own single-thread executor, so extraction runs off the bridge thread. The
     * executor shuts itself down once the work ends. A failed extraction still resolves, with
     * {result: false}, instead of rejecting.
     */
    @ReactMethod
    public void extractAudio(ReadableMap data, Promise promise) {

        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> {
            String videoFile = data.getString("video");
            String audioFile = data.getString("audio");

            boolean bSuccess = AudioUtil.extractAudio(videoFile, audioFile);
            executorService.shutdownNow();

            WritableMap map = Arguments.createMap();
            map.putBoolean("result", bSuccess);
            promise.resolve(map);
        });
    }
}
