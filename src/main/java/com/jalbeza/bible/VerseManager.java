/*
 * Renders one chapter of scripture into a WebView as HTML built from one to three Bible versions,
 * read from SQLite tables and interleaved verse by verse. It keeps in-memory lists that map each
 * rendered verse paragraph to its verse and to audio timing. selectChapter is the hub: it resets
 * per-chapter state, saves the position, builds and loads the page, then refreshes the toolbar and
 * the audio panel. Page callbacks, chapter navigation, audio progress and text-to-speech all work
 * on row indexes into verseList, whose order matches the order of the verse paragraphs in the
 * page. Static helpers work out audio URLs and the neighbouring chapters.
 */
package com.jalbeza.bible;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbeza.audio.AudioLink;
import com.jalbeza.audio.AudioPlayer;
import com.jalbeza.audio.AudioUtil;
import com.jalbeza.audio.AudioView;
import com.jalbeza.audio.DownloadButton;
import com.jalbeza.audio.DownloadTask;
import com.jalbeza.dto.BookItem;
import com.jalbeza.dto.CommentInfo;
import com.jalbeza.dto.TimingInfo;
import com.jalbeza.dto.VerseInfo;
import com.jalbeza.setting.AudioSettingView;
import com.jalbeza.setting.BibleConfig;
import com.jalbeza.util.NestedScrollWebView;
import com.jalbeza.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VerseManager {

    /**
     * Current book, used as a 1-based index into the book name arrays (bookNameArray[bookId - 1]),
     * or as a book number when BibleConfig.useBookNumber is set; selectChapter saves it under the
     * "book" preference.
     */
    public int bookId;
    public int chapterId;
    /**
     * Version codes are reloaded from preferences on every selectChapter, so a changed version
     * choice shows up on the next render; a null secondBibleCode means single-version mode.
     */
    public String firstBibleCode;
    public String secondBibleCode;
    /**
     * Book names of the current book in each version, used as the speech prefix for a verse with
     * id 0 and as the fallback name when a version has no name array.
     */
    String firstBookName;
    String secondBookName;

    /**
     * One entry per rendered verse paragraph across all shown versions, in page order; the row
     * index that the page passes back to clickBookmark, clickEdit, clickShare, clickPlay and
     * selectRow indexes this list.
     */
    List<VerseInfo> verseList = new ArrayList<>();
    /**
     * Per-verse timing for the first, second and third versions, filled by buildVerse only when a
     * timing map exists for that version; start and end are in seconds.
     */
    List<TimingInfo> audioTimeList = new ArrayList<>();
    List<TimingInfo> audioTimeSecondList = new ArrayList<>();
    List<TimingInfo> audioTimeThirdList = new ArrayList<>();
    /**
     * Last verse scrolled to by audio progress or tapped through selectRow, one per version;
     * selectChapter sets both to -1.
     */
    int lastAudioVerseId;
    int lastAudioSecondVerseId;
    /**
     * Scroll target waiting for the page to finish loading; 0 means none is pending.
     */
    public int needScrollVerseId;
    public String needScrollBibleCode;
    /**
     * Row of the verse currently being spoken, with -1 meaning before the first row; it is shared
     * across versions, so alternating calls walk the interleaved rows in page order.
     */
    int selectedIndex = -1;
    /**
     * Highest verse id seen while building the chapter; it is reset to 0 before the build and
     * handed to AudioSettingView afterwards.
     */
    int maxVerseId;
    private Activity mainActivity;
    /**
     * Row whose note editor clickEdit opened last; afterSaveNote relies on it.
     */
    int lastNoteIndex;

    /**
     * The activity must contain the fab, audioLayout, verse_web_view and toolBar views, because
     * the constructor and selectChapter look them up and use them without null checks.
     */
    public VerseManager(Activity activity) {
        this.mainActivity = activity;

        // Tapping the floating button hides the button itself and reveals the audio panel.
        final ImageButton fab = activity.findViewById(R.id.fab_audio_view);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fab.setVisibility(View.GONE);
                activity.findViewById(R.id.audioLayout).setVisibility(View.VISIBLE);
            }
        });

        WebView webView = mainActivity.findViewById(R.id.verse_web_view);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        // JavaScript must be on because the page's scrollToRow and setNoteImage functions are
        // invoked from here, and the page calls back into this object.
        webView.getSettings().setJavaScriptEnabled(true);

        // Bind the JavaScript function to the method here
        webView.addJavascriptInterface(this, "jsInterface");
        // Both overloads return true, so clicking a link never navigates away from the chapter
        // page that was loaded from a string.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Scrolling is deferred to onPageFinished because scrollToRow exists only once the
                // template has loaded; the field is cleared before the scroll so a later page load
                // does not repeat it.
                if (VerseManager.this.needScrollVerseId > 0) {
                    int verseId = VerseManager.this.needScrollVerseId;
                    VerseManager.this.needScrollVerseId = 0;
                    scrollToVerse(VerseManager.this.needScrollBibleCode, verseId);
                }
            }
        });

        // This tiled default is replaced almost at once, because selectChapter calls
        // updateUISetting, which applies the saved background.
        Bitmap b = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.background1);
        BitmapDrawable bg = new BitmapDrawable(mainActivity.getResources(), b);
        bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        webView.setBackground(bg);

        SharedPreferences preferences = mainActivity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        // A first launch with no saved position opens book 1, chapter 1.
        bookId = preferences.getInt("book", 1);
        chapterId = preferences.getInt("chapter", 1);

        selectChapter(bookId, chapterId);

    }

    /**
     * Advances selectedIndex to the next row of the given version, scrolls to it and returns its
     * text cleaned for speech, or returns null when nothing is left. Example: rows [first v1,
     * second v1, first v2] with selectedIndex 0 and the second version asked for gives row 1;
     * asking next for the first version gives row 2.
     */
    public String getCurrentSpeakVerse(Context context, String bibleCode) {
        String speakContent = null;
        boolean isMatch = false;
        for (int i = selectedIndex + 1; i < verseList.size(); i++) {
            VerseInfo verseInfo = verseList.get(i);
            if (verseInfo.bibleCode.equalsIgnoreCase(bibleCode)) {
                selectedIndex = i;
                isMatch = true;
                break;
            }
        }

        // The chapter ran out. With repeat on, the search restarts at row 0 of the same chapter.
        // Otherwise goNext loads the next chapter, which rebuilds verseList, and the search runs
        // again from its top. On the last chapter without repeat, isMatch stays false and null is
        // returned.
        if (!isMatch) {
            selectedIndex = -1;
            //check repeat
            boolean repeat = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).getBoolean("audio_repeat", false);
            // The || short-circuits, so with repeat on goNext is never called and the chapter does
            // not change.
            if (repeat || goNext()) {
                for (int i = selectedIndex + 1; i < verseList.size(); i++) {
                    VerseInfo verseInfo = verseList.get(i);
                    if (verseInfo.bibleCode.equalsIgnoreCase(bibleCode)) {
                        selectedIndex = i;
                        isMatch = true;
                        break;
                    }
                }
            }
        }

        if (isMatch) {
            VerseInfo verseInfo = verseList.get(selectedIndex);
            scrollToVerse(bibleCode, verseInfo.verseId);
            // A verse with id 0 is spoken with the version's book name in front of it.
            if (verseInfo.verseId == 0) {
                speakContent = bibleCode.equalsIgnoreCase(firstBibleCode) ? firstBookName : secondBookName;
                speakContent += ". " + verseInfo.content;
            } else {
                speakContent = verseInfo.content;
            }
            // strip characters and markup that should not be spoken
            speakContent = speakContent.replaceAll("'", "");
            speakContent = speakContent.replaceAll(":", " ");
            speakContent = speakContent.replaceAll("\\[[^\\]]+\\]", " ");
            speakContent = speakContent.replaceAll("<[^>]+>", "");
            speakContent = speakContent.toLowerCase();
        }
        return speakContent;
    }

    /**
     * Steps back one chapter, or to the last chapter of the previous book when already at chapter
     * 1; at the first book it only shows a toast.
     */
    public void goPrevious() {

        if (chapterId > 1) {
            chapterId--;
            selectChapter(bookId, chapterId);
        } else {
            int[] bookNumberArray = AudioLink.getBookNumberArray(firstBibleCode);

            // With book numbers, any id at or below the first listed number counts as the first
            // book; without them only bookId 1 does.
            if (bookId == 1 || (BibleConfig.useBookNumber ? bookId <= bookNumberArray[0] : false)) {
                Toast.makeText(mainActivity, "No Previous Chapter!", Toast.LENGTH_SHORT).show();
            } else {
                if (BibleConfig.useBookNumber) {
                    // Book numbers need not be contiguous, so the previous book is the entry just
                    // before the current one, and its chapter count is read at the same index,
                    // treating the two arrays as parallel.
                    for (int i = 0; i < bookNumberArray.length - 1; i++) {
                        if (bookNumberArray[i + 1] == bookId) {
                            bookId = bookNumberArray[i];
                            chapterId = AudioLink.getChapterCountArray(firstBibleCode)[i];
                            break;
                        }
                    }
                } else {
                    // Index mode example: bookId 2 at chapter 1 becomes bookId 1, with chapterId
                    // set to chapterCountArray[0], its last chapter.
                    bookId--;
                    chapterId = AudioLink.getChapterCountArray(firstBibleCode)[bookId - 1];

                }
                selectChapter(bookId, chapterId);
            }
        }
    }

    /**
     * Moves forward one chapter, or to chapter 1 of the next book. It returns false only at the
     * last chapter of the last book, where it shows a toast and reloads nothing;
     * getCurrentSpeakVerse uses that result to decide whether speech goes on.
     */
    public boolean goNext() {
        boolean hasNext = true;
        int[] chapterCountArray = AudioLink.getChapterCountArray(firstBibleCode);
        int[] bookNumberArray = AudioLink.getBookNumberArray(firstBibleCode);
        int chapterCount = BibleConfig.useBookNumber ?
                AudioLink.getChapterCount(firstBibleCode, bookId) : chapterCountArray[bookId - 1];
        // In index mode the last book is any bookId at or past the array length; in number mode it
        // is the last listed book number.
        boolean isLastBook = BibleConfig.useBookNumber ? bookId == bookNumberArray[bookNumberArray.length - 1] : bookId >= chapterCountArray.length;

        // Example: chapterCount 50 with chapterId 49 moves to chapter 50; with chapterId 50 in a
        // book that is not the last, the next book opens at chapter 1.
        if (chapterId < chapterCount) {
            chapterId++;
            selectChapter(bookId, chapterId);
        } else if (isLastBook) {
            Toast.makeText(mainActivity, "No Next Chapter!", Toast.LENGTH_SHORT).show();
            hasNext = false;
        } else {
            if (BibleConfig.useBookNumber) {
                for (int i = 0; i < bookNumberArray.length - 1; i++) {
                    if (bookId == bookNumberArray[i]) {
                        bookId = bookNumberArray[i + 1];
                        break;
                    }
                }
            } else {
                bookId++;
            }
            chapterId = 1;
            selectChapter(bookId, chapterId);
        }
        return hasNext;
    }

    /**
     * In bilingual mode this returns the 1-based row of the verse among the interleaved rows, or 0
     * when it is absent. In single-version mode it returns verseId unchanged, treating the verse
     * number as the row position.
     */
    public int getIndexByVerse(String bibleCode, int verseId) {
        if (secondBibleCode != null) {
            for (int i = 0; i < verseList.size(); i++) {
                VerseInfo verseInfo = verseList.get(i);
                if (bibleCode.equals(verseInfo.bibleCode) && verseId == verseInfo.verseId) {
                    return i + 1;
                }
            }
            return 0;
        }
        return verseId;
    }

    /**
     * Rebuilds the page and audio panel for the current chapter, using the current preferences.
     */
    public void reloadVerse() {
        selectChapter(bookId, chapterId);
    }

    /**
     * Maps a playback position in milliseconds to the verse whose timing range contains it and
     * scrolls the page there. The first version uses its own list and last-verse field; any other
     * code uses the second version's.
     */
    public void processAudioProgress(int millis, String bibleCode) {
        List<TimingInfo> list;
        int lastVerseId;
        if (bibleCode.equalsIgnoreCase(firstBibleCode)) {
            list = audioTimeList;
            lastVerseId = lastAudioVerseId;
        } else {
            list = audioTimeSecondList;
            lastVerseId = lastAudioSecondVerseId;
        }
        // With no timing for this version, progress cannot be mapped to a verse.
        if (list.size() == 0) return;


        int verseId = -1;
        for (int i = 0; i < list.size(); i++) {
            TimingInfo timingInfo = list.get(i);
            float start = timingInfo.start;
            float end = timingInfo.end;
            if (end < start) {
                end = start + 999;// end before start: treat the verse as open-ended
            }
            // Timings are in seconds and millis in milliseconds, and the range is half-open.
            // Example: start 12.5 and end 18.0 match 12500 to 17999 ms. A verse with no timing has
            // start and end both 0, an empty range that never matches.
            if (millis >= start * 1000f && millis < end * 1000f) {
                verseId = timingInfo.verseId;
                break;
            }
        }

        // Compares with the last verse scrolled to or tapped, so the page function runs once per
        // verse change, not on every progress tick. The -1 set by selectChapter makes the first
        // match always scroll.
        if (verseId >= 0 && verseId != lastVerseId) {
            // row is 1-based here and turned back into a 0-based index for scrollToRow; it stays
            // -1 when the verse is not rendered, and then nothing scrolls.
            int row = -1;
            for (int i = 0; i < verseList.size(); i++) {
                VerseInfo verseInfo = verseList.get(i);
                if (verseInfo.bibleCode.equalsIgnoreCase(bibleCode) && verseInfo.verseId == verseId) {
                    row = i + 1;
                    break;
                }
            }
            if (row >= 0 && row <= verseList.size()) {
                scrollToRow(row - 1);
                if (bibleCode.equalsIgnoreCase(firstBibleCode)) {
                    lastAudioVerseId = verseId;
                } else {
                    lastAudioSecondVerseId = verseId;
                }

            }
        }
    }

    /**
     * row is a 0-based index into verseList, passed to the page's scrollToRow function.
     */
    public void scrollToRow(int row) {
        WebView webView = mainActivity.findViewById(R.id.verse_web_view);
        Util.executeJavascript(webView, "javascript:scrollToRow(" + row + ")");
    }

    /**
     * A verse that is not found scrolls to row 0, the top of the chapter.
     */
    public void scrollToVerse(String bibleCode, int verseId) {
        int row = 0;
        for (int i = 0; i < verseList.size(); i++) {
            VerseInfo verseInfo = verseList.get(i);
            if (verseInfo.verseId == verseId && verseInfo.bibleCode.equalsIgnoreCase(bibleCode)) {
                row = i;
                break;
            }
        }
        scrollToRow(row);
    }

    /**
     * Receives the note editor's result: it marks the row in the page and caches the note text, so
     * the next clickEdit opens with it. data must be non-null, and the chapter must not have been
     * reloaded since clickEdit, or lastNoteIndex points at a row of the new chapter.
     */
    public void afterSaveNote(Intent data) {
        WebView webView = mainActivity.findViewById(R.id.verse_web_view);
        Util.executeJavascript(webView, "javascript:setNoteImage(" + lastNoteIndex + ")");
        verseList.get(lastNoteIndex).noteContent = data.getStringExtra("content");
    }

    /**
     * Called from the page on a background thread; navigation changes views, so the work is posted
     * to the UI thread. A left swipe goes to the previous chapter.
     */
    @JavascriptInterface
    public void onSwipeLeft() {
        new Thread() {
            public void run() {
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        goPrevious();
                    }
                });
            }
        }.start();
    }

    /**
     * A right swipe goes to the next chapter; the return value of goNext is ignored here.
     */
    @JavascriptInterface
    public void onSwipeRight() {
        new Thread() {
            public void run() {
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        goNext();
                    }
                });
            }
        }.start();
    }

    /**
     * index must be the decimal row number, or parseInt throws. Only "true", in any letter case,
     * sets a bookmark; any other status clears it. The book name comes from that version's name
     * array, falling back to firstBookName.
     */
    @JavascriptInterface
    public void clickBookmark(String index, String bookmarkStatus) {
        int row = Integer.parseInt(index);
        boolean bookmark = "true".equalsIgnoreCase(bookmarkStatus);
        VerseInfo verseInfo = verseList.get(row);
        String[] bookNameArray = AudioLink.getBookNameArray(verseInfo.bibleCode);
        String bookName = bookNameArray == null ? firstBookName : bookNameArray[bookId - 1];
        String content = verseList.get(row).content;
        BookmarksActivity.bookmark(mainActivity, bookName, content, bookId, chapterId, verseInfo.verseId, verseInfo.bibleCode, bookmark);
    }

    /**
     * Remembers the row for afterSaveNote. If the verse has no note yet, the editor is pre-filled
     * with a reference such as "<book> 3:16" for chapter 3, verse 16.
     */
    @JavascriptInterface
    public void clickEdit(String index) {
        int row = Integer.parseInt(index);
        lastNoteIndex = row;
        VerseInfo verseInfo = verseList.get(row);
        String[] bookNameArray = AudioLink.getBookNameArray(verseInfo.bibleCode);
        String bookName = bookNameArray == null ? firstBookName : bookNameArray[bookId - 1];
        String content = verseInfo.noteContent;
        if (content == null) {
            content = bookName + " " + chapterId + ":" + verseInfo.verseId;
        }
        NotesActivity.showEditNoteDialog(mainActivity, bookId, chapterId, verseInfo.verseId, verseInfo.bibleCode, bookName, content);
    }

    /**
     * Shares the verse as plain text: tags are stripped and a reference line such as "<book> 3:16"
     * comes first.
     */
    @JavascriptInterface
    public void clickShare(String index) {
        int row = Integer.parseInt(index);
        VerseInfo verseInfo = verseList.get(row);
        String[] bookNameArray = AudioLink.getBookNameArray(verseInfo.bibleCode);
        String bookName = bookNameArray == null ? firstBookName : bookNameArray[bookId - 1];
        String content = verseList.get(row).content.replaceAll("<[^>]+>", "");
        content = bookName + " " + chapterId + ":" + verseInfo.verseId + " \n" + content;
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, content);
        sendIntent.setType("text/plain");
        mainActivity.startActivity(Intent.createChooser(sendIntent, "Share verse:" + bookName + " " + chapterId + ":" + verseInfo.verseId));
    }

    /**
     * A version without recorded audio starts speech through a local broadcast carrying
     * "onClickSpeakPlay" and the version code. Otherwise the shared player is stopped if it holds
     * another chapter, paused if playing, and this version's AudioView is restarted.
     */
    @JavascriptInterface
    public void clickPlay(String index) {
        int row = Integer.parseInt(index);
        VerseInfo verseInfo = verseList.get(row);

        BookItem bookItem = AudioLink.bibleMap.get(verseInfo.bibleCode);
        // The version code must be present in AudioLink.bibleMap, or this line throws.
        if (bookItem.getAudioArray() == null) {
            Intent localIntent = new Intent();
            localIntent.setAction("com.jalbeza.audio");
            localIntent.putExtra("status", "onClickSpeakPlay");
            localIntent.putExtra("bibleCode", verseInfo.bibleCode);
            LocalBroadcastManager.getInstance(mainActivity).sendBroadcast(localIntent);
        } else {
            AudioPlayer audioPlayer = AudioPlayer.getInstance();
            // paramMap must hold Integer values for bookId and chapterId; a missing entry fails
            // when it is unboxed.
            int curBookId = (Integer) AudioPlayer.paramMap.get("bookId");
            int curChapterId = (Integer) AudioPlayer.paramMap.get("chapterId");
            if (curBookId != bookId || curChapterId != chapterId) {
                audioPlayer.stop();
            }
            if (audioPlayer.playerStatus == AudioPlayer.STATUS_PLAYING) {
                audioPlayer.pause();
            }
            // The AudioView is found through the "audio_view_<code>" tag that updateAudioPanel
            // sets.
            AudioView lastAudioView = mainActivity.findViewById(R.id.audioLayout).findViewWithTag("audio_view_" + verseInfo.bibleCode);
            lastAudioView.startPlayAudio();
        }
    }

    /**
     * Called by the page when a verse is tapped. Out-of-range rows are ignored. selectedIndex is
     * set to row - 1 so the next getCurrentSpeakVerse call speaks this row. The last-verse field
     * is set so the next progress tick does not scroll away from the verse just tapped.
     */
    @JavascriptInterface
    public void selectRow(int row) {
        if (row < 0 || row > verseList.size() - 1) {
            return;
        }
        selectedIndex = row - 1;

        VerseInfo verseInfo = verseList.get(row);
        List<TimingInfo> list;

        if (verseInfo.bibleCode.equalsIgnoreCase(firstBibleCode)) {
            list = audioTimeList;
            lastAudioVerseId = verseInfo.verseId;
        } else {
            list = audioTimeSecondList;
            lastAudioSecondVerseId = verseInfo.verseId;
        }
        // A verse id beyond the number of timing entries stops here, before the timing lookup.
        // Example: 20 entries and verse 25 returns at once.
        if (verseInfo.verseId > list.size()) {
            return;
        }

        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                TimingInfo timingInfo = list.get(i);
                if (timingInfo.verseId == verseInfo.verseId) {
                    AudioView audioView = mainActivity.findViewById(R.id.audioLayout)
                            .findViewWithTag("audio_view_" + verseInfo.bibleCode);
                    // Seconds become rounded milliseconds; for example 12.3456 s becomes 12346.
                    audioView.startPlayTime = (int) Math.round(timingInfo.start * 1000d);
                    break;
                }
            }
        }

    }

    /**
     * Applies the saved font size, the background and the toolbar scroll flag. A font size outside
     * 10 to 50 is ignored, and the previous size stays.
     */
    public void updateUISetting() {
        SharedPreferences preferences = mainActivity.getApplicationContext().getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        int size = preferences.getInt("font_size", 18);
        if (size >= 10 && size <= 50) {
            WebView webView = mainActivity.findViewById(R.id.verse_web_view);
            webView.getSettings().setDefaultFontSize(size);
        }

        // The stored background index is 0-based, while the drawables are numbered from 1: stored
        // 0 picks background1 and stored 2 picks background3.
        int bgIndex = preferences.getInt("background", 0) + 1;
        int resourceId = mainActivity.getResources().getIdentifier("background" + bgIndex, "drawable", mainActivity.getPackageName());
        // verse_web_view must be a NestedScrollWebView.
        NestedScrollWebView webView = mainActivity.findViewById(R.id.verse_web_view);
        webView.toolbarScroll = preferences.getBoolean("toolbar_scroll", true);
        Bitmap b = BitmapFactory.decodeResource(mainActivity.getResources(), resourceId);
        BitmapDrawable bg = new BitmapDrawable(mainActivity.getResources(), b);
        bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        webView.setBackground(bg);
    }

    /**
     * The order matters. State is reset before the build, maxVerseId is filled by the build, and
     * updateDownloadButton reads it afterwards. The position is saved before the version codes are
     * read, and the page load comes last, so onPageFinished sees the new verseList.
     */
    public void selectChapter(int selectBookId, int selectChapterId) {
        bookId = selectBookId;
        chapterId = selectChapterId;
        // Resetting to -1 makes speech start at the top of the new chapter and makes the first
        // matched audio verse always scroll.
        selectedIndex = -1;
        lastAudioVerseId = -1;
        lastAudioSecondVerseId = -1;
        maxVerseId = 0;
        WebView webView = mainActivity.findViewById(R.id.verse_web_view);
        updateUISetting();

        verseList.clear();
        audioTimeList.clear();
        audioTimeSecondList.clear();

        String templateHtml = new String(Util.readFileFromAssets(mainActivity, "html/template.html"));
        StringBuilder content = new StringBuilder();

        SharedPreferences preferences = mainActivity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("book", selectBookId);
        editor.putInt("chapter", selectChapterId);
        // commit writes synchronously, so the new position is on disk before the page is built.
        editor.commit();

        firstBibleCode = preferences.getString("first_bible_code", null);
        secondBibleCode = preferences.getString("second_bible_code", null);

        // The first version must provide a book name array, and selectBookId must fall within it.
        firstBookName = AudioLink.getBookNameArray(firstBibleCode)[selectBookId - 1];
        List<String> bibleCodeList = new ArrayList<String>();
        bibleCodeList.add(firstBibleCode);
        boolean isRTL = AudioLink.getIsRTL(firstBibleCode);

        String floatBookName = "";
        if (secondBibleCode != null) {
            bibleCodeList.add(secondBibleCode);
            String[] secondBookNameArray = AudioLink.getBookNameArray(secondBibleCode);
            if (secondBookNameArray == null) {
                floatBookName = firstBookName;
            } else {
                secondBookName = secondBookNameArray[selectBookId - 1];
                floatBookName = firstBookName + "(" + secondBookName + ")";
            }

            // The whole page runs right-to-left if either the first or the second version is
            // right-to-left.
            if (!isRTL && AudioLink.getIsRTL(secondBibleCode)) {
                isRTL = true;
            }
        } else {
            floatBookName = firstBookName;
        }

        // Title example: book names A and B for chapter 3 give "A(B) 3"; when the second version
        // has no names it is just "A 3".
        String title = floatBookName + " " + selectChapterId;
        content.append("<h3 class='title'>" + title + "</h3>");
        // Bookmarks and notes are fetched once for all shown versions; buildVerse then matches
        // them by verse id and version code.
        List<BookmarksActivity.BookmarkInfo> bookmarkList = BookmarksActivity.getBookmarkList(mainActivity, selectBookId, selectChapterId, bibleCodeList);
        List<NotesActivity.NoteInfo> noteList = NotesActivity.getNoteList(mainActivity, selectBookId, selectChapterId, bibleCodeList);
        buildBilingualVerse(selectBookId, selectChapterId, content, firstBibleCode, secondBibleCode, bookmarkList, noteList);

        StringBuilder commentHtml = new StringBuilder();
        List<CommentInfo> commentList = AudioLink.getCommentList(mainActivity, firstBibleCode, selectBookId, selectChapterId);

        for (int i = 0; commentList != null && i < commentList.size(); i++) {
            CommentInfo commentInfo = commentList.get(i);
            // Each comment paragraph is keyed by version code and marker; code "abc" with marker
            // "a" gives m='abc_a'. A null comment list just leaves the loop.
            commentHtml.append("<p m='" + firstBibleCode + "_" + commentInfo.marker + "'>" + commentInfo.content + "</p>");
        }

        if (secondBibleCode != null) {
            commentList = AudioLink.getCommentList(mainActivity, secondBibleCode, selectBookId, selectChapterId);
            for (int i = 0; commentList != null && i < commentList.size(); i++) {
                CommentInfo commentInfo = commentList.get(i);
                commentHtml.append("<p m='" + secondBibleCode + "_" + commentInfo.marker + "'>" + commentInfo.content + "</p>");
            }
        }

        // The template's placeholders are filled with the verse HTML, a fixed 1.2em size and the
        // comments; #dir# is filled below.
        String html = templateHtml
                .replace("#content#", content.toString())
                .replace("#contentfontsize#", "1.2em")
                .replace("#comment#", commentHtml.toString());

        webView.loadDataWithBaseURL("file:///android_asset/html/",
                isRTL ? html.replace("#dir#", "lang=\"ar\" xml:lang=\"ar\" dir=\"rtl\"") : html.replace("#dir#", ""),
                "text/html", "UTF-8", null);

        updateToolbarTitle(selectBookId, selectChapterId);
        updateDownloadButton(preferences);
    }


    /**
     * Builds one version's verses. Rows with id 0 or less become headings held in textBuffer and
     * emitted just before the next verse. Section titles from AudioUtil are inserted before their
     * verses. An optional label column replaces the verse number. Bookmarks and notes are matched
     * by verse id alone.
     */
    void buildSingleVerse(SQLiteDatabase db, Integer bookId, Integer chapterId, StringBuilder htmlText, String bibleCode, List<BookmarksActivity.BookmarkInfo> bookmarkList, List<NotesActivity.NoteInfo> noteList) {
        // Helpers are called by name on AudioUtil through reflection; every null result below is
        // treated as "not provided" and falls back to a default.
        List<Object[]> chapterTitleArray = (List<Object[]>) Util.invokeStaticMethod("getChapterTitleArray", AudioUtil.class,
                new Class[]{Context.class, SQLiteDatabase.class, Integer.class, Integer.class}, new Object[]{
                        mainActivity, db, bookId, chapterId});
        String audioRefCode = mainActivity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).getString("audio_type_" + bibleCode, null);
        Map<Integer, Float[]> audioTimeMap = AudioLink.getAudioTimeMap(mainActivity, bibleCode, audioRefCode, bookId, chapterId);
        int audioType = mainActivity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).getInt("audio_type", BibleConfig.AUDIO_TYPE_REAL);
        BookItem bookItem = AudioLink.bibleMap.get(bibleCode);
        String tableName = bookItem.getTableName(mainActivity);
        String label = (String) Util.invokeStaticMethod("getVerseLabel", AudioUtil.class,
                new Class[]{Context.class}, new Object[]{
                        mainActivity});
        String column = label != null ? "," + label : "";
        Object columnName = Util.invokeStaticMethod("getContentColumnName", AudioUtil.class,
                new Class[]{Context.class, String.class}, new Object[]{
                        mainActivity, tableName});
        columnName = columnName != null ? columnName.toString() : "content";
        String sql = "select verse_id," + columnName + " content " + column + " from " + tableName
                + " where book_id= " + bookId
                + " and chapter_id = " + chapterId + " order by rowid";

        Cursor cursor = db.rawQuery(sql, null);
        int titleIndex = 0;
        StringBuilder textBuffer = new StringBuilder();
        while (cursor.moveToNext()) {
            int verseId = cursor.getInt(cursor.getColumnIndex("verse_id"));
            // Only the title at titleIndex is compared, so titles must be sorted by verse; each
            // one is consumed once it is shown.
            if (chapterTitleArray != null && titleIndex <= chapterTitleArray.size() - 1) {
                Object[] arrays = chapterTitleArray.get(titleIndex);
                // The stored position is 0-based: a value of 4 places the title before verse 5.
                if (((int) arrays[0]) + 1 == verseId) {
                    String title = (String) arrays[1];
                    textBuffer.append("<h4>" + title + "</h4>");
                    titleIndex++;
                }
            }

            final String content = cursor.getString(cursor.getColumnIndex("content"));

            if (verseId > 0) {
                String labelValue = verseId + "";
                if (label != null) {
                    labelValue = cursor.getString(cursor.getColumnIndex(label));
                }
                String versePrefixHtml = "<span>" + labelValue + "</span>&nbsp;";
                VerseInfo verseInfo = new VerseInfo(verseId, bibleCode);
                List<String> classNameList = new ArrayList<>();
                for (int k = 0; k < bookmarkList.size(); k++) {
                    BookmarksActivity.BookmarkInfo bookmarkInfo = bookmarkList.get(k);
                    if (bookmarkInfo.verseId == verseId) {
                        classNameList.add("bookmark");
                        break;
                    }
                }
                for (int k = 0; k < noteList.size(); k++) {
                    NotesActivity.NoteInfo noteInfo = noteList.get(k);
                    if (noteInfo.verseId == verseId) {
                        classNameList.add("underline");
                        verseInfo.noteContent = noteInfo.content;
                        break;
                    }
                }

                // "sync" marks verses that can follow playback: those with a timing map, or all of
                // them when speech is the audio type.
                if (audioTimeMap != null || audioType == BibleConfig.AUDIO_TYPE_TTS) {
                    classNameList.add("sync");
                }
                String style = classNameList.isEmpty() ? "" : " class='" + TextUtils.join(" ", classNameList) + "'";

                String verseHtml = textBuffer.toString() + "<p" + style + " bc='" + bibleCode + "'>" + versePrefixHtml +
                        content + "</p>";
                textBuffer.setLength(0);
                htmlText.append(verseHtml);
                verseInfo.content = content;
                verseList.add(verseInfo);
                if (verseId > maxVerseId) {
                    maxVerseId = verseId;
                }

                // Every verse gets a timing entry when a map exists; verses missing from the map
                // get 0 and 0, which processAudioProgress never matches.
                if (audioTimeMap != null) {
                    Float[] floats = audioTimeMap.get(verseId);
                    float start = 0f;
                    float end = 0f;
                    if (floats != null) {
                        start = floats[0].floatValue();
                        end = floats[1].floatValue();
                    }
                    TimingInfo timingInfo = new TimingInfo(verseId, start, end);
                    audioTimeList.add(timingInfo);
                }
            } else {
                textBuffer.append("<h4>" + content + "</h4>");
            }

        }

        cursor.close();
    }

    /**
     * Opens a cursor for each of up to three versions and interleaves them. Each pass emits one
     * verse from each cursor in turn, so the page reads v1 of the first, second and third
     * versions, then v2 of each, and so on. Cursors are closed before their databases at the end.
     */
    void buildBilingualVerse(Integer bookId, Integer chapterId, StringBuilder htmlText, String firstCode, String secondCode,
                             List<BookmarksActivity.BookmarkInfo> bookmarkList, List<NotesActivity.NoteInfo> noteList) {
        SharedPreferences preferences = mainActivity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);

        SQLiteDatabase firstDb = null;
        SQLiteDatabase secondDb = null;
        Cursor firstCursor = null;
        Cursor secondCursor = null;
        String firstAudioRefCode;
        String secondAudioRefCode;
        Map<Integer, Float[]> firstTimeMap = null;
        Map<Integer, Float[]> secondTimeMap = null;
        if (firstCode != null) {
            firstAudioRefCode = preferences.getString("audio_type_" + firstCode, null);
            BookItem firstBookItem = AudioLink.bibleMap.get(firstCode);
            firstTimeMap = AudioLink.getAudioTimeMap(mainActivity, firstCode, firstAudioRefCode, bookId, chapterId);
            String firstOrderBy = firstBookItem.getOrderBy();
            // Row order comes from the version's own order column, with rowid as the default; the
            // third version is always ordered by verse_id.
            String firstOrderColumn = firstOrderBy == null || firstOrderBy.equalsIgnoreCase("") ? "rowid" : firstOrderBy;
            String firstTableName = firstBookItem.getTableName(mainActivity);
            Object contentName = Util.invokeStaticMethod("getContentColumnName", AudioUtil.class,
                    new Class[]{Context.class, String.class}, new Object[]{
                            mainActivity, firstTableName});
            contentName = contentName != null ? contentName.toString() : "content";
            String column = AudioLink.bibleMap.get(firstCode).getColumn();
            // A configured column takes precedence over the content column name from AudioUtil.
            // buildVerse reads the results by position, so the column must be a single expression
            // at index 1.
            column = column == null || column.length() == 0 ? (String) contentName : column;
            String firstSql = "select verse_id," + column + " from " + firstTableName + " where book_id= " + bookId + " and chapter_id = " + chapterId + " order by " + firstOrderColumn;
            firstDb = AudioLink.getDatabase(mainActivity, firstCode);
            firstCursor = firstDb.rawQuery(firstSql, null);
        }
        if (secondCode != null) {
            BookItem secondBookItem = AudioLink.bibleMap.get(secondCode);
            String column = secondBookItem.getColumn();
            column = column == null || column.length() == 0 ? "content" : column;
            String secondOrderBy = secondBookItem.getOrderBy();
            String secondOrderColumn = secondOrderBy == null || secondOrderBy.equalsIgnoreCase("") ? "rowid" : secondOrderBy;
            String tableName = secondBookItem.getTableName(mainActivity);

            secondAudioRefCode = preferences.getString("audio_type_" + secondCode, null);
            secondTimeMap = AudioLink.getAudioTimeMap(mainActivity, secondCode, secondAudioRefCode, bookId, chapterId);
            String secondSql = "select verse_id," + column + " from " + tableName + " where book_id= " + bookId + " and chapter_id = " + chapterId + " order by " + secondOrderColumn;
            secondDb = AudioLink.getDatabase(mainActivity, secondCode);
            secondCursor = secondDb.rawQuery(secondSql, null);
        }
        SQLiteDatabase thirdDb = null;
        Cursor thirdCursor = null;
        String thirdCode = preferences.getString("third_bible_code", null);
        if (thirdCode != null) {
            BookItem bookItem = AudioLink.bibleMap.get(thirdCode);
            String tableName = bookItem.getTableName(mainActivity);
            String thirdSql = "select verse_id," + "content" + " from " + tableName + " where book_id= " + bookId + " and chapter_id = " + chapterId + " order by verse_id";
            thirdDb = AudioLink.getDatabase(mainActivity, thirdCode);
            thirdCursor = thirdDb.rawQuery(thirdSql, null);
        }


        boolean isFirstEmpty;
        boolean isSecondEmpty;
        boolean isThirdEmpty;
        // interleave the versions verse by verse until every cursor is exhausted
        do {
            StringBuilder firstVerseBuffer = new StringBuilder();
            isFirstEmpty = true;
            // Any row read, a heading included, keeps the loop going; the inner loop stops only
            // after a verse is emitted or the cursor is exhausted.
            while (firstCursor != null && firstCursor.moveToNext()) {
                isFirstEmpty = false;
                boolean survived;
                // A version without recorded audio is built for speech, which gives every verse
                // the sync class even with no timing map.
                if (AudioLink.bibleMap.get(firstCode).getAudioArray() == null) {
                    survived = buildVerse(firstCursor, chapterId, "First", firstTimeMap, audioTimeList, firstCode, bookmarkList, noteList, htmlText, firstVerseBuffer
                            , true);
                } else {
                    survived = buildVerse(firstCursor, chapterId, "First", firstTimeMap, audioTimeList, firstCode, bookmarkList, noteList, htmlText, firstVerseBuffer
                            , false);
                }
                if (survived) {
                    isFirstEmpty = false;
                    break;
                }
            }


            StringBuilder secondVerseBuffer = new StringBuilder();
            isSecondEmpty = true;
            while (secondCursor != null && secondCursor.moveToNext()) {
                isSecondEmpty = false;
                boolean survived;
                if (AudioLink.bibleMap.get(secondCode).getAudioArray() == null) {
                    survived = buildVerse(secondCursor, chapterId, "Second", secondTimeMap, audioTimeSecondList, secondCode, bookmarkList, noteList, htmlText, secondVerseBuffer
                            , true);
                } else {
                    survived = buildVerse(secondCursor, chapterId, "Second", secondTimeMap, audioTimeSecondList, secondCode, bookmarkList, noteList, htmlText, secondVerseBuffer
                            , false);
                }
                if (survived) {
                    isSecondEmpty = false;
                    break;
                }
            }


            StringBuilder thirdVerseBuffer = new StringBuilder();
            isThirdEmpty = true;
            // The third version never has a timing map and is always treated as spoken, so its
            // verses always carry the sync class and never get timing entries.
            while (thirdCursor != null && thirdCursor.moveToNext()) {
                isThirdEmpty = false;
                boolean survived = buildVerse(thirdCursor, chapterId, "Third", null, audioTimeThirdList, thirdCode, bookmarkList, noteList, htmlText, thirdVerseBuffer
                        , true);
                if (survived) {
                    isThirdEmpty = false;
                    break;
                }
            }


        } while (!(isFirstEmpty && isSecondEmpty && isThirdEmpty));

        if (firstCursor != null) {
            firstCursor.close();
        }


        if (secondCursor != null) {
            secondCursor.close();
        }

        if (thirdCursor != null) {
            thirdCursor.close();
        }

        // The databases are closed only after every cursor on them has been closed.
        if (firstDb != null)
            firstDb.close();

        if (secondDb != null)
            secondDb.close();

        if (thirdDb != null)
            thirdDb.close();

    }

    /**
     * Emits the verse at the cursor's current row, or buffers a heading. For a verse it records
     * timing, matches bookmarks and notes by verse id and version code, appends the buffered
     * heading and the paragraph to htmlText, adds a VerseInfo and returns true. For id 0 or less
     * it appends a heading to the buffer and returns false.
     */
    boolean buildVerse(Cursor cursor, int chapterId, String versionPosition, Map<Integer, Float[]> timeMap, List<TimingInfo> timeList, String bibleCode,
                       List<BookmarksActivity.BookmarkInfo> bookmarkList,
                       List<NotesActivity.NoteInfo> noteList, StringBuilder htmlText, StringBuilder buffer, boolean forSpeech) {
        // Columns are read by position: 0 is the verse id and 1 is the text, whatever the names in
        // the query.
        int verseId = cursor.getInt(0);
        String content = cursor.getString(1);
        // AudioUtil.convertVerse may rewrite the text per version; a null result keeps the raw
        // text.
        Object obj = Util.invokeStaticMethod("convertVerse", AudioUtil.class,
                new Class[]{Context.class, String.class, String.class}, new Object[]{
                        mainActivity, bibleCode, content});
        if (obj != null) {
            content = (String) obj;
        }

        if (verseId > 0) {
            if (verseId > maxVerseId) {
                maxVerseId = verseId;
            }
            if (timeMap != null) {
                Float[] floats = timeMap.get(verseId);
                float start = 0f;
                float end = 0f;
                if (floats != null) {
                    start = floats[0].floatValue();
                    end = floats[1].floatValue();
                }
                TimingInfo timingInfo = new TimingInfo(verseId, start, end);
                timeList.add(timingInfo);
            }
            VerseInfo verseInfo = new VerseInfo(verseId, bibleCode);
            List<String> classNameList = new ArrayList<>();
            boolean bookmark = false;
            for (int k = 0; k < bookmarkList.size(); k++) {
                BookmarksActivity.BookmarkInfo bookmarkInfo = bookmarkList.get(k);
                if (bookmarkInfo.verseId == verseId && bookmarkInfo.bibleCode.equals(bibleCode)) {
                    bookmark = true;
                    break;
                }
            }
            if (bookmark) {
                classNameList.add("bookmark");
            }
            boolean underline = false;
            for (int k = 0; k < noteList.size(); k++) {
                NotesActivity.NoteInfo noteInfo = noteList.get(k);

                if (noteInfo.verseId == verseId && noteInfo.bibleCode.equals(bibleCode)) {
                    underline = true;
                    verseInfo.noteContent = noteInfo.content;
                    break;
                }
            }
            if (underline) {
                classNameList.add("underline");
            }

            if (timeMap != null || forSpeech) {
                classNameList.add("sync");
            }
            // Versions after the first get their position as an extra class. Example: a
            // bookmarked, timed verse from the second version gets class='bookmark sync second'.
            if (!versionPosition.equalsIgnoreCase("first")) {
                classNameList.add(versionPosition.toLowerCase());
            }
            String style = classNameList.isEmpty() ? "" : " class='" + TextUtils.join(" ", classNameList) + "'";
            // Unlike buildSingleVerse, the shown number is always the verse id itself.
            buffer.append("<p" + style + " bc='" + bibleCode + "'>" + "<span>" + verseId + "</span>&nbsp;");

            buffer.append(content);
            buffer.append("</p>");
            // buffer holds any pending heading followed by this paragraph, so the heading lands in
            // the page right before its verse.
            htmlText.append(buffer.toString());
            verseInfo.content = content;
            verseList.add(verseInfo);
            return true;
        } else {
            buffer.append("<h4>" + content + "</h4>");
            return false;
        }
    }

    /**
     * The title uses the first version's abbreviated book name when it has one, otherwise the full
     * name. The subtitle shows the second version's full book name and is cleared when there is no
     * second version or it has no names.
     */
    void updateToolbarTitle(Integer bookId, Integer chapterId) {
        Toolbar toolbar = mainActivity.findViewById(R.id.toolBar);
        String[] bookNameArray = AudioLink.getBookNameAbbrArray(firstBibleCode);
        if (bookNameArray == null) {
            bookNameArray = AudioLink.getBookNameArray(firstBibleCode);
        }
        String bookName = bookNameArray[bookId - 1];
        toolbar.setTitle(bookName + " " + chapterId);
        if (secondBibleCode == null || AudioLink.getBookNameArray(secondBibleCode) == null) {
            toolbar.setSubtitle(null);
        } else {
            toolbar.setSubtitle(AudioLink.getBookNameArray(secondBibleCode)[bookId - 1]);
        }

    }

    /**
     * An index past the child count appends the view at the end. Example: with 2 children, index 2
     * inserts at the end through addView(view, 2), and index 3 appends through addView(view).
     */
    AudioView buildAudioView(String bibleCode, int audioType, int index) {
        AudioView view = new AudioView(mainActivity, null);
        view.buildView(audioType);
        ViewGroup layout = mainActivity.findViewById(R.id.audioLayout);
        if (index > layout.getChildCount()) {
            layout.addView(view);
        } else {
            layout.addView(view, index);
        }
        return view;
    }

    /**
     * Fills an AudioView for recorded audio. startPlayTime goes back to 0, clearing any position
     * set through selectRow. An audio file at the old location is moved to the new path, and a
     * failure is only logged. The download button then shows done, idle, or spinning while this
     * version is downloading.
     */
    void updateRealAudioView(AudioView audioView, String audioUrl, String fileName, String displayName, String bibleCode) {
        String path = AudioLink.getLocalFilePath(mainActivity);
        audioView.bibleCode = bibleCode;
        audioView.bookId = bookId;
        audioView.chapterId = chapterId;
        audioView.filePath = path;
        audioView.downloadUrl = audioUrl;
        audioView.fileName = fileName;
        audioView.startPlayTime = 0;
        TextView nameLabel = audioView.findViewById(R.id.music_label);
        if (displayName != null) {
            nameLabel.setText(displayName);
        }

        File file = new File(path, audioView.fileName);
        try {
            String oldFilePath = AudioLink.getLocalFilePathOld(mainActivity, bibleCode);
            File oldFile = new File(oldFilePath);
            if (oldFile.exists()) {
                // renameTo reports failure only through its return value, which is ignored, so a
                // file that cannot be moved is shown as not downloaded.
                oldFile.renameTo(file);
            }
        } catch (Exception e) {
            Log.e("jalbeza", "move file:" + fileName + " error");
        }

        DownloadButton downloadButton = audioView.findViewById(R.id.audioDownload);
        if (file.exists()) {
            downloadButton.setDownloadSuccess();
        } else {
            downloadButton.reset();
        }

        if (DownloadTask.isDownloading) {
            String downloadingBibleCode = (String) DownloadTask.paramMap.get("bibleCode");
            if (audioView.bibleCode.equalsIgnoreCase(downloadingBibleCode)) {
                downloadButton.startSpin();
            }
        }
    }

    /**
     * Makes sure slot index of the audio panel holds an AudioView of the right type for this
     * version: recorded audio when getAudioUrl yields a URL, speech otherwise. An existing view of
     * the same type is reused; one of another type is removed and rebuilt.
     */
    void updateAudioPanel(Activity activity, int bookId, int chapterId, String bibleCode, int index) {
        int audioType;
        String downloadUrl = null;
        String fileName = null;
        String displayName = null;
        Object[] urlNameTitle = getAudioUrl(activity, bookId, chapterId, bibleCode);

        AudioView audioView = null;
        if (urlNameTitle == null) {
            audioType = BibleConfig.AUDIO_TYPE_TTS;
        } else {
            downloadUrl = (String) urlNameTitle[0];
            fileName = (String) urlNameTitle[1];
            displayName = (String) urlNameTitle[2];
            audioType = BibleConfig.AUDIO_TYPE_REAL;
        }

        ViewGroup layout = activity.findViewById(R.id.audioLayout);

        // The check needs a child after index, which is normally the AudioSettingView. Example:
        // with [AudioView, AudioSettingView], index 0 passes (2 > 1), while index 1 fails (2 > 2
        // is false), so a new view is inserted at 1, before the settings view.
        if (layout.getChildCount() > index + 1) {
            View nextView = layout.getChildAt(index);
            if (nextView instanceof AudioView) {
                if (((AudioView) nextView).getAudioType() == audioType) {
                    audioView = (AudioView) nextView;
                } else {
                    layout.removeView(nextView);
                }
            }
        }
        if (audioView == null) {
            audioView = buildAudioView(bibleCode, audioType, index);
        }

        // clickPlay and selectRow find the view through this tag.
        audioView.setTag("audio_view_" + bibleCode);
        audioView.bibleCode = bibleCode;

        if (audioType == BibleConfig.AUDIO_TYPE_REAL) {
            updateRealAudioView(audioView, downloadUrl, fileName, displayName, bibleCode);
        } else {
            String audioText = AudioLink.bibleMap.get(bibleCode).getName();
            TextView nameLabel = audioView.findViewById(R.id.music_label);
            nameLabel.setText(audioText);
        }
    }

    /**
     * Rebuilds the audio panel rows: slot 0 is the first version, slot 1 the second and slot 2 the
     * third. Extra audio rows are removed when fewer versions are shown, and one AudioSettingView
     * is kept at the end with this chapter's maxVerseId. Every child of audioLayout must have a
     * tag, because the tags are read through toString().
     */
    public void updateDownloadButton(SharedPreferences preferences) {
        updateAudioPanel(mainActivity, bookId, chapterId, firstBibleCode, 0);
        ViewGroup layout = mainActivity.findViewById(R.id.audioLayout);

        if (secondBibleCode != null) {
            updateAudioPanel(mainActivity, bookId, chapterId, secondBibleCode, 1);
            String thirdCode = preferences.getString("third_bible_code", null);
            if (thirdCode == null) {
                if (layout.getChildCount() > 2) {
                    View thirdView = layout.getChildAt(2);
                    if (thirdView.getTag().toString().startsWith("audio_view_")) {
                        layout.removeView(thirdView);
                    }
                }
            } else {
                updateAudioPanel(mainActivity, bookId, chapterId, thirdCode, 2);
            }

        } else {
            // i advances only when nothing is removed, because removing a child shifts the later
            // ones down into slot i.
            for (int i = 1; i < layout.getChildCount(); ) {
                View view = layout.getChildAt(i);
                if (view.getTag().toString().startsWith("audio_view_")) {
                    layout.removeView(view);
                } else {
                    i++;
                }
            }

        }

        AudioSettingView audioSettingView = layout.findViewWithTag("AudioSettingView");
        if (audioSettingView == null) {
            audioSettingView = new AudioSettingView(mainActivity, layout, null);
            audioSettingView.setTag("AudioSettingView");
            layout.addView(audioSettingView);
        }
        // maxVerseId is only correct after buildBilingualVerse has run, which selectChapter does
        // before calling this.
        audioSettingView.maxVerseId = maxVerseId;
    }

    /**
     * Returns {url, file name, display name}, or null when the version has no audio list, no entry
     * matches the saved audio code, or building the URL throws. The URL comes from a static method
     * named "get" + the entry's url value + "Audio", called by reflection.
     */
    public static Object[] getAudioUrl(Context context, int bookId, int chapterId, String bibleCode) {
        SharedPreferences preferences = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        JSONArray audioArray = AudioLink.bibleMap.get(bibleCode).getAudioArray();
        if (audioArray == null) {
            return null;
        }
        String audioRefCode = preferences.getString("audio_type_" + bibleCode, null);

        try {
            JSONObject item = null;
            // With no saved audio choice, or a single entry, the first entry is used; otherwise
            // the entry whose "code" matches, ignoring letter case, is used.
            if (audioRefCode == null || audioArray.length() == 1) {
                item = audioArray.getJSONObject(0);
            } else {
                for (int j = 0; j < audioArray.length(); j++) {
                    JSONObject candidate = audioArray.getJSONObject(j);
                    if (audioRefCode.equalsIgnoreCase(candidate.optString("code"))) {
                        item = candidate;
                        break;
                    }
                }
            }
            if (item == null) {
                return null;
            }
            String urlName = item.optString("url");
            Object obj = null;
            // English versions try the method on AudioLink first; when it returns null, or for
            // other languages, the method on AudioUtil is used.
            if (AudioLink.bibleMap.get(bibleCode).getLanguage().equalsIgnoreCase("English")) {
                obj = Util.invokeStaticMethod("get" + urlName + "Audio", AudioLink.class,
                        new Class[]{Context.class, Integer.class, Integer.class}, new Object[]{
                                context, bookId, chapterId});
            }
            if (obj == null) {
                obj = Util.invokeStaticMethod("get" + urlName + "Audio", AudioUtil.class,
                        new Class[]{Context.class, Integer.class, Integer.class}, new Object[]{
                                context, bookId, chapterId});
            }
            String audioUrl = (String) obj;

            // The file name is built from the position and the audio code; book 1, chapter 3 and
            // code "x" give "bible_1_3_x.mp3".
            return new Object[]{audioUrl,
                    "bible_" + bookId + "_" + chapterId + "_" + item.optString("code") + ".mp3",
                    item.optString("name")};
        } catch (Throwable e) {
            Log.e("jalbeza", "getAudioUrl:" + bibleCode + " error", e);
        }

        return null;
    }

    /**
     * Uses the fixed Protestant chapter table, independent of the version and of useBookNumber. It
     * returns null at book 1, chapter 1. Example: book 2, chapter 1 gives {1, table[0]}.
     */
    public static int[] getPreviousBookChapterId(int bookId, int chapterId) {
        int prevBookId = 0;
        int prevChapterId = 0;

        if (chapterId > 1) {
            prevBookId = bookId;
            prevChapterId = chapterId - 1;
        } else if (bookId > 1) {
            prevBookId = bookId - 1;
            int[] chapterCountArray = Util.PROTESTANT_CHAPTER_COUNT_ARRAY;
            prevChapterId = chapterCountArray[prevBookId - 1];
        }
        return prevBookId <= 0 ? null : new int[]{prevBookId, prevChapterId};
    }

    /**
     * bookId must be between 1 and the table length. It returns null at the last chapter of the
     * last book. Example: a book whose table count is 50, at chapter 50, gives {bookId + 1, 1}.
     */
    public static int[] getNextBookChapterId(int bookId, int chapterId) {
        int nextBookId = 0;
        int nextChapterId = 0;
        int[] chapterCountArray = Util.PROTESTANT_CHAPTER_COUNT_ARRAY;

        int chapterCount = chapterCountArray[bookId - 1];
        int lastBook = chapterCountArray.length;

        if (chapterId < chapterCount) {
            nextBookId = bookId;
            nextChapterId = chapterId + 1;
        } else if (bookId < lastBook) {
            nextBookId = bookId + 1;
            nextChapterId = 1;
        }
        return nextBookId <= 0 ? null : new int[]{nextBookId, nextChapterId};
    }

    /**
     * Returns {next book, next chapter, url, file name, display name}, or null after the last
     * chapter or when the next chapter has no recorded audio.
     */
    public static Object[] getNextAudioUrl(Context context, int bookId, int chapterId, String bibleCode) {
        int[] bookChapterId = getNextBookChapterId(bookId, chapterId);
        if (bookChapterId == null) {
            return null;
        }
        int nextBookId = bookChapterId[0];
        int nextChapterId = bookChapterId[1];

        // The next position comes from the fixed table, so this follows the Protestant book order
        // whatever the version.
        Object[] urlNameTitle = getAudioUrl(context, nextBookId, nextChapterId, bibleCode);
        if (urlNameTitle == null) {
            return null;
        }

        return new Object[]{nextBookId, nextChapterId, urlNameTitle[0], urlNameTitle[1], urlNameTitle[2]};
    }
}
