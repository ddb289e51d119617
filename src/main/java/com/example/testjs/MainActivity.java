/*
 * Hosts the page in a WebView and wires it to the hive store, the Bluetooth link, the NFC reader
 * and the plant catalogue. Calls arrive from the page through JSBridge, cards arrive through
 * processTagIntent, and device bytes arrive through the static handler. Every answer leaves
 * through runJS, which posts a javascript: URL on the UI thread. State shared with the managers
 * lives in public static fields (current MAC, NFC write flag, soil, region, today and
 * temperature), so onCreate must run before any manager or bridge call.
 */
package com.example.testjs;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.google.gson.Gson;

import java.time.LocalDate;
import java.time.ZoneId;

/**
 * Единственный экран: страница в WebView, за ней менеджеры ульев, Bluetooth, NFC и растений.
 */
public class MainActivity extends Activity implements NFCManager.NFCListener {
    /**
     * Set in onCreate so code without a reference can reach the live activity through getInstance.
     * It is null before the first onCreate.
     */
    private static MainActivity instance;

    /**
     * The empty string means no card or device address yet; a disconnect returns it to empty.
     */
    public static String macAddress = "";
    /**
     * Raised when the page asks for a card to be written; onMacWriteSuccess clears it.
     */
    public static boolean NfcWrite = false;
    public static String currentSoil;
    public static String currentRegion;
    /**
     * Epoch seconds at local midnight, computed once in onCreate, so it stays on the launch day.
     */
    public static long todayTimestamp;
    /**
     * Celsius from the page; 0 stands for none given.
     */
    public static double recentTemps = 0;
    /**
     * Static so BLEManager's reading thread can post to it without holding the activity. It is
     * bound to the main looper in onCreate.
     */
    public static Handler handler;

    public BLEManager bleManager;
    public JsonFileManager jsonManager;
    public NFCManager nfcManager;
    public MyPlants myPlants;
    public SharedPreferences sharedPreferences;
    public SharedPreferences.Editor editor;
    private WebView webView;

    public static MainActivity getInstance() {
        return instance;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);
        // A start in the device's zone gives the epoch second of 00:00 that day. The plant lists
        // are computed against this value.
        todayTimestamp = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        sharedPreferences = getSharedPreferences("settings", MODE_PRIVATE);
        editor = sharedPreferences.edit();

        // Message 1 carries arg1 bytes that BLEManager's reading thread got from the device.
        handler = new Handler(Looper.getMainLooper(), msg -> {
            // Returning false leaves any other message code unhandled.
            if (msg.what != 1) return false;
            // Only the first arg1 bytes of the buffer are valid, so the string is cut there. It is
            // decoded with the platform default charset.
            JSFunc("BTdata", new String((byte[]) msg.obj, 0, msg.arg1));
            return true;
        });

        webView = findViewById(R.id.WebView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new GeoWebChromeClient());
        // Registered before loadUrl so window.Android exists when the page's scripts run.
        webView.addJavascriptInterface(new JSBridge(this), "Android");

        jsonManager = new JsonFileManager(this);
        bleManager = new BLEManager(webView, this);
        nfcManager = new NFCManager(this);
        // The listener is set before processTagIntent at the end of onCreate, so a card that
        // launched the app still reaches onMacRead.
        nfcManager.setListener(this);
        myPlants = new MyPlants();
        // The catalogue is built and filled once here; setTemperature repeats the same
        // build-then-fill order.
        myPlants.addPlant();

        requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);

        webView.loadUrl("file:///android_asset/index.html");
        // Handles a card that launched the activity; cards seen later arrive through onNewIntent.
        processTagIntent(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if (adapter != null) {
            // SINGLE_TOP sends a card seen while resumed back to this instance through onNewIntent
            // instead of starting a new activity. FLAG_MUTABLE lets the system add the tag extras
            // to the intent.
            Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            adapter.enableForegroundDispatch(this,
                    PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE), null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        // Mirrors the enable in onResume, so dispatch is active only while the activity is in the
        // foreground.
        if (adapter != null) adapter.disableForegroundDispatch(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        processTagIntent(intent);
    }

    /** A card that the TECH_DISCOVERED filter or foreground dispatch brings. */
    private void processTagIntent(Intent intent) {
        // Null for any intent without a tag, such as an ordinary launch, which is then ignored.
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag != null) nfcManager.processTag(tag);
    }

    @Override
    protected void onDestroy() {
        bleManager.cleanup();
        nfcManager.closeConnection();
        super.onDestroy();
    }

    /** Runs function('data') in the page; the page gets data exactly as given. */
    public void JSFunc(String function, String data) {
        // The page receives data as one quoted string literal. For example, JSFunc("onData", json)
        // runs onData('…'), so the receiving function must parse the JSON itself.
        runJS(function + "(" + jsString(data) + ")");
    }

    /** Shows a notification on the page: its type (info, success, warning, error), title and text. */
    public void JSNotify(String type, String title, String text) {
        runJS("notify(" + jsString(type) + "," + jsString(title) + "," + jsString(text) + ")");
    }

    private void runJS(String script) {
        // loadUrl must run on the UI thread, but callers include the bridge thread and manager
        // threads, hence the post.
        runOnUiThread(() -> webView.loadUrl("javascript:" + script));
    }

    /**
     * A JavaScript string literal for s. '%' is escaped too, because a javascript: URL is
     * percent-decoded before it runs.
     */
    static String jsString(String s) {
        // A null string becomes the JavaScript null value, not quoted text.
        if (s == null) return "null";
        StringBuilder out = new StringBuilder("'");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '\\': out.append("\\\\"); break;
                case '\'': out.append("\\'"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                // Without this, a '%' followed by two hex digits would be decoded into another
                // character before the script runs. For example, '50%' is sent as '50\x25', which
                // the page reads back as 50%.
                case '%': out.append("\\x25"); break;
                // Escaped like \n because these two characters could otherwise break the literal
                // in older JavaScript engines.
                case '\u2028': out.append("\\u2028"); break;
                case '\u2029': out.append("\\u2029"); break;
                // Double quotes pass unchanged because the literal is single-quoted.
                default: out.append(c);
            }
        }
        return out.append('\'').toString();
    }

    /** Called by the page once it has loaded: NFC state, the hives, the plant lists and the saved choice. */
    void pageReady() {
        // Availability is checked first, so a device without NFC gets only the info notice and
        // never the warning.
        if (!nfcManager.isNFCAvailable()) JSNotify("info", "NFC", "NFC не поддерживается");
        else if (!nfcManager.isNFCEnabled()) JSNotify("warning", "NFC", "Включите NFC");
        listHives();
        // With nothing saved, the page gets '{}'.
        JSFunc("plantSettings", new Gson().toJson(myPlants.Settings));
        myPlants.currentFlower();
        myPlants.willFlower();
    }

    /** Plant copies recentTemps when built, so the catalogue is built again for a new temperature. */
    void setTemperature(String celsius) {
        // For example, " 35 " gives 35.0, and "" or null gives 0. Non-numeric text throws
        // NumberFormatException on the bridge thread before the catalogue is rebuilt.
        recentTemps = celsius == null || celsius.trim().isEmpty() ? 0 : Double.parseDouble(celsius.trim());
        myPlants = new MyPlants();
        myPlants.addPlant();
        myPlants.currentFlower();
        myPlants.willFlower();
    }

    void listHives() {
        // The "list" and "open" arguments become the JSON's command field, which lets one onData
        // handler on the page tell the two answers apart.
        JSFunc("onData", jsonManager.getDataSetSummaries("list"));
    }

    void openHive(String id) {
        JSFunc("onData", jsonManager.getLastMessagesForSet(id, "open"));
    }

    @Override
    public void onMacRead(String mac) {
        macAddress = mac;
        // A real device address starts a Bluetooth connection; an address fakeMacAddress accepts
        // does not.
        if (!NFCManager.fakeMacAddress(mac)) bleManager.BTitem(mac);
        String id = jsonManager.findDataSetIdByMac(mac);
        // A known card opens its hive whether or not a connection was started.
        if (id != null) openHive(id);
        else JSNotify("info", "Карта " + mac, "Улей для этой карты ещё не создан");
    }

    @Override
    public void onMacWriteSuccess(String mac) {
        // Clearing the flag spends the write request once a card has been written.
        NfcWrite = false;
        macAddress = mac;
        JSNotify("success", "Карта записана", mac);
    }

    @Override
    public void onError(String errorMessage) {
        JSNotify("error", "NFC", errorMessage);
    }
}
