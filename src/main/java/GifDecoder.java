/*
 * Decodes a GIF held in a byte array into Images one frame at a time, reading strictly forward.
 * The first getFrame call checks the header and reads the screen descriptor and global colour
 * table; each call then scans blocks from the current position, skipping extensions but keeping
 * the transparent index from a graphic control extension. An image descriptor leads to readFrame,
 * which LZW-decodes codes pulled through readBits from data sub-blocks and draws each row as
 * horizontal colour runs. lastFrame counts decoded frames, so earlier frames can never be fetched
 * again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * GIF解码器。
 * 支持逐帧解码动画GIF。
 */
public class GifDecoder {
    /**
     * Frame that currentFrame asks for; nextFrame advances it by one.
     */
    public int frameIndex = 0;
    public int dataLength;
    public int position;
    public byte[] data;
    /**
     * Index of the last frame decoded, -1 before the header is read; requests at or below it
     * return null because the data has already been passed.
     */
    private int lastFrame = -1;
    /**
     * Holds the unsigned bytes from the latest readBytes call; 280 entries fit the largest read, a
     * 255-byte data sub-block.
     */
    private int[] buffer = new int[280];
    /**
     * Set by a graphic control extension and kept for every later frame until another such
     * extension changes it.
     */
    private int transparentIndex = -1;                // Transparent Color Index
    private int globalColorTableSize = 0;                 // Global Color Table Size
    private boolean hasGlobalColorTable = false;               // Does Global Color Table exist?
    private int[] globalColors = null; // Global Color Table
    private int frameWidth = 0;                 // Image Width
    private int frameHeight = 0;                 // Image Height
    private int localColorTableSize = 0;                 // Local Color Table Size
    private boolean hasLocalColorTable = false;               // Does Local Color Table exist?
    private boolean interlaced = false;               // Interlace Flag
    private int[] localColors = null; // Local Color Table
    private int blockSize = 0;                 // Block Size
    /**
     * Bit reader state: endOfData marks that the sub-block terminator was reached, blockPos is the
     * last buffer index consumed, bitBuffer holds pending bits least significant first and
     * bitCount counts them.
     */
    private boolean endOfData;
    private int blockPos;
    private long bitBuffer;
    private int bitCount = 0;
    /**
     * GIF interlace passes: pass p starts at row INTERLACE_START[p] and steps INTERLACE_STEP[p]
     * rows.
     */
    private static final int[] INTERLACE_STEP = {8, 8, 4, 2};
    private static final int[] INTERLACE_START = {0, 4, 2, 1};

    /**
     * Run-drawing state for readFrame: the start column, colour and length (in extra pixels) of
     * the run not yet drawn.
     */
    public int runStart;
    public int lastColor;
    public int runLength;

    public GifDecoder(byte[] data) {
        this.data = data;
        dataLength = this.data.length;
        position = 0;
    }

    public boolean hasMinData() {
        // True while at least 16 unread bytes remain.
        return dataLength - position >= 16;
    }

    public void nextFrame() {
        frameIndex++;
    }

    public Image currentFrame() {
        return getFrame(frameIndex);
    }

    public Image getFrame(int frameIndex) {
        // Example: with lastFrame -1, asking for frame 2 decodes frames 0 and 1 and discards them,
        // returns frame 2 and leaves lastFrame at 2; asking for 2 again then gives null.
        if (frameIndex <= lastFrame) {
            return null;
        } else {
            if (lastFrame < 0) {
                if (!readHeader()) {
                    return null;
                }

                if (!readScreenDescriptor()) {
                    return null;
                }
            }

            while (readBytes(1)) {
                int x = buffer[0];

                // 59 is the GIF trailer, so the stream has no more frames.
                if (x == 59) {
                    return null;
                }

                // 33 introduces an extension block and 44 an image descriptor; any other byte is
                // skipped one at a time.
                if (x == 33) {
                    if (!skipExtension()) {
                        return null;
                    }
                } else {
                    if (x != 44) {
                        continue;
                    }

                    if (!readImageDescriptor()) {
                        return null;
                    }

                    Image f = readFrame();
                    // Skip the data sub-blocks the frame left, up to their terminator.
                    while (!endOfData && readBlockSize() > 0) {
                    }
                    // Frames before the requested one are still fully decoded, because the forward
                    // reader must pass their data anyway.
                    ++lastFrame;
                    if (lastFrame < frameIndex) {
                        f = null;
                        continue;
                    }

                    return f;
                }
            }

            return null;
        }
    }

    public void release() {
        // Drops the arrays; getFrame must not be called afterwards since readBytes would read from
        // a null array.
        data = null;
        buffer = null;
        globalColors = null;
        localColors = null;
    }

    /**
     * Decodes the current frame's LZW image data into a new mutable Image of the frame's size,
     * stopping early and returning the partly drawn image on a bad code, a full table, a palette
     * miss or the end of data.
     */
    private Image readFrame() {
        int imageWidth = frameWidth;
        int imageHeight = frameHeight;
        int imageY = 0;
        int pictI = 0;
        // 4096 entries because GIF codes are at most 12 bits; wTable holds each code's last pixel
        // and prefixTable its preceding code.
        int[] prefixTable = new int[4096]; // Prefix table
        int[] wTable = new int[4096];      // Suffix table
        int x = -1;             // First pixel of the previous code
        int last = 0;
        int[] pixelStack = new int[8192];       // Out Buffer
        int pictSize = 0;
        if (!this.readBytes(1)) return null;

        int minCodeSize = buffer[0];
        // A minimum code size above 11 would make the first codes wider than the 12-bit table
        // allows.
        if (minCodeSize > 11 || imageWidth <= 0 || imageHeight <= 0) {
            return null;
        }
        Object img = null;
        img = Image.createImage(imageWidth, imageHeight);
        Graphics gfx = ((Image) img).getGraphics();
        int[] colorTable = globalColors;
        if (hasLocalColorTable) {
            colorTable = localColors;
        }

        // No global or local colour table leaves the frame blank.
        if (colorTable == null) {
            return (Image) img;
        }

        if (transparentIndex >= 0 && transparentIndex < colorTable.length) {
            // The frame marks its copy, so the shared table keeps the colour for later frames.
            int[] frameColors = new int[colorTable.length];
            System.arraycopy(colorTable, 0, frameColors, 0, colorTable.length);
            colorTable = frameColors;
            colorTable[transparentIndex] = 16777215;
        }

        // Example: minCodeSize 8 gives clear code 256, end code 257, first free code 258 and 9-bit
        // codes.
        pictSize = minCodeSize + 1;
        int clearCode = 1 << minCodeSize;
        int endCode = clearCode + 1;
        int stackTop = 0;
        int nextCode = clearCode + 2;
        int lastPixel = -1;

        int currentPass;
        // Root codes stand for themselves; currentPass is borrowed as the loop counter here and
        // reset to 0 afterwards.
        for (currentPass = 0; currentPass < clearCode; ++currentPass) {
            wTable[currentPass] = currentPass;
        }

        currentPass = 0;
        // Bit reader state is reset per frame so bits left from an earlier frame are not reused.
        resetBits();

        for (pictI = 0; pictI < imageHeight; ++pictI) {
            last = 0;
            while (last < imageWidth) {
                int code;
                // Only a new code is read when every pixel of the previous string has been
                // emitted.
                if (stackTop == 0) {
                    code = this.readBits(pictSize);

                    if (code < 0) {
                        return (Image) img;
                    }

                    // A code above nextCode cannot be in the table yet; the end code finishes the
                    // frame.
                    if (code > nextCode || code == endCode) {
                        return (Image) img;
                    }

                    // A clear code restores the starting code width and forgets every learned
                    // entry.
                    if (code == clearCode) {
                        pictSize = minCodeSize + 1;
                        nextCode = clearCode + 2;
                        lastPixel = -1;
                        continue;
                    }

                    // The first code after a clear is a single root pixel and adds no table entry.
                    if (lastPixel == -1) {
                        pixelStack[stackTop++] = wTable[code];
                        lastPixel = code;
                        x = code;
                        continue;
                    }

                    int rawCode = code;
                    // A code equal to nextCode is the one being defined right now: it equals the
                    // previous string plus that string's first pixel, so that pixel is pushed
                    // first and the previous code is expanded.
                    if (code == nextCode) {
                        pixelStack[stackTop++] = x;
                        code = lastPixel;
                    }

                    // Walking the prefix chain pushes pixels last-to-first, so popping the stack
                    // yields them in image order.
                    while (code > clearCode) {
                        pixelStack[stackTop++] = wTable[code];
                        code = prefixTable[code];
                    }

                    x = wTable[code];
                    if (nextCode >= 4096) {
                        return (Image) img;
                    }

                    pixelStack[stackTop++] = x;
                    // The new entry is the previous code extended by the first pixel of the
                    // current string.
                    prefixTable[nextCode] = lastPixel;
                    wTable[nextCode] = x;
                    ++nextCode;
                    // Code width grows once nextCode reaches 2^pictSize, e.g. from 9 to 10 bits at
                    // code 512, and never past 12 bits.
                    if (nextCode >= 1 << pictSize && nextCode < 4096) {
                        ++pictSize;
                    }

                    lastPixel = rawCode;
                }

                --stackTop;
                code = pixelStack[stackTop];
                // A colour index outside the palette stops decoding.
                if (code < 0 || code >= colorTable.length) {
                    return (Image) img;
                }

                // Each row is drawn as runs: a colour change draws the finished run and starts a
                // new one, and the last column flushes the open run. Example for colours A A B in
                // a row of width 3: columns 0 and 1 build an A run, column 2 draws A over columns
                // 0 to 1 and then draws B at column 2.
                if (last == 0) {
                    runLength = 0;
                    lastColor = colorTable[code];
                    runStart = 0;
                } else {
                    if (lastColor != colorTable[code]) {
                        gfx.setColor(lastColor);
                        gfx.drawLine(runStart, imageY, runStart + runLength, imageY);
                        runLength = 0;
                        lastColor = colorTable[code];
                        runStart = last;
                        if (last == imageWidth - 1) {
                            gfx.setColor(colorTable[code]);
                            gfx.drawLine(last, imageY, last, imageY);
                        }
                    } else {
                        ++runLength;
                        if (last == imageWidth - 1) {
                            gfx.setColor(lastColor);
                            gfx.drawLine(runStart, imageY, runStart + runLength, imageY);
                        }
                    }
                }

                ++last;
            }

            // Interlaced rows follow the passes; for height 10 the order is 0, 8, then 4, then 2,
            // 6, then 1, 3, 5, 7, 9. Finishing pass 3 ends the frame.
            if (interlaced) {
                imageY += INTERLACE_STEP[currentPass];

                while (imageY >= imageHeight) {
                    ++currentPass;
                    if (currentPass > 3) {
                        return (Image) img;
                    }

                    imageY = INTERLACE_START[currentPass];
                }
            } else {
                ++imageY;
            }
        }

        return (Image) img;
    }

    /**
     * Returns the next bitsNeeded bits, least significant first, pulling one byte at a time from
     * the data sub-blocks; on the terminator it returns what is buffered, and the following call
     * returns -1.
     */
    private int readBits(int bitsNeeded) {
        for (; bitCount < bitsNeeded; bitCount += 8) {
            if (endOfData) {
                return -1;
            }

            if (blockSize == 0) {
                blockSize = this.readBlockSize();

                if (blockSize <= 0) {
                    endOfData = true;
                    break;
                }

                blockPos = -1;
            }

            // blockPos starts at -1 so the first byte taken is buffer[0], where readBlockSize
            // placed the sub-block.
            long dataByte = (long) buffer[++blockPos];
            bitBuffer += dataByte << bitCount;
            --blockSize;
        }

        // Example: bitsNeeded 9 gives the mask 0x1FF.
        int bitMask = (1 << bitsNeeded) - 1;
        int bits = (int) bitBuffer & bitMask;
        bitBuffer >>= bitsNeeded;
        bitCount -= bitsNeeded;
        return bits;
    }

    private void resetBits() {
        this.bitCount = 0;
        this.blockSize = 0;
        this.bitBuffer = 0L;
        this.endOfData = false;
        this.blockPos = -1;
    }

    private boolean readHeader() {
        if (!this.readBytes(6)) return false;
        // Checks the six-byte GIF signature, accepting either of the two version digits.
        return buffer[0] == 71 && buffer[1] == 73 && buffer[2] == 70 && buffer[3] == 56 && (buffer[4] == 55 || buffer[4] == 57) && buffer[5] == 97;
    }

    private boolean readScreenDescriptor() {
        if (!this.readBytes(7)) return false;
        int flags = buffer[4];
        // The low three flag bits n give 2^(n+1) entries: 0 gives 2 and 7 gives 256.
        globalColorTableSize = 2 << (flags & 7);
        hasGlobalColorTable = hasFlag(flags, 128);
        globalColors = null;
        if (hasGlobalColorTable && !(this.readColorTable(globalColorTableSize, true))) return false;
        return true;
    }

    private boolean readImageDescriptor() {
        if (!this.readBytes(9)) return false;
        // Width and height are little-endian; the frame's left and top offsets in bytes 0 to 3 are
        // not used, so every frame is drawn from the image origin.
        frameWidth = combine(buffer[4], buffer[5]);
        frameHeight = combine(buffer[6], buffer[7]);
        int flags = buffer[8];
        hasLocalColorTable = hasFlag(flags, 128);
        localColorTableSize = 2 << (flags & 7);
        interlaced = hasFlag(flags, 64);
        localColors = null;
        return !hasLocalColorTable || this.readColorTable(localColorTableSize, false);
    }

    private boolean readColorTable(int length, boolean isGlobal) {
        int[] colors = new int[length];

        int i;
        for (i = 0; i < length; ++i) {
            if (!readBytes(3)) return false;
            int red = buffer[0];
            int g = buffer[1];
            int b = buffer[2];
            // Packs each RGB triple as an opaque ARGB colour.
            colors[i] = -16777216 | red << 16 | g << 8 | b;
        }

        if (isGlobal) {
            globalColors = colors;
        } else {
            localColors = colors;
        }
        return true;
    }

    private boolean skipExtension() {
        if (!this.readBytes(1)) return false;
        switch (buffer[0]) {
            // 249 is the graphic control extension.
            case 249:
                if (this.readBlockSize() < 0) {
                    return true;
                }

                // readBytes overwrote the size byte, so buffer[0] is the packed flags byte whose
                // bit 0 marks transparency, and buffer[3] is the transparent colour index.
                if ((buffer[0] & 1) != 0) {
                    transparentIndex = buffer[3];
                } else {
                    transparentIndex = -1;
                }
                // fall through to skip the remaining sub-blocks
            default:
                // Reads sub-blocks until the zero terminator or the end of data.
                while (this.readBlockSize() > 0) {
                }
                return true;
        }
    }

    private int readBlockSize() {
        // Returns 0 for the terminator, -1 when the data runs out, otherwise the size after
        // loading that many bytes into buffer.
        if (!readBytes(1)) return -1;
        int blockSize = buffer[0];
        if (blockSize != 0 && !readBytes(blockSize)) return -1;
        return blockSize;
    }

    private boolean readBytes(int length) {
        // Succeeds only while position + length stays below dataLength; on failure position does
        // not move.
        if (position + length >= dataLength) {
            return false;
        }

        for (int i = 0; i < length; ++i) {
            int value = data[position + i];
            // Java bytes are signed, so values are shifted into 0..255.
            if (value < 0) {
                value += 256;
            }
            buffer[i] = value;
        }

        position += length;
        return true;
    }

    private static final int combine(int first, int second) {
        // Little-endian join: bytes 0x40 and 0x01 give 320.
        return second << 8 | first;
    }

    private static final boolean hasFlag(int num, int flag) {
        return (num & flag) == flag;
    }
}
