/*
 * Pulls the audio out of a video container without decoding it: MediaExtractor reads the
 * compressed samples of one track, and MediaMuxer writes them unchanged into an MPEG-4 file, one
 * by one, with their timestamps and flags.
 */
package com.ralvalia.utils;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioUtil {
    /**
     * Copies the first audio track of the video into the audio file, its samples in order. Returns
     * false when the video can't be read or has no audio track.
     */
    public static boolean extractAudio(String video, String audio) {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(video);
            int track = -1;
            // The track < 0 test stops the scan at the first audio track; with video/avc at index
            // 0 and audio/mp4a-latm at index 1, track becomes 1.
            for (int i = 0; i < extractor.getTrackCount() && track < 0; i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    track = i;
                }
            }
            if (track < 0) {
                return false;
            }
            MediaFormat format = extractor.getTrackFormat(track);
            extractor.selectTrack(track);
            muxer = new MediaMuxer(audio, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int outTrack = muxer.addTrack(format);
            muxer.start();
            // Falls back to 1 MiB when the format gives no maximum sample size.
            int bufferSize = format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE) ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 1024 * 1024;
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // readSampleData returns -1 after the last sample, which ends the loop.
            while ((info.size = extractor.readSampleData(buffer, 0)) >= 0) {
                info.offset = 0;
                info.presentationTimeUs = extractor.getSampleTime();
                info.flags = extractor.getSampleFlags();
                muxer.writeSampleData(outTrack, buffer, info);
                extractor.advance();
            }
            // stop finalizes the MPEG-4 file before it is reported as written.
            muxer.stop();
            return true;
        } catch (IOException e) {
            Log.e("AudioUtil", "extractAudio failed: " + e.getMessage());
            return false;
        } finally {
            // Both objects are released on every path, including the early false return.
            extractor.release();
            if (muxer != null) {
                muxer.release();
            }
        }
    }
}
