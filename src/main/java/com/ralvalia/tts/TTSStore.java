/*
 * Converts text to speech audio through TTSPlay workers, caches the resulting files under an MD5
 * key of the text and voice settings, plays them on one shared MediaPlayer, and records exported
 * audio in the SQLite tts table. A request enters through tryWithItem, which reuses a cached file
 * or calls start to split the text and hand the item to a TTSPlay. The TTSPlay reports back
 * through TTSPlayDidComplete or TTSPlayDidFailed. For chunked SDK input each completion starts
 * another TTSPlay until every chunk is done, then the audio is played or exported and the item's
 * promise is resolved. The tryItems and exportItems caches exist only in memory on the instance
 * that sharedTTS creates lazily.
 */
package com.ralvalia.tts;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.ralvalia.MainApplication;
import com.ralvalia.bridge.BridgeModule;
import com.ralvalia.utils.CryptoUtil;
import com.ralvalia.utils.DBManager;
import com.ralvalia.utils.FileMgr;
import com.ralvalia.utils.PreferenceMgr;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;

public class TTSStore implements TTSPlayDelegate {
    String RootUrl;
    String WSRootUrl;
    public String userId;
    public int failureCount;
    public int totalConvertedTextCount;
    private static TTSStore mTTSStore;
    /**
     * Both maps are keyed by md5Audio: tryItems maps a key to the temp file path, and exportItems
     * maps it to the export file path.
     */
    private HashMap<String,String> tryItems = new HashMap<>();
    private HashMap<String,String> exportItems = new HashMap<>();
    /**
     * Holds each TTSPlay that has been started. TTSPlayDidComplete removes a worker when it
     * finishes.
     */
    private ArrayList<TTSPlay> plays = new ArrayList<>();
    private String tempDir;
    private String exportDir;
    public String longTxtTempDir;
    private MediaPlayer player;
    private SQLiteDatabase db;
    /**
     * Texts longer than this many characters send a long_text_info progress event after each chunk
     * of the SDK path.
     */
    public static int LocalMaxLongTextLength = 10000;
    TTSStore(){
        String dir = MainApplication.context.getFilesDir().getAbsolutePath();
        this.tempDir = dir + "/audio_temp";
        this.exportDir = dir + "/audio_export";
        this.longTxtTempDir = dir + "/audio_ltdownloads";
        db = DBManager.mDatabase;
        // The temp and long-text folders are wiped on creation while tryItems starts empty, so no
        // cache entry can point at a removed file. The export folder is kept.
        FileMgr.deleteFiles(this.tempDir);
        FileMgr.deleteFiles(this.longTxtTempDir);
        setIP();
    }
    public static TTSStore sharedTTS(){
        if (mTTSStore == null) {
            mTTSStore = new TTSStore();
        }
        return mTTSStore;
    }
    /**
     * Reads "ip" from the saved settings JSON and uses the built-in address when it is missing or
     * empty. The HTTP and WebSocket roots both use port 3011.
     */
    public void setIP(){
        String ip = "";
        String settingInfo = PreferenceMgr.getInstance().getString("tts_sdk_settings");
        if (settingInfo != null && !settingInfo.equals("")){
            JSONObject json = (JSONObject) JSON.parse(settingInfo);
            ip = json.getString("ip");
        }
        if (ip == null || ip.length() == 0) ip = "192.168.2.3";
        this.RootUrl = String.format("http://%s:3011", ip);
        this.WSRootUrl = String.format("ws://%s:3011", ip);
    }
    public void tryWithItem(TTSItem item) {
        String k = md5Audio(item);

        // The key is stored on the item so that TTSPlayDidComplete registers the finished file
        // under the same key.
        item.audioValue = k;
        // A cache hit needs a mapped path whose file still exists in either map. A stale mapping
        // falls through to a fresh conversion.
        if ((tryItems.get(k) != null && FileMgr.fileExists(tryItems.get(k))) || (exportItems.get(k) != null && FileMgr.fileExists(exportItems.get(k)))){
            WritableMap result = Arguments.createMap();
            result.putInt("status", 0);
            result.putBoolean("cached", true);
            if (!item.isExport){
                String filePath = tryItems.get(k);
                // Playback prefers the temp copy and falls back to the export copy.
                if (TextUtils.isEmpty(filePath)){
                    filePath = exportItems.get(k);
                }
                item.filePath = filePath;
                playWithItem(item);
            }else{
                boolean canResolve = false;
                String sourcePath = exportItems.get(k);
                if (sourcePath != null && FileMgr.fileExists(sourcePath)) {
                    canResolve = true;
                }
                // When no export file exists yet, the cached temp audio is copied into a new
                // export file and a history row is written. This path never calls start, so
                // originValue is set here.
                if (sourcePath == null || !canResolve){
                    sourcePath = tryItems.get(k);
                    saveTryToExport(sourcePath, item);
                    item.originValue = item.value;
                    insertToDB(item);
                    exportItems.put(k, item.exportFilePath);
                }
            }
            // Both cache-hit branches resolve with status 0 and cached true.
            item.promise.resolve(result);
        }else{
            try {
                start(item);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }
    public void start(TTSItem item) throws JSONException {
        if (!FileMgr.fileExists(tempDir)){
            FileMgr.createDir(tempDir);
        }
        if (!FileMgr.fileExists(longTxtTempDir)){
            FileMgr.createDir(longTxtTempDir);
        }
        // A temp file name is always reserved, and an export name only for export requests.
        item.filePath = getTempTTSName();
        if (item.isExport){
            item.exportFilePath = getExportTTSName();
        }
        String value = item.value;
        // "&" must be escaped first, or the "&" inside later entities would be escaped again. A
        // no-break space becomes a plain space, and whitespace runs ending in a newline collapse
        // to a single newline. The unescaped text is kept in originValue for the history record.
        item.value = value.replace("&", "&amp;").replace("<","&lt;").replace(">","&gt;").replace("\u00A0"," ").replaceAll("\\s+\n", "\n");

        item.originValue = value;
        boolean needLongText = false;
        // These defaults apply only when no settings are saved. Otherwise both limits come from
        // the settings JSON.
        Integer all_longtext = 20000;
        Integer split_longtext = 3000;

        String settingInfo = PreferenceMgr.getInstance().getString("tts_sdk_settings");
        if (settingInfo!= null && !settingInfo.equals("")){
            JSONObject json = (JSONObject) JSON.parse(settingInfo);
            all_longtext = json.getInteger("all_longtext");
            split_longtext = json.getInteger("split_longtext");
        }
        // The length is measured after escaping, so each "&" counts as five characters.
        if (item.value.length() > all_longtext){
            needLongText = true;
        }

        if (item.isForceConvert){
            needLongText = true;
        }
        // The SDK path always cuts at 2000 characters, whatever the settings say.
        if (!needLongText) split_longtext = 2000;
        if (item.value.length() > split_longtext){
            int start = 0;
            int end = split_longtext - 1;
            ArrayList<String> texts = new ArrayList<>();
            // Cut at the nearest punctuation before the limit, or hard-cut when none is found
            do {
                // The scan walks end back from the limit toward start. For example, with split
                // 2000 and 4500 characters and a comma at index 1500, the first chunk is 0..1500.
                // If no separator lies in 1502..3501, end falls to 1501, which equals start, so
                // 1501..3500 is hard-cut. Then end becomes 5501, the loop stops, and 3501..4499
                // becomes the tail.
                if ("，。？,.?".contains(item.value.substring(end, end + 1))) {
                    String chunk = item.value.substring(start, end + 1);
                    texts.add(chunk);
                    start = end + 1;
                    end = start + split_longtext;
                } else {
                    end -= 1;
                }
                if (end == start){
                    String chunk = item.value.substring(start, start + split_longtext);
                    texts.add(chunk);
                    start += split_longtext;
                    end = start + split_longtext;
                }
            } while (end < item.value.length());
            // The text after the last cut is always added as the final chunk.
            texts.add(item.value.substring(start));
            item.texts = texts;
        }else{
            ArrayList<String> texts = new ArrayList<>();
            texts.add(item.value);
            item.texts = texts;
        }
        TTSPlay play = new TTSPlay();
        plays.add(play);
        // The long-text path gets the whole item with its chunk list. The SDK path converts chunk
        // by chunk, driven from TTSPlayDidComplete.
        if (needLongText) {
            play.longTextTTSDataWithItem(item, this);
        }else{
            play.SDKGetTTSDataWithItem(item, this);
        }
    }
    public String md5Audio(TTSItem item){
        // Speed and tone are rounded to one decimal, so 1.04 and 1.0 both give "1.0" and share
        // cached audio. tryWithItem computes the key before escaping, so it uses the raw text.
        String code = String.format("%s%s%s%s%.1f%.1f", item.value, item.voice, item.style, item.role, item.tspeed, item.tone);
        return CryptoUtil.getStringMD5(code);
    }
    /**
     * Returns the first tts<n>.mp3 in the folder that does not exist yet, checking from n = 1, and
     * creates it empty, so a conversion started before this one writes its file gets another name.
     */
    private String getTempTTSName(){
        int idx = 1;
        String path = this.tempDir + "/" + String.format("tts%d.mp3", idx);
        while (!FileMgr.createFile(path)){
            path = this.tempDir + "/" + String.format("tts%d.mp3", idx);
            idx += 1;
        }
        return path;
    }
    /**
     * Uses the same probing as getTempTTSName, but in the export folder. The constructor does not
     * clear that folder, so numbering continues past earlier exports until deleteAllRecords
     * empties it.
     */
    private String getExportTTSName(){
        int idx = 1;
        String filePath = this.exportDir + "/" + String.format("tts%d.mp3", idx);
        while (!FileMgr.createFile(filePath)){
            filePath = this.exportDir + "/" + String.format("tts%d.mp3", idx);
            idx += 1;
        }
        return filePath;
    }
    public void playWithItem(TTSItem item) {
        // A single player is created lazily and reused. Its completion listener is attached once
        // and sends update_audio with status 0 when playback ends.
        if (this.player == null) {
            this.player = new MediaPlayer();
            this.player.setOnCompletionListener(mp -> {
                WritableMap result = Arguments.createMap();
                result.putInt("status", 0);
                BridgeModule.sendEvent("update_audio", result);
            });
        }
        try {
            // reset returns the player to its idle state, so setDataSource also works after an
            // earlier or still-running playback. prepare is synchronous.
            this.player.reset();
            this.player.setDataSource(item.filePath);
            this.player.prepare();
            this.player.start();
            WritableMap result = Arguments.createMap();
            // Status 3 reports that playback started, and status 4 that the file could not be
            // opened or prepared.
            result.putInt("status", 3);
            BridgeModule.sendEvent("update_audio", result);
        } catch (IOException ignored) {
            WritableMap result = Arguments.createMap();
            result.putInt("status", 4);
            BridgeModule.sendEvent("update_audio", result);
        }
    }
    /**
     * Does nothing before the first playback has created the player.
     */
    public void stopPlay() {
        if (this.player != null) {
            this.player.stop();
        }
    }
    public void getRecords(TTSItem item){
        // Returns every history row, newest first, and resolves the item's promise with the array.
        String sql = "select * from tts order by create_date desc";
        Cursor cursor = db.rawQuery(sql, null);
        WritableArray result = Arguments.createArray();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                @SuppressLint("Range") int id = cursor.getInt(cursor.getColumnIndex("id"));
                @SuppressLint("Range") double date = cursor.getDouble(cursor.getColumnIndex("create_date"));
                @SuppressLint("Range") String export_filepath = cursor.getString(cursor.getColumnIndex("export_filepath"));
                @SuppressLint("Range") String value = cursor.getString(cursor.getColumnIndex("value"));
                // Longer texts are cut for the list: a 100-character value comes back as its first
                // 79 characters.
                if (value != null && value.length() > 80) {
                    value = value.substring(0, 79);
                }
                WritableMap map = Arguments.createMap();
                map.putInt("id", id);
                map.putDouble("createDate", date);
                map.putString("exportFilePath", export_filepath);
                map.putString("value", value);
                result.pushMap(map);
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        item.promise.resolve(result);
    }

    @Override
    public void TTSPlayDidComplete(TTSPlay play) {
        TTSItem item = play.item;
        plays.remove(play);
        // This branch does not write item.data. It caches the file already at item.filePath, then
        // plays or exports it.
        if (item.isLongText) {
            tryItems.put(item.audioValue, item.filePath);
            WritableMap result = Arguments.createMap();
            result.putInt("status", 0);
            if (!item.isExport) {
                playWithItem(play.item);
            } else {
                saveTryToExport(item.filePath, item);
                exportItems.put(item.audioValue, item.exportFilePath);
                insertToDB(item);
            }
            item.promise.resolve(result);

            this.setTotalConvertedTextCount(item.value.length() + this.totalConvertedTextCount);
        }else if (item.texts != null && item.texts.size() > 0){
            // curIndex counts finished chunks. When it equals the chunk count, the chunks are all
            // done. For example, with 3 chunks the third completion brings curIndex to 3.
            item.curIndex ++;
            if (item.texts.size() == item.curIndex){
                saveTTSItem(item);

                tryItems.put(item.audioValue, item.filePath);
                if (!item.isExport) {
                    playWithItem(play.item);
                } else {
                    saveTryToExport(item.filePath, item);
                    exportItems.put(item.audioValue, item.exportFilePath);
                    insertToDB(item);
                }

                WritableMap result = Arguments.createMap();
                result.putInt("status", 0);
                item.promise.resolve(result);
                this.setTotalConvertedTextCount(item.value.length() + this.totalConvertedTextCount);
            }else{
                // Progress is the share of chunks done: 2 of 5 gives 0.4.
                if (item.value.length() > LocalMaxLongTextLength){
                    WritableMap result = Arguments.createMap();
                    result.putDouble("progress", item.curIndex * 1.0 / item.texts.size());
                    BridgeModule.sendEvent("long_text_info", result);
                }
                // Each following chunk gets a fresh TTSPlay that reuses the same item, so the
                // state carries over between chunks.
                TTSPlay play1 = new TTSPlay();
                plays.add(play1);
                play1.SDKGetTTSDataWithItem(item, this);
            }
        }else{

            // Handles an item without a chunk list. Unlike the other branches, an export here is
            // not added to tryItems.
            saveTTSItem(item);
            if (item.isExport){
                saveTryToExport(item.filePath, item);
                exportItems.put(item.audioValue, item.exportFilePath);
                insertToDB(item);
            }else{
                tryItems.put(item.audioValue, item.filePath);
                playWithItem(play.item);
            }

            WritableMap result = Arguments.createMap();
            result.putInt("status", 0);
            item.promise.resolve(result);
            // The running total grows by the escaped text length and is saved to preferences.
            this.setTotalConvertedTextCount(item.value.length() + this.totalConvertedTextCount);
        }
    }
    @Override
    public void TTSPlayDidFailed(TTSPlay play) {
        // Failure resolves with status 2 instead of rejecting, so the caller gets a normal result
        // object.
        WritableMap result = Arguments.createMap();
        result.putInt("status", 2);
        play.item.promise.resolve(result);
    }

    void  saveTTSItem(TTSItem item){
        // Exceptions are caught and ignored, so a write that fails is never reported to the
        // caller.
        try (FileOutputStream fileOutputStream = new FileOutputStream(item.filePath)) {
            item.data.writeTo(fileOutputStream);
            fileOutputStream.flush();
        } catch (Exception e) {

        }
    }
    void  saveExportTTSItem(TTSItem item){
        try (FileOutputStream fileOutputStream = new FileOutputStream(item.exportFilePath)) {
            item.data.writeTo(fileOutputStream);
            fileOutputStream.flush();
        } catch (Exception e) {

        }
    }
    void  saveTryToExport(String sourcePath, TTSItem item){
        // Reserves an export file name only when the item has none yet.
        item.exportFilePath = TextUtils.isEmpty(item.exportFilePath)?getExportTTSName():item.exportFilePath;
        FileMgr.copyFile(sourcePath, item.exportFilePath);
    }
    void insertToDB(TTSItem item){
        long currentTime = new Date().getTime();
        // create_date holds epoch milliseconds, and value stores the unescaped originValue.
        db.execSQL("insert into tts(create_date,value,export_filepath) values(?,?,?)", new Object[]{currentTime, item.originValue, item.exportFilePath});
    }

    public void setTotalConvertedTextCount(int totalConvertedTextCount) {
        this.totalConvertedTextCount = totalConvertedTextCount;
        PreferenceMgr.getInstance().putInt("tts_totalText", totalConvertedTextCount);
    }

    /**
     * Clears the table, the export files and the export cache. tryItems is left intact, so temp
     * audio can still replay.
     */
    public void deleteAllRecords(){
        db.execSQL("delete from tts");
        FileMgr.deleteFiles(exportDir);
        exportItems.clear();
    }

}
