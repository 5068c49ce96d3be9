package com.jalbeza.bible;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Bookmarks, kept in the app's own database (user.db) beside the notes. No screen lists them:
 * nothing opens one.
 */
public class BookmarksActivity {

    public static class BookmarkInfo {
        public int verseId;
        public String bibleCode;
    }

    static SQLiteDatabase openUserDatabase(Context context) {
        SQLiteDatabase db = context.openOrCreateDatabase("user.db", Context.MODE_PRIVATE, null);
        db.execSQL("create table if not exists bookmark (book_id integer, chapter_id integer, verse_id integer, bible_code text, book_name text, content text)");
        db.execSQL("create table if not exists note (book_id integer, chapter_id integer, verse_id integer, bible_code text, content text)");
        return db;
    }

    /** The rows of a table for one chapter in the given versions. */
    static List<ContentValues> queryChapter(Context context, String table, int bookId, int chapterId, List<String> bibleCodes) {
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(bookId));
        args.add(String.valueOf(chapterId));
        args.addAll(bibleCodes);
        String marks = TextUtils.join(",", Collections.nCopies(bibleCodes.size(), "?"));
        List<ContentValues> rows = new ArrayList<>();
        SQLiteDatabase db = openUserDatabase(context);
        try (Cursor cursor = db.rawQuery("select * from " + table + " where book_id = ? and chapter_id = ? and bible_code in (" + marks + ")",
                args.toArray(new String[0]))) {
            while (cursor.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, row);
                rows.add(row);
            }
        } finally {
            db.close();
        }
        return rows;
    }

    static ContentValues verseValues(int bookId, int chapterId, int verseId, String bibleCode) {
        ContentValues values = new ContentValues();
        values.put("book_id", bookId);
        values.put("chapter_id", chapterId);
        values.put("verse_id", verseId);
        values.put("bible_code", bibleCode);
        return values;
    }

    /**
     * Removes the row of the verse that values names from the table, then inserts values when
     * insert is set.
     */
    static void replaceRow(Context context, String table, ContentValues values, boolean insert) {
        SQLiteDatabase db = openUserDatabase(context);
        try {
            db.delete(table, "book_id = ? and chapter_id = ? and verse_id = ? and bible_code = ?", new String[]{
                    values.getAsString("book_id"), values.getAsString("chapter_id"), values.getAsString("verse_id"), values.getAsString("bible_code")});
            if (insert) {
                db.insert(table, null, values);
            }
        } finally {
            db.close();
        }
    }

    /**
     * Stores the bookmark when add is true, removes it when false.
     */
    public static void bookmark(Activity activity, String bookName, String content, int bookId, int chapterId, int verseId, String bibleCode, boolean add) {
        ContentValues values = verseValues(bookId, chapterId, verseId, bibleCode);
        values.put("book_name", bookName);
        values.put("content", content);
        replaceRow(activity, "bookmark", values, add);
    }

    public static List<BookmarkInfo> getBookmarkList(Context context, int bookId, int chapterId, List<String> bibleCodes) {
        List<BookmarkInfo> list = new ArrayList<>();
        for (ContentValues row : queryChapter(context, "bookmark", bookId, chapterId, bibleCodes)) {
            BookmarkInfo bookmarkInfo = new BookmarkInfo();
            bookmarkInfo.verseId = row.getAsInteger("verse_id");
            bookmarkInfo.bibleCode = row.getAsString("bible_code");
            list.add(bookmarkInfo);
        }
        return list;
    }
}
