/*
 * Every loadUrl is appended to urls. calls, args, last and notes pick out one function's
 * javascript: calls and undo jsString's escaping through literals. Each read first runs the main
 * looper so posted runJS tasks have reached loadUrl. await repeats that until a condition set by
 * another thread holds.
 */
package com.example.testjs;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Test helper standing in for the page: Robolectric's WebView runs no JavaScript, so this shadow
 * records every URL the app loads, and reads each javascript: call's arguments back as the page
 * would get them.
 */
@Implements(WebView.class)
public class Page extends ShadowWebView {
    /**
     * Static and shared by every WebView, so start clears it. Copy-on-write so iterating in calls
     * is never disturbed by a concurrent add.
     */
    static final List<String> urls = new CopyOnWriteArrayList<>();

    @Implementation
    protected void loadUrl(String url) {
        urls.add(url);
        super.loadUrl(url);
    }

    /** A new MainActivity, as a fresh start of the app (static state as at launch). */
    static ActivityController<MainActivity> start() {
        // Static fields outlive one activity, so these are reset; todayTimestamp is set again by
        // onCreate.
        urls.clear();
        MainActivity.macAddress = "";
        MainActivity.NfcWrite = false;
        MainActivity.recentTemps = 0;
        // setup runs through resume, so onResume's NFC dispatch is already enabled.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static JSBridge bridge(MainActivity activity) {
        WebView webView = activity.findViewById(R.id.WebView);
        // The same JSBridge instance the activity registered under "Android".
        return (JSBridge) shadowOf(webView).getJavascriptInterface("Android");
    }

    /** The first argument of each call of function, in order. */
    static List<String> args(String function) {
        // Idling first runs pending runOnUiThread tasks, so their loadUrl calls are counted.
        idle();
        List<String> out = new ArrayList<>();
        for (List<String> call : calls(function)) out.add(call.get(0));
        return out;
    }

    static String last(String function) {
        List<String> all = args(function);
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** Each notification as "type|title|text". */
    static List<String> notes() {
        idle();
        List<String> out = new ArrayList<>();
        for (List<String> call : calls("notify")) out.add(String.join("|", call));
        return out;
    }

    static List<List<String>> calls(String function) {
        String prefix = "javascript:" + function + "(";
        List<List<String>> out = new ArrayList<>();
        for (String url : urls) {
            // Strips the prefix and the closing ')'. For example, javascript:notify('a','b','c')
            // passes 'a','b','c' to literals.
            if (url.startsWith(prefix)) out.add(literals(url.substring(prefix.length(), url.length() - 1)));
        }
        return out;
    }

    /** Splits "'a\\'b',0" into the values JavaScript gives its literals. */
    private static List<String> literals(String args) {
        List<String> out = new ArrayList<>();
        StringBuilder value = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < args.length(); i++) {
            char c = args.charAt(i);
            if (c == '\'') {
                // Escaped quotes are consumed in the backslash branch, so only bare quotes toggle.
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                // Commas split only outside quotes. Unquoted text is kept as is, so jsString's
                // null comes back as the text "null".
                out.add(value.toString());
                value.setLength(0);
            } else if (c == '\\') {
                char e = args.charAt(++i);
                int digits = e == 'x' ? 2 : e == 'u' ? 4 : 0;
                if (digits > 0) value.append((char) Integer.parseInt(args.substring(i + 1, i + 1 + digits), 16));
                else value.append(e == 'n' ? '\n' : e == 'r' ? '\r' : e);
                i += digits;
            } else {
                value.append(c);
            }
        }
        out.add(value.toString());
        return out;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds: the managers answer from their own threads. */
    static void await(BooleanSupplier done) {
        // Polls every 10 ms for up to five seconds; on timeout the failure lists every URL loaded.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out; the page got " + urls);
    }
}
