package com.jalbeza.bible;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * The note editor, shown as a dialog. Save stores or replaces the verse's note and returns
 * RESULT_OK with the text as "content". Notes are kept in the app's own database (user.db).
 */
public class NotesActivity extends Activity {

    public static final int REQUEST_EDIT_NOTE = 1;

    public static class NoteInfo {
        public int verseId;
        public String bibleCode;
        public String content;
    }

    public static List<NoteInfo> getNoteList(Context context, int bookId, int chapterId, List<String> bibleCodes) {
        List<NoteInfo> list = new ArrayList<>();
        for (ContentValues row : BookmarksActivity.queryChapter(context, "note", bookId, chapterId, bibleCodes)) {
            NoteInfo noteInfo = new NoteInfo();
            noteInfo.verseId = row.getAsInteger("verse_id");
            noteInfo.bibleCode = row.getAsString("bible_code");
            noteInfo.content = row.getAsString("content");
            list.add(noteInfo);
        }
        return list;
    }

    /**
     * Opens the editor for a verse with content in it. May be called off the UI thread.
     */
    public static void showEditNoteDialog(final Activity activity, int bookId, int chapterId, int verseId, String bibleCode, String bookName, String content) {
        final Intent intent = new Intent(activity, NotesActivity.class);
        intent.putExtra("bookId", bookId);
        intent.putExtra("chapterId", chapterId);
        intent.putExtra("verseId", verseId);
        intent.putExtra("bibleCode", bibleCode);
        intent.putExtra("bookName", bookName);
        intent.putExtra("content", content);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivityForResult(intent, REQUEST_EDIT_NOTE);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note);
        final Intent intent = getIntent();
        setTitle(intent.getStringExtra("bookName") + " " + intent.getIntExtra("chapterId", 0) + ":" + intent.getIntExtra("verseId", 0));
        final EditText editText = findViewById(R.id.note_content);
        editText.setText(intent.getStringExtra("content"));
        findViewById(R.id.note_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String content = editText.getText().toString();
                ContentValues values = BookmarksActivity.verseValues(intent.getIntExtra("bookId", 0), intent.getIntExtra("chapterId", 0),
                        intent.getIntExtra("verseId", 0), intent.getStringExtra("bibleCode"));
                values.put("content", content);
                BookmarksActivity.replaceRow(NotesActivity.this, "note", values, true);
                setResult(RESULT_OK, new Intent().putExtra("content", content));
                finish();
            }
        });
    }
}
