/*
 * Finds named resources inside packed data files by means of an index read once from /stand.dat.
 * Each index entry gives a pack number, a name and a byte offset. loadBytes copies out one entry's
 * bytes, and openReader returns the shared reader already positioned at the entry. When caching is
 * enabled, the loaded pack stays in currentReader and is rewound for the next lookup in that pack
 * instead of being read again from the resources.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class ResourceLoader {
    /**
     * -1 means the index has not been loaded yet; loadIndex uses this so the index is read only
     * once.
     */
    public static int packCount = -1;
    public static byte[] packIds;
    public static String[] packNames;
    public static int[] packOffsets;
    /**
     * A single shared reader. openReader hands out this same object, so a later load or release
     * replaces or rewinds it for every caller.
     */
    private static DataReader currentReader = null;
    /**
     * The pack number currentReader holds; a lookup in another pack loads that pack instead.
     */
    private static int currentPackId = -1;
    private static boolean cacheEnabled;

    public static void enableCache() {
        cacheEnabled = true;

    }

    public static void disableCache() {
        cacheEnabled = false;

    }

    public static void releaseReader() {
        try {
            if (currentReader != null) {
                currentReader.close();
            }
            currentReader = null;
        } catch (Exception localException) {
        }
    }

    public static byte[] loadBytes(String path) throws IOException {
        loadIndex();

        int idx = findIndex(path);

        if (idx < 0) {
            return null;
        }
        // An entry's length is the next entry's offset minus its own. The last entry keeps -1, and
        // readPack treats that as "read to the end of the pack".
        int length = -1;
        if (idx < (packIds.length - 1)) {
            int offset = packOffsets[idx];
            int offsetNext = packOffsets[(idx + 1)];
            length = offsetNext - offset;
        }

        return readPack(getPackId(idx),
                getPackOffset(idx), length);
    }

    public static DataReader openReader(String path)
            throws IOException {
        loadIndex();

        int idx = findIndex(path);
        if (idx < 0) {
            return null;
        }
        return openPack(getPackId(idx),
                getPackOffset(idx));
    }

    public static int getPackId(int idx) {
        if (idx < 0) {
            return -1;
        }
        return packIds[idx];
    }

    public static int getPackOffset(int idx) {
        return packOffsets[idx];
    }

    /**
     * Does a linear search, and accepts a path with or without a leading slash. For example,
     * "/img/a.png" matches a stored "img/a.png".
     */
    public static int findIndex(String path) {
        for (int i = 0; i < packIds.length; i++) {
            if ((path.equals(packNames[i]))
                    || (path.equals(new StringBuffer().append("/").append(packNames[i]).toString()))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads the whole pack resource into memory and wraps it in a new DataReader that becomes
     * currentReader. Any previous reader is dropped first.
     */
    private static void loadPack(String path) throws IOException {
        releaseReader();

        DataInputStream d = new DataInputStream(path.getClass()
                .getResourceAsStream(path));

        // available() and a single read may both stop short of the end, so the pack is read
        // until the stream ends.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n = d.read(chunk); n > 0; n = d.read(chunk)) {
            out.write(chunk, 0, n);
        }
        byte[] srcBuf = out.toByteArray();
        out = null;
        d.close();
        d = null;

        System.gc();

        currentReader = new DataReader(srcBuf);
    }

    private static byte[] readPack(int packId, int offset, int length)
            throws IOException {
        String path = new StringBuffer().append("/pack").append(packId)
                .append(".dat").toString();

        // Reloads the pack when caching is off, nothing is loaded yet or another pack is loaded.
        // Otherwise it only rewinds, so skipBytes below counts from the start of the pack.
        if ((!cacheEnabled) || (currentReader == null) || (packId != currentPackId)) {
            loadPack(path);
            currentPackId = packId;
        } else if (cacheEnabled) {
            currentReader.reset();
        }

        currentReader.skipBytes(offset);

        if (length <= 0) {
            length = currentReader.available();
        }

        byte[] data = new byte[length];
        currentReader.read(data);
        // DataReader.close does nothing, so the reader can still be used afterwards. When caching
        // is on, only the reset in a later call prepares it for reuse.
        currentReader.close();

        if (!cacheEnabled) {
            currentReader = null;
        }

        return data;
    }

    /**
     * Returns the shared reader with its cursor at offset, rather than a copy. The caller must
     * finish reading before the next loadBytes or openReader call moves that cursor.
     */
    private static DataReader openPack(int packId, int offset)
            throws IOException {
        String path = new StringBuffer().append("/pack").append(packId)
                .append(".dat").toString();

        if ((!cacheEnabled) || (currentReader == null) || (packId != currentPackId)) {
            loadPack(path);
            currentPackId = packId;
        } else {
            currentReader.reset();
        }
        if (offset > 0) {
            currentReader.skipBytes(offset);
        }
        return currentReader;
    }

    /**
     * The index file holds an int count followed by, for each entry, a pack byte, a UTF name and
     * an int offset. Exceptions are printed and not passed on.
     */
    public static void loadIndex() {
        if (packCount >= 0) {
            return;
        }
        try {
            DataInputStream d = new DataInputStream("/stand.dat"
                    .getClass().getResourceAsStream("/stand.dat"));
            packCount = d.readInt();
            packIds = new byte[packCount];
            packNames = new String[packCount];
            packOffsets = new int[packCount];
            for (int i = 0; i < packCount; i++) {
                packIds[i] = d.readByte();
                packNames[i] = d.readUTF();
                packOffsets[i] = d.readInt();
            }
            d.close();
            d = null;
        } catch (Exception localException) {
            localException.printStackTrace();
        }
    }
}
