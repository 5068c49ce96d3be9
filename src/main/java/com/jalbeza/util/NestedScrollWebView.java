/*
 * Hides or shows the view with id toolBar, looked up from the root view, on each vertical scroll;
 * the public toolbarScroll flag decides whether hiding is allowed.
 */
package com.jalbeza.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

import com.jalbeza.bible.R;

/**
 * The chapter's WebView. With toolbarScroll set, the toolbar hides while the text scrolls down
 * and shows again when it scrolls up.
 */
public class NestedScrollWebView extends WebView {

    public boolean toolbarScroll;

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        View toolbar = getRootView().findViewById(R.id.toolBar);
        // Horizontal-only scrolls leave the toolbar alone. Scrolling from 0 to 300 hides it, from
        // 300 to 100 shows it, and with toolbarScroll false any vertical scroll shows it.
        if (toolbar != null && t != oldt) {
            toolbar.setVisibility(toolbarScroll && t > oldt ? View.GONE : View.VISIBLE);
        }
    }
}
