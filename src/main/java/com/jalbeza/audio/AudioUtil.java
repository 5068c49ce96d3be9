package com.jalbeza.audio;

/**
 * Where VerseManager looks up its optional hooks by name (convertVerse, getChapterTitleArray,
 * getVerseLabel, getContentColumnName, get&lt;Url&gt;Audio). None is needed by the shipped
 * versions, and the code runs without them.
 */
public class AudioUtil {
}
