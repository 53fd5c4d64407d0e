// Stand-in for the Speech SDK's SpeechConfig. The SDK only speaks to Microsoft's cloud service,
// which cannot be reached from here; the stand-in synthesizes locally (see SpeechSynthesizer).
package com.microsoft.cognitiveservices.speech;

public class SpeechConfig {
    public static SpeechConfig fromSubscription(String subscriptionKey, String region) {
        return new SpeechConfig();
    }

    /** The stand-in produces this format only. */
    public void setSpeechSynthesisOutputFormat(SpeechSynthesisOutputFormat format) {
    }
}
