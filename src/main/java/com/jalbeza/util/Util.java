/*
 * Static helpers: calling a static method by reflection, posting scripts to a WebView, and reading
 * an asset into memory through a shared copy loop.
 */
package com.jalbeza.util;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Util {

    /** Chapters in each of the 66 books, Genesis to Revelation. */
    public static final int[] PROTESTANT_CHAPTER_COUNT_ARRAY = {
            50, 40, 27, 36, 34, 24, 21, 4, 31, 24, 22, 25, 29, 36, 10, 13, 10, 42, 150, 31, 12, 8,
            66, 52, 5, 48, 12, 14, 3, 9, 1, 4, 7, 3, 3, 3, 2, 14, 4,
            28, 16, 24, 21, 28, 16, 16, 13, 6, 6, 4, 4, 5, 3, 6, 4, 3, 1, 13, 5, 5, 3, 5, 1, 1, 1, 22};

    /**
     * Calls a static method by name; null when the class has no such method or the call fails.
     */
    public static Object invokeStaticMethod(String name, Class<?> clazz, Class<?>[] paramTypes, Object[] args) {
        try {
            // getMethod finds only public methods, and the null receiver is what makes invoke call
            // a static one. A void or null-returning method also yields null, the same as a
            // failure.
            return clazz.getMethod(name, paramTypes).invoke(null, args);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /**
     * Runs "javascript:..." in the page. Posted to the WebView's thread, because callers such as
     * the page's own calls arrive on other threads.
     */
    public static void executeJavascript(final WebView webView, final String script) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                // A "javascript:" URL runs the script inside the loaded page without replacing the
                // page.
                webView.loadUrl(script);
            }
        });
    }

    public static byte[] readFileFromAssets(Context context, String path) {
        // try-with-resources closes the asset stream whether or not the read succeeds; on an
        // IOException the error is logged and callers get zero bytes, never the exception.
        try (InputStream in = context.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toByteArray();
        } catch (IOException e) {
            Log.e("jalbeza", "read asset " + path + " error", e);
            return new byte[0];
        }
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8192-byte chunks until read returns -1 at end of stream; neither stream is
        // closed here, so the caller owns both.
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}
