// Stand-in for the Speech SDK's SpeechSynthesisCancellationDetails. The stand-in cancels only SSML
// it cannot parse.
package com.microsoft.cognitiveservices.speech;

public class SpeechSynthesisCancellationDetails {
    private final String mErrorDetails;

    private SpeechSynthesisCancellationDetails(String errorDetails) {
        mErrorDetails = errorDetails;
    }

    public static SpeechSynthesisCancellationDetails fromResult(SpeechSynthesisResult result) {
        return new SpeechSynthesisCancellationDetails(result.errorDetails);
    }

    public CancellationErrorCode getErrorCode() {
        // Always BadRequest; the SDK reports the actual code.
        return CancellationErrorCode.BadRequest;
    }

    public String getErrorDetails() {
        return mErrorDetails;
    }
}
