// Stand-in for the Speech SDK's PushAudioOutputStream: hands the synthesized audio to the app's
// callback.
package com.microsoft.cognitiveservices.speech.audio;

public class PushAudioOutputStream {
    private final PushAudioOutputStreamCallback mCallback;

    private PushAudioOutputStream(PushAudioOutputStreamCallback callback) {
        mCallback = callback;
    }

    public static PushAudioOutputStream create(PushAudioOutputStreamCallback callback) {
        return new PushAudioOutputStream(callback);
    }

    public void write(byte[] dataBuffer) {
        mCallback.write(dataBuffer);
    }

    public void close() {
        mCallback.close();
    }
}
