/*
 * Checks text-to-speech playback for the web version. Playing from a selected verse reads on into
 * the following chapters, and with audio_repeat set, a play from the panel wraps to the chapter's
 * first verse. The shadow engine is initialised by hand, after the first idle has created it.
 */
package com.jalbeza.bible;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.List;

public class SpeechTest extends AppTestBase {

    private static ShadowTextToSpeech initSpeech() {
        // The app's init listener is called by hand, with SUCCESS, on the newest engine instance.
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return speech;
    }

    @Test
    public void playReadsFromTheSelectedVerseIntoTheNextChapter() {
        prefs().edit().putString("first_bible_code", "web").commit();
        MainActivity activity = start();
        activity.verseManager.selectRow(0);
        activity.verseManager.clickPlay("0");
        idle();
        ShadowTextToSpeech speech = initSpeech();
        assertEquals("in the beginning, god  created the heavens and the earth.", speech.getLastSpokenText());

        // Each finished verse speaks the next, through Genesis 2, until Genesis 3 has no verse.
        idle();
        List<String> spoken = speech.getSpokenTextList();
        assertEquals(8, spoken.size());
        assertEquals("god said, “let there be light,” and there was light.", spoken.get(2));
        assertEquals("the heavens, the earth, and all their vast array were finished.", spoken.get(5));
        assertEquals("javascript:scrollToRow(2)", lastScript(activity));
        assertEquals("Genesis 3", toolbar(activity).getTitle().toString());
    }

    @Test
    public void panelPlayRepeatsTheChapterWhenSet() {
        prefs().edit().putString("first_bible_code", "web").putBoolean("audio_repeat", true).commit();
        MainActivity activity = start();
        // Row 4 is the fifth and last verse row of Genesis 1.
        activity.verseManager.selectRow(4);
        View panel = activity.findViewById(R.id.audioLayout).findViewWithTag("audio_view_web");
        panel.findViewById(R.id.audioPlay).performClick();
        idle();
        ShadowTextToSpeech speech = initSpeech();
        // Tasks run one at a time, so the loop stops as soon as the second utterance begins
        // instead of speaking on.
        while (speech.getSpokenTextList().size() < 2) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The second utterance is verse 1 again and the title stays Genesis 1: repeat wrapped back
        // instead of going on to Genesis 2.
        assertEquals("in the beginning, god  created the heavens and the earth.", speech.getLastSpokenText());
        assertEquals("Genesis 1", toolbar(activity).getTitle().toString());
    }
}
