/*
 * Every method runs on the thread WebView uses for JavaScript interface calls, not the UI thread.
 * Each one reads the activity's manager field at call time and delegates straight to it. Only
 * createHive hands a value back to the page directly; the others return nothing.
 */
package com.example.testjs;

import android.webkit.JavascriptInterface;

/**
 * The object the page reaches as window.Android. Each method hands on to the manager that does
 * the job; answers come back to the page through MainActivity.JSFunc and JSNotify.
 */
public class JSBridge {
    /**
     * Managers are read through this reference on every call, so a manager replaced later is the
     * one used. For example, setTemperature builds a new myPlants, and saveSoilRegion then reaches
     * the new object.
     */
    private final MainActivity activity;

    public JSBridge(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Until the page calls this, it is sent no NFC notice and no plant settings.
     */
    @JavascriptInterface
    public void ready() {
        activity.pageReady();
    }

    // Ульи и журнал

    @JavascriptInterface
    public void listHives() {
        activity.listHives();
    }

    @JavascriptInterface
    public String createHive(String name) {
        // The returned id is the handle the page passes back to openHive, saveHive, addEntry and
        // deleteHive.
        return activity.jsonManager.createDataSet(name);
    }

    @JavascriptInterface
    public void openHive(String id) {
        activity.openHive(id);
    }

    @JavascriptInterface
    public void saveHive(String id, String name, String mac, String breed, int year, int type, int frames,
                         int cb, int ob, int dry, int wax, int honey) {
        // All twelve values are positional, so the page must send them in exactly this order.
        activity.jsonManager.saveData(id, name, mac, breed, year, type, frames, cb, ob, dry, wax, honey);
    }

    @JavascriptInterface
    public void deleteHive(String id) {
        activity.jsonManager.removeDataSetById(id);
    }

    @JavascriptInterface
    public void addEntry(String id, String text) {
        activity.jsonManager.saveMessageToSet(id, text);
    }

    // Bluetooth

    @JavascriptInterface
    public void scan() {
        activity.bleManager.startScan();
    }

    @JavascriptInterface
    public void connect(String mac) {
        activity.bleManager.BTitem(mac);
    }

    @JavascriptInterface
    public void send(String command, String data) {
        // requestBuilder frames command and data before writing. The send of "tare" and "1" goes
        // out as tare, U+001F, 1, U+001E.
        activity.bleManager.writeBT(activity.bleManager.requestBuilder(command, data));
    }

    @JavascriptInterface
    public void disconnect() {
        activity.bleManager.disconnect();
    }

    // NFC

    @JavascriptInterface
    public void writeCard() {
        activity.nfcManager.writeMac();
    }

    // Растения

    @JavascriptInterface
    public void setTemperature(String celsius) {
        // The temperature arrives as text. Empty or blank counts as 0 in
        // MainActivity.setTemperature.
        activity.setTemperature(celsius);
    }

    @JavascriptInterface
    public void saveSoilRegion(String soil, String region) {
        activity.myPlants.saveVariables(soil, region);
    }
}
