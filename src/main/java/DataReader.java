/*
 * Reads big-endian numbers and length-prefixed modified UTF-8 strings from an in-memory byte
 * array, moving a cursor forward with every read. The low-level read, skip and readUnsignedByte
 * report the end of data with -1, 0 or a short count. The typed readers built on readUnsignedByte
 * turn the end of data into an IOException or EOFException instead. reset moves the cursor back to
 * the start so the same array can be read again, and ResourceLoader relies on this when it reuses
 * a cached reader.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;

public class DataReader {
    public byte[] data;
    /**
     * The index of the next byte to read; it only moves forward, except when reset sets it to 0.
     */
    private int position;
    /**
     * Fixed at data.length by the constructor, so available() is always the number of unread
     * bytes.
     */
    private int limit;

    public DataReader(byte[] _data) {
        this.position = 0;
        this.limit = 0;
        data = _data;
        position = 0;
        limit = data.length;

    }

    public int available() {
        return limit - position;
    }

    public int read(byte[] p1) {
        return read(p1, 0, p1.length);
    }

    /**
     * Follows the InputStream contract: it throws on a null or out-of-range target, returns -1
     * when no bytes are left, and otherwise returns how many bytes it copied.
     */
    public int read(byte[] p1, int offset, int length) {
        if (p1 == null) {
            throw new NullPointerException();
        } else if ((offset < 0) || (offset > p1.length) || (length < 0)
                || ((offset + length) > p1.length) || ((offset + length) < 0)) {
            throw new IndexOutOfBoundsException();
        } else if (this.position >= this.limit) {
            return -1;
        } else {
            // Clamps the request to what is left. With 10 bytes, position 8 and a request for 5,
            // length becomes 2, and 2 is returned.
            if ((this.position + length) > this.limit) {
                length = this.limit - this.position;
            }
            if (length <= 0) {
                return 0;
            }
            // The cursor advances only after the copy, so it moves by exactly the number of bytes
            // returned.
            GameUtils.copyArray(this.data, this.position, p1, offset, length);
            this.position += length;
            return length;
        }
    }

    public void reset() {
        this.position = 0;

    }

    /**
     * Calls read repeatedly until length bytes have been filled. It throws EOFException if the
     * data runs out first, and the bytes copied before that stay in p1.
     */
    public final void readFully(byte[] p1, int offset, int length) throws IOException {
        if (length < 0) {
            throw new IndexOutOfBoundsException();
        }

        int i;
        for (i = 0; i < length; ) {
            int j = this.read(p1, offset + i, length - i);
            if (j < 0) {
                throw new EOFException();
            }
            i += j;
        }

    }

    /**
     * Returns -1 at the end of data instead of throwing, and masks the byte so values fall in 0 to
     * 255.
     */
    public int readUnsignedByte() {
        return (this.position < this.limit) ? (this.data[this.position++] & 255) : -1;
    }

    /**
     * Clamps the skip to the remaining bytes and returns 0 for a negative request. For example,
     * with 3 bytes left, skip(10) moves the cursor 3 and returns 3.
     */
    public long skip(long p1) {
        if (this.position + p1 > this.limit) {
            p1 = (long) (this.limit - this.position);
        }
        if (p1 < 0) {
            return 0;
        }
        this.position = (int) (this.position + p1);
        return p1;
    }


    public int skipBytes(int paramInt)
            throws IOException {
        int i = 0;
        // Stops when the target is reached or when skip returns 0 at the end of data, so the
        // result can be less than paramInt.
        for (int j = 0; (i < paramInt) && ((j = (int) skip(paramInt - i)) > 0); ) {
            i += j;
        }
        return i;
    }

    public boolean readBoolean() throws IOException {
        int i = readUnsignedByte();
        if (i < 0) {
            throw new IOException();
        }

        return i != 0;
    }

    /**
     * Unlike readUnsignedByte, this throws at the end of data. The cast brings back the signed
     * range -128 to 127.
     */
    public byte readByte() throws IOException {
        int i = readUnsignedByte();
        if (i < 0) {
            throw new IOException();
        }

        return (byte) i;
    }

    public int readUnsignedByteChecked() throws IOException {
        int i = readUnsignedByte();

        if (i < 0) {
            throw new IOException();
        }
        return i;
    }

    /**
     * Combines two bytes with the high byte first. Bytes 0xFF 0xFE give (255<<8)+254 = 65534,
     * which the cast turns into -2.
     */
    public short readShort() throws IOException {
        int i = readUnsignedByte();
        int j = readUnsignedByte();
        if ((i | j) < 0) {

            throw new IOException();
        }

        return (short) ((i << 8) + (j << 0));
    }

    public int readUnsignedShort() throws IOException {
        int i = readUnsignedByte();
        int j = readUnsignedByte();
        if ((i | j) < 0) {

            throw new IOException();
        }

        return (i << 8) + (j << 0);
    }

    /**
     * If the data runs out partway, the bytes that were present are still consumed before
     * EOFException is thrown.
     */
    public int readInt() throws IOException {
        int i = readUnsignedByte();
        int j = readUnsignedByte();
        int k = readUnsignedByte();
        int m = readUnsignedByte();
        if ((i | j | k | m) < 0) {

            throw new EOFException();
        }

        return (i << 24) + (j << 16) + (k << 8) + (m << 0);
    }

    public long readLong() throws IOException {
        int i = readUnsignedByte();
        int j = readUnsignedByte();
        int k = readUnsignedByte();
        int m = readUnsignedByte();
        int n = readUnsignedByte();
        int i1 = readUnsignedByte();
        int i2 = readUnsignedByte();
        int i3 = readUnsignedByte();
        if ((i | j | k | m | n | i1 | i2 | i3) < 0) {

            throw new EOFException();
        }

        return ((long) i << 56) + ((long) (j & 0xFF) << 48) + ((long) (k & 0xFF) << 40)
                + ((long) (m & 0xFF) << 32) + ((long) (n & 0xFF) << 24) + ((i1 & 0xFF) << 16)
                + ((i2 & 0xFF) << 8) + ((i3 & 0xFF) << 0);
    }

    public String readUTF() throws IOException {

        return decodeUTF(this);
    }

    public void close() throws IOException {
    }

    /**
     * Reads a two-byte length and then exactly that many bytes, and decodes one-, two- and
     * three-byte sequences into chars. The StringBuffer is sized to utflen because the string can
     * never have more chars than its encoded bytes.
     */
    public final static String decodeUTF(DataReader s) throws IOException {
        int cur = 0;
        int utflen = s.readUnsignedShort();
        StringBuffer str = new StringBuffer(utflen);
        byte[] bytearr = new byte[utflen];

        int char2;
        int char3;

        // Reads the whole encoded block first, so a truncated stream fails here with EOFException
        // before any decoding starts.
        s.readFully(bytearr, 0, utflen);

        while (cur < utflen) {
            int c = bytearr[cur] & 0xff;

            // The top four bits of the lead byte choose how long the sequence is: 0 to 7 mean one
            // byte, 12 and 13 mean two bytes, and 14 means three bytes.
            switch (c >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    /* 0xxxxxxx */
                    cur++;
                    str.append((char) c);
                    break;

                case 12:
                case 13:
                    /* 110x xxxx 10xx xxxx */
                    cur += 2;
                    // Rejects a sequence whose trailing bytes would reach past the declared
                    // length.
                    if (cur > utflen)
                        throw new UTFDataFormatException();
                    char2 = bytearr[cur - 1];
                    if ((char2 & 0xC0) != 0x80)
                        throw new UTFDataFormatException();
                    // For example, bytes C3 A9 give (0x03<<6)|0x29 = 0xE9.
                    str.append((char) (((c & 0x1F) << 6) | (char2 & 0x3F)));
                    break;

                case 14:
                    /* 1110 xxxx 10xx xxxx 10xx xxxx */
                    cur += 3;
                    if (cur > utflen)
                        throw new UTFDataFormatException();
                    char2 = bytearr[cur - 2];
                    char3 = bytearr[cur - 1];
                    if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80))
                        throw new UTFDataFormatException();
                    str.append((char) (((c & 0x0F) << 12)
                            | ((char2 & 0x3F) << 6) | ((char3 & 0x3F) << 0)));
                    break;

                // A continuation byte in lead position, or a lead byte starting with 1111, is
                // rejected.
                default:
                    /* 10xx xxxx, 1111 xxxx */
                    throw new UTFDataFormatException();
            }
        }
        return new String(str);
    }
}
