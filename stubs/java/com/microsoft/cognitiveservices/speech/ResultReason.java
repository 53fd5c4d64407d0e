// Stand-in for the Speech SDK's ResultReason: how a synthesis ended.
package com.microsoft.cognitiveservices.speech;

public enum ResultReason {
    SynthesizingAudioCompleted,
    Canceled
}
