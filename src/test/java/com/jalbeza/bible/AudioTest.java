/*
 * Exercises the audio panel end to end under Robolectric. It covers downloading a chapter from a
 * local HTTP server, the messages shown when there is neither server nor file, moving a recording
 * from the old location into place, playing from a selected verse, and the URL helpers. Downloads
 * are driven by clicking the panel's button and polling the static DownloadTask.isDownloading flag
 * while the main looper is idled.
 */
package com.jalbeza.bible;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.jalbeza.audio.AudioLink;
import com.jalbeza.audio.AudioPlayer;
import com.jalbeza.audio.AudioView;
import com.jalbeza.audio.DownloadButton;
import com.jalbeza.audio.DownloadTask;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;

public class AudioTest extends AppTestBase {

    /**
     * Resolved against the working directory of the test run; its parent's parent is the directory
     * served over HTTP, so /kjv/1_1.mp3 maps onto this file.
     */
    private static final File RECORDING = new File("stubs/audio/kjv/1_1.mp3");

    private static AudioView kjvPanel(MainActivity activity) {
        return activity.findViewById(R.id.audioLayout).findViewWithTag("audio_view_kjv");
    }

    private static int freePort() throws Exception {
        // Binding port 0 lets the system choose a free port; the socket closes on return, so
        // nothing listens there until a server is started on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Clicks the panel's download button, pointed at the port, and waits for the download. */
    private static DownloadButton download(AudioView view, int port) throws Exception {
        // The panel's URL names port 8000; swapping in the given port lets each test choose where
        // the request goes.
        view.downloadUrl = view.downloadUrl.replace("localhost:8000", "localhost:" + port);
        DownloadButton button = view.findViewById(R.id.audioDownload);
        button.performClick();
        // Waits at most 500 × 10 ms, five seconds, idling the main looper each time so the task's
        // results reach the button.
        for (int i = 0; i < 500 && DownloadTask.isDownloading; i++) {
            Thread.sleep(10);
            idle();
        }
        return button;
    }

    private static int icon(DownloadButton button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void downloadButtonFetchesTheChapterFromTheAudioServer() throws Exception {
        int port = freePort();
        Process server = new ProcessBuilder("python3", "-m", "http.server", "--bind", "localhost", String.valueOf(port),
                "--directory", RECORDING.getParentFile().getParent()).redirectErrorStream(true).start();
        try {
            // Retries the connection every 50 ms, for up to five seconds, until the server
            // accepts.
            for (int i = 0; i < 100; i++) {
                try (Socket socket = new Socket("localhost", port)) {
                    break;
                } catch (java.io.IOException notYet) {
                    Thread.sleep(50);
                }
            }
            AudioView view = kjvPanel(start());
            assertEquals("http://localhost:8000/kjv/1_1.mp3", view.downloadUrl);
            DownloadButton button = download(view, port);
            assertEquals(RECORDING.length(), new File(view.filePath, "bible_1_1_kjv.mp3").length());
            assertEquals(android.R.drawable.stat_sys_download_done, icon(button));
        } finally {
            server.destroy();
        }
    }

    @Test
    public void withoutServerOrFileTheUserIsTold() throws Exception {
        MainActivity activity = start();
        DownloadButton button = download(kjvPanel(activity), freePort());
        // No server listens on the free port, so the icon stays the plain download one.
        assertEquals(android.R.drawable.stat_sys_download, icon(button));
        assertEquals("Download failed: is the audio server running?", ShadowToast.getTextOfLatestToast());
        activity.verseManager.clickPlay("0");
        assertEquals("Download this chapter's audio first", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playStartsAtTheSelectedVerseAndThePageFollows() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.fab_audio_view).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.audioLayout).getVisibility());
        // A recording placed at the old path is moved by reloadVerse: afterwards the old file is
        // gone and the new one has the same size.
        File old = new File(AudioLink.getLocalFilePathOld(activity, "kjv"));
        old.getParentFile().mkdirs();
        Files.copy(RECORDING.toPath(), old.toPath());
        activity.verseManager.reloadVerse();
        AudioView view = kjvPanel(activity);
        File file = new File(view.filePath, view.fileName);
        assertFalse(old.exists());
        assertEquals(RECORDING.length(), file.length());
        assertEquals(android.R.drawable.stat_sys_download_done, icon(view.findViewById(R.id.audioDownload)));

        // Gives the shadow player a 27630 ms duration with no preparation delay, so it can be
        // prepared from this path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(27630, 0));
        activity.verseManager.selectRow(2);
        assertEquals(11940, view.startPlayTime);
        WebView webView = activity.findViewById(R.id.verse_web_view);
        // Loads a blank page as a marker, so lastScript shows whether any script has run since.
        webView.loadUrl("about:blank");
        activity.verseManager.clickPlay("2");
        try {
            assertEquals(AudioPlayer.STATUS_PLAYING, AudioPlayer.getInstance().playerStatus);
            // Playback starts at 11940 ms. After 2600 ms no script has run, and by 4100 ms the
            // page is told to scroll to row 3, so the next verse begins inside that window.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
            assertEquals("about:blank", lastScript(activity));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            assertEquals("javascript:scrollToRow(3)", lastScript(activity));
        } finally {
            AudioPlayer.getInstance().stop();
        }
    }

    @Test
    public void audioUrlsFollowTheChosenRecordingAndChapter() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Object[] first = {"http://localhost:8000/kjv/1_1.mp3", "bible_1_1_kjv.mp3", "King James Version"};
        assertArrayEquals(first, VerseManager.getAudioUrl(context, 1, 1, "kjv"));
        // An unrecognised audio type for kjv still yields the same URL, file name and version
        // name.
        prefs().edit().putString("audio_type_kjv", "other").commit();
        assertArrayEquals(first, VerseManager.getAudioUrl(context, 1, 1, "kjv"));
        assertNull(VerseManager.getAudioUrl(context, 1, 1, "web"));
        // The chapter after Genesis 50 is 2:1, with the book and chapter ids placed before the
        // URL, file name and version name.
        assertArrayEquals(new Object[]{2, 1, "http://localhost:8000/kjv/2_1.mp3", "bible_2_1_kjv.mp3", "King James Version"},
                VerseManager.getNextAudioUrl(context, 1, 50, "kjv"));
        // Revelation 22 has no next chapter, and web gets null from both helpers.
        assertNull(VerseManager.getNextAudioUrl(context, 66, 22, "kjv"));
        assertNull(VerseManager.getNextAudioUrl(context, 1, 1, "web"));
    }
}
