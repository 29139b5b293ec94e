import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
    static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static int fontHeight = font.getHeight();
    static final int lineHeight = fontHeight;
    static int frameRate = 60;
    static boolean optionFlag;
    static boolean running;
    static int menuIndex;
    static int itemCount;
    static int cursorPos;
    static Random random = new Random(System.currentTimeMillis());
    static int menuChoice;
    static String storyText;
    static int currentState = 0;
    static int menuCursor = 0;
    static int pendingChoice = 0;
    static int lastKey2 = 0;
    static int lastKey;
    static int selectedIndex = -1;
    static boolean dataLoaded;
    static int saveSlot;
    static int progress;
    static int goldAmount;
    static boolean autoAdvance = true;
    static long lastTimeMillis;
    static boolean keyChanged = true;
    static boolean active = false;
    static int cursorX;
    static int cursorY;
    static String[] answerNames;
    static byte[] answerData;
    static byte[] bitmapDataB;
    static byte colorIndexA;
    static byte bonusRate;
    static byte equipmentEnd;
    static byte colorIndexD;
    static String[] messages;
    static String[] dialogNames;
    static byte[][] playerStats;
    static byte[][] cardSets;
    static byte[][] stateTables;
    static String[] statNames;
    static String[] cardNames;
    static String[] itemNames;
    static String[] cardDescriptions;
    static String[] categoryNames = {"\u4e3b\u89d2", "\u4eba\u7269", "\u6280\u80fd", "\u6b66\u827a", "\u7269\u54c1",
            "\u88c5\u5907", "\u79d8\u7c4d", "\u79f0\u53f7"};
    static int[] costTable;
    static int sizeOfPage;
    static int groupStart;
    static int groupEnd;
    static int viewLevel;
    static int categoryIndex;
    static int pageIndex;
    static String[] screenTitles;
    static int[] itemValues;
    static byte[] itemEffects;
    static String[] itemDescriptions;
    static String[] itemCategoryNames;
    static byte slotCount = 10;
    static byte[] groupSizes;
    static byte recipeBase;
    static byte recipeFirst;
    static byte itemEnd;
    static byte[] recipeData;
    static int eventLimit;
    static String[][] dialogTable;
    static boolean lastWon;
    static int currentEntry;
    static int eventIndex;
    static String[] placeNames;
    static byte[] placeTimes;
    static int[] textColors = {14483456, 47872, 255, 16776960, 16711680, 13619694, 16777215};
    static int textColor;
    static int nextTextColor;
    static String helpText;
    static String aboutText;
    static byte[] eventFlags;
    static byte gameLevel;
    static int entryCount;
    static int winnings;
    static int roundCount;
    static int winCount;
    static int spinTimer;
    static byte betStep;
    static byte[] actionArgs;
    static byte[] puzzleData;
    static byte[] iconIndices;
    static byte defaultPortrait;
    static byte[] lootTables;
    static byte[] damageTable;
    static byte[][] candidateTiles;
    static int[] handScores;
    static byte[] actionState;
    static int[] bankrolls;
    static int[] damageQueue;
    static int[] barY;
    static byte[][] battleRows;
    static byte[][] playedCards;
    static int selectedCount;
    static boolean battleReady = false;
    static int age;
    static int gold;
    static String playerName;
    static byte brightness = 100;
    static byte[] unlockFlags;
    static byte[] relations;
    static byte[] inventory;
    static byte lastSelected = -1;
    static byte[] visibleItems;
    static byte scrollLine = 0;
    static byte scrollTimer = 0;
    static byte itemCategory;
    static byte itemMenuState;
    static byte[] shopStock;
    static byte[] equipped;
    static byte currentPlace;
    static int pendingEvent;
    static int detailIndex;
    static int eventType;
    static byte visitCount;
    static boolean eventCleared;
    static byte dayCount;
    static SpriteSheet uiSprites;
    static SpriteSheet tileSprites;
    static SpriteSheet fightSprites;
    static SpriteSheet skillSprites;
    static SpriteSheet specSprites;
    static SpriteSheet charSprites;
    static SpriteSheet itemSprites;
    static Image bgImage;
    static Image splashImage;
    static Image arrowImage;
    static byte[] backgroundBytes;
    static byte scrollVelocity;
    static byte[] gameBoard;
    static byte[] gameInput;
    static byte puzzleHint;
    static byte puzzleAnswer;
    static int miniCounter;
    static int score;
    static int combo;
    static int[] earnings;
    static byte chosenItem;
    static int swapIndex;
    static int facing;
    static Graphics backBuffer;
    static int[] lineBreaks;
    static String[] saveNames;
    static Vector eventQueue = new Vector(5, 1);
    static byte choice;
    static int cursorIndex;
    static int cursorLimit;
    static int savedCursor;
    static int cursorColumns;
    static int dialogMode = 0;
    static final int[] x_positions = {1, 25};
    static final int[] y_positions = {1, 120};
    static final int maxLines = 28 / fontHeight;
    static byte[] opponentPair = {-1, -1};
    static String[] pairTexts = new String[2];
    static int[][] cardSlots = new int[2][];
    static int visibleLine;
    static int pageStart;
    static int state_21_number;
    static int charIndex;
    static int nextTextState;
    static short[] counters = new short[5];
    public static final int lineSpacing = fontHeight + 8;
    public static final int lineSpacingBase = 8 + lineSpacing;
    static boolean transitionDone = false;
    static boolean[] skillUsable;
    static byte tutorialStep;
    static int remaining = 0;
    static byte[] levelSteps = {4, 6, 8, 6, 8, 9, 9, 9, 8, 7, 8, 9, -1};
    static int tutorialOffset = 0;
    static int tutorialCursor = 0;
    private static byte[] resourceBytes;
    private static int byteCursor;
    static boolean cheatsEnabled = false;
    // key sequence that unlocks the cheats on the title screen
    static int[] maskTable = {4096, 64, 1024, 2048, 128, 1024, 4096};
    static int cheatProgress = 0;

    private void renderState(Graphics g) throws IOException {
        int _currentState = currentState;
        int _lastKey = lastKey2;
        boolean stateChanged = true;
        int _goldAmount = goldAmount;

        switch (currentState) {
            case 0:
                fillScreen(16777215, g);
                currentState = 1;
                break;

            case 1:
                if (autoAdvance) {
                    splashImage = Image.createImage("/m.png");
                }

                fillScreen(16777215, g);
                drawImageAnchored(splashImage, 64, 80, 3, g);

                switch (cursorPos) {
                    case 0:
                        break;

                    case 1:
                        loadSettings();
                        break;

                    case 2:
                        resourceBytes = null;
                        break;

                    case 3:
                        loadResource("/ss.bin");
                        messages = new String[readUnsignedByte()];

                        for (int i = 0; i < messages.length; i++) {
                            messages[i] = readString();
                        }

                        resourceBytes = null;
                        break;

                    default:
                        if (System.currentTimeMillis() - lastTimeMillis > 2000L) {
                            currentState = 2;
                        }
                }

                break;

            case 2:
                if (autoAdvance) {
                    splashImage = null;
                    splashImage = Image.createImage("/v.png");
                }

                fillScreen(16777215, g);
                drawImageAnchored(splashImage, 64, 80, 3, g);

                switch (cursorPos) {
                    case 0:
                        break;

                    case 1:
                        if (backgroundBytes == null) {
                            loadResource("/bg.png");
                            backgroundBytes = resourceBytes;
                            resourceBytes = null;
                        }

                        break;

                    default:
                        if (System.currentTimeMillis() - lastTimeMillis > 2000L) {
                            splashImage = null;
                            currentState = 10;
                        }
                }

                break;

            case 9:
                fillScreen(0, g);
                g.setColor(15658734);
                g.drawString("Sample Games", 64, 77, 33);
                g.drawString("www.studio.example", 64, 77, 17);

                if (cursorPos >= 16) {
                    running = true;
                }
                break;

            case 10: {
                if (autoAdvance) {
                    if (iconIndices != null) {
                        iconIndices[0] = defaultPortrait;
                    }

                    menuIndex = 0;
                    itemCount = 6;
                    scrollVelocity = 0;

                    try {
                        if (bgImage == null) {
                            bgImage = Image.createImage("/cover.png");
                        }

                        if (arrowImage == null) {
                            arrowImage = Image.createImage("/arrow.png");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    initTitleMenu();
                    frameRate = 35;
                }

                backBuffer.setColor(0);
                backBuffer.fillRect(0, 0, 128, 160);
                backBuffer.drawImage(bgImage, 128 - bgImage.getWidth() >> 1, 0, 0);
                drawScreenImage(g);
                String[] strings = {"\u521d\u5165\u6c5f\u6e56", "\u518d\u7eed\u524d\u7f18", "\u85cf\u7ecf\u9601",
                        "\u6c5f\u6e56\u516c\u544a", "\u6e38\u620f\u5173\u4e8e", "\u91d1\u76c6\u6d17\u624b"};
                int x = 128 - g.getFont().stringWidth(strings[menuIndex]) >> 1;
                int y = 160 - g.getFont().getHeight() - 5;
                g.setColor(16777215);
                drawColoredText(strings[menuIndex], x, y, 20, g);
                g.drawImage(arrowImage, x - arrowImage.getWidth() - 2, y + 2, 0);
                drawImageTransformed(arrowImage, x + g.getFont().stringWidth(strings[menuIndex]) + 2, y + 2, 0, 2, g);
                moveSelection();
                menuChoice = menuIndex;

                if (isKeyDown(5374464)) {
                    running = 9 == (currentState = menuChoice == 3 ? 29 : menuChoice == 5 ? 9 : 11);
                }

                int scrollStep = cursorPos / 2 - 1;
                int leftMargin = 6;
                int scrollLimit = 12;
                int initialVelocity = 1;
                menuChoice = menuIndex;

                if (scrollStep > 12 && isKeyDown(5374464)) {
                    switch (menuChoice) {
                        case 0:
                        case 1:
                        case 2:
                            currentState = 11;
                            break;

                        case 3:
                            currentState = 29;
                            break;

                        case 4:
                            currentState = 35;
                            break;

                        case 5:
                            currentState = 9;
                            break;

                        default:
                            break;
                    }

                    frameRate = 60;
                    bgImage = null;
                    collectGarbage();
                }

                if (scrollStep < 12 && scrollVelocity != 0 || !isKeyDown(2162688)) {
                    if (scrollStep <= 12 && isKeyDown(-1) && !isKeyDown(2162688)) {
                        scrollVelocity = 0;
                    }
                } else {
                    cursorPos = 26;
                    scrollVelocity = -2;
                }

                cursorPos += scrollVelocity;

                if (cursorPos < -1) {
                    scrollVelocity = -1;
                    cursorPos = -1;
                }

                if (!cheatsEnabled) {
                    if (isKeyDown(maskTable[cheatProgress])) {
                        cheatProgress++;
                        if (cheatProgress >= maskTable.length) {
                            cheatProgress = 0;
                            cheatsEnabled = true;
                            fillBytes(unlockFlags, 0, -1, (byte) -1);
                        }
                    } else if (isKeyDown(-1)) {
                        cheatProgress = 0;
                    }
                }
                break;
            }
            case 11: {
                // loads one resource group per frame while the bar fills
                frameRate = 0;
                int stepCount = 11;
                int barWidth = 100;

                drawScreenImage(g);
                drawProgressBar(14, 100, cursorPos * 100 / 11, 100, g);
                collectGarbage();
                boolean resume = menuChoice == 2;

                if (0 == cursorPos) {
                    loadData();
                    loadCities();
                } else if (1 == cursorPos) {
                    ensureResources();
                } else if (2 == cursorPos) {
                    if (!resume && tileSprites == null) {
                        tileSprites = loadResources("/tile");
                    }
                } else if (3 == cursorPos) {
                    if (charSprites == null) {
                        charSprites = loadResources("/char");
                    }
                } else if (4 == cursorPos) {
                    if (fightSprites == null) {
                        fightSprites = loadResources("/fight");
                    }
                } else if (5 == cursorPos) {
                    if (specSprites == null) {
                        specSprites = loadResources("/spec");
                    }
                } else if (6 == cursorPos) {
                    if (skillSprites == null) {
                        skillSprites = loadResources("/skill");
                    }
                } else if (7 == cursorPos) {
                    if (!resume) {
                        loadQuests();
                    }
                } else if (10 == cursorPos) {
                    if (itemSprites == null) {
                        itemSprites = loadResources("/item");
                    }
                } else if (11 == cursorPos) {
                    currentState = (menuChoice == 0) ? 12 : ((menuChoice == 1) ? 15 : 31);

                    if (currentState != 31) {
                        resetState();
                    }

                    frameRate = 60;
                }
                break;
            }
            case 12: {
                int originX = 0;
                int originY = 0;
                int columns = 2;
                int xspace = 36;
                int startX = 33;
                int yspace = 38;
                int rows = 2;

                if (autoAdvance) {
                    grantItem(0);
                    menuIndex = 0;
                    itemCount = 4;
                    drawCenteredText(messages[7], 128, 160, backBuffer);
                    dialogNames[0] = "\u5434\u8317";
                    playerStats[0][0] = 0;
                    charSprites.loadRange(0, 4, 0);

                    for (int i = 0; i < 4; i++) {
                        boolean unlocked = isFlagSet(i, true);
                        drawSlotContent(unlocked ? 0 : 42, unlocked ? i : 0, 33 + i % 2 * 36,
                                originY + lineSpacingBase + i / 2 * 38, false, backBuffer);
                    }
                }

                drawScreenImage(g);

                boolean unlocked = isFlagSet(menuIndex, true);
                drawSlotContent(unlocked ? 0 : 42, unlocked ? menuIndex : 0, 33 + menuIndex % 2 * 36,
                        originY + lineSpacingBase + menuIndex / 2 * 38, true, g);

                if (unlocked) {
                    g.setColor(0);
                    int nameY = 108;
                    drawColoredText(dialogNames[menuIndex], 65, 109, 17, g);
                    g.setColor(16777215);
                    drawColoredText(dialogNames[menuIndex], 64, 108, 17, g);
                }

                if (isKeyDown(4163)) {
                    menuIndex += 2;
                    menuIndex %= 4;
                } else {
                    moveSelection();
                }

                if (isKeyDown(5374464) && isFlagSet(menuIndex, true)) {
                    loadLevel((byte) menuIndex);
                    charSprites.unload(-1, 0);
                    uiSprites.unload(5, 0);
                }

                if (isKeyDown(2162688)) {
                    releaseResources();
                    currentState = 10;
                }

                break;
            }
            case 13:
                // character questionnaire: each answer adjusts stats or grants an item
                if (autoAdvance && menuCursor == 12) {
                    loadResource("/qa.bin");
                    cursorX = readUnsignedByte();
                    cursorY = 0;
                    bitmapDataB = new byte[cursorX];
                }
                drawScreenImage(g);
                if (!renderFrame(g)) {
                    break;
                }
                if (cursorY % 2 == 0) {
                    showOptions(readString(), true);
                } else {
                    bitmapDataB[cursorY / 2] = choice;
                    switch (cursorY / 2) {
                        case 0:
                            addStat(5 + choice, 30);
                            break;
                        case 1:
                            switch (choice) {
                                case 0:
                                    addStat(5, 15);
                                    addStat(6, 15);
                                    addStat(7, 15);
                                    addStat(8, 15);
                                    break;
                                case 1:
                                    addStat(1, 10);
                                    break;
                                case 2:
                                    addStat(11, 10);
                                    break;
                                case 3:
                                    addStat(3 + nextRandom(2), 30);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            switch (choice) {
                                case 0:
                                    addStat(1, 10);
                                    addStat(9, -10);
                                    break;
                                case 1:
                                    grantItem(addGroupOffset(1, 0));
                                    break;
                                case 2:
                                    addStat(4, 30);
                                    break;
                                case 3:
                                    grantItem(addGroupOffset(1, 1));
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 3:
                            grantItem(addGroupOffset(1, choice == 0 ? 4 + nextRandom(2) * 2 : 3 + nextRandom(2) * 4));
                            break;
                        case 4:
                            if (choice == 0) {
                                addStat(11, 10);
                            } else {
                                int item;
                                do {
                                    item = addGroupOffset(1, nextRandom(8));
                                } while (isFlagSet(item, false));
                                grantItem(item);
                            }
                            break;
                        case 5:
                            switch (choice) {
                                case 0:
                                    addStat(1, 4);
                                    addStat(6, 15);
                                    break;
                                case 1:
                                    addStat(1, 8);
                                    addStat(8, 15);
                                    break;
                                case 2:
                                    addStat(1, 6);
                                    addStat(5, 15);
                                    break;
                                case 3:
                                    addStat(1, 2);
                                    addStat(7, 15);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 6:
                            switch (choice) {
                                case 0:
                                    addStat(1, 10);
                                    break;
                                case 1: {
                                    byte highest = 0;
                                    int highestIndex = 3;
                                    for (int i = 3; i <= 8; i++) {
                                        byte stat;
                                        if ((stat = playerStats[0][i]) > highest) {
                                            highest = stat;
                                            highestIndex = i;
                                        }
                                    }
                                    addStat(highestIndex, 30);
                                    break;
                                }
                                case 2: {
                                    int item;
                                    do {
                                        item = addGroupOffset(1, nextRandom(8));
                                    } while (isFlagSet(item, false));
                                    grantItem(item);
                                    break;
                                }
                                case 3:
                                    addStat(11, 10);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                }

                if (++cursorY >= cursorX << 1) {
                    resourceBytes = null;
                    int matchCount = 0;
                    int answerIndex = 0;
                    // pick the first answer pattern that matches; 15 matches any answer
                    candidates:
                    while (answerIndex < answerData.length / cursorX) {
                        int pos = answerIndex * cursorX;
                        for (int j = 0; j < cursorX; j++) {
                            if (answerData[pos] != 15 && answerData[pos] != bitmapDataB[j]) {
                                answerIndex++;
                                continue candidates;
                            }
                            pos++;
                        }
                        dialogNames[0] = answerNames[answerIndex];
                        break;
                    }
                    answerNames = null;
                    answerData = null;
                    currentState = 19;
                }
                break;
            case 15:
                if (autoAdvance) {
                    loadNames();
                    cursorLimit = 3;
                    cursorIndex = 0;
                }

                drawBackground(g);
                drawSaveSlots(g);

                if (goldAmount == 0) {
                    if (isKeyDown(2162688)) {
                        currentState = 10;
                        releaseResources();
                    }

                    if (isKeyDown(5374464) && saveNames[cursorIndex * 3].length() > 0) {
                        saveSlot = cursorIndex;
                        progress = 0;
                        goldAmount = 1;
                    }

                    moveCursor();
                } else {
                    drawPercentBar(12, 76, progress, g);
                    if ((progress < 95) || (progress >= 100)) {
                        progress += 5;
                    }

                    if (progress == 10) {
                        new Thread(hotdog.instance).start();
                    }

                    if (progress >= 120) {
                        if (dataLoaded) {
                            currentState = 19;
                        } else {
                            showDialog("\u8bfb\u53d6\u5931\u8d25!", -1);
                            goldAmount = 0;
                        }
                    }
                }

                if (currentState != 15) {
                    charSprites.unload(-1, 0);
                    collectGarbage();
                }

                break;
            case 16:
                if (autoAdvance) {
                    loadNames();
                    cursorLimit = 3;
                    cursorIndex = 0;
                }

                drawBackground(g);
                drawSaveSlots(g);

                if (goldAmount == 0) {
                    if (!renderFrame(g)) {
                        break;
                    }

                    moveCursor();

                    if (isKeyDown(2162688)) {
                        currentState = menuCursor;
                    }

                    if (isKeyDown(5374464)) {
                        if (saveNames[cursorIndex * 3].length() > 0) {
                            goldAmount = 1;
                            showOptions(messages[8], false);
                            break;
                        }
                        goldAmount = 2;
                    }
                } else if (goldAmount == 1) {
                    if (renderFrame(g)) {
                        if (choice == 1) {
                            goldAmount = 2;
                        } else {
                            goldAmount = 0;
                        }
                    }
                } else if (goldAmount == 2) {
                    saveSlot = cursorIndex;
                    progress = 0;
                    goldAmount = 3;
                } else if (goldAmount == 3) {
                    drawPercentBar(12, 76, progress, g);
                    if ((progress < 95) || (progress >= 100)) {
                        progress += 5;
                    }

                    if (progress == 10) {
                        new Thread(hotdog.instance).start();
                    }

                    if (progress >= 120) {
                        goldAmount = 0;
                        showDialog(dataLoaded ? "\u5b58\u76d8\u6210\u529f" : "\u5b58\u76d8\u5931\u8d25!", -1);
                    }
                }

                break;
            case 19:
                loadGame();
                currentState = 20;
                break;
            case 20: {
                if (!active) {
                    drawBackground(backBuffer);
                    drawSlotSelected(-1, 2, 30, backBuffer);
                    drawOptions(backBuffer);
                    active = true;
                }

                if (!drawFadeIn(g)) {
                    break;
                }

                drawScreenImage(g);
                boolean noDialog = dialogMode == 0;

                if (noDialog) {
                    processTurn();
                }

                if (currentState == 20) {
                    if (isKeyDown(131072)) {
                        currentState = 23;
                    }

                    getDirectGraphics(g).setARGBColor(-1148804667);
                    g.fillRect(3, 3, 122, 20);
                    g.setColor(16777215);
                    drawColoredText(age + "\u5c81", 4, 3, 20, g);
                    drawColoredText(playerName, 29, 3, 20, g);
                    uiSprites.drawFrame(0, 0, 105, 3, 24, g);
                    drawColoredText("" + playerStats[0][2], 106, 3, 20, g);

                    int boxHeight = 52;
                    int slotWidth = dayCount > 8 ? 13 : 15;
                    int baseY = 129;
                    int remainingX = 116 + (remaining - dayCount + 1) * slotWidth;
                    g.setColor(15523009);
                    g.drawRect(remainingX - slotWidth / 2, baseY - 26, slotWidth, boxHeight);

                    int selectedX = 116 + (menuIndex - dayCount + 1) * slotWidth;
                    g.setColor(16777215);
                    g.drawRect(selectedX - slotWidth / 2, baseY - 26, slotWidth, boxHeight);
                }

                if (!noDialog && !renderFrame(g) || !cheatsEnabled || !isKeyDown(8192)) {
                    break;
                }

                gold += 1000;
                break;
            }
            case 21: {
                if (autoAdvance) {
                    goldAmount = 2;
                    backBuffer.setColor(13619694);
                    textColor = 13619694;
                    nextTextColor = 13619694;
                }

                if (!active) {
                    drawDialogFrame(backBuffer);
                    backBuffer.setColor(13619694);

                    for (int i = 0; i < 2; i++) {
                        if (i != state_21_number && pairTexts[i] != null) {
                            drawTextLines(pairTexts[i], x_positions[i], y_positions[i], cardSlots[i], 0, maxLines, backBuffer);
                        }
                    }

                    active = true;
                }

                if (!drawFadeIn(g)) {
                    break;
                }

                if (goldAmount == 0) {
                    currentState = menuCursor;
                } else if (goldAmount == 2) {
                    // types the current line one character per frame
                    if (isKeyDown(-1)) {
                        frameRate = 5;
                    }

                    int lineStart = cardSlots[state_21_number][pageStart + visibleLine];
                    int lineEnd = cardSlots[state_21_number][pageStart + visibleLine + 1];
                    backBuffer.setColor(textColor);
                    drawColoredText(pairTexts[state_21_number].substring(lineStart, lineStart + charIndex),
                            x_positions[state_21_number], y_positions[state_21_number] + fontHeight * visibleLine, 20,
                            backBuffer);
                    charIndex++;

                    if (lineStart + charIndex > lineEnd) {
                        charIndex = 0;
                        visibleLine++;
                        textColor = nextTextColor;

                        if ((pageStart + visibleLine) >= (cardSlots[state_21_number].length - 1)) {
                            goldAmount = 3;
                            nextTextState = 0;

                            if (cardSlots[state_21_number].length > maxLines + 1) {
                                int[] buffer = new int[visibleLine + 1];
                                System.arraycopy(cardSlots[state_21_number],
                                        cardSlots[state_21_number].length - visibleLine - 1, buffer, 0, buffer.length);
                                cardSlots[state_21_number] = null;
                                cardSlots[state_21_number] = buffer;
                            }
                        } else if (visibleLine >= maxLines) {
                            goldAmount = 3;
                            nextTextState = 2;
                            backBuffer.setColor(13619694);
                            pageStart += maxLines;
                            visibleLine = 0;
                            frameRate = 60;
                        }
                    }
                } else if (goldAmount == 3) {
                    frameRate = 60;
                    if (isKeyDown(-1)) {
                        if ((goldAmount = nextTextState) == 0) {
                            state_21_number = -1;
                        }
                        active = false;
                    }
                }

                drawScreenImage(g);

                if (state_21_number != 0 && state_21_number != 1) {
                    break;
                }

                g.setColor(12272640);
                int startX = x_positions[state_21_number] + 99 - 9;
                int startY = y_positions[state_21_number] + fontHeight * maxLines + cursorPos / 2 % 4 - 5;

                for (int i = 4; i >= 0; i--) {
                    g.drawLine(startX + i, startY + i, startX + 8 - i, startY + i);
                }

                break;
            }
            case 22:
                if (currentEntry == -1) {
                    currentState = 20;
                    break;
                }

                if (renderFrame(g)) {
                    runScript();
                }
                break;
            case 23: {
                int rowCount = 6;
                int rowHeight = fontHeight + 2;
                int boxWidth = 90;
                int cornerSize = 13;
                int boxHeight = rowHeight * 6 + 12;
                int boxX = 128 - boxWidth >> 1;
                int boxY = 160 - boxHeight >> 1;

                if (autoAdvance) {
                    cursorIndex = 0;
                    cursorLimit = 6;
                    uiSprites.load(13, 0);
                    backBuffer.setColor(0);
                    backBuffer.drawLine(boxX + 2, boxY, boxX + boxWidth - 3, boxY);
                    backBuffer.drawLine(boxX + 2, boxY + boxHeight - 1, boxX + boxWidth - 3, boxY + boxHeight - 1);
                    backBuffer.drawLine(boxX, boxY + 2, boxX, boxY + boxHeight - 3);
                    backBuffer.drawLine(boxX + boxWidth - 1, boxY + 2, boxX + boxWidth - 1, boxY + boxHeight - 3);

                    backBuffer.setColor(13619694);
                    backBuffer.drawLine(boxX + 6, boxY + 1, boxX + boxWidth - 7, boxY + 1);
                    backBuffer.drawLine(boxX + 6, boxY + boxHeight - 2, boxX + boxWidth - 7, boxY + boxHeight - 2);
                    backBuffer.drawLine(boxX + 1, boxY + 6, boxX + 1, boxY + boxHeight - 7);
                    backBuffer.drawLine(boxX + boxWidth - 2, boxY + 6, boxX + boxWidth - 2, boxY + boxHeight - 7);

                    backBuffer.setColor(13619694);
                    backBuffer.drawLine(boxX + 6, boxY + 2, boxX + boxWidth - 7, boxY + 2);
                    backBuffer.drawLine(boxX + 6, boxY + boxHeight - 3, boxX + boxWidth - 7, boxY + boxHeight - 3);
                    backBuffer.drawLine(boxX + 2, boxY + 6, boxX + 2, boxY + boxHeight - 7);
                    backBuffer.drawLine(boxX + boxWidth - 3, boxY + 6, boxX + boxWidth - 3, boxY + boxHeight - 7);

                    backBuffer.setColor(7166370);
                    backBuffer.drawLine(boxX + 6, boxY + 3, boxX + boxWidth - 7, boxY + 3);
                    backBuffer.drawLine(boxX + 6, boxY + boxHeight - 4, boxX + boxWidth - 7, boxY + boxHeight - 4);
                    backBuffer.drawLine(boxX + 3, boxY + 6, boxX + 3, boxY + boxHeight - 7);
                    backBuffer.drawLine(boxX + boxWidth - 4, boxY + 6, boxX + boxWidth - 4, boxY + boxHeight - 7);

                    uiSprites.drawFrame(13, 0, boxX, boxY, 20, backBuffer);
                    uiSprites.drawFrameTransformed(13, 0, boxX + boxWidth, boxY, 5, false, 24, backBuffer);
                    uiSprites.drawFrameTransformed(13, 0, boxX + boxWidth, boxY + boxHeight, 3, false, 40, backBuffer);
                    uiSprites.drawFrameTransformed(13, 0, boxX, boxY + boxHeight, 6, false, 36, backBuffer);
                    uiSprites.unload(13, 0);

                    backBuffer.setColor(4803963);
                    backBuffer.fillRect(boxX + 4, boxY + 4, boxWidth - 8, boxHeight - 8);

                    for (int i = 0; i < 6; i++) {
                        int textX = 64;
                        int textY = boxY + 9 + i * rowHeight;
                        backBuffer.setColor(13619694);
                        drawColoredText(messages[i], textX, textY + 1, 17, backBuffer);
                    }
                }

                drawScreenImage(g);
                moveCursor();

                g.setColor(1118549);
                int selectedY = boxY + 9 + cursorIndex * rowHeight;
                g.fillRect(boxX + 4, selectedY - 1, boxWidth - 8, fontHeight + 1);
                g.setColor(61695);
                drawColoredText(messages[cursorIndex], 64, selectedY, 17, g);
                uiSprites.drawFrame(0, 0, boxX + 7, selectedY + fontHeight / 2, 6, g);

                if (isKeyDown(2162688)) {
                    currentState = menuCursor;
                }

                if (isKeyDown(5374464)) {
                    switch (cursorIndex) {
                        case 0:
                            currentState = menuCursor;
                            break;

                        case 1:
                            currentState = 25;
                            break;

                        case 2:
                            currentState = 26;
                            break;

                        case 3:
                            currentState = 28;
                            break;

                        case 4:
                            currentState = 16;
                            break;

                        case 5:
                            currentState = 10;
                            releaseResources();
                            break;

                        default:
                            break;
                    }

                    stateChanged = false;
                }

                break;
            }
            case 25:
            case 39: {
                int detailPage = (currentState == 25) ? 0 : detailIndex;
                if (autoAdvance) {
                    uiSprites.loadRange(35, 38, 0);
                    uiSprites.load(14, 0);
                    uiSprites.load(15, 0);
                    uiSprites.load(26, 0);
                    uiSprites.load(25, 0);
                    drawItemDetail(detailPage, backBuffer);
                }

                drawScreenImage(g);

                if (isKeyDown(2162688)) {
                    currentState = menuCursor;
                    uiSprites.unloadRange(35, 38, 0);
                    uiSprites.unload(14, 0);
                    uiSprites.unload(15, 0);
                    uiSprites.unload(26, 0);
                    uiSprites.unload(25, 0);
                }

                break;
            }
            case 26:
            case 27:
            case 43:
            case 55: {
                // 26 inventory, 27 skills, 43 shop, 55 selling
                byte[] counts = currentState == 43 ? shopStock : inventory;
                int panelBottom = 153;
                int offsetX = -12;
                int offsetY = -12;
                int padding = 2;
                int gridColumns = 6;
                int gridSlots = 12;
                int textWidth = 120;

                if (autoAdvance) {
                    lastSelected = -1;
                    drawBackground(backBuffer);
                    drawFramedBox(2, 1, 124, fontHeight + 2, backBuffer);
                    drawGrid(0, 110, 21, 2, 6, backBuffer);
                    uiSprites.load(19, 0);
                    itemMenuState = 0;

                    if (currentState == 27) {
                        itemCategory = 2;
                        visibleItems = listOwnedSkills();
                        itemMenuState = 1;
                    } else {
                        itemCategory = 0;
                        visibleItems = filterItems(itemCategory, counts);
                    }

                    cursorIndex = 0;
                    cursorLimit = 12;
                    cursorColumns = 6;
                }

                drawScreenImage(g);
                drawItemPanel(g);
                drawColoredText(currentState == 27 ? screenTitles[4] : itemCategoryNames[itemCategory], 44, 2, 17, g);
                g.setColor(0);

                for (int i = 0; i < visibleItems.length; i++) {
                    itemSprites.loadFrame(visibleItems[i]);
                    drawItemIcon(visibleItems[i], 1 + i % 6 * 21, 111 + i / 6 * 21, g);
                }

                if (itemMenuState > 0) {
                    g.setColor(16711680);
                    g.drawRect(2 + 21 * (cursorIndex % 6), 111 + 21 * (cursorIndex / 6), 19, 19);
                    g.drawRect(3 + 21 * (cursorIndex % 6), 112 + 21 * (cursorIndex / 6), 17, 17);

                    if (cursorIndex < visibleItems.length) {
                        if (cursorIndex != lastSelected) {
                            scrollLine = 0;
                            scrollTimer = 0;
                            lastSelected = (byte) cursorIndex;
                        }

                        drawSlotContent(2, visibleItems[cursorIndex], 4, fontHeight + 3, false, g);
                        int textX = 32;
                        int textY = fontHeight + 3;
                        g.setColor(0);

                        if (currentState == 27 && !skillUsable[cursorIndex]) {
                            g.setColor(8947848);
                        }

                        drawColoredText(itemNames[visibleItems[cursorIndex]], 32, textY, 20, g);

                        if (currentState != 55) {
                            int effect = itemEffects[visibleItems[cursorIndex]];
                            String suffix = statNames[2];

                            if (itemCategory >= 3 && itemCategory <= 6) {
                                effect >>= 1;
                                suffix = statNames[1];
                            } else if (itemCategory == 7) {
                                suffix = "\u4f53\u529b\u4e0a\u9650";
                            } else if (itemCategory == 8) {
                                suffix = statNames[4];
                            }

                            drawColoredText("\u4f5c\u7528: " + (effect > 0 ? "+" : "") + effect + suffix, 32,
                                    textY + fontHeight, 20, g);
                        }

                        if (currentState != 43) {
                            drawColoredText("\u6570\u91cf:" + counts[visibleItems[cursorIndex]], 32,
                                    textY + (fontHeight << (currentState == 55 ? 0 : 1)), 20, g);
                        }

                        if (currentState == 43 || currentState == 55) {
                            drawMoney(getPrice(visibleItems[cursorIndex], currentState == 43), 32,
                                    textY + fontHeight * 3 - 3, false, g);
                        }

                        int[] lines = wrapTextLines(itemDescriptions[visibleItems[cursorIndex]], 120);
                        scrollTimer++;

                        if (scrollTimer >= 30) {
                            if ((scrollLine += 2) >= lines.length - 1) {
                                scrollLine = 0;
                            }
                            scrollTimer = 0;
                        }

                        drawTextLines(itemDescriptions[visibleItems[cursorIndex]], 4, 70, lines, scrollLine, 2, g);
                    }
                }

                if (currentState == 27 && cursorPos > 0 && isLocked(1)) {
                    if (!drawTitle(messages[9], g)) {
                        markTipShown(1);
                    }
                    break;
                }

                if (itemMenuState == 1) {
                    if (!renderFrame(g)) {
                        break;
                    }

                    if (cursorIndex < 6 && currentState != 27) {
                        if (cursorPos > 0 && isLocked(5)) {
                            if (!drawTitle(messages[10], g)) {
                                markTipShown(5);
                            }
                            break;
                        }

                        if (isKeyDown(65)) {
                            itemMenuState = 0;
                        }
                    }

                    moveCursorGrid();

                    if (isKeyDown(5374464)) {
                        if (currentState == 27) {
                            if (cursorIndex < visibleItems.length) {
                                if (skillUsable[cursorIndex]) {
                                    lastKey = 41;
                                    itemMenuState = 99;
                                    chosenItem = visibleItems[cursorIndex];
                                } else {
                                    showDialog(messages[11], -1);
                                }
                            }
                        } else {
                            savedCursor = cursorIndex;

                            if (cursorIndex < visibleItems.length) {
                                byte item = visibleItems[cursorIndex];

                                if (currentState == 43) {
                                    if (gold >= getPrice(visibleItems[cursorIndex], true)) {
                                        if (inventory[visibleItems[cursorIndex]] >= 99) {
                                            showDialog(messages[12] + itemNames[item], -1);
                                            itemMenuState = 11;
                                        } else {
                                            showOptions(messages[13] + " " + itemNames[item] + messages[14], false);
                                        }
                                    } else {
                                        showDialog(messages[15], -1);
                                    }
                                } else if (currentState == 55) {
                                    showOptions(messages[16] + " " + itemNames[item] + messages[17], false);
                                } else if (itemCategory < 3) {
                                    showOptions(messages[18] + " " + itemNames[item] + "?", false);
                                } else {
                                    showOptions(messages[19] + " " + itemNames[item] + "?", false);
                                }

                                itemMenuState = 9;
                            } else if (currentState == 26 && itemCategory >= 3) {
                                showOptions(messages[20] + ": "
                                        + itemNames[equipped[itemCategory < 7 ? 0 : itemCategory == 7 ? 1 : 2]] + "?",
                                        false);
                                itemMenuState = 9;
                            }
                        }
                    }
                } else if (itemMenuState == 9) {
                    if (renderFrame(g)) {
                        cursorIndex = savedCursor;

                        if (currentState == 43) {
                            if (choice < 3) {
                                int amount = choice == 0 ? 1 : choice == 1 ? 10 : 100;

                                if (amount + inventory[visibleItems[cursorIndex]] > 100) {
                                    amount = 100 - inventory[visibleItems[cursorIndex]];
                                }

                                int cost = amount * getPrice(visibleItems[cursorIndex], true);

                                if (gold >= cost) {
                                    for (int i = 0; i < amount; i++) {
                                        grantItem(addGroupOffset(2, visibleItems[cursorIndex]));
                                    }
                                    gold -= cost;
                                } else {
                                    itemMenuState = 11;
                                    showDialog("\u94b1\u4e0d\u591f.", -1);
                                }
                            }
                        } else if (currentState == 55) {
                            if (choice < 3) {
                                byte item = visibleItems[cursorIndex];
                                int sellCount = Math.min(choice == 2 ? (int) inventory[item] : 1 + choice * 9, inventory[item]);
                                int slot;

                                if (inventory[item] - sellCount <= 0 && (slot = indexOf(equipped, item)) != -1) {
                                    showDialog("\u5df2\u88c5\u5907,\u4e0d\u80fd\u5356", -1);
                                    itemMenuState = 11;
                                } else {
                                    for (int i = 0; i < sellCount; i++) {
                                        removeItem(item);
                                    }
                                    gold += getPrice(item, false) * sellCount;
                                }
                            }
                        } else if (choice == 0) {
                            if (itemCategory < 3) {
                                byte item = visibleItems[cursorIndex];
                                removeItem(item);
                                addStat(2, itemEffects[item]);
                            } else {
                                int slot = itemCategory < 7 ? 0 : itemCategory == 7 ? 1 : 2;

                                if (equipped[slot] != -1) {
                                    if (slot == 1) {
                                        brightness -= itemEffects[equipped[slot]];
                                        addStat(2, 0);
                                    } else {
                                        addStat(1 << slot, -itemEffects[equipped[slot]]);
                                    }
                                }

                                if (cursorIndex < visibleItems.length) {
                                    byte item = equipped[slot] = visibleItems[cursorIndex];

                                    if (slot == 1) {
                                        brightness += itemEffects[item];
                                    } else {
                                        addStat(1 << slot, itemEffects[item]);
                                    }
                                } else {
                                    equipped[slot] = -1;
                                }
                            }
                        }

                        itemMenuState = 1;
                    }
                } else if (itemMenuState == 11) {
                    if (renderFrame(g)) {
                        itemMenuState = 1;
                    }
                } else if (itemMenuState == 0) {
                    int arrowY = 7;
                    int arrowOffset = 20 + cursorPos / 4 % 2;
                    uiSprites.drawFrame(19, 0, 44 - arrowOffset, arrowY, 10, g);
                    uiSprites.drawFrameTransformed(19, 0, 44 + arrowOffset, arrowY, 2, false, 6, g);

                    if (cursorPos > 0 && isLocked(4)) {
                        if (!drawTitle(messages[21], g)) {
                            markTipShown(4);
                        }
                        break;
                    }

                    if (isKeyDown(260)) {
                        itemCategory += 8;
                        itemCategory %= 9;
                        visibleItems = null;
                        visibleItems = filterItems(itemCategory, counts);
                    }

                    if (isKeyDown(1032)) {
                        itemCategory++;
                        itemCategory %= 9;
                        visibleItems = null;
                        visibleItems = filterItems(itemCategory, counts);
                    }

                    if (isKeyDown(4098)) {
                        cursorIndex = 0;
                        itemMenuState = 1;
                    }
                } else {
                    visibleItems = null;
                    currentState = lastKey;
                    itemSprites.unload(-1, 0);
                    uiSprites.unload(19, 0);
                }

                if (isKeyDown(2162688) && dialogMode == 0) {
                    lastKey = 20;
                    itemMenuState = 99;
                }

                break;
            }
            case 28: {
                int frameWidth = 128;
                int frameHeight = 160;
                int originX = (128 - frameWidth) / 2;
                int originY = (160 - frameHeight) / 2;
                int gridRows = 5;
                int gridColumns = 6;
                int margin = 3;
                int cellSize = 20;
                int cellPadding = 1;
                int gridTop = frameHeight - 100;

                if (autoAdvance) {
                    drawBackground(backBuffer);
                    drawGrid(3 + originX, gridTop + originY, 20, 5, 6, backBuffer);

                    for (int i = 0; i < cardSets[0].length; i++) {
                        int cellX = originX + 3 + 1 + i % 6 * 20;
                        int cellY = originY + gridTop + 1 + i / 6 * 20;
                        backBuffer.setClip(cellX, cellY, 19, 19);
                        specSprites.drawFrame(cardSets[0][i], 0, cellX, cellY, 20, backBuffer);
                    }

                    backBuffer.setClip(0, 0, 128, 160);
                    cursorIndex = 0;
                    cursorLimit = 30;
                    cursorColumns = 6;
                }

                drawScreenImage(g);

                g.setColor(16711680);
                g.drawRect(originX + 3 + cursorIndex % 6 * 20 + 1, originY + gridTop + cursorIndex / 6 * 20 + 1, 18, 18);

                if (cursorIndex < cardSets[0].length) {
                    g.setColor(9927505);
                    String description = cardDescriptions[cardSets[0][cursorIndex]];

                    if (description.length() == 0) {
                        description = cardNames[cardSets[0][cursorIndex]];
                    }

                    int[] lineIndexes = wrapTextLines(description, frameWidth - 4);
                    drawTextLines(description, originX + 2, 2, lineIndexes, 0, lineIndexes.length - 1, g);
                }

                moveCursorGrid();

                if (isKeyDown(2162688)) {
                    currentState = menuCursor;
                }

                break;
            }
            case 29: {
                int textWidth = 119;
                int textHeight = 156;
                int textX = 1;
                int textY = 2;
                int finalLine = 156 / fontHeight;

                if (autoAdvance) {
                    ensureResources();
                    loadResource("/help.bin");

                    char[] helpChars = new char[readUnsignedShort()];

                    for (int i = 0; i < helpChars.length; i++) {
                        helpChars[i] = (char) (resourceBytes[byteCursor++] << 8 | resourceBytes[byteCursor++] & 0xff);
                    }

                    helpText = new String(helpChars);
                    Object released = null;
                    resourceBytes = null;
                    collectGarbage();
                    lineBreaks = wrapTextLines(helpText, 119);
                    cursorIndex = 0;
                    cursorLimit = lineBreaks.length - finalLine;
                    drawBackground(backBuffer);
                }

                if (isKeyHeld(65) && cursorIndex > 0) {
                    cursorIndex--;
                }

                if (isKeyHeld(4098) && cursorIndex < cursorLimit - 1) {
                    cursorIndex++;
                }

                if (isKeyDown(2162688)) {
                    currentState = 10;
                }

                drawScreenImage(g);

                int barX = 123;
                int barTop = 4;
                int barWidth = 5;
                int barHeight = 152;
                g.setColor(330291);
                g.fillRect(barX, barTop + 1, barWidth, barHeight - 2);
                g.drawRect(barX + 1, barTop, barWidth - 3, barHeight - 1);

                int range = cursorLimit;
                int thumbHeight = Math.max(barHeight / range, 10);
                int thumbY = cursorIndex * (barHeight - thumbHeight) / range + barTop;

                g.setColor(13619694);
                g.drawRect(barX, thumbY + 1, 4, thumbHeight - 3);
                g.drawRect(barX + 1, thumbY, 2, thumbHeight - 1);
                g.setColor(4803963);
                g.fillRect(barX + 1, thumbY + 1, 3, thumbHeight - 2);
                g.setColor(0);

                for (int lineY = thumbY + 3; lineY < thumbY + thumbHeight - 3; lineY += 2) {
                    g.drawLine(barX + 2, lineY, barX + 2, lineY);
                }

                int gripStep = 10;
                g.setColor(13619694);
                drawTextLines(helpText, 1, 2, lineBreaks, cursorIndex, finalLine, g);

                if (currentState != 29) {
                    helpText = null;
                    lineBreaks = null;
                }
                break;
            }
            case 31: {
                // card album: category overview, card list, card detail
                int pageSize = 8;
                int titleY = 4;

                if (autoAdvance) {
                    dialogNames[0] = "\u5434\u8317";
                    playerStats[0][0] = 0;

                    if (costTable == null) {
                        costTable = new int[]{0, 0, 4, 0, 0, 4, colorIndexA, 0, 1, 0, 8, 0, 1, 8, bonusRate, 0, 2, 0,
                                itemEnd, 0, 2, itemEnd, equipmentEnd, 0, 3, 0, colorIndexD, 0, 4, 0, 12, 0};
                    }

                    for (int i = 0; i < 8; i++) {
                        int owned = 0;
                        int first = addGroupOffset(costTable[i * 4], costTable[i * 4 + 1]);
                        int end = first + costTable[i * 4 + 2] - costTable[i * 4 + 1];

                        for (int j = first; j < end; j++) {
                            if (isFlagSet(j, true)) {
                                owned++;
                            }
                        }
                        costTable[i * 4 + 3] = owned;
                    }

                    viewLevel = 0;
                    sizeOfPage = 10;
                    groupStart = 0;
                    groupEnd = categoryNames.length;
                    pageIndex = 0;
                    cursorIndex = 0;
                    cursorLimit = groupEnd;
                    cursorColumns = 4;
                    drawBackground(backBuffer);
                }

                drawScreenImage(g);

                g.setColor(13619694);
                drawColoredText(viewLevel == 0 ? "\u96c6\u5361\u518c" : categoryNames[categoryIndex], 64, titleY, 17, g);

                boolean scroll = cursorLimit > 8;
                int cellWidth = 30;
                int cellHeight = 53;
                int paddingWide = 5;
                int paddingNarrow = 3;
                int offsetX;

                if (scroll) {
                    int barX = 118;
                    int barTop = 22;
                    int barWidth = 5;
                    cellWidth = 29;
                    int barHeight = 102;

                    g.setColor(330291);
                    g.fillRect(barX, barTop + 1, barWidth, barHeight - 2);
                    g.drawRect(barX + 1, barTop, barWidth - 3, barHeight - 1);

                    int pageCount = (cursorLimit + 7) / 8;
                    int thumbY = pageIndex * barHeight / pageCount + barTop;
                    int thumbHeight = barHeight / pageCount;

                    g.setColor(13619694);
                    g.drawRect(barX, thumbY + 1, 4, thumbHeight - 3);
                    g.drawRect(barX + 1, thumbY, 2, thumbHeight - 1);
                    g.setColor(4803963);
                    g.fillRect(barX + 1, thumbY + 1, 3, thumbHeight - 2);
                    g.setColor(0);

                    for (int lineY = thumbY + 3; lineY < thumbY + thumbHeight - 3; lineY += 2) {
                        g.drawLine(barX + 2, lineY, barX + 2, lineY);
                    }
                    offsetX = 3;
                } else {
                    offsetX = 5;
                }

                int offsetY = 34;
                g.translate(offsetX, offsetY);
                int slot = 0;
                int entry = pageIndex * 8;

                while (slot < 8) {
                    int slotX = slot % 4 * cellWidth;
                    int slotY = slot / 4 * cellHeight + 3;
                    int group = 10;
                    int index = entry;

                    if (viewLevel > 0) {
                        if (isFlagSet(addGroupOffset(sizeOfPage, groupStart + entry), true)) {
                            group = sizeOfPage;
                            index = groupStart + entry;
                        } else {
                            group = 42;
                            index = categoryIndex;
                        }
                    }

                    if (entry >= cursorLimit) {
                        group = -1;
                    }

                    drawSlotContent(group, index, slotX, slotY, entry == cursorIndex, g);

                    if (entry < cursorLimit) {
                        slotX--;
                        int labelY = slotY - (fontHeight + 4);
                        int labelWidth = 28;
                        g.setColor(13619694);
                        g.drawRect(slotX - 1, labelY, 28, fontHeight + 1);
                        g.setColor(11053767);
                        g.fillRect(slotX, labelY + 1, 27, fontHeight);
                        g.setColor(0);
                        int textY = labelY + fontHeight + 1;
                        drawColoredText(viewLevel == 0
                                ? costTable[entry * 4 + 3] + "/" + (costTable[entry * 4 + 2] - costTable[entry * 4 + 1])
                                : 1 + entry + "/" + cursorLimit, slotX + 14, textY, 33, g);
                    }

                    slot++;
                    entry++;
                }

                g.translate(-offsetX, -offsetY);

                if (viewLevel == 2) {
                    int boxWidth = 145;
                    int boxHeight = 95;
                    int boxX = 128 - boxWidth >> 1;
                    int boxY = 160 - boxHeight >> 1;
                    drawFramedBox(boxX, boxY, boxWidth, boxHeight, g);

                    g.setColor(8677180);
                    drawColoredText(getCardTitle(addGroupOffset(sizeOfPage, groupStart + cursorIndex)), 64, boxY + 5, 17, g);
                    drawSlotContent(sizeOfPage, groupStart + cursorIndex, boxX + 8, boxY + (boxHeight - 36) / 2, false, g);

                    int textBoxWidth = 75;
                    int textBoxHeight = 62;
                    boxX += 36;
                    boxY += 22;
                    g.setColor(16114384);
                    g.fillRect(boxX, boxY, textBoxWidth, textBoxHeight);
                    g.setColor(8677180);
                    String description = getDisplayName(sizeOfPage, groupStart + cursorIndex);
                    drawTextLines(description, boxX + 2, boxY + 1, wrapTextLines(description, textBoxWidth - 4), 0,
                            (textBoxHeight - 2) / fontHeight, g);
                } else {
                    moveCursorGrid();

                    while (cursorIndex < pageIndex * 8) {
                        pageIndex--;
                    }

                    while (cursorIndex >= (pageIndex + 1) * 8) {
                        pageIndex++;
                    }
                }

                if (isKeyDown(5374464)) {
                    if (viewLevel == 0) {
                        pageIndex = 0;
                        sizeOfPage = costTable[cursorIndex * 4];
                        groupStart = costTable[cursorIndex * 4 + 1];
                        groupEnd = costTable[cursorIndex * 4 + 2];
                        categoryIndex = cursorIndex;
                        cursorIndex = 0;
                        cursorLimit = groupEnd - groupStart;
                        viewLevel++;

                        switch (categoryIndex) {
                            case 0:
                                for (int i = 0; i < 4; i++) {
                                    charSprites.loadFrame(iconIndices[i]);
                                }
                                break;

                            case 1:
                                for (int i = 4; i < colorIndexA; i++) {
                                    charSprites.loadFrame(iconIndices[i]);
                                }
                                break;

                            case 2:
                                skillSprites.load(-1, 0);
                                break;

                            case 3:
                                fightSprites.loadRange(0, 4, 0);
                                fightSprites.loadRange(14, 16, 0);
                                break;

                            case 4:
                                itemSprites.loadRange(0, itemEnd, 0);
                                break;

                            case 5:
                                itemSprites.loadRange(itemEnd, equipmentEnd, 0);
                                break;

                            case 6:
                                specSprites.load(-1, 0);
                                break;

                            case 7:
                                uiSprites.loadRange(29, 35, 0);
                                skillSprites.load(-1, 0);
                                break;

                            default:
                                break;
                        }
                    } else if (viewLevel == 1 && cursorIndex < cursorLimit
                            && isFlagSet(addGroupOffset(sizeOfPage, groupStart + cursorIndex), true)) {
                        viewLevel++;
                    }
                }

                if (isKeyDown(2162688)) {
                    if (viewLevel == 2) {
                        viewLevel = 1;
                        break;
                    }

                    if (viewLevel == 1) {
                        charSprites.unload(-1, 0);
                        skillSprites.unload(-1, 0);
                        fightSprites.unload(-1, 0);
                        itemSprites.unload(-1, 0);
                        specSprites.unload(-1, 0);
                        uiSprites.unloadRange(29, 35, 0);
                        collectGarbage();

                        viewLevel = 0;
                        pageIndex = 0;
                        sizeOfPage = 10;
                        groupStart = 0;
                        groupEnd = categoryNames.length;
                        pageIndex = 0;
                        cursorIndex = 0;
                        cursorLimit = groupEnd;
                        break;
                    }

                    currentState = 10;
                    releaseResources();
                }

                break;
            }
            case 35: {
                int textWidth = 119;
                int textHeight = 156;
                int textX = 1;
                int textY = 2;
                int finalLine = 156 / fontHeight;

                if (autoAdvance) {
                    ensureResources();
                    loadResource("/about.bin");

                    char[] aboutChars = new char[readUnsignedShort()];

                    for (int i = 0; i < aboutChars.length; i++) {
                        aboutChars[i] = (char) (resourceBytes[byteCursor++] << 8 | resourceBytes[byteCursor++] & 0xff);
                    }

                    aboutText = new String(aboutChars);
                    Object released = null;
                    resourceBytes = null;
                    collectGarbage();
                    lineBreaks = wrapTextLines(aboutText, 119);
                    cursorIndex = 0;
                    cursorLimit = lineBreaks.length - finalLine;
                    drawBackground(backBuffer);
                }

                if (isKeyHeld(65) && cursorIndex > 0) {
                    cursorIndex--;
                }

                if (isKeyHeld(4098) && cursorIndex < cursorLimit - 1) {
                    cursorIndex++;
                }

                if (isKeyDown(2162688)) {
                    currentState = 10;
                }

                drawScreenImage(g);

                int barX = 123;
                int barTop = 4;
                int barWidth = 5;
                int barHeight = 152;
                g.setColor(330291);
                g.fillRect(barX, barTop + 1, barWidth, barHeight - 2);
                g.drawRect(barX + 1, barTop, barWidth - 3, barHeight - 1);

                int range = cursorLimit;
                int thumbHeight = Math.max(barHeight / range, 10);
                int thumbY = cursorIndex * (barHeight - thumbHeight) / range + barTop;

                g.setColor(13619694);
                g.drawRect(barX, thumbY + 1, 4, thumbHeight - 3);
                g.drawRect(barX + 1, thumbY, 2, thumbHeight - 1);
                g.setColor(4803963);
                g.fillRect(barX + 1, thumbY + 1, 3, thumbHeight - 2);
                g.setColor(0);

                for (int lineY = thumbY + 3; lineY < thumbY + thumbHeight - 3; lineY += 2) {
                    g.drawLine(barX + 2, lineY, barX + 2, lineY);
                }

                int gripStep = 10;
                g.setColor(13619694);
                drawTextLines(aboutText, 1, 2, lineBreaks, cursorIndex, finalLine, g);

                if (currentState != 35) {
                    aboutText = null;
                    lineBreaks = null;
                }

                break;
            }
            case 40: {
                // card battle
                int frameMargin = 2;
                int cardStep = 7;
                int cardSpacing = 14;
                int playerRowY = 123;

                if (autoAdvance) {
                    drawBattleIntro(g);
                    battleReady = false;
                    break;
                }

                if (!battleReady) {
                    battleReady = true;
                    fightSprites.load(-1, -1);
                    prepareBattle();

                    if (battleRows == null) {
                        battleRows = new byte[4][];
                        playedCards = new byte[2][];
                        damageTable = new byte[2];
                        handScores = new int[2];
                        barY = new int[2];
                        bankrolls = new int[2];
                        actionState = new byte[8];
                        candidateTiles = new byte[2][];
                        damageQueue = new int[2];
                    } else {
                        battleRows[0] = null;
                        battleRows[1] = null;
                        battleRows[2] = null;
                    }

                    buildCandidates();
                    fillBytes(actionState, 0, -1, (byte) -1);

                    for (byte i = 0; i < 2; i++) {
                        battleRows[i] = new byte[5 + getStat(actionArgs[i], 3)];
                        battleRows[i + 2] = new byte[battleRows[i].length];
                        fillBytes(battleRows[i + 2], 0, -1, (byte) 1);
                        bankrolls[i] = playerStats[actionArgs[i]][2];
                    }

                    if (isLocked(0)) {
                        tutorialOffset = 8 - battleRows[0].length;
                        tutorialCursor = 0;
                    }

                    updateActions();
                    cursorIndex = 0;
                    cursorLimit = (byte) battleRows[0].length;
                    selectedCount = 0;
                    roundCount = 0;
                    fillScreen(4803963, backBuffer);

                    for (int i = actionArgs[0] == 0 ? 1 : 0; i < 2; i++) {
                        byte[] row = battleRows[i];
                        int cardX = i == 1 ? 3 : 99 - 7 * (row.length - 1);
                        int cardY = i == 1 ? 2 : 123;

                        for (int j = 0; j < row.length - 1; j++) {
                            drawSlotContent(11, 0, cardX, cardY, false, backBuffer);
                            cardX += 15;
                        }

                        int portraitSize = 24;
                        int portraitX = i == 1 ? 4 : 100;
                        int portraitY = i == 1 ? 40 : 96;
                        backBuffer.setClip(portraitX, portraitY, 24, 24);
                        drawIcon(actionArgs[i], portraitX, portraitY, 20, backBuffer);
                        backBuffer.setClip(0, 0, 128, 160);
                    }

                    if (actionArgs[0] != 0 && actionArgs[1] != 0) {
                        goldAmount = 2;
                        _goldAmount = 2;
                        handScores[0] = 10;
                        handScores[1] = 0;
                    }
                }

                drawScreenImage(g);

                for (int i = 0; i < 2; i++) {
                    if (actionState[i] != -1 && actionState[i + 2] != -1) {
                        int frameX = i == 0 ? 2 : 102;
                        int frameY = i == 0 ? 97 : 40;
                        drawSquareFrame(frameX, frameY, 24, g);
                        specSprites.drawFrame(actionState[i], 0, frameX + 2, frameY + 2, 20, g);

                        if (goldAmount == 2 && actionState[i + 6] >= 0 && cursorPos > actionState[i + 6]
                                && cursorPos < actionState[i + 6] + 8 && cursorPos % 2 == 0) {
                            g.setColor(65280);
                            g.fillRect(frameX + 2, frameY + 2, 20, 20);
                        }

                        if (battleRows[0][cursorIndex] >= colorIndexD) {
                            g.setColor(0);
                        }
                    }

                    int barX = i == 0 ? 28 : 30;
                    int barTop = i == 0 ? 117 : 40;
                    g.drawRect(barX, barTop, 65, 4);
                    barX++;
                    barTop++;
                    int barEnd = barX + 63 * bankrolls[i] / (actionArgs[i] == 0 ? brightness : playerStats[actionArgs[i]][2]);
                    g.setColor(16751001);
                    g.drawLine(barX, barTop, barEnd, barTop++);
                    g.setColor(16711680);
                    g.drawLine(barX, barTop, barEnd, barTop++);
                    g.setColor(13369344);
                    g.drawLine(barX, barTop, barEnd, barTop++);
                }

                for (int i = actionArgs[0] == 0 ? 1 : 0; i < 2; i++) {
                    byte[] row = battleRows[i];
                    drawSlotContent(11, 0, i == 1 ? 3 + 15 * (row.length - 1) : 99, i == 1 ? 2 : 123, false, backBuffer);
                }

                if (_goldAmount == 2) {
                    if (cursorPos < 6) {
                        for (int i = 0; i < 2; i++) {
                            if (damageQueue[i] > 0) {
                                int healthDelta = damageQueue[i] / (5 - cursorPos);
                                bankrolls[i] -= healthDelta;
                                damageQueue[i] -= healthDelta;
                            }
                        }
                    } else if (actionArgs[0] != 0 && actionArgs[1] != 0) {
                        goldAmount = 10;
                    } else {
                        advanceClock();
                    }
                }

                if (_goldAmount == 0) {
                    if (actionArgs[0] == 0) {
                        int cardX = 3;
                        int cardY = 123;
                        byte[] row = battleRows[0];

                        for (int i = 0; i < row.length; i++) {
                            drawSlotContent(3, row[i], cardX, battleRows[2][i] == 1 ? cardY - 4 : cardY, cursorIndex == i, g);
                            cardX += 14;
                        }
                    }

                    if (battleRows[0][cursorIndex] < colorIndexD) {
                        g.setColor(0);
                    }
                } else if (_goldAmount == 1) {
                    frameRate = 20;

                    if (cursorPos < 13) {
                        barY[0] -= 2;
                        barY[1] += 2;
                    } else if (cursorPos >= 20) {
                        if (cursorPos < 29) {
                            if (handScores[0] >= handScores[1]) {
                                barY[1] -= 3;
                            }

                            if (handScores[0] <= handScores[1]) {
                                barY[0] += 3;
                            }
                        } else if (cursorPos > 39) {
                            if (handScores[0] == handScores[1]) {
                                advanceClock();
                            } else {
                                computePayouts();
                                goldAmount = 2;
                                cursorPos = -1;
                            }
                        }
                    }

                    for (int i = 0; i < 2; i++) {
                        byte[] cards = playedCards[i];
                        int cardX = 51 - cards.length / 2 * 24;
                        int cardY = barY[i];

                        for (int j = 0; j < cards.length; j++) {
                            drawSlotContent(3, cards[j], cardX, cardY, false, g);
                            cardX += 28;
                        }

                        if (cards.length == 1) {
                            int textX = 64;
                            int textY = i == 0 ? cardY + 36 + 2 : cardY - 2;
                            g.setColor(16777215);
                            drawColoredText(cardNames[cards[0]], textX + 1, textY + 1, (i == 0 ? 16 : 32) | 1, g);
                            g.setColor(0);
                            drawColoredText(cardNames[cards[0]], textX, textY, (i == 0 ? 16 : 32) | 1, g);
                        }
                    }
                }

                if (_goldAmount == 0) {
                    boolean confirmed = false;

                    if (isLocked(0)) {
                        // scripted tutorial round: tips alternate with forced card picks
                        if (tutorialStep % 2 == 0) {
                            int tipBase = 22;
                            if (!drawTitle(messages[22 + tutorialStep / 2], g)) {
                                tutorialStep++;
                            }

                            if (tutorialStep == 11) {
                                markTipShown(0);
                                goldAmount = 10;
                            }
                        } else {
                            int last = battleRows[0].length - 1;
                            byte[] flagsA = battleRows[2];
                            int first = last--;
                            byte[] flagsB = battleRows[2];
                            int second = last--;
                            battleRows[2][last--] = 1;
                            flagsB[second] = 1;
                            flagsA[first] = 1;
                            selectedCount = 3;
                            confirmed = true;
                            tutorialStep++;
                        }
                    } else {
                        if (isKeyDown(65)) {
                            if (battleRows[2][cursorIndex] == 0) {
                                battleRows[2][cursorIndex] = 1;
                                selectedCount++;
                            }
                        } else if (isKeyDown(4098)) {
                            if (battleRows[2][cursorIndex] == 1) {
                                battleRows[2][cursorIndex] = 0;
                                selectedCount--;
                            }
                        } else {
                            moveCursor();
                        }

                        if (isKeyDown(5374464)) {
                            confirmed = true;
                        }
                    }

                    if (confirmed && (handScores[0] = chancePercentOf(0)) != -1) {
                        if (isLocked(0)) {
                            if (levelSteps[tutorialCursor] < 0) {
                                playedCards[1] = new byte[]{(byte) (-levelSteps[tutorialCursor++] - 1)};
                                handScores[1] = Integer.MAX_VALUE;
                            } else {
                                playedCards[1] = new byte[]{
                                        (byte) (levelSteps[tutorialCursor++] - 1 + damageTable[1] * 9 + colorIndexD),
                                        (byte) (levelSteps[tutorialCursor++] - 1 + damageTable[1] * 9 + colorIndexD),
                                        (byte) (levelSteps[tutorialCursor++] - 1 + damageTable[1] * 9 + colorIndexD)};
                                handScores[1] = 1;
                            }
                        } else {
                            handScores[1] = chancePercentOf(1);
                        }

                        barY[0] = 122;
                        barY[1] = 2;
                        goldAmount = 1;
                        cursorPos = -1;
                    }

                    if (bankrolls[0] > 0 && bankrolls[1] > 0) {
                        break;
                    }

                    goldAmount = 10;
                    break;
                }

                if (goldAmount == 10) {
                    lastWon = bankrolls[1] <= 0;
                    score = lastWon ? 100 : 0;
                    currentState = menuCursor;

                    if (actionArgs[0] == 0) {
                        int reward = -1;

                        if (lastWon && relations[actionArgs[1]] >= 90) {
                            byte[] cards = cardSets[actionArgs[1]];

                            for (int i = 0; i < cards.length; i++) {
                                reward = addGroupOffset(3, cards[i]);
                                if (!isFlagSet(reward, false)) {
                                    grantItem(reward);
                                    break;
                                }
                                reward = -1;
                            }

                            if (reward == -1 && actionArgs[1] >= 4 && !isFlagSet((int) actionArgs[1], false)) {
                                grantItem(actionArgs[1]);
                            }
                        }

                        playerStats[0][2] = (byte) Math.min(Math.max(10, bankrolls[0]), playerStats[0][2]);

                        if (currentEntry == -1) {
                            adjustRelation(actionArgs[1], (score == 100 ? 10 : 2) / (relations[actionArgs[1]] / 30 + 1));
                        }

                        addStat(9, (-Math.abs(getStat(0, 9)) + Math.abs(getStat(actionArgs[1], 9))) / 20 + 1
                                + (playerStats[actionArgs[1]][1] - playerStats[0][1]) / 80);
                        rollTraitGain(1, 1, 6, 2, 100, 3, 3);
                        rollTraitGain(4, 4, 4, 2, 50, 2, 3);
                        rollTraitGain(3, 3, 4, 2, 50, 2, 3);
                        rollTraitGain(damageTable[0] + 5, damageTable[1] + 5, 4, 2, 50, 2, 3);
                    }

                    fightSprites.unload(-1, -1);
                    specSprites.unload(-1, -1);
                }
                break;
            }
            case 41: {
                // memory game: remember the ingredient order, then repeat it
                int gridX = 11;
                int cellStep = 21;
                int gridY = lineSpacing;
                int answerY = 84;
                int cellOffset = 0;

                if (autoAdvance) {
                    gameBoard = new byte[0];
                    drawBackground(backBuffer);
                    backBuffer.setColor(16777215);
                    drawGrid(11, gridY, 21, 2, 5, backBuffer);
                    g.setColor(6710886);

                    for (int i = 0; i < slotCount; i++) {
                        g.fillRect(11 + i % 5 * 21, gridY + i / 5 * 21, 20, 20);
                    }

                    int recipe = chosenItem - recipeFirst;
                    int recipeOffset = recipe * slotCount;
                    byte base = recipeBase;

                    for (int i = 0; i < slotCount; i++) {
                        for (int j = 0; j < recipeData[recipeOffset + i]; j++) {
                            removeItem((byte) (base + i));
                            gameBoard = appendByte(gameBoard, (byte) (base + i), nextRandom(2) == 0);
                        }
                    }

                    gameInput = new byte[gameBoard.length];
                    miniCounter = recipe == groupSizes[2] - 1 ? 2 : 1;
                    goldAmount = 1;
                    cursorIndex = 0;
                    cursorLimit = slotCount;
                    cursorColumns = slotCount / 2;
                    itemSprites.loadRange(recipeBase, itemEnd, 0);
                }

                drawScreenImage(g);

                if (_goldAmount >= 2) {
                    for (int i = 0; i < entryCount; i++) {
                        drawItemIcon(gameInput[i], 11 + i % 5 * 21 + 0, gridY + i / 5 * 21 + 0, g);
                    }

                    g.setColor(16777215);
                    drawColoredText(messages[28], 64, 80, 33, g);
                    drawGrid(11, 84, 21, 2, 5, g);

                    for (int i = 0; i < slotCount; i++) {
                        int cellX = i % 5 * 21 + 11 + 0;
                        int cellY = i / 5 * 21 + 84 + 0;
                        g.setColor(0);
                        drawItemIcon(recipeBase + i, cellX, cellY, g);

                        if (i == cursorIndex) {
                            g.setColor(16711680);
                            g.drawRect(cellX, cellY, 20, 20);
                        }
                    }
                }

                if (!renderFrame(g)) {
                    break;
                }

                if (goldAmount == 0) {
                    for (int i = 0; i < 20; i++) {
                        int first;
                        int second;
                        for (second = first = nextRandom(gameBoard.length); second == first; second = nextRandom(gameBoard.length)) {
                        }
                        byte swap = gameBoard[first];
                        gameBoard[first] = gameBoard[second];
                        gameBoard[second] = swap;
                    }

                    goldAmount = 1;
                    cursorPos = -1;
                    break;
                }

                if (goldAmount == 1) {
                    g.setColor(0);

                    for (int i = 0; i < gameBoard.length; i++) {
                        drawItemIcon(gameBoard[i], 11 + i % 5 * 21 + 0, gridY + i / 5 * 21 + 0, g);
                    }

                    if (cursorPos == 1 && isLocked(2)) {
                        if (!drawTitle(messages[29], g)) {
                            markTipShown(2);
                        }
                        cursorPos = 0;
                        break;
                    }

                    int memorizeTime = 120;
                    if (hasTrait(0, 7)) {
                        memorizeTime = memorizeTime * 3 / 2;
                    }

                    drawPercentBar(12, 90, (memorizeTime - cursorPos) * 120 / memorizeTime, g);

                    if (cursorPos >= memorizeTime) {
                        goldAmount = 2;
                        entryCount = 0;
                    }
                    break;
                }

                if (goldAmount == 2) {
                    if (isLocked(3)) {
                        if (!drawTitle(messages[30], g)) {
                            markTipShown(3);
                        }
                        break;
                    }

                    moveCursorGrid();

                    if (isKeyDown(5374464)) {
                        gameInput[entryCount++] = (byte) (recipeBase + cursorIndex);

                        if (entryCount >= gameBoard.length) {
                            boolean correct = true;

                            for (int i = 0; i < gameBoard.length; i++) {
                                if (gameBoard[i] != gameInput[i]) {
                                    correct = false;
                                    break;
                                }
                            }

                            goldAmount = 9;

                            if (correct) {
                                if (--miniCounter > 0) {
                                    goldAmount = 0;
                                    showDialog(messages[31], -1);
                                    break;
                                }

                                grantItem(addGroupOffset(2, chosenItem));
                                score = 100;
                            } else {
                                showDialog(messages[32], -1);
                                score = 0;
                            }
                        }
                    }
                    break;
                }

                gameBoard = null;
                gameInput = null;
                currentState = menuCursor;
                itemSprites.unloadRange(recipeBase, itemEnd, 0);
                break;
            }
            case 42:
                // stealing attempt
                if (autoAdvance) {
                    int chance = ((playerStats[0][4] << 1) - playerStats[actionArgs[1]][4] + 700) / 10;

                    if (hasTrait(actionArgs[1], 2)) {
                        chance = chance * (200 - playerStats[actionArgs[1]][4]) / 400;
                    }

                    if (rollChance(chance)) {
                        if (!rollChance(50)) {
                            byte stolen = 0;
                            int total = 0;
                            int count = groupSizes[0] + groupSizes[1] + groupSizes[2];

                            for (int i = count - 1; i >= 0; i--) {
                                total += itemValues[i];
                            }

                            int roll = nextRandom(total * (count - 1));

                            for (int i = count - 1; i >= 0; i--) {
                                if ((roll -= total - itemValues[i]) <= 0) {
                                    stolen = (byte) i;
                                    break;
                                }
                            }

                            grantItem(addGroupOffset(2, stolen));
                        } else {
                            int amount = Math.abs(getPlayerStat(9)) + 5;
                            gold += amount * 10;
                            showDialog("\u5077\u5230" + amount + "\u4e24", -1);
                        }

                        miniCounter = 0;
                        break;
                    }

                    addStat(9, -(playerStats[0][9] / 25 + 1) / (hasTrait(0, 1) ? 2 : 1));
                    adjustRelation(actionArgs[1], -(10 - relations[actionArgs[1]] / 30) / (hasTrait(0, 1) ? 2 : 1));
                    showDialog(messages[33], -1);
                    miniCounter = 1;
                    break;
                }

                drawPercentBar(12, 140, cursorPos, g);

                if (cursorPos < 100) {
                    cursorPos += 5;
                    break;
                }

                if (renderFrame(g)) {
                    if (miniCounter == 0) {
                        currentState = menuCursor;
                        break;
                    }

                    startBattle((byte) 3, gameLevel, actionArgs[0], actionArgs[1]);
                    stateChanged = false;
                }
                break;
            case 44: {
                // go puzzle: 2 bits per cell, 4 cells per byte, last byte holds hint and answer
                int bytesPerPuzzle = 31;
                int gridRows = 10;
                int gridColumns = 12;
                int gridX = 4;
                int gridY = 24;
                int cellSize = 10;
                int gridWidth = 110;
                int gridHeight = 90;

                if (autoAdvance) {
                    int puzzleCount = puzzleData.length / 31;

                    if (eventType == -1) {
                        miniCounter = gameLevel == 0 ? nextRandom(puzzleCount) : gameLevel / (100 / puzzleCount);
                    } else {
                        miniCounter = playerStats[0][11] / (100 / puzzleCount);
                    }

                    if (miniCounter >= puzzleCount) {
                        miniCounter = puzzleCount - 1;
                    }

                    gameBoard = new byte[120];
                    int offset = miniCounter * 31;

                    for (int i = 0; i < 120; i++) {
                        gameBoard[i] = (byte) (puzzleData[offset] >> 6 - (i % 4 << 1) & 3);
                        if (i % 4 == 3) {
                            offset++;
                        }
                    }

                    puzzleHint = (byte) (puzzleData[offset] >> 4 & 0xf);
                    puzzleAnswer = (byte) (puzzleData[offset] & 0xf);
                    cursorIndex = 0;
                    cursorColumns = 12;
                    cursorLimit = 120;
                }

                if (autoAdvance) {
                    drawBackground(backBuffer);
                    backBuffer.translate(4, 24);
                    backBuffer.setColor(0);

                    for (int i = 0; i < 10; i++) {
                        backBuffer.drawLine(0, i * 10, 115, i * 10);
                    }

                    backBuffer.drawLine(-1, 91, 115, 91);

                    for (int i = 0; i < 12; i++) {
                        backBuffer.drawLine(i * 10, -5, i * 10, 90);
                    }

                    backBuffer.drawLine(-1, -5, -1, 91);
                    backBuffer.fillRect(29, 59, 3, 3);
                    backBuffer.fillRect(89, 59, 3, 3);
                    backBuffer.fillRect(29, -1, 3, 3);
                    backBuffer.fillRect(89, -1, 3, 3);
                    backBuffer.translate(-4, -24);
                    uiSprites.load(27, 0);
                    uiSprites.load(28, 0);
                    backBuffer.translate(4, 24);

                    for (int i = 0; i < 120; i++) {
                        if (gameBoard[i] == 1 || gameBoard[i] == 2) {
                            uiSprites.drawFrame(29 - gameBoard[i], 0, i % 12 * 10, i / 12 * 10, 3, backBuffer);
                        }
                    }

                    backBuffer.translate(-4, -24);
                    uiSprites.unload(27, 0);
                    uiSprites.unload(28, 0);
                    String hints = messages[34];
                    backBuffer.setColor(0);
                    drawPlainText(hints.substring(puzzleHint * 3, (puzzleHint + 1) * 3), 64, 4, 17, backBuffer);
                }

                drawScreenImage(g);

                if (!renderFrame(g)) {
                    break;
                }

                g.setColor(16711680);
                int markerX = 4 + cursorIndex % 12 * 10;
                int markerY = 24 + cursorIndex / 12 * 10;
                int spread = cursorPos / 4 % 2 * 2 + 2;
                int armLength = 5;
                g.drawLine(markerX - spread - 1, markerY - spread, markerX - spread - 5, markerY - spread);
                g.drawLine(markerX - spread, markerY - spread - 1, markerX - spread, markerY - spread - 5);
                g.drawLine(markerX - spread - 1, markerY + spread, markerX - spread - 5, markerY + spread);
                g.drawLine(markerX - spread, markerY + spread + 1, markerX - spread, markerY + spread + 5);
                g.drawLine(markerX + spread + 1, markerY + spread, markerX + spread + 5, markerY + spread);
                g.drawLine(markerX + spread, markerY + spread + 1, markerX + spread, markerY + spread + 5);
                g.drawLine(markerX + spread + 1, markerY - spread, markerX + spread + 5, markerY - spread);
                g.drawLine(markerX + spread, markerY - spread - 1, markerX + spread, markerY - spread - 5);

                if (goldAmount == 0) {
                    moveCursorGrid();

                    if (isKeyDown(5374464)) {
                        goldAmount = 2;

                        if (gameBoard[cursorIndex] == 3) {
                            showDialog("\u5bf9\u4e86", -1);
                            score = 100;
                            break;
                        }

                        showDialog("\u9519\u4e86", -1);
                        score = 0;
                    }
                    break;
                }

                addStat(11, score / (20 + playerStats[0][11] / 3));
                lastWon = score == 100;
                currentState = menuCursor;
                gameBoard = null;
                break;
            }
            case 46:
            case 51: {
                // shooting game: hit the targets in a 3x3 grid
                int gridX = 22;
                int gridY = 54;
                int cellWidth = 41;
                int cellHeight = 24;
                int counterX = 59;
                int counterY = 152;

                if (autoAdvance) {
                    gameBoard = new byte[18];
                    gameInput = new byte[5];
                    miniCounter = hasTrait(0, 3) ? 30 : 20;
                    score = 0;
                    frameRate = 60;

                    if (eventType == 9) {
                        gameLevel = playerStats[0][4];
                    } else if (eventType == 14) {
                        gameLevel = (byte) (100 - playerStats[0][11]);
                    }

                    uiSprites.loadRange(20, 25, 0);
                    uiSprites.load(12, 0);
                    drawBackground(backBuffer);
                    drawSlotSelected(2, 2, 44, backBuffer);
                    backBuffer.setColor(12303291);
                    backBuffer.drawLine(2, 67, 126, 67);
                    backBuffer.drawLine(2, 91, 126, 91);
                    backBuffer.drawLine(43, 44, 43, 115);
                    backBuffer.drawLine(84, 44, 84, 115);
                    backBuffer.setColor(13619694);
                    drawColoredText("\u7bad\u679d", 55, 152, 40, backBuffer);
                    backBuffer.setColor(13619694);
                    backBuffer.drawRect(59, 152 - fontHeight - 1, 50, fontHeight + 4);
                    backBuffer.setColor(11053767);
                    backBuffer.fillRect(60, 152 - fontHeight, 49, fontHeight + 3);
                }

                drawScreenImage(g);

                if (cursorPos > 0 && isLocked(11)) {
                    int tipIndex = 35;
                    if (!drawTitle(messages[35], g)) {
                        markTipShown(11);
                    }
                    cursorPos--;
                    break;
                }

                g.setColor(0);
                drawColoredText("" + miniCounter, 107, 150, 72, g);
                g.setColor(16711680);

                for (int i = 0; i < 9; i++) {
                    if (gameBoard[i] != 0) {
                        uiSprites.drawFrame(gameBoard[i + 9], 0, 22 + i % 3 * 41, 54 + i / 3 * 24, 3, g);

                        if (gameBoard[i] < 0 && gameBoard[i] > -5) {
                            int hitFrame = 12;
                            uiSprites.drawFrame(12, 0, 22 + i % 3 * 41, 54 + i / 3 * 24, 3, g);
                        }
                    }
                }

                if (goldAmount == 0) {
                    drawPercentBar(12, 12, (700 - cursorPos) / 7, g);

                    if (cursorPos >= 700) {
                        goldAmount = 1;
                    }

                    for (int i = 0; i < 9; i++) {
                        if (isKeyDown(32 << i)) {
                            if (gameBoard[i] > 0) {
                                score += 5;
                                gameInput[gameBoard[i + 9] - 20]++;
                                gameBoard[i] = -1;
                            }

                            if (--miniCounter == 0) {
                                goldAmount = 1;
                                break;
                            }
                        }

                        if (gameBoard[i] != 0 && --gameBoard[i] == -5) {
                            gameBoard[i] = 0;
                        }
                    }

                    if (currentState == 51) {
                        if (cursorPos % (20 - gameLevel / 15) == 0) {
                            int left;
                            while (gameBoard[left = nextRandom(3) * 3] != 0) {
                            }
                            spawnTarget(left);
                            int right;
                            while (gameBoard[right = nextRandom(3) * 3 + 2] != 0) {
                            }
                            spawnTarget(right);
                        }
                        break;
                    }

                    if (cursorPos % (19 - gameLevel / 15) == 0) {
                        int cell;
                        while (gameBoard[cell = nextRandom(9)] != 0) {
                        }
                        spawnTarget(cell);
                    }
                    break;
                }

                if (goldAmount == 1) {
                    int boxWidth = 120;
                    int boxHeight = fontHeight * 5 + lineSpacing + 8;
                    drawCenteredText(messages[36], 120, boxHeight, g);
                    int listX = 4;
                    int listY = (160 - boxHeight) / 2 + lineSpacing + 4;
                    g.setColor(16777215);

                    for (int i = 0; i < 5; i++) {
                        drawColoredText(itemNames[i], listX + 4, listY + i * fontHeight, 20, g);
                        drawColoredText("X " + gameInput[i], listX + 120 - 8, listY + i * fontHeight, 24, g);
                    }

                    if (isKeyDown(-1)) {
                        for (int i = 0; i < 5; i++) {
                            for (int j = 0; j < gameInput[i]; j++) {
                                grantItem(addGroupOffset(2, i));
                                earnings[1] += itemValues[i];
                            }
                        }

                        dialogMode = 0;

                        if (46 == currentState) {
                            addStat(1, (nextRandom((int) playerStats[0][11]) > 50 ? 2 : 1)
                                    * (score / (33 + (playerStats[0][1] & 0xff) / 3)));
                            addStat(4, (nextRandom((int) playerStats[0][11]) > 50 ? 2 : 1)
                                    * (score / (33 + (playerStats[0][4] << 1) / 3)));
                            addStat(3, (nextRandom((int) playerStats[0][11]) > 50 ? 2 : 1)
                                    * (score / (33 + (playerStats[0][3] << 1) / 3)));
                        }

                        gameBoard = null;
                        gameInput = null;

                        if (score > 100) {
                            score = 100;
                        }

                        currentState = menuCursor;
                        uiSprites.unloadRange(20, 25, 0);
                        uiSprites.unload(12, 0);
                    }
                }
                break;
            }
            case 47:
            case 56: {
                // digging game: pick cells, each may hide an item from the place's loot table
                int columns = 5;
                int rows = 3;
                int areaWidth = 115;
                int areaX = 6;
                int areaY = 45;
                int cellSize = 21;
                int areaHeight = 70;

                if (autoAdvance) {
                    gameBoard = new byte[15];
                    fillBytes(gameBoard, 0, -1, (byte) -1);
                    cursorIndex = 7;
                    cursorLimit = 15;
                    miniCounter = 3;
                    drawBackground(backBuffer);
                    drawHeader(screenTitles[currentState == 47 ? 10 : 19], backBuffer);
                    backBuffer.setColor(7166370);
                    backBuffer.fillRect(6, 45, 115, 70);
                    backBuffer.setColor(0);
                    drawGrid(6, 45, 23, 3, 5, backBuffer);
                }

                drawScreenImage(g);
                int cellX = 7 + cursorIndex % 5 * 23;
                int cellY = 46 + cursorIndex / 5 * 23;
                g.setColor(16711680);
                g.drawRect(cellX, cellY, 21, 21);

                if (!renderFrame(g)) {
                    drawPercentBar(12, 140, 100, g);
                    break;
                }

                if (goldAmount == 0) {
                    if (isKeyDown(65)) {
                        if (cursorIndex >= 5) {
                            cursorIndex -= 5;
                        }
                    } else if (isKeyDown(4098)) {
                        if (cursorIndex < 10) {
                            cursorIndex += 5;
                        }
                    } else {
                        moveCursor();
                    }

                    if (isKeyDown(5374464) && gameBoard[cursorIndex] == -1) {
                        goldAmount = 4;
                        cursorPos = -1;
                    }
                    break;
                }

                if (goldAmount == 4) {
                    if (currentState != 47) {
                        frameRate = 25;
                    }

                    int digTime = 28;
                    drawPercentBar(12, 140, cursorPos * 100 / 28, g);

                    if (cursorPos == 28) {
                        backBuffer.setColor(15658734);
                        backBuffer.fillRect(cellX, cellY, 21, 21);
                        frameRate = 60;
                        goldAmount = 0;
                        miniCounter--;

                        if (nextRandom(currentState == 47 ? 6 : 2) <= (hasTrait(0, 4) ? 1 : 0)) {
                            int table = currentPlace + (currentState == 47 ? 0 : placeNames.length);

                            if (eventType == -1 && gameLevel != 0) {
                                table = gameLevel - placeNames.length * 2;
                            }

                            int tableStart = 0;
                            while (table-- > 0) {
                                tableStart += lootTables[tableStart] + 1;
                            }

                            int total = 0;
                            byte entries = lootTables[tableStart];

                            for (int i = tableStart + entries; i > tableStart; i--) {
                                total += itemValues[lootTables[i]];
                            }

                            while (true) {
                                int roll = nextRandom(total * (entries - 1));
                                byte found = lootTables[tableStart + 1];

                                for (int i = tableStart + entries; i > tableStart; i--) {
                                    if ((roll -= total - itemValues[lootTables[i]]) <= 0) {
                                        found = lootTables[i];
                                        break;
                                    }
                                }

                                if (inventory[found] <= 0 || itemValues[found] <= 500) {
                                    gameBoard[cursorIndex] = found;
                                    grantItem(addGroupOffset(2, found));
                                    earnings[currentState == 47 ? 2 : 0] += itemValues[found];
                                    drawItemIcon(found, cellX + 2, cellY + 2, backBuffer);

                                    if (currentState == 47) {
                                        score = 100;
                                        goldAmount = 2;
                                        break;
                                    }

                                    score += 34;
                                    goldAmount = 0;
                                    break;
                                }
                            }
                        } else {
                            gameBoard[cursorIndex] = -2;
                        }

                        if (miniCounter <= 0) {
                            goldAmount = 2;
                        }
                    }
                    break;
                }

                if (score > 100) {
                    score = 100;
                }

                lastWon = score == 100;

                if (currentState == 56) {
                    addStat(4, (nextRandom((int) playerStats[0][11]) > 50 ? 2 : 1)
                            * (score / (33 + (playerStats[0][4] << 1) / 3)));
                } else {
                    addStat(3, (nextRandom((int) playerStats[0][11]) > 50 ? 2 : 1)
                            * (score / (33 + (playerStats[0][3] << 1) / 3)));
                }

                currentState = menuCursor;
                gameBoard = null;
                break;
            }
            case 48: {
                // rhythm game: three lanes, press when the marker reaches its target
                boolean strongRhythm = hasTrait(0, 5);
                int trackX = 3;
                int trackY = 47;
                int labelY = 18;
                int laneX = 6;
                int laneY = 10;
                int laneStep = 7;
                int hitColor = 255;
                int minTarget = 14;
                int targetRange = 85;
                int barX = 12;
                int barTop = 140;
                int counterWidth = 36;
                String comboLabel = "\u8fde\u51fb";
                int counterX = 12 + font.stringWidth(comboLabel) + 3;

                if (autoAdvance) {
                    gameBoard = new byte[9];
                    score = 0;
                    combo = 0;
                    miniCounter = 100;

                    if (eventType == 11) {
                        gameLevel = playerStats[0][11];
                    }

                    frameRate = (strongRhythm ? 50 : 40) - gameLevel / 5;
                    uiSprites.loadRange(2, 4, 0);
                }

                if (!active) {
                    drawBackground(backBuffer);
                    uiSprites.drawFrame(1, 0, 3, 47, 20, backBuffer);
                    backBuffer.setColor(0);
                    drawColoredText(comboLabel, 12, 18, 36, backBuffer);
                    backBuffer.setColor(16777215);
                    backBuffer.drawRect(counterX, 18 - fontHeight - 1, 36, fontHeight + 2);
                    backBuffer.setColor(16775139);
                    backBuffer.drawRect(counterX + 1, 18 - fontHeight, 35, fontHeight + 1);
                    active = true;
                }

                drawScreenImage(g);

                if (cursorPos > 0 && isLocked(12)) {
                    int tipIndex = 59;
                    if (!drawTitle(messages[59], g)) {
                        markTipShown(12);
                    }
                    break;
                }

                g.setColor(0);
                drawColoredText("" + combo, counterX + 36 - 2, 18, 40, g);
                g.translate(3, 47);

                for (int i = 0; i < 3; i++) {
                    if (gameBoard[i] > 0) {
                        int noteX = 6 + i % 2;
                        int noteY = 10 + 7 * i;

                        if (gameBoard[i + 6] >= 0) {
                            uiSprites.drawFrame(gameBoard[i + 6] == 0 ? 2 : 3, 0, noteX + gameBoard[i], noteY, 3, g);
                        }

                        g.setColor(gameBoard[i + 6] >= 0 ? 255 : 16711680);
                        g.drawLine(noteX, noteY, noteX + gameBoard[i + 3], noteY);
                    }
                }

                g.translate(-3, -47);
                drawPercentBar(12, 140, miniCounter, g);

                if (goldAmount == 0) {
                    goldAmount = 1;
                    break;
                }

                if (goldAmount == 1) {
                    int[] laneKeys = {65, 5243392, 4098};

                    for (int i = 0; i < 3; i++) {
                        if (gameBoard[i] > 0) {
                            if (gameBoard[i + 6] == 0) {
                                gameBoard[i + 3]++;

                                if (gameBoard[i + 3] >= gameBoard[i] + 8) {
                                    miniCounter -= 4;
                                    gameBoard[i + 6] = -6;
                                    combo = 0;
                                } else if (isKeyDown(laneKeys[i])) {
                                    if (Math.abs(gameBoard[i + 3] - gameBoard[i]) < 10) {
                                        gameBoard[i + 6] = 6;
                                        miniCounter += Math.min(strongRhythm ? 16 : 12, combo >> 1);

                                        if (miniCounter > 100) {
                                            miniCounter = 100;
                                        }

                                        score += 2;
                                        combo++;
                                    } else {
                                        gameBoard[i + 6] = -6;
                                        miniCounter -= 8;
                                        combo = 0;
                                    }
                                }
                            } else {
                                if (gameBoard[i + 6] <= 0 || --gameBoard[i + 6] != 0) {
                                    if (gameBoard[i + 6] >= 0) {
                                        continue;
                                    }
                                    if (++gameBoard[i + 6] != 0) {
                                        continue;
                                    }
                                }
                                gameBoard[i] = 0;
                            }
                        } else {
                            gameBoard[i]--;

                            if (rollChance(Math.abs(gameBoard[i]) + (gameLevel >> 1))) {
                                int target = nextRandom(85) + 14;

                                if (target < 85 - gameLevel) {
                                    target = nextRandom(85) + 14;
                                }

                                gameBoard[i] = (byte) target;
                                gameBoard[i + 3] = 1;
                            }
                        }
                    }

                    if (cursorPos % (strongRhythm ? 8 : 6 - gameLevel / 30) == 0) {
                        miniCounter--;
                    }

                    if (miniCounter > 0 && score < 100) {
                        break;
                    }

                    goldAmount = 2;

                    if (score > 100) {
                        score = 100;
                    }

                    showDialog("\u5f97\u5206: " + score, -1);
                    break;
                }

                if (goldAmount == 2 && renderFrame(g)) {
                    addStat(11, score / (20 + playerStats[0][11] / 3));
                    frameRate = 60;
                    currentState = menuCursor;
                    gameBoard = null;
                    uiSprites.unloadRange(2, 4, 0);
                }
                break;
            }
            case 49: {
                // sliding picture puzzle: swap tiles until they are in order
                if (autoAdvance) {
                    gameBoard = new byte[12];

                    for (byte i = 0; i < 12; i++) {
                        gameBoard[i] = i;
                    }

                    for (int i = 0; i < 50; i++) {
                        int first;
                        int second;
                        for (second = first = nextRandom(12); second == first; second = nextRandom(12)) {
                        }
                        byte swap = gameBoard[first];
                        gameBoard[first] = gameBoard[second];
                        gameBoard[second] = swap;
                    }

                    cursorIndex = 0;
                    swapIndex = 0;
                    cursorLimit = 12;
                    score = 0;

                    if (gameLevel <= 0) {
                        gameLevel = (byte) nextRandom((int) tileSprites.frameCount);
                    }

                    drawSlotSelected(gameLevel, 2, 44, backBuffer);
                    drawBackground(backBuffer);
                    drawHeader(screenTitles[12], backBuffer);
                    backBuffer.setColor(16777215);
                    drawColoredText("\u6b65\u6570:", 64, 140, 24, backBuffer);
                }

                drawScreenImage(g);

                if (goldAmount < 2) {
                    g.setColor(0);
                    drawColoredText("" + score, 64, 140, 20, g);
                }

                for (int i = 0; i < 12; i++) {
                    int tileX = 30 * (i % 4) + 2 + 1;
                    int tileY = 23 * (i / 4) + 44 + 1;
                    g.setClip(tileX, tileY, 30, 23);
                    tileSprites.drawFrame(gameLevel, 0, tileX - gameBoard[i] % 4 * 30, tileY - gameBoard[i] / 4 * 23, 20, g);

                    if (i == cursorIndex) {
                        g.setColor(16711680);
                        g.drawRect(tileX, tileY, 29, 22);
                    }

                    if (i == swapIndex && goldAmount == 1) {
                        g.setColor(65280);
                        g.drawRect(tileX, tileY, 29, 22);
                        g.drawRect(tileX + 1, tileY + 1, 27, 20);
                    }
                }

                g.setClip(0, 0, 128, 160);
                g.clipRect(0, 0, 128, 160);
                int tipIndex = 38;

                if (cursorPos > 0 && isLocked(6)) {
                    if (!drawTitle(messages[38], g)) {
                        markTipShown(6);
                    }
                    break;
                }

                if (goldAmount < 2) {
                    if (isKeyDown(2162688)) {
                        showOptions("\u9000\u51fa?", false);
                        goldAmount = 3;
                    }

                    if (isKeyDown(65)) {
                        cursorIndex += 8;
                        cursorIndex %= 12;
                    }

                    if (isKeyDown(4098)) {
                        cursorIndex += 4;
                        cursorIndex %= 12;
                    }

                    if (isKeyDown(260)) {
                        if (cursorIndex % 4 == 0) {
                            cursorIndex += 3;
                        } else {
                            cursorIndex--;
                        }
                    }

                    if (isKeyDown(1032)) {
                        if (cursorIndex % 4 == 3) {
                            cursorIndex -= 3;
                        } else {
                            cursorIndex++;
                        }
                    }
                }

                if (goldAmount == 0) {
                    if (isKeyDown(5374464)) {
                        swapIndex = cursorIndex;
                        goldAmount = 1;
                    }
                    break;
                }

                if (goldAmount == 1) {
                    if (isKeyDown(5374464) && swapIndex != cursorIndex) {
                        byte swap = gameBoard[swapIndex];
                        gameBoard[swapIndex] = gameBoard[cursorIndex];
                        gameBoard[cursorIndex] = swap;
                        score++;
                        boolean solved = true;

                        for (int i = 0; i < 12; i++) {
                            if (gameBoard[i] != i) {
                                goldAmount = 0;
                                solved = false;
                                break;
                            }
                        }

                        if (solved) {
                            goldAmount = 2;
                            score = 120 - score;

                            if (score < 0) {
                                score = 0;
                            }

                            if (score > 100) {
                                score = 100;
                            }

                            showDialog("\u5f97\u5206:" + score, -1);
                        }
                    }

                    if (isKeyDown(2162688)) {
                        goldAmount = 0;
                    }
                    break;
                }

                if (goldAmount == 2) {
                    if (renderFrame(g)) {
                        addStat(11, score / (20 + playerStats[0][11] / 3));
                        currentState = menuCursor;
                        gameBoard = null;
                    }
                    break;
                }

                if (renderFrame(g)) {
                    if (choice == 0) {
                        goldAmount = 2;
                        score = 0;
                        break;
                    }
                    goldAmount = 0;
                }
                break;
            }
            case 50: {
                // maze: bit 1 opens the passage downwards, bit 2 to the right
                int cellSize = 8;
                int columns = 14;
                int rows = 14;
                int cellCount = 196;
                int mazeWidth = 126;
                int mazeHeight = 126;

                if (autoAdvance) {
                    gameBoard = new byte[196];
                    score = 100;
                    int[] steps = new int[4];
                    int unusedX = 0;
                    int unusedY = 0;
                    int visited = 1;
                    int current = nextRandom(196);
                    gameBoard[current] = 16;

                    carve:
                    while (visited < 196) {
                        while (true) {
                            int triesLeft = 4;
                            steps[0] = -14;
                            steps[1] = 14;
                            steps[2] = -1;
                            steps[3] = 1;

                            while (true) {
                                int direction;
                                if (steps[direction = nextRandom(4)] == 0) {
                                    continue;
                                }

                                int next = current + steps[direction];

                                if (next >= 0 && next < 196 && Math.abs(current % 14 - next % 14) <= 1 && gameBoard[next] == 0) {
                                    int wallCell = current;

                                    if (direction != 0 && direction != 2) {
                                        gameBoard[next] = 16;
                                    } else {
                                        wallCell = next;
                                        direction |= 1;
                                    }

                                    current = next;
                                    gameBoard[wallCell] |= (direction >> 1) + 1;
                                    visited++;
                                    continue carve;
                                }

                                steps[direction] = 0;

                                if (--triesLeft == 0) {
                                    while (gameBoard[current = nextRandom(196)] == 0) {
                                    }
                                    break;
                                }
                            }
                        }
                    }

                    if (cursorPos > 0 && isLocked(7)) {
                        if (!drawTitle(messages[39], g)) {
                            markTipShown(7);
                        }
                        break;
                    }

                    fillScreen(7166370, backBuffer);
                    backBuffer.setColor(0);
                    int wallX = 9;
                    int wallY = 9;

                    for (int i = 0; i < 196; i++) {
                        byte cell;

                        if (((cell = gameBoard[i]) & 1) == 0) {
                            backBuffer.setColor(1118549);
                            backBuffer.drawLine(wallX - 8 - 1, wallY + 1, wallX - 1, wallY + 1);
                            backBuffer.setColor(13619694);
                            backBuffer.drawLine(wallX - 8, wallY, wallX, wallY);
                        }

                        if ((cell & 2) == 0) {
                            backBuffer.setColor(1118549);
                            backBuffer.drawLine(wallX - 1, wallY - 8 + 1, wallX - 1, wallY + 1);
                            backBuffer.setColor(13619694);
                            backBuffer.drawLine(wallX, wallY - 8, wallX, wallY);
                        }

                        wallX += 9;

                        if (wallX > 126) {
                            wallX = 9;
                            wallY += 9;
                        }
                    }

                    backBuffer.drawRect(0, 0, 126, 126);
                    miniCounter = 0;
                    facing = 3;
                    showDialog(messages[40], -1);
                    uiSprites.load(18, 0);
                }

                drawScreenImage(g);
                int heroX = miniCounter % 14 * 9 + 1;
                int heroY = miniCounter / 14 * 9 + 1;
                boolean stepFrame = false;
                int stepOffset = 0;

                if (goldAmount >= 2) {
                    stepOffset = (6 - goldAmount) * 8 / 5;
                    stepFrame = cursorPos % 4 < 2;
                }

                if (facing == 0) {
                    uiSprites.drawFrameTransformed(18, 0, heroX, heroY + 8 - 1 + stepOffset, stepFrame ? 2 : 0, false, 36, g);
                } else if (facing == 1) {
                    uiSprites.drawFrameTransformed(18, 0, heroX, heroY - stepOffset, stepFrame ? 1 : 3, false, 20, g);
                } else if (facing == 2) {
                    uiSprites.drawFrameTransformed(18, 0, heroX + 8 - 1 + stepOffset, heroY, stepFrame ? 4 : 6, false, 24, g);
                } else if (facing == 3) {
                    uiSprites.drawFrameTransformed(18, 0, heroX - stepOffset, heroY, stepFrame ? 7 : 5, false, 20, g);
                }

                if (goldAmount != 1 && goldAmount != 8) {
                    g.setColor(65280);
                    int flagX = 118 + cursorPos / 4 % 2;
                    int flagY = 120;
                    g.fillRect(flagX, flagY + 2, 8, 3);
                    g.drawLine(flagX + 5, flagY, flagX + 5, flagY + 7);
                    g.drawLine(flagX + 6, flagY + 1, flagX + 6, flagY + 6);
                    g.drawLine(flagX + 8, flagY + 3, flagX + 8, flagY + 3);
                }

                if (goldAmount == 0) {
                    if (!renderFrame(g)) {
                        break;
                    }

                    if (isKeyHeld(65)) {
                        if (miniCounter >= 14 && 0 != (gameBoard[miniCounter - 14] & 1)) {
                            miniCounter -= 14;
                            goldAmount = 2;
                        }
                        facing = 0;
                    }

                    if (isKeyHeld(4098)) {
                        if (miniCounter < 182 && 0 != (gameBoard[miniCounter] & 1)) {
                            miniCounter += 14;
                            goldAmount = 2;
                        }
                        facing = 1;
                    }

                    if (isKeyHeld(260)) {
                        if (miniCounter % 14 > 0 && 0 != (gameBoard[miniCounter - 1] & 2)) {
                            goldAmount = 2;
                            miniCounter--;
                        }
                        facing = 2;
                    }

                    if (isKeyHeld(1032)) {
                        if (miniCounter % 14 < 13 && 0 != (gameBoard[miniCounter] & 2)) {
                            goldAmount = 2;
                            miniCounter++;
                        }
                        facing = 3;
                    }

                    if ((currentEntry == -1 || currentEntry >= eventLimit) && isKeyDown(2162688)) {
                        showOptions(messages[41], false);
                        goldAmount = 8;
                    }

                    if (miniCounter == 195) {
                        goldAmount = 1;
                        showDialog(messages[42], -1);
                        lastWon = true;

                        if (menuCursor == 20) {
                            byte[] flags = eventFlags;
                            byte level = gameLevel;
                            eventFlags[gameLevel + 1] = -1;
                            flags[level] = -1;
                            eventCleared = true;
                        }
                    }
                } else if (goldAmount == 1) {
                    if (renderFrame(g)) {
                        currentState = menuCursor;
                    }
                } else if (goldAmount == 8) {
                    if (renderFrame(g)) {
                        if (choice == 0) {
                            score = 0;
                            lastWon = false;
                            currentState = menuCursor;

                            if (menuCursor == 20) {
                                visitCount--;
                                pendingEvent = -1;
                            }
                        } else {
                            goldAmount = 0;
                        }
                    }
                } else if (++goldAmount > 5) {
                    goldAmount = 0;
                }

                if (currentState != 50) {
                    uiSprites.unload(18, 0);
                }
                break;
            }
            case 52:
                if (autoAdvance) {
                    addStat(2, 1000);
                    showDialog(messages[43], -1);
                    setTimer(12, placeTimes[currentPlace] + (visitCount == 1 ? 100 : 0));
                    break;
                }

                drawPercentBar(12, 140, cursorPos, g);

                if (cursorPos < 100) {
                    cursorPos += 4;
                    break;
                }

                if (renderFrame(g)) {
                    currentState = menuCursor;
                }
                break;
            case 63:
                if (autoAdvance) {
                    advanceTime(60);
                    gameLevel = 1;
                }
            case 53: {
                // training: the longer the session, the larger the possible gain
                int[] durations = {12, 120, 360, 4320};

                if (autoAdvance) {
                    if (currentState == 53) {
                        advanceTime(durations[gameLevel]);
                    }

                    boolean improved = false;
                    short[] odds = {2000, 1000, 500, 100, 50, 30, 20, 5, 2, 6, 20, 50};

                    if (rollChance(odds[gameLevel] / (odds[gameLevel + 4] + (playerStats[0][1] & 0xff)))) {
                        addStat(1, (nextRandom((int) playerStats[0][11]) > 50 ? 2 : 1) * odds[gameLevel + 8]);
                        improved = true;
                    }

                    for (int i = 3; i <= 8; i++) {
                        if (rollChance(odds[gameLevel] / (odds[gameLevel + 4] + playerStats[0][i] * 2))) {
                            addStat(i, (nextRandom((int) playerStats[0][11]) > 50 ? 2 : 1) * odds[gameLevel + 8]);
                            improved = true;

                            if (i >= 5) {
                                break;
                            }
                        }
                    }

                    showDialog(messages[improved ? 44 : 45], -1);
                    goldAmount = 1;
                    break;
                }

                int speed = 1 << gameLevel;
                drawPercentBar(12, 140, cursorPos / speed, g);

                if (cursorPos < 100 * speed) {
                    cursorPos += 10;

                    if (cursorPos > 100 * speed) {
                        cursorPos = 100 * speed;
                    }
                } else if (renderFrame(g)) {
                    currentState = menuCursor;
                }
                break;
            }
            case 57:
            case 58:
            case 59: {
                // dice gambling
                if (autoAdvance) {
                    gameBoard = new byte[6];
                    opponentPair[0] = actionArgs[1];
                    opponentPair[1] = actionArgs[0];
                    drawDialogFrame(backBuffer);
                    winnings = 0;
                    entryCount = 10;
                    roundCount = 0;
                    winCount = 0;
                    score = 0;
                    betStep = 1;
                    int promptIndex = 46;
                    showOptions(messages[46], false);
                    uiSprites.loadRange(6, 12, 0);
                }

                if (cursorPos > 0) {
                    int tipIndex = 48;

                    if (currentState == 58 && isLocked(9)) {
                        if (!drawTitle(messages[48], g)) {
                            markTipShown(9);
                        }
                        break;
                    }
                }

                drawScreenImage(g);
                int diceHeight = 18;
                int topX = 20;
                int bottomX = 40;
                int topY = 5;
                int diceStep = 25;
                int bottomY = 137;

                if (_goldAmount > 0) {
                    for (int i = 0; i < 3; i++) {
                        uiSprites.drawFrame(6 + gameBoard[i], 0, 20 + 25 * i, 5, 20, g);
                    }

                    for (int i = 0; i < 3; i++) {
                        uiSprites.drawFrame(6 + gameBoard[i + 3], 0, 40 + 25 * i, 137, 20, g);
                    }
                }

                drawMoney(gold, 40, 157 + fontHeight, false, g);

                if (!renderFrame(g)) {
                    break;
                }

                if (goldAmount == 0) {
                    if (choice > 0) {
                        entryCount = 50 * (1 << choice - 1);
                    }
                    goldAmount = 1;
                }

                if (goldAmount < 9 && gold < entryCount) {
                    showDialog(messages[50], -1);
                    goldAmount = 9;
                    break;
                }

                if (currentState == 58) {
                    if (_goldAmount == 1) {
                        showOptions(messages[roundCount == 0 ? 52 : 53], false);
                        spinTimer = 20;
                        goldAmount = 2;
                    }

                    if (_goldAmount == 2) {
                        if (choice == 1) {
                            goldAmount = 9;
                        } else if (spinTimer-- > 0) {
                            for (int i = 0; i < 6; i++) {
                                gameBoard[i] = (byte) nextRandom(6);
                            }
                        } else {
                            int[] results = new int[4];

                            for (int i = 0; i < 2; i++) {
                                int base = i * 3;
                                results[i + 2] = entryCount;
                                results[i] = 0;

                                if (gameBoard[base] == gameBoard[1 + base] && gameBoard[base] == gameBoard[2 + base]) {
                                    if (gameBoard[base] == 0) {
                                        results[i + 2] = results[i] = entryCount * 10;
                                    } else {
                                        results[i + 2] = results[i] = entryCount * (gameBoard[base] + 1);
                                    }
                                } else if (gameBoard[base] == gameBoard[1 + base]) {
                                    results[i] = gameBoard[2 + base] + 1;
                                } else if (gameBoard[base] == gameBoard[2 + base]) {
                                    results[i] = gameBoard[1 + base] + 1;
                                } else if (gameBoard[1 + base] == gameBoard[2 + base]) {
                                    results[i] = gameBoard[base] + 1;
                                }
                            }

                            if (results[0] > results[1]) {
                                winnings = -results[2];
                            } else if (results[0] < results[1]) {
                                winnings = results[3];
                            } else {
                                winnings = 0;
                            }

                            goldAmount = 7;
                        }
                    }
                }

                if (_goldAmount == 7) {
                    roundCount++;

                    if (winnings == 0) {
                        winCount++;
                        roundCount++;
                        showDialog("\u5e73\u5c40", -1);
                    } else {
                        if (winnings > 0) {
                            winCount++;
                        }
                        showDialog((winnings > 0 ? "\u8d62\u4e86" : "\u8f93\u4e86") + Math.abs(winnings / 10) + "\u4e24", -1);
                    }

                    score = winCount * 100 / roundCount;
                    gold += winnings;
                    earnings[3] += winnings;
                    goldAmount = 1;
                    break;
                }

                if (_goldAmount == 9 && renderFrame(g)) {
                    gameBoard = null;
                    currentState = menuCursor;
                    uiSprites.unloadRange(6, 12, 0);
                }
                break;
            }
            case 88: {
                // story text written in vertical columns from right to left; "$" plus a code changes the colour
                int charStep = font.charWidth('\u6377') + 2;
                int columnCount = 120 / charStep;
                int rightX = 122;
                int rowCount = 84 / fontHeight;
                int topY = 41;

                if (autoAdvance) {
                    releaseResources();

                    if (null == bgImage) {
                        bgImage = Image.createImage(backgroundBytes, 0, backgroundBytes.length);
                    }

                    drawImageAnchored(bgImage, 0, 0, 20, backBuffer);
                    cursorIndex = 0;
                    winnings = 0;
                    entryCount = 0;
                    goldAmount = 0;
                    backBuffer.setColor(0);
                }

                if (goldAmount == 0) {
                    if (cursorPos % 2 == 0) {
                        int charX = 122 - charStep * winnings;
                        int charY = 41 + fontHeight * entryCount;

                        for (char ch = storyText.charAt(cursorIndex); ch == '$'; ch = storyText.charAt(cursorIndex)) {
                            char colorCode = storyText.charAt(cursorIndex + 1);
                            backBuffer.setColor(colorCode == '\u0004' ? textColors[colorCode] : 0);
                            cursorIndex += 2;
                        }

                        backBuffer.drawChar(storyText.charAt(cursorIndex), charX, charY, 24);
                        cursorIndex++;

                        if (cursorIndex >= storyText.length()) {
                            goldAmount = 2;
                        } else if (++entryCount >= rowCount) {
                            entryCount = 0;
                            winnings++;

                            if (winnings >= columnCount) {
                                goldAmount = 1;
                            }
                        }
                    }
                } else if (goldAmount == 1) {
                    if (isKeyDown(-1)) {
                        drawImageAnchored(bgImage, 0, 0, 20, backBuffer);
                        goldAmount = 0;
                        winnings = 0;
                        entryCount = 0;
                    }
                } else if (goldAmount == 2) {
                    if (isKeyDown(-1)) {
                        goldAmount = 3;
                        cursorPos = -1;
                        frameRate = 5;
                    }
                } else {
                    g.setClip(0, 0, 128, 160);
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 160);

                    if (cursorPos < 64) {
                        int clipY;
                        g.setClip(cursorPos, clipY = cursorPos * 160 / 128, 128 - cursorPos * 2, 160 - clipY * 2);
                    } else if (cursorPos == 64) {
                        g.setClip(0, 0, 0, 0);
                    } else if (cursorPos < 128) {
                        int inset = 128 - cursorPos;
                        int clipY;
                        g.setClip(inset, clipY = inset * 160 / 128, 128 - inset * 2, 160 - clipY * 2);
                    } else {
                        currentState = 10;
                        releaseResources();
                        frameRate = 60;
                    }
                }

                drawScreenImage(g);
                break;
            }
            case 99: {
                // shrinking frame transition between town and dialogue screens
                if (autoAdvance) {
                    frameRate = 10;
                }

                fillScreen(16777215, g);
                int clipWidth = (16 - cursorPos) * 128 / 16;
                int clipHeight = (16 - cursorPos) * 160 / 16;
                int clipX = (128 - clipWidth) / 2;
                int clipY = (160 - clipHeight) / 2;
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                drawScreenImage(g);
                g.setClip(0, 0, 128, 160);
                g.setColor(9266231);
                g.drawRect(clipX, clipY, clipWidth - 1, clipHeight - 1);

                if (cursorPos >= 15) {
                    currentState = lastKey;
                    transitionDone = true;
                }
                break;
            }
            default:
                break;
        }

        keyChanged = _lastKey != lastKey2;
        if (autoAdvance = (_currentState != currentState)) {
            lastTimeMillis = System.currentTimeMillis();
            active = false;

            if (_currentState != 99) {
                if ((currentState == 21 && menuCursor == 20) || (currentState == 20 && menuCursor == 21)) {
                    lastKey = currentState;
                    currentState = 99;
                }

                if (stateChanged) {
                    menuCursor = _currentState;
                }
            }

            pendingChoice = _lastKey;
            goldAmount = 0;
            cursorPos = -1;
            lineBreaks = null;
        }
    }
}
