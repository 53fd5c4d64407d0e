/*
 * Drives BridgeModule through JsHost as JavaScript would and checks its effects on the Robolectric
 * device. It covers audio extraction from a shadowed media file, the store page that opens for a
 * review, and a toast shown with a duration taken from getConstants.
 */
package com.ralvalia.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaFormat;

import com.ralvalia.JsHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BridgeModuleTest {
    private JsHost host;

    @Before
    public void setUp() throws Exception {
        host = JsHost.start();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    @Test
    public void extractAudioWritesTheAudioSamplesOrFailsWithoutAudioTrack() throws Exception {
        File video = new File(host.app.getFilesDir(), "video.mp4");
        // The file only has to exist; its tracks come from ShadowMediaExtractor, keyed by the same
        // path.
        Files.write(video.toPath(), new byte[]{0});
        File audio = new File(host.app.getFilesDir(), "audio.m4a");
        byte[] samples = {1, 2, 3, 4, 5, 6, 7, 8};
        DataSource source = DataSource.toDataSource(video.getPath());
        // The video track comes first, so extraction has to skip index 0 and pick the audio track
        // at index 1.
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 320, 240), new byte[]{9, 9, 9});
        ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), samples);

        assertEquals(Map.of("result", true), host.call("extractAudio", Map.of("video", video.getPath(), "audio", audio.getPath())));
        // The written file is expected to hold exactly the eight audio samples and none of the
        // video bytes.
        assertArrayEquals(samples, Files.readAllBytes(audio.toPath()));

        File silent = new File(host.app.getFilesDir(), "silent.mp4");
        Files.write(silent.toPath(), new byte[]{0});
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(silent.getPath()), MediaFormat.createVideoFormat("video/avc", 320, 240), new byte[]{9});
        // A file with only a video track resolves result false; the audio path from the first case
        // is reused.
        assertEquals(Map.of("result", false), host.call("extractAudio", Map.of("video", silent.getPath(), "audio", audio.getPath())));
    }

    @Test
    public void requestReviewWithGooglePlayOpensTheStorePage() throws Exception {
        host.call("requestReview", Map.of("googleplay", true));

        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Expects a market URI aimed at the store app's package.
        assertEquals("market", intent.getData().getScheme());
        assertEquals("com.android.vending", intent.getPackage());
    }

    @Test
    public void showToastShowsTheMessageForTheDurationFromGetConstants() throws Exception {
        // The duration is read from the module's own constants, as JavaScript would pass it.
        int longDuration = (Integer) ((BridgeModule) host.modules.get("BridgeModule")).getConstants().get("LONG");
        host.call("showToast", "Saved", longDuration);

        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(longDuration, ShadowToast.getLatestToast().getDuration());
    }
}
