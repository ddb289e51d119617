/*
 * Runs MainActivity under Robolectric from a plain main method. main hands this class to
 * JUnitCore, which runs the one test, then prints any failure traces and exits with 0 on success
 * and 1 otherwise.
 */
package com.example.testjs;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start here: there is no Android device, so Robolectric hosts MainActivity. It prints that
 * the activity started and what its WebView loaded, then exits.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // Robolectric's main thread is not a daemon.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        // setup() runs create, start and resume, so any load MainActivity starts in those steps is
        // recorded before the shadow is read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.WebView);
        System.out.println("MainActivity started; its WebView loaded " + shadowOf(webView).getLastLoadedUrl());
    }
}
