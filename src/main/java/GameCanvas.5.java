import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable
{
    
    static final Font font;
    static int fontHeight;
    static final int lineHeight;
    static int frameRate;
    static boolean exitRequested;
    static int menuIndex;
    static int itemCount;
    static int cursorPos;
    static int animTimer;
    static int keysHeld2;
    static boolean dataLoaded;
    static boolean running;
    static String[] answerNames;
    static byte[] answerData;
    static byte[] missionBytesA;
    static byte colorIndexA;
    static byte bonusRate;
    static byte coinReward;
    static String[] treasureNames;
    static String[] dialogNames;
    static byte[][] playerStats;
    static byte[][] buffers;
    static byte[] eventTable;
    static int[] costTable;
    static byte[] animFrames2;
    static int[] itemPrices;
    static byte[] bonusTable;
    static byte defaultSpeed;
    static byte[] gridRowCounts;
    static byte byteStateA;
    static byte byteStateB;
    static byte[] cellCounts;
    static String[][] animFrames;
    static byte[] fadeBytes;
    static boolean choiceConfirmed;
    static int countB;
    static byte[] cityData;
    static byte[] finalStats;
    static byte[][][] cityLinksA;
    static byte[][][] cityLinksB;
    static byte actionType2;
    static byte actionParam;
    static byte[] actionArgs;
    static byte[] mapMeta;
    static int age;
    static int gold;
    static byte byteZero;
    static byte brightness;
    static byte[] bytesB2;
    static byte[] bytesC2;
    static byte[] damageTable;
    static byte[] bytesE2;
    static byte[] activeList;
    static byte byteR;
    static byte[] equipIndex;
    static byte byteT;
    static SpriteSheet resources;
    static byte[] bytesL2;
    static int cmpValue;
    static Graphics backBuffer;
    static int[] intTable2;
    static Vector entries;
    static byte byteA3;
    static int countAA;
    static int columnLimit;
    static int dialogMode;
    static String dialogText;
    static int countAD;
    static byte byteB3;
    static byte[] pairIds;
    static String[] pairTexts;
    static int[][] pairLines;
    static int countAF;
    static int countAG;
    static int activeIndex;
    static int charIndex;
    static short[] cardValues;
    static byte cursorPosB;
    static boolean[] availableFlags;
    static byte[] bytesP2;
    static boolean flagG;
    static String currentTitle;
    static int[] intArrayN;
    static byte animStep;
    static int countAM;
    static int countAN;
    static int countAO;
    static int countAP;
    static int countAQ;
    private static byte[] resourceBytes;
    private static int byteCursor;
    static boolean autoAdvance;
    
    static {
        font = Font.getFont(32, 0, 8);
        GameCanvas.fontHeight = GameCanvas.font.getHeight();
        lineHeight = GameCanvas.fontHeight;
        GameCanvas.frameRate = 60;
        GameCanvas.animTimer = 0;
        GameCanvas.keysHeld2 = 0;
        GameCanvas.running = true;
        GameCanvas.defaultSpeed = 10;
        GameCanvas.byteZero = 0;
        GameCanvas.brightness = 100;
        GameCanvas.entries = new Vector(5, 1);
        GameCanvas.dialogMode = 0;
        GameCanvas.pairIds = new byte[] { -1, -1 };
        GameCanvas.pairTexts = new String[2];
        GameCanvas.pairLines = new int[2][];
        GameCanvas.cardValues = new short[5];
        GameCanvas.autoAdvance = false;
    }
    
    static void loadLevel(final byte b) {
        GameCanvas.byteZero = b;
        GameCanvas.resourceBytes = GameCanvas.mapMeta;
        GameCanvas.byteCursor = b * 14;
        readBytes(GameCanvas.playerStats[0], GameCanvas.playerStats[0].length);
        if (GameCanvas.playerStats[0][12] == 15) {
            final byte city = GameCanvas.playerStats[0][12] = (byte)nextRandom(8);
            GameCanvas.cityLinksA[city][1] = addEdgeByte(GameCanvas.cityLinksA[city][1], GameCanvas.byteZero, true);
            GameCanvas.cityLinksB[city][1] = addEdgeByte(GameCanvas.cityLinksB[city][1], (byte)100, true);
        }
        GameCanvas.playerStats[0][0] = ((b == 0) ? 0 : GameCanvas.playerStats[b][0]);
        GameCanvas.byteT = GameCanvas.playerStats[0][12];
        grantItem(addGroupOffset(3, readUnsignedByte()));
        grantItem(addGroupOffset(3, readUnsignedByte()));
        GameCanvas.byteCursor = 57 + b;
        GameCanvas.age = readByte();
        if (GameCanvas.byteZero == 0) {
            GameCanvas.animTimer = 13;
            GameCanvas.byteCursor = 65;
            final byte byte1 = readByte();
            GameCanvas.answerData = readBytes(null, byte1 * 7);
            GameCanvas.answerNames = new String[byte1];
            for (int i = 0; i < byte1; ++i) {
                GameCanvas.answerNames[i] = readString();
            }
        }
        else {
            GameCanvas.dialogNames[0] = GameCanvas.dialogNames[b];
            GameCanvas.animTimer = 19;
        }
        GameCanvas.resourceBytes = null;
        for (int j = 3; j <= 8; ++j) {
            for (int k = GameCanvas.playerStats[0][j] / 30, l = 1; l <= k; ++l) {
                addItem(addGroupOffset(1, 8 + (j - 3) * 3 + l - 1), false);
            }
        }
        GameCanvas.flagG = (b == 0);
        for (int n = 0; n < GameCanvas.finalStats.length; ++n) {
            GameCanvas.finalStats[n] = (byte)(GameCanvas.cityData[n * 5 + 3] * 3 / 4 + nextRandom(GameCanvas.cityData[n * 5 + 3] / 2));
        }
        for (int n2 = 0; n2 < GameCanvas.eventTable.length; n2 += 3) {
            if (GameCanvas.eventTable[n2] == b) {
                GameCanvas.damageTable[GameCanvas.eventTable[n2 + 1]] = GameCanvas.eventTable[n2 + 2];
            }
        }
        GameCanvas.brightness = GameCanvas.playerStats[0][2];
        GameCanvas.gold = 500;
    }
    
    static int getPlayerStat(final int n) {
        return getStat(0, n);
    }
    
    static int getStat(final int n, final int n2) {
        int n3 = GameCanvas.playerStats[n][n2] & 0xFF;
        if (n2 == 1) {
            n3 /= 2;
        }
        else if (n2 >= 3 && n2 <= 8) {
            n3 /= 30;
        }
        else if (n2 == 9) {
            n3 -= 50;
        }
        return n3;
    }
    
    static boolean hasFlag(final int n, final int n2) {
        return (GameCanvas.autoAdvance && n == 0) || 0 != (GameCanvas.playerStats[n][10] & 1 << n2);
    }
    
    static void changeStat(int n, int n2) {
        int n3 = 100;
        if (n == 1) {
            n3 = 200;
            if (GameCanvas.equipIndex[0] != -1) {
                n3 += GameCanvas.bonusTable[GameCanvas.equipIndex[0]];
            }
        }
        else if (n == 2) {
            n3 = GameCanvas.brightness;
        }
        else if (n == 4 && GameCanvas.equipIndex[1] != -1 && GameCanvas.animTimer >= 20) {
            n3 += GameCanvas.bonusTable[GameCanvas.equipIndex[1]];
        }
        n2 = ((GameCanvas.playerStats[0][n] & 0xFF) + n2 > n3) ? n3 : ((GameCanvas.playerStats[0][n] & 0xFF) + n2);
        if (n2 < 0) {
            n2 = 0;
        }
        if (n >= 3 && n <= 8) {
            final int n4 = n2 / 30;
            for (int i = 1; i <= n4; ++i) {
                addItem(addGroupOffset(1, 8 + (n - 3) * 3 + i - 1), false);
            }
        }
        GameCanvas.playerStats[0][n] = (byte)n2;
    }
    
    static byte pickGroup(byte b) {
        byte b2 = -1;
        while ((b -= GameCanvas.gridRowCounts[++b2]) >= 0) {}
        return b2;
    }
    
    static byte[] findReadyItems() {
        final byte b = GameCanvas.gridRowCounts[2];
        final byte[] array = new byte[b];
        if (GameCanvas.availableFlags == null) {
            GameCanvas.availableFlags = new boolean[b];
        }
        for (int i = 0; i < b; ++i) {
            int b2 = i * GameCanvas.defaultSpeed;
            GameCanvas.availableFlags[i] = true;
            for (int j = 0; j < GameCanvas.defaultSpeed; ++j) {
                if (GameCanvas.bytesE2[GameCanvas.byteStateA + j] < GameCanvas.cellCounts[b2]) {
                    GameCanvas.availableFlags[i] = false;
                    break;
                }
                ++b2;
            }
            array[i] = (byte)(GameCanvas.byteStateB + i);
        }
        return array;
    }
    
    static byte[] collectActive(final byte b, final byte[] array) {
        byte b2 = 0;
        for (int i = 0; i < b; ++i) {
            b2 += GameCanvas.gridRowCounts[i];
        }
        final int n = b2 + GameCanvas.gridRowCounts[b];
        int n2 = 0;
        for (byte b3 = b2; b3 < n; ++b3) {
            if (array[b3] > 0) {
                ++n2;
            }
        }
        final byte[] array2 = new byte[n2];
        int n3 = 0;
        for (byte b4 = b2; b4 < n; ++b4) {
            if (array[b4] > 0) {
                array2[n3++] = b4;
            }
        }
        return array2;
    }
    
    static byte consumeItem(final byte b) {
        if (--GameCanvas.bytesE2[b] <= 0) {
            final int addGroupOffset = addGroupOffset(2, b);
            final int n = addGroupOffset / 8;
            GameCanvas.bytesB2[n] &= (byte)~(1 << addGroupOffset % 8);
            if (GameCanvas.animTimer == 55 || GameCanvas.animTimer == 26) {
                GameCanvas.activeList = null;
                GameCanvas.activeList = collectActive(GameCanvas.byteR, GameCanvas.bytesE2);
            }
        }
        return GameCanvas.bytesE2[b];
    }
    
    static int calcItemPrice(final byte b, final boolean b2) {
        int n = 0;
        int n2 = 0;
        for (int i = 0; i < 8; ++i) {
            if (GameCanvas.cityData[i * 5 + 4] == b) {
                n = 1;
                n2 = ((i == GameCanvas.byteT) ? 1 : 0);
                if (n2 != 0) {
                    break;
                }
            }
        }
        final int n3 = GameCanvas.itemPrices[b] * GameCanvas.finalStats[GameCanvas.byteT] / ((n != 0 && n2 == 0) ? 20 : 100);
        int n4 = (b2 ? (hasFlag(0, 6) ? ((n3 << 1) * (80 - Math.abs(getPlayerStat(9))) / 80) : (n3 << 1)) : (hasFlag(0, 6) ? (n3 * (80 + Math.abs(getPlayerStat(9))) / 80) : n3));
        if (n4 <= 0) {
            n4 = 1;
        }
        return n4;
    }
    
    static boolean isFlagSet(final int n, final boolean b) {
        return ((b ? GameCanvas.bytesC2 : GameCanvas.bytesB2)[n / 8] & 1 << n % 8) != 0x0;
    }
    
    static void grantItem(final int n) {
        addItem(n, true);
    }
    
    static void addItem(final int n, final boolean b) {
        if (n <= 255) {
            final int n2 = n / 8;
            GameCanvas.bytesB2[n2] |= (byte)(1 << n % 8);
            GameCanvas.bytesC2[n2] |= (byte)(1 << n % 8);
            final int group = groupOf(n);
            if (group == 1) {
                if (n - GameCanvas.colorIndexA < 8) {
                    final byte[] array = GameCanvas.playerStats[0];
                    final int n3 = 10;
                    array[n3] |= (byte)(1 << n - GameCanvas.colorIndexA);
                }
            }
            else if (group == 2) {
                final byte[] bytesE2 = GameCanvas.bytesE2;
                final int subtractGroupOffset = subtractGroupOffset(group, n);
                ++bytesE2[subtractGroupOffset];
            }
            else if (group == 3) {
                GameCanvas.buffers[0] = addEdgeByte(GameCanvas.buffers[0], subtractGroupOffset(group, n), false);
            }
            if (GameCanvas.animTimer >= 20 && GameCanvas.animTimer != 43 && b) {
                showDialog(new StringBuffer().append("\u5f97\u5230:").append(getItemName(n)).toString(), n);
            }
        }
    }
    
    static void removeItem(final int n) {
        showDialog(new StringBuffer().append("\u5931\u53bb:").append(getItemName(n)).toString(), n);
        if (2 == groupOf(n)) {
            consumeItem(subtractGroupOffset(2, n));
        }
        else {
            final int n2 = n / 8;
            GameCanvas.bytesB2[n2] &= (byte)~(1 << n % 8);
        }
    }
    
    static void adjustMorale(final int n, final int n2) {
        final byte[] array = GameCanvas.damageTable;
        final int n3 = n;
        array[n3] += (byte)n2;
        if (GameCanvas.damageTable[n] < 0) {
            GameCanvas.damageTable[n] = 0;
        }
        if (GameCanvas.damageTable[n] > 100) {
            GameCanvas.damageTable[n] = 100;
        }
        int n4 = 0;
        int colorIndexA = GameCanvas.colorIndexA;
        for (int i = 0; i < GameCanvas.colorIndexA; ++i) {
            if (GameCanvas.damageTable[i] >= 0) {
                n4 += GameCanvas.damageTable[i];
            }
            else {
                --colorIndexA;
            }
        }
        GameCanvas.damageTable[GameCanvas.damageTable.length - 1] = (byte)(n4 / colorIndexA);
    }
    
    static void updateStat(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        changeStat(n, ((nextRandom(GameCanvas.playerStats[0][11]) > 50) ? 2 : 1) * (((GameCanvas.cmpValue == 100) ? n3 : n4) / (((GameCanvas.playerStats[0][n] & 0xFF) - (GameCanvas.playerStats[GameCanvas.actionArgs[1]][n2] & 0xFF)) / n5 + ((GameCanvas.cmpValue == 100) ? n6 : n7))));
    }
    
    static void layoutSprites(final int n) {
        final int n2 = GameCanvas.actionParam / 9;
        byte b;
        int n3;
        if (n < 6) {
            // both sides are evaluated, so a random number is always drawn here
            if ((n == 0 || n == 2) & nextRandom(3) < 2) {
                b = 23;
                n3 = 25;
            }
            else {
                b = 21;
                n3 = 18;
            }
        }
        else if (n == 7 && nextRandom(3) == 0) {
            b = 24;
            n3 = 30;
        }
        else {
            b = (byte)((nextRandom(2) == 0) ? 20 : 22);
            n3 = 25;
        }
        GameCanvas.bytesL2[n + 9] = b;
        GameCanvas.bytesL2[n] = (byte)(n3 - n2);
    }
    
    static void setAction(final byte b, final byte b2, final byte b3, final byte b4) {
        GameCanvas.actionType2 = b;
        GameCanvas.actionParam = b2;
        if (GameCanvas.actionArgs == null) {
            GameCanvas.actionArgs = new byte[2];
        }
        GameCanvas.actionArgs[0] = b3;
        GameCanvas.actionArgs[1] = b4;
        if (GameCanvas.actionType2 == 23) {
            GameCanvas.cursorPosB = (byte)((GameCanvas.byteT == 14) ? 3 : 14);
            advanceClock(distanceBetween(GameCanvas.byteT, GameCanvas.cursorPosB));
            GameCanvas.byteT = GameCanvas.cursorPosB;
            advanceClock(GameCanvas.animFrames2[GameCanvas.actionType2]);
        }
        else if (GameCanvas.actionType2 >= 3) {
            if (GameCanvas.actionType2 == 20 || GameCanvas.actionType2 == 22) {
                GameCanvas.actionType2 = 21;
            }
            GameCanvas.animTimer = GameCanvas.actionType2 + 37;
            advanceClock(GameCanvas.animFrames2[GameCanvas.actionType2]);
        }
    }
    
    static void clearPending() {
        final byte[] pairIds = GameCanvas.pairIds;
        final int n = 1;
        final byte n2 = -1;
        pairIds[0] = (pairIds[n] = n2);
        GameCanvas.activeIndex = -1;
        final String[] pairTexts = GameCanvas.pairTexts;
        final int n3 = 1;
        final String s = null;
        pairTexts[0] = (pairTexts[n3] = s);
    }
    
    static void showMessage(byte b, final String s) {
        if (b < -1) {
            b = GameCanvas.fadeBytes[b & 0x7F];
        }
        if (b != 0) {
            GameCanvas.byteB3 = b;
        }
        String s2 = new StringBuffer().append("$\u0006").append(GameCanvas.dialogNames[b]).append(":$").append('\u0005').append(s).toString();
        GameCanvas.activeIndex = ((b <= 0) ? 1 : 0);
        GameCanvas.pairIds[GameCanvas.activeIndex] = b;
        GameCanvas.pairTexts[GameCanvas.activeIndex] = s2;
        GameCanvas.pairLines[GameCanvas.activeIndex] = wrapTextLines(s2, 99);
        GameCanvas.charIndex = 0;
        GameCanvas.countAF = 0;
        GameCanvas.countAG = 0;
        GameCanvas.animTimer = 21;
        GameCanvas.keysHeld2 = 2;
    }
    
    static void showDialog(final String dialog_Text, final int giveAway) {
        GameCanvas.countAD = giveAway;
        GameCanvas.dialogText = dialog_Text;
        GameCanvas.dialogMode = 1;
    }
    
    static void showOptions(final String s, final boolean b) {
        int start = 0;
        while (start < s.length()) {
            int index = s.indexOf(124, start);
            if (index == -1) {
                index = s.length();
            }
            GameCanvas.entries.addElement(s.substring(start, index));
            start = index + 1;
        }
        GameCanvas.byteA3 = 0;
        if (GameCanvas.entries.size() == 1) {
            GameCanvas.entries.addElement("\u662f");
            GameCanvas.entries.addElement("\u5426");
        }
        else if (b) {
            // rotate the answers by a random count, remembering where the first one ends up
            final int arrangementIndices = GameCanvas.entries.size() - 1;
            int rotations;
            GameCanvas.byteA3 = (byte)(rotations = nextRandom(arrangementIndices));
            while (rotations-- > 0) {
                final Object element = GameCanvas.entries.elementAt(arrangementIndices);
                GameCanvas.entries.removeElementAt(arrangementIndices);
                GameCanvas.entries.insertElementAt(element, 1);
            }
        }
        GameCanvas.intTable2 = wrapTextLines((String)GameCanvas.entries.elementAt(0), 110);
        GameCanvas.columnLimit = (byte)(GameCanvas.entries.size() - 1);
        GameCanvas.countAA = 0;
        GameCanvas.dialogMode = 2;
    }
    
    static void markVisited(final int n) {
        final int n2 = n / 8;
        GameCanvas.bytesP2[n2] |= (byte)(1 << n % 8);
        GameCanvas.animStep = 0;
    }
    
    static boolean isLocked(final int n) {
        return GameCanvas.flagG && (GameCanvas.bytesP2[n / 8] & 1 << n % 8) == 0x0;
    }
    
    static boolean drawTitle(final String s, final Graphics graphics) {
        if (GameCanvas.currentTitle != s) {
            GameCanvas.countAP = 118;
            GameCanvas.countAQ = GameCanvas.fontHeight * 3 + 6;
            GameCanvas.countAN = (128 - GameCanvas.countAP) / 2;
            GameCanvas.countAO = (160 - GameCanvas.countAQ) / 2;
            GameCanvas.currentTitle = s;
            GameCanvas.intArrayN = wrapTextLines(GameCanvas.currentTitle, GameCanvas.countAP - 8);
            GameCanvas.countAM = 0;
        }
        drawCenteredFrame(GameCanvas.countAP, GameCanvas.countAQ, graphics);
        graphics.setColor(16777215);
        drawTextLines(GameCanvas.currentTitle, GameCanvas.countAN + 3, GameCanvas.countAO + 3, GameCanvas.intArrayN, GameCanvas.countAM, 3, graphics);
        if (isKeyDown(7542282) && (GameCanvas.countAM += 3) >= GameCanvas.intArrayN.length - 1) {
            GameCanvas.currentTitle = null;
            GameCanvas.intArrayN = null;
            return false;
        }
        return true;
    }
    
    boolean renderFrame(final Graphics graphics) {
        final boolean b = GameCanvas.dialogMode == 0;
        switch (GameCanvas.dialogMode) {
            case 1: {
                final boolean noItem = (GameCanvas.countAD == -1);
                final int width = GameCanvas.font.stringWidth(GameCanvas.dialogText) + 20;
                final int n = GameCanvas.fontHeight + 6 + 6 + (noItem ? 0 : 36);
                drawCenteredFrame(width, n, graphics);
                final int n2 = (128 - width) / 2;
                final int n3 = (160 - n) / 2;
                graphics.translate(n2, n3);
                if (!noItem) {
                    drawSlot(GameCanvas.countAD, (width - 26) / 2, 3, false, graphics);
                }
                graphics.setColor(16777215);
                drawColoredText(GameCanvas.dialogText, width / 2, n - 5, 33, graphics);
                graphics.translate(-n2, -n3);
                if (isKeyDown(7542282)) {
                    GameCanvas.dialogMode = 0;
                    GameCanvas.dialogText = null;
                    break;
                }
                break;
            }
            case 2: {
                final int width2 = 115;
                moveCursorVertical();
                final int n4 = (GameCanvas.intTable2.length - 1 + GameCanvas.columnLimit) * GameCanvas.fontHeight + 4 + 4 + 2 + 2;
                drawScreenImage(graphics);
                drawCenteredFrame(width2, n4, graphics);
                final int n5 = (128 - width2) / 2;
                final int n6 = (160 - n4) / 2;
                graphics.setColor(16777215);
                drawTextLines((String)GameCanvas.entries.elementAt(0), n5 + 4, n6 + 4, GameCanvas.intTable2, 0, GameCanvas.intTable2.length - 1, graphics);
                int n7 = n6 + 4 + (4 + (GameCanvas.intTable2.length - 1) * GameCanvas.fontHeight);
                for (int i = 1; i < GameCanvas.entries.size(); ++i) {
                    if (i == GameCanvas.countAA + 1) {
                        graphics.setColor(1118549);
                        graphics.fillRect(n5 + 4, n7, width2 - 8, GameCanvas.fontHeight);
                        graphics.setColor(61695);
                    }
                    else {
                        graphics.setColor(13619694);
                    }
                    drawColoredText((String)GameCanvas.entries.elementAt(i), n5 + 4, n7, 20, graphics);
                    n7 += GameCanvas.fontHeight;
                }
                if (isKeyDown(5374464)) {
                    GameCanvas.dialogMode = 0;
                    GameCanvas.choiceConfirmed = (GameCanvas.byteA3 == GameCanvas.countAA);
                    GameCanvas.byteA3 = (byte)((GameCanvas.countAA - GameCanvas.byteA3 + GameCanvas.columnLimit) % GameCanvas.columnLimit);
                    GameCanvas.entries.removeAllElements();
                    break;
                }
                break;
            }
            default: {
                break;
            }
        }
        return b;
    }
}
