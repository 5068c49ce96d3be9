package com.jalbeza.audio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbeza.bible.R;
import com.jalbeza.setting.BibleConfig;

import java.io.File;

/**
 * One version's row in the audio panel: its name, the download button for recorded audio, and a
 * play button. Recorded audio plays filePath/fileName from startPlayTime (milliseconds); a version
 * without it is read aloud.
 */
public class AudioView extends LinearLayout {

    public String bibleCode;
    public int bookId;
    public int chapterId;
    public String filePath;
    public String downloadUrl;
    public String fileName;
    public int startPlayTime;
    private int audioType;

    public AudioView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void buildView(int audioType) {
        this.audioType = audioType;
        LayoutInflater.from(getContext()).inflate(R.layout.view_audio, this, true);
        if (audioType != BibleConfig.AUDIO_TYPE_REAL) {
            findViewById(R.id.audioDownload).setVisibility(View.GONE);
        }
        findViewById(R.id.audioPlay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AudioPlayer audioPlayer = AudioPlayer.getInstance();
                if (getAudioType() == BibleConfig.AUDIO_TYPE_REAL && audioPlayer.playerStatus == AudioPlayer.STATUS_PLAYING) {
                    audioPlayer.pause();
                } else {
                    startPlayAudio();
                }
            }
        });
    }

    public int getAudioType() {
        return audioType;
    }

    /**
     * May be called off the UI thread (from the page), so the work runs on it.
     */
    public void startPlayAudio() {
        final Activity activity = (Activity) getContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (audioType != BibleConfig.AUDIO_TYPE_REAL) {
                    Intent localIntent = new Intent("com.jalbeza.audio");
                    localIntent.putExtra("status", "onClickSpeakPlay");
                    localIntent.putExtra("bibleCode", bibleCode);
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(localIntent);
                    return;
                }
                File file = new File(filePath, fileName);
                if (!file.exists()) {
                    Toast.makeText(activity, "Download this chapter's audio first", Toast.LENGTH_SHORT).show();
                } else if (!AudioPlayer.getInstance().play(activity, file.getPath(), startPlayTime, bibleCode, bookId, chapterId)) {
                    Toast.makeText(activity, "This audio cannot be played", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
