/*
 * Receives the final outcome of a TTSPlay request on the main thread.
 */
package com.ralvalia.tts;

public interface TTSPlayDelegate {
    void TTSPlayDidComplete(TTSPlay item);
    void TTSPlayDidFailed(TTSPlay item);
}
