import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
   /**
    * The face, style and size values are the MIDP constants for a monospace, plain, small font.
    */
   static final Font font = Font.getFont(32, 0, 8);
   /**
    * Static initialisers run in textual order, so font must stay above fontHeight, and fontHeight
    * above every field derived from it.
    */
   static int fontHeight = font.getHeight();
   static final int lineHeight = fontHeight;
   static int frameRate = 60;
   static boolean bPause;
   static boolean busy;
   static int keyState;
   static int keyPressed;
   static int tick;
   static Random rnd = new Random(System.currentTimeMillis());
   static int MenuChoice;
   static String message;
   static int exMenu = 0;
   static int subMenu = 0;
   static int menuIndex = 0;
   static int menuTop = 0;
   static int menuCount;
   static int lastMenu = -1;
   static boolean menuChanged;
   static int cursorX;
   static int cursorY;
   static int cursorMax;
   static boolean clearBackground = true;
   static long lastTime;
   static boolean firstRun = true;
   static boolean running = false;
   static int gameState;
   static int nextState;
   static String[] mapNames;
   static byte[] mapData;
   static byte[] mapFlags;
   static byte mapId;
   static byte mapWidth;
   static byte mapHeight;
   static byte mapType;
   static String[] npcNames;
   static String[] dialogNames;
   static String[] dialogTexts;
   static byte[][] npcData;
   static byte[][] npcPositions;
   static byte[][] npcScripts;
   static byte[] npcStates;
   static String[] labels;
   static String[] skillNames;
   static String[] skillDescs;
   static String[] equipLabels;
   static String[] equipDescs;
   static byte[] equipTypes;
   static byte[] equipValues;
   static String[] itemNames;
   static byte[] itemCounts;
   static String[] menuTabs = {"\u4e3b\u89d2", "\u4eba\u7269", "\u6280\u80fd", "\u6b66\u827a", "\u7269\u54c1",
         "\u88c5\u5907", "\u79d8\u7c4d", "\u79f0\u53f7"};
   static int[] statValues;
   static int hp;
   static int maxHp;
   static int mp;
   static int maxMp;
   static int exp;
   static int money;
   static String[] questNames;
   static byte[] questFlags;
   static int[] questValues;
   static byte[] shopItems;
   static String[] shopNames;
   static String[] shopDescs;
   static byte shopSize = 10;
   static byte[] shopPrices;
   static byte shopCursor;
   static byte shopTop;
   static byte shopMode;
   static String[] titleNames;
   static byte[] titleFlags;
   static int titleCount;
   static byte[][] enemyData;
   static String[][] enemyTexts;
   static byte[] enemyIds;
   static int[] enemyHp;
   static byte[] enemyStates;
   static boolean inBattle;
   static int battleTurn;
   static int battleCursor;
   static int battlePhase;
   static String[] battleMenu;
   static String[] battleTexts;
   static byte[] battleOrder;
   static byte[][] battleEffects;
   static byte[] effectX;
   static byte[] effectY;
   static byte[][][] animFrames;
   static byte[][][] animOffsets;
   static int[] palette = {14483456, 47872, 255, 16776960, 16711680, 13619694, 16777215};
   static int scrollX;
   static int scrollY;
   static String tipText;
   static String nameText;
   static byte[] eventIds;
   static byte[] eventX;
   static byte[] eventY;
   static byte[] eventFlags;
   static byte eventIndex;
   static byte eventCount;
   static boolean eventRunning = false;
   static int viewX;
   static int viewY;
   static int targetX;
   static int targetY;
   static int moveStep;
   static byte playerDir;
   static byte[] partyIds;
   static byte[] partyLevels;
   static byte[] partyHp;
   static byte[] partyMp;
   static byte partySize;
   static byte[] skillLevels;
   static byte[] skillCosts;
   static byte[] skillTypes;
   static byte[][] skillTable;
   static int[] expTable;
   static byte[] itemTypes;
   static int[] itemPrices;
   static int[] itemValues;
   static int[] itemEffects;
   static byte[][] dropTables;
   static byte[][] spawnTables;
   static int stepCount;
   static boolean encounterEnabled = false;
   static int encounterRate;
   static int animTick;
   static int fadeLevel;
   static int fadeStep;
   static String saveName;
   static byte difficulty = 0;
   static byte volume = 100;
   static byte[] attackTable;
   static byte[] defenseTable;
   static byte[] damageTable;
   static byte[] speedTable;
   static byte selectedMember = -1;
   static byte[] partyOrder;
   static byte orderCursor = 0;
   static byte orderTop = 0;
   static byte equipCursor;
   static byte equipSlot;
   static byte[] equipOwned;
   static byte[] equipIndex;
   static byte weaponType;
   static int messageTimer;
   static int messageX;
   static int messageY;
   static byte messageType;
   static boolean messageVisible;
   static byte messageLines;
   static byte[] messageIds;
   static String[] messageTexts;
   static Sprite resources;
   static Sprite tileSprites;
   static Sprite npcSprites;
   static Sprite effectSprites;
   static Sprite uiSprites;
   static Sprite bgPlayer;
   static Sprite fightSprites;
   static Image tileImage;
   static Image logoImage;
   static Image frameImage;
   static byte[] curvePoints = {124, 125, 124, 125, 114, 80, 110, 80, 88, 80, 84, 80, 71, 83, 64, 86, 50, 94, 44, 99, 37, 114,
         33, 120, 6, 8, 10, 10, 11, 11, 11, 12, 9, 10};
   static byte[] shakeOffsets;
   static byte shakeIndex;
   static byte[] storyFlags;
   static byte[] storyIds;
   static byte storyIndex;
   static byte storyStep;
   static int cameraX;
   static int cameraY;
   static int cameraSpeed;
   static int[] cameraPath;
   static byte weather;
   static int weatherX;
   static int weatherY;
   static Graphics backG;
   static int[] rainDrops;
   static byte[] bgBytes;
   static String[] saveNames;
   /**
    * Starts with room for five entries and grows one slot at a time.
    */
   static Vector eventQueue = new Vector(5, 1);
   static byte queueState;
   static int countW;
   static int listTop;
   static int listCount;
   static int listPage;
   static int listMax;
   static int listOffset;
   static int scrollTimer = 0;
   static String inputText;
   static int inputCursor;
   static final int[] mListLeft = {1, 25};
   static final int[] mListTop = {1, 120};
   /**
    * Integer division: with a 13-pixel font this is 2 lines. Any font taller than 28 pixels gives
    * 0.
    */
   static final int linesPerPage = 28 / fontHeight;
   static byte pageIndex;
   static byte[] mIcon = {-1, -1};
   static String[] panelTexts = new String[2];
   static int[][] panelLines = new int[2][];
   static int textOffset;
   static int textLength;
   static int textLine;
   static int textTimer;
   static int textSpeed;
   static Image backBuffer;
   static short[] soundIds = new short[5];
   static short[] soundPitches = {-1197, -957, -718, -479, -256};
   static byte soundIndex;
   static byte soundState;
   static String score = "";
   /**
    * Used as the height of every title strip drawn by drawTitleBox, e.g. a 12-pixel font gives a
    * 20-pixel bar.
    */
   public static final int titleBarHeight = fontHeight + 8;
   public static final int titleBlockHeight = 8 + titleBarHeight;
   static int[] gradientColors = {12625594, 11703468, 14403287, 11451292, 13226939, 14279627, 13537162, 14922155, 15448242,
         13873028, 15255973, 15716780, 10855605, 12763599, 13224150, 13880458, 15526319, 15526319, 9218507, 11848680,
         11848680, 13882323, 16777215, 16777215};
   static byte fadeTarget = -1;
   static boolean fading = false;
   static boolean[] switches;
   static byte[] variables;
   static boolean autoSave;
   static String versionText;
   static int[] recordSizes;
   static byte recordIndex;
   static int shakeX;
   static int shakeY;
   static int shakeTime;
   static int flashColor;
   static int flashTime;
   static int loadStep = 0;
   static int loadTotal = 0;
   static byte[] levelCaps = {1, 1, 2, 3, 5, 6, 8, 9, 6, 8, 8, 7, 8, 9, 8, 8, 8, 9, 9, 9, 5, 1, 8};
   static byte[] chapterLevels = {4, 6, 8, 6, 8, 9, 9, 9, 8, 7, 8, 9, -1};
   static int hintIndex = 0;
   static int hintTimer = 0;
   private static byte[] recordBuffer;
   private static int recordPos;
   /**
    * Each entry is a DirectGraphics flip flag (8192 horizontal, 16384 vertical) plus a rotation in
    * degrees; for example 16474 is a vertical flip plus 90.
    */
   static final int[] transforms = {0, 16384, 8192, 180, 16474, 270, 90, 8282};
   private static int clipX;
   private static int clipY;
   private static int clipW;
   private static int clipH;
   private static int drawX;
   private static int drawY;
   private static int drawW;
   private static int drawH;
   private static int anchorX;
   private static int anchorY;
   static boolean vibrating = false;
   static int[] keyMasks = {4096, 64, 1024, 2048, 128, 1024, 4096};
   static int keyRepeat = 0;

   public GameCanvas() {
      // The off-screen buffer has the same fixed 128x160 size that all drawing code in this class
      // hard-codes.
      backBuffer = Image.createImage(128, 160);
      new Thread(this).start();
   }

   public void hideNotify() {
      // Setting bPause as well means the pause screen shows when the canvas becomes visible again.
      running = false;
      bPause = true;
   }

   static int nextRand(int range) {
      // Zero or negative ranges return 0 instead of reaching the modulo.
      if (range <= 0) {
         return 0;
      } else {
         int kk = Math.abs(rnd.nextInt()) % range;
         return kk;
      }
   }

   static boolean trueRand(int percent) {
      // nextRand(100) never exceeds 99, so any percent of 100 or more is always true.
      return nextRand(100) < percent;
   }

   public void paint(Graphics paramGraphics) {
      // The back-buffer Graphics is created on first paint and reused, so its font is set only
      // once.
      if (backG == null) {
         backG = backBuffer.getGraphics();
         backG.setFont(font);
      }
      paramGraphics.setFont(font);
      updateKeys();
      paramGraphics.setClip(0, 0, 128, 160);
      paramGraphics.clipRect(0, 0, 128, 160);
      if (bPause) {
         fillScreen(0, paramGraphics);
         paramGraphics.setColor(16777215);
         drawColoredText("游戏暂停", 64, 80, 3, paramGraphics);
         paramGraphics.setColor(16777215);
         paramGraphics.drawString("返回", 128 - paramGraphics.getFont().stringWidth("返回"), 160 - paramGraphics.getFont().getHeight(), 0);
         // Clearing bPause here takes effect on the next paint; this frame still returns early
         // below.
         if (isKeyDown(65536)) {
            bPause = false;
         }

         // The pause screen returns before tick is incremented, so tick does not advance while
         // paused.
         int[] tip = wrapTextLines(score, 128);
         paramGraphics.setColor(16777215);
         drawTextLines(score, 0, 0, tip, 0, -1, paramGraphics);
         return;
      }
      // A failing frame is logged and skipped, so painting and the tick counter keep going.
      try {
         renderState(paramGraphics);
      } catch (Exception ex) {
         ex.printStackTrace();
      }
      tick++;
   }

   static void drawScreenImage(Graphics paramGraphics) {
      paramGraphics.drawImage(backBuffer, 0, 0, 20);
   }

   static void drawTopPanels(Graphics paramGraphics) {
      drawBackground(paramGraphics);
      drawSlotSelected(-1, 2, 44, paramGraphics);
      paramGraphics.setColor(9927505);

      int i = 0;
      while (i < 2) {
         int k;
         // A negative mIcon entry means that panel has no portrait.
         if (mIcon[i] >= 0) {
            if (i == 0) {
               // The upper portrait is clipped to the top 29 rows so it cannot spill into the area
               // below. The clip is reset to the full screen right after.
               paramGraphics.setClip(0, 0, 128, 29);
            }
            k = i == 0 ? 115 : 13;
            drawPortrait(mIcon[i], k, mListTop[i] - 1, 17, paramGraphics);
            if (i == 0) {
               paramGraphics.setClip(0, 0, 128, 160);
            }
         }
         ++i;
      }
   }

   static void drawCenteredFrame(int paramInt1, int paramInt2, Graphics paramGraphics) {
      // Even heights are reduced by one, e.g. 100x40 becomes 100x39 placed at (14, 60).
      if (paramInt2 % 2 == 0) {
         --paramInt2;
      }
      int i = (160 - paramInt2) / 2;
      int j = (128 - paramInt1) / 2;
      drawFramedBox(j, i, paramInt1, paramInt2, paramGraphics);
   }

   static void drawFramedBox(int paramInt1, int paramInt2, int paramInt3, int paramInt4, Graphics paramGraphics) {
      // The translate is undone at the end, and callers such as drawTextBox rely on the origin
      // being restored.
      paramGraphics.translate(paramInt1, paramInt2);
      paramGraphics.setColor(4803963);
      paramGraphics.fillRect(0, 0, paramInt3, paramInt4);
      paramGraphics.setColor(6054024);
      int i = 3;
      // Scanlines run every second row from y=3 to height-4, inside the double border.
      while (i < paramInt4 - 3) {
         paramGraphics.drawLine(1, i, paramInt3 - 1, i);

         i += 2;
      }
      paramGraphics.setColor(13619694);
      paramGraphics.drawRect(0, 0, paramInt3 - 1, paramInt4 - 1);
      paramGraphics.drawRect(1, 1, paramInt3 - 3, paramInt4 - 3);
      paramGraphics.translate(-paramInt1, -paramInt2);
   }


   static void drawTitleBox(int paramInt1, int paramInt2, int paramInt3, int paramInt4, Graphics paramGraphics) {
      paramGraphics.setColor(6054024);
      // Stripes start one row below the top edge and repeat every 2 rows.
      int i = paramInt2 + 1;
      while (i < paramInt2 + paramInt4) {

        paramGraphics.drawLine(paramInt1, i, paramInt1 + paramInt3 - 1, i);
        i += 2;
      }
      paramGraphics.setColor(13619694);
      paramGraphics.drawRect(paramInt1, paramInt2, paramInt3 - 1, paramInt4 - 1);
      paramGraphics.drawRect(paramInt1 + 2, paramInt2 + 2, paramInt3 - 5, paramInt4 - 5);
      // mirrored corner ornaments, drawn as alternating horizontal and vertical strokes
      int leftX = 6 + paramInt1;
      int rightX = paramInt1 + paramInt3 - 7;
      int cornerY = paramInt2 + 6;
      int step = -1;
      int horizontal = 1;
      // Seven steps alternate vertical (even step) and horizontal (odd step) strokes. The length
      // is step for step%4 < 2, else -step: 0, 1, -2, -3, 4, 5, -6.
      while (++step < 7) {
         horizontal = horizontal == 0 ? 1 : 0;
         int delta = step % 4 < 2 ? step : -step;
         paramGraphics.drawLine(leftX, cornerY, leftX += horizontal != 0 ? delta : 0, cornerY + (horizontal != 0 ? 0 : delta));
         // cornerY is advanced only here, after the left stroke used the old value, so both
         // strokes of a step start at the same height.
         paramGraphics.drawLine(rightX, cornerY, rightX -= horizontal != 0 ? delta : 0, cornerY += horizontal != 0 ? 0 : delta);
      }
      paramGraphics.setColor(16114384);
      paramGraphics.drawLine(paramInt1 + 10, paramInt2 + 2, paramInt1 + paramInt3 - 11, paramInt2 + 2);
   }

   static void drawLoading(Graphics paramGraphics) {
      paramGraphics.setColor(0);
      paramGraphics.fillRect(0, 0, 128, 160);
      paramGraphics.setColor(16777215);
      drawColoredText("读取中...", 64, 80, 3, paramGraphics);
   }

   static void drawPercentBar(int paramInt1, int paramInt2, int paramInt3, Graphics paramGraphics) {
      // With a maximum of 100 the fill length in pixels equals the percentage, and the bar is 104
      // pixels wide overall.
      drawProgressBar(paramInt1, paramInt2, paramInt3, 100, paramGraphics);
   }

   static void drawProgressBar(int paramInt1, int paramInt2, int paramInt3, int paramInt4, Graphics paramGraphics) {
      // The maximum doubles as the bar width in pixels, so the fill is capped at the frame's inner
      // width.
      if (paramInt3 > paramInt4) {
         paramInt3 = paramInt4;
      }
      paramGraphics.setColor(3025477);
      paramGraphics.drawRect(paramInt1 + 1, paramInt2, paramInt4 + 1, 8);
      paramGraphics.drawRect(paramInt1, paramInt2 + 1, paramInt4 + 3, 6);
      paramGraphics.setColor(7460851);
      paramGraphics.drawLine(paramInt1 + 2, paramInt2 + 2, paramInt1 + 1 + paramInt3, paramInt2 + 2);
      paramGraphics.setColor(1873619);
      paramGraphics.drawLine(paramInt1 + 2, paramInt2 + 3, paramInt1 + 1 + paramInt3, paramInt2 + 3);
      paramGraphics.drawLine(paramInt1 + 2, paramInt2 + 4, paramInt1 + 1 + paramInt3, paramInt2 + 4);
      paramGraphics.setColor(1598858);
      paramGraphics.drawLine(paramInt1 + 2, paramInt2 + 5, paramInt1 + 1 + paramInt3, paramInt2 + 5);
      paramGraphics.drawLine(paramInt1 + 2, paramInt2 + 6, paramInt1 + 1 + paramInt3, paramInt2 + 6);
   }

   static void drawCenteredText(String paramString, int paramInt1, int paramInt2, Graphics paramGraphics) {
      // Shifting right by one halves the free space, e.g. a 100x60 box on the 128x160 screen
      // starts at (14, 50).
      int i = (128 - paramInt1) >> 1;
      int j = (160 - paramInt2) >> 1;
      paramGraphics.setColor(16777215);
      drawTextBox(paramString, i, j, paramInt1, paramInt2, paramGraphics);
   }

   static void drawDialog(String paramString, Graphics paramGraphics) {
      // 8 + 112 + 8 = 128, so the title strip is centred on the screen and the text at x=64 sits
      // in its middle.
      int i = 8;
      int j = 4;
      int k = 112;
      drawTitleBox(i, j, k, titleBarHeight, paramGraphics);
      paramGraphics.setColor(16777215);
      drawColoredText(paramString, 64, titleBarHeight + 1, 33, paramGraphics);
   }

   static void drawTextBox(String paramString, int paramInt1, int paramInt2, int paramInt3, int paramInt4, Graphics paramGraphics) {
      drawFramedBox(paramInt1, paramInt2, paramInt3, paramInt4, paramGraphics);
      // drawFramedBox has already restored the origin, so the box origin is applied again for the
      // title strip.
      paramGraphics.translate(paramInt1, paramInt2);
      drawTitleBox(4, 4, paramInt3 - 8, titleBarHeight, paramGraphics);
      paramGraphics.setColor(16777215);
      drawColoredText(paramString, paramInt3 / 2, titleBarHeight - 1, 33, paramGraphics);
      paramGraphics.translate(-paramInt1, -paramInt2);
   }

   static void drawItemDetail(int paramInt1, Graphics paramGraphics) {
      int ItemId = paramInt1;
      drawBackground(paramGraphics);
      drawPortrait(ItemId, 24, 34, 33, paramGraphics);
      paramGraphics.setColor(16777215);
      drawColoredText(dialogNames[ItemId], 24, 35, 17, paramGraphics);

      int i = 2;
      int k = 68;
      paramGraphics.setColor(13619694);
      // Menu 25 lists the three equipment slots. A negative equipIndex entry shows the
      // not-equipped text.
      if (exMenu == 25)    {
         resources.drawFrame(35, 0, 62, 7, 24, paramGraphics);
         String str1 = "未装备";
         drawColoredText(equipIndex[0] >= 0 ? equipLabels[equipIndex[0]] : str1, 65, 7, 20, paramGraphics);
         resources.drawFrame(4, 0, 62, 23, 24, paramGraphics);
         drawColoredText(equipIndex[1] >= 0 ? equipLabels[equipIndex[1]] : str1, 65, 23, 20, paramGraphics);
         resources.drawFrame(13, 0, 62, 39, 24, paramGraphics);
         drawColoredText(equipIndex[2] >= 0 ? equipLabels[equipIndex[2]] : str1, 65, 39, 20, paramGraphics);
      }    else    {
         int WP = 36;
         int m = 60;
         int n = 30;

         // Three 12-pixel empty frames span 36 pixels. A value of 90 fills all of them, and 45
         // gives an 18-pixel clip, one and a half frames.
         resources.drawFrame(14, 0, m, n, 20, paramGraphics);
         resources.drawFrame(14, 0, m + 12, n, 20,paramGraphics);
         resources.drawFrame(14, 0, m + 24, n, 20,paramGraphics);

         // the filled frames are clipped to the value's share of the full width
         paramGraphics.setClip(m, 0, damageTable[ItemId] * WP / 90, 160);

         resources.drawFrame(15, 0, m, n, 20, paramGraphics);
         resources.drawFrame(15, 0, m + 12, n, 20, paramGraphics);
         resources.drawFrame(15, 0, m + 24, n, 20,paramGraphics);

         // The clip must go back to the full screen, or the stat rows below would be cut to the
         // bar width.
         paramGraphics.setClip(0, 0, 128, 160);
      }
      drawColoredText(labels[1] + " " + getStat(ItemId,1), i, k, 20, paramGraphics);
      drawColoredText(labels[9] + " " + getStat(ItemId,9), 65, k, 20, paramGraphics);
      // The width of labels[0] is a fixed column offset for the pips, so each stat row lines up
      // whatever its label's length.
      int j = font.stringWidth(labels[0]);
      int m = 0;
      while (m < 6) {
         // Six stats (labels 3 to 8) are laid out in two columns at x=2 and x=65, two per row,
         // starting one line below the first stat line.
         i = m % 2 == 0 ? 2 : 65;
         k = m / 2 * fontHeight + 68 + fontHeight;
         int C = m + 3;
         drawColoredText(labels[C], i, k, 20, paramGraphics);

         i += j + 2;
         int n = getStat(ItemId,C);
         // Each stat shows three pips, filled while the value exceeds the pip's index. Values
         // above 3 look the same as 3.
         resources.drawFrame(n > 0 ? 26 : 25, 0, i, k, 20, paramGraphics);
         resources.drawFrame(n > 1 ? 26 : 25, 0, i += 11, k, 20, paramGraphics);
         resources.drawFrame(n > 2 ? 26 : 25, 0, i += 11, k, 20,paramGraphics);

         ++m;
      }
   }

   static DirectGraphics getDirectGraphics(Graphics paramGraphics) {
      return DirectUtils.getDirectGraphics(paramGraphics);
   }

   static void drawBackground(Graphics paramGraphics) {
      paramGraphics.setColor(4803963);
      paramGraphics.fillRect(0, 0, 128, 160);
      paramGraphics.setColor(13619694);
      paramGraphics.drawRect(0, 0, 127, 159);
   }

   static void drawGrid(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, Graphics paramGraphics) {
      // The grid takes paramInt4 rows and paramInt5 columns of paramInt3-pixel cells. For example,
      // 3 rows, 4 columns and 10-pixel cells draw 4 horizontal lines 40 long and 5 vertical lines
      // 30 long.
      int i = paramInt1 + paramInt3 * paramInt5;
      int j = paramInt2 + paramInt3 * paramInt4;
      int k = paramInt2;
      int m = 0;
      while (m <= paramInt4) {

        paramGraphics.drawLine(paramInt1, k, i, k);
        k += paramInt3;
        ++m;
      }
      k = paramInt1;
      m = 0;
      while (m <= paramInt5) {

        paramGraphics.drawLine(k, paramInt2, k, j);
        k += paramInt3;
        ++m;
      }
   }

  static void drawSaveSlots(Graphics paramGraphics) {
    // Whatever the back buffer holds, redrawn or not, is copied to the screen before the slots are
    // drawn over it.
    if (clearBackground) {
      drawBackground(backG);
    }
    drawScreenImage(paramGraphics);

    int i = 0;

    while (i < 3) {
      drawTitleBox(2, 2 + 52 * i, 120, 51, paramGraphics);
      // Each slot owns three consecutive saveNames entries. An empty first entry marks the slot as
      // unused, and its box is left blank.
      if (saveNames[i * 3].length() > 0) {
        // The high bit of the slot's byte is masked off before use as a frame index, and the frame
        // is loaded before it is drawn.
        bgPlayer.loadRange(bgBytes[i] & 127, 0);
        bgPlayer.drawFrame(bgBytes[i] & 127, 0, 20, 37 + 52 * i, 33, paramGraphics);
        paramGraphics.setColor(0);
        drawColoredText(saveNames[i * 3], 40, 22 + 52 * i, 36, paramGraphics);
        drawColoredText(saveNames[i * 3 + 1], 116, 22 + 52 * i, 40, paramGraphics);
        drawColoredText(saveNames[i * 3 + 2], 40, 36 + 52 * i, 36, paramGraphics);
      }

      // countW is the slot outlined in red.
      if (i == countW) {
        paramGraphics.setColor(16711680);
        paramGraphics.drawRect(3, 3 + 52 * i, 116, 48);
       }

      i++;
    }
  }

  static void drawHighlightBox(int x, int y, int size, Graphics graphics) {
      graphics.setColor(16771584);
      // Two rectangles offset by one pixel leave the corners open, giving a rounded outline. The
      // darker rectangle is drawn inside it.
      graphics.drawRect(x, y + 1, size - 1, size - 3);
      graphics.drawRect(x + 1, y, size - 3, size - 1);
      graphics.setColor(9927505);
      graphics.drawRect(x + 1, y + 1, size - 3, size - 3);
   }

   static void drawIcon(int paramInt1, int paramInt2, int paramInt3, Graphics paramGraphics) {
      fightSprites.drawFrame(paramInt1, 0, paramInt2, paramInt3, 20,paramGraphics);
   }

}
