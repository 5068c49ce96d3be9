package com.jalbeza.audio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;

/**
 * Downloads the chapter audio of the AudioView it stands in, and shows whether that file is
 * there: the download icon, a spinning sync icon while downloading, the done icon after.
 */
public class DownloadButton extends ImageButton {

    public DownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        reset();
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!DownloadTask.isDownloading) {
                    new DownloadTask((AudioView) getParent(), DownloadButton.this).execute();
                }
            }
        });
    }

    public void setDownloadSuccess() {
        clearAnimation();
        setImageResource(android.R.drawable.stat_sys_download_done);
    }

    public void reset() {
        clearAnimation();
        setImageResource(android.R.drawable.stat_sys_download);
    }

    public void startSpin() {
        setImageResource(android.R.drawable.ic_popup_sync);
        RotateAnimation spin = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        spin.setDuration(1000);
        spin.setRepeatCount(Animation.INFINITE);
        startAnimation(spin);
    }
}
