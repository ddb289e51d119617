/*
 * Drives the Bluetooth path through the page bridge under Robolectric. It covers scanning with
 * duplicate results, connecting, writing a framed command, and receiving readings through the
 * main-thread handler. It also covers sending a journal entry to the device, reconnecting and
 * disconnecting, and then mistakes that must reach the page as notices. Assertions read what the
 * page would have received through Page, and answers from manager threads are waited for with
 * Page.await.
 */
package com.example.testjs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class BluetoothTest {
    private static final String SCALES = "AA:BB:CC:DD:EE:01";
    private static final String OTHER = "AA:BB:CC:DD:EE:02";
    private BluetoothAdapter adapter;

    @Before
    public void enableBluetooth() {
        // Scan and connect start every test with permissions granted and Bluetooth on, unless a
        // test turns the adapter off.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    private static String read(InputStream device) throws Exception {
        // Takes only the bytes already buffered, so it must run after the write has reached the
        // sink.
        byte[] bytes = new byte[device.available()];
        int n = device.read(bytes);
        return new String(bytes, 0, n, StandardCharsets.UTF_8);
    }

    /** The device's reading threads that are alive. */
    private static Set<Thread> readers() {
        Set<Thread> out = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Matched by class name, which needs no reference to the nested class itself.
            if (thread.getClass().getName().endsWith("BLEManager$ConnectedThread")) out.add(thread);
        }
        return out;
    }

    @Test
    public void scanConnectSendReceiveDisconnect() throws Exception {
        // Readers alive before this test are recorded, so the later count covers only threads this
        // test started.
        Set<Thread> earlier = readers();
        MainActivity activity = Page.start().get();
        JSBridge page = Page.bridge(activity);

        page.scan();
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            for (String mac : new String[]{SCALES, OTHER, SCALES}) {
                // SCALES is reported twice but appears once in BTitem, so the scan drops repeats
                // by address.
                callback.onScanResult(1, new ScanResult(adapter.getRemoteDevice(mac), null, -50, 0));
            }
        }
        assertEquals(Arrays.asList(SCALES, OTHER), Page.args("BTitem"));
        // Advancing the main looper three seconds lets the scan's delayed progress('0') call run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Arrays.asList("0"), Page.args("progress"));

        page.connect(SCALES);
        Page.await(() -> SCALES.equals(Page.last("BLEConnect")));
        // Connecting stores the device's address in the shared static macAddress.
        assertEquals(SCALES, MainActivity.macAddress);

        InputStream device = shadowOf(activity.bleManager.clientSocket).getOutputStreamSink();
        page.send("tare", "1");
        // The frame is the command, U+001F, the data, then U+001E.
        assertEquals("tare\u001F1\u001E", read(device));

        // Two readings in quick succession, both read before the page is served.
        OutputStream feeder = shadowOf(activity.bleManager.clientSocket).getInputStreamFeeder();
        InputStream link = activity.bleManager.clientSocket.getInputStream();
        for (String reading : new String[]{"12.5", "13.0"}) {
            feeder.write(reading.getBytes(StandardCharsets.UTF_8));
            while (link.available() > 0) Thread.sleep(10);
        }
        Page.await(() -> Page.args("BTdata").size() == 2);
        assertEquals(Arrays.asList("12.5", "13.0"), Page.args("BTdata"));

        // An entry added while connected is also sent as a saveLog frame. Its data is the
        // Message.getLog line, which ends with the hive name and text.
        page.addEntry(page.createHive("Улей 1"), "Осмотр");
        String frame = read(device);
        assertTrue(frame, frame.startsWith("saveLog\u001F") && frame.endsWith(" Улей 1: Осмотр\u001E"));

        // Connecting anew stops the first link's reader.
        page.connect(OTHER);
        Page.await(() -> OTHER.equals(Page.last("BLEConnect")));
        Page.await(() -> {
            Set<Thread> running = readers();
            running.removeAll(earlier);
            // Exactly one new reader left means the first link's thread stopped when OTHER
            // connected.
            return running.size() == 1;
        });

        page.disconnect();
        Page.await(() -> Page.notes().contains("warning|Соединение прервано|Отключено от Bluetooth-устройства"));
        // Disconnecting resets the shared address to empty.
        assertEquals("", MainActivity.macAddress);
    }

    @Test
    public void checkedMistakesReachThePage() {
        JSBridge page = Page.bridge(Page.start().get());

        page.send("tare", "1");
        assertTrue(Page.notes().contains("warning|Требуется подключение|Подключите устройство"));

        // A malformed address gives an info notice, not an exception.
        page.connect("12:34");
        Page.await(() -> Page.notes().contains("info|Ошибка подключения|MAC адрес неверный"));

        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        page.connect(SCALES);
        Page.await(() -> Page.notes().contains("info|Ошибка подключения|Включите Bluetooth"));
        page.scan();
        // A count of two means connect and scan each produced the same notice once the adapter was
        // off.
        assertEquals(2, Collections.frequency(Page.notes(), "info|Ошибка подключения|Включите Bluetooth"));
        // None of the failed attempts reached the page as a connection.
        assertEquals(0, Page.args("BLEConnect").size());
    }
}
