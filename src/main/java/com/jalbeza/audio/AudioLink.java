package com.jalbeza.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.jalbeza.bible.R;
import com.jalbeza.dto.BookItem;
import com.jalbeza.dto.CommentInfo;
import com.jalbeza.util.Util;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The shipped versions, their book names and chapter counts, and where their text, timings,
 * comments and audio files are.
 */
public class AudioLink {

    private static final String[] ENGLISH_BOOK_NAMES = ("Genesis,Exodus,Leviticus,Numbers,Deuteronomy,Joshua,"
            + "Judges,Ruth,1 Samuel,2 Samuel,1 Kings,2 Kings,1 Chronicles,2 Chronicles,Ezra,Nehemiah,Esther,Job,"
            + "Psalms,Proverbs,Ecclesiastes,Song of Solomon,Isaiah,Jeremiah,Lamentations,Ezekiel,Daniel,Hosea,"
            + "Joel,Amos,Obadiah,Jonah,Micah,Nahum,Habakkuk,Zephaniah,Haggai,Zechariah,Malachi,Matthew,Mark,"
            + "Luke,John,Acts,Romans,1 Corinthians,2 Corinthians,Galatians,Ephesians,Philippians,Colossians,"
            + "1 Thessalonians,2 Thessalonians,1 Timothy,2 Timothy,Titus,Philemon,Hebrews,James,1 Peter,"
            + "2 Peter,1 John,2 John,3 John,Jude,Revelation").split(",");
    private static final String[] ENGLISH_BOOK_ABBRS = ("Gen,Exod,Lev,Num,Deut,Josh,Judg,Ruth,1Sam,2Sam,"
            + "1Kgs,2Kgs,1Chr,2Chr,Ezra,Neh,Esth,Job,Ps,Prov,Eccl,Song,Isa,Jer,Lam,Ezek,Dan,Hos,Joel,Amos,"
            + "Obad,Jonah,Mic,Nah,Hab,Zeph,Hag,Zech,Mal,Matt,Mark,Luke,John,Acts,Rom,1Cor,2Cor,Gal,Eph,Phil,"
            + "Col,1Thess,2Thess,1Tim,2Tim,Titus,Phlm,Heb,Jas,1Pet,2Pet,1John,2John,3John,Jude,Rev").split(",");
    private static final String[] ARABIC_BOOK_NAMES = ("التكوين,الخروج,اللاويين,العدد,التثنية,يشوع,القضاة,"
            + "راعوث,صموئيل الأول,صموئيل الثاني,الملوك الأول,الملوك الثاني,أخبار الأيام الأول,أخبار الأيام الثاني,"
            + "عزرا,نحميا,أستير,أيوب,المزامير,الأمثال,الجامعة,نشيد الأنشاد,إشعياء,إرميا,مراثي إرميا,حزقيال,"
            + "دانيال,هوشع,يوئيل,عاموس,عوبديا,يونان,ميخا,ناحوم,حبقوق,صفنيا,حجي,زكريا,ملاخي,متى,مرقس,لوقا,"
            + "يوحنا,أعمال الرسل,رومية,كورنثوس الأولى,كورنثوس الثانية,غلاطية,أفسس,فيلبي,كولوسي,"
            + "تسالونيكي الأولى,تسالونيكي الثانية,تيموثاوس الأولى,تيموثاوس الثانية,تيطس,فليمون,العبرانيين,"
            + "يعقوب,بطرس الأولى,بطرس الثانية,يوحنا الأولى,يوحنا الثانية,يوحنا الثالثة,يهوذا,الرؤيا").split(",");
    private static final int[] BOOK_NUMBERS = new int[Util.PROTESTANT_CHAPTER_COUNT_ARRAY.length];

    /** Version code -> version, in the order the settings offer them. */
    public static final Map<String, BookItem> bibleMap = new LinkedHashMap<>();
    private static final Map<String, String[]> bookNameMap = new HashMap<>();
    private static final Map<String, String[]> bookAbbrMap = new HashMap<>();

    static {
        for (int i = 0; i < BOOK_NUMBERS.length; i++) {
            BOOK_NUMBERS[i] = i + 1;
        }
        bibleMap.put("kjv", new BookItem("King James Version", "English", "kjv",
                "[{\"code\":\"kjv\",\"name\":\"King James Version\",\"url\":\"Kjv\"}]"));
        bibleMap.put("web", new BookItem("World English Bible", "English", "web", null));
        bibleMap.put("svd", new BookItem("Smith Van Dyke", "Arabic", "svd", null));
        bookNameMap.put("kjv", ENGLISH_BOOK_NAMES);
        bookNameMap.put("web", ENGLISH_BOOK_NAMES);
        bookNameMap.put("svd", ARABIC_BOOK_NAMES);
        bookAbbrMap.put("kjv", ENGLISH_BOOK_ABBRS);
    }

    public static String[] getBookNameArray(String bibleCode) {
        return bookNameMap.get(bibleCode);
    }

    /** Short book names, or null when the version has none. */
    public static String[] getBookNameAbbrArray(String bibleCode) {
        return bookAbbrMap.get(bibleCode);
    }

    public static int[] getChapterCountArray(String bibleCode) {
        return Util.PROTESTANT_CHAPTER_COUNT_ARRAY;
    }

    /** The version's book ids, in the order of its books. */
    public static int[] getBookNumberArray(String bibleCode) {
        return BOOK_NUMBERS;
    }

    /** The chapter count of a book id; 0 when the version has no such book. */
    public static int getChapterCount(String bibleCode, int bookId) {
        int[] bookNumberArray = getBookNumberArray(bibleCode);
        for (int i = 0; i < bookNumberArray.length; i++) {
            if (bookNumberArray[i] == bookId) {
                return getChapterCountArray(bibleCode)[i];
            }
        }
        return 0;
    }

    public static boolean getIsRTL(String bibleCode) {
        return "Arabic".equals(bibleMap.get(bibleCode).getLanguage());
    }

    /**
     * Opens the one database that holds every version, creating it from assets/bible.sql (one
     * statement a line) on first use. The caller closes it.
     */
    public static synchronized SQLiteDatabase getDatabase(Context context, String bibleCode) {
        File file = context.getDatabasePath("bible.db");
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            File tmp = new File(file.getPath() + ".tmp");
            tmp.delete();
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(tmp, null);
            db.beginTransaction();
            try {
                String sql = new String(Util.readFileFromAssets(context, "bible.sql"), StandardCharsets.UTF_8);
                for (String line : sql.split("\n")) {
                    if (!line.trim().isEmpty()) {
                        db.execSQL(line);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                db.close();
            }
            tmp.renameTo(file);
        }
        return SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
    }

    public static List<CommentInfo> getCommentList(Context context, String bibleCode, int bookId, int chapterId) {
        List<CommentInfo> list = new ArrayList<>();
        SQLiteDatabase db = getDatabase(context, bibleCode);
        try (Cursor cursor = db.rawQuery("select marker, content from comment where bible_code = ? and book_id = ? and chapter_id = ? order by rowid",
                new String[]{bibleCode, String.valueOf(bookId), String.valueOf(chapterId)})) {
            while (cursor.moveToNext()) {
                CommentInfo commentInfo = new CommentInfo();
                commentInfo.marker = cursor.getString(0);
                commentInfo.content = cursor.getString(1);
                list.add(commentInfo);
            }
        } finally {
            db.close();
        }
        return list;
    }

    /**
     * verse id -> {start, end} in seconds in the chapter's recording audioRefCode (the version's
     * first audio entry when null); null when the version has no audio or the chapter no timings.
     */
    public static Map<Integer, Float[]> getAudioTimeMap(Context context, String bibleCode, String audioRefCode, int bookId, int chapterId) {
        JSONArray audioArray = bibleMap.get(bibleCode).getAudioArray();
        if (audioArray == null) {
            return null;
        }
        try {
            String code = audioRefCode != null ? audioRefCode : audioArray.getJSONObject(0).getString("code");
            Map<Integer, Float[]> map = new HashMap<>();
            SQLiteDatabase db = getDatabase(context, bibleCode);
            try (Cursor cursor = db.rawQuery("select verse_id, start_time, end_time from audio_time where audio_code = ? and book_id = ? and chapter_id = ?",
                    new String[]{code, String.valueOf(bookId), String.valueOf(chapterId)})) {
                while (cursor.moveToNext()) {
                    map.put(cursor.getInt(0), new Float[]{cursor.getFloat(1), cursor.getFloat(2)});
                }
            } finally {
                db.close();
            }
            return map.isEmpty() ? null : map;
        } catch (JSONException e) {
            Log.e("jalbeza", "audio entry of " + bibleCode + " error", e);
            return null;
        }
    }

    /** The folder that downloaded chapter audio is kept in. */
    public static String getLocalFilePath(Context context) {
        File folder = new File(context.getFilesDir(), "audio");
        folder.mkdirs();
        return folder.getPath();
    }

    /**
     * Where the current chapter's audio of a version was kept before: a folder per version, with
     * the file named book_chapter.mp3 after the saved book and chapter.
     */
    public static String getLocalFilePathOld(Context context, String bibleCode) {
        SharedPreferences preferences = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        return new File(new File(context.getFilesDir(), bibleCode),
                preferences.getInt("book", 1) + "_" + preferences.getInt("chapter", 1) + ".mp3").getPath();
    }

    /** The url that kjv's audio entry names: the chapter's mp3 on the audio server. */
    public static String getKjvAudio(Context context, Integer bookId, Integer chapterId) {
        return context.getString(R.string.audio_url) + "kjv/" + bookId + "_" + chapterId + ".mp3";
    }
}
