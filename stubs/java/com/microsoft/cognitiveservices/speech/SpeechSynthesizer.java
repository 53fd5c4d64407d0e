// Stand-in for the Speech SDK's SpeechSynthesizer. Microsoft's cloud service cannot be reached from
// here, so it parses the SSML and pushes an MP3 stream of silent MPEG-2 Layer III frames (24 kHz,
// 48 kbit/s, mono) to the output, as long as the text takes to speak at the prosody rate. SSML it
// cannot parse is Canceled.
package com.microsoft.cognitiveservices.speech;

import com.microsoft.cognitiveservices.speech.audio.AudioConfig;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public class SpeechSynthesizer {
    /** Seconds of speech per character at the normal rate. */
    private static final double SECONDS_PER_CHAR = 0.06;
    /** One frame: 576 samples at 24 kHz, 72 * 48000 / 24000 = 144 bytes. */
    private static final double FRAME_SECONDS = 0.024;
    private static final byte[] SILENT_FRAME = new byte[144];

    static {
        // Sync, MPEG-2, Layer III, no CRC; 48 kbit/s, 24 kHz; mono. The side info and main data
        // that follow are zeros: a frame with no audio data decodes to silence.
        SILENT_FRAME[0] = (byte) 0xFF;
        SILENT_FRAME[1] = (byte) 0xF3;
        SILENT_FRAME[2] = (byte) 0x64;
        SILENT_FRAME[3] = (byte) 0xC0;
    }

    private final AudioConfig mAudioConfig;

    /**
     * The config is ignored; the SDK takes its key, region and format from it.
     */
    public SpeechSynthesizer(SpeechConfig speechConfig, AudioConfig audioConfig) {
        mAudioConfig = audioConfig;
    }

    public Future<SpeechSynthesisResult> SpeakSsmlAsync(String ssml) {
        return CompletableFuture.supplyAsync(() -> {
            int frames;
            try {
                DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                builder.setErrorHandler(null);
                Document doc = builder.parse(new ByteArrayInputStream(ssml.getBytes(StandardCharsets.UTF_8)));
                double rate = 0;
                NodeList prosody = doc.getElementsByTagName("prosody");
                if (prosody.getLength() > 0) {
                    String value = ((Element) prosody.item(0)).getAttribute("rate").replace("%", "");
                    rate = value.isEmpty() ? 0 : Double.parseDouble(value);
                }
                String text = doc.getDocumentElement().getTextContent().trim();
                double seconds = text.length() * SECONDS_PER_CHAR / Math.max(0.1, 1 + rate / 100);
                frames = Math.max(1, (int) Math.ceil(seconds / FRAME_SECONDS));
            } catch (Exception e) {
                return new SpeechSynthesisResult(ResultReason.Canceled, "Invalid SSML: " + e.getMessage());
            }
            for (int i = 0; i < frames; i++) {
                mAudioConfig.getStream().write(SILENT_FRAME.clone());
            }
            mAudioConfig.getStream().close();
            return new SpeechSynthesisResult(ResultReason.SynthesizingAudioCompleted, null);
        });
    }

    /**
     * Nothing to free here; the SDK releases native resources.
     */
    public void close() {
    }
}
