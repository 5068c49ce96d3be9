package com.jalbeza.audio;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays one chapter's recording. While it plays it reports the position twice a second as the
 * local broadcast "com.jalbeza.audio" (status "progress", "millis", "bibleCode").
 */
public class AudioPlayer {

    public static final int STATUS_STOPPED = 0;
    public static final int STATUS_PAUSED = 1;
    public static final int STATUS_PLAYING = 2;

    /** "bookId", "chapterId" and "bibleCode" of the chapter the player holds. */
    public static final Map<String, Object> paramMap = new HashMap<>();

    static {
        paramMap.put("bookId", 0);
        paramMap.put("chapterId", 0);
    }

    private static AudioPlayer instance;
    public int playerStatus = STATUS_STOPPED;
    private MediaPlayer mediaPlayer;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            if (playerStatus == STATUS_PLAYING) {
                Intent intent = new Intent("com.jalbeza.audio");
                intent.putExtra("status", "progress");
                intent.putExtra("millis", mediaPlayer.getCurrentPosition());
                intent.putExtra("bibleCode", (String) paramMap.get("bibleCode"));
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                handler.postDelayed(this, 500);
            }
        }
    };
    private Context context;

    public static synchronized AudioPlayer getInstance() {
        if (instance == null) {
            instance = new AudioPlayer();
        }
        return instance;
    }

    /**
     * Plays the file from startMillis; false when it cannot be played.
     */
    public boolean play(Context context, String path, int startMillis, String bibleCode, int bookId, int chapterId) {
        stop();
        this.context = context.getApplicationContext();
        paramMap.put("bookId", bookId);
        paramMap.put("chapterId", chapterId);
        paramMap.put("bibleCode", bibleCode);
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
        } catch (IOException e) {
            Log.e("jalbeza", "play " + path + " error", e);
            stop();
            return false;
        }
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stop();
            }
        });
        mediaPlayer.seekTo(startMillis);
        mediaPlayer.start();
        playerStatus = STATUS_PLAYING;
        handler.post(progress);
        return true;
    }

    public void pause() {
        if (playerStatus == STATUS_PLAYING) {
            mediaPlayer.pause();
            playerStatus = STATUS_PAUSED;
            handler.removeCallbacks(progress);
        }
    }

    public void stop() {
        handler.removeCallbacks(progress);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        playerStatus = STATUS_STOPPED;
    }
}
