// Stand-in for the app's conversion server, which is not in this repo; the tests and the example
// start it on this machine. On the WebSocket it reads the app's frame ("jiami++", the command
// encrypted with the app's AESUtilN, "jiami==", the gzipped JSON array of chunks), converts the
// chunks one after another into MP3 files with the Speech SDK stand-in, sends a filePath message
// for each as soon as it is made and serves the files over HTTP, each after 200 ms as over a
// network. The socket stays open after the last file; a frame it can't read or convert closes it
// with a reason.
package com.ralvalia.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechSynthesisCancellationDetails;
import com.microsoft.cognitiveservices.speech.SpeechSynthesisResult;
import com.microsoft.cognitiveservices.speech.SpeechSynthesizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.audio.PushAudioOutputStream;
import com.microsoft.cognitiveservices.speech.audio.PushAudioOutputStreamCallback;
import com.ralvalia.utils.AESUtilN;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class ConversionServer {
    /** The chunks of each frame read, in the order they came. */
    public final List<List<String>> jobs = new CopyOnWriteArrayList<>();
    private final MockWebServer server = new MockWebServer();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final AtomicInteger count = new AtomicInteger();
    private final ExecutorService converter = Executors.newSingleThreadExecutor();

    public ConversionServer() {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if ("websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) {
                    return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                        @Override
                        public void onMessage(WebSocket socket, String frame) {
                            converter.execute(() -> convert(socket, frame));
                        }

                        @Override
                        public void onClosing(WebSocket socket, int code, String reason) {
                            socket.close(code, reason);
                        }
                    });
                }
                byte[] file = files.get(request.getPath());
                if (file == null) {
                    return new MockResponse().setResponseCode(404);
                }
                return new MockResponse().setHeader("Content-Type", "audio/mpeg").setBody(new Buffer().write(file))
                        .setHeadersDelay(200, TimeUnit.MILLISECONDS);
            }
        });
    }

    public void start(int port) throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    public void shutdown() throws IOException {
        converter.shutdownNow();
        server.shutdown();
    }

    private void convert(WebSocket socket, String frame) {
        try {
            int split = frame.indexOf("jiami==");
            if (!frame.startsWith("jiami++") || split < 0) {
                throw new IOException("no frame markers");
            }
            JSONObject data = JSON.parseObject(AESUtilN.decrypt(frame.substring(7, split))).getJSONObject("data");
            List<String> chunks = JSON.parseArray(gunzip(frame.substring(split + 7)), String.class);
            jobs.add(chunks);
            String style = "0".equals(data.getString("style")) ? "" : String.format(" style=\"%s\"", data.getString("style"));
            for (String chunk : chunks) {
                String ssml = String.format("<speak version=\"1.0\" xmlns:mstts=\"http://www.w3.org/2001/mstts\" xml:lang=\"en-US\"><voice name=\"%s\"><mstts:express-as%s><prosody rate=\"%s%%\" pitch=\"%s%%\">%s</prosody></mstts:express-as></voice></speak>",
                        data.getString("voice"), style, data.getString("rate"), data.getString("pitch"), chunk);
                String path = "/audio/seg" + count.incrementAndGet() + ".mp3";
                files.put(path, synthesize(ssml));
                JSONObject message = new JSONObject();
                message.put("cmd", "filePath");
                message.put("data", new JSONObject().fluentPut("filePath", path));
                socket.send(message.toJSONString());
            }
        } catch (Exception e) {
            String reason = "cannot convert: " + e.getMessage();
            socket.close(1003, reason.length() > 100 ? reason.substring(0, 100) : reason);
        }
    }

    private static byte[] synthesize(String ssml) throws Exception {
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        SpeechSynthesizer synthesizer = new SpeechSynthesizer(SpeechConfig.fromSubscription("", ""),
                AudioConfig.fromStreamOutput(PushAudioOutputStream.create(new PushAudioOutputStreamCallback() {
                    @Override
                    public int write(byte[] bytes) {
                        audio.write(bytes, 0, bytes.length);
                        return bytes.length;
                    }

                    @Override
                    public void close() {
                    }
                })));
        SpeechSynthesisResult result = synthesizer.SpeakSsmlAsync(ssml).get();
        synthesizer.close();
        if (result.getReason() != ResultReason.SynthesizingAudioCompleted) {
            throw new IOException(SpeechSynthesisCancellationDetails.fromResult(result).getErrorDetails());
        }
        return audio.toByteArray();
    }

    private static String gunzip(String text) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
