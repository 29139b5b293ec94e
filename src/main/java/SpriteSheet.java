/*
 * Holds one packed sprite data block and builds its frames into images on demand, caching them in
 * a grid indexed row * columns + column. The constructor reads the layout from the block.
 * loadRange, loadRow and loadImage fill cache slots, and clearRange and clearRow empty them. The
 * draw methods use a cached image, or build an uncached one just for that call. Every image comes
 * from createImage, which splices a column's entry and a row's frame into a PNG byte stream, and
 * release drops both the cache and the data.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {

    /**
     * Packed block: byte 2 is the column count and byte 3 is copied into each built PNG. One
     * 12-byte entry per column follows from offset 4, then the frame section at dataOffset.
     */
    protected byte[] data;
    byte columns;
    int rows;
    int frameLength;
    Image[] images;
    private int baseOffset = 0;
    /**
     * Start of the frame section: a 16-bit frame length, a row-count byte, then rows frames of
     * frameLength bytes each. With 3 columns it is 4 + 36 = 40.
     */
    private int dataOffset;

    public static final int readShort(byte[] data, int offset) {
        // Big-endian unsigned 16-bit read, never negative: bytes 0x01 and 0x2C give 256 + 44 =
        // 300.
        return (data[offset++] << 8) & 0xFF00 | (data[offset] & 0xFF);
    }

    public SpriteSheet(byte[] data) {
        this.data = data;
        this.columns = this.data[2];
        dataOffset = 4 + 12 * columns;
        this.frameLength = readShort(this.data, dataOffset);
        this.rows = this.data[dataOffset + 2] & 0xFF;
        // The cache starts empty; its slots are filled only by the load methods.
        images = new Image[columns * rows];
    }

    public void release() {
        clearRange(-1, -1);
        images = null;
        data = null;
    }

    /**
     * A start of -1 covers every column (lastColumn becomes columns - 1), and start >= 0 covers only that
     * column. An end of -1 covers every row, otherwise only row end. A bad slot is printed and the
     * loop goes on.
     */
    public void clearRange(int start, int end) {
        int firstColumn = 0;
        int firstRow = 0;
        int lastColumn = columns + start;
        int lastRow = rows - 1;
        if (start >= 0) {
            lastColumn = firstColumn = start;
        }
        if (end != -1) {
            lastRow = firstRow = end;
        }
        for (int j = firstRow; j <= lastRow; j++) {
            for (int i = firstColumn; i <= lastColumn; i++) {
                try {
                    // Row-major slot: with 4 columns, row 2 and column 1 map to slot 9.
                    images[j * columns + i] = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("cng2 45 j=" + j + " i=" + i + " count=" + columns + "bufferimage=" + images.length);
                }
            }
        }
    }

    public void loadImage(int idx) {
        // Builds column idx of row 0 and caches it at slot idx; row 0 slots are those below
        // columns.
        if (null == images[idx]) images[idx] = createImage(idx, 0);
    }

    /**
     * Uses the same column and row selection as clearRange and builds only empty slots, so
     * repeated calls reuse cached images. A slot that fails is printed and stays null.
     */
    public void loadRange(int start, int end) {
        int firstColumn = 0;
        int firstRow = 0;
        int lastColumn = columns + start;
        int lastRow = rows - 1;
        if (start >= 0) {
            lastColumn = firstColumn = start;
        }
        if (end != -1) {
            lastRow = firstRow = end;
        }
        for (int j = firstRow; j <= lastRow; j++) {
            for (int i = firstColumn; i <= lastColumn; i++) {
                try {
                    if (null == this.images[j * columns + i]) {
                        this.images[j * columns + i] = createImage(i, j);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("66 j=" + j + " i=" + i + " count=" + columns + "bufferImage=" + images.length);
                }
            }
        }
    }

    public void loadRow(int start, int end, int row) {
        // end is exclusive, so start 1 and end 3 load columns 1 and 2 of the row, and -1 runs to
        // the last column.
        if (end == -1) {
            end = columns;
        }
        for (int i = start; i < end; i++) {
            try {
                if (null == this.images[row * columns + i]) {
                    this.images[row * columns + i] = createImage(i, row);
                }
            } catch (Exception e) {
                // The failure is printed without a stack trace, and the rest of the row still
                // loads.
                System.out.println("error i: " + i + ",  " + columns + ", " + images.length);
            }
        }
    }

    public void clearRow(int start, int end, int row) {
        // end is exclusive here too, but -1 is not special, so it clears nothing.
        for (int i = start; i < end; i++) {
            try {
                images[row * columns + i] = null;
            } catch (Exception e) {
                System.out.println("i=" + i + ", palette=" + row + ", count=" + columns + ", bufferimage=" + images.length);
                e.printStackTrace();
            }
        }
    }

    /**
     * Fixed bytes placed before and after each built image; createImage overwrites three of the
     * header bytes for each column.
     */
    private static byte[] pngHeader = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 30, 0, 0, 0, 16, 8, 3, 0, 0, 0};
    private static byte[] pngFooter = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};

    // Builds a PNG file in memory from the fixed header, the column's and row's data and the fixed trailer.
    private final Image createImage(int column, int row) {
        int columnOffset = 12 * column;
        // Column entry: bytes 0 and 1 go into the header, 2-3 give the offset of the column's
        // extra data and 4-5 its length, 6 and 7 are signed origin offsets, and 8-11 are copied
        // right after the header.
        int alphaLength = readShort(data, 4 + columnOffset + 4);
        // With frameLength 100 and alphaLength 20, this is 29 + 4 + 100 + 20 + 12 = 165 bytes.
        byte[] pngData = new byte[pngHeader.length + 4 + frameLength + alphaLength + pngFooter.length];
        int curOffset = pngHeader.length;
        System.arraycopy(pngHeader, 0, pngData, 0, curOffset);
        System.arraycopy(data, 4 + columnOffset + 8, pngData, curOffset, 4);
        curOffset += 4;
        // Skips the 3-byte length and row-count prefix; the frame for row r starts frameLength * r
        // bytes later.
        System.arraycopy(data, dataOffset + frameLength * row + 3, pngData, curOffset, frameLength);
        curOffset += frameLength;
        System.arraycopy(data, baseOffset + readShort(data, 4 + columnOffset + 2), pngData, curOffset, alphaLength);
        curOffset += alphaLength;
        System.arraycopy(pngFooter, 0, pngData, curOffset, pngFooter.length);
        // Positions 19, 23 and 24 lie inside the copied header and take column entry bytes 0 and 1
        // and block byte 3.
        pngData[19] = data[4 + columnOffset];
        pngData[23] = data[4 + columnOffset + 1];
        pngData[24] = data[3];
        return Image.createImage(pngData, 0, pngData.length);
    }

    final void drawFrame(int column, int row, int x, int y, int anchor, Graphics g) {
        // This is the same slot as row * columns + column. An uncached image is built for this
        // call only and is not stored.
        Image i = images[column + columns * row];
        if (i == null) i = createImage((byte) column, row);
        int offset = 4 + 12 * column;
        // Shifts the draw position by the column's signed origin bytes.
        GameCanvas.drawImageAnchored(i, x - data[offset + 6], y - data[offset + 7], anchor, g);
    }

    final void drawFrameFlipped(int column, int row, int x, int y, int anchor, boolean flipDir, int flip, Graphics g) {
        Image i = images[column + columns * row];
        if (i == null) i = createImage((byte) column, row);
        int offset = 4 + 12 * column;
        int originX = data[offset + 6];
        int originY = data[offset + 7];
        // With flipDir and anchor 2, the x origin is mirrored and flip bits 4 and 8 swap. If both
        // bits are set, only 4 is cleared and 8 stays set.
        if (flipDir && anchor == 2) {
            originX = -originX;
            if ((flip & 4) != 0) flip = flip & ~4 | 8;
            else if ((flip & 8) != 0) flip = flip & ~8 | 4;
        }
        GameCanvas.drawImageTransformed(i, x - originX, y - originY, flip, anchor, g);
    }
}
