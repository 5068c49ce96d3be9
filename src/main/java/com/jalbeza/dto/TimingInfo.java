/*
 * Plain public fields for one verse's span; the constructor copies its three values without
 * checking that start comes before end.
 */
package com.jalbeza.dto;

/**
 * Where one verse stands in the chapter's recording: start and end in seconds.
 */
public class TimingInfo {

    public int verseId;
    public float start;
    public float end;

    public TimingInfo(int verseId, float start, float end) {
        this.verseId = verseId;
        this.start = start;
        this.end = end;
    }
}
