package com.ralvalia.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Opens the app's database. Table tts holds the export history: create_date in epoch
 * milliseconds, the text and the exported file's path.
 */
public class DBManager {
    /**
     * Null until init runs, and callers use it directly.
     */
    public static SQLiteDatabase mDatabase;

    public static void init(Context context) {
        mDatabase = context.openOrCreateDatabase("tts.db", Context.MODE_PRIVATE, null);
        // "if not exists" keeps the rows already stored, so init may run on every start.
        mDatabase.execSQL("create table if not exists tts(id integer primary key autoincrement, create_date integer, value text, export_filepath text)");
    }
}
