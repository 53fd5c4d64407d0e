/*
 * Holds one long-text segment: its download URL, its saved local path, its in-flight call and its
 * retry count.
 */
package com.ralvalia.tts;

import okhttp3.Call;

public class TTSDownloadItem  {
    public String filePath;
    public String downloadPath;
    Call call;
    int retryCount;
}
