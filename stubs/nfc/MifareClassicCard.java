/*
 * Stand-in for a device: a MIFARE Classic 1K card, 64 blocks of 16 bytes, every sector behind one
 * key. tag() gives the Tag that NfcAdapter would put in EXTRA_TAG; it answers the framework's hidden
 * tag service (android.nfc.INfcTag), so that android.nfc.tech.MifareClassic authenticates, reads
 * and writes this memory as a phone does a real card's. Sector trailers are plain memory here.
 */
package nfc;

import android.nfc.INfcTag;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.os.Bundle;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

public class MifareClassicCard {
    private static final int NFC_A = 1;
    private static final int MIFARE_CLASSIC = 8;

    private final byte[][] blocks = new byte[64][16];
    private final byte[] key;
    private int authenticatedSector = -1;

    public MifareClassicCard(byte[] key) {
        this.key = key.clone();
    }

    public byte[] block(int index) {
        return blocks[index].clone();
    }

    public Tag tag() {
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) 0x08);
        nfcA.putByteArray("atqa", new byte[]{4, 0});
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(),
                new Class<?>[]{INfcTag.class}, (proxy, method, args) -> answer(method, args));
        Tag tag = new Tag(new byte[]{0x12, 0x34, 0x56, 0x78}, new int[]{NFC_A, MIFARE_CLASSIC},
                new Bundle[]{nfcA, new Bundle()}, 1, 1, service);
        // A phone's connect() marks the technology; Robolectric's tag shadow does not.
        tag.setConnectedTechnology(MIFARE_CLASSIC);
        return tag;
    }

    private Object answer(Method method, Object[] args) {
        String name = method.getName();
        if (name.equals("transceive")) return transceive((byte[]) args[1]);
        Class<?> type = method.getReturnType();
        // Every call reports the card as present and up to date, so unlike a real card this one
        // never leaves the field.
        if (type == boolean.class) return name.equals("isTagUpToDate") || name.equals("isPresent");
        return type == int.class ? 0 : null;
    }

    /** 0x60/0x61 block key: authenticate; 0x30 block: read; 0xA0 block data: write. */
    private TransceiveResult transceive(byte[] command) {
        int block = command[1] & 0xFF;
        int sector = block / 4;
        switch (command[0] & 0xFF) {
            case 0x60:
            case 0x61:
                // Key A (0x60) and key B (0x61) are both checked against the one card key, whereas
                // a real card keeps two keys and access bits in each sector trailer.
                authenticatedSector = Arrays.equals(Arrays.copyOfRange(command, 6, 12), key) ? sector : -1;
                return result(authenticatedSector == sector, new byte[0]);
            case 0x30:
                return result(sector == authenticatedSector, blocks[block].clone());
            case 0xA0:
                if (sector != authenticatedSector) return result(false, null);
                blocks[block] = Arrays.copyOfRange(command, 2, 18);
                return result(true, new byte[0]);
            default:
                return result(false, null);
        }
    }

    private static TransceiveResult result(boolean success, byte[] data) {
        return success ? new TransceiveResult(TransceiveResult.RESULT_SUCCESS, data)
                : new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
    }
}
