/*
 * Runs MainActivity once and prints the toolbar, each heading and verse row as plain text, and the
 * audio panel's children, then saves the page HTML so it can be opened in a browser.
 */
package com.jalbeza.bible;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the app under Robolectric and prints what the screen shows: mvn -q test -Dtest=RunApp
 * (the page is written to target/chapter.html).
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolBar);
        System.out.println("Title: " + toolbar.getTitle());
        System.out.println("Subtitle: " + toolbar.getSubtitle());
        String html = AppTestBase.page(activity);
        // Group 1 catches an h4 heading; groups 2 and 3 catch a verse row's version code and inner
        // HTML. The lazy matches stop at the first closing tag.
        Matcher verse = Pattern.compile("<h4>(.*?)</h4>|<p[^>]* bc='(\\w+)'>(.*?)</p>").matcher(html);
        while (verse.find()) {
            // Tags are stripped and &nbsp; turned into a space, so "<span>1</span>&nbsp;In the
            // beginning" prints as "1 In the beginning".
            System.out.println(verse.group(1) != null ? "  == " + verse.group(1) + " ==" : "  " + verse.group(2) + " "
                    + verse.group(3).replaceAll("<[^>]+>", "").replace("&nbsp;", " "));
        }
        System.out.println("Audio panel:");
        ViewGroup panel = activity.findViewById(R.id.audioLayout);
        for (int i = 0; i < panel.getChildCount(); i++) {
            View view = panel.getChildAt(i);
            TextView label = view.findViewById(R.id.music_label);
            // Only children with a music_label view print a label; the others show just their tag.
            System.out.println("  " + view.getTag() + (label != null ? ": " + label.getText() : ""));
        }
        Path page = Path.of("target", "chapter.html");
        Files.write(page, html.getBytes(StandardCharsets.UTF_8));
        System.out.println("Page written to " + page);
    }
}
