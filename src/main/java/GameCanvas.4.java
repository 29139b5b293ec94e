import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Script runner, clock helpers, fade-in effect and reset routines of the game canvas.
// The remaining members of this class are declared in its other parts.
public class GameCanvas extends FullCanvas implements Runnable {
    static final Font font = Font.getFont(32, 0, 8);
    static int fontHeight = font.getHeight();
    static final int lineHeight = fontHeight;
    static int frameRate = 60;
    static boolean stateFlag;
    static int menuIndex;
    static int auxCounter;
    static int fadeStep;
    static Random random = new Random(System.currentTimeMillis());
    static String messageText;
    static int animTimer = 0;
    static boolean updateFlag;
    static long lastTimeMillis;
    static boolean optionFlag = true;
    static byte[] dataBuffer;
    static byte modeValue;
    static byte levelValue;
    static String[] dialogNames;
    static byte[][] playerStats;
    static byte[][] buffers;
    static byte[][] dataBlocks;
    static String[] group3Names;
    static String[] itemNames;
    static int[] itemPrices;
    static int itemCount;
    static byte[][] frameBytes;
    static String[][] animFrames;
    static byte[] animBytes;
    static int[] entryLinks;
    static byte[] fadeBytes;
    static boolean choiceConfirmed;
    static int currentEntry;
    static int scriptPos;
    static int savedAnimTimer;
    static byte[][] cityRoutes;
    static byte[] finalStats;
    static byte[][][] cityLinksA;
    static byte[][][] cityLinksB;
    static int timerValue;
    static boolean skipFlag = false;
    static byte[] iconIndices;
    static byte[] eventBytes;
    static int gameTime;
    static int age;
    static int lifespan;
    static int gold;
    static byte byteZero = 0;
    static byte brightness = 100;
    static byte[] flagBytes;
    static byte[] damageTable;
    static byte[] itemOwned;
    static byte[] buyStock;
    static byte[] equipIndex;
    static byte regionIndex;
    static int locationId;
    static int selectedId;
    static int actionType;
    static byte locationMode;
    static boolean endingShown;
    static byte subPhase;
    static byte[] presentIds;
    static String[] listNames;
    static SpriteSheet musicPlayer;
    static SpriteSheet skillSprites;
    static SpriteSheet effectPlayer;
    static SpriteSheet bgPlayer;
    static SpriteSheet ambientPlayer;
    static int cmpValue;
    static int[] indices;
    static Graphics backBuffer;
    static int waitCounter;
    static byte actionParam;
    static byte currentTrack = -1;
    static boolean flipPending = false;
    static byte[] markBytes;
    static byte animStep;
    static int sessionCounter = 0;

    /**
     * Grows a centred window over a white screen in 16 steps of fadeStep and shows the screen
     * image through it, on a 128x160 screen. Example: step 8 gives a 64x80 window at (32,40).
     * Returns true when no fade is pending or the last step has been drawn.
     */
    static boolean drawFadeIn(Graphics g) {
        if(fadeStep > 15 || !flipPending) {
            return true;
        }
        fillScreen(0xFFFFFF, g);
        int width = 128 * fadeStep / 16;
        int height = 160 * fadeStep / 16;
        int left = (128 - width) / 2;
        int top = (160 - height) / 2;
        g.setClip(left, top, width, height);
        drawScreenImage(g);
        // The clip is reset before the border is drawn so the frame is not cut off; width - 1 and
        // height - 1 keep it inside the window.
        g.setClip(0, 0, 128, 160);
        g.setColor(9266231);
        g.drawRect(left, top, width - 1, height - 1);
        if(fadeStep == 15) {
            flipPending = false;
            frameRate = 60;
            return true;
        }
        return false;
    }

    /**
     * Ops 1 to 6 mean <, ==, <=, >, !=, >= with the second argument on the left; any other op
     * gives false.
     */
    static boolean compareByOp(int indexInput, int conditionType, int inputIndex) {
        switch(indexInput) {
        case 1:
            return conditionType < inputIndex;
        case 2:
            return conditionType == inputIndex;
        case 3:
            return conditionType <= inputIndex;
        case 4:
            return conditionType > inputIndex;
        case 5:
            return conditionType != inputIndex;
        case 6:
            return conditionType >= inputIndex;
        }
        return false;
    }

    static int firstEntry(boolean show) {
        // true scans the entries from itemCount to the end, false only the entries below
        // itemCount.
        return runEntries(show ? itemCount : 0, show ? frameBytes.length : itemCount);
    }

    // Each entry begins with a list of conditions; the first entry whose conditions all hold is started.
    static int runEntries(int start, int end) {
        // The clock has 4320 units a year, so age * 4320 is age in clock units. Example: age 61
        // gives 263520, which is past the base lifespan of 259200.
        if(age * 12 * 30 * 12 > lifespan) {
            playerStats[0][2] = -1;
        }
        byte matchedId = 0;
        boolean anyMatched = false;
        for(int entry = start; entry < end; entry++) {
            if((0x4 & animBytes[entry]) != 0) {
                continue;
            }
            byte[] script = frameBytes[entry];
            byte condEnd = script[0];
            int pos = 1;
            int orCount = 0;
            while(true) {
                if(pos > condEnd) {
                    startEntry(entry);
                    return entry;
                }
                int op = script[pos] & 240;
                boolean matched = true;
                switch(op) {
                case 0:
                case 16:
                    matched = (script[pos] & 31) == locationId;
                    break;
                case 32:
                    matched = (script[pos] & 15) == byteZero;
                    break;
                case 48:
                    matched = (script[pos] & 15) == regionIndex;
                    break;
                case 64: {
                    int kind = script[pos] & 15;
                    int state = (animBytes[script[++pos] & 255]) & 3;
                    matched = (kind == 0 && (state & 1) == 0) || (kind == 3 && (state & 2) == 2) || (kind == 1 && (state & 3) == 1);
                    break;
                }
                case 80:
                    matched = isFlagSet(script[++pos] & 255, false);
                    break;
                case 96:
                    matched = (script[pos] & 15) != byteZero;
                    break;
                case 112:
                    matched = actionType == (script[++pos] & 255);
                    break;
                case 128: {
                    int cmpOp = script[pos] & 15;
                    matched = compareByOp(cmpOp, damageTable[resolveVar(script[++pos])], script[++pos] & 255);
                    break;
                }
                case 144:
                    if((script[pos] & 8) == 0) {
                        if((script[pos + 1] & 255) == 2) {
                            // Stat 2 is compared signed so the -1 written above stays -1; other
                            // stats are read unsigned, 0 to 255. Operands are evaluated left to
                            // right, so op, index and limit bytes are read in that order.
                            matched = compareByOp(script[pos++] & 7, playerStats[0][2], script[++pos] & 255);
                        } else {
                            matched = compareByOp(script[pos++] & 7, 0xFF & playerStats[0][script[pos] & 255], script[++pos] & 255);
                        }
                    } else if((script[pos + 1] & 15) == 15) {
                        // The gold target has 20 bits: the high nibble of the first byte gives
                        // bits 16 to 19, the next two bytes the low 16. Example: 0x1F, 0x86, 0xA0
                        // gives 100000.
                        matched = compareByOp(script[pos++] & 7, gold, (script[pos] & 240) << 12 | (script[++pos] << 8 | script[++pos] & 255) & 65535);
                    } else {
                        matched = compareByOp(script[pos++] & 7, indices[script[pos] & 255], (script[++pos] << 8 | script[++pos] & 255) & 65535);
                    }
                    break;
                case 160: {
                    // Bits 2 and 3 pick the clock field (year, month, day, unit); bits 0 and 1
                    // pick the test.
                    int clockValue = getClockField((script[pos] & 15) >> 2);
                    int cmpKind = script[pos] & 3;
                    byte operand = script[++pos];
                    if(cmpKind == 0) {
                        matched = clockValue == operand;
                    } else if(cmpKind == 1) {
                        // The operand's high nibble is the divisor and its low nibble the
                        // remainder: 0x31 on the day field holds on days 1, 4, 7 and so on. A zero
                        // divisor throws ArithmeticException.
                        matched = clockValue % ((operand >> 4) & 15) == (operand & 15);
                    } else if(cmpKind == 2) {
                        matched = clockValue > operand;
                    } else {
                        matched = clockValue < operand;
                    }
                    break;
                }
                case 176:
                    // the next conditions form an OR group
                    orCount = (script[pos] & 15) + 1;
                    matched = false;
                    anyMatched = false;
                    break;
                case 192:
                case 208: {
                    // The 12-bit delay comes from the opcode's low nibble and the next byte; the
                    // third byte names an entry whose start time is in entryLinks. 192 needs more
                    // than delay units to have passed, 208 fewer; a never-started entry (-1) fails
                    // both. Example: delay 360 is one month.
                    int delay = (script[pos] << 8 | script[++pos] & 255) & 0xFFF;
                    int startedAt = entryLinks[script[++pos] & 255];
                    int now = gameTime;
                    matched = startedAt != -1 && (op == 192 ? delay + startedAt < gameTime : delay + startedAt > gameTime);
                    break;
                }
                case 224:
                    if((script[pos] & 255) == 224) {
                        // The matched id is kept in fadeBytes[0] so the script body can reach it
                        // through resolveVar.
                        matched = locationMode == 1 && indexOf(presentIds, (matchedId = resolveVar(script[++pos]))) != -1;
                        if(matched) {
                            fadeBytes[0] = matchedId;
                        }
                    } else {
                        byte resolved = resolveVar(script[++pos]);
                        matched = locationMode == 2 && selectedId == resolved;
                        if(matched) {
                            fadeBytes[0] = (byte) selectedId;
                        }
                    }
                    break;
                case 240:
                    matched = fadeBytes[script[pos] & 15] == regionIndex;
                    break;
                }
                pos++;
                // The 176 byte uses up one count itself, so low nibble n covers the next n
                // conditions. Later members are still read, which keeps pos aligned. The group
                // fails only if none matched, and n = 0 always fails.
                if(orCount-- > 0) {
                    anyMatched |= matched;
                    if(orCount == 0 && !anyMatched) {
                        break;
                    }
                } else if(!matched) {
                    break;
                }
            }
        }
        currentEntry = -1;
        return -1;
    }

    static void startEntry(int entry) {
        currentEntry = entry;
        // The body starts two bytes after the last condition byte. Entries below itemCount also
        // get bit 4, so they run once until opcode 112 re-enables them. The start time feeds
        // conditions 192 and 208.
        scriptPos = frameBytes[entry][0] + 2;
        animBytes[entry] |= entry < itemCount ? 0x5 : 0x1;
        entryLinks[currentEntry] = gameTime;
        savedAnimTimer = animTimer;
        clearPending();
        animTimer = 22;
    }

    static byte resolveVar(byte value) {
        // With the high bit set, the value is read from fadeBytes slot value & 127. Otherwise the
        // byte is a literal, except that a literal equal to byteZero becomes 0.
        return (value & 128) == 0 ? (value == byteZero ? 0 : value) : fadeBytes[value & 127];
    }

    static String readText(boolean ownGroup) {
        int textGroup = currentEntry;
        if(!ownGroup) {
            textGroup = frameBytes[currentEntry][++scriptPos] & 255;
        }
        String text = animFrames[textGroup][frameBytes[currentEntry][++scriptPos & 255]];
        int i = 0;
        String insert;
        for(; i < text.length(); i++) {
            char ch = text.charAt(i);
            int kind = (ch >> 8) & 255;
            int arg = ch & 255;
            // characters with a high byte of 1..3 stand for a name to insert
            if(kind > 0 && kind < 4) {
                if(kind == 1) {
                    insert = dialogNames[resolveVar((byte) arg)];
                } else if(kind == 2) {
                    insert = ((arg & 128) == 0) ? itemNames[arg] : getItemName(fadeBytes[arg & 127]);
                } else {
                    insert = group3Names[arg];
                }
                // The placeholder becomes "$", kind - 1, the name, "$" and char 5. Adding 3 plus
                // the name length lands on char 5, so i++ resumes after the insertion and names
                // are never rescanned.
                text = new StringBuffer().append(text.substring(0, i)).append("$").append((char) (kind - 1)).append(insert).append("$").append((char) 5).append(text.substring(i + 1)).toString();
                i += 3 + insert.length();
            }
        }
        return text;
    }

    // Runs the current entry's script until an opcode starts an action or the script ends.
    static void runScript() {
        byte[] script = frameBytes[currentEntry];
        scriptLoop:
        while(scriptPos < script.length) {
            step: {
                switch(script[scriptPos] & 240) {
                case 0:
                    if((script[scriptPos] & 248) == 0) {
                        // When the low three bits are zero, the next byte is a chance percent.
                        // Otherwise the damageTable value of the id in fadeBytes[0] is compared.
                        choiceConfirmed = chancePercent(script[++scriptPos] & 0xFF);
                    } else {
                        choiceConfirmed = compareByOp(script[scriptPos++] & 7, damageTable[fadeBytes[0]], script[scriptPos] & 0xFF);
                    }
                    scriptPos++;
                    continue;
                case 16: {
                    int actionId = script[scriptPos++] & 0xF;
                    // The action id has 5 bits: the opcode's low nibble, plus bit 7 of the next
                    // byte as bit 4. The low 7 bits of that byte are the argument.
                    actionId |= (script[scriptPos] >> 3) & 0x10;
                    int actionArg = script[scriptPos] & 0x7F;
                    setAction((byte) actionId, (byte) actionArg, (byte) 0, actionParam);
                    break step;
                }
                case 32: {
                    int jump = script[scriptPos] & 0xF;
                    if(jump == 3) {
                        animTimer = 88;
                        messageText = readText(true);
                        break step;
                    }
                    // Low bits 0 always jump, 1 jump when choiceConfirmed, 2 when it is not. A
                    // skipped jump steps over its one or two bytes.
                    if((jump & 3) != 0 && ((jump & 3) != 1 || !choiceConfirmed) && ((jump & 3) != 2 || choiceConfirmed)) {
                        scriptPos += (jump >> 2) == 0 ? 1 : 2;
                        continue;
                    }
                    if((jump >> 2) == 0) {
                        animBytes[currentEntry] |= 2;
                        scriptPos = 0;
                        break scriptLoop;
                    }
                    // Offsets count from the start of the body, the same base startEntry uses.
                    scriptPos = frameBytes[currentEntry][0] + 2 + (script[++scriptPos] & 0xFF);
                    continue;
                }
                case 48:
                    changeStat(script[scriptPos++] & 0xF, script[scriptPos++]);
                    continue;
                case 64: {
                    int mode = script[scriptPos++] & 0xF;
                    if(mode == 0) {
                        setAction((byte) 3, (byte) 0, (byte) 0, resolveVar(script[scriptPos]));
                        break step;
                    }
                    if(mode == 1) {
                        damageTable[resolveVar(script[scriptPos++])] = -1;
                        continue;
                    }
                    if(mode == 2) {
                        int group = (script[scriptPos] >> 4) & 15;
                        int pick;
                        // Repeats until the id is not 0, byteZero or selectedId and has not been
                        // removed by mode 1. If no candidate qualifies, this never ends.
                        for(pick = 0; pick == 0 || pick == byteZero || pick == selectedId || damageTable[pick] < 0; pick = group == 15 ? nextRandom(dialogNames.length) : dataBlocks[group][nextRandom(dataBlocks[group].length)]) {}
                        fadeBytes[script[scriptPos++] & 15] = (byte) pick;
                        continue;
                    }
                    if(mode == 3) {
                        // Mode 3 shares the flag and item handling below the switch.
                        break;
                    }
                    int group = (script[scriptPos] >> 4) & 15;
                    int item;
                    if(group == 15) {
                        item = nextRandom(itemNames.length);
                    } else {
                        int offset = 0;
                        // eventBytes holds length-prefixed lists. Example: {2,a,b,3,c,d,e} with
                        // group 1 gives offset 3 and picks c, d or e.
                        while(group-- > 0) {
                            offset += eventBytes[offset] + 1;
                        }
                        item = eventBytes[offset + 1 + nextRandom(eventBytes[offset])];
                    }
                    fadeBytes[script[scriptPos++] & 15] = (byte) addGroupOffset(2, item);
                    continue;
                }
                case 80:
                    break;
                case 96: {
                    clearPending();
                    byte previousRegion = regionIndex;
                    regionIndex = (byte) ((script[++scriptPos] >> 4) & 0xF);
                    // Region 15 returns to the region in playerStats[0][12] in mode 2. Site 15
                    // means the whole region (mode 0). Otherwise the location id is the route byte
                    // without bit 7, the bit opcode 224 toggles.
                    if(regionIndex == 15) {
                        regionIndex = playerStats[0][12];
                        locationId = 0;
                        locationMode = 2;
                    } else {
                        int site = script[scriptPos] & 0xF;
                        if(site == 15) {
                            locationMode = 0;
                        } else {
                            locationMode = 1;
                            locationId = (byte) (cityRoutes[regionIndex][site] & 127);
                        }
                    }
                    advanceClock(1);
                    endingShown = true;
                    break step;
                }
                case 112: {
                    int target = script[scriptPos + 1] & 255;
                    int change = script[scriptPos++] & 15;
                    if(change == 2) {
                        // 2 clears the started bit so the entry counts as never run; 1 disables
                        // the entry; anything else re-enables it.
                        animBytes[target] &= -2;
                    } else if(change == 1) {
                        animBytes[target] |= 4;
                    } else {
                        animBytes[target] &= -5;
                    }
                    scriptPos++;
                    continue;
                }
                case 128: {
                    int cmpOp = script[scriptPos++] & 15;
                    int limit = script[scriptPos++] & 255;
                    choiceConfirmed = compareByOp(cmpOp, cmpValue, limit);
                    continue;
                }
                case 144: {
                    int textMode = script[scriptPos] & 15;
                    String text = readText(0 == (textMode & 1));
                    if(textMode < 2) {
                        showOptions(text, true);
                        break step;
                    }
                    showMessage((byte) -1, text);
                    break step;
                }
                case 160:
                    if((script[scriptPos] & 15) == 0) {
                        byte first = resolveVar(script[++scriptPos]);
                        byte second = resolveVar(script[++scriptPos]);
                        setAction((byte) 3, (byte) 0, first, second);
                        break step;
                    }
                    choiceConfirmed = compareByOp(script[scriptPos++] & 7, playerStats[0][script[scriptPos++] & 0xFF], script[scriptPos++] & 0xFF);
                    continue;
                case 176:
                    if((script[scriptPos++] & 15) == 0) {
                        // This is a signed 24-bit amount; the first byte keeps its sign through
                        // the shift. The message shows amount / 10 truncated, so 1000 shows as
                        // 100.
                        int amount = script[scriptPos++] << 16 | (script[scriptPos++] & 255) << 8 | script[scriptPos] & 255;
                        gold += amount;
                        showDialog("金钱" + (amount > 0 ? "加" : "减") + Math.abs(amount / 10) + "两", -1);
                        break step;
                    }
                    adjustMorale(resolveVar(script[scriptPos++]), script[scriptPos++]);
                    continue;
                case 192: {
                    // Nibble 15 gives 105, stored as 100. The id and the limit go into parallel
                    // lists.
                    int limit = Math.min(100, (script[scriptPos] & 0xF) * 7);
                    int row = (script[++scriptPos] >> 4) & 0xF;
                    int col = script[scriptPos++] & 0xF;
                    cityLinksA[row][col] = appendByte(cityLinksA[row][col], resolveVar(script[scriptPos++]), false);
                    cityLinksB[row][col] = appendByte(cityLinksB[row][col], (byte) limit, false);
                    continue;
                }
                case 208:
                    // 20-bit time: 0x0, 0x01, 0x68 advances 360 units, one month.
                    advanceTime((script[scriptPos] & 0xF) << 16 | (script[++scriptPos] << 8) & 0xFF00 | script[++scriptPos] & 0xFF, 0);
                    break step;
                case 224:
                    if((script[scriptPos++] & 15) == 0) {
                        cityRoutes[(script[scriptPos] >> 4) & 0xF][script[scriptPos] & 0xF] &= 127;
                    } else {
                        cityRoutes[(script[scriptPos] >> 4) & 0xF][script[scriptPos] & 0xF] |= 128;
                    }
                    scriptPos++;
                    continue;
                case 240: {
                    int textMode = script[scriptPos] & 15;
                    byte speaker = resolveVar(script[++scriptPos]);
                    String text = readText(textMode == 0);
                    showMessage(speaker, text);
                    break step;
                }
                default:
                    break step;
                }
                // Bit 3 takes the flag from a fadeBytes slot. Low bits 2 test into
                // choiceConfirmed, 0 grants and the rest remove. Group 2 items are granted even
                // when already held.
                int flag = script[scriptPos + 1] & 0xFF;
                if((script[scriptPos] & 8) != 0) {
                    flag = fadeBytes[flag];
                }
                int flagOp;
                if((flagOp = script[scriptPos++] & 3) == 2) {
                    choiceConfirmed = isFlagSet(flag, false);
                    scriptPos++;
                    continue;
                }
                if(flagOp == 0) {
                    if(groupOf(flag) == 2 || !isFlagSet(flag, false)) {
                        grantItem(flag);
                    }
                } else {
                    removeItem(flag);
                }
            }
            scriptPos++;
            return;
        }
        // scriptPos is 0 after an explicit end, so bit 2 stays set then and is cleared only when
        // the script runs off its end.
        if(scriptPos >= script.length) {
            animBytes[currentEntry] &= -3;
        }
        if(currentEntry == 0) {
            markVisited(0);
        }
        int finished = currentEntry;
        currentEntry = -1;
        animTimer = savedAnimTimer;
        // Scanning resumes after the finished entry within its own range, so a later entry can
        // start at once.
        runEntries(finished + 1, finished < itemCount ? itemCount : frameBytes.length);
    }

    /**
     * 12 units a day, 30 days a month, 12 months a year. Example: 4700 gives year 1, month 1, day
     * 1, unit 8.
     */
    static int getClockField(int field) {
        if(field == 0) {
            return gameTime / 4320;
        }
        if(field == 1) {
            return (gameTime / 360) % 12;
        }
        return field == 2 ? (gameTime / 12) % 30 : gameTime % 12;
    }

    static void releaseResources() {
        if(bgPlayer != null) {
            bgPlayer.clearRange(-1, 0);
        }
        if(ambientPlayer != null) {
            ambientPlayer.clearRange(-1, 0);
        }
        if(effectPlayer != null) {
            effectPlayer.clearRange(-1, 0);
        }
        if(skillSprites != null) {
            skillSprites.clearRange(-1, 0);
        }
        if(musicPlayer != null) {
            musicPlayer.release();
            musicPlayer = null;
            currentTrack = -1;
        }
        // The script tables must be loaded again before runEntries or runScript.
        frameBytes = null;
        animFrames = null;
        collectGarbage();
    }

    static void stub() { }

    static void resetState() {
        // Passing the negative of gameTime winds the clock back to zero.
        advanceClock(-gameTime);
        locationMode = 0;
        actionType = 0;
        selectedId = 0;
        locationId = 0;
        currentEntry = -1;
        waitCounter = 0;
        menuIndex = 0;
        buffers[0] = null;
        buffers[0] = new byte[0];
        animStep = 0;
        // The first call sizes the arrays from dialogNames, frameBytes and itemNames, which must
        // already be loaded; later calls refill them in place.
        if(flagBytes == null) {
            flagBytes = new byte[32];
            damageTable = new byte[dialogNames.length];
            animBytes = new byte[frameBytes.length];
            entryLinks = new int[frameBytes.length];
            fadeBytes = new byte[16];
            equipIndex = new byte[3];
            itemOwned = new byte[itemNames.length];
            buyStock = new byte[itemNames.length];
            finalStats = new byte[8];
            markBytes = new byte[8];
            presentIds = new byte[10];
            listNames = new String[10];
        } else {
            fillBytes(flagBytes, 0, -1, (byte) 0);
            fillBytes(damageTable, 0, -1, (byte) 1);
            fillBytes(animBytes, 0, -1, (byte) 0);
            fillBytes(itemOwned, 0, -1, (byte) 0);
            fillBytes(markBytes, 0, -1, (byte) 0);
        }
        // -1 marks an empty slot.
        fillBytes(fadeBytes, 0, -1, (byte) -1);
        indices = null;
        indices = new int[4];
        fadeBytes[14] = 0;
        fillBytes(equipIndex, 0, -1, (byte) -1);
        // -1 means never started, which conditions 192 and 208 treat as false.
        for(int i = entryLinks.length - 1; i >= 0; i--) {
            entryLinks[i] = -1;
        }
        for(int i = 0; i < buyStock.length; i++) {
            buyStock[i] = (byte) (itemPrices[i] <= 500 ? 1 : 0);
        }
        currentTrack = -1;
    }

    static void resetTimers() {
        waitCounter = 0;
        menuIndex = 0;
        endingShown = true;
        dialogNames[0] = dialogNames[byteZero];
        skipFlag = false;
        sessionCounter = 0;
        subPhase = 0;
        // The base of 259200 is 60 years; the bonus is a month count modulo 60, times 360 units.
        // Example: brightness 100, a random value of 10 and stat 11 at 40 give 50 months, so
        // 277200. % keeps the sign, so a negative sum shortens it.
        lifespan = 259200 + (brightness / 2 + nextRandom(brightness) - playerStats[0][11] / 4) % 60 * 12 * 30;
        iconIndices[0] = iconIndices[byteZero];
    }
}
