// Stand-in for the Speech SDK's SpeechSynthesisResult.
package com.microsoft.cognitiveservices.speech;

public class SpeechSynthesisResult {
    final ResultReason reason;
    final String errorDetails;

    SpeechSynthesisResult(ResultReason reason, String errorDetails) {
        this.reason = reason;
        this.errorDetails = errorDetails;
    }

    public ResultReason getReason() {
        return reason;
    }
}
