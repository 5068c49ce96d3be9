/*
 * Drives MainActivity's verse actions under Robolectric. Each test calls verseManager click
 * methods with a zero-based row string, then checks the rendered rows or the intents MainActivity
 * starts. Bookmarks and notes are also checked on a freshly started activity, so they must outlive
 * the activity that made them.
 */
package com.jalbeza.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class VerseActionsTest extends AppTestBase {

    @Test
    public void bookmarkIsShownOnLaterLoadsUntilRemoved() {
        MainActivity activity = start();
        activity.verseManager.clickBookmark("2", "true");
        assertTrue(rows(start()).get(2).contains("bookmark"));
        activity.verseManager.clickBookmark("2", "false");
        // The reload is what makes the removed bookmark show up in the rows that are checked next.
        activity.verseManager.reloadVerse();
        assertFalse(rows(activity).get(2).contains("bookmark"));
    }

    @Test
    public void noteIsEditedSavedAndShown() {
        MainActivity activity = start();
        // With no saved note, the editor receives the verse reference as content: row "2" is the
        // third verse, giving Genesis 1:3.
        assertEquals("Genesis 1:3", editNote(activity, "2").getStringExtra("content"));

        Intent editor = editNote(activity, "2");
        NotesActivity notes = Robolectric.buildActivity(NotesActivity.class, editor).setup().get();
        ((EditText) notes.findViewById(R.id.note_content)).setText("Light first");
        notes.findViewById(R.id.note_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(notes).getResultCode());
        // Robolectric does not deliver results by itself, so the saved result is handed back
        // against the same intent that started the editor.
        shadowOf(activity).receiveResult(editor, Activity.RESULT_OK, shadowOf(notes).getResultIntent());
        assertEquals("javascript:setNoteImage(2)", lastScript(activity));
        assertEquals("Light first", editNote(activity, "2").getStringExtra("content"));

        MainActivity restarted = start();
        // After a restart, a row that has a note renders with "underline".
        assertTrue(rows(restarted).get(2).contains("underline"));
        assertEquals("Light first", editNote(restarted, "2").getStringExtra("content"));
    }

    @Test
    public void shareHandsOutTheVerseWithoutTags() {
        // The expected text keeps "[1]" as plain text.
        prefs().edit().putString("first_bible_code", "web").commit();
        MainActivity activity = start();
        activity.verseManager.clickShare("0");
        // The verse text sits in the intent wrapped inside the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Genesis 1:1 \nIn the beginning, God[1] created the heavens and the earth.", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Reading the started intent consumes it, so each call returns only the editor started by its
     * own click.
     */
    private static Intent editNote(MainActivity activity, String row) {
        activity.verseManager.clickEdit(row);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(NotesActivity.class.getName(), started.intent.getComponent().getClassName());
        return started.intent;
    }
}
