/*
 * Carries one synthesis request through TTSPlay. Voice, style, role, speed, tone and text go in,
 * synthesized audio bytes collect in data, and texts with curIndex select which segment is in use.
 */
package com.ralvalia.tts;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class TTSItem {
    public long id;
    public String value;
    public float tspeed;
    public float tone;
    public boolean isExport;
    public String exportFilePath;
    public String filePath;
    public String voice;
    public String style;
    public String role;
    public String audioValue;
    public String originValue;
    public ByteArrayOutputStream data = new ByteArrayOutputStream();

    public ArrayList<String> texts;
    public int curIndex;
    public boolean isLongText;
    public boolean isForceConvert;

    public Callback fn;
    public Promise promise;
}
