package com.ralvalia.tts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.ReadableMap;
import com.ralvalia.JsHost;
import com.ralvalia.bridge.BridgeModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TTSStoreTest {
    /**
     * The tests treat update_audio status 3 as playback starting and status 0 as its end.
     */
    private static final String STARTED = "event update_audio {\"status\":3}";
    private static final String COMPLETED = "event update_audio {\"status\":0}";
    private JsHost host;
    private File files;

    @Before
    public void setUp() throws Exception {
        host = JsHost.start();
        files = host.app.getFilesDir();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    private void settings(int splitLongText) throws Exception {
        // split_longtext is the longest piece, in characters, that one server job may carry;
        // contry_keys is itself a JSON string, so its quotes are escaped twice.
        host.call("setTTS_SDKSettings", Map.of("tts_sdk_settings", "{\"ip\":\"127.0.0.1\",\"all_longtext\":20000,\"split_longtext\":"
                + splitLongText + ",\"remove_free\":0,\"cus_on\":0,\"contry_keys\":\"{\\\"unknown\\\":0}\"}"));
    }

    private static Map<String, Object> item(String value, String voice) {
        Map<String, Object> item = new HashMap<>(Map.of("value", value, "voice", voice, "style", "General", "role", "Default"));
        item.putAll(Map.of("tspeed", 1.0, "tone", 1.0, "forceConvert", true));
        return item;
    }

    @Test
    public void tryWithItemConvertsOnServerPlaysAndThenHitsCache() throws Exception {
        settings(3000);
        // The first conversion is expected to report status 0 for the long-text making, then
        // progress 1.0, then the start of playback.
        assertEquals(Map.of("status", 0), host.call("tryWithItem", item("Hello there.", "en-US-JennyNeural")));
        assertEquals("event tts:update-longtextmaking {\"status\":0}", host.log.get(0));
        assertTrue(host.log.contains("event tts:update-longtextmaking {\"progress\":1.0}"));
        assertTrue(host.log.contains(STARTED));
        // Playback ends on the main looper's clock, so the test advances it until the completion
        // event shows.
        JsHost.runUntil(() -> host.log.contains(COMPLETED));
        assertTrue(host.log.contains(COMPLETED));

        host.log.clear();
        // The same text and voice again resolve as cached with no new server job: only the start
        // event and the resolve are logged, and the server still holds one job.
        assertEquals(Map.of("status", 0, "cached", true), host.call("tryWithItem", item("Hello there.", "en-US-JennyNeural")));
        assertEquals(Arrays.asList(STARTED, "resolve tryWithItem {\"status\":0,\"cached\":true}"), host.log);
        assertEquals(1, host.server.jobs.size());
    }

    @Test
    public void textIsCutAtPunctuationOrHardCutAndSegmentsAreJoined() throws Exception {
        settings(12);
        // With a limit of 12, the no-break space becomes a plain space and the text is cut after
        // the comma and after the full stop. The 17-letter word with its leading space is then
        // hard-cut at 12 characters into " Abcdefghijk" and "lmnopq".
        host.call("tryWithItem", item("Hi\u00A0there, friend. Abcdefghijklmnopq", "en-US-JennyNeural"));

        assertEquals(Arrays.asList("Hi there,", " friend.", " Abcdefghijk", "lmnopq"), host.server.jobs.get(0));
        long segments = 0;
        // The joined file's size must equal the sum of the downloaded segments, so the segments
        // are concatenated byte for byte.
        for (File segment : new File(files, "audio_ltdownloads").listFiles()) {
            segments += segment.length();
        }
        assertEquals(segments, new File(files, "audio_temp/tts1.mp3").length());
    }

    @Test
    public void conversionsStartedTogetherWriteSeparateFiles() throws Exception {
        settings(3000);
        BridgeModule module = (BridgeModule) host.modules.get("BridgeModule");
        List<Object> resolved = Collections.synchronizedList(new ArrayList<>());
        // Calling the module directly lets both conversions start before the looper is driven at
        // all.
        module.tryWithItem((ReadableMap) JsHost.argument(item("Hello there.", "en-US-JennyNeural"), ReadableMap.class), resolved::add);
        module.tryWithItem((ReadableMap) JsHost.argument(item("Goodbye, and thank you.", "en-US-JennyNeural"), ReadableMap.class), resolved::add);
        JsHost.runUntil(() -> resolved.size() == 2);

        // Each conversion is expected to get its own numbered file.
        assertTrue(new File(files, "audio_temp/tts1.mp3").length() > 0);
        assertTrue(new File(files, "audio_temp/tts2.mp3").length() > 0);
    }

    @Test
    public void exportWithItemCopiesFileAndGetRecordsListsNewestFirstWithPreviewCut() throws Exception {
        settings(3000);
        String longText = "This sentence is long enough that the history list shows only its first seventy-nine characters.";
        assertEquals(Map.of("status", 0), host.call("exportWithItem", item("Hello there.", "en-US-JennyNeural")));
        assertEquals(Map.of("status", 0), host.call("exportWithItem", item(longText, "en-US-JennyNeural")));

        List<?> records = (List<?>) host.call("getRecords");
        assertEquals(2, records.size());
        Map<?, ?> newest = (Map<?, ?>) records.get(0);
        Map<?, ?> oldest = (Map<?, ?>) records.get(1);
        // The record list is newest first, and its value is the text cut to 79 characters.
        assertEquals(longText.substring(0, 79), newest.get("value"));
        assertEquals(new File(files, "audio_export/tts2.mp3").getPath(), newest.get("exportFilePath"));
        assertEquals("Hello there.", oldest.get("value"));
        assertEquals(new File(files, "audio_export/tts1.mp3").getPath(), oldest.get("exportFilePath"));
        assertTrue((Double) newest.get("createDate") >= (Double) oldest.get("createDate"));
        assertTrue(new File(files, "audio_export/tts2.mp3").length() > 0);
        // Exporting is expected not to start playback.
        assertFalse(host.log.contains(STARTED));
    }

    @Test
    public void playWithItemPlaysStopsAndReportsMissingFile() throws Exception {
        File audio = new File(files, "audio.mp3");
        // Under JsHost's player, 6000 bytes play for 1000 ms, at 6 bytes a millisecond.
        Files.write(audio.toPath(), new byte[6000]);
        host.call("playWithItem", Map.of("filePath", audio.getPath()));
        assertEquals(Arrays.asList(STARTED), host.log);
        host.call("stopPlay");
        // Two seconds outlast the one-second file, so a completion event would show had stopPlay
        // not ended playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Arrays.asList(STARTED), host.log);

        host.call("playWithItem", Map.of("filePath", new File(files, "missing.mp3").getPath()));
        // A missing file is expected to report update_audio status 4.
        assertEquals(Arrays.asList(STARTED, "event update_audio {\"status\":4}"), host.log);
    }

    @Test
    public void deleteAllRecordsEmptiesTableAndExportFolder() throws Exception {
        settings(3000);
        host.call("exportWithItem", item("Hello there.", "en-US-JennyNeural"));
        assertEquals(1, ((List<?>) host.call("getRecords")).size());

        host.call("deleteAllRecords");
        assertEquals(new ArrayList<>(), host.call("getRecords"));
        // The export folder is emptied as well as the table.
        assertEquals(0, new File(files, "audio_export").listFiles().length);
    }

    @Test
    public void failedDownloadClosedSocketOrNoServerResolvesStatus2() throws Exception {
        settings(3000);
        TTSStore.sharedTTS();
        // A folder at the first segment's path is expected to make the download fail.
        File blocked = new File(files, "audio_ltdownloads/seg1.mp3");
        blocked.mkdirs();
        assertEquals(Map.of("status", 2), host.call("tryWithItem", item("Hello there.", "en-US-JennyNeural")));
        blocked.delete();

        // A voice holding a double quote also resolves status 2.
        assertEquals(Map.of("status", 2), host.call("tryWithItem", item("Hello there.", "bad\"voice")));

        host.server.shutdown();
        // With the server down, the call still resolves status 2 within the time-out.
        assertEquals(Map.of("status", 2), host.call("tryWithItem", item("Hello there.", "en-US-JennyNeural")));
    }

    @Test
    public void finishedSdkConversionIsWrittenAndPlayedOrExported() throws Exception {
        byte[] audio = {(byte) 0xFF, (byte) 0xF3, 0x64, (byte) 0xC0, 1, 2, 3};
        new File(files, "audio_temp").mkdirs();
        List<Object> resolved = new ArrayList<>();
        for (boolean export : new boolean[]{false, true}) {
            // Builds a finished conversion by hand, with its audio already in data, and passes it
            // to TTSPlayDidComplete.
            TTSItem item = new TTSItem();
            item.value = "Hello there.";
            item.texts = new ArrayList<>(List.of(item.value));
            item.data.write(audio);
            item.audioValue = "key" + export;
            item.isExport = export;
            item.filePath = new File(files, "audio_temp/sdk" + export + ".mp3").getPath();
            item.exportFilePath = export ? new File(files, "audio_export/tts1.mp3").getPath() : null;
            item.promise = value -> resolved.add(((com.facebook.react.bridge.ReadableMap) value).toHashMap());
            TTSPlay play = new TTSPlay();
            play.item = item;
            TTSStore.sharedTTS().TTSPlayDidComplete(play);
            // In both cases the audio bytes are written to filePath.
            assertArrayEquals(audio, Files.readAllBytes(new File(item.filePath).toPath()));
        }

        assertEquals(Arrays.asList(Map.of("status", 0), Map.of("status", 0)), resolved);
        // Only the non-export item starts playback.
        assertEquals(Arrays.asList(STARTED), host.log);
        assertArrayEquals(audio, Files.readAllBytes(new File(files, "audio_export/tts1.mp3").toPath()));
        // Only the export adds a history record.
        assertEquals(1, ((List<?>) host.call("getRecords")).size());
    }
}
