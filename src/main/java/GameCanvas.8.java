import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * All state is static, so the input, save and drawing helpers can be called without a canvas
 * instance.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    
    static final Font font = Font.getFont(32, 0, 8); // 32=FACE_MONOSPACE, 0=STYLE_PLAIN, 8=SIZE_SMALL
    static int fontHeight = font.getHeight();
    static final int lineHeight = fontHeight;
    static int frameRate = 60;
    static boolean cheatEnabled;
    static boolean exitRequested;
    static int menuIndex;
    static int itemCount;
    static int cursorPos;
    static int animTimer = 0;
    static boolean dataLoaded;
    static int cursorPos2;
    static int progress;
    static boolean active = false;
    
    static byte fixedEntryCount;
    static byte modeIndex;
    static String[] dialogNames;
    static String[] descriptions;
    static byte[][] playerStats;
    static byte[][] buffers;
    static byte[][] extraTables;
    
    static int randomSeed;
    static int rangeBase;
    static int rangeEnd;
    static int viewX;
    static int viewY;
    static int cursorX2;
    static int cursorY2;
    
    static byte[] animBytes;
    static int[] entryLinks;
    static byte[] fadeBytes;
    
    static int currentEntry;
    static int entryTotal;
    static int stepTotal;
    
    static String[] cityNames;
    static byte[][] cityRoutes;
    static byte[] finalStats;
    
    static byte[][][] cityLinksA;
    static byte[][][] cityLinksB;
    
    static int[] colorPalette = {
        0xDD0000, 0x00BB00, 0x0000FF, 0xFFFF00, 0xFF0000, 0xCFD1EE, 0xFFFFFF
    };
    
    static int caretPos;
    static int currentColor;
    static byte[] endingFlags;
    
    static int pendingIndex;
    static byte[] iconIndices;
    static int rank;
    static int age;
    static int gold;
    
    
    static String playerName;
    static byte optionValue = 0;
    static byte brightness = 100;
    static byte[] optionFlags;
    static byte[] globalData;
    static byte[] damageTable;
    
    static byte[] specialFlags;
    static byte[] equipIndex;
    static byte currentCity;
    static int firstStat;
    static int secondStat;
    static int actionType;
    static byte stageIndex;
    
    static SpriteSheet resources;
    
    static int comboStreak;
    static int[] indices;
    static byte[] slotIcons;
    static String[] saveNames;
    
    static Vector entries = new Vector(5, 1);
    
    static int gridCursor;
    static int columnCount;
    static int gridColumns;
    static int listCursor;
    static int columnLimit;
    static int[][] cardSlots = new int[2][];
    static short[] cardValues = new short[5];
    static boolean[] availableFlags;
    static byte[] actionFlags;
    static boolean statusFlag;
    
    private static byte[] resourceBytes;
    
    // Constantes de rotación y volteo de DirectGraphics
    final static int[] transforms = {
        0, 16384, 8192, 180, 16474, 270, 90, 8282
    };
    
    private static int keysDown;
    private static int keysHeld;
    private static int keysNewlyPressed;
    private static int keysPrevious;
    private static int lastKey;
    private static int keyRepeatCount;
    private static int keysTapPending;
    private static int keysHoldPending;
    private static int keysSeen;
    private static int keysReleasedSeen;


    /**
     * Flags byte per entry: bits 0-3 give the extra buffer length, bits 4-6 the name length, and
     * bit 7 is kept in stat 0.
     */
    static void loadCharacters() {
        int count = readUnsignedByte();
        fixedEntryCount = (byte)readUnsignedByte();
        dialogNames = new String[count];
        descriptions = new String[count];
        playerStats = new byte[count][11];
        playerStats[0] = null;
        // Entry 0 gets two more bytes than the others, and all of them are saved and loaded.
        playerStats[0] = new byte[13];
        buffers = new byte[count][];

        for(int i = 0; i < count; ++i) {
            int flags = readUnsignedByte();
            dialogNames[i] = readChars(7 & flags >> 4);
            playerStats[i][1] = (byte)(readUnsignedByte() * 2);
            int stats = readUnsignedByte();
            // Example: a byte of 0x5B gives stat 2 = 100 + 5*2 = 110, stat 3 = 30*2 = 60 and stat
            // 4 = 30*3 = 90. Stat 2 can reach 130, which a signed byte holds as a negative value.
            playerStats[i][2] = (byte)(100 + (stats >> 4 & 15) * 2);
            playerStats[i][3] = (byte)(30 * (stats >> 2 & 3));
            playerStats[i][4] = (byte)(30 * (stats & 3));
            int stats2 = readUnsignedByte();
            playerStats[i][5] = (byte)(30 * (stats2 >> 6 & 3));
            playerStats[i][6] = (byte)(30 * (stats2 >> 4 & 3));
            playerStats[i][7] = (byte)(30 * (stats2 >> 2 & 3));
            playerStats[i][8] = (byte)(30 * (stats2 & 3));
            playerStats[i][9] = (byte)readUnsignedByte();
            playerStats[i][10] = (byte)readUnsignedByte();
            buffers[i] = new byte[flags & 15];

            for(int j = 0; j < buffers[i].length; ++j) {
                buffers[i][j] = readByte();
            }

            descriptions[i] = readString();
            // The first fixedEntryCount entries store their own index in the low bits, and later
            // ones store stat 10 instead.
            playerStats[i][0] = (byte)((i < (int)fixedEntryCount ? i : playerStats[i][10]) | flags & 128);
        }

    }

    static void ensureResources() {
        if (resources == null) {
            resources = loadResources("/small");
            resources.prepareFrame(0, 0);
            resources.prepareFrame(16, 0);
            resources.prepareFrame(17, 0);
            resources.prepareFrame(5, 0);
        }
    }

    static SpriteSheet loadResources(String filename) {
        loadResourceBytes(filename + ".cng");
        SpriteSheet ss = new SpriteSheet(resourceBytes);
        // Drop the raw bytes once the sheet is built so the buffer can be collected.
        resourceBytes = null;
        return ss;
    }

    static void writeRecord(String name, byte[] data) {
        try {
            // Deleting first leaves the store with exactly one record. Failures in either step are
            // ignored.
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException e) {
        }

        Object resource = null;

        try {
            RecordStore recordStore = RecordStore.openRecordStore(name, true);
            recordStore.addRecord(data, 0, data.length);
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
        }

    }

    /**
     * Fields must be read in exactly the order saveGame writes them, because the record has no
     * tags.
     */
    static void loadGame() {
        // Load and save always take at least one second, and progress reaches 100 whether or not
        // they succeeded.
        long endTime = System.currentTimeMillis() + 1000L;
        // This stays false if the slot is missing or any read throws, and fields read before the
        // failure keep their new values.
        dataLoaded = false;

        try {
            if (loadRecord("s" + cursorPos2)) {
                readBytes(playerStats[0], playerStats[0].length);
                readBytes(optionFlags, optionFlags.length);
                buffers[0] = null;
                buffers[0] = readBytes((byte[])null, readByte());
                readBytes(specialFlags, specialFlags.length);
                readBytes(equipIndex, equipIndex.length);
                readBytes(damageTable, damageTable.length);
                readBytes(animBytes, animBytes.length);
                readBytes(actionFlags, actionFlags.length);

                int i;
                for(i = 0; i < entryLinks.length; ++i) {
                    entryLinks[i] = readInt();
                }

                readBytes(fadeBytes, fadeBytes.length);

                for(i = 0; i < cityRoutes.length; ++i) {
                    cityRoutes[i] = readBytes(cityRoutes[i], cityRoutes[i].length);

                    for(int j = 0; j < cityRoutes[i].length; ++j) {
                        cityLinksA[i][j] = null;
                        cityLinksA[i][j] = readBytes((byte[])null, readUnsignedByte());
                        cityLinksB[i][j] = null;
                        // Only the A list's length is stored, so each B list must be the same
                        // length as its A list.
                        cityLinksB[i][j] = readBytes((byte[])null, cityLinksA[i][j].length);
                    }
                }

                readBytes(finalStats, finalStats.length);
                readBytes(endingFlags, endingFlags.length);

                for(i = 0; i < 4; ++i) {
                    indices[i] = readInt();
                }

                dialogNames[0] = null;
                dialogNames[0] = readString();
                rank = readInt();
                advanceClock(0);
                gold = readInt();
                stageIndex = readByte();
                currentCity = readByte();
                firstStat = readByte();
                secondStat = readByte();
                actionType = readInt();
                optionValue = readByte();
                age = readByte();
                brightness = readByte();
                statusFlag = readByte() == 1;
                dataLoaded = true;
            }
        } catch (Exception e) {
        }

        while(System.currentTimeMillis() < endTime) {
            Thread.yield();
        }

        progress = 100;
    }

    /**
     * The write order here defines the record layout that loadGame reads.
     */
    static void saveGame() {
        long endTime = System.currentTimeMillis() + 1000L;
        dataLoaded = false;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.write(playerStats[0]);
            dos.write(optionFlags);
            dos.writeByte(buffers[0].length);
            dos.write(buffers[0]);
            dos.write(specialFlags);
            dos.write(equipIndex);
            dos.write(damageTable);
            dos.write(animBytes);
            dos.write(actionFlags);

            int i;
            for(i = 0; i < entryLinks.length; ++i) {
                dos.writeInt(entryLinks[i]);
            }

            dos.write(fadeBytes);

            for(i = 0; i < cityRoutes.length; ++i) {
                dos.write(cityRoutes[i]);

                for(int j = 0; j < cityRoutes[i].length; ++j) {
                    dos.writeByte(cityLinksA[i][j].length);
                    dos.write(cityLinksA[i][j]);
                    dos.write(cityLinksB[i][j]);
                }
            }

            dos.write(finalStats);
            dos.write(endingFlags);

            for(i = 0; i < 4; ++i) {
                dos.writeInt(indices[i]);
            }

            dos.writeByte(dialogNames[0].length());
            dos.writeChars(dialogNames[0]);
            dos.writeInt(rank);
            dos.writeInt(gold);
            dos.writeByte(stageIndex);
            dos.writeByte(currentCity);
            dos.writeByte(firstStat);
            dos.writeByte(secondStat);
            dos.writeInt(actionType);
            dos.writeByte(optionValue);
            dos.writeByte(age);
            dos.writeByte(brightness);
            dos.writeByte(statusFlag ? 1 : 0);
            dos.flush();
            dos.close();
            baos.close();
            writeRecord("s" + cursorPos2, baos.toByteArray());
            // Loading the names first ensures the summary arrays exist before this slot's entries
            // are replaced.
            loadNames();
            slotIcons[cursorPos2] = iconIndices[0];
            // Each slot keeps three strings, at cursorPos2*3 to cursorPos2*3+2.
            saveNames[cursorPos2 * 3] = dialogNames[0];
            saveNames[cursorPos2 * 3 + 1] = cityNames[currentCity];
            saveNames[cursorPos2 * 3 + 2] = playerName;
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.write(slotIcons);

            for(i = 0; i < saveNames.length; ++i) {
                dos.writeByte(saveNames[i].length());
                dos.writeChars(saveNames[i]);
            }

            dos.flush();
            dos.close();
            writeRecord("ss", baos.toByteArray());
            saveSettings();
            dataLoaded = true;
        } catch (Exception e) {
        }

        while(System.currentTimeMillis() < endTime) {
            Thread.yield();
        }

        progress = 100;
    }

    static void loadNames() {
        if (saveNames == null) {
            // Nine names means three per slot. A missing record gives empty names and zero icons.
            saveNames = new String[9];
            if (loadRecord("ss")) {
                slotIcons = readBytes((byte[])null, 4);

                for(int i = 0; i < saveNames.length; ++i) {
                    saveNames[i] = readString();
                }

                resourceBytes = null;
            } else {
                slotIcons = new byte[4];

                for(int i = 0; i < saveNames.length; ++i) {
                    saveNames[i] = "";
                }
            }

        }
    }

    static void loadSettings() {
        if (globalData == null) {
            if (loadRecord("g")) {
                globalData = readBytes((byte[])null, -1);
                resourceBytes = null;
            } else {
                // With no stored settings, start from 32 zero bytes.
                globalData = new byte[32];
            }

        }
    }

    static void saveSettings() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.write(globalData);
            dos.flush();
            dos.close();
            baos.close();
            writeRecord("g", baos.toByteArray());
        } catch (IOException e) {
        }

    }
    public static void moveSelection() {
        if (isKeyDown(4 | 256)) {
            // Adding count-1 instead of subtracting 1 keeps the value non-negative before the
            // modulo. Example: 4 items at index 0 gives 3. Pressing both keys in one frame leaves
            // the index unchanged.
            menuIndex += itemCount - 1;
        }

        if (isKeyDown(8 | 1024)) {
            ++menuIndex;
        }

        menuIndex %= itemCount;
    }

    public static void moveCursorHorizontal() {
        // Up and left both move back, and down and right both move forward, on the arrows and on
        // 2/4/6/8.
        if (isKeyDown(1 | 4 | 64 | 256)) {
            gridCursor += columnCount - 1;
        }

        if (isKeyDown(2 | 8 | 1024 | 4096)) {
            ++gridCursor;
        }

        gridCursor %= columnCount;
    }

    public static void moveCursorVertical() {
        if (isKeyDown(1 | 4 | 64 | 256)) {
            listCursor += columnLimit - 1;
        }

        if (isKeyDown(2 | 8 | 1024 | 4096)) {
            ++listCursor;
        }

        listCursor %= columnLimit;
    }

    /**
     * Up and down wrap between the first and last row and keep the column. Left and right wrap
     * within the same row.
     */
    public static void moveCursorWrapped() {
        int col;
        int row;
        if (isKeyDown(1 | 64)) {
            col = gridCursor / gridColumns == 0 ? (columnCount - 1) / gridColumns : gridCursor / gridColumns - 1;
            gridCursor = gridCursor % gridColumns + col * gridColumns;
        }
        if (isKeyDown(2 | 4096)) {
            row = gridCursor / gridColumns == (columnCount - 1) / gridColumns ? 0 : (gridCursor / gridColumns) + 1;
            gridCursor = gridCursor % gridColumns + row * gridColumns;
        }
        if (isKeyDown(4|256)) {
            if (gridCursor % gridColumns == 0) {
                gridCursor += gridColumns - 1;
            } else {
                --gridCursor;
            }
        }
        if (isKeyDown(8|1024)) {
            if (gridCursor % gridColumns == gridColumns - 1) {
                gridCursor -= gridColumns - 1;
            } else {
                ++gridCursor;
            }
        }
    }


    static void collectGarbage() {
        System.gc();
    }

    public void run() {
        cursorPos = -1;
        animTimer = 0;
        cheatEnabled = false;
        
        while (!exitRequested) {
            long nextTick = System.currentTimeMillis();
            
            repaint();
            serviceRepaints();
            
            // frameRate is added as milliseconds, so 60 means at most one frame every 60 ms, about
            // 16 per second.
            int frameLock = frameRate;
            nextTick += frameLock;
            
            Thread.yield();
            
            while (nextTick > System.currentTimeMillis()) {
                Thread.yield();
            }
        }
        
        // The app is torn down before the platform is told it has been destroyed.
        hotdog.instance.destroyApp(false);
        hotdog.instance.notifyDestroyed();
    }
    
    /**
     * Returns the last matching index, or -1 when there is none. The array must not be empty.
     */
    public static final int indexOf(byte[] bytes, byte value) {
        int index = bytes.length - 1;
        while (bytes[index] != value && --index >= 0);
        return index;
    }

    public static final int[] resizeIntArray(int[] array, int newSize) {
        int[] newArray = new int[newSize];
        // Truncates when shrinking and zero-fills the new slots when growing.
        System.arraycopy(array, 0, newArray, 0, Math.min(newSize, array.length));
        return newArray;
    }

    public static final byte[] removeEdgeByte(byte[] array, boolean removeFirst) {
        // The array must not be empty.
        byte[] newArray = new byte[array.length - 1];
        System.arraycopy(array, removeFirst ? 1 : 0, newArray, 0, newArray.length);
        return newArray;
    }

    public static final byte[] addEdgeByte(byte[] array, byte value, boolean addFirst) {
        byte[] newArray = new byte[array.length + 1];
        System.arraycopy(array, 0, newArray, addFirst ? 1 : 0, array.length);
        newArray[addFirst ? 0 : array.length] = value;
        return newArray;
    }

    /**
     * Sorts in signed order, so bytes stored as negative values come first.
     */
    public static final void sortBytes(byte[] array) {
        for (int i = 0; i < array.length; ++i) {
            for (int j = i + 1; j < array.length; ++j) {
                if (array[i] > array[j]) {
                    byte temp = array[i];
                    array[i] = array[j];
                    array[j] = temp;
                }
            }
        }
    }

    public static final byte maxByte(byte[] array, int offset, int count) {
        int max = -1000;
        for (int i = offset, end = offset + count; i < end; ++i) {
            if (array[i] > max) {
                max = array[i];
            }
        }
        return (byte) max;
    }

    public static final void fillBytes(byte[] array, int offset, int count, byte value) {
        // A count of -1 fills from offset to the end of the array.
        int end = count == -1 ? array.length : count + offset;
        while (end > offset) {
            array[--end] = value;
        }
    }

    // Returns the start index of each line; '$' color codes take no width.
    public static final int[] wrapTextLines(String text, int maxWidth) {
        int currentLineWidth = 0;
        char[] chars = text.toCharArray();
        int len = chars.length;
        int[] lineIndices = new int[5];
        int lineCount = 0;
        int i = 0;

        while (true) {
            if (i <= len) {
                if (i < len) {


                    int charWidth = 0;
                    if (chars[i] != '$') {
                        // A newline starts the next line after itself with zero width. An overflow
                        // starts the next line at the overflowing character, whose width carries
                        // over.
                        if (chars[i] == '\n' || (currentLineWidth += charWidth = font.charWidth(chars[i])) > maxWidth) {
                            if (lineIndices.length <= ++lineCount) {
                                lineIndices = resizeIntArray(lineIndices, lineCount + 4);
                            }
                            lineIndices[lineCount] = chars[i] == '\n' ? 1 + i : i;
                            currentLineWidth = charWidth;
                        }
                        ++i;
                        continue;
                    }
                    // Skips the '$' and its color code.
                    i += 2;
                    continue;
                }
                if (lineIndices[lineCount] < len) {
                    if (lineIndices.length <= ++lineCount) {
                        lineIndices = resizeIntArray(lineIndices, lineCount + 1);
                    }
                    lineIndices[lineCount] = len;
                }
            }
            if (lineIndices.length > lineCount + 1) {
                lineIndices = resizeIntArray(lineIndices, lineCount + 1);
            }

            return lineIndices;
        }


    }

    static void drawImageTransformed(Image image, int x, int y, int anchor, int transform, Graphics g) {
        if (transform == 0) {
            drawImage2(image, x, y, anchor, g);
        } else {
            DirectUtils
                    .getDirectGraphics(g).drawImage(image, x, y, anchor, transforms[transform]);
        }

    }

    static  void drawImage2(Image image, int x, int y, int anchor, Graphics g) {
        g.drawImage(image, x, y, anchor);
    }

    static void drawTextLines(String text, int x, int y, int[] lineIndices, int startLine, int lineCount, Graphics g) {
        if (text.length() != 0) {
            // Each line needs the start of the next, so the last drawable line is one before the
            // end of the array.
            int endLine = Math.min(startLine + lineCount, lineIndices.length - 1);
            for (int i = startLine; i < endLine; ++i) {
                drawColoredText(
                        text.substring(
                                lineIndices[i],
                                Math.min(text.length(),
                                        text.charAt(lineIndices[i + 1] - 1) == '\n' ? lineIndices[i + 1] - 1 : lineIndices[i + 1])),
                        x, y, Graphics.TOP | Graphics.LEFT, g);
                y += fontHeight;
            }
        }
    }

    final static void drawShadowedText(String text, int x, int y, int anchor, Graphics g) {
        // A white copy one pixel down and right forms the shadow under the black text. Color codes
        // in the text override both colors.
        g.setColor(0xFFFFFF);
        drawColoredText(text, x + 1, y + 1, anchor, g);
        g.setColor(0);
        drawColoredText(text, x, y, anchor, g);
    }

    // '$' followed by a palette index switches the drawing color.
    final static void drawColoredText(String text, int x, int y, int anchor, Graphics g) {
        // drawString does not accept VCENTER, and pieces are drawn left to right, so every anchor
        // is turned into a top-left position first.
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
            y -= fontHeight / 2;
        }

        if ((anchor & Graphics.HCENTER) != 0) {
            anchor = anchor & ~Graphics.HCENTER | Graphics.LEFT;
            x -= font.stringWidth(text) / 2;
        }

        if ((anchor & Graphics.RIGHT) != 0) {
            anchor = anchor & ~Graphics.RIGHT | Graphics.LEFT;
            x -= font.stringWidth(text);
        }

        String subText = null;
        int currentIndex = 0;
        int codeIndex = -1;
        int prevColor = g.getColor();

        // 36 is '$'.
        while ((codeIndex = text.indexOf(36, currentIndex)) != -1) {
            if (currentIndex < codeIndex) {
                String portion = text.substring(currentIndex, codeIndex);
                g.drawString(portion, x, y, anchor);
                x += font.stringWidth(portion);
                subText = null;
            }

            // A '$' at the very end has no code, so drawing stops there.
            if (codeIndex == text.length() - 1) {

                return;
            }

            g.setColor(currentColor = colorPalette[text.charAt(codeIndex + 1)]);

            currentIndex = codeIndex + 2;
        }

        String finalText = text.substring(currentIndex, text.length());
        g.drawString(finalText, x, y, anchor);
    }

    final static void fillScreen(int color, Graphics g) {
        g.setColor(color);
        // Clears a fixed 128x160 area.
        g.fillRect(0, 0, 128, 160);
    }
    public void updateKeys() {
        // Only keys pressed during this interval and not during the previous one count as new.
        // keysDown is then cleared for the next interval.
        keysNewlyPressed = ~keysPrevious & keysDown;
        keysPrevious = keysDown;
        // The repeat count is reset when the last key was not pressed again in this interval.
        if ((keysDown & GameCanvas.lastKey) == 0) {
            GameCanvas.keyRepeatCount = 0;
        }
        keysDown = 0;
    }
    
    public void keyPressed(int keyCode) {
        int action = mapKeyCode(keyCode);
        keysDown |= action;
        keysHeld |= action;
        keysTapPending |= action;
        keysHoldPending |= action;
        keysSeen |= action;
        keysReleasedSeen |= action;
        
        // Counts repeated presses of the same key, and a different key restarts the count at 0.
        keyRepeatCount++;
        if (GameCanvas.lastKey != action) {
            GameCanvas.keyRepeatCount = 0;
        }
        GameCanvas.lastKey = action;
    }
    
    public void keyRepeated(int keyCode) {
        keysHeld |= mapKeyCode(keyCode);
    }
    
    public void keyReleased(int keyCode) {
        keysHeld &= ~mapKeyCode(keyCode);
    }
    
    // Input Processing
    
    public static boolean isKeyTriggered(int keyCode) {
        boolean result = (keysNewlyPressed & keyCode) != 0 || (keysHeld & keyCode) != 0;
        if (result && (keysTapPending & keyCode) != 0) {
            if ((keysHoldPending & keyCode) != 0) {
                keysHoldPending &= ~keyCode;
            } else {
                keysTapPending &= ~keyCode;
                result = false;
            }
        }
        return result;
    }
    
    public static boolean isKeyDown(int keyCode) {
        // True only in the interval in which the key was first pressed.
        return (keysNewlyPressed & keyCode) != 0;
    }
    
    /**
     * Each key gets its own bit so that keys can be OR-combined. Negative codes are the Nokia
     * arrows (-1 to -4), select (-5), soft keys (-6, -7) and send (-10).
     */
    private static final int mapKeyCode(int keyCode) {
        int gameKey;

        switch (keyCode) {
            case -42:
            case 42: // '*'
                gameKey = 16384;
                break;
            case -10:
                gameKey = 4194304;
                break;
            case -7:
                gameKey = 65536;
                break;
            case -6:
                gameKey = 131072;
                break;
            case -5:
                gameKey = 1048576;
                break;
            case -4:
                gameKey = 8;
                break;
            case -3:
                gameKey = 4;
                break;
            case -2:
                gameKey = 2;
                break;
            case -1:
                gameKey = 1;
                break;
            case 35: // '#'
                gameKey = 32768;
                break;
            case 48: // '0'
                gameKey = 16;
                break;
            case 49: // '1'
                gameKey = 32;
                break;
            case 50: // '2'
                gameKey = 64;
                break;
            case 51: // '3'
                gameKey = 128;
                break;
            case 52: // '4'
                gameKey = 256;
                break;
            case 53: // '5'
                gameKey = 512;
                break;
            case 54: // '6'
                gameKey = 1024;
                break;
            case 55: // '7'
                gameKey = 2048;
                break;
            case 56: // '8'
                gameKey = 4096;
                break;
            case 57: // '9'
                gameKey = 8192;
                break;
            default:
                // Unknown keys map to bit 31, which no named key uses.
                gameKey = Integer.MIN_VALUE;
                break;
        }

        return gameKey;
    }
}
