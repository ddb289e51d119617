/*
 * Checks start-up and the channel to the page. The asset page must be the first URL loaded, with
 * JavaScript and GeoWebChromeClient on, and the permissions must be asked for. Text containing
 * every escaped character must reach the page unchanged, and ready must send the NFC notice, the
 * hive list and both plant lists.
 */
package com.example.testjs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.webkit.WebView;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class MainActivityTest {

    @Test
    public void startsWithThePageFromAssetsAndAsksForPermissions() throws Exception {
        MainActivity activity = Page.start().get();
        WebView webView = activity.findViewById(R.id.WebView);

        // Index 0, because Page.start clears urls and the asset page is the first URL onCreate
        // loads.
        assertEquals("file:///android_asset/index.html", Page.urls.get(0));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(webView).getWebChromeClient() instanceof GeoWebChromeClient);
        // Reading one byte shows the asset is packaged and not empty.
        assertTrue(activity.getAssets().open("index.html").read() > 0);
        List<String> asked = Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.containsAll(Arrays.asList(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)));
    }

    @Test
    public void pageGetsExactlyTheTextJavaPassed() {
        MainActivity activity = Page.start().get();
        // Holds every character jsString escapes (quote, percent, backslash, \n, \r, U+2028) plus
        // a double quote it leaves as is.
        String text = "Рамка 'B' \"C\" 50% a\\b\nвторая\r\u2028строка";

        activity.JSNotify("warning", "Улей 'Север'", text);
        activity.JSFunc("BTdata", text);

        assertEquals("warning|Улей 'Север'|" + text, Page.notes().get(0));
        assertEquals(text, Page.last("BTdata"));
    }

    @Test
    public void readyGivesThePageNfcStateHivesAndPlants() {
        MainActivity activity = Page.start().get();
        Page.bridge(activity).ready();

        // With no NFC hardware set up, ready takes the "not supported" branch.
        assertTrue(Page.notes().contains("info|NFC|NFC не поддерживается"));
        assertEquals("list", JsonParser.parseString(Page.last("onData")).getAsJsonObject().get("command").getAsString());
        assertEquals("{}", Page.last("plantSettings"));
        // Exactly one call each, since onCreate only fills the catalogue and ready sends the
        // lists.
        assertEquals(1, Page.args("currentFlower").size());
        assertEquals(1, Page.args("willFlower").size());
    }
}
