/*
 * Static file helpers for the app. init stores the Context, which only getRawString needs, so init
 * must run before that method. getRawString passes IOException on, while the path-based helpers
 * log or ignore their failures.
 */
package com.ralvalia.utils;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class FileMgr {
    private static Context mContext;

    public static void init(Context context) {
        mContext = context;
    }

    /**
     * A raw resource as UTF-8 text.
     */
    public static String getRawString(int id) throws IOException {
        try (InputStream in = mContext.getResources().openRawResource(id)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    public static void createDir(String path) {
        // Makes any missing parent folders too and leaves an existing folder as it is.
        new File(path).mkdirs();
    }

    /**
     * Removes the files in a folder; a missing folder is no error.
     */
    public static void deleteFiles(String dir) {
        File[] files = new File(dir).listFiles();
        // listFiles gives null when the folder is missing or is not a folder.
        if (files == null) return;
        for (File file : files) {
            // Subfolders and their contents are left in place.
            if (file.isFile()) file.delete();
        }
    }

    /**
     * Creates an empty file and its folder. False only when the file already exists.
     */
    public static boolean createFile(String path) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try {
            return file.createNewFile();
        } catch (IOException e) {
            Log.e("FileMgr", "create failed: " + e.getMessage());
            return true;
        }
    }

    public static void removeFile(String path) {
        new File(path).delete();
    }

    /**
     * Copies src to dst, creating dst's folder.
     */
    public static void copyFile(String src, String dst) {
        new File(dst).getParentFile().mkdirs();
        // An existing dst is overwritten, and both streams are closed even when the copy fails
        // partway.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            copy(in, out);
        } catch (IOException e) {
            Log.e("FileMgr", "copy failed: " + e.getMessage());
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Reads in 8 KiB chunks until read returns -1.
        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
    }
}
