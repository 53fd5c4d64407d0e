// Stand-in for the Speech SDK's output formats: the one the app asks for.
package com.microsoft.cognitiveservices.speech;

public enum SpeechSynthesisOutputFormat {
    Audio24Khz48KBitRateMonoMp3
}
