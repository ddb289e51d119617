/*
 * Reads or writes a six-byte hardware address in block 4 of a MIFARE Classic card and reports the
 * outcome through an NFCListener. writeMac only prompts the user and sets MainActivity.NfcWrite,
 * so the next tag handed to processTag takes the write path instead of the read path. processTag
 * stores its connection in the shared mifare field and authenticates sector 1 with the default key
 * A. It then either reads block 4 or calls writeMacToCard, which reuses that open connection. Both
 * methods close the connection in their finally blocks.
 */
package com.example.testjs;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.util.Log;

import java.io.IOException;
import java.util.Objects;
import java.util.Random;

/**
 * Класс для чтения и записи MAC-адреса на NFC-карты.
 */
public class NFCManager {

    public NFCManager(Context context) {
        this.context = context;
        this.nfcAdapter = NfcAdapter.getDefaultAdapter(context);
    }

    public void setListener(NFCListener listener) {
        this.listener = listener;
    }

    /**
     * Errors from close are ignored. Setting the field to null makes the next writeMacToCard call
     * obtain and connect a fresh MifareClassic.
     */
    public void closeConnection() {
        if (mifare != null) {
            try {
                mifare.close();
            } catch (IOException ignored) {
            }
            mifare = null;
        }
    }

    public boolean isNFCAvailable() {
        return nfcAdapter != null;
    }

    public boolean isNFCEnabled() {
        return nfcAdapter != null && nfcAdapter.isEnabled();
    }

    /**
     * Returns true when the first two octets are "00", as in every generateRandomMacAddress
     * result; for example, "00:00:3F:A1:07:C2" gives true. The input needs at least two
     * colon-separated parts, or the index throws ArrayIndexOutOfBoundsException.
     */
    public static boolean fakeMacAddress(String macAddress) {
        String[] m = macAddress.split(":");
        return ("00".equals(m[0]) && "00".equals(m[1]));
    }

    /**
     * Accepts six hex pairs in either case, each separated by a colon or a hyphen, for example
     * "AA-bb:01:02:03:04".
     */
    private boolean isValidMacAddress(String mac) {
        return mac != null && mac.matches("^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$");
    }

    /**
     * Does not touch the card. It only arms the write flag, so the card presented next is written
     * by processTag.
     */
    public void writeMac() {
        MainActivity.getInstance().JSNotify("info", "Ожидание карты", "Поднесите телефон к карте");
        MainActivity.NfcWrite = true;
    }

    /**
     * The first two octets are fixed at "00" and the other four are random pairs from HEX. The
     * result is always uppercase and colon-separated, so fakeMacAddress is true for it.
     */
    public static String generateRandomMacAddress() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            if (i > 0) sb.append(":");
            if (i == 0 || i == 1) sb.append("00");
            else {
                char c1 = HEX.charAt(random.nextInt(16));
                char c2 = HEX.charAt(random.nextInt(16));
                sb.append(c1).append(c2);
            }
        }
        return sb.toString();
    }

    /**
     * Only the first six bytes are used. %02X prints a negative byte as unsigned, so (byte) -1
     * becomes "FF". Fewer than six bytes gives null.
     */
    private static String extractMacFromBytes(byte[] data) {
        if (data == null || data.length < 6) return null;
        StringBuilder macStr = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            macStr.append(String.format("%02X", data[i]));
            if (i < 5) macStr.append(":");
        }
        return macStr.toString();
    }

    /**
     * Separators are stripped and the string is right-padded with '0' to 12 digits. For example,
     * "AB:CD" becomes "ABCD00000000", which gives bytes AB CD 00 00 00 00, followed by ten more
     * zeros to fill the 16-byte MIFARE Classic block.
     */
    private static byte[] formatMacForMifare(String macAddress) {
        String mac = macAddress.replaceAll("[:-]", "").toUpperCase();
        while (mac.length() < 12) mac += "0";
        byte[] blockData = new byte[16];
        for (int i = 0; i < 6; i++) {
            int index = i * 2;
            int val = Integer.parseInt(mac.substring(index, index + 2), 16);
            blockData[i] = (byte) val;
        }
        for (int i = 6; i < 16; i++) blockData[i] = 0x00;
        return blockData;
    }

    /**
     * Основная логика чтения/записи MAC из тега.
     */
    public void processTag(Tag tag) {
        try {
            // MifareClassic.get returns null when the tag does not support MIFARE Classic.
            mifare = MifareClassic.get(tag);
            if (mifare == null) {
                notifyError("Карта не опознана");
                return;
            }
            mifare.connect();
            // Sector 1 contains block 4, which both paths use. A failed authentication is reported
            // to the user as having moved the phone too quickly.
            boolean authSuccess = mifare.authenticateSectorWithKeyA(1, MifareClassic.KEY_DEFAULT);
            if (!authSuccess) {
                notifyError("Слишком быстро");
                return;
            }
            if (MainActivity.NfcWrite) {
                String macAddress;
                // An empty stored address means a random one is generated and the BLE link is
                // dropped. A non-empty address is refused, and the write flag cleared, when
                // jsonManager already maps it to a data set.
                if (Objects.equals(MainActivity.macAddress, "")) {
                    macAddress = generateRandomMacAddress();
                    MainActivity.getInstance().bleManager.disconnect();
                } else {
                    if(MainActivity.getInstance().jsonManager.findDataSetIdByMac(MainActivity.macAddress) != null) {
                        notifyError("MAC адрес используется");
                        MainActivity.NfcWrite = false;
                        return;
                    }
                    macAddress = MainActivity.macAddress;
                }
                // The connection is still open, so writeMacToCard skips connect and authenticates
                // sector 1 again itself.
                writeMacToCard(tag, macAddress, 1, 4);
            } else {
                byte[] blockData = mifare.readBlock(4);
                String extractedMac = extractMacFromBytes(blockData);
                // A block of all zeros is treated as a blank card rather than as an address.
                if (!extractedMac.equals("00:00:00:00:00:00")) {
                    if (isValidMacAddress(extractedMac)) notifyMacRead(extractedMac);
                    else notifyError("Неверный MAC\u2011адрес.");
                } else notifyError("Карта пуста");
            }
        } catch (IOException e) {
            notifyError("Ошибка чтения карты");
            Log.e("NFCManager", "processTag: " + e.getMessage());
        } finally {
            // Runs after the early returns too, so every path that obtained a MifareClassic closes
            // it.
            if (mifare != null) {
                try {
                    mifare.close();
                } catch (IOException closeEx) {
                    Log.w("NFCManager", "Read mifare.close: " + closeEx.getMessage());
                }
            }
        }
    }

    /**
     * Публичный метод записи MAC-адреса в блок 4.
     */
    public void writeMacToCard(Tag tag, String macAddress, int sectorIndex, int blockIndex) {
        try {
            // Connects only when no connection is held. When processTag is the caller, its open
            // connection is used as is.
            if (mifare == null) {
                mifare = MifareClassic.get(tag);
                if (mifare == null) {
                    notifyError("Карта не опознана");
                    return;
                }
                mifare.connect();
            }
            boolean authSuccess = mifare.authenticateSectorWithKeyA(sectorIndex, MifareClassic.KEY_DEFAULT);
            if (!authSuccess) {
                notifyError("Слишком быстро");
                return;
            }
            byte[] blockData = formatMacForMifare(macAddress);
            // The formatted block always goes to block 4.
            mifare.writeBlock(4, blockData);
            // Success is reported only after writeBlock returns without an IOException.
            notifyMacWriteSuccess(macAddress);
        } catch (IOException e) {
            Log.e("NFCManager", "writeMacToCard: " + e.getMessage());
            notifyError("Ошибка записи карты");
        } finally {
            if (mifare != null) {
                try {
                    mifare.close();
                } catch (IOException closeEx) {
                    Log.w("NFCManager", "Write mifare.close: " + closeEx.getMessage());
                }
            }
        }
    }

    /** Коллбэки */
    private void notifyMacRead(String mac) {
        // Each notify method silently drops the event when no listener has been set.
        if (listener != null) listener.onMacRead(mac);
    }

    private void notifyMacWriteSuccess(String mac) {
        if (listener != null) listener.onMacWriteSuccess(mac);
    }

    private void notifyError(String msg) {
        if (listener != null) listener.onError(msg);
    }

    /**
     * Интерфейс для получения событий из NFCManager.
     */
    public interface NFCListener {
        /**
         * Callbacks run synchronously on the thread that called processTag or writeMacToCard.
         */
        void onMacRead(String macAddress);
        void onMacWriteSuccess(String macAddress);
        void onError(String errorMessage);
    }

    // ========== Переменные класса ==========
    private Context context;
    private NfcAdapter nfcAdapter;
    private NFCListener listener;
    /**
     * Connection shared by processTag and writeMacToCard; only closeConnection resets it to null.
     */
    private MifareClassic mifare;

    /**
     * Shared by all instances through generateRandomMacAddress; HEX supplies the uppercase digits.
     */
    private static final Random random = new Random();
    private static final String HEX = "0123456789ABCDEF";

}
