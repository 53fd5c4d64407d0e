// Stand-in for the Speech SDK's CancellationErrorCode: why a synthesis was canceled.
package com.microsoft.cognitiveservices.speech;

public enum CancellationErrorCode {
    BadRequest,
    Forbidden,
    TooManyRequests,
    ServiceTimeout,
    ServiceUnavailable,
    ServiceError
}
