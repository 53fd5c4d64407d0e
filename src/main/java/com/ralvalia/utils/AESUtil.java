package com.ralvalia.utils;

import java.io.IOException;

public class AESUtil {
    /**
     * The Speech SDK key list in res/raw/abc is hidden from readers and is not decoded in this
     * build, so this always throws, and the SDK path stops at the key list.
     */
    public static String decrypt(String text, String key) throws IOException {
        // Every call fails, whatever text and key are passed.
        throw new IOException("the key list is not decoded in this build");
    }
}
