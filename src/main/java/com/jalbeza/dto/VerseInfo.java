/*
 * Plain holder: the constructor sets only the id and version code, so content and noteContent stay
 * null until assigned directly.
 */
package com.jalbeza.dto;

/**
 * One verse paragraph of the shown page: its verse id and version code, its text, and the saved
 * note on it (null when there is none).
 */
public class VerseInfo {

    public int verseId;
    public String bibleCode;
    public String content;
    public String noteContent;

    public VerseInfo(int verseId, String bibleCode) {
        this.verseId = verseId;
        this.bibleCode = bibleCode;
    }
}
