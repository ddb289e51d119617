/*
 * Bridges a WebView page to a classic Bluetooth RFCOMM link and to a short BLE scan. BTitem,
 * disconnect and the delayed reconnect all run on one single-thread executor, so connect and
 * teardown never overlap and run in the order they were called. Once connected, a ConnectedThread
 * polls the socket and hands received bytes to MainActivity.handler, while writeBT and writeLog
 * send strings out through it. startScan reports each newly seen device address to the page and
 * stops itself after three seconds. MainActivity.macAddress is the shared flag: it is set on a
 * successful connect, cleared on disconnect, and read to decide whether a dropped link is retried.
 */
package com.example.testjs;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BLEManager {
    public BluetoothSocket clientSocket;

    /**
     * One worker thread runs tasks strictly one after another, so a blocking connect delays any
     * later disconnect or reconnect until it returns or fails.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Context context;
    public BluetoothAdapter bluetooth;
    private ConnectedThread mConnectedThread;
    private final WebView webView;
    private BluetoothLeScanner bluetoothLeScanner;
    /**
     * Addresses already reported in the current scan; startScan creates a fresh list and cleanup
     * drops it.
     */
    private List<String> deviceList;


    public BLEManager(WebView webView, Context context) {
        this.webView = webView;
        this.context = context;

        bluetooth = BluetoothAdapter.getDefaultAdapter();

        // With no adapter the page is told at once and bluetooth stays null; BTitem checks for
        // null again before every connect.
        if (bluetooth == null) {
            MainActivity.getInstance().JSNotify("info", "Ошибка подключения", "Bluetooth не поддерживается");
            return;
        }
    }

    /**
     * stopScan runs on the calling thread, but disconnect only queues its work. shutdown still
     * lets that queued task run while refusing new ones, so no BTitem or reconnect can be
     * scheduled afterwards. The socket is then also closed here directly, without waiting for the
     * queued task.
     */
    public void cleanup() {
        stopScan();
        disconnect();

        executor.shutdown();

        if (clientSocket != null) {
            try {
                clientSocket.close();
            } catch (IOException e) {
                Log.e("BLEManager", "cleanup: " + e.getMessage());
            }
            clientSocket = null;
        }

        mConnectedThread = null;
        bluetoothLeScanner = null;
        deviceList = null;
    }

    public void disconnect() {
        // Cleared at once, so a MAC set just after this call (a card written) is not lost.
        MainActivity.macAddress = "";
        // Teardown is queued behind any connect already in progress, so it closes the socket that
        // connect produced rather than running alongside it.
        executor.execute(() -> {
            if (mConnectedThread != null) {
                // cancel clears the thread's running flag before closing, so the read loop's
                // resulting exception raises no error and starts no reconnect.
                mConnectedThread.cancel();
                mConnectedThread = null;
            }
            if (clientSocket != null && clientSocket.isConnected()) {
                try {
                    clientSocket.close();
                } catch (IOException e) {
                    Log.e("BLEManager", "disconect: " + e.getMessage());
                }
                clientSocket = null;
            }

            MainActivity.getInstance().JSNotify("warning", "Соединение прервано", "Отключено от Bluetooth-устройства");
        });
    }

    /**
     * Wraps msg as a saveLog frame; when nothing is connected the log is dropped silently, unlike
     * writeBT, which tells the page.
     */
    public void writeLog(String msg){
        if (mConnectedThread != null)
        {
            String command = requestBuilder("saveLog", msg);
            mConnectedThread.write(command);
        }
    }

    public void writeBT(String msg){
        if (mConnectedThread != null)
        {
            mConnectedThread.write(msg);
        }
        else
        {
            MainActivity.getInstance().JSNotify("warning", "Требуется подключение", "Подключите устройство");
        }
    }

    private boolean isValidMacAddress(String mac) {
        // Accepts six hex pairs in either case, joined by ':' or '-', e.g. "aa-BB-cc-DD-ee-FF";
        // each separator is checked on its own, so mixed separators also pass.
        return mac != null && mac.matches("^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$");
    }

    public String requestBuilder(String command, String data) {
        return command + "\u001F" + data + "\u001E";
    }

    /**
     * Connects to mac off the UI thread and replaces any existing link; every failed check or
     * exception ends in a page notification instead of a thrown error.
     */
    @SuppressLint({"MissingPermission"})
    public  void BTitem(String mac){
        executor.execute(() -> {
            if (bluetooth == null) {
                MainActivity.getInstance().JSNotify("info", "Ошибка подключения", "Bluetooth не поддерживается");
                return;
            }
            if (!bluetooth.isEnabled()) {
                MainActivity.getInstance().JSNotify("info", "Ошибка подключения", "Включите Bluetooth");
                return;
            }
            if (!isValidMacAddress(mac))
            {
                MainActivity.getInstance().JSNotify("info", "Ошибка подключения", "MAC адрес неверный");
                return;
            }

            try {
                BluetoothDevice device = bluetooth.getRemoteDevice(mac);

                // The old reader is stopped and the old socket closed first, so only one
                // ConnectedThread ever reads from clientSocket.
                if (mConnectedThread != null) {
                    mConnectedThread.cancel();
                    mConnectedThread = null;
                }
                if (clientSocket != null && clientSocket.isConnected()) {
                    try {
                        clientSocket.close();
                    } catch (IOException e) {
                        Log.w("BLEManager", "BTitem: " + e.getMessage());
                    }
                }

                clientSocket = device.createInsecureRfcommSocketToServiceRecord(
                        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                // Discovery is cancelled before connect; connect then blocks this executor thread
                // until the link is up or throws.
                bluetooth.cancelDiscovery();
                clientSocket.connect();

                mConnectedThread = new ConnectedThread(clientSocket);
                mConnectedThread.start();

                // The MAC is recorded only after a successful connect, and that is what arms
                // autoReconnectIfNeeded for this device.
                MainActivity.macAddress = mac;

                MainActivity.getInstance().JSFunc("BLEConnect", mac);
                Log.d("BLEManager", "BTitem: " + mac);
            } catch (IOException e) {
                Log.e("BLEManager", "BTitem: " + e.getMessage());
                // Closes the half-opened socket so it does not stay open for the next attempt.
                try {
                    if (clientSocket != null) clientSocket.close();
                } catch (IOException closeEx) {
                    Log.w("BLEManager", "BTitem: " + closeEx.getMessage());
                }
                MainActivity.getInstance().JSNotify("error", "Ошибка подключения", "Устройство не найдено");

            } catch (SecurityException e){
                Log.e("BLEManager", "BTitem: " + e.getMessage());
                MainActivity.getInstance().JSNotify("error", "Ошибка подключения", "Устройство не найдено");
            } catch (Exception e) {
                Log.e("BLEManager", "BTitem: " + e.getMessage());
                MainActivity.getInstance().JSNotify("error", "Ошибка подключения", "Устройство не найдено");
            }
        });
    }

    /**
     * Runs action on the activity's UI thread; when context is not a MainActivity the action is
     * dropped, along with any reconnect it carries.
     */
    private void runOnUiThread(Runnable action) {
        if (context instanceof MainActivity) {
            ((MainActivity) context).runOnUiThread(action);
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            String deviceAddress = result.getDevice().getAddress();

            // One device is reported by many callbacks during a scan; the list lets each address
            // reach the page only once.
            if (!deviceList.contains(deviceAddress)) {
                deviceList.add(deviceAddress);

                webView.loadUrl("javascript:BTitem('" + deviceAddress + "')");
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e("BLEManager", "onScanFailed: " + errorCode);
        }
    };

    public void startScan() {
        bluetoothLeScanner = bluetooth.getBluetoothLeScanner();
        deviceList = new ArrayList<>();
        deviceList.clear();

        // A missing BLUETOOTH_SCAN permission returns silently. A null scanner, which the adapter
        // gives while Bluetooth is off, makes the page ask the user to turn it on.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (bluetoothLeScanner == null) {
            MainActivity.getInstance().JSNotify("info", "Ошибка подключения", "Включите Bluetooth");
            return;
        }

        bluetoothLeScanner.startScan(scanCallback);

        // The scan ends itself after 3000 ms through the main handler; stopScan then sends
        // progress(0) to the page.
        MainActivity.handler.postDelayed(this::stopScan, 3000);
    }

    @SuppressLint("MissingPermission")
    private void stopScan() {
        if (bluetoothLeScanner != null) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                bluetoothLeScanner.stopScan(scanCallback);
                webView.loadUrl("javascript:progress(0)");
            }
        }
    }

    /**
     * Owns one connected socket: it reads in the background, writes on the caller's thread, and
     * starts the reconnect path when a read fails.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;
        private volatile boolean isRunning = true;

        /**
         * If the streams cannot be obtained, the error is reported and both stream fields stay
         * null.
         */
        public ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Log.e("BLEManager", "ConnectedThread: " + e.getMessage());
                notifyConnectionError("Ошибка получения потоков");
            }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        @Override
        public void run() {
            byte[] buffer = new byte[1024];
            int bytes;

            // Polls available() every 50 ms instead of blocking in read, so clearing isRunning
            // ends the loop within one sleep even while the peer is silent. Each chunk of up to
            // 1024 bytes is copied to its exact length before posting, e.g. 7 bytes become a
            // 7-byte array sent as message 1 with arg1 = 7, so later reads into the reused buffer
            // don't alter it.
            while (isRunning) {
                try {
                    if (mmInStream.available() > 0) {
                        bytes = mmInStream.read(buffer);
                        if (bytes > 0) {
                            MainActivity.handler.obtainMessage(1, bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();
                        }
                    }
                    Thread.sleep(50);
                } catch (IOException | InterruptedException e) {
                    // When cancel caused the failure, isRunning is already false, and the loop
                    // exits without notifying.
                    if (isRunning) {
                        Log.e("BLEManager", "run: " + e.getMessage());
                        notifyConnectionError("Потеря соединения");
                    }
                    break;
                }
            }
        }

        public void write(String data) {
            // getBytes uses the platform default charset; the write runs on whichever thread
            // called writeBT or writeLog.
            byte[] bytes = data.getBytes();
            try {
                mmOutStream.write(bytes);
                Log.d("BLEManager", "write: " + data);
            } catch (IOException e) {
                Log.e("BLEManager", "write: " + e.getMessage());
                MainActivity.getInstance().JSNotify("error", "Ошибка отправки", "Данные не отправлены на устройство");
            }
        }

        /**
         * Moves to the UI thread to notify the page, then schedules a reconnect from there.
         */
        private void notifyConnectionError(String error) {
            runOnUiThread(() -> {
                MainActivity.getInstance().JSNotify("warning", error, "Переподключаюсь...");
                autoReconnectIfNeeded();
            });
        }

        private void autoReconnectIfNeeded() {
            // Retries only while a MAC is recorded. disconnect empties it, so a disconnect the
            // user asked for is never retried. The 2000 ms pause runs on the executor, and BTitem
            // then queues the actual connect behind it.
            if (MainActivity.macAddress != null && !MainActivity.macAddress.isEmpty()) {
                executor.execute(() -> {
                    try {
                        Thread.sleep(2000);
                        BTitem(MainActivity.macAddress);
                    } catch (InterruptedException e) {
                        Log.e("BLEManager", "autoReconnectIfNeeded: " + e.getMessage());
                    }
                });
            }
        }

        /**
         * isRunning is cleared before closing, so run treats the resulting exception as a
         * requested stop.
         */
        public void cancel() {
            isRunning = false;
            try {
                mmSocket.close();
            } catch (IOException e) {
                Log.e("BLEManager", "cancel: " + e.getMessage());
            }
        }
    }
}
