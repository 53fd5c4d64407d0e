// Stand-in for the Speech SDK's AudioConfig: where synthesized audio goes.
package com.microsoft.cognitiveservices.speech.audio;

public class AudioConfig {
    private final PushAudioOutputStream mStream;

    private AudioConfig(PushAudioOutputStream stream) {
        mStream = stream;
    }

    public static AudioConfig fromStreamOutput(PushAudioOutputStream stream) {
        return new AudioConfig(stream);
    }

    public PushAudioOutputStream getStream() {
        return mStream;
    }
}
