/*
 * Drives the settings screen as a user would and checks that MainActivity applies each saved
 * change at once. changeSettings ties the two activities together through the started intent and
 * the returned result code, so the main activity's result handling runs just as it would on a
 * device.
 */
package com.jalbeza.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import com.jalbeza.setting.SettingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.Consumer;

public class SettingsTest extends AppTestBase {

    /** Opens the settings from the menu, changes them, saves, and hands the result back. */
    private static void changeSettings(MainActivity activity, Consumer<SettingActivity> change) {
        // The menu item's id is MainActivity.REQUEST_SETTING; clickMenuItem reports whether an
        // item with that id was handled.
        assertTrue(shadowOf(activity).clickMenuItem(MainActivity.REQUEST_SETTING));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, started.intent).setup().get();
        change.accept(settings);
        settings.findViewById(R.id.save).performClick();
        // Passing the result back runs MainActivity's result handling, which is where the new
        // preferences take effect.
        shadowOf(activity).receiveResult(started.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
    }

    private static void select(Activity settings, int spinner, int position) {
        ((Spinner) settings.findViewById(spinner)).setSelection(position);
    }

    @Test
    public void versionsChosenInTheSettingsAreShownAtOnce() {
        MainActivity activity = start();
        changeSettings(activity, settings -> {
            // Positions count "None" at 0, so 2 and 3 pick the second and third versions in codes
            // order.
            select(settings, R.id.second_bible_code, 2);
            select(settings, R.id.third_bible_code, 3);
        });
        assertEquals(15, rows(activity).size());
        // The third spinner's version comes third in each verse's rows, so svd sits at row 2.
        assertEquals("<p class='sync third' bc='svd'>", rows(activity).get(2));
        assertEquals("Genesis", toolbar(activity).getSubtitle().toString());

        changeSettings(activity, settings -> select(settings, R.id.second_bible_code, 0));
        // Clearing the second version leaves ten rows, with svd now second in each verse but still
        // marked third.
        assertEquals(10, rows(activity).size());
        assertEquals("<p class='sync third' bc='svd'>", rows(activity).get(1));
        assertNull(toolbar(activity).getSubtitle());

        changeSettings(activity, settings -> select(settings, R.id.third_bible_code, 0));
        assertEquals(5, rows(activity).size());
    }

    @Test
    public void fontBackgroundAndToolbarScrollApplyOnSave() {
        MainActivity activity = start();
        WebView webView = activity.findViewById(R.id.verse_web_view);
        View toolbar = toolbar(activity);
        changeSettings(activity, settings -> {
            ((EditText) settings.findViewById(R.id.font_size)).setText("24");
            select(settings, R.id.background, 1);
        });
        assertEquals(24, webView.getSettings().getDefaultFontSize());
        // Background position 1 paints the WebView with a bitmap whose corner pixel is rgb 222,
        // 236, 250.
        assertEquals(Color.rgb(222, 236, 250), ((BitmapDrawable) webView.getBackground()).getBitmap().getPixel(0, 0));
        webView.scrollTo(0, 300);
        // Scrolling down hides the toolbar, and scrolling back up shows it.
        assertEquals(View.GONE, toolbar.getVisibility());
        webView.scrollTo(0, 100);
        assertEquals(View.VISIBLE, toolbar.getVisibility());

        changeSettings(activity, settings -> {
            ((EditText) settings.findViewById(R.id.font_size)).setText("60");
            ((Switch) settings.findViewById(R.id.toolbar_scroll)).setChecked(false);
        });
        // A saved size of 60 leaves the WebView at 24.
        assertEquals(24, webView.getSettings().getDefaultFontSize());
        webView.scrollTo(0, 500);
        // With toolbar scroll switched off, scrolling down keeps the toolbar visible.
        assertEquals(View.VISIBLE, toolbar.getVisibility());
    }
}
