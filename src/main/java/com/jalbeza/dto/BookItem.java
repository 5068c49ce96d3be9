/*
 * Holds one version's fixed details, copied in by the constructor and read back through getters.
 * The audio text is parsed into a JSONArray once, at construction, so every later call returns the
 * same array, or null when no text was given or it failed to parse.
 */
package com.jalbeza.dto;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One Bible version: its name, language, the table that holds its text, and its recorded audio
 * entries as JSON ({code, name, url} each), or null when it has none.
 */
public class BookItem {

    private final String name;
    private final String language;
    private final String tableName;
    private final JSONArray audioArray;

    /**
     * audio may be null, which skips parsing; the local variable lets the final field be assigned
     * exactly once, after the try.
     */
    public BookItem(String name, String language, String tableName, String audio) {
        this.name = name;
        this.language = language;
        this.tableName = tableName;
        JSONArray audioArray = null;
        try {
            audioArray = audio == null ? null : new JSONArray(audio);
        } catch (JSONException e) {
            // a version whose entries cannot be read has no recorded audio
        }
        this.audioArray = audioArray;
    }

    public String getName() {
        return name;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * The context is not used; the stored name is returned as given.
     */
    public String getTableName(Context context) {
        return tableName;
    }

    /**
     * The column that orders the chapter's rows; null orders them by rowid.
     */
    public String getOrderBy() {
        return null;
    }

    /**
     * The text column; null reads "content".
     */
    public String getColumn() {
        return null;
    }

    /** Parsed once: the page asks for it on every verse row. */
    public JSONArray getAudioArray() {
        return audioArray;
    }
}
