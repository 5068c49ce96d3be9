/*
 * Builds a layout holding one switch that mirrors the boolean "audio_repeat" in the "BIBLE"
 * preferences: it reads the saved value when built and writes every change back.
 */
package com.jalbeza.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

/**
 * The audio panel's settings: "audio_repeat" repeats the chapter instead of going on to the next.
 */
public class AudioSettingView extends LinearLayout {

    /** The highest verse id of the shown chapter. */
    public int maxVerseId;

    public AudioSettingView(final Context context, ViewGroup parent, AttributeSet attrs) {
        super(context, attrs);
        Switch repeat = new Switch(context);
        repeat.setText("Repeat chapter");
        // Reads the same file and key that the listener writes, so the switch opens in its last
        // saved state, or off when never saved.
        repeat.setChecked(context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).getBoolean("audio_repeat", false));
        repeat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so a play started right after a toggle already sees the new value.
                context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).edit().putBoolean("audio_repeat", checked).apply();
            }
        });
        addView(repeat, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}
