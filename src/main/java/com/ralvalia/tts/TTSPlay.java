/*
 * Synthesizes speech for a TTSItem in one of two ways and reports the outcome to a
 * TTSPlayDelegate; every delegate call is posted to the main looper. SDKGetTTSDataWithItem builds
 * SSML, picks a subscription key from a packaged encrypted list and saved settings, and streams
 * MP3 audio into item.data through the speech SDK on a background thread; on quota or service
 * errors it calls itself again. longTextTTSDataWithItem sends all segments over a WebSocket,
 * downloads each file the server names into the next slot of files, and checkAllDownloaded joins
 * the slots into item.filePath once every slot has a local path. item, files, retryTimes and
 * merged are request state kept on the instance.
 */
package com.ralvalia.tts;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.microsoft.cognitiveservices.speech.CancellationErrorCode;
import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechSynthesisCancellationDetails;
import com.microsoft.cognitiveservices.speech.SpeechSynthesisOutputFormat;
import com.microsoft.cognitiveservices.speech.SpeechSynthesisResult;
import com.microsoft.cognitiveservices.speech.SpeechSynthesizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.audio.PushAudioOutputStream;
import com.microsoft.cognitiveservices.speech.audio.PushAudioOutputStreamCallback;
import com.ralvalia.R;
import com.ralvalia.bridge.BridgeModule;
import com.ralvalia.utils.AESUtil;
import com.ralvalia.utils.AESUtilN;
import com.ralvalia.utils.CryptoUtil;
import com.ralvalia.utils.FileMgr;
import com.ralvalia.utils.PreferenceMgr;
import com.ralvalia.utils.RequestUtil;
import com.ralvalia.utils.ZipUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class TTSPlay {
    public TTSItem item;
    public TTSPlayDelegate delegate;
    public String SSML;
    /**
     * Seconds of playback assumed per character when computing the wait after synthesis; at 0 that
     * wait falls to its 3 second floor.
     */
    float delaySeconds = 0.0f;
    WebSocket webSocket;
    /**
     * One slot per text segment, in segment order; downloadWithFilePath fills the slots and
     * checkAllDownloaded reads them.
     */
    ArrayList<TTSDownloadItem> files;
    /**
     * Preference name this class reads for the saved key index, and clears when settings ask for
     * it.
     */
    static String Free_Key = "free_quata_key";
    /**
     * Shared by both retry policies: it counts key switches for quota errors and attempts for
     * service errors, and only the service-error path resets it.
     */
    int retryTimes = 0;
    boolean isQuotaUsedUp;
    /**
     * Set once the merge starts, so concurrent download callbacks cannot merge twice.
     */
    boolean merged;

    /**
     * Builds SSML for the current segment, chooses a key, and runs one synthesis attempt on a new
     * single-thread executor; the result arrives through the delegate, and retries call this
     * method again with the same item and delegate.
     */
    public void SDKGetTTSDataWithItem(TTSItem item, TTSPlayDelegate delegate) {
        this.item = item;
        this.delegate = delegate;

        String voice = item.voice;
        String styleName = item.style;
        String role = item.role;

        // Maps multipliers to SSML percentages: tspeed 1.5 gives rate 50, and tone 0.8 gives pitch
        // -10.
        float rate = (item.tspeed - 1.0f) * 100;
        float pitch = (item.tone - 1.0f) * 50;
        String text = item.value;
        // When segments exist, curIndex picks the text; otherwise the whole value is spoken.
        if (item.texts != null) {
            text = item.texts.get(item.curIndex);
        }

        // Style General and role Default are left out of express-as, so the voice keeps its own
        // defaults for them.
        String SSML = String.format("<speak xmlns=\"http://www.w3.org/2001/10/synthesis\" xmlns:mstts=\"http://www.w3.org/2001/mstts\" xmlns:emo=\"http://www.w3.org/2009/10/emotionml\" version=\"1.0\" xml:lang=\"en-US\"><voice name=\"%s\"><mstts:express-as %s %s><prosody rate=\"%s%%\" pitch=\"%s%%\">%s</prosody></mstts:express-as></voice></speak>", voice,styleName.equals("General") ? "" : String.format("style=\"%s\"", styleName), role.equals("Default") ? "" : String.format("role=\"%s\"", role), String.format("%.0f", rate), String.format("%.0f", pitch), text);
        this.SSML = SSML;
        // If reading the resource throws IOException, keysJson stays "[]", and keys.get(0) below
        // then throws.
        String keysJson = "[]";
        try {
            keysJson = FileMgr.getRawString(R.raw.abc);
            keysJson = AESUtil.decrypt(keysJson, "<AES_KEY>");
        } catch (IOException e) {

        }
        JSONArray keys = JSON.parseArray(keysJson);
        int keysCount = keys.size();

        // stored keys carry one filler character at index 7
        JSONObject firstKey = (JSONObject) keys.get(0);
        // The first entry's key and region are the starting values, which the branches below may
        // replace.
        String subscriptionKey = firstKey.getString("sk");
        // Drops the character at index 7, so "abcdefgXh" becomes "abcdefgh"; the key needs at
        // least 8 characters or substring throws.
        subscriptionKey = String.format("%s%s", subscriptionKey.substring(0, 7), subscriptionKey.substring(8));
        String region = firstKey.getString("rg");
        // Device language code, such as "en", used to look up a per-language key index.
        String lan = Locale.getDefault().getLanguage();
        // Saved JSON settings; when none are stored, only the saved index chooses the key.
        String settingInfo = PreferenceMgr.getInstance().getString("tts_sdk_settings");


        int useIndex = 0;
        if (!TextUtils.isEmpty(settingInfo)) {
            JSONObject settingJSON = JSON.parseObject(settingInfo);
            // remove_free equal to 1 clears the saved index, so the language mapping applies
            // again.
            if (settingJSON.getInteger("remove_free") == 1)
                PreferenceMgr.getInstance().remove(Free_Key);
            // cus_on equal to 1 uses the custom key and region exactly as stored, with no
            // character removed and no index lookup.
            if (settingJSON.getInteger("cus_on") == 1) {
                subscriptionKey = settingJSON.getString("cus_sk");
                region = settingJSON.getString("cus_rg");
            }
            else {
                // contry_keys maps language codes to key indexes, with "unknown" as the fallback;
                // for example {"de":2,"unknown":0} picks index 2 on a German device.
                JSONObject countryKeys = JSON.parseObject(settingJSON.getString("contry_keys"));
                if (countryKeys.getString(lan) != null) {
                    useIndex = countryKeys.getInteger(lan);
                } else {
                    useIndex = countryKeys.getInteger("unknown");
                }

                // A saved index of 0 or more overrides the language choice.
                int saveFreeKeyIndex = PreferenceMgr.getInstance().getInt(Free_Key, -1);
                if (saveFreeKeyIndex >= 0) {
                    useIndex = saveFreeKeyIndex;
                }
                // Indexes past the end fall back to the first key: with 3 keys, index 5 becomes 0.
                if (useIndex > keysCount - 1) {
                    useIndex = 0;
                }

                JSONObject key = (JSONObject) keys.get(useIndex);
                subscriptionKey = key.getString("sk");
                subscriptionKey = String.format("%s%s", subscriptionKey.substring(0, 7), subscriptionKey.substring(8));
                region = key.getString("rg");
            }
        } else {
            // Without settings, the saved index alone selects the key, and it defaults to 0 when
            // none is stored.
            useIndex = PreferenceMgr.getInstance().getInt(Free_Key, -1);
            if (useIndex < 0) {
                useIndex = 0;
            }
            if (useIndex > keysCount - 1) {
                useIndex = 0;
            }
            JSONObject key = (JSONObject) keys.get(useIndex);
            subscriptionKey = key.getString("sk");
            subscriptionKey = String.format("%s%s",subscriptionKey.substring(0, 7),subscriptionKey.substring(8));
        }

        SpeechConfig speechConfig = SpeechConfig.fromSubscription(subscriptionKey, region);
        // Output is 24 kHz mono MP3, so item.data collects MP3 bytes.
        speechConfig.setSpeechSynthesisOutputFormat(SpeechSynthesisOutputFormat.Audio24Khz48KBitRateMonoMp3);
        // The push stream appends each audio chunk to item.data in arrival order; nothing is
        // played here.
        AudioConfig audioConfig = AudioConfig.fromStreamOutput(PushAudioOutputStream.create(new PushAudioOutputStreamCallback() {
            @Override
            public int write(byte[] bytes) {
                TTSPlay.this.item.data.write(bytes, 0, bytes.length);
                // Reporting the full length tells the SDK the whole chunk was taken.
                return bytes.length;
            }

            @Override
            public void close() {
            }
        }));
        SpeechSynthesizer speechSynthesizer = new SpeechSynthesizer(speechConfig, audioConfig);


        // An effectively-final copy, so the lambda captures the key index this attempt actually
        // used.
        int finalUseIndex = useIndex;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Runnable runnable = () -> {
            Log.d("TTSPlay", "Start synthesizing...");
            Date startTime = new Date();
            try {
                // Blocks the worker thread until the service answers; the result's reason picks
                // the branch below.
                SpeechSynthesisResult result = speechSynthesizer.SpeakSsmlAsync(SSML).get();
                Log.d("TTSPlay", result.getReason().toString());
                if (result.getReason() == ResultReason.SynthesizingAudioCompleted) {
                    Log.d("TTSPlay", "Speech synthesis was completed");
                    // 因为一个单词的朗读时间和长度是有关系的
                    String segment = item.value;
                    if (item.texts != null && item.texts.size() > 0) {
                        segment = item.texts.get(item.curIndex);
                    }
                    Date afterConvertTime = new Date();
                    // Milliseconds spent converting, taken off the wait below in whole seconds.
                    long usedTime = afterConvertTime.getTime() - startTime.getTime();
                    // Waits roughly as long as the text takes to play, less the time already spent
                    // converting, with a floor of 3 seconds. For example, 100 chars at 0.1 s/char
                    // after 2000 ms gives max(10 - 2, 3) = 8.
                    long shouldWaitSeconds = Math.max((long) (segment.length() * delaySeconds) - usedTime / 1000, 3L);
                    // Overrides the estimate: a single text without segments waits 1 second, and
                    // segmented text whose full value is longer than
                    // TTSStore.LocalMaxLongTextLength waits 20.
                    if (item.texts == null || item.texts.size() == 0) {
                        shouldWaitSeconds = 1;
                    } else if (item.value.length() > TTSStore.LocalMaxLongTextLength) {
                        shouldWaitSeconds = 20;
                    }

                    try {
                        // The sleep runs on the worker thread, so the main thread keeps running
                        // during the wait.
                        Thread.sleep(1000 * shouldWaitSeconds);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    speechSynthesizer.close();
                    new Handler(Looper.getMainLooper()).post(() -> {
                        this.delegate.TTSPlayDidComplete(this);
                    });
                } else if (result.getReason() == ResultReason.Canceled) {
                    SpeechSynthesisCancellationDetails cancellation = SpeechSynthesisCancellationDetails.fromResult(result);
                    Log.d("TTSPlay", cancellation.getErrorDetails());
                    speechSynthesizer.close();
                    // Forbidden and TooManyRequests move to the next key and wrap to 0; with 3
                    // keys, index 2 moves to 0.
                    if (cancellation.getErrorCode() == CancellationErrorCode.Forbidden || cancellation.getErrorCode() == CancellationErrorCode.TooManyRequests) {
                        int nextIndex = finalUseIndex + 1;

                        if (nextIndex > (keysCount - 1)) {
                            nextIndex = 0;
                        }
                        PreferenceMgr.getInstance().putInt(PreferenceMgr.Free_Key, nextIndex);

                        this.retryTimes++;
                        // Gives up once every key has failed. With a single key this fails on the
                        // first error.
                        if (this.retryTimes >= keysCount) {
                            new Handler(Looper.getMainLooper()).post(() -> {
                                this.delegate.TTSPlayDidFailed(this);
                            });
                        } else {
                            isQuotaUsedUp = true;
                            new Handler(Looper.getMainLooper()).post(() -> {
                                // Re-entering rebuilds the SSML, re-reads settings and the saved
                                // index, and starts a new executor.
                                SDKGetTTSDataWithItem(item, delegate);
                            });
                        }

                    } else if (cancellation.getErrorCode() == CancellationErrorCode.ServiceTimeout || cancellation.getErrorCode() == CancellationErrorCode.ServiceUnavailable || cancellation.getErrorCode() == CancellationErrorCode.ServiceError) {
                        // Timeouts and service errors retry up to 3 times, 2 seconds apart; since
                        // the counter is shared with key rotation, earlier key switches use up
                        // these retries too.
                        if (this.retryTimes >= 3) {
                            this.retryTimes = 0;
                            new Handler(Looper.getMainLooper()).post(() -> {
                                this.delegate.TTSPlayDidFailed(this);
                            });
                        } else {
                            this.retryTimes++;
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                SDKGetTTSDataWithItem(item, delegate);
                            }, 2000);
                        }
                    } else {
                        // Any other cancellation code fails at once, with no retry.
                        Log.d("TTSPlay", "There was an error.");
                        new Handler(Looper.getMainLooper()).post(() -> {
                            this.delegate.TTSPlayDidFailed(this);
                        });
                    }
                } else {
                    // Any reason besides completion or cancellation is treated as a failure.
                    Log.d("TTSPlay", "There was an error.");
                    speechSynthesizer.close();
                    new Handler(Looper.getMainLooper()).post(() -> {
                        this.delegate.TTSPlayDidFailed(this);
                    });
                }
            } catch (ExecutionException | InterruptedException e) {
                // An error from the future itself ends the attempt with no retry.
                Log.e("Speech Synthesis Demo", "unexpected " + e.getMessage());
                new Handler(Looper.getMainLooper()).post(() -> {
                    this.delegate.TTSPlayDidFailed(this);
                });
            }

            // The executor is single-use. Each retry creates a new one in SDKGetTTSDataWithItem, so
            // each attempt shuts down its own.
            executor.shutdownNow();
        };

        executor.execute(runnable);
    }

    /**
     * Sends every segment in one request over a WebSocket and returns once the connection has
     * started; texts must be non-null, and files gets one empty slot per segment before any reply
     * can arrive.
     */
    public void longTextTTSDataWithItem(TTSItem item, TTSPlayDelegate delegate) {
        this.item = item;
        this.item.isLongText = true;
        this.delegate = delegate;
        files = new ArrayList<>();
        for (int i = 0; i < item.texts.size(); i ++) {
            TTSDownloadItem downloadItem = new TTSDownloadItem();
            files.add(downloadItem);
        }

        String urlString = TTSStore.sharedTTS().WSRootUrl;

        // A ping every 15 seconds keeps the socket alive while the server converts the segments.
        OkHttpClient client = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .pingInterval(15, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder().url(urlString).build();
        webSocket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                Log.v("TTSPlay", "webSocketDidOpen");

                // Same rate and pitch mapping as the SDK path, but a style of General in any
                // letter case is sent as "0", and role is not sent.
                String rate = String.format("%.0f", (item.tspeed - 1.0f) * 100.0f);
                String pitch = String.format("%.0f", (item.tone - 1.0f) * 50.0f);
                String voice = item.voice;
                String style = item.style.toLowerCase().equals("general") ? "0" : item.style;
                String userid = PreferenceMgr.getInstance().getString("userid");

                JSONObject params = new JSONObject();
                params.put("cmd", "convert");
                JSONObject data = new JSONObject();
                data.put("rate", rate);
                data.put("pitch", pitch);
                data.put("style", style);
                data.put("voice", voice);
                data.put("userid", userid);
                params.put("data", data);
                // time_s is the current time in epoch milliseconds.
                params.put("time_s", new Date().getTime());
                String command = params.toJSONString();
                JSONArray textsJSON = new JSONArray();
                textsJSON.addAll(item.texts);
                String texts = textsJSON.toJSONString();

                String encryptedCommand = AESUtilN.encrypt(command);
                // The decrypted copy is used only for the log line below.
                String decryptString = AESUtilN.decrypt(encryptedCommand);
                Log.v("TTSPlay", decryptString);

                // The compressed segment list follows the encrypted command in one message, with
                // fixed markers framing the two parts.
                texts = ZipUtil.compress(texts);
                webSocket.send("jiami++" + encryptedCommand + "jiami==" + texts);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                // Each filePath message starts one segment download; any other message, and text
                // that fails to parse, is dropped without a report.
                try {
                    JSONObject obj = (JSONObject) JSON.parse(text);
                    Log.v("TTSPlay", text);
                    if (obj.get("cmd").equals("filePath")) {
                        JSONObject data = obj.getJSONObject("data");
                        downloadWithFilePath(data.getString("filePath"));

                    }
                } catch (Exception e) {

                }

            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Any close started by the server is reported as a failure.
                new Handler(Looper.getMainLooper()).post(() -> {
                    TTSPlay.this.delegate.TTSPlayDidFailed(TTSPlay.this);
                });
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                // Also reported without an HTTP response, such as for a dropped connection.
                new Handler(Looper.getMainLooper()).post(() -> {
                    TTSPlay.this.delegate.TTSPlayDidFailed(TTSPlay.this);
                });
            }
        });

        // Reports status 0 to the bridge as soon as the socket is requested, before any reply.
        WritableMap objData = Arguments.createMap();
        objData.putInt("status", 0);
        BridgeModule.sendEvent("tts:update-longtextmaking", objData);
    }

    /**
     * Assigns the path to the first slot that has no path yet, so segments are expected to arrive
     * in order. If every slot is taken, getDItem returns null and this throws.
     */
    void downloadWithFilePath(String filePath) {
        // The slot claimed here fixes this segment's place in the merged file.
        TTSDownloadItem ditem = this.getDItem();
        // Server paths are relative to RootUrl, so "/a/1.mp3" is fetched from RootUrl +
        // "/a/1.mp3".
        ditem.filePath = String.format("%s%s", TTSStore.sharedTTS().RootUrl, filePath);
        Request request = new Request.Builder().url(ditem.filePath).build();

        // Uses the shared RequestUtil client rather than the WebSocket's own client.
        OkHttpClient client = RequestUtil.client;
        Call call = client.newCall(request);
        String dir = TTSStore.sharedTTS().longTxtTempDir;

        // Callbacks run on OkHttp threads, so several downloads can finish at once; this is why
        // checkAllDownloaded is synchronized.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The retry downloads again into the same slot.
                if (ditem.retryCount < 3) {
                    // A slot gets 3 retries; on the fourth failure every download is cancelled and
                    // the socket is closed.
                    ditem.retryCount++;
                    // A call runs only once, so the retry enqueues a clone with this same
                    // callback.
                    ditem.call = call.clone();
                    ditem.call.enqueue(this);
                }
                else {
                    cancelAllAndClose();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;

                InputStream inputStream = response.body().byteStream();

                // For ".../x/seg1.mp3" the file is saved as seg1.mp3; a URL ending in "/" gives an
                // empty name, and the MD5 of the server path plus ".mp3" is used instead.
                int i = ditem.filePath.lastIndexOf("/");
                String fileName = ditem.filePath.substring(i + 1);
                File file;
                if (TextUtils.isEmpty(fileName)) {
                    file = new File(dir, CryptoUtil.getStringMD5(filePath) + ".mp3");
                } else {
                    file = new File(dir, fileName);
                }
                try {
                    fos = new FileOutputStream(file);
                    while ((len = inputStream.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                    }
                    // Recorded before flush and close; FileOutputStream has no buffer, so the
                    // written bytes are already in the file when checkAllDownloaded reads it.
                    ditem.downloadPath = file.getPath();
                    Log.v("TTSPlay", "File downloaded to: " + ditem.downloadPath);
                    checkAllDownloaded();
                    // 下载完成
                    fos.flush();
                    fos.close();
                    inputStream.close();
                } catch (IOException e) {
                    Log.v("TTSPlay", e.getMessage());
                    // An I/O error while saving takes the same retry path as a network failure.
                    onFailure(call, e);
                } finally {
                    if (fos != null) fos.close();
                    response.close();
                }
            }
        });

        // Stored so that cancelAllAndClose can cancel it; a retry replaces it with its clone.
        ditem.call = call;
    }

    /**
     * Progress counts only the leading run of finished slots: with 4 slots of which only the
     * second is done, it reports 0, and with the first two done, 0.5.
     */
    private synchronized void checkAllDownloaded() {
        boolean allDownloadFinished = true;
        int count = 0;
        for (TTSDownloadItem item : files) {
            if (TextUtils.isEmpty(item.downloadPath)) {
                allDownloadFinished = false;
                break;
            }
            count++;
        }
        WritableMap objData = Arguments.createMap();
        objData.putDouble("progress", (count * 1.0) / files.size());
        BridgeModule.sendEvent("tts:update-longtextmaking", objData);

        // Only the first caller to see every slot done merges and reports.
        if (allDownloadFinished && !merged)
        {
            merged = true;
            // Removes any earlier output before writing the joined file.
            if (FileMgr.fileExists(item.filePath)) {
                FileMgr.removeFile(item.filePath);
            }
            File p = new File(item.filePath);
            try {
                FileOutputStream outputStream = new FileOutputStream(p);
                // Joins the MP3 segments byte for byte in slot order, which is the order the
                // filePath messages arrived.
                for (int i=0; i<files.size(); i++) {
                    FileInputStream in = new FileInputStream(files.get(i).downloadPath);
                    // available() sizes the buffer to the file's length; for an empty file len is
                    // 0 and read returns 0, so that segment adds nothing.
                    int len = in.available();
                    byte[] bytes = new byte[len];
                    int b;
                    while ((b = in.read(bytes)) > 0) {
                        outputStream.write(bytes, 0, b);
                    }

                    outputStream.flush();
                    in.close();
                }
                outputStream.close();
                new Handler(Looper.getMainLooper()).post(() -> {
                    this.delegate.TTSPlayDidComplete(this);
                });
            } catch (Exception e) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    this.delegate.TTSPlayDidFailed(this);
                });
            }
        }
    }

    /**
     * Returns the first slot that has no path yet, or null when every slot is taken.
     */
    TTSDownloadItem getDItem() {
        for (TTSDownloadItem item : files) {
            if (item.filePath == null) {
                return item;
            }
        }
        return null;
    }

    /**
     * Closes the socket with normal code 1000, cancels every slot's call including finished ones,
     * then reports failure.
     */
    private void cancelAllAndClose() {
        webSocket.close(1000, "closeall");
        for (TTSDownloadItem item : files) {
            if (item.call != null) {
                item.call.cancel();
            }
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            this.delegate.TTSPlayDidFailed(this);
        });
    }
}
