package unnamed;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Two responsibilities:
 *
 * <ol>
 *   <li>Thin wrapper around {@link RecordStore} that holds the opened store handle
 *       and delegates every method to it.</li>
 *   <li>XOR-cipher layer applied on write and stripped on read.  The key is derived
 *       from several device system properties (the platform name and the IMEI
 *       property names known on different handset families); every byte of their
 *       concatenated values is XOR'd into a 6-byte seed to produce the final
 *       symmetric key.  Each stored record also carries a 5-byte checksum.</li>
 * </ol>
 */
public final class EncryptedRecordStore {

    /**
     * Backing handle. Every delegate goes straight to it with no extra checks.
     */
    private RecordStore store;
    private static byte[] cachedKey = null;

    private EncryptedRecordStore(RecordStore rs) { this.store = rs; }

    // ── Factory methods and store-level delegates ─────────────────────────────
    public static EncryptedRecordStore openStore(String name, boolean create) throws RecordStoreException {
        return new EncryptedRecordStore(RecordStore.openRecordStore(name, create));
    }
    private static EncryptedRecordStore openStoreWithMode(String name, boolean create, int authMode, boolean writable) throws RecordStoreException {
        return new EncryptedRecordStore(RecordStore.openRecordStore(name, create, authMode, writable));
    }
    private static EncryptedRecordStore openStoreInSuite(String name, String vendorName, String suiteName) throws RecordStoreException {
        return new EncryptedRecordStore(RecordStore.openRecordStore(name, vendorName, suiteName));
    }
    public final void close() throws RecordStoreException { store.closeRecordStore(); }
    public static  void deleteStore(String name) throws RecordStoreException { RecordStore.deleteRecordStore(name); }
    private void setMode(int authMode, boolean writable) throws RecordStoreException { store.setMode(authMode, writable); }
    private static String[] listStores() throws RecordStoreException { return RecordStore.listRecordStores(); }

    // ── Delegate: remaining RecordStore methods ───────────────────────────────
    private String  getName() throws RecordStoreException { return store.getName(); }
    /**
     * Returns (or computes and caches) the XOR key used to encrypt/decrypt
     * records.  The values of seven system properties (platform name and
     * IMEI property names) are concatenated, and every byte of that string
     * is XOR'd into each byte of a 6-byte seed.
     *
     * @return 6-byte XOR key (may be cached from a previous call)
     */
    private static byte[] getDeviceKey() {
        try {
            // The key is computed once per run and shared by every store. Changing the property
            // list changes the key, so existing records would decrypt to different bytes.
            if (cachedKey != null) return cachedKey;

            // ① Collect device identifiers
            String[] keyNames = {"Platform","microedition.platform","phone.imei","com.nokia.imei","com.nokia.mid.imei","com.sonyericsson.imei","com.samsung.imei"};
            String raw = "";
            for (int i = 0; i < keyNames.length; i++) {
                // Properties that return null are skipped, so the key depends only on which of
                // these properties the device reports.
                String v = getProperty(keyNames[i]);
                if (v != null) raw += v;
            }

            // ② Derive 6-byte XOR key from the raw string (seed is a placeholder)
            byte[] xs = {0, 0, 0, 0, 0, 0};
            byte[] rb = raw.getBytes();
            for (int i = 0; i < rb.length; i++) {
                for (int j = 0; j < xs.length; j++) {
                    xs[j] ^= rb[i];
                }
            }

            cachedKey = xs;
            return xs;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private int     getVersion() throws RecordStoreException { return store.getVersion(); }
    public  int     getNumRecords() throws RecordStoreException { return store.getNumRecords(); }
    private int     getSize() throws RecordStoreException { return store.getSize(); }
    private int     getSizeAvailable() throws RecordStoreException { return store.getSizeAvailable(); }
    private long    getLastModified() throws RecordStoreException { return store.getLastModified(); }
    private void    addListener(RecordListener l) { store.addRecordListener(l); }
    private void    removeListener(RecordListener l) { store.removeRecordListener(l); }
    private int     getNextRecordId() throws RecordStoreException { return store.getNextRecordID(); }

    // ── RecordStore delegates ─────────────────────────────────────────────────

    /**
     * Encrypts {@code data[offset..offset+length)} then writes the resulting
     * bytes as a new record in the backing store.
     *
     * @return the new record id assigned by the store
     */
    public final int addEncryptedRecord(byte[] data, int offset, int length) throws RecordStoreException {
        // The stored record is length + 5 bytes, and the last five are the checksum.
        byte[] enc = encrypt(data, offset, length);
        return store.addRecord(enc, 0, enc.length);
    }

    /**
     * XOR-encrypts a byte buffer using the device key and a rolling checksum.
     *
     * <p>Layout of the output buffer:
     * {@code [encrypted bytes (length)][checksum byte[5] (5 bytes)]}.</p>
     *
     * <p>Checksum algorithm: starts from the literal bytes
     * {@code [5, 2, 3, 4, 1]}, then for each byte {@code i} in the input,
     * XOR {@code out[i]} with every device-key byte up to index {@code i % keyLen},
     * and XOR the resulting output byte into the checksum accumulator at
     * position {@code i % 5}.</p>
     *
     * @param data   source byte array (not modified)
     * @param offset start offset in {@code data}
     * @param length number of bytes to encrypt
     * @return new array of size {@code length + 5}
     */
    private static byte[] encrypt(byte[] data, int offset, int length) {
        try {
            byte[] out = new byte[length + 5];
            System.arraycopy(data, offset, out, 0, length);

            byte[]  key      = getDeviceKey();
            byte[]  checksum = {5, 2, 3, 4, 1};
            int     keyLen   = key.length;

            // Byte i is XOR'd with key[0] through key[i % keyLen]. With a 6-byte key, byte 7 gets
            // key[0]^key[1] and byte 5 gets all six key bytes.
            for (int i = 0; i < length; i++) {
                for (int j = 0; j <= i % keyLen; j++) {
                    out[i] ^= key[j];
                }
                // The checksum covers the encrypted bytes, so readRecord can verify before
                // decrypting. Byte i folds into checksum slot i % 5.
                checksum[i % 5] ^= out[i];
            }

            System.arraycopy(checksum, 0, out, length, 5);
            return out;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private void    deleteRecord(int id) throws RecordStoreException { store.deleteRecord(id); }
    private int     getRecordPayloadSize(int id) throws RecordStoreException {
        int s = store.getRecordSize(id);
        // Records of 5 bytes or fewer are reported at their full size.
        return (s > 5) ? s - 5 : s;
    }

    /** @return bytes written to buf[offset..] */
    private int readRecordInto(int id, byte[] buf, int offset) {
        try {
            byte[] data = readRecord(id);
            int    len  = data.length;
            // Truncates the copy to the room left in buf instead of throwing.
            if (offset + len > buf.length) len = buf.length - offset;
            System.arraycopy(data, 0, buf, offset, len);
            return len;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // ── Decrypt ───────────────────────────────────────────────────────────────

    /**
     * Reads and decrypts a record.
     *
     * <ol>
     *   <li>Load the raw record bytes via {@code store.getRecord(id)}; return
     *       {@code null} if there are none.</li>
     *   <li>Compute the expected checksum over all data bytes at the
     *       checksum positions {@code checksum[i % 5]}.</li>
     *   <li>Compare the last 5 bytes of the record (the stored checksum)
     *       against the computed value.  Return {@code null} on mismatch
     *       (corrupted or tampered record).</li>
     *   <li>XOR-decrypt the data portion using the cached device key (same
     *       loop as {@link #encrypt}).</li>
     * </ol>
     */
    public final byte[] readRecord(int id) {
        try {
            // Returns null both for a null record and for any checksum mismatch, so callers must
            // handle both cases.
            byte[] raw = store.getRecord(id);
            if (raw == null) return null;

            byte[] key      = getDeviceKey();
            byte[] checksum = {5, 2, 3, 4, 1};

            int dataLen = raw.length - 5;
            for (int i = 0; i < dataLen; i++) {
                // Recomputed over the still-encrypted bytes, mirroring encrypt.
                checksum[i % 5] ^= raw[i];
            }

            // Verify stored bytes (last 5) match computed checksum
            for (int i = 0; i < 5; i++) {
                if (raw[i + dataLen] != checksum[i]) return null;
            }

            // XOR-decrypt data portion using the device key
            int keyLen = key.length;
            // Same cumulative XOR as encrypt. XOR is its own inverse, so applying it again
            // restores the plain bytes. raw is changed in place.
            for (int i = 0; i < dataLen; i++) {
                for (int j = 0; j <= i % keyLen; j++) {
                    raw[i] ^= key[j];
                }
            }

            byte[] result = new byte[dataLen];
            System.arraycopy(raw, 0, result, 0, dataLen);
            return result;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final void writeRecord(int id, byte[] data, int offset, int length) throws RecordStoreException {
        byte[] enc = encrypt(data, offset, length);
        store.setRecord(id, enc, 0, enc.length);
    }

    public final RecordEnumeration enumerateRecords(RecordFilter f, RecordComparator c, boolean keepUpdated) throws RecordStoreException {
        return store.enumerateRecords(f, c, keepUpdated);
    }

    // ── J2ME platform property ─────────────────────────────────────────────────
    public static String getProperty(String key) throws Exception {
        // microedition.platform is answered with a fixed string, so that property's part of the
        // key is the same on every device.
        if (key.equals("microedition.platform")) {
            return "Nokia3120classic/12.35";
        }
        return System.getProperty(key);
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so any Throwable is thrown unchanged. The return type
        // only lets callers write "throw rethrow(t)".
        throw (T) thrown;
    }
}
