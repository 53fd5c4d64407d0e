package com.ralvalia.utils;

import okhttp3.OkHttpClient;

/**
 * The HTTP client shared by the app's downloads.
 */
public class RequestUtil {
    /**
     * Null until init runs. All downloads share this one client.
     */
    public static OkHttpClient client;

    public static void init() {
        client = new OkHttpClient();
    }
}
