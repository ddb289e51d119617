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
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class BluetoothTest {
    private static final String SCALES = "AA:BB:CC:DD:EE:01";
    private static final String OTHER = "AA:BB:CC:DD:EE:02";
    private BluetoothAdapter adapter;

    @Before
    public void enableBluetooth() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    private static String read(InputStream device) throws Exception {
        byte[] bytes = new byte[device.available()];
        int n = device.read(bytes);
        return new String(bytes, 0, n, StandardCharsets.UTF_8);
    }

    @Test
    public void scanConnectSendReceiveDisconnect() throws Exception {
        MainActivity activity = Page.start().get();
        JSBridge page = Page.bridge(activity);

        page.scan();
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            for (String mac : new String[]{SCALES, OTHER, SCALES}) {
                callback.onScanResult(1, new ScanResult(adapter.getRemoteDevice(mac), null, -50, 0));
            }
        }
        assertEquals(Arrays.asList(SCALES, OTHER), Page.args("BTitem"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Arrays.asList("0"), Page.args("progress"));

        page.connect(SCALES);
        Page.await(() -> SCALES.equals(Page.last("BLEConnect")));
        assertEquals(SCALES, MainActivity.macAddress);

        InputStream device = shadowOf(activity.bleManager.clientSocket).getOutputStreamSink();
        page.send("tare", "1");
        assertEquals("tare\u001F1\u001E", read(device));

        shadowOf(activity.bleManager.clientSocket).getInputStreamFeeder().write("12.5".getBytes(StandardCharsets.UTF_8));
        Page.await(() -> "12.5".equals(Page.last("BTdata")));

        page.addEntry(page.createHive("Улей 1"), "Осмотр");
        String frame = read(device);
        assertTrue(frame, frame.startsWith("saveLog\u001F") && frame.endsWith(" Улей 1: Осмотр\u001E"));

        page.disconnect();
        Page.await(() -> Page.notes().contains("warning|Соединение прервано|Отключено от Bluetooth-устройства"));
        assertEquals("", MainActivity.macAddress);
    }

    @Test
    public void checkedMistakesReachThePage() {
        JSBridge page = Page.bridge(Page.start().get());

        page.send("tare", "1");
        assertTrue(Page.notes().contains("warning|Требуется подключение|Подключите устройство"));

        page.connect("12:34");
        Page.await(() -> Page.notes().contains("info|Ошибка подключения|MAC адрес неверный"));

        shadowOf(adapter).setEnabled(false);
        page.connect(SCALES);
        Page.await(() -> Page.notes().contains("info|Ошибка подключения|Включите Bluetooth"));
        assertEquals(0, Page.args("BLEConnect").size());
    }
}
