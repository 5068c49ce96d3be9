/*
 * Fills spinners, a text field and a switch from the "BIBLE" preferences, and on save writes them
 * back, removing a version key when "None" is chosen. Spinner positions map to version codes
 * through the codes list: the first spinner uses the list's positions directly, and the other two
 * are shifted by one for the leading "None". The whole edit is committed before the result is set
 * and the activity finishes.
 */
package com.jalbeza.setting;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import com.jalbeza.audio.AudioLink;
import com.jalbeza.bible.R;
import com.jalbeza.dto.BookItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The versions, font size, background and toolbar scroll, kept in
 * the "BIBLE" preferences. Save returns RESULT_OK, and the chapter is loaded again with them.
 */
public class SettingActivity extends Activity {

    /**
     * Taken from the same map whose values fill the spinner names; a map's keys and values iterate
     * in the same order, so position i in names names the version codes.get(i).
     */
    private final List<String> codes = new ArrayList<>(AudioLink.bibleMap.keySet());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        final SharedPreferences preferences = getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        List<String> names = new ArrayList<>();
        List<String> namesWithNone = new ArrayList<>();
        namesWithNone.add("None");
        for (BookItem bookItem : AudioLink.bibleMap.values()) {
            names.add(bookItem.getName());
            namesWithNone.add(bookItem.getName());
        }
        // An unknown saved code gives indexOf -1, which setUpSpinner clamps to the first version.
        final Spinner first = setUpSpinner(R.id.first_bible_code, names, codes.indexOf(preferences.getString("first_bible_code", "kjv")));
        // An absent or unknown saved code gives -1, and the +1 turns that into position 0, "None";
        // a code at index 1 gives position 2.
        final Spinner second = setUpSpinner(R.id.second_bible_code, namesWithNone, codes.indexOf(preferences.getString("second_bible_code", null)) + 1);
        final Spinner third = setUpSpinner(R.id.third_bible_code, namesWithNone, codes.indexOf(preferences.getString("third_bible_code", null)) + 1);
        final Spinner background = setUpSpinner(R.id.background, List.of("background1", "background2"), preferences.getInt("background", 0));
        final EditText fontSize = findViewById(R.id.font_size);
        fontSize.setText(String.valueOf(preferences.getInt("font_size", 18)));
        final Switch toolbarScroll = findViewById(R.id.toolbar_scroll);
        toolbarScroll.setChecked(preferences.getBoolean("toolbar_scroll", true));

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("first_bible_code", codes.get(first.getSelectedItemPosition()));
                putCode(editor, "second_bible_code", second.getSelectedItemPosition());
                putCode(editor, "third_bible_code", third.getSelectedItemPosition());
                String size = fontSize.getText().toString();
                // An empty field keeps the saved size instead of writing a value.
                if (!size.isEmpty()) {
                    editor.putInt("font_size", Integer.parseInt(size));
                }
                editor.putInt("background", background.getSelectedItemPosition());
                editor.putBoolean("toolbar_scroll", toolbarScroll.isChecked());
                // commit writes synchronously, so the values are stored before the caller receives
                // the result and reloads the chapter with them.
                editor.commit();
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    private Spinner setUpSpinner(int id, List<String> items, int selection) {
        Spinner spinner = findViewById(id);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, items));
        // Clamps a -1 from indexOf to 0, so the spinner never gets a negative position.
        spinner.setSelection(Math.max(selection, 0));
        return spinner;
    }

    /** Position 0 is "None", which removes the key. */
    private void putCode(SharedPreferences.Editor editor, String key, int position) {
        if (position == 0) {
            editor.remove(key);
        } else {
            // Later positions are one past their codes index: position 2 stores codes.get(1).
            editor.putString(key, codes.get(position - 1));
        }
    }
}
