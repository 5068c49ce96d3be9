/*
 * Checks what MainActivity shows for a chapter: the toolbar title and subtitle, the verse rows of
 * up to three versions interleaved verse by verse, and the audio panel's children. It also checks
 * moving between chapters and books, including the book-number order and the stops at Genesis 1
 * and Revelation 22. Preferences written before start decide the versions and the opening chapter.
 */
package com.jalbeza.bible;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.jalbeza.audio.AudioView;
import com.jalbeza.setting.BibleConfig;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class ChapterTest extends AppTestBase {

    @Test
    public void startShowsTheSavedChapterOfTheFirstVersion() {
        MainActivity activity = start();
        assertEquals("Gen 1", toolbar(activity).getTitle().toString());
        assertNull(toolbar(activity).getSubtitle());
        String page = page(activity);
        assertTrue(page.contains("<h4>The Creation</h4><p class='sync' bc='kjv'><span>1</span>&nbsp;In the beginning God created the heaven and the earth.</p>"));
        assertEquals(5, rows(activity).size());
        ViewGroup panel = activity.findViewById(R.id.audioLayout);
        // The panel holds the version's AudioView first and the settings view second, each found
        // by its tag.
        assertTrue(panel.getChildAt(0) instanceof AudioView);
        assertEquals("audio_view_kjv", panel.getChildAt(0).getTag());
        assertEquals("AudioSettingView", panel.getChildAt(1).getTag());

        activity.verseManager.selectChapter(2, 1);
        // A fresh activity opens on Exodus 1, so selectChapter keeps the choice across restarts.
        MainActivity restarted = start();
        assertEquals("Exod 1", toolbar(restarted).getTitle().toString());
    }

    @Test
    public void threeVersionsAreInterleavedVerseByVerse() {
        prefs().edit().putString("first_bible_code", "kjv").putString("second_bible_code", "svd")
                .putString("third_bible_code", "web").commit();
        MainActivity activity = start();
        assertEquals("التكوين", toolbar(activity).getSubtitle().toString());
        List<String> rows = rows(activity);
        // Five verses times three versions; rows 3 to 5 are verse 2 in first, second, third order,
        // the later two marked second and third.
        assertEquals(15, rows.size());
        assertEquals("<p class='sync' bc='kjv'>", rows.get(3));
        assertEquals("<p class='sync second' bc='svd'>", rows.get(4));
        assertEquals("<p class='sync third' bc='web'>", rows.get(5));
        String page = page(activity);
        assertTrue(page.contains("<html lang=\"ar\" xml:lang=\"ar\" dir=\"rtl\">"));
        assertTrue(page.contains("<h3 class='title'>Genesis(التكوين) 1</h3><h4>The Creation</h4><p class='sync' bc='kjv'>"));
        // getIndexByVerse runs one past the row's position in rows(): svd verse 2 sits at row 4
        // and gives 5.
        assertEquals(5, activity.verseManager.getIndexByVerse("svd", 2));

        prefs().edit().putString("second_bible_code", "web").remove("third_bible_code").commit();
        activity.verseManager.reloadVerse();
        assertTrue(page(activity).contains("<p m='web_1'>[1] The Hebrew word rendered “God” is “Elohim”.</p>"));
        // With two versions, web verse 2 sits at row 3 and gives 4.
        assertEquals(4, activity.verseManager.getIndexByVerse("web", 2));

        prefs().edit().remove("second_bible_code").commit();
        activity.verseManager.reloadVerse();
        assertFalse(page(activity).contains("dir=\"rtl\""));
        // With only kjv left, the page loses rtl and verse 3 gives index 3.
        assertEquals(3, activity.verseManager.getIndexByVerse("web", 3));
    }

    @Test
    public void chaptersFollowAcrossBooksUpToBothEnds() throws Exception {
        prefs().edit().putInt("book", 1).putInt("chapter", 50).commit();
        MainActivity activity = start();
        activity.verseManager.onSwipeRight();
        // The swipe's chapter change is awaited: up to 100 × 10 ms with the looper idled, until
        // bookId leaves 1.
        for (int i = 0; i < 100 && activity.verseManager.bookId == 1; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals("Exod 1", toolbar(activity).getTitle().toString());
        assertTrue(page(activity).contains("Reuben, Simeon, Levi, and Judah,"));
        activity.verseManager.goPrevious();
        assertEquals("Gen 50", toolbar(activity).getTitle().toString());

        activity.verseManager.selectChapter(1, 1);
        activity.verseManager.goPrevious();
        assertEquals("No Previous Chapter!", ShadowToast.getTextOfLatestToast());
        activity.verseManager.selectChapter(66, 22);
        // At Revelation 22, goNext returns false, shows a toast and leaves the title unchanged.
        assertFalse(activity.verseManager.goNext());
        assertEquals("No Next Chapter!", ShadowToast.getTextOfLatestToast());
        assertEquals("Rev 22", toolbar(activity).getTitle().toString());
    }

    @Test
    public void bookNumbersLeadAcrossBooksWhenSet() {
        // The static flag is shared by every test in the process, so it is reset in finally even
        // when an assertion fails.
        BibleConfig.useBookNumber = true;
        try {
            prefs().edit().putInt("book", 1).putInt("chapter", 50).commit();
            MainActivity activity = start();
            assertTrue(activity.verseManager.goNext());
            assertEquals("Exod 1", toolbar(activity).getTitle().toString());
            activity.verseManager.goPrevious();
            assertEquals("Gen 50", toolbar(activity).getTitle().toString());
            activity.verseManager.selectChapter(1, 1);
            activity.verseManager.goPrevious();
            assertEquals("No Previous Chapter!", ShadowToast.getTextOfLatestToast());
        } finally {
            BibleConfig.useBookNumber = false;
        }
    }

    @Test
    public void previousAndNextChapterIdsCrossBooks() {
        // The static helpers return {book, chapter} pairs, or null past either end; Exodus 1 steps
        // back to Genesis 50 and Genesis 50 forward to Exodus 1.
        assertArrayEquals(new int[]{1, 50}, VerseManager.getPreviousBookChapterId(2, 1));
        assertArrayEquals(new int[]{2, 3}, VerseManager.getPreviousBookChapterId(2, 4));
        assertNull(VerseManager.getPreviousBookChapterId(1, 1));
        assertArrayEquals(new int[]{2, 1}, VerseManager.getNextBookChapterId(1, 50));
        assertArrayEquals(new int[]{1, 2}, VerseManager.getNextBookChapterId(1, 1));
        assertNull(VerseManager.getNextBookChapterId(66, 22));
        // Book 65 chapter 1 still has a successor, though Revelation 22 has none.
        assertNotNull(VerseManager.getNextBookChapterId(65, 1));
    }
}
