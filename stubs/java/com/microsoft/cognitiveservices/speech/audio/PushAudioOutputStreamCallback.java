// Stand-in for the Speech SDK's PushAudioOutputStreamCallback: what the app does with pushed audio.
package com.microsoft.cognitiveservices.speech.audio;

public abstract class PushAudioOutputStreamCallback {
    public abstract int write(byte[] dataBuffer);

    public abstract void close();
}
