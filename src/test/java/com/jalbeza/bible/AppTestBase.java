/*
 * Static helpers shared by the Robolectric tests. start runs MainActivity through create, start,
 * resume and visible; page returns the last HTML given to loadDataWithBaseURL; lastScript returns
 * the last loadUrl after the main looper is idled. Tests read and write the same "BIBLE"
 * preferences file that the app uses.
 */
package com.jalbeza.bible;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Toolbar;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Starts MainActivity and reads what its screen shows. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
    }

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String page(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.verse_web_view)).getLastLoadDataWithBaseURL().data;
    }

    /** The opening tags of the page's verse rows, in row order. */
    static List<String> rows(MainActivity activity) {
        List<String> rows = new ArrayList<>();
        // Matches only p tags that end in a bc='word' attribute, so verse rows such as <p
        // class='sync second' bc='svd'> count and comment paragraphs such as <p m='web_1'> do not.
        Matcher matcher = Pattern.compile("<p[^>]* bc='\\w+'>").matcher(page(activity));
        while (matcher.find()) {
            rows.add(matcher.group());
        }
        return rows;
    }

    /** The last script run in the page, once the posted ones have run. */
    static String lastScript(MainActivity activity) {
        // Scripts go through WebView.post, so the looper must run first or an older URL is
        // returned.
        idle();
        return shadowOf((WebView) activity.findViewById(R.id.verse_web_view)).getLastLoadedUrl();
    }

    static Toolbar toolbar(MainActivity activity) {
        return activity.findViewById(R.id.toolBar);
    }
}
