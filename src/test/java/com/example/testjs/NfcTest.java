/*
 * Simulates MIFARE Classic cards through the intents the activity receives. It covers writing a
 * card and reading it back, connecting when the card names a real device, foreground dispatch with
 * NFC off, and refused cards. Each card is a MifareClassicCard whose blocks can be inspected.
 * present delivers its tag through newIntent, the way a card arrives while the activity is
 * resumed.
 */
package com.example.testjs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.tech.MifareClassic;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.Arrays;

import nfc.MifareClassicCard;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class NfcTest {
    private static final String DEVICE = "AA:BB:CC:DD:EE:01";

    private static void present(ActivityController<MainActivity> app, MifareClassicCard card) {
        // newIntent reaches onNewIntent, which passes the tag to NFCManager.processTag.
        app.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, card.tag()));
    }

    @Test
    public void blankCardGetsAFakeMacThatOpensItsHiveWithoutBluetooth() {
        ActivityController<MainActivity> app = Page.start();
        JSBridge page = Page.bridge(app.get());
        // The card opens with MifareClassic.KEY_DEFAULT.
        MifareClassicCard card = new MifareClassicCard(MifareClassic.KEY_DEFAULT);

        page.writeCard();
        assertTrue(MainActivity.NfcWrite);
        present(app, card);

        // With macAddress empty, writing produces an address starting 00:00: that fakeMacAddress
        // accepts.
        String mac = MainActivity.macAddress;
        assertTrue(mac, mac.startsWith("00:00:") && NFCManager.fakeMacAddress(mac));
        assertFalse(MainActivity.NfcWrite);
        byte[] expected = new byte[16];
        // Block 4 must hold the six address bytes in order, followed by ten zero bytes.
        for (int i = 0; i < 6; i++) expected[i] = (byte) Integer.parseInt(mac.split(":")[i], 16);
        assertArrayEquals(expected, card.block(4));
        assertTrue(Page.notes().contains("success|Карта записана|" + mac));

        String id = page.createHive("Улей 1");
        // Cleared so the read below shows the card restores it.
        MainActivity.macAddress = "";
        present(app, card);
        assertEquals(id, JsonParser.parseString(Page.last("onData")).getAsJsonObject().get("id").getAsString());
        assertEquals(mac, MainActivity.macAddress);
        // An address fakeMacAddress accepts opens the hive but starts no Bluetooth connection.
        assertEquals(0, Page.args("BLEConnect").size());

        page.writeCard();
        present(app, new MifareClassicCard(MifareClassic.KEY_DEFAULT));
        // macAddress still holds the first card's address, which "Улей 1" now uses. Writing it to
        // another card is refused, and the write request is still spent.
        assertTrue(Page.notes().contains("error|NFC|MAC адрес используется"));
        assertFalse(MainActivity.NfcWrite);
    }

    @Test
    public void cardWithADevicesMacConnectsToIt() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ActivityController<MainActivity> app = Page.start();
        MifareClassicCard card = new MifareClassicCard(MifareClassic.KEY_DEFAULT);
        // Writing with a device's address puts that address on the card.
        MainActivity.macAddress = DEVICE;
        Page.bridge(app.get()).writeCard();
        present(app, card);
        MainActivity.macAddress = "";

        present(app, card);
        // Reading the card connects to DEVICE. Since no hive uses that address, the page is told
        // none exists yet.
        Page.await(() -> DEVICE.equals(Page.last("BLEConnect")));
        assertTrue(Page.notes().contains("info|Карта " + DEVICE + "|Улей для этой карты ещё не создан"));
    }

    @Test
    public void resumedActivityTakesCardsAndPageHearsNfcIsOff() {
        // Both the hardware flag and the system feature are set, so getDefaultAdapter returns an
        // adapter.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ActivityController<MainActivity> app = Page.start();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app.get());
        shadowOf(adapter).setEnabled(false);

        // onResume enabled foreground dispatch for this activity.
        assertEquals(app.get(), shadowOf(adapter).getEnabledActivity());
        Page.bridge(app.get()).ready();
        assertTrue(Page.notes().contains("warning|NFC|Включите NFC"));
    }

    @Test
    public void cardWithAnotherKeyOrNoMacIsRefused() {
        ActivityController<MainActivity> app = Page.start();
        present(app, new MifareClassicCard(new byte[]{1, 2, 3, 4, 5, 6}));
        present(app, new MifareClassicCard(MifareClassic.KEY_DEFAULT));
        // Exactly these two notices in this order: one for the card with another key, then one for
        // the blank default-key card. Neither card sets macAddress.
        assertEquals(Arrays.asList("error|NFC|Слишком быстро", "error|NFC|Карта пуста"), Page.notes());
        assertEquals("", MainActivity.macAddress);
    }
}
