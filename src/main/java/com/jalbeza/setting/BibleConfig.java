/*
 * App-wide constants for the two audio kinds, plus one mutable static flag shared by the whole
 * process, so tests that set it reset it afterwards.
 */
package com.jalbeza.setting;

public class BibleConfig {

    /** The chapter is played from a recording. */
    public static final int AUDIO_TYPE_REAL = 1;
    /** The chapter is read aloud with text to speech. */
    public static final int AUDIO_TYPE_TTS = 2;
    /** When set, book ids come from AudioLink.getBookNumberArray instead of running from 1. */
    public static boolean useBookNumber = false;
}
