import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas extends FullCanvas implements Runnable {
   static final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   /**
    * Static initialisers run in textual order, so font must stay above fontHeight, and fontHeight
    * above every field derived from it.
    */
   static int fontHeight = font.getHeight();
   static final int lineHeight = fontHeight;
   static int frameRate = 60;
   static boolean paused;
   static boolean exitRequested;
   static int menuIndex;
   static int itemCount;
   static int stateFrame;
   static Random random = new Random(System.currentTimeMillis());
   static int menuChoice;
   static String storyText;
   static int currentState = 0;
   static int previousState = 0;
   static int pendingChoice = 0;
   static int lastKey2 = 0;
   static int nextState;
   static int selectedIndex = -1;
   static boolean dataLoaded;
   static int saveSlot;
   static int progress;
   static int phase;
   static boolean firstFrame = true;
   static long lastTimeMillis;
   static boolean keyChanged = true;
   static boolean screenDrawn = false;
   static int questionCount;
   static int questionStep;
   static String[] answerNames;
   static byte[] answerData;
   static byte[] givenAnswers;
   static byte characterCount;
   static byte skillCount;
   static byte equipmentEnd;
   static byte cardCount;
   static String[] messages;
   static String[] dialogNames;
   static String[] descriptions;
   static byte[][] playerStats;
   static byte[][] cardSets;
   static byte[][] stateTables;
   static byte[] startRelations;
   static String[] statNames;
   static String[] skillNames;
   static String[] cardNames;
   static String[] itemNames;
   static String[] skillDescriptions;
   static byte[] cardFlags;
   static byte[] cardStrengths;
   static String[] cardDescriptions;
   static byte[] cardValues;
   static String[] categoryNames = {"\u4e3b\u89d2", "\u4eba\u7269", "\u6280\u80fd", "\u6b66\u827a", "\u7269\u54c1",
         "\u88c5\u5907", "\u79d8\u7c4d", "\u79f0\u53f7"};
   static int[] albumRanges;
   static int sizeOfPage;
   static int groupStart;
   static int groupEnd;
   static int viewLevel;
   static int categoryIndex;
   static int pageIndex;
   static String[] screenTitles;
   static byte[] actionCosts;
   static int[] itemPrices;
   static byte[] itemEffects;
   static String[] itemDescriptions;
   static String[] itemCategoryNames;
   static byte slotCount = 10;
   static byte[] groupSizes;
   static byte recipeBase;
   static byte recipeFirst;
   static byte itemEnd;
   static String[] dialogLines;
   static byte[] recipeData;
   static int eventLimit;
   static byte[][] entryScripts;
   static String[][] entryTexts;
   static byte[] entryFlags;
   static int[] entryStartTimes;
   static byte[] scriptVars;
   static boolean lastWon;
   static int currentEntry;
   static int scriptPos;
   static int resumeState;
   static String[] placeNames;
   static String[] siteNames;
   static byte[] siteImages;
   static byte[][] citySites;
   static byte[] cityData;
   static byte[] priceLevels;
   static byte[][][] sitePersons;
   static byte[][][] siteChances;
   static int[] textColors = {14483456, 47872, 255, 16776960, 16711680, 13619694, 16777215};
   static int textColor;
   static int nextTextColor;
   static String helpText;
   static String aboutText;
   static byte[] alwaysOptions;
   static byte[] endingFlags;
   static byte[] conditionalOptions;
   static byte[] eventFlags;
   static byte actionType;
   static byte actionLevel;
   static boolean skipFlag = false;
   static int entryCount;
   static int winnings;
   static int roundCount;
   static int winCount;
   static int spinTimer;
   static byte betStep;
   static byte[] actionArgs;
   static byte[] puzzleData;
   static byte[] cityDistances;
   static byte[] portraitFrames;
   static byte defaultPortrait;
   static byte[] lootTables;
   static byte[] heroData;
   static byte[] sideSuits;
   static byte[][] candidateTiles;
   static int[] handScores;
   static byte[] actionState;
   static int[] bankrolls;
   static int[] damageQueue;
   static int[] playedCardY;
   static byte[][] battleRows;
   static byte[][] playedCards;
   static int selectedCount;
   static boolean battleReady = false;
   static int gameTime;
   static int age;
   static int lifespan;
   static int gold;
   static String dateText;
   static byte heroId = 0;
   static byte maxHealth = 100;
   static byte[] gameFlags;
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
   static byte currentCity;
   static int selectedSite;
   static int selectedPerson;
   static int eventType;
   static byte townMenuLevel;
   static boolean optionsStale;
   static byte optionCount;
   static byte[] optionIds;
   static String[] optionNames;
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
   static byte[] curvePoints = {124, 125, 124, 125, 114, 80, 110, 80, 88, 80, 84, 80, 71, 83, 64, 86, 50, 94, 44, 99, 37, 114,
         33, 120, 6, 8, 10, 10, 11, 11, 11, 12, 9, 10};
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
   static byte[] slotIcons;
   static String[] saveNames;
   /**
    * Starts with room for five entries and grows one slot at a time.
    */
   static Vector questionTexts = new Vector(5, 1);
   static byte choice;
   static int cursorIndex;
   static int cursorLimit;
   static int savedCursor;
   static int cursorColumns;
   static int answerCursor;
   static int answerCount;
   static int dialogMode = 0;
   static String dialogText;
   static int dialogItem;
   static final int[] panelX = {1, 25};
   static final int[] panelY = {1, 120};
   /**
    * Integer division: with a 13-pixel font this is 2 lines. Any font taller than 28 pixels gives
    * 0.
    */
   static final int maxLines = 28 / fontHeight;
   static byte lastSpeaker;
   static byte[] panelPortraits = {-1, -1};
   static String[] panelTexts = new String[2];
   static int[][] panelLines = new int[2][];
   static int visibleLine;
   static int pageStart;
   static int activePanel;
   static int charIndex;
   static int nextTextState;
   static Image backBufferImage;
   static short[] counters = new short[5];
   static short[] soundPitches = {-1197, -957, -718, -479, -256};
   static byte previousCity;
   static byte destinationCity;
   static String pauseText = "";
   /**
    * Used as the height of every title strip drawn by drawTitleBox, e.g. a 12-pixel font gives a
    * 20-pixel bar.
    */
   public static final int titleBarHeight = fontHeight + 8;
   public static final int titleBlockHeight = 8 + titleBarHeight;
   static int[] slotColors = {12625594, 11703468, 14403287, 11451292, 13226939, 14279627, 13537162, 14922155, 15448242,
         13873028, 15255973, 15716780, 10855605, 12763599, 13224150, 13880458, 15526319, 15526319, 9218507, 11848680,
         11848680, 13882323, 16777215, 16777215};
   static byte loadedSceneId = -1;
   static boolean transitionDone = false;
   static boolean[] recipeReady;
   static byte[] tipsShown;
   static boolean tipsEnabled;
   static String tipText;
   static int[] tipLines;
   static byte tutorialStep;
   static int tipTopLine;
   static int tipX;
   static int tipY;
   static int tipWidth;
   static int tipHeight;
   static int previousMenuIndex = 0;
   static int costRemainder = 0;
   static byte[] tutorialDeals = {1, 1, 2, 3, 5, 6, 8, 9, 6, 8, 8, 7, 8, 9, 8, 8, 8, 9, 9, 9, 5, 1, 8};
   static byte[] tutorialPlays = {4, 6, 8, 6, 8, 9, 9, 9, 8, 7, 8, 9, -1};
   static int tutorialOffset = 0;
   static int tutorialCursor = 0;
   private static byte[] resourceBytes;
   private static int byteCursor;
   /**
    * Each entry is a DirectGraphics flip flag, a rotation in degrees, or a flip plus a rotation.
    */
   static final int[] transforms = {0, DirectGraphics.FLIP_VERTICAL, DirectGraphics.FLIP_HORIZONTAL,
         DirectGraphics.ROTATE_180, DirectGraphics.FLIP_VERTICAL + DirectGraphics.ROTATE_90, DirectGraphics.ROTATE_270,
         DirectGraphics.ROTATE_90, DirectGraphics.FLIP_HORIZONTAL + DirectGraphics.ROTATE_90};
   private static int keysDown;
   private static int keysHeld;
   private static int keysNewlyPressed;
   private static int keysPrevious;
   private static int lastKeyPressed;
   private static int keyRepeatCount;
   private static int keysTapPending;
   private static int keysHoldPending;
   private static int keysSeen;
   private static int keysReleasedSeen;
   static boolean cheatsEnabled = false;
   static int[] maskTable = {4096, 64, 1024, 2048, 128, 1024, 4096};
   static int cheatProgress = 0;


   public GameCanvas() {
      // The off-screen buffer has the same fixed 128x160 size that all drawing code in this class
      // hard-codes.
      backBufferImage = Image.createImage(128, 160);
      new Thread(this).start();
   }

   public void hideNotify() {
      // Setting paused as well means the pause screen shows when the canvas becomes visible again.
      screenDrawn = false;
      paused = true;
   }

   static int nextRand(int range) {
      // Zero or negative ranges return 0 instead of reaching the modulo.
      if (range <= 0) {
         return 0;
      } else {
         int kk = Math.abs(random.nextInt()) % range;
         return kk;
      }
   }

   static boolean trueRand(int percent) {
      // nextRand(100) never exceeds 99, so any percent of 100 or more is always true.
      return nextRand(100) < percent;
   }

   public void paint(Graphics g) {
      // The back-buffer Graphics is created on first paint and reused, so its font is set only
      // once.
      if (backBuffer == null) {
         backBuffer = backBufferImage.getGraphics();
         backBuffer.setFont(font);
      }
      g.setFont(font);
      updateKeys();
      g.setClip(0, 0, 128, 160);
      g.clipRect(0, 0, 128, 160);
      if (paused) {
         fillScreen(0, g);
         g.setColor(16777215);
         drawColoredText("游戏暂停", 64, 80, 3, g);
         g.setColor(16777215);
         g.drawString("返回", 128 - g.getFont().stringWidth("返回"), 160 - g.getFont().getHeight(), 0);
         // Clearing paused here takes effect on the next paint; this frame still returns early
         // below.
         if (isKeyDown(65536)) {
            paused = false;
         }

         // The pause screen returns before stateFrame is incremented, so stateFrame does not advance while
         // paused.
         int[] tip = wrapTextLines(pauseText, 128);
         g.setColor(16777215);
         drawTextLines(pauseText, 0, 0, tip, 0, -1, g);
         return;
      }
      // A failing frame is logged and skipped, so painting and the stateFrame counter keep going.
      try {
         renderState(g);
      } catch (Exception ex) {
         ex.printStackTrace();
      }
      stateFrame++;
   }

   static void drawScreenImage(Graphics g) {
      g.drawImage(backBufferImage, 0, 0, 20);
   }

   static void drawTopPanels(Graphics g) {
      drawBackground(g);
      drawScene(-1, 2, 44, g);
      g.setColor(9927505);

      int i = 0;
      while (i < 2) {
         int x;
         // A negative panelPortraits entry means that panel has no portrait.
         if (panelPortraits[i] >= 0) {
            if (i == 0) {
               // The upper portrait is clipped to the top 29 rows so it cannot spill into the area
               // below. The clip is reset to the full screen right after.
               g.setClip(0, 0, 128, 29);
            }
            x = i == 0 ? 115 : 13;
            drawIcon(panelPortraits[i], x, panelY[i] - 1, 17, g);
            if (i == 0) {
               g.setClip(0, 0, 128, 160);
            }
         }
         ++i;
      }
   }

   static void drawCenteredFrame(int width, int height, Graphics g) {
      // Even heights are reduced by one, e.g. 100x40 becomes 100x39 placed at (14, 60).
      if (height % 2 == 0) {
         --height;
      }
      int y = (160 - height) / 2;
      int x = (128 - width) / 2;
      drawFramedBox(x, y, width, height, g);
   }

   static void drawFramedBox(int x, int y, int width, int height, Graphics g) {
      // The translate is undone at the end, and callers such as drawTextBox rely on the origin
      // being restored.
      g.translate(x, y);
      g.setColor(4803963);
      g.fillRect(0, 0, width, height);
      g.setColor(6054024);
      int lineY = 3;
      // Scanlines run every second row from y=3 to height-4, inside the double border.
      while (lineY < height - 3) {
         g.drawLine(1, lineY, width - 1, lineY);

         lineY += 2;
      }
      g.setColor(13619694);
      g.drawRect(0, 0, width - 1, height - 1);
      g.drawRect(1, 1, width - 3, height - 3);
      g.translate(-x, -y);
   }


   static void drawTitleBox(int x, int y, int width, int height, Graphics g) {
      g.setColor(6054024);
      // Stripes start one row below the top edge and repeat every 2 rows.
      int stripeY = y + 1;
      while (stripeY < y + height) {

        g.drawLine(x, stripeY, x + width - 1, stripeY);
        stripeY += 2;
      }
      g.setColor(13619694);
      g.drawRect(x, y, width - 1, height - 1);
      g.drawRect(x + 2, y + 2, width - 5, height - 5);
      // mirrored corner ornaments, drawn as alternating horizontal and vertical strokes
      int leftX = 6 + x;
      int rightX = x + width - 7;
      int cornerY = y + 6;
      int step = -1;
      int horizontal = 1;
      // Seven steps alternate vertical (even step) and horizontal (odd step) strokes. The length
      // is step for step%4 < 2, else -step: 0, 1, -2, -3, 4, 5, -6.
      while (++step < 7) {
         horizontal = horizontal == 0 ? 1 : 0;
         int delta = step % 4 < 2 ? step : -step;
         g.drawLine(leftX, cornerY, leftX += horizontal != 0 ? delta : 0, cornerY + (horizontal != 0 ? 0 : delta));
         // cornerY is advanced only here, after the left stroke used the old value, so both
         // strokes of a step start at the same height.
         g.drawLine(rightX, cornerY, rightX -= horizontal != 0 ? delta : 0, cornerY += horizontal != 0 ? 0 : delta);
      }
      g.setColor(16114384);
      g.drawLine(x + 10, y + 2, x + width - 11, y + 2);
   }

   static void drawLoading(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 128, 160);
      g.setColor(16777215);
      drawColoredText("读取中...", 64, 80, 3, g);
   }

   static void drawPercentBar(int x, int y, int percent, Graphics g) {
      // With a maximum of 100 the fill length in pixels equals the percentage, and the bar is 104
      // pixels wide overall.
      drawProgressBar(x, y, percent, 100, g);
   }

   static void drawProgressBar(int x, int y, int value, int max, Graphics g) {
      // The maximum doubles as the bar width in pixels, so the fill is capped at the frame's inner
      // width.
      if (value > max) {
         value = max;
      }
      g.setColor(3025477);
      g.drawRect(x + 1, y, max + 1, 8);
      g.drawRect(x, y + 1, max + 3, 6);
      g.setColor(7460851);
      g.drawLine(x + 2, y + 2, x + 1 + value, y + 2);
      g.setColor(1873619);
      g.drawLine(x + 2, y + 3, x + 1 + value, y + 3);
      g.drawLine(x + 2, y + 4, x + 1 + value, y + 4);
      g.setColor(1598858);
      g.drawLine(x + 2, y + 5, x + 1 + value, y + 5);
      g.drawLine(x + 2, y + 6, x + 1 + value, y + 6);
   }

   static void drawCenteredText(String title, int width, int height, Graphics g) {
      // Shifting right by one halves the free space, e.g. a 100x60 box on the 128x160 screen
      // starts at (14, 50).
      int x = (128 - width) >> 1;
      int y = (160 - height) >> 1;
      g.setColor(16777215);
      drawTextBox(title, x, y, width, height, g);
   }

   static void drawDialog(String title, Graphics g) {
      // 8 + 112 + 8 = 128, so the title strip is centred on the screen and the text at x=64 sits
      // in its middle.
      drawTitleBox(8, 4, 112, titleBarHeight, g);
      g.setColor(16777215);
      drawColoredText(title, 64, titleBarHeight + 1, 33, g);
   }

   static void drawTextBox(String title, int x, int y, int width, int height, Graphics g) {
      drawFramedBox(x, y, width, height, g);
      // drawFramedBox has already restored the origin, so the box origin is applied again for the
      // title strip.
      g.translate(x, y);
      drawTitleBox(4, 4, width - 8, titleBarHeight, g);
      g.setColor(16777215);
      drawColoredText(title, width / 2, titleBarHeight - 1, 33, g);
      g.translate(-x, -y);
   }

   static void drawItemDetail(int who, Graphics g) {
      drawBackground(g);
      drawIcon(who, 24, 34, 33, g);
      g.setColor(16777215);
      drawColoredText(dialogNames[who], 24, 35, 17, g);

      int x = 2;
      int y = 68;
      g.setColor(13619694);
      // Menu 25 lists the three equipment slots. A negative equipped entry shows the
      // not-equipped text.
      if (currentState == 25)    {
         uiSprites.drawFrame(35, 0, 62, 7, 24, g);
         String notEquipped = "未装备";
         drawColoredText(equipped[0] >= 0 ? itemNames[equipped[0]] : notEquipped, 65, 7, 20, g);
         uiSprites.drawFrame(4, 0, 62, 23, 24, g);
         drawColoredText(equipped[1] >= 0 ? itemNames[equipped[1]] : notEquipped, 65, 23, 20, g);
         uiSprites.drawFrame(13, 0, 62, 39, 24, g);
         drawColoredText(equipped[2] >= 0 ? itemNames[equipped[2]] : notEquipped, 65, 39, 20, g);
      }    else    {
         int barWidth = 36;
         int barX = 60;
         int barY = 30;

         // Three 12-pixel empty frames span 36 pixels. A value of 90 fills all of them, and 45
         // gives an 18-pixel clip, one and a half frames.
         uiSprites.drawFrame(14, 0, barX, barY, 20, g);
         uiSprites.drawFrame(14, 0, barX + 12, barY, 20,g);
         uiSprites.drawFrame(14, 0, barX + 24, barY, 20,g);

         // the filled frames are clipped to the value's share of the full width
         g.setClip(barX, 0, relations[who] * barWidth / 90, 160);

         uiSprites.drawFrame(15, 0, barX, barY, 20, g);
         uiSprites.drawFrame(15, 0, barX + 12, barY, 20, g);
         uiSprites.drawFrame(15, 0, barX + 24, barY, 20,g);

         // The clip must go back to the full screen, or the stat rows below would be cut to the
         // bar width.
         g.setClip(0, 0, 128, 160);
      }
      drawColoredText(statNames[1] + " " + getStat(who,1), x, y, 20, g);
      drawColoredText(statNames[9] + " " + getStat(who,9), 65, y, 20, g);
      // The width of statNames[0] is a fixed column offset for the pips, so each stat row lines up
      // whatever its label's length.
      int labelWidth = font.stringWidth(statNames[0]);
      int m = 0;
      while (m < 6) {
         // Six stats (labels 3 to 8) are laid out in two columns at x=2 and x=65, two per row,
         // starting one line below the first stat line.
         x = m % 2 == 0 ? 2 : 65;
         y = m / 2 * fontHeight + 68 + fontHeight;
         int stat = m + 3;
         drawColoredText(statNames[stat], x, y, 20, g);

         x += labelWidth + 2;
         int level = getStat(who,stat);
         // Each stat shows three pips, filled while the value exceeds the pip's index. Values
         // above 3 look the same as 3.
         uiSprites.drawFrame(level > 0 ? 26 : 25, 0, x, y, 20, g);
         uiSprites.drawFrame(level > 1 ? 26 : 25, 0, x += 11, y, 20, g);
         uiSprites.drawFrame(level > 2 ? 26 : 25, 0, x += 11, y, 20,g);

         ++m;
      }
   }

   static DirectGraphics getDirectGraphics(Graphics g) {
      return DirectUtils.getDirectGraphics(g);
   }

   static void drawBackground(Graphics g) {
      g.setColor(4803963);
      g.fillRect(0, 0, 128, 160);
      g.setColor(13619694);
      g.drawRect(0, 0, 127, 159);
   }

   static void drawGrid(int x, int y, int cellSize, int rows, int columns, Graphics g) {
      // The grid has the given rows and columns of cellSize-pixel cells. For example,
      // 3 rows, 4 columns and 10-pixel cells draw 4 horizontal lines 40 long and 5 vertical lines
      // 30 long.
      int right = x + cellSize * columns;
      int bottom = y + cellSize * rows;
      int lineAt = y;
      int line = 0;
      while (line <= rows) {

        g.drawLine(x, lineAt, right, lineAt);
        lineAt += cellSize;
        ++line;
      }
      lineAt = x;
      line = 0;
      while (line <= columns) {

        g.drawLine(lineAt, y, lineAt, bottom);
        lineAt += cellSize;
        ++line;
      }
   }

  static void drawSaveSlots(Graphics g) {
    // Whatever the back buffer holds, redrawn or not, is copied to the screen before the slots are
    // drawn over it.
    if (firstFrame) {
      drawBackground(backBuffer);
    }
    drawScreenImage(g);

    int i = 0;

    while (i < 3) {
      drawTitleBox(2, 2 + 52 * i, 120, 51, g);
      // Each slot owns three consecutive saveNames entries. An empty first entry marks the slot as
      // unused, and its box is left blank.
      if (saveNames[i * 3].length() > 0) {
        // The high bit of the slot's byte is masked off before use as a frame index, and the frame
        // is loaded before it is drawn.
        charSprites.loadRange(slotIcons[i] & 127, 0);
        charSprites.drawFrame(slotIcons[i] & 127, 0, 20, 37 + 52 * i, 33, g);
        g.setColor(0);
        drawColoredText(saveNames[i * 3], 40, 22 + 52 * i, 36, g);
        drawColoredText(saveNames[i * 3 + 1], 116, 22 + 52 * i, 40, g);
        drawColoredText(saveNames[i * 3 + 2], 40, 36 + 52 * i, 36, g);
      }

      // cursorIndex is the slot outlined in red.
      if (i == cursorIndex) {
        g.setColor(16711680);
        g.drawRect(3, 3 + 52 * i, 116, 48);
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

   static void drawItemIcon(int item, int x, int y, Graphics g) {
      itemSprites.drawFrame(item, 0, x, y, 20,g);
   }



	static void drawMoney(Graphics g) {
		uiSprites.drawFrame(16, 0, 96, 5, 24, g);
		g.setColor(16777215);
		drawColoredText(new StringBuffer().append(gold / 10)
				.toString(), 97, 3, 20, g);
	}

	// Draws a value split into its two coin units; alignRight makes x the right edge
	static void drawPrice(int value, int x, int y, boolean alignRight, Graphics g) {
		// A value of 123 prints as "12" beside the first coin icon and "300" beside the second,
		// because the last digit is scaled by 100.
		String major = new StringBuffer().append(value / 10).toString();
		String minor = new StringBuffer().append(value % 10 * 100).toString();
		int width1 = font.stringWidth(major);
		int width2 = font.stringWidth(minor);
		if (alignRight) {
			// The 15 + 13 + 8 pixels hold both coin icons and the gaps, so with alignRight the
			// whole price ends at the given x.
			x -= width1 + width2 + 15 + 13 + 8;
		}
		g.setColor(0);
		uiSprites.drawFrame(16, 0, x, y + 1, 36, g);
		x += 16;
		drawColoredText(major, x, y + 2, 68, g);
		int minorX = x + (width1 + 2);
		uiSprites.drawFrame(17, 0, minorX, y, 36, g);
		minorX += 13;
		drawColoredText(minor, minorX, y + 2, 68, g);
	}

	static void drawIcon(int index, int x, int y, int anchor, Graphics graphics) {
		// Masking with 0xff reads the byte as unsigned, so frame numbers 128 to 255 stay positive.
		charSprites.drawFrame(portraitFrames[index] & 0xff, 0, x, y, anchor, graphics);
	}

	static void drawSlotById(int id, int x, int y, boolean selected, Graphics graphics) {
		int group = groupOf(id);
		drawSlot(group, subtractGroupOffset(group, id), x, y, selected, graphics);
	}

	static void drawTabSlot(int style, int x, int y, Graphics g) {
		g.setColor(slotColors[style * 3]);
		g.fillRect(x + 1, y + 1, 24, 34);
		g.setColor(12097640);
		g.drawLine(x + 2, y + 36, x + 26 - 1, y
				+ 36);
		g.drawLine(x + 26, y + 2, x + 26, y
				+ 36 - 1);
		g.drawLine(x + 26 - 1, y + 36 - 1, x + 26
				- 1, y + 36 - 1);
	}

	static void drawSlotFrame(int style, int x, int y, Graphics g) {
		g.setColor(8612174);
		g.drawRect(x, y + 1, 25, 33);
		g.drawRect(x + 1, y, 23, 35);
		g.setColor(slotColors[style * 3 + 2]);
		g.fillRect(x + 1, y + 1, 24, 34);
		g.setColor(slotColors[style * 3 + 1]);
		g.drawLine(x + 3, y + 2, x + 26 - 4, y
				+ 2);
		g.drawLine(x + 3, y + 36 - 3, x + 26
				- 4, y + 36 - 3);
		g.drawLine(x + 2, y + 3, x + 2, y + 36
				- 4);
		g.drawLine(x + 26 - 3, y + 3, x + 26
				- 3, y + 36 - 4);
	}

	// A negative index draws an empty slot of the entry -index - 1
	static void drawSlot(int kind, int index, int x, int y, boolean selected, Graphics graphics) {
		int slotIndex = index < 0 ? -index - 1 : index;
		switch (kind) {
		case 0:
			drawSlotFrame(slotIndex < 4 ? 0 : 1, x, y, graphics);
			if (index >= 0)
				drawIcon(index, x + 13, (y + 36 - 2), 33, graphics);
			break;
		case -1:
			graphics.setColor(7166370);
			graphics.fillRect(x, y, 26, 36);
			break;
		case 1:
			drawSlotFrame(slotIndex < 8 ? 2 : 3, x, y, graphics);
			if (index >= 0) {
				if (index < 8)
					skillSprites.drawFrame(index, 0, x + 13, y + 18, 3, graphics);
				else {
					// Past the first eight, entries come in rows of three: rows 0 and 1 use frames
					// 14 and 15, and later rows use frame row - 2. For example, index 14 gives row
					// 2 and frame 0.
					int row = (index - 8) / 3;
					fightSprites.drawFrame(row < 2 ? 14 + row : row - 2,
							0, x + 13, y + 18, 3, graphics);
					// The column picks overlay frame 5, 6 or 7, drawn in the top-left corner.
					fightSprites.drawFrame(5 + (index - 8) % 3, 0,
							x + 2, y + 2, 20, graphics);
				}
			}
			break;
		case 2:
			drawSlotFrame(slotIndex < itemEnd ? 4 : 5,
					x, y, graphics);
			if (index >= 0) {
				itemSprites.loadImage(index);
				itemSprites.drawFrame(index, 0, x + 13, y + 18, 3, graphics);
			}
			break;
		case 3:
			if (slotIndex < cardCount) {
				drawSlotFrame(slotIndex < 22 ? 6 : 7, x, y, graphics);
				if (index >= 0) {
					specSprites.loadImage(index);
					specSprites.drawFrame(index, 0, x + 13, y + 18, 3, graphics);
				}
			} else {
				drawSlotFrame(5, x, y, graphics);
				if (index >= 0) {
					// Entries past cardCount are counted from zero again, nine per base
					// frame. For example, an offset of 10 gives base frame 1 and overlay frame 6.
					index -= cardCount;
					fightSprites.drawFrame(index / 9, 0, x + 13, y + 18, 3, graphics);
					fightSprites.drawFrame(5 + index % 9, 0, x + 4, y + 4, 20, graphics);
				}
			}
			break;
		case 10:
			drawTabSlot(index, x, y, graphics);
			graphics.setColor(slotColors[index * 3 + 2]);
			// The line coordinates below are relative to the slot, so the translate must be undone
			// before the text calls.
			graphics.translate(x, y);
			graphics.drawLine(3, 3, 21, 3);
			graphics.drawLine(3, 32, 21, 32);
			graphics.drawLine(2, 4, 2, 30);
			graphics.drawLine(21, 4, 22, 33);
			graphics.translate(-x, -y);
			graphics.setColor(0);
			// The two-character tab name is stacked vertically: the first character has its bottom
			// at y + 18 and the second its top at y + 19.
			drawColoredText(categoryNames[index].substring(0, 1), x + 13, y + 18, 33, graphics);
			drawColoredText(categoryNames[index].substring(1, 2), x + 13, y + 18 + 1, 17,
					graphics);
			break;
		case 11:
			drawSlotFrame(6, x, y, graphics);
			fightSprites.drawFrame(4, 0, x + 13, y + 18, 3, graphics);
			break;
		case 4: {
			drawSlotFrame(7, x, y, graphics);
			// Positive entries are frames in resources, the others negated frames in skillSprites
			byte[] data = new byte[] { 33, 31, -6, 32, 0, -7, 30, -3, 29, -5,
					-4, 34 };
			int frame = data[slotIndex];
			// A zero entry also goes to skillSprites, as frame 0.
			if (frame <= 0)
				skillSprites.drawFrame(-frame, 0, x + 13, y + 18, 3, graphics);
			else
				uiSprites.drawFrame(frame, 0, x + 13, y + 18,
						3, graphics);
			break;
		}
		case 42:
			drawSlotFrame(index, x, y, graphics);
			uiSprites.drawFrame(5, 0, x + 13, y + 18, 3, graphics);
			break;
		}
		// The highlight is drawn before the dark outline, so the slot edge stays on top of it.
		if (selected) {
			graphics.setColor(16750848);
			graphics.drawRect(x - 2, y, 29, 35);
			graphics.drawRect(x - 1, y - 1, 27, 37);
			graphics.drawRect(x, y - 2, 25, 39);
			graphics.setColor(16711680);
			graphics.drawRect(x - 1, y, 27, 35);
			graphics.drawRect(x, y - 1, 25, 37);
		}
		graphics.setColor(1118549);
		graphics.drawLine(x, y + 1, x, y + 36 - 2);
		graphics.drawLine(x + 26 - 1, y + 1, x
				+ 26 - 1, y + 36 - 2);
		graphics.drawLine(x + 1, y, x + 26 - 2,
						y);
		graphics.drawLine(x + 1, y + 36 - 1, x
				+ 26 - 2, y + 36 - 1);
	}

	static void drawScene(int image, int x, int y, Graphics graphics) {
		drawScenePanel(image, x, y, true, graphics);
	}

	// image -1 picks the picture of the current city or room; with redraw false an unchanged picture is skipped
	static void drawScenePanel(int image, int x, int y, boolean redraw, Graphics graphics) {
		graphics.setColor(12097640);
		// Post-increment draws the border at the given corner and shifts the picture one pixel
		// inside it.
		graphics.drawRect(x++, y++, 122, 69);
		if (image == -1)
			if (townMenuLevel <= 0)
				image = cityData[currentCity * 5] & 15;
			else
				image = siteImages[selectedSite];
		try {
			if (loadedSceneId != image) {
				// Only one scene picture is held at a time, so the old one is freed before the new
				// one loads.
				if (loadedSceneId != -1) {
					tileSprites.clearRange(loadedSceneId, 0);
					loadedSceneId = -1;
					collectGarbage();
				}
				tileSprites.loadRange(image, 0);
				// The byte cast means picture ids must stay within byte range, or the cache check
				// never matches.
				loadedSceneId = (byte) image;
			} else if (!redraw)
				return;
		} catch (Exception exception) {
			exception.printStackTrace();
			System.out.println(new StringBuffer().append(" cityDatas=").append(cityData.length).append(",_city * 5=").append(currentCity * 5).toString());
			System.out.println(new StringBuffer().append("siteImages=").append(siteImages.length).append(", _roomId=").append(selectedSite).toString());
		}
		// The frame is drawn even after a load failure; the catch only logs the array sizes.
		tileSprites.drawFrame(image, 0, x, y, 20, graphics);
		// The name label shows only while currentState is below 37.
		if (currentState < 37) {
			String s = townMenuLevel < 1 ? placeNames[currentCity] : siteNames[selectedSite];
			// The width comes from the city name's first character even when a room name is shown.
			int boxWidth = font.charWidth(placeNames[currentCity].charAt(0)) + 6;
			int boxHeight = fontHeight * s.length() + 8;
			int boxX = x + (120 - boxWidth);
			int boxY = y + (71 - boxHeight) / 2;
			// Two-character names start one line above the centre, and longer ones start one and a
			// half lines above it.
			int textY = boxY + boxHeight / 2 - (s.length() == 2 ? fontHeight : fontHeight * 3 / 2);
			drawLabelBox(boxX, boxY, boxWidth, boxHeight, graphics);
			graphics.setColor(16777215);
			for (int charIndex = 0; charIndex < s.length(); charIndex++) {
				graphics.drawChar(s.charAt(charIndex), boxX + boxWidth / 2, textY, 17);
				textY += fontHeight;
			}
		}
	}

	static void drawLabelBox(int x, int y, int width, int height, Graphics g) {
		g.setColor(0);
		// The offset rectangles cut the corners, so the box looks rounded.
		g.drawRect(x + 2, y, width - 5, height - 1);
		g.drawRect(x, y + 2, width - 1, height - 5);
		g.setColor(13619694);
		g.drawRect(x + 3, y + 1, width - 7, height - 3);
		g.drawRect(x + 1, y + 3, width - 3, height - 7);
		g.setColor(4803963);
		g.fillRect(x + 4, y + 2, width - 8, height - 4);
		g.drawRect(x + 3, y + 3, width - 7, height - 7);
		g.drawRect(x + 2, y + 4, width - 5, height - 9);
	}



    private void renderState(Graphics g) throws IOException {
        int stateAtStart = currentState;
        int lastKey2AtStart = lastKey2;
        boolean stateChanged = true;
        int phaseAtStart = phase;

        switch (currentState) {
            case 0:
                fillScreen(16777215, g);
                currentState = 1;
                break;

            case 1:
                if (firstFrame) {
                    splashImage = Image.createImage("/m.png");
                }

                fillScreen(16777215, g);
                drawImageAnchored(splashImage, 64, 80, 3, g);

                switch (stateFrame) {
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
                if (firstFrame) {
                    splashImage = null;
                    splashImage = Image.createImage("/v.png");
                }

                fillScreen(16777215, g);
                drawImageAnchored(splashImage, 64, 80, 3, g);

                switch (stateFrame) {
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

                if (stateFrame >= 16) {
                    exitRequested = true;
                }
                break;

            case 10: {
                if (firstFrame) {
                    if (portraitFrames != null) {
                        portraitFrames[0] = defaultPortrait;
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
                    exitRequested = 9 == (currentState = menuChoice == 3 ? 29 : menuChoice == 4 ? 35 : menuChoice == 5 ? 9 : 11);
                    bgImage = null;
                }

                int scrollStep = stateFrame / 2 - 1;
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
                    stateFrame = 26;
                    scrollVelocity = -2;
                }

                stateFrame += scrollVelocity;

                if (stateFrame < -1) {
                    scrollVelocity = -1;
                    stateFrame = -1;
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
                drawProgressBar(14, 100, stateFrame * 100 / 11, 100, g);
                collectGarbage();
                boolean resume = menuChoice == 2;

                if (0 == stateFrame) {
                    loadData();
                    loadCities();
                } else if (1 == stateFrame) {
                    ensureResources();
                } else if (2 == stateFrame) {
                    if (!resume && tileSprites == null) {
                        tileSprites = loadSpriteSheet("/tile");
                    }
                } else if (3 == stateFrame) {
                    if (charSprites == null) {
                        charSprites = loadSpriteSheet("/char");
                    }
                } else if (4 == stateFrame) {
                    if (fightSprites == null) {
                        fightSprites = loadSpriteSheet("/fight");
                    }
                } else if (5 == stateFrame) {
                    if (specSprites == null) {
                        specSprites = loadSpriteSheet("/spec");
                    }
                } else if (6 == stateFrame) {
                    if (skillSprites == null) {
                        skillSprites = loadSpriteSheet("/skill");
                    }
                } else if (7 == stateFrame) {
                    if (!resume) {
                        loadQuests();
                    }
                } else if (10 == stateFrame) {
                    if (itemSprites == null) {
                        itemSprites = loadSpriteSheet("/item");
                    }
                } else if (11 == stateFrame) {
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

                if (firstFrame) {
                    grantItem(0);
                    menuIndex = 0;
                    itemCount = 4;
                    drawCenteredText(messages[7], 128, 160, backBuffer);
                    dialogNames[0] = "\u5434\u8317";
                    playerStats[0][0] = 0;
                    charSprites.loadRow(0, 4, 0);

                    for (int i = 0; i < 4; i++) {
                        boolean unlocked = isFlagSet(i, true);
                        drawSlot(unlocked ? 0 : 42, unlocked ? i : 0, 33 + i % 2 * 36,
                                originY + titleBlockHeight + i / 2 * 38, false, backBuffer);
                    }
                }

                drawScreenImage(g);

                boolean unlocked = isFlagSet(menuIndex, true);
                drawSlot(unlocked ? 0 : 42, unlocked ? menuIndex : 0, 33 + menuIndex % 2 * 36,
                        originY + titleBlockHeight + menuIndex / 2 * 38, true, g);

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
                    loadHero((byte) menuIndex);
                    charSprites.clearRange(-1, 0);
                    uiSprites.clearRange(5, 0);
                }

                if (isKeyDown(2162688)) {
                    releaseResources();
                    currentState = 10;
                }

                break;
            }
            case 13:
                // character questionnaire: each answer adjusts stats or grants an item
                if (firstFrame && previousState == 12) {
                    loadResource("/qa.bin");
                    questionCount = readUnsignedByte();
                    questionStep = 0;
                    givenAnswers = new byte[questionCount];
                }
                drawScreenImage(g);
                if (!renderFrame(g)) {
                    break;
                }
                if (questionStep % 2 == 0) {
                    showOptions(readString(), true);
                } else {
                    givenAnswers[questionStep / 2] = choice;
                    switch (questionStep / 2) {
                        case 0:
                            changeStat(5 + choice, 30);
                            break;
                        case 1:
                            switch (choice) {
                                case 0:
                                    changeStat(5, 15);
                                    changeStat(6, 15);
                                    changeStat(7, 15);
                                    changeStat(8, 15);
                                    break;
                                case 1:
                                    changeStat(1, 10);
                                    break;
                                case 2:
                                    changeStat(11, 10);
                                    break;
                                case 3:
                                    changeStat(3 + nextRand(2), 30);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            switch (choice) {
                                case 0:
                                    changeStat(1, 10);
                                    changeStat(9, -10);
                                    break;
                                case 1:
                                    grantItem(addGroupOffset(1, 0));
                                    break;
                                case 2:
                                    changeStat(4, 30);
                                    break;
                                case 3:
                                    grantItem(addGroupOffset(1, 1));
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 3:
                            grantItem(addGroupOffset(1, choice == 0 ? 4 + nextRand(2) * 2 : 3 + nextRand(2) * 4));
                            break;
                        case 4:
                            if (choice == 0) {
                                changeStat(11, 10);
                            } else {
                                int item;
                                do {
                                    item = addGroupOffset(1, nextRand(8));
                                } while (isFlagSet(item, false));
                                grantItem(item);
                            }
                            break;
                        case 5:
                            switch (choice) {
                                case 0:
                                    changeStat(1, 4);
                                    changeStat(6, 15);
                                    break;
                                case 1:
                                    changeStat(1, 8);
                                    changeStat(8, 15);
                                    break;
                                case 2:
                                    changeStat(1, 6);
                                    changeStat(5, 15);
                                    break;
                                case 3:
                                    changeStat(1, 2);
                                    changeStat(7, 15);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 6:
                            switch (choice) {
                                case 0:
                                    changeStat(1, 10);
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
                                    changeStat(highestIndex, 30);
                                    break;
                                }
                                case 2: {
                                    int item;
                                    do {
                                        item = addGroupOffset(1, nextRand(8));
                                    } while (isFlagSet(item, false));
                                    grantItem(item);
                                    break;
                                }
                                case 3:
                                    changeStat(11, 10);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                }

                if (++questionStep >= questionCount << 1) {
                    resourceBytes = null;
                    int matchCount = 0;
                    int answerIndex = 0;
                    // pick the first answer pattern that matches; 15 matches any answer
                    candidates:
                    while (answerIndex < answerData.length / questionCount) {
                        int pos = answerIndex * questionCount;
                        for (int j = 0; j < questionCount; j++) {
                            if (answerData[pos] != 15 && answerData[pos] != givenAnswers[j]) {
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
                if (firstFrame) {
                    loadNames();
                    cursorLimit = 3;
                    cursorIndex = 0;
                }

                drawBackground(g);
                drawSaveSlots(g);

                if (phase == 0) {
                    // A failed load's message shows here, before a slot can be chosen again.
                    if (!renderFrame(g)) {
                        break;
                    }

                    if (isKeyDown(2162688)) {
                        currentState = 10;
                        releaseResources();
                    }

                    if (isKeyDown(5374464) && saveNames[cursorIndex * 3].length() > 0) {
                        saveSlot = cursorIndex;
                        progress = 0;
                        phase = 1;
                    }

                    moveCursorHorizontal();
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
                            phase = 0;
                        }
                    }
                }

                if (currentState != 15) {
                    charSprites.clearRange(-1, 0);
                    collectGarbage();
                }

                break;
            case 16:
                if (firstFrame) {
                    loadNames();
                    cursorLimit = 3;
                    cursorIndex = 0;
                }

                drawBackground(g);
                drawSaveSlots(g);

                if (phase == 0) {
                    if (!renderFrame(g)) {
                        break;
                    }

                    moveCursorHorizontal();

                    if (isKeyDown(2162688)) {
                        currentState = previousState;
                    }

                    if (isKeyDown(5374464)) {
                        if (saveNames[cursorIndex * 3].length() > 0) {
                            phase = 1;
                            showOptions(messages[8], false);
                            break;
                        }
                        phase = 2;
                    }
                } else if (phase == 1) {
                    if (renderFrame(g)) {
                        if (choice == 1) {
                            phase = 2;
                        } else {
                            phase = 0;
                        }
                    }
                } else if (phase == 2) {
                    saveSlot = cursorIndex;
                    progress = 0;
                    phase = 3;
                } else if (phase == 3) {
                    drawPercentBar(12, 76, progress, g);
                    if ((progress < 95) || (progress >= 100)) {
                        progress += 5;
                    }

                    if (progress == 10) {
                        new Thread(hotdog.instance).start();
                    }

                    if (progress >= 120) {
                        phase = 0;
                        showDialog(dataLoaded ? "\u5b58\u76d8\u6210\u529f" : "\u5b58\u76d8\u5931\u8d25!", -1);
                    }
                }

                break;
            case 19:
                startLife();
                currentState = 20;
                break;
            case 20: {
                if (!screenDrawn) {
                    drawBackground(backBuffer);
                    drawScene(-1, 2, 30, backBuffer);
                    drawOptions(backBuffer);
                    screenDrawn = true;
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
                    drawColoredText(dateText, 29, 3, 20, g);
                    uiSprites.drawFrame(0, 0, 105, 3, 24, g);
                    drawColoredText("" + playerStats[0][2], 106, 3, 20, g);

                    int boxHeight = 52;
                    int slotWidth = optionCount > 8 ? 13 : 15;
                    int baseY = 129;
                    int previousX = 116 + (previousMenuIndex - optionCount + 1) * slotWidth;
                    g.setColor(15523009);
                    g.drawRect(previousX - slotWidth / 2, baseY - 26, slotWidth, boxHeight);

                    int selectedX = 116 + (menuIndex - optionCount + 1) * slotWidth;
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
                if (firstFrame) {
                    phase = 2;
                    backBuffer.setColor(13619694);
                    textColor = 13619694;
                    nextTextColor = 13619694;
                }

                if (!screenDrawn) {
                    drawTopPanels(backBuffer);
                    backBuffer.setColor(13619694);

                    for (int i = 0; i < 2; i++) {
                        if (i != activePanel && panelTexts[i] != null) {
                            drawTextLines(panelTexts[i], panelX[i], panelY[i], panelLines[i], 0, maxLines, backBuffer);
                        }
                    }

                    screenDrawn = true;
                }

                if (!drawFadeIn(g)) {
                    break;
                }

                if (phase == 0) {
                    currentState = previousState;
                } else if (phase == 2) {
                    // types the current line one character per frame
                    if (isKeyDown(-1)) {
                        frameRate = 5;
                    }

                    int lineStart = panelLines[activePanel][pageStart + visibleLine];
                    int lineEnd = panelLines[activePanel][pageStart + visibleLine + 1];
                    backBuffer.setColor(textColor);
                    drawColoredText(panelTexts[activePanel].substring(lineStart, lineStart + charIndex),
                            panelX[activePanel], panelY[activePanel] + fontHeight * visibleLine, 20,
                            backBuffer);
                    charIndex++;

                    if (lineStart + charIndex > lineEnd) {
                        charIndex = 0;
                        visibleLine++;
                        textColor = nextTextColor;

                        if ((pageStart + visibleLine) >= (panelLines[activePanel].length - 1)) {
                            phase = 3;
                            nextTextState = 0;

                            if (panelLines[activePanel].length > maxLines + 1) {
                                int[] buffer = new int[visibleLine + 1];
                                System.arraycopy(panelLines[activePanel],
                                        panelLines[activePanel].length - visibleLine - 1, buffer, 0, buffer.length);
                                panelLines[activePanel] = null;
                                panelLines[activePanel] = buffer;
                            }
                        } else if (visibleLine >= maxLines) {
                            phase = 3;
                            nextTextState = 2;
                            backBuffer.setColor(13619694);
                            pageStart += maxLines;
                            visibleLine = 0;
                            frameRate = 60;
                        }
                    }
                } else if (phase == 3) {
                    frameRate = 60;
                    if (isKeyDown(-1)) {
                        if ((phase = nextTextState) == 0) {
                            activePanel = -1;
                        }
                        screenDrawn = false;
                    }
                }

                drawScreenImage(g);

                if (activePanel != 0 && activePanel != 1) {
                    break;
                }

                g.setColor(12272640);
                int startX = panelX[activePanel] + 99 - 9;
                int startY = panelY[activePanel] + fontHeight * maxLines + stateFrame / 2 % 4 - 5;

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

                if (firstFrame) {
                    cursorIndex = 0;
                    cursorLimit = 6;
                    uiSprites.loadRange(13, 0);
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
                    uiSprites.drawFrameFlipped(13, 0, boxX + boxWidth, boxY, 5, false, 24, backBuffer);
                    uiSprites.drawFrameFlipped(13, 0, boxX + boxWidth, boxY + boxHeight, 3, false, 40, backBuffer);
                    uiSprites.drawFrameFlipped(13, 0, boxX, boxY + boxHeight, 6, false, 36, backBuffer);
                    uiSprites.clearRange(13, 0);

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
                moveCursorHorizontal();

                g.setColor(1118549);
                int selectedY = boxY + 9 + cursorIndex * rowHeight;
                g.fillRect(boxX + 4, selectedY - 1, boxWidth - 8, fontHeight + 1);
                g.setColor(61695);
                drawColoredText(messages[cursorIndex], 64, selectedY, 17, g);
                uiSprites.drawFrame(0, 0, boxX + 7, selectedY + fontHeight / 2, 6, g);

                if (isKeyDown(2162688)) {
                    currentState = previousState;
                }

                if (isKeyDown(5374464)) {
                    switch (cursorIndex) {
                        case 0:
                            currentState = previousState;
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
                int detailPage = (currentState == 25) ? 0 : selectedPerson;
                if (firstFrame) {
                    uiSprites.loadRow(35, 38, 0);
                    uiSprites.loadRange(14, 0);
                    uiSprites.loadRange(15, 0);
                    uiSprites.loadRange(26, 0);
                    uiSprites.loadRange(25, 0);
                    drawItemDetail(detailPage, backBuffer);
                }

                drawScreenImage(g);

                if (isKeyDown(2162688)) {
                    currentState = previousState;
                    uiSprites.clearRow(35, 38, 0);
                    uiSprites.clearRange(14, 0);
                    uiSprites.clearRange(15, 0);
                    uiSprites.clearRange(26, 0);
                    uiSprites.clearRange(25, 0);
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

                if (firstFrame) {
                    lastSelected = -1;
                    drawBackground(backBuffer);
                    drawFramedBox(2, 1, 124, fontHeight + 2, backBuffer);
                    drawGrid(0, 110, 21, 2, 6, backBuffer);
                    uiSprites.loadRange(19, 0);
                    itemMenuState = 0;

                    if (currentState == 27) {
                        itemCategory = 2;
                        visibleItems = findReadyItems();
                        itemMenuState = 1;
                    } else {
                        itemCategory = 0;
                        visibleItems = collectActive(itemCategory, counts);
                    }

                    cursorIndex = 0;
                    cursorLimit = 12;
                    cursorColumns = 6;
                }

                drawScreenImage(g);
                drawMoney(g);
                drawColoredText(currentState == 27 ? screenTitles[4] : itemCategoryNames[itemCategory], 44, 2, 17, g);
                g.setColor(0);

                for (int i = 0; i < visibleItems.length; i++) {
                    itemSprites.loadImage(visibleItems[i]);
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

                        drawSlot(2, visibleItems[cursorIndex], 4, fontHeight + 3, false, g);
                        int textX = 32;
                        int textY = fontHeight + 3;
                        g.setColor(0);

                        if (currentState == 27 && !recipeReady[cursorIndex]) {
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
                            drawPrice(calcItemPrice(visibleItems[cursorIndex], currentState == 43), 32,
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

                if (currentState == 27 && stateFrame > 0 && tipDue(1)) {
                    if (!drawTip(messages[9], g)) {
                        markTipShown(1);
                    }
                    break;
                }

                if (itemMenuState == 1) {
                    if (!renderFrame(g)) {
                        break;
                    }

                    if (cursorIndex < 6 && currentState != 27) {
                        if (stateFrame > 0 && tipDue(5)) {
                            if (!drawTip(messages[10], g)) {
                                markTipShown(5);
                            }
                            break;
                        }

                        if (isKeyDown(65)) {
                            itemMenuState = 0;
                        }
                    }

                    moveCursorWrapped();

                    if (isKeyDown(5374464)) {
                        if (currentState == 27) {
                            if (cursorIndex < visibleItems.length) {
                                if (recipeReady[cursorIndex]) {
                                    nextState = 41;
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
                                    if (gold >= calcItemPrice(visibleItems[cursorIndex], true)) {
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
                            } else if (currentState == 26 && itemCategory >= 3
                                    && equipped[equipSlotOf(itemCategory)] != -1) {
                                showOptions(messages[20] + ": "
                                        + itemNames[equipped[equipSlotOf(itemCategory)]] + "?",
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

                                if (amount + inventory[visibleItems[cursorIndex]] > 99) {
                                    amount = 99 - inventory[visibleItems[cursorIndex]];
                                }

                                int cost = amount * calcItemPrice(visibleItems[cursorIndex], true);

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
                                int sellCount = Math.min(choice == 2 ? inventory[item] : 1 + choice * 9, inventory[item]);
                                int slot;

                                if (inventory[item] - sellCount <= 0 && (slot = indexOf(equipped, item)) != -1) {
                                    showDialog("\u5df2\u88c5\u5907,\u4e0d\u80fd\u5356", -1);
                                    itemMenuState = 11;
                                } else {
                                    for (int i = 0; i < sellCount; i++) {
                                        consumeItem(item);
                                    }
                                    gold += calcItemPrice(item, false) * sellCount;
                                }
                            }
                        } else if (choice == 0) {
                            if (itemCategory < 3) {
                                byte item = visibleItems[cursorIndex];
                                consumeItem(item);
                                changeStat(2, itemEffects[item]);
                            } else {
                                int slot = equipSlotOf(itemCategory);

                                if (equipped[slot] != -1) {
                                    if (slot == 1) {
                                        maxHealth -= itemEffects[equipped[slot]];
                                        changeStat(2, 0);
                                    } else {
                                        changeStat(1 << slot, -itemEffects[equipped[slot]]);
                                    }
                                }

                                if (cursorIndex < visibleItems.length) {
                                    byte item = equipped[slot] = visibleItems[cursorIndex];

                                    if (slot == 1) {
                                        maxHealth += itemEffects[item];
                                    } else {
                                        changeStat(1 << slot, itemEffects[item]);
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
                    int arrowOffset = 20 + stateFrame / 4 % 2;
                    uiSprites.drawFrame(19, 0, 44 - arrowOffset, arrowY, 10, g);
                    uiSprites.drawFrameFlipped(19, 0, 44 + arrowOffset, arrowY, 2, false, 6, g);

                    if (stateFrame > 0 && tipDue(4)) {
                        if (!drawTip(messages[21], g)) {
                            markTipShown(4);
                        }
                        break;
                    }

                    if (isKeyDown(260)) {
                        itemCategory += 8;
                        itemCategory %= 9;
                        visibleItems = null;
                        visibleItems = collectActive(itemCategory, counts);
                    }

                    if (isKeyDown(1032)) {
                        itemCategory++;
                        itemCategory %= 9;
                        visibleItems = null;
                        visibleItems = collectActive(itemCategory, counts);
                    }

                    if (isKeyDown(4098)) {
                        cursorIndex = 0;
                        itemMenuState = 1;
                    }
                } else {
                    visibleItems = null;
                    currentState = nextState;
                    itemSprites.clearRange(-1, 0);
                    uiSprites.clearRange(19, 0);
                }

                if (isKeyDown(2162688) && dialogMode == 0) {
                    nextState = 20;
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

                if (firstFrame) {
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

                moveCursorWrapped();

                if (isKeyDown(2162688)) {
                    currentState = previousState;
                }

                break;
            }
            case 29: {
                int textWidth = 119;
                int textHeight = 156;
                int textX = 1;
                int textY = 2;
                int finalLine = 156 / fontHeight;

                if (firstFrame) {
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

                if (isKeyTriggered(65) && cursorIndex > 0) {
                    cursorIndex--;
                }

                if (isKeyTriggered(4098) && cursorIndex < cursorLimit - 1) {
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

                if (firstFrame) {
                    dialogNames[0] = "\u5434\u8317";
                    playerStats[0][0] = 0;

                    if (albumRanges == null) {
                        albumRanges = new int[]{0, 0, 4, 0, 0, 4, characterCount, 0, 1, 0, 8, 0, 1, 8, skillCount, 0, 2, 0,
                                itemEnd, 0, 2, itemEnd, equipmentEnd, 0, 3, 0, cardCount, 0, 4, 0, 12, 0};
                    }

                    for (int i = 0; i < 8; i++) {
                        int owned = 0;
                        int first = addGroupOffset(albumRanges[i * 4], albumRanges[i * 4 + 1]);
                        int end = first + albumRanges[i * 4 + 2] - albumRanges[i * 4 + 1];

                        for (int j = first; j < end; j++) {
                            if (isFlagSet(j, true)) {
                                owned++;
                            }
                        }
                        albumRanges[i * 4 + 3] = owned;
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

                    drawSlot(group, index, slotX, slotY, entry == cursorIndex, g);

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
                                ? albumRanges[entry * 4 + 3] + "/" + (albumRanges[entry * 4 + 2] - albumRanges[entry * 4 + 1])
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
                    drawColoredText(getItemName(addGroupOffset(sizeOfPage, groupStart + cursorIndex)), 64, boxY + 5, 17, g);
                    drawSlot(sizeOfPage, groupStart + cursorIndex, boxX + 8, boxY + (boxHeight - 36) / 2, false, g);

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
                    moveCursorWrapped();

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
                        sizeOfPage = albumRanges[cursorIndex * 4];
                        groupStart = albumRanges[cursorIndex * 4 + 1];
                        groupEnd = albumRanges[cursorIndex * 4 + 2];
                        categoryIndex = cursorIndex;
                        cursorIndex = 0;
                        cursorLimit = groupEnd - groupStart;
                        viewLevel++;

                        switch (categoryIndex) {
                            case 0:
                                for (int i = 0; i < 4; i++) {
                                    charSprites.loadImage(portraitFrames[i]);
                                }
                                break;

                            case 1:
                                for (int i = 4; i < characterCount; i++) {
                                    charSprites.loadImage(portraitFrames[i]);
                                }
                                break;

                            case 2:
                                skillSprites.loadRange(-1, 0);
                                break;

                            case 3:
                                fightSprites.loadRow(0, 4, 0);
                                fightSprites.loadRow(14, 16, 0);
                                break;

                            case 4:
                                itemSprites.loadRow(0, itemEnd, 0);
                                break;

                            case 5:
                                itemSprites.loadRow(itemEnd, equipmentEnd, 0);
                                break;

                            case 6:
                                specSprites.loadRange(-1, 0);
                                break;

                            case 7:
                                uiSprites.loadRow(29, 35, 0);
                                skillSprites.loadRange(-1, 0);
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
                        charSprites.clearRange(-1, 0);
                        skillSprites.clearRange(-1, 0);
                        fightSprites.clearRange(-1, 0);
                        itemSprites.clearRange(-1, 0);
                        specSprites.clearRange(-1, 0);
                        uiSprites.clearRow(29, 35, 0);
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

                if (firstFrame) {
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

                if (isKeyTriggered(65) && cursorIndex > 0) {
                    cursorIndex--;
                }

                if (isKeyTriggered(4098) && cursorIndex < cursorLimit - 1) {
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

                if (firstFrame) {
                    drawLoading(g);
                    battleReady = false;
                    break;
                }

                if (!battleReady) {
                    battleReady = true;
                    fightSprites.loadRange(-1, -1);
                    prepareBattle();

                    if (battleRows == null) {
                        battleRows = new byte[4][];
                        playedCards = new byte[2][];
                        sideSuits = new byte[2];
                        handScores = new int[2];
                        playedCardY = new int[2];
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

                    if (tipDue(0)) {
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
                            drawSlot(11, 0, cardX, cardY, false, backBuffer);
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
                        phase = 2;
                        phaseAtStart = 2;
                        handScores[0] = 10;
                        handScores[1] = 0;
                    }
                }

                drawScreenImage(g);

                for (int i = 0; i < 2; i++) {
                    if (actionState[i] != -1 && actionState[i + 2] != -1) {
                        int frameX = i == 0 ? 2 : 102;
                        int frameY = i == 0 ? 97 : 40;
                        drawHighlightBox(frameX, frameY, 24, g);
                        specSprites.drawFrame(actionState[i], 0, frameX + 2, frameY + 2, 20, g);

                        if (phase == 2 && actionState[i + 6] >= 0 && stateFrame > actionState[i + 6]
                                && stateFrame < actionState[i + 6] + 8 && stateFrame % 2 == 0) {
                            g.setColor(65280);
                            g.fillRect(frameX + 2, frameY + 2, 20, 20);
                        }

                        if (battleRows[0][cursorIndex] >= cardCount) {
                            g.setColor(0);
                        }
                    }

                    int barX = i == 0 ? 28 : 30;
                    int barTop = i == 0 ? 117 : 40;
                    g.drawRect(barX, barTop, 65, 4);
                    barX++;
                    barTop++;
                    int barEnd = barX + 63 * bankrolls[i] / (actionArgs[i] == 0 ? maxHealth : playerStats[actionArgs[i]][2]);
                    g.setColor(16751001);
                    g.drawLine(barX, barTop, barEnd, barTop++);
                    g.setColor(16711680);
                    g.drawLine(barX, barTop, barEnd, barTop++);
                    g.setColor(13369344);
                    g.drawLine(barX, barTop, barEnd, barTop++);
                }

                for (int i = actionArgs[0] == 0 ? 1 : 0; i < 2; i++) {
                    byte[] row = battleRows[i];
                    drawSlot(11, 0, i == 1 ? 3 + 15 * (row.length - 1) : 99, i == 1 ? 2 : 123, false, backBuffer);
                }

                if (phaseAtStart == 2) {
                    if (stateFrame < 6) {
                        for (int i = 0; i < 2; i++) {
                            if (damageQueue[i] > 0) {
                                int healthDelta = damageQueue[i] / (5 - stateFrame);
                                bankrolls[i] -= healthDelta;
                                damageQueue[i] -= healthDelta;
                            }
                        }
                    } else if (actionArgs[0] != 0 && actionArgs[1] != 0) {
                        phase = 10;
                    } else {
                        updateActions();
                    }
                }

                if (phaseAtStart == 0) {
                    if (actionArgs[0] == 0) {
                        int cardX = 3;
                        int cardY = 123;
                        byte[] row = battleRows[0];

                        for (int i = 0; i < row.length; i++) {
                            drawSlot(3, row[i], cardX, battleRows[2][i] == 1 ? cardY - 4 : cardY, cursorIndex == i, g);
                            cardX += 14;
                        }
                    }

                    if (battleRows[0][cursorIndex] < cardCount) {
                        g.setColor(0);
                    }
                } else if (phaseAtStart == 1) {
                    frameRate = 20;

                    if (stateFrame < 13) {
                        playedCardY[0] -= 2;
                        playedCardY[1] += 2;
                    } else if (stateFrame >= 20) {
                        if (stateFrame < 29) {
                            if (handScores[0] >= handScores[1]) {
                                playedCardY[1] -= 3;
                            }

                            if (handScores[0] <= handScores[1]) {
                                playedCardY[0] += 3;
                            }
                        } else if (stateFrame > 39) {
                            if (handScores[0] == handScores[1]) {
                                updateActions();
                            } else {
                                computePayouts();
                                phase = 2;
                                stateFrame = -1;
                            }
                        }
                    }

                    for (int i = 0; i < 2; i++) {
                        byte[] cards = playedCards[i];
                        int cardX = 51 - cards.length / 2 * 24;
                        int cardY = playedCardY[i];

                        for (int j = 0; j < cards.length; j++) {
                            drawSlot(3, cards[j], cardX, cardY, false, g);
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

                if (phaseAtStart == 0) {
                    boolean confirmed = false;

                    if (tipDue(0)) {
                        // scripted tutorial round: tips alternate with forced card picks
                        if (tutorialStep % 2 == 0) {
                            int tipBase = 22;
                            if (!drawTip(messages[22 + tutorialStep / 2], g)) {
                                tutorialStep++;
                            }

                            if (tutorialStep == 11) {
                                markTipShown(0);
                                phase = 10;
                            }
                        } else {
                            int last = battleRows[0].length - 1;
                            int first = last--;
                            int second = last--;
                            battleRows[2][last--] = 1;
                            battleRows[2][second] = 1;
                            battleRows[2][first] = 1;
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
                            moveCursorHorizontal();
                        }

                        if (isKeyDown(5374464)) {
                            confirmed = true;
                        }
                    }

                    if (confirmed && (handScores[0] = evaluateHand(0)) != -1) {
                        if (tipDue(0)) {
                            if (tutorialPlays[tutorialCursor] < 0) {
                                playedCards[1] = new byte[]{(byte) (-tutorialPlays[tutorialCursor++] - 1)};
                                handScores[1] = Integer.MAX_VALUE;
                            } else {
                                playedCards[1] = new byte[]{
                                        (byte) (tutorialPlays[tutorialCursor++] - 1 + sideSuits[1] * 9 + cardCount),
                                        (byte) (tutorialPlays[tutorialCursor++] - 1 + sideSuits[1] * 9 + cardCount),
                                        (byte) (tutorialPlays[tutorialCursor++] - 1 + sideSuits[1] * 9 + cardCount)};
                                handScores[1] = 1;
                            }
                        } else {
                            handScores[1] = evaluateHand(1);
                        }

                        playedCardY[0] = 122;
                        playedCardY[1] = 2;
                        phase = 1;
                        stateFrame = -1;
                    }

                    if (bankrolls[0] > 0 && bankrolls[1] > 0) {
                        break;
                    }

                    phase = 10;
                    break;
                }

                if (phase == 10) {
                    lastWon = bankrolls[1] <= 0;
                    score = lastWon ? 100 : 0;
                    currentState = previousState;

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

                            if (reward == -1 && actionArgs[1] >= 4 && !isFlagSet(actionArgs[1], false)) {
                                grantItem(actionArgs[1]);
                            }
                        }

                        playerStats[0][2] = (byte) Math.min(Math.max(10, bankrolls[0]), playerStats[0][2]);

                        if (currentEntry == -1) {
                            adjustMorale(actionArgs[1], (score == 100 ? 10 : 2) / (relations[actionArgs[1]] / 30 + 1));
                        }

                        changeStat(9, (-Math.abs(getStat(0, 9)) + Math.abs(getStat(actionArgs[1], 9))) / 20 + 1
                                + (playerStats[actionArgs[1]][1] - playerStats[0][1]) / 80);
                        updateStat(1, 1, 6, 2, 100, 3, 3);
                        updateStat(4, 4, 4, 2, 50, 2, 3);
                        updateStat(3, 3, 4, 2, 50, 2, 3);
                        updateStat(sideSuits[0] + 5, sideSuits[1] + 5, 4, 2, 50, 2, 3);
                    }

                    fightSprites.clearRange(-1, -1);
                    specSprites.clearRange(-1, -1);
                }
                break;
            }
            case 41: {
                // memory game: remember the ingredient order, then repeat it
                int gridX = 11;
                int cellStep = 21;
                int gridY = titleBarHeight;
                int answerY = 84;
                int cellOffset = 0;

                if (firstFrame) {
                    gameBoard = new byte[0];
                    drawBackground(backBuffer);
                    backBuffer.setColor(16777215);
                    drawGrid(11, gridY, 21, 2, 5, backBuffer);
                    backBuffer.setColor(6710886);

                    for (int i = 0; i < slotCount; i++) {
                        backBuffer.fillRect(11 + i % 5 * 21, gridY + i / 5 * 21, 20, 20);
                    }

                    int recipe = chosenItem - recipeFirst;
                    int recipeOffset = recipe * slotCount;
                    byte base = recipeBase;

                    for (int i = 0; i < slotCount; i++) {
                        for (int j = 0; j < recipeData[recipeOffset + i]; j++) {
                            consumeItem((byte) (base + i));
                            gameBoard = addEdgeByte(gameBoard, (byte) (base + i), nextRand(2) == 0);
                        }
                    }

                    gameInput = new byte[gameBoard.length];
                    miniCounter = recipe == groupSizes[2] - 1 ? 2 : 1;
                    phase = 1;
                    cursorIndex = 0;
                    cursorLimit = slotCount;
                    cursorColumns = slotCount / 2;
                    itemSprites.loadRow(recipeBase, itemEnd, 0);
                }

                drawScreenImage(g);

                if (phaseAtStart >= 2) {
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

                if (phase == 0) {
                    for (int i = 0; i < 20; i++) {
                        int first;
                        int second;
                        for (second = first = nextRand(gameBoard.length); second == first; second = nextRand(gameBoard.length)) {
                        }
                        byte swap = gameBoard[first];
                        gameBoard[first] = gameBoard[second];
                        gameBoard[second] = swap;
                    }

                    phase = 1;
                    stateFrame = -1;
                    break;
                }

                if (phase == 1) {
                    g.setColor(0);

                    for (int i = 0; i < gameBoard.length; i++) {
                        drawItemIcon(gameBoard[i], 11 + i % 5 * 21 + 0, gridY + i / 5 * 21 + 0, g);
                    }

                    if (stateFrame == 1 && tipDue(2)) {
                        if (!drawTip(messages[29], g)) {
                            markTipShown(2);
                        }
                        stateFrame = 0;
                        break;
                    }

                    int memorizeTime = 120;
                    if (hasFlag(0, 7)) {
                        memorizeTime = memorizeTime * 3 / 2;
                    }

                    drawPercentBar(12, 90, (memorizeTime - stateFrame) * 120 / memorizeTime, g);

                    if (stateFrame >= memorizeTime) {
                        phase = 2;
                        entryCount = 0;
                    }
                    break;
                }

                if (phase == 2) {
                    if (tipDue(3)) {
                        if (!drawTip(messages[30], g)) {
                            markTipShown(3);
                        }
                        break;
                    }

                    moveCursorWrapped();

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

                            phase = 9;

                            if (correct) {
                                if (--miniCounter > 0) {
                                    phase = 0;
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
                currentState = previousState;
                itemSprites.clearRow(recipeBase, itemEnd, 0);
                break;
            }
            case 42:
                // stealing attempt
                if (firstFrame) {
                    int chance = ((playerStats[0][4] << 1) - playerStats[actionArgs[1]][4] + 700) / 10;

                    if (hasFlag(actionArgs[1], 2)) {
                        chance = chance * (200 - playerStats[actionArgs[1]][4]) / 400;
                    }

                    if (trueRand(chance)) {
                        if (!trueRand(50)) {
                            byte stolen = 0;
                            int total = 0;
                            int count = groupSizes[0] + groupSizes[1] + groupSizes[2];

                            for (int i = count - 1; i >= 0; i--) {
                                total += itemPrices[i];
                            }

                            int roll = nextRand(total * (count - 1));

                            for (int i = count - 1; i >= 0; i--) {
                                if ((roll -= total - itemPrices[i]) <= 0) {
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

                    changeStat(9, -(playerStats[0][9] / 25 + 1) / (hasFlag(0, 1) ? 2 : 1));
                    adjustMorale(actionArgs[1], -(10 - relations[actionArgs[1]] / 30) / (hasFlag(0, 1) ? 2 : 1));
                    showDialog(messages[33], -1);
                    miniCounter = 1;
                    break;
                }

                drawPercentBar(12, 140, stateFrame, g);

                if (stateFrame < 100) {
                    stateFrame += 5;
                    break;
                }

                if (renderFrame(g)) {
                    if (miniCounter == 0) {
                        currentState = previousState;
                        break;
                    }

                    setAction((byte) 3, actionLevel, actionArgs[0], actionArgs[1]);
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

                if (firstFrame) {
                    int puzzleCount = puzzleData.length / 31;

                    if (eventType == -1) {
                        miniCounter = actionLevel == 0 ? nextRand(puzzleCount) : actionLevel / (100 / puzzleCount);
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

                if (firstFrame) {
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
                    uiSprites.loadRange(27, 0);
                    uiSprites.loadRange(28, 0);
                    backBuffer.translate(4, 24);

                    for (int i = 0; i < 120; i++) {
                        if (gameBoard[i] == 1 || gameBoard[i] == 2) {
                            uiSprites.drawFrame(29 - gameBoard[i], 0, i % 12 * 10, i / 12 * 10, 3, backBuffer);
                        }
                    }

                    backBuffer.translate(-4, -24);
                    uiSprites.clearRange(27, 0);
                    uiSprites.clearRange(28, 0);
                    String hints = messages[34];
                    backBuffer.setColor(0);
                    drawShadowedText(hints.substring(puzzleHint * 3, (puzzleHint + 1) * 3), 64, 4, 17, backBuffer);
                }

                drawScreenImage(g);

                if (!renderFrame(g)) {
                    break;
                }

                g.setColor(16711680);
                int markerX = 4 + cursorIndex % 12 * 10;
                int markerY = 24 + cursorIndex / 12 * 10;
                int spread = stateFrame / 4 % 2 * 2 + 2;
                int armLength = 5;
                g.drawLine(markerX - spread - 1, markerY - spread, markerX - spread - 5, markerY - spread);
                g.drawLine(markerX - spread, markerY - spread - 1, markerX - spread, markerY - spread - 5);
                g.drawLine(markerX - spread - 1, markerY + spread, markerX - spread - 5, markerY + spread);
                g.drawLine(markerX - spread, markerY + spread + 1, markerX - spread, markerY + spread + 5);
                g.drawLine(markerX + spread + 1, markerY + spread, markerX + spread + 5, markerY + spread);
                g.drawLine(markerX + spread, markerY + spread + 1, markerX + spread, markerY + spread + 5);
                g.drawLine(markerX + spread + 1, markerY - spread, markerX + spread + 5, markerY - spread);
                g.drawLine(markerX + spread, markerY - spread - 1, markerX + spread, markerY - spread - 5);

                if (phase == 0) {
                    moveCursorWrapped();

                    if (isKeyDown(5374464)) {
                        phase = 2;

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

                changeStat(11, score / (20 + playerStats[0][11] / 3));
                lastWon = score == 100;
                currentState = previousState;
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

                if (firstFrame) {
                    gameBoard = new byte[18];
                    gameInput = new byte[5];
                    miniCounter = hasFlag(0, 3) ? 30 : 20;
                    score = 0;
                    frameRate = 60;

                    if (eventType == 9) {
                        actionLevel = playerStats[0][4];
                    } else if (eventType == 14) {
                        actionLevel = (byte) (100 - playerStats[0][11]);
                    }

                    uiSprites.loadRow(20, 25, 0);
                    uiSprites.loadRange(12, 0);
                    drawBackground(backBuffer);
                    drawScene(2, 2, 44, backBuffer);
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

                if (stateFrame > 0 && tipDue(11)) {
                    int tipIndex = 35;
                    if (!drawTip(messages[35], g)) {
                        markTipShown(11);
                    }
                    stateFrame--;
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

                if (phase == 0) {
                    drawPercentBar(12, 12, (700 - stateFrame) / 7, g);

                    if (stateFrame >= 700) {
                        phase = 1;
                    }

                    for (int i = 0; i < 9; i++) {
                        if (isKeyDown(32 << i)) {
                            if (gameBoard[i] > 0) {
                                score += 5;
                                gameInput[gameBoard[i + 9] - 20]++;
                                gameBoard[i] = -1;
                            }

                            if (--miniCounter == 0) {
                                phase = 1;
                                break;
                            }
                        }

                        if (gameBoard[i] != 0 && --gameBoard[i] == -5) {
                            gameBoard[i] = 0;
                        }
                    }

                    if (currentState == 51) {
                        if (stateFrame % (20 - actionLevel / 15) == 0) {
                            int left;
                            while (gameBoard[left = nextRand(3) * 3] != 0) {
                            }
                            spawnTarget(left);
                            int right;
                            while (gameBoard[right = nextRand(3) * 3 + 2] != 0) {
                            }
                            spawnTarget(right);
                        }
                        break;
                    }

                    if (stateFrame % (19 - actionLevel / 15) == 0) {
                        int cell;
                        while (gameBoard[cell = nextRand(9)] != 0) {
                        }
                        spawnTarget(cell);
                    }
                    break;
                }

                if (phase == 1) {
                    int boxWidth = 120;
                    int boxHeight = fontHeight * 5 + titleBarHeight + 8;
                    drawCenteredText(messages[36], 120, boxHeight, g);
                    int listX = 4;
                    int listY = (160 - boxHeight) / 2 + titleBarHeight + 4;
                    g.setColor(16777215);

                    for (int i = 0; i < 5; i++) {
                        drawColoredText(itemNames[i], listX + 4, listY + i * fontHeight, 20, g);
                        drawColoredText("X " + gameInput[i], listX + 120 - 8, listY + i * fontHeight, 24, g);
                    }

                    if (isKeyDown(-1)) {
                        for (int i = 0; i < 5; i++) {
                            for (int j = 0; j < gameInput[i]; j++) {
                                grantItem(addGroupOffset(2, i));
                                earnings[1] += itemPrices[i];
                            }
                        }

                        dialogMode = 0;

                        if (46 == currentState) {
                            changeStat(1, (nextRand(playerStats[0][11]) > 50 ? 2 : 1)
                                    * (score / (33 + (playerStats[0][1] & 0xff) / 3)));
                            changeStat(4, (nextRand(playerStats[0][11]) > 50 ? 2 : 1)
                                    * (score / (33 + (playerStats[0][4] << 1) / 3)));
                            changeStat(3, (nextRand(playerStats[0][11]) > 50 ? 2 : 1)
                                    * (score / (33 + (playerStats[0][3] << 1) / 3)));
                        }

                        gameBoard = null;
                        gameInput = null;

                        if (score > 100) {
                            score = 100;
                        }

                        currentState = previousState;
                        uiSprites.clearRow(20, 25, 0);
                        uiSprites.clearRange(12, 0);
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

                if (firstFrame) {
                    gameBoard = new byte[15];
                    fillBytes(gameBoard, 0, -1, (byte) -1);
                    cursorIndex = 7;
                    cursorLimit = 15;
                    miniCounter = 3;
                    drawBackground(backBuffer);
                    drawDialog(screenTitles[currentState == 47 ? 10 : 19], backBuffer);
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

                if (phase == 0) {
                    if (isKeyDown(65)) {
                        if (cursorIndex >= 5) {
                            cursorIndex -= 5;
                        }
                    } else if (isKeyDown(4098)) {
                        if (cursorIndex < 10) {
                            cursorIndex += 5;
                        }
                    } else {
                        moveCursorHorizontal();
                    }

                    if (isKeyDown(5374464) && gameBoard[cursorIndex] == -1) {
                        phase = 4;
                        stateFrame = -1;
                    }
                    break;
                }

                if (phase == 4) {
                    if (currentState != 47) {
                        frameRate = 25;
                    }

                    int digTime = 28;
                    drawPercentBar(12, 140, stateFrame * 100 / 28, g);

                    if (stateFrame == 28) {
                        backBuffer.setColor(15658734);
                        backBuffer.fillRect(cellX, cellY, 21, 21);
                        frameRate = 60;
                        phase = 0;
                        miniCounter--;

                        if (nextRand(currentState == 47 ? 6 : 2) <= (hasFlag(0, 4) ? 1 : 0)) {
                            int table = currentCity + (currentState == 47 ? 0 : placeNames.length);

                            if (eventType == -1 && actionLevel != 0) {
                                table = actionLevel - placeNames.length * 2;
                            }

                            int tableStart = 0;
                            while (table-- > 0) {
                                tableStart += lootTables[tableStart] + 1;
                            }

                            int total = 0;
                            byte entries = lootTables[tableStart];

                            for (int i = tableStart + entries; i > tableStart; i--) {
                                total += itemPrices[lootTables[i]];
                            }

                            while (true) {
                                int roll = nextRand(total * (entries - 1));
                                byte found = lootTables[tableStart + 1];

                                for (int i = tableStart + entries; i > tableStart; i--) {
                                    if ((roll -= total - itemPrices[lootTables[i]]) <= 0) {
                                        found = lootTables[i];
                                        break;
                                    }
                                }

                                if (inventory[found] <= 0 || itemPrices[found] <= 500) {
                                    gameBoard[cursorIndex] = found;
                                    grantItem(addGroupOffset(2, found));
                                    earnings[currentState == 47 ? 2 : 0] += itemPrices[found];
                                    drawItemIcon(found, cellX + 2, cellY + 2, backBuffer);

                                    if (currentState == 47) {
                                        score = 100;
                                        phase = 2;
                                        break;
                                    }

                                    score += 34;
                                    phase = 0;
                                    break;
                                }
                            }
                        } else {
                            gameBoard[cursorIndex] = -2;
                        }

                        if (miniCounter <= 0) {
                            phase = 2;
                        }
                    }
                    break;
                }

                if (score > 100) {
                    score = 100;
                }

                lastWon = score == 100;

                if (currentState == 56) {
                    changeStat(4, (nextRand(playerStats[0][11]) > 50 ? 2 : 1)
                            * (score / (33 + (playerStats[0][4] << 1) / 3)));
                } else {
                    changeStat(3, (nextRand(playerStats[0][11]) > 50 ? 2 : 1)
                            * (score / (33 + (playerStats[0][3] << 1) / 3)));
                }

                currentState = previousState;
                gameBoard = null;
                break;
            }
            case 48: {
                // rhythm game: three lanes, press when the marker reaches its target
                boolean strongRhythm = hasFlag(0, 5);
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

                if (firstFrame) {
                    gameBoard = new byte[9];
                    score = 0;
                    combo = 0;
                    miniCounter = 100;

                    if (eventType == 11) {
                        actionLevel = playerStats[0][11];
                    }

                    frameRate = (strongRhythm ? 50 : 40) - actionLevel / 5;
                    uiSprites.loadRow(2, 4, 0);
                }

                if (!screenDrawn) {
                    drawBackground(backBuffer);
                    uiSprites.drawFrame(1, 0, 3, 47, 20, backBuffer);
                    backBuffer.setColor(0);
                    drawColoredText(comboLabel, 12, 18, 36, backBuffer);
                    backBuffer.setColor(16777215);
                    backBuffer.drawRect(counterX, 18 - fontHeight - 1, 36, fontHeight + 2);
                    backBuffer.setColor(16775139);
                    backBuffer.drawRect(counterX + 1, 18 - fontHeight, 35, fontHeight + 1);
                    screenDrawn = true;
                }

                drawScreenImage(g);

                if (stateFrame > 0 && tipDue(12)) {
                    int tipIndex = 59;
                    if (!drawTip(messages[59], g)) {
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

                if (phase == 0) {
                    phase = 1;
                    break;
                }

                if (phase == 1) {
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

                            if (trueRand(Math.abs(gameBoard[i]) + (actionLevel >> 1))) {
                                int target = nextRand(85) + 14;

                                if (target < 85 - actionLevel) {
                                    target = nextRand(85) + 14;
                                }

                                gameBoard[i] = (byte) target;
                                gameBoard[i + 3] = 1;
                            }
                        }
                    }

                    if (stateFrame % (strongRhythm ? 8 : 6 - actionLevel / 30) == 0) {
                        miniCounter--;
                    }

                    if (miniCounter > 0 && score < 100) {
                        break;
                    }

                    phase = 2;

                    if (score > 100) {
                        score = 100;
                    }

                    showDialog("\u5f97\u5206: " + score, -1);
                    break;
                }

                if (phase == 2 && renderFrame(g)) {
                    changeStat(11, score / (20 + playerStats[0][11] / 3));
                    frameRate = 60;
                    currentState = previousState;
                    gameBoard = null;
                    uiSprites.clearRow(2, 4, 0);
                }
                break;
            }
            case 49: {
                // sliding picture puzzle: swap tiles until they are in order
                if (firstFrame) {
                    gameBoard = new byte[12];

                    for (byte i = 0; i < 12; i++) {
                        gameBoard[i] = i;
                    }

                    for (int i = 0; i < 50; i++) {
                        int first;
                        int second;
                        for (second = first = nextRand(12); second == first; second = nextRand(12)) {
                        }
                        byte swap = gameBoard[first];
                        gameBoard[first] = gameBoard[second];
                        gameBoard[second] = swap;
                    }

                    cursorIndex = 0;
                    swapIndex = 0;
                    cursorLimit = 12;
                    score = 0;

                    if (actionLevel <= 0) {
                        actionLevel = (byte) nextRand(tileSprites.columns);
                    }

                    drawBackground(backBuffer);
                    drawScene(actionLevel, 2, 44, backBuffer);
                    drawDialog(screenTitles[12], backBuffer);
                    backBuffer.setColor(16777215);
                    drawColoredText("\u6b65\u6570:", 64, 140, 24, backBuffer);
                }

                drawScreenImage(g);

                if (phase < 2) {
                    g.setColor(0);
                    drawColoredText("" + score, 64, 140, 20, g);
                }

                for (int i = 0; i < 12; i++) {
                    int tileX = 30 * (i % 4) + 2 + 1;
                    int tileY = 23 * (i / 4) + 44 + 1;
                    g.setClip(tileX, tileY, 30, 23);
                    tileSprites.drawFrame(actionLevel, 0, tileX - gameBoard[i] % 4 * 30, tileY - gameBoard[i] / 4 * 23, 20, g);

                    if (i == cursorIndex) {
                        g.setColor(16711680);
                        g.drawRect(tileX, tileY, 29, 22);
                    }

                    if (i == swapIndex && phase == 1) {
                        g.setColor(65280);
                        g.drawRect(tileX, tileY, 29, 22);
                        g.drawRect(tileX + 1, tileY + 1, 27, 20);
                    }
                }

                g.setClip(0, 0, 128, 160);
                g.clipRect(0, 0, 128, 160);
                int tipIndex = 38;

                if (stateFrame > 0 && tipDue(6)) {
                    if (!drawTip(messages[38], g)) {
                        markTipShown(6);
                    }
                    break;
                }

                if (phase < 2) {
                    if (isKeyDown(2162688)) {
                        showOptions("\u9000\u51fa?", false);
                        phase = 3;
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

                if (phase == 0) {
                    if (isKeyDown(5374464)) {
                        swapIndex = cursorIndex;
                        phase = 1;
                    }
                    break;
                }

                if (phase == 1) {
                    if (isKeyDown(5374464) && swapIndex != cursorIndex) {
                        byte swap = gameBoard[swapIndex];
                        gameBoard[swapIndex] = gameBoard[cursorIndex];
                        gameBoard[cursorIndex] = swap;
                        score++;
                        boolean solved = true;

                        for (int i = 0; i < 12; i++) {
                            if (gameBoard[i] != i) {
                                phase = 0;
                                solved = false;
                                break;
                            }
                        }

                        if (solved) {
                            phase = 2;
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
                        phase = 0;
                    }
                    break;
                }

                if (phase == 2) {
                    if (renderFrame(g)) {
                        changeStat(11, score / (20 + playerStats[0][11] / 3));
                        currentState = previousState;
                        gameBoard = null;
                    }
                    break;
                }

                if (renderFrame(g)) {
                    if (choice == 0) {
                        phase = 2;
                        score = 0;
                        break;
                    }
                    phase = 0;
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

                if (firstFrame) {
                    gameBoard = new byte[196];
                    score = 100;
                    int[] steps = new int[4];
                    int visited = 1;
                    int current = nextRand(196);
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
                                if (steps[direction = nextRand(4)] == 0) {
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
                                    while (gameBoard[current = nextRand(196)] == 0) {
                                    }
                                    break;
                                }
                            }
                        }
                    }

                    if (stateFrame > 0 && tipDue(7)) {
                        if (!drawTip(messages[39], g)) {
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
                    uiSprites.loadRange(18, 0);
                }

                drawScreenImage(g);
                int heroX = miniCounter % 14 * 9 + 1;
                int heroY = miniCounter / 14 * 9 + 1;
                boolean stepFrame = false;
                int stepOffset = 0;

                if (phase >= 2) {
                    stepOffset = (6 - phase) * 8 / 5;
                    stepFrame = stateFrame % 4 < 2;
                }

                if (facing == 0) {
                    uiSprites.drawFrameFlipped(18, 0, heroX, heroY + 8 - 1 + stepOffset, stepFrame ? 2 : 0, false, 36, g);
                } else if (facing == 1) {
                    uiSprites.drawFrameFlipped(18, 0, heroX, heroY - stepOffset, stepFrame ? 1 : 3, false, 20, g);
                } else if (facing == 2) {
                    uiSprites.drawFrameFlipped(18, 0, heroX + 8 - 1 + stepOffset, heroY, stepFrame ? 4 : 6, false, 24, g);
                } else if (facing == 3) {
                    uiSprites.drawFrameFlipped(18, 0, heroX - stepOffset, heroY, stepFrame ? 7 : 5, false, 20, g);
                }

                if (phase != 1 && phase != 8) {
                    g.setColor(65280);
                    int flagX = 118 + stateFrame / 4 % 2;
                    int flagY = 120;
                    g.fillRect(flagX, flagY + 2, 8, 3);
                    g.drawLine(flagX + 5, flagY, flagX + 5, flagY + 7);
                    g.drawLine(flagX + 6, flagY + 1, flagX + 6, flagY + 6);
                    g.drawLine(flagX + 8, flagY + 3, flagX + 8, flagY + 3);
                }

                if (phase == 0) {
                    if (!renderFrame(g)) {
                        break;
                    }

                    if (isKeyTriggered(65)) {
                        if (miniCounter >= 14 && 0 != (gameBoard[miniCounter - 14] & 1)) {
                            miniCounter -= 14;
                            phase = 2;
                        }
                        facing = 0;
                    }

                    if (isKeyTriggered(4098)) {
                        if (miniCounter < 182 && 0 != (gameBoard[miniCounter] & 1)) {
                            miniCounter += 14;
                            phase = 2;
                        }
                        facing = 1;
                    }

                    if (isKeyTriggered(260)) {
                        if (miniCounter % 14 > 0 && 0 != (gameBoard[miniCounter - 1] & 2)) {
                            phase = 2;
                            miniCounter--;
                        }
                        facing = 2;
                    }

                    if (isKeyTriggered(1032)) {
                        if (miniCounter % 14 < 13 && 0 != (gameBoard[miniCounter] & 2)) {
                            phase = 2;
                            miniCounter++;
                        }
                        facing = 3;
                    }

                    if ((currentEntry == -1 || currentEntry >= eventLimit) && isKeyDown(2162688)) {
                        showOptions(messages[41], false);
                        phase = 8;
                    }

                    if (miniCounter == 195) {
                        phase = 1;
                        showDialog(messages[42], -1);
                        lastWon = true;

                        if (previousState == 20) {
                            eventFlags[actionLevel + 1] = -1;
                            eventFlags[actionLevel] = -1;
                            optionsStale = true;
                        }
                    }
                } else if (phase == 1) {
                    if (renderFrame(g)) {
                        currentState = previousState;
                    }
                } else if (phase == 8) {
                    if (renderFrame(g)) {
                        if (choice == 0) {
                            score = 0;
                            lastWon = false;
                            currentState = previousState;

                            if (previousState == 20) {
                                townMenuLevel--;
                                selectedSite = -1;
                                optionsStale = true;
                            }
                        } else {
                            phase = 0;
                        }
                    }
                } else if (++phase > 5) {
                    phase = 0;
                }

                if (currentState != 50) {
                    uiSprites.clearRange(18, 0);
                }
                break;
            }
            case 52:
                if (firstFrame) {
                    changeStat(2, 1000);
                    showDialog(messages[43], -1);
                    advanceTime(12, priceLevels[currentCity] + (townMenuLevel == 1 ? 100 : 0));
                    break;
                }

                drawPercentBar(12, 140, stateFrame, g);

                if (stateFrame < 100) {
                    stateFrame += 4;
                    break;
                }

                if (renderFrame(g)) {
                    currentState = previousState;
                }
                break;
            case 63:
                if (firstFrame) {
                    advanceClock(60);
                    actionLevel = 1;
                }
            case 53: {
                // training: the longer the session, the larger the possible gain
                int[] durations = {12, 120, 360, 4320};

                if (firstFrame) {
                    if (currentState == 53) {
                        advanceClock(durations[actionLevel]);
                    }

                    boolean improved = false;
                    short[] odds = {2000, 1000, 500, 100, 50, 30, 20, 5, 2, 6, 20, 50};

                    if (trueRand(odds[actionLevel] / (odds[actionLevel + 4] + (playerStats[0][1] & 0xff)))) {
                        changeStat(1, (nextRand(playerStats[0][11]) > 50 ? 2 : 1) * odds[actionLevel + 8]);
                        improved = true;
                    }

                    for (int i = 3; i <= 8; i++) {
                        if (trueRand(odds[actionLevel] / (odds[actionLevel + 4] + playerStats[0][i] * 2))) {
                            changeStat(i, (nextRand(playerStats[0][11]) > 50 ? 2 : 1) * odds[actionLevel + 8]);
                            improved = true;

                            if (i >= 5) {
                                break;
                            }
                        }
                    }

                    showDialog(messages[improved ? 44 : 45], -1);
                    phase = 1;
                    break;
                }

                int speed = 1 << actionLevel;
                drawPercentBar(12, 140, stateFrame / speed, g);

                if (stateFrame < 100 * speed) {
                    stateFrame += 10;

                    if (stateFrame > 100 * speed) {
                        stateFrame = 100 * speed;
                    }
                } else if (renderFrame(g)) {
                    currentState = previousState;
                }
                break;
            }
            case 57:
            case 58:
            case 59: {
                // dice gambling
                if (firstFrame) {
                    gameBoard = new byte[6];
                    panelPortraits[0] = actionArgs[1];
                    panelPortraits[1] = actionArgs[0];
                    drawTopPanels(backBuffer);
                    winnings = 0;
                    entryCount = 10;
                    roundCount = 0;
                    winCount = 0;
                    score = 0;
                    betStep = 1;
                    int promptIndex = 46;
                    showOptions(messages[46], false);
                    uiSprites.loadRow(6, 12, 0);
                }

                if (stateFrame > 0) {
                    int tipIndex = 48;

                    if (currentState == 58 && tipDue(9)) {
                        if (!drawTip(messages[48], g)) {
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

                if (phaseAtStart > 0) {
                    for (int i = 0; i < 3; i++) {
                        uiSprites.drawFrame(6 + gameBoard[i], 0, 20 + 25 * i, 5, 20, g);
                    }

                    for (int i = 0; i < 3; i++) {
                        uiSprites.drawFrame(6 + gameBoard[i + 3], 0, 40 + 25 * i, 137, 20, g);
                    }
                }

                drawPrice(gold, 40, 157 + fontHeight, false, g);

                if (!renderFrame(g)) {
                    break;
                }

                if (phase == 0) {
                    if (choice > 0) {
                        entryCount = 50 * (1 << choice - 1);
                    }
                    phase = 1;
                }

                if (phase < 9 && gold < entryCount) {
                    showDialog(messages[50], -1);
                    phase = 9;
                    break;
                }

                if (currentState == 58) {
                    if (phaseAtStart == 1) {
                        showOptions(messages[roundCount == 0 ? 52 : 53], false);
                        spinTimer = 20;
                        phase = 2;
                    }

                    if (phaseAtStart == 2) {
                        if (choice == 1) {
                            phase = 9;
                        } else if (spinTimer-- > 0) {
                            for (int i = 0; i < 6; i++) {
                                gameBoard[i] = (byte) nextRand(6);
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

                            phase = 7;
                        }
                    }
                }

                if (phaseAtStart == 7) {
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
                    phase = 1;
                    break;
                }

                if (phaseAtStart == 9 && renderFrame(g)) {
                    gameBoard = null;
                    currentState = previousState;
                    uiSprites.clearRow(6, 12, 0);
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

                if (firstFrame) {
                    releaseResources();

                    if (null == bgImage) {
                        bgImage = Image.createImage(backgroundBytes, 0, backgroundBytes.length);
                    }

                    drawImageAnchored(bgImage, 0, 0, 20, backBuffer);
                    cursorIndex = 0;
                    winnings = 0;
                    entryCount = 0;
                    phase = 0;
                    backBuffer.setColor(0);
                }

                if (phase == 0) {
                    if (stateFrame % 2 == 0) {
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
                            phase = 2;
                        } else if (++entryCount >= rowCount) {
                            entryCount = 0;
                            winnings++;

                            if (winnings >= columnCount) {
                                phase = 1;
                            }
                        }
                    }
                } else if (phase == 1) {
                    if (isKeyDown(-1)) {
                        drawImageAnchored(bgImage, 0, 0, 20, backBuffer);
                        phase = 0;
                        winnings = 0;
                        entryCount = 0;
                    }
                } else if (phase == 2) {
                    if (isKeyDown(-1)) {
                        phase = 3;
                        stateFrame = -1;
                        frameRate = 5;
                    }
                } else {
                    g.setClip(0, 0, 128, 160);
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 160);

                    if (stateFrame < 64) {
                        int clipY;
                        g.setClip(stateFrame, clipY = stateFrame * 160 / 128, 128 - stateFrame * 2, 160 - clipY * 2);
                    } else if (stateFrame == 64) {
                        g.setClip(0, 0, 0, 0);
                    } else if (stateFrame < 128) {
                        int inset = 128 - stateFrame;
                        int clipY;
                        g.setClip(inset, clipY = inset * 160 / 128, 128 - inset * 2, 160 - clipY * 2);
                    } else {
                        currentState = 10;
                        releaseResources();
                        bgImage = null;
                        frameRate = 60;
                    }
                }

                drawScreenImage(g);
                break;
            }
            case 99: {
                // shrinking frame transition between town and dialogue screens
                if (firstFrame) {
                    frameRate = 10;
                }

                fillScreen(16777215, g);
                int clipWidth = (16 - stateFrame) * 128 / 16;
                int clipHeight = (16 - stateFrame) * 160 / 16;
                int clipX = (128 - clipWidth) / 2;
                int clipY = (160 - clipHeight) / 2;
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                drawScreenImage(g);
                g.setClip(0, 0, 128, 160);
                g.setColor(9266231);
                g.drawRect(clipX, clipY, clipWidth - 1, clipHeight - 1);

                if (stateFrame >= 15) {
                    currentState = nextState;
                    transitionDone = true;
                }
                break;
            }
            default:
                break;
        }

        keyChanged = lastKey2AtStart != lastKey2;
        if (firstFrame = (stateAtStart != currentState)) {
            lastTimeMillis = System.currentTimeMillis();
            screenDrawn = false;

            if (stateAtStart != 99) {
                if ((currentState == 21 && previousState == 20) || (currentState == 20 && previousState == 21)) {
                    nextState = currentState;
                    currentState = 99;
                }

                if (stateChanged) {
                    previousState = stateAtStart;
                }
            }

            pendingChoice = lastKey2AtStart;
            phase = 0;
            stateFrame = -1;
            lineBreaks = null;
        }
    }



    /**
     * Grows a centred window over a white screen in 16 steps of stateFrame and shows the screen
     * image through it, on a 128x160 screen. Example: step 8 gives a 64x80 window at (32,40).
     * Returns true when no fade is pending or the last step has been drawn.
     */
    static boolean drawFadeIn(Graphics g) {
        if(stateFrame > 15 || !transitionDone) {
            return true;
        }
        fillScreen(0xFFFFFF, g);
        int width = 128 * stateFrame / 16;
        int height = 160 * stateFrame / 16;
        int left = (128 - width) / 2;
        int top = (160 - height) / 2;
        g.setClip(left, top, width, height);
        drawScreenImage(g);
        // The clip is reset before the border is drawn so the frame is not cut off; width - 1 and
        // height - 1 keep it inside the window.
        g.setClip(0, 0, 128, 160);
        g.setColor(9266231);
        g.drawRect(left, top, width - 1, height - 1);
        if(stateFrame == 15) {
            transitionDone = false;
            frameRate = 60;
            return true;
        }
        return false;
    }

    /**
     * Ops 1 to 6 compare left <, ==, <=, >, !=, >= right; any other op gives false.
     */
    static boolean compareByOp(int op, int left, int right) {
        switch(op) {
        case 1:
            return left < right;
        case 2:
            return left == right;
        case 3:
            return left <= right;
        case 4:
            return left > right;
        case 5:
            return left != right;
        case 6:
            return left >= right;
        }
        return false;
    }

    static int firstEntry(boolean show) {
        // true scans the entries from eventLimit to the end, false only the entries below
        // eventLimit.
        return runEntries(show ? eventLimit : 0, show ? entryScripts.length : eventLimit);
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
            if((0x4 & entryFlags[entry]) != 0) {
                continue;
            }
            byte[] script = entryScripts[entry];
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
                    matched = (script[pos] & 31) == selectedSite;
                    break;
                case 32:
                    matched = (script[pos] & 15) == heroId;
                    break;
                case 48:
                    matched = (script[pos] & 15) == currentCity;
                    break;
                case 64: {
                    int kind = script[pos] & 15;
                    int state = (entryFlags[script[++pos] & 255]) & 3;
                    matched = (kind == 0 && (state & 1) == 0) || (kind == 3 && (state & 2) == 2) || (kind == 1 && (state & 3) == 1);
                    break;
                }
                case 80:
                    matched = isFlagSet(script[++pos] & 255, false);
                    break;
                case 96:
                    matched = (script[pos] & 15) != heroId;
                    break;
                case 112:
                    matched = eventType == (script[++pos] & 255);
                    break;
                case 128: {
                    int cmpOp = script[pos] & 15;
                    matched = compareByOp(cmpOp, relations[resolveVar(script[++pos])], script[++pos] & 255);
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
                        matched = compareByOp(script[pos++] & 7, earnings[script[pos] & 255], (script[++pos] << 8 | script[++pos] & 255) & 65535);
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
                    // third byte names an entry whose start time is in entryStartTimes. 192 needs more
                    // than delay units to have passed, 208 fewer; a never-started entry (-1) fails
                    // both. Example: delay 360 is one month.
                    int delay = (script[pos] << 8 | script[++pos] & 255) & 0xFFF;
                    int startedAt = entryStartTimes[script[++pos] & 255];
                    matched = startedAt != -1 && (op == 192 ? delay + startedAt < gameTime : delay + startedAt > gameTime);
                    break;
                }
                case 224:
                    if((script[pos] & 255) == 224) {
                        // The matched id is kept in scriptVars[0] so the script body can reach it
                        // through resolveVar.
                        matched = townMenuLevel == 1 && indexOf(optionIds, (matchedId = resolveVar(script[++pos]))) != -1;
                        if(matched) {
                            scriptVars[0] = matchedId;
                        }
                    } else {
                        byte resolved = resolveVar(script[++pos]);
                        matched = townMenuLevel == 2 && selectedPerson == resolved;
                        if(matched) {
                            scriptVars[0] = (byte) selectedPerson;
                        }
                    }
                    break;
                case 240:
                    matched = scriptVars[script[pos] & 15] == currentCity;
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
        // The body starts two bytes after the last condition byte. Entries below eventLimit also
        // get bit 4, so they run once until opcode 112 re-enables them. The start time feeds
        // conditions 192 and 208.
        scriptPos = entryScripts[entry][0] + 2;
        entryFlags[entry] |= entry < eventLimit ? 0x5 : 0x1;
        entryStartTimes[currentEntry] = gameTime;
        resumeState = currentState;
        clearPending();
        currentState = 22;
    }

    static byte resolveVar(byte value) {
        // With the high bit set, the value is read from scriptVars slot value & 127. Otherwise the
        // byte is a literal, except that a literal equal to heroId becomes 0.
        return (value & 128) == 0 ? (value == heroId ? 0 : value) : scriptVars[value & 127];
    }

    static String readText(boolean ownGroup) {
        int textGroup = currentEntry;
        if(!ownGroup) {
            textGroup = entryScripts[currentEntry][++scriptPos] & 255;
        }
        String text = entryTexts[textGroup][entryScripts[currentEntry][++scriptPos & 255]];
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
                    insert = ((arg & 128) == 0) ? itemNames[arg] : getItemName(scriptVars[arg & 127]);
                } else {
                    insert = cardNames[arg];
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
        byte[] script = entryScripts[currentEntry];
        scriptLoop:
        while(scriptPos < script.length) {
            step: {
                switch(script[scriptPos] & 240) {
                case 0:
                    if((script[scriptPos] & 248) == 0) {
                        // When the low three bits are zero, the next byte is a chance percent.
                        // Otherwise the relations value of the id in scriptVars[0] is compared.
                        lastWon = trueRand(script[++scriptPos] & 0xFF);
                    } else {
                        lastWon = compareByOp(script[scriptPos++] & 7, relations[scriptVars[0]], script[scriptPos] & 0xFF);
                    }
                    scriptPos++;
                    continue;
                case 16: {
                    int actionId = script[scriptPos++] & 0xF;
                    // The action id has 5 bits: the opcode's low nibble, plus bit 7 of the next
                    // byte as bit 4. The low 7 bits of that byte are the argument.
                    actionId |= (script[scriptPos] >> 3) & 0x10;
                    int actionArg = script[scriptPos] & 0x7F;
                    setAction((byte) actionId, (byte) actionArg, (byte) 0, lastSpeaker);
                    break step;
                }
                case 32: {
                    int jump = script[scriptPos] & 0xF;
                    if(jump == 3) {
                        currentState = 88;
                        storyText = readText(true);
                        break step;
                    }
                    // Low bits 0 always jump, 1 jump when lastWon, 2 when it is not. A
                    // skipped jump steps over its one or two bytes.
                    if((jump & 3) != 0 && ((jump & 3) != 1 || !lastWon) && ((jump & 3) != 2 || lastWon)) {
                        scriptPos += (jump >> 2) == 0 ? 1 : 2;
                        continue;
                    }
                    if((jump >> 2) == 0) {
                        entryFlags[currentEntry] |= 2;
                        scriptPos = 0;
                        break scriptLoop;
                    }
                    // Offsets count from the start of the body, the same base startEntry uses.
                    scriptPos = entryScripts[currentEntry][0] + 2 + (script[++scriptPos] & 0xFF);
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
                        relations[resolveVar(script[scriptPos++])] = -1;
                        continue;
                    }
                    if(mode == 2) {
                        int group = (script[scriptPos] >> 4) & 15;
                        int pick;
                        // Repeats until the id is not 0, heroId or selectedPerson and has not been
                        // removed by mode 1. If no candidate qualifies, this never ends.
                        for(pick = 0; pick == 0 || pick == heroId || pick == selectedPerson || relations[pick] < 0; pick = group == 15 ? nextRand(dialogNames.length) : stateTables[group][nextRand(stateTables[group].length)]) {}
                        scriptVars[script[scriptPos++] & 15] = (byte) pick;
                        continue;
                    }
                    if(mode == 3) {
                        // Mode 3 shares the flag and item handling below the switch.
                        break;
                    }
                    int group = (script[scriptPos] >> 4) & 15;
                    int item;
                    if(group == 15) {
                        item = nextRand(itemNames.length);
                    } else {
                        int offset = 0;
                        // lootTables holds length-prefixed lists. Example: {2,a,b,3,c,d,e} with
                        // group 1 gives offset 3 and picks c, d or e.
                        while(group-- > 0) {
                            offset += lootTables[offset] + 1;
                        }
                        item = lootTables[offset + 1 + nextRand(lootTables[offset])];
                    }
                    scriptVars[script[scriptPos++] & 15] = (byte) addGroupOffset(2, item);
                    continue;
                }
                case 80:
                    break;
                case 96: {
                    clearPending();
                    byte previousRegion = currentCity;
                    currentCity = (byte) ((script[++scriptPos] >> 4) & 0xF);
                    // Region 15 returns to the region in playerStats[0][12] in mode 2. Site 15
                    // means the whole region (mode 0). Otherwise the location id is the route byte
                    // without bit 7, the bit opcode 224 toggles.
                    if(currentCity == 15) {
                        currentCity = playerStats[0][12];
                        selectedSite = 0;
                        townMenuLevel = 2;
                    } else {
                        int site = script[scriptPos] & 0xF;
                        if(site == 15) {
                            townMenuLevel = 0;
                        } else {
                            townMenuLevel = 1;
                            selectedSite = (byte) (citySites[currentCity][site] & 127);
                        }
                    }
                    advanceClock(1);
                    optionsStale = true;
                    break step;
                }
                case 112: {
                    int target = script[scriptPos + 1] & 255;
                    int change = script[scriptPos++] & 15;
                    if(change == 2) {
                        // 2 clears the started bit so the entry counts as never run; 1 disables
                        // the entry; anything else re-enables it.
                        entryFlags[target] &= -2;
                    } else if(change == 1) {
                        entryFlags[target] |= 4;
                    } else {
                        entryFlags[target] &= -5;
                    }
                    scriptPos++;
                    continue;
                }
                case 128: {
                    int cmpOp = script[scriptPos++] & 15;
                    int limit = script[scriptPos++] & 255;
                    lastWon = compareByOp(cmpOp, score, limit);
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
                    lastWon = compareByOp(script[scriptPos++] & 7, playerStats[0][script[scriptPos++] & 0xFF], script[scriptPos++] & 0xFF);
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
                    sitePersons[row][col] = addEdgeByte(sitePersons[row][col], resolveVar(script[scriptPos++]), false);
                    siteChances[row][col] = addEdgeByte(siteChances[row][col], (byte) limit, false);
                    continue;
                }
                case 208:
                    // 20-bit time: 0x0, 0x01, 0x68 advances 360 units, one month.
                    advanceTime((script[scriptPos] & 0xF) << 16 | (script[++scriptPos] << 8) & 0xFF00 | script[++scriptPos] & 0xFF, 0);
                    break step;
                case 224:
                    if((script[scriptPos++] & 15) == 0) {
                        citySites[(script[scriptPos] >> 4) & 0xF][script[scriptPos] & 0xF] &= 127;
                    } else {
                        citySites[(script[scriptPos] >> 4) & 0xF][script[scriptPos] & 0xF] |= 128;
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
                // Bit 3 takes the flag from a scriptVars slot. Low bits 2 test into
                // lastWon, 0 grants and the rest remove. Group 2 items are granted even
                // when already held.
                int flag = script[scriptPos + 1] & 0xFF;
                if((script[scriptPos] & 8) != 0) {
                    flag = scriptVars[flag];
                }
                int flagOp;
                if((flagOp = script[scriptPos++] & 3) == 2) {
                    lastWon = isFlagSet(flag, false);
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
            entryFlags[currentEntry] &= -3;
        }
        if(currentEntry == 0) {
            markTipShown(0);
        }
        int finished = currentEntry;
        currentEntry = -1;
        currentState = resumeState;
        // Scanning resumes after the finished entry within its own range, so a later entry can
        // start at once.
        runEntries(finished + 1, finished < eventLimit ? eventLimit : entryScripts.length);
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
        if(charSprites != null) {
            charSprites.clearRange(-1, 0);
        }
        if(itemSprites != null) {
            itemSprites.clearRange(-1, 0);
        }
        if(specSprites != null) {
            specSprites.clearRange(-1, 0);
        }
        if(skillSprites != null) {
            skillSprites.clearRange(-1, 0);
        }
        if(tileSprites != null) {
            tileSprites.release();
            tileSprites = null;
            loadedSceneId = -1;
        }
        // The script tables must be loaded again before runEntries or runScript.
        entryScripts = null;
        entryTexts = null;
        collectGarbage();
    }

    static void initTitleMenu() { }

    // The card art drawn in a battle, freed again at its end.
    static void prepareBattle() {
        specSprites.loadRange(-1, -1);
    }

    static void resetState() {
        // Passing the negative of gameTime winds the clock back to zero.
        advanceClock(-gameTime);
        townMenuLevel = 0;
        eventType = 0;
        selectedPerson = 0;
        selectedSite = 0;
        currentEntry = -1;
        cursorIndex = 0;
        menuIndex = 0;
        cardSets[0] = null;
        cardSets[0] = new byte[0];
        tutorialStep = 0;
        // The first call sizes the arrays from dialogNames, entryScripts and itemNames, which must
        // already be loaded; later calls refill them in place.
        if(gameFlags == null) {
            gameFlags = new byte[32];
            relations = new byte[dialogNames.length];
            entryFlags = new byte[entryScripts.length];
            entryStartTimes = new int[entryScripts.length];
            scriptVars = new byte[16];
            equipped = new byte[3];
            inventory = new byte[itemNames.length];
            shopStock = new byte[itemNames.length];
            priceLevels = new byte[8];
            tipsShown = new byte[8];
            optionIds = new byte[10];
            optionNames = new String[10];
        } else {
            fillBytes(gameFlags, 0, -1, (byte) 0);
            fillBytes(relations, 0, -1, (byte) 1);
            fillBytes(entryFlags, 0, -1, (byte) 0);
            fillBytes(inventory, 0, -1, (byte) 0);
            fillBytes(tipsShown, 0, -1, (byte) 0);
        }
        // -1 marks an empty slot.
        fillBytes(scriptVars, 0, -1, (byte) -1);
        earnings = null;
        earnings = new int[4];
        scriptVars[14] = 0;
        fillBytes(equipped, 0, -1, (byte) -1);
        // -1 means never started, which conditions 192 and 208 treat as false.
        for(int i = entryStartTimes.length - 1; i >= 0; i--) {
            entryStartTimes[i] = -1;
        }
        for(int i = 0; i < shopStock.length; i++) {
            shopStock[i] = (byte) (itemPrices[i] <= 500 ? 1 : 0);
        }
        loadedSceneId = -1;
    }

    static void startLife() {
        cursorIndex = 0;
        menuIndex = 0;
        optionsStale = true;
        dialogNames[0] = dialogNames[heroId];
        skipFlag = false;
        costRemainder = 0;
        optionCount = 0;
        // The base of 259200 is 60 years; the bonus is a month count modulo 60, times 360 units.
        // Example: maxHealth 100, a random value of 10 and stat 11 at 40 give 50 months, so
        // 277200. % keeps the sign, so a negative sum shortens it.
        lifespan = 259200 + (maxHealth / 2 + nextRand(maxHealth) - playerStats[0][11] / 4) % 60 * 12 * 30;
        portraitFrames[0] = portraitFrames[heroId];
    }


    
    static void loadHero(final byte hero) {
        heroId = hero;
        resourceBytes = heroData;
        byteCursor = hero * 14;
        readBytes(playerStats[0], playerStats[0].length);
        if (playerStats[0][12] == 15) {
            final byte city = playerStats[0][12] = (byte)nextRand(8);
            sitePersons[city][1] = addEdgeByte(sitePersons[city][1], heroId, true);
            siteChances[city][1] = addEdgeByte(siteChances[city][1], (byte)100, true);
        }
        playerStats[0][0] = ((hero == 0) ? 0 : playerStats[hero][0]);
        currentCity = playerStats[0][12];
        grantItem(addGroupOffset(3, readUnsignedByte()));
        grantItem(addGroupOffset(3, readUnsignedByte()));
        byteCursor = 57 + hero;
        age = readByte();
        if (heroId == 0) {
            currentState = 13;
            byteCursor = 65;
            final byte resultCount = readByte();
            answerData = readBytes(null, resultCount * 7);
            answerNames = new String[resultCount];
            for (int i = 0; i < resultCount; ++i) {
                answerNames[i] = readString();
            }
        }
        else {
            dialogNames[0] = dialogNames[hero];
            currentState = 19;
        }
        resourceBytes = null;
        for (int j = 3; j <= 8; ++j) {
            for (int k = playerStats[0][j] / 30, l = 1; l <= k; ++l) {
                addItem(addGroupOffset(1, 8 + (j - 3) * 3 + l - 1), false);
            }
        }
        tipsEnabled = (hero == 0);
        for (int n = 0; n < priceLevels.length; ++n) {
            priceLevels[n] = (byte)(cityData[n * 5 + 3] * 3 / 4 + nextRand(cityData[n * 5 + 3] / 2));
        }
        for (int n2 = 0; n2 < startRelations.length; n2 += 3) {
            if (startRelations[n2] == hero) {
                relations[startRelations[n2 + 1]] = startRelations[n2 + 2];
            }
        }
        maxHealth = playerStats[0][2];
        gold = 500;
    }
    
    static int getPlayerStat(final int stat) {
        return getStat(0, stat);
    }
    
    static int getStat(final int who, final int stat) {
        int value = playerStats[who][stat] & 0xFF;
        if (stat == 1) {
            value /= 2;
        }
        else if (stat >= 3 && stat <= 8) {
            value /= 30;
        }
        else if (stat == 9) {
            value -= 50;
        }
        return value;
    }
    
    static boolean hasFlag(final int who, final int bit) {
        return (cheatsEnabled && who == 0) || 0 != (playerStats[who][10] & 1 << bit);
    }
    
    static void changeStat(int stat, int change) {
        int cap = 100;
        if (stat == 1) {
            cap = 200;
            if (equipped[0] != -1) {
                cap += itemEffects[equipped[0]];
            }
        }
        else if (stat == 2) {
            cap = maxHealth;
        }
        else if (stat == 4 && equipped[1] != -1 && currentState >= 20) {
            cap += itemEffects[equipped[1]];
        }
        change = ((playerStats[0][stat] & 0xFF) + change > cap) ? cap : ((playerStats[0][stat] & 0xFF) + change);
        if (change < 0) {
            change = 0;
        }
        if (stat >= 3 && stat <= 8) {
            final int levels = change / 30;
            for (int i = 1; i <= levels; ++i) {
                addItem(addGroupOffset(1, 8 + (stat - 3) * 3 + i - 1), false);
            }
        }
        playerStats[0][stat] = (byte)change;
    }
    
    // Categories 3 to 6 are worn in slot 0, category 7 in slot 1 and the rest in slot 2.
    static int equipSlotOf(int category) {
        return category < 7 ? 0 : category == 7 ? 1 : 2;
    }

    static byte categoryOf(byte item) {
        byte category = -1;
        while ((item -= groupSizes[++category]) >= 0) {}
        return category;
    }
    
    static byte[] findReadyItems() {
        final byte recipeCount = groupSizes[2];
        final byte[] recipes = new byte[recipeCount];
        if (recipeReady == null) {
            recipeReady = new boolean[recipeCount];
        }
        for (int i = 0; i < recipeCount; ++i) {
            int ingredient = i * slotCount;
            recipeReady[i] = true;
            for (int j = 0; j < slotCount; ++j) {
                if (inventory[recipeBase + j] < recipeData[ingredient]) {
                    recipeReady[i] = false;
                    break;
                }
                ++ingredient;
            }
            recipes[i] = (byte)(recipeFirst + i);
        }
        return recipes;
    }
    
    static byte[] collectActive(final byte category, final byte[] counts) {
        byte first = 0;
        for (int i = 0; i < category; ++i) {
            first += groupSizes[i];
        }
        final int end = first + groupSizes[category];
        int count = 0;
        for (byte item = first; item < end; ++item) {
            if (counts[item] > 0) {
                ++count;
            }
        }
        final byte[] items = new byte[count];
        int next = 0;
        for (byte item = first; item < end; ++item) {
            if (counts[item] > 0) {
                items[next++] = item;
            }
        }
        return items;
    }
    
    static byte consumeItem(final byte item) {
        if (--inventory[item] <= 0) {
            final int id = addGroupOffset(2, item);
            gameFlags[id / 8] &= (byte)~(1 << id % 8);
            if (currentState == 55 || currentState == 26) {
                visibleItems = null;
                visibleItems = collectActive(itemCategory, inventory);
            }
        }
        return inventory[item];
    }
    
    static int calcItemPrice(final byte item, final boolean buying) {
        int specialty = 0;
        int here = 0;
        for (int i = 0; i < 8; ++i) {
            if (cityData[i * 5 + 4] == item) {
                specialty = 1;
                here = ((i == currentCity) ? 1 : 0);
                if (here != 0) {
                    break;
                }
            }
        }
        final int base = itemPrices[item] * priceLevels[currentCity] / ((specialty != 0 && here == 0) ? 20 : 100);
        int price = (buying ? (hasFlag(0, 6) ? ((base << 1) * (80 - Math.abs(getPlayerStat(9))) / 80) : (base << 1)) : (hasFlag(0, 6) ? (base * (80 + Math.abs(getPlayerStat(9))) / 80) : base));
        if (price <= 0) {
            price = 1;
        }
        return price;
    }
    
    static boolean isFlagSet(final int id, final boolean global) {
        return ((global ? unlockFlags : gameFlags)[id / 8] & 1 << id % 8) != 0x0;
    }
    
    static void grantItem(final int id) {
        addItem(id, true);
    }
    
    static void addItem(final int id, final boolean announce) {
        if (id <= 255) {
            final int flagByte = id / 8;
            gameFlags[flagByte] |= (byte)(1 << id % 8);
            unlockFlags[flagByte] |= (byte)(1 << id % 8);
            final int group = groupOf(id);
            if (group == 1) {
                if (id - characterCount < 8) {
                    playerStats[0][10] |= (byte)(1 << id - characterCount);
                }
            }
            else if (group == 2) {
                ++inventory[subtractGroupOffset(group, id)];
            }
            else if (group == 3) {
                cardSets[0] = addEdgeByte(cardSets[0], subtractGroupOffset(group, id), false);
            }
            if (currentState >= 20 && currentState != 43 && announce) {
                showDialog(new StringBuffer().append("\u5f97\u5230:").append(getItemName(id)).toString(), id);
            }
        }
    }
    
    static void removeItem(final int id) {
        showDialog(new StringBuffer().append("\u5931\u53bb:").append(getItemName(id)).toString(), id);
        if (2 == groupOf(id)) {
            consumeItem(subtractGroupOffset(2, id));
        }
        else {
            gameFlags[id / 8] &= (byte)~(1 << id % 8);
        }
    }
    
    static void adjustMorale(final int who, final int change) {
        relations[who] += change;
        if (relations[who] < 0) {
            relations[who] = 0;
        }
        if (relations[who] > 100) {
            relations[who] = 100;
        }
        int total = 0;
        int known = characterCount;
        for (int i = 0; i < characterCount; ++i) {
            if (relations[i] >= 0) {
                total += relations[i];
            }
            else {
                --known;
            }
        }
        relations[relations.length - 1] = (byte)(total / known);
    }
    
    static void updateStat(final int stat, final int opponentStat, final int winGain, final int loseGain, final int divisor, final int winBase, final int loseBase) {
        changeStat(stat, ((nextRand(playerStats[0][11]) > 50) ? 2 : 1) * (((score == 100) ? winGain : loseGain) / (((playerStats[0][stat] & 0xFF) - (playerStats[actionArgs[1]][opponentStat] & 0xFF)) / divisor + ((score == 100) ? winBase : loseBase))));
    }
    
    static void spawnTarget(final int cell) {
        final int shortening = actionLevel / 9;
        byte sprite;
        int duration;
        if (cell < 6) {
            // both sides are evaluated, so a random number is always drawn here
            if ((cell == 0 || cell == 2) & nextRand(3) < 2) {
                sprite = 23;
                duration = 25;
            }
            else {
                sprite = 21;
                duration = 18;
            }
        }
        else if (cell == 7 && nextRand(3) == 0) {
            sprite = 24;
            duration = 30;
        }
        else {
            sprite = (byte)((nextRand(2) == 0) ? 20 : 22);
            duration = 25;
        }
        gameBoard[cell + 9] = sprite;
        gameBoard[cell] = (byte)(duration - shortening);
    }
    
    static void setAction(final byte type, final byte level, final byte actor, final byte target) {
        actionType = type;
        actionLevel = level;
        if (actionArgs == null) {
            actionArgs = new byte[2];
        }
        actionArgs[0] = actor;
        actionArgs[1] = target;
        if (actionType == 23) {
            destinationCity = (byte)((currentCity == 14) ? 3 : 14);
            advanceClock(distanceBetween(currentCity, destinationCity));
            currentCity = destinationCity;
            advanceClock(actionCosts[actionType]);
        }
        else if (actionType >= 3) {
            if (actionType == 20 || actionType == 22) {
                actionType = 21;
            }
            currentState = actionType + 37;
            advanceClock(actionCosts[actionType]);
        }
    }
    
    static void clearPending() {
        panelPortraits[0] = panelPortraits[1] = -1;
        activePanel = -1;
        panelTexts[0] = panelTexts[1] = null;
    }
    
    static void showMessage(byte speaker, final String text) {
        if (speaker < -1) {
            speaker = scriptVars[speaker & 0x7F];
        }
        if (speaker != 0) {
            lastSpeaker = speaker;
        }
        String line = new StringBuffer().append("$\u0006").append(dialogNames[speaker]).append(":$").append('\u0005').append(text).toString();
        activePanel = ((speaker <= 0) ? 1 : 0);
        panelPortraits[activePanel] = speaker;
        panelTexts[activePanel] = line;
        panelLines[activePanel] = wrapTextLines(line, 99);
        charIndex = 0;
        visibleLine = 0;
        pageStart = 0;
        currentState = 21;
        lastKey2 = 2;
    }
    
    static void showDialog(final String text, final int item) {
        dialogItem = item;
        dialogText = text;
        dialogMode = 1;
    }
    
    static void showOptions(final String text, final boolean shuffle) {
        int start = 0;
        while (start < text.length()) {
            int index = text.indexOf(124, start);
            if (index == -1) {
                index = text.length();
            }
            questionTexts.addElement(text.substring(start, index));
            start = index + 1;
        }
        choice = 0;
        if (questionTexts.size() == 1) {
            questionTexts.addElement("\u662f");
            questionTexts.addElement("\u5426");
        }
        else if (shuffle) {
            // rotate the answers by a random count, remembering where the first one ends up
            final int last = questionTexts.size() - 1;
            int rotations;
            choice = (byte)(rotations = nextRand(last));
            while (rotations-- > 0) {
                final Object element = questionTexts.elementAt(last);
                questionTexts.removeElementAt(last);
                questionTexts.insertElementAt(element, 1);
            }
        }
        lineBreaks = wrapTextLines((String)questionTexts.elementAt(0), 110);
        answerCount = (byte)(questionTexts.size() - 1);
        answerCursor = 0;
        dialogMode = 2;
    }
    
    static void markTipShown(final int tip) {
        tipsShown[tip / 8] |= (byte)(1 << tip % 8);
        tutorialStep = 0;
    }
    
    static boolean tipDue(final int tip) {
        return tipsEnabled && (tipsShown[tip / 8] & 1 << tip % 8) == 0x0;
    }
    
    static boolean drawTip(final String text, final Graphics g) {
        if (tipText != text) {
            tipWidth = 118;
            tipHeight = fontHeight * 3 + 6;
            tipX = (128 - tipWidth) / 2;
            tipY = (160 - tipHeight) / 2;
            tipText = text;
            tipLines = wrapTextLines(tipText, tipWidth - 8);
            tipTopLine = 0;
        }
        drawCenteredFrame(tipWidth, tipHeight, g);
        g.setColor(16777215);
        drawTextLines(tipText, tipX + 3, tipY + 3, tipLines, tipTopLine, 3, g);
        if (isKeyDown(7542282) && (tipTopLine += 3) >= tipLines.length - 1) {
            tipText = null;
            tipLines = null;
            return false;
        }
        return true;
    }
    
    boolean renderFrame(final Graphics g) {
        final boolean noDialog = dialogMode == 0;
        switch (dialogMode) {
            case 1: {
                final boolean noItem = (dialogItem == -1);
                final int width = font.stringWidth(dialogText) + 20;
                final int height = fontHeight + 6 + 6 + (noItem ? 0 : 36);
                drawCenteredFrame(width, height, g);
                final int x = (128 - width) / 2;
                final int y = (160 - height) / 2;
                g.translate(x, y);
                if (!noItem) {
                    drawSlotById(dialogItem, (width - 26) / 2, 3, false, g);
                }
                g.setColor(16777215);
                drawColoredText(dialogText, width / 2, height - 5, 33, g);
                g.translate(-x, -y);
                if (isKeyDown(7542282)) {
                    dialogMode = 0;
                    dialogText = null;
                    break;
                }
                break;
            }
            case 2: {
                final int width = 115;
                moveCursorVertical();
                final int height = (lineBreaks.length - 1 + answerCount) * fontHeight + 4 + 4 + 2 + 2;
                drawScreenImage(g);
                drawCenteredFrame(width, height, g);
                final int x = (128 - width) / 2;
                final int y = (160 - height) / 2;
                g.setColor(16777215);
                drawTextLines((String)questionTexts.elementAt(0), x + 4, y + 4, lineBreaks, 0, lineBreaks.length - 1, g);
                int lineY = y + 4 + (4 + (lineBreaks.length - 1) * fontHeight);
                for (int i = 1; i < questionTexts.size(); ++i) {
                    if (i == answerCursor + 1) {
                        g.setColor(1118549);
                        g.fillRect(x + 4, lineY, width - 8, fontHeight);
                        g.setColor(61695);
                    }
                    else {
                        g.setColor(13619694);
                    }
                    drawColoredText((String)questionTexts.elementAt(i), x + 4, lineY, 20, g);
                    lineY += fontHeight;
                }
                if (isKeyDown(5374464)) {
                    dialogMode = 0;
                    lastWon = (choice == answerCursor);
                    choice = (byte)((answerCursor - choice + answerCount) % answerCount);
                    questionTexts.removeAllElements();
                    break;
                }
                break;
            }
            default: {
                break;
            }
        }
        return noDialog;
    }



  static void processTurn() {
    previousMenuIndex = menuIndex;
    moveSelection();
    // menuIndex counts from the last option, so the selected slot is optionCount - menuIndex - 1.
    int i = optionCount - menuIndex - 1;
    // After an action finishes, control drops back to the action list, or to the person list when
    // a place other than 0 is set and the action was not 2.
    if ((townMenuLevel == 4) || ((townMenuLevel == 3) && (eventType != 17) && (eventType != 16)))
    {
      townMenuLevel = 2;
      if ((eventType != 2) && (selectedSite != 0))
      {
        townMenuLevel = 1;
        selectedPerson = -1;
      }
      eventType = -1;
      optionsStale = true;
    }
    if (optionCount != 0)
    {
      if ((optionIds[i] == 25) && (townMenuLevel == 0) && (playerStats[0][2] != 0))
      {
        optionsStale = true;
      }
      else if (isKeyDown(5243392))
      {
        optionsStale = true;
        if ((optionIds[i] == 25) && (townMenuLevel == 0))
        {
          optionsStale = false;
          eventType = 25;
          firstEntry(true);
          eventType = -1;
        }
        else if (playerStats[0][2] == 0)
        {
          townMenuLevel = 0;
          selectedSite = -1;
          selectedPerson = -1;
          eventType = -1;
        }
        else if (optionIds[i] == -127)
        {
          clearPending();
          if (townMenuLevel > 0)
          {
            if (townMenuLevel == 1)
            {
              selectedSite = -1;
            }
            else if (townMenuLevel == 2)
            {
              selectedPerson = -1;
            }
            else if (townMenuLevel == 3)
            {
              eventType = -1;
            }
          }townMenuLevel = (byte)(townMenuLevel - 1);
        }
        else if (townMenuLevel == -1)
        {
          townMenuLevel = (byte)(townMenuLevel + 1);
          if (currentCity != optionIds[i])
          {
            advanceClock(distanceBetween(currentCity, optionIds[i]));
            currentCity = optionIds[i];
          }
        }
        else if (townMenuLevel == 0)
        {
          townMenuLevel = (byte)(townMenuLevel + 1);
          selectedSite = optionIds[i];
          advanceClock(1);
        }
        else if (townMenuLevel == 1)
        {
          if (optionIds[i] >= 0)
          {
            townMenuLevel = (byte)(townMenuLevel + 1);
            scriptVars[0] = optionIds[i];
            selectedPerson = scriptVars[0];
            if (selectedPerson == heroId)
              selectedPerson = 0;
          }
          else
          {
            setAction((byte)(-optionIds[i] - 1), (byte)0, (byte)0, (byte)0);
            optionsStale = actionType == 23;
          }
        }
        else if (townMenuLevel == 2)
        {
          townMenuLevel = (byte)(townMenuLevel + 1);
          eventType = optionIds[i];
          if (eventType == 2)
          {
            currentState = 39;
            optionsStale = false;
          }
          else if (eventType == 4)
          {
            currentState = 27;
            optionsStale = false;
          }
          else if ((eventType == 16) || (eventType == 17))
          {
            // handled on the next menu level
          }
          else
          {
            if ((eventType != 0) && (eventType != 2) && (eventType != 5))
              adjustMorale(selectedPerson, 6 / (1 + relations[selectedPerson] / 30));
            firstEntry(true);
            if (currentEntry == -1)
            {
              setAction((byte)eventType, (byte)0, (byte)0, (byte)selectedPerson);
            }
            optionsStale = false;
          }
        }
        else if (townMenuLevel == 3)
        {
          townMenuLevel = (byte)(townMenuLevel + 1);
          if (eventType == 17)
          {
            previousCity = currentCity;
            // Links are removed using the old currentCity before it moves to the new city.
            sitePersons[currentCity][1] = removeEdgeByte(sitePersons[currentCity][1], true);
            siteChances[currentCity][1] = removeEdgeByte(siteChances[currentCity][1], true);
            destinationCity = optionIds[i];
            playerStats[0][12] = destinationCity;
            sitePersons[destinationCity][1] = addEdgeByte(sitePersons[destinationCity][1], heroId, true);
            siteChances[destinationCity][1] = addEdgeByte(siteChances[destinationCity][1], (byte)100, true);
            advanceClock(120);
            currentCity = destinationCity;
          }
          else if (eventType == 16)
          {
            actionLevel = optionIds[i];
            currentState = 53;
          }
          optionsStale = false;
        }
        drawScene(-1, 2, 2, backBuffer);
      }
    }
    if (optionsStale)
    {
      buildOptions();
      // Starting with menuIndex = optionCount - 1 selects option 0.
      menuIndex = (itemCount = optionCount) - 1;
      if (playerStats[0][2] != 0)
        firstEntry(false);
      optionsStale = false;
    }
  }

  private static void addOption(byte id, String name)
  {
    // optionCount is both the count and the next slot, which keeps optionIds and optionNames parallel.
    optionIds[optionCount] = id;
    optionNames[(optionCount++)] = name;
  }

  // Draws the text vertically, one character per step, with a dark shadow.
  static void drawShadowText(String text, int x, int y, Graphics g)
  {
    // The characters are spread evenly over 52 pixels starting 26 above y. With font height 12 and
    // 5 characters, the step is 10.
    int step = (52 - fontHeight) / (text.length() - 1);
    int charY = y - 26;
    for (int k = 0; k < text.length(); k++)
    {
      char c = text.charAt(k);
      g.setColor(0);
      // The dark copy is drawn first, one pixel right, so the light text lands over it. Anchor 17
      // is HCENTER | TOP.
      g.drawChar(c, x + 2, charY, 17);
      g.setColor(13619694);
      g.drawChar(c, x + 1, charY, 17);
      charY += step;
    }
  }

  static void drawOptions(Graphics g)
  {
    int spacing = optionCount > 8 ? 13 : 15;
    // Columns are filled right to left, so option 0 sits at x 116. For 3 options at spacing 15 the
    // columns are 86, 101 and 116.
    int x = 116 - optionCount * spacing;
    for (int m = optionCount - 1; m >= 0; m--)
      drawShadowText(optionNames[m], x += spacing, 130, g);
  }

  // Pairs are stored as two 4-bit ids in one byte, followed by their value.
  static int distanceBetween(int from, int to)
  {
    // Both nibble orders are tried, so the lookup is symmetric: ids 3 and 5 match a stored 0x35 or
    // 0x53. Ids must fit in 4 bits. The result is -1 when no pair exists.
    byte pair = (byte)(from << 4 | to);
    byte reversed = (byte)(to << 4 | from);
    for (int i = 0; i < cityDistances.length; i += 2)
      if ((pair == cityDistances[i]) || (reversed == cityDistances[i]))
        return cityDistances[i + 1];
    return -1;
  }

  // Fills the option list for the current menu level.
  static void buildOptions()
  {
    int i = 0;
    int j = 0;
    int m = 0;
    screenDrawn = false;
    optionCount = 0;
    if (townMenuLevel == -1)
    {
      // Each pair holding the current city in either nibble offers the other nibble. The mask is
      // needed because a byte shift sign-extends.
      for (i = 0; i < cityDistances.length - 2; i += 2)
      {
        m = -1;
        if ((cityDistances[i] & 0xF) == currentCity)
          m = (0xF & cityDistances[i] >> 4);
        else if ((cityDistances[i] >> 4 & 0xF) == currentCity)
          m = (0xF & cityDistances[i]);
        if (m != -1)
          addOption((byte)m, placeNames[m]);
      }
      addOption(currentCity, "返回");
    }
    else if (townMenuLevel == 0)
    {
      if (playerStats[0][2] == 0)
      {
        addOption((byte)25, screenTitles[25]);
        return;
      }
      for (i = 0; i < citySites[currentCity].length; i++)
      {
        byte b = citySites[currentCity][i];
        // Route entries with the high bit set are hidden.
        if ((b & 0x80) == 0)
          addOption(b, siteNames[b]);
      }
    }
    else if (townMenuLevel == 1)
    {
      i = citySites[currentCity].length - 1;
      while (citySites[currentCity][i] != selectedSite)
      {
        i--;
        if (i < 0)
          break;
      }
      if (i >= 0)
      {
        j = 0;
        // At most 7 linked entries are offered here. Negative entries map to screenTitles[-b - 1].
        while ((j < sitePersons[currentCity][i].length) && (optionCount < 7))
        {
          byte b = sitePersons[currentCity][i][j];
          if (b >= 0)
          {
            if (b == heroId)
            {
              if (selectedSite == 0)
                addOption(b, "自家");
            }
            else if (trueRand(siteChances[currentCity][i][j]))
            {
              int k = relations[b];
              if (k >= 0)
                addOption(b, dialogNames[b]);
            }
          }
          else
            addOption(b, screenTitles[(-b - 1)]);
          j++;
        }
      }
    }
    else if (townMenuLevel == 2)
    {
      if ((selectedPerson == 0) || (selectedPerson == heroId))
      {
        addOption((byte)4, screenTitles[4]);
        if (hasFlag(0, 5))
          addOption((byte)11, screenTitles[11]);
        addOption((byte)15, screenTitles[15]);
        addOption((byte)16, screenTitles[16]);
        addOption((byte)17, screenTitles[17]);
      }
      else
      {
        j = 0;
        while (j < alwaysOptions.length)
        {
          addOption(alwaysOptions[j], screenTitles[alwaysOptions[j]]);
          j++;
        }
        j = 0;
        while (j < eventFlags.length)
        {
          // eventFlags holds (place, option) pairs, and conditionalOptions holds (person, option,
          // minimum relations) triples.
          if (selectedSite == eventFlags[j])
            addOption(eventFlags[(j + 1)], screenTitles[eventFlags[(j + 1)]]);
          j += 2;
        }
        j = 0;
        while (j < conditionalOptions.length)
        {
          if ((conditionalOptions[j] == selectedPerson) && (relations[selectedPerson] >= conditionalOptions[(j + 2)]))
            addOption(conditionalOptions[(j + 1)], screenTitles[conditionalOptions[(j + 1)]]);
          j += 3;
        }
        if (hasFlag(0, 0))
          addOption((byte)5, screenTitles[5]);
      }
    }
    else if (townMenuLevel == 3)
      if (eventType == 17)
      {
        j = 0;
        while (j < 8)
        {
          addOption((byte)j, placeNames[j]);
          j++;
        }
      }
      else if (eventType == 16)
      {
        addOption((byte)0, "一天");
        addOption((byte)1, "十天");
        addOption((byte)2, "一月");
        addOption((byte)3, "一年");
      }
    // The back option is added at every level except -1, which has its own, and except level 0 in
    // city 14.
    if (((townMenuLevel != 0) || (currentCity != 14)) && (townMenuLevel != -1))
      addOption((byte)-127, screenTitles[0]);
  }

  static void advanceClock(int minutes)
  {
    advanceTime(minutes, 100);
  }

  static void advanceTime(int minutes, int rate)
  {
    // Boundary crossings are counted by dividing before and after. For example, 4300 + 40 crosses
    // one 4320 boundary, so age rises by 1.
    int i = gameTime / 4320;
    int j = gameTime / 360;
    gameTime += minutes;
    int k = gameTime / 4320;
    int m = gameTime / 360;
    age += k - i;

    if (age >= 50)
    {
      // From age 50, each 360 boundary crossed lowers stat 1 by age / 30 + 1 and raises stats 3 to
      // 8 by (age + 40) / 55. At age 60 that is -3 and +1.
      changeStat(1, -(age / 30 + 1) * (m - j));
      int n = 3;
      while (n <= 8)
      {
        changeStat(n, (age + 40) / 55 * (m - j));
        n++;
      }
    }

    // The cost is minutes × 2 × rate / 100 gold. The remainder below 100 is carried in costRemainder, so
    // short steps at low rates still add up.
    costRemainder += (minutes << 1) * rate;
    int n = costRemainder / 100;
    costRemainder -= n * 100;
    gold -= n;
    if (gold < 0)
    {
      if (playerStats[0][2] >= 0)
      {
        // A deficit costs stat 2 half the shortfall, at least 1. Gold -7 costs 3.
        changeStat(2, Math.min(-1, gold / 2));
      }
      gold = 0;
    }
    n = getClockField(1);
    dateText = new StringBuffer().append(n == 0 ? "正" : new StringBuffer().append(messages[57].charAt(n)).toString()).append("月").toString();
    n = getClockField(2);
    // Days 19 and 29 take the tens character from position 1 or 2, and other days from 12 + n /
    // 10. The units character comes from n % 10.
    dateText = new StringBuffer().append(dateText).append(messages[57].charAt((n != 19) && (n != 29) ? 12 + n / 10 : (n - 9) / 10)).append(messages[57].charAt(n % 10)).toString();
    n = getClockField(3);
    dateText = new StringBuffer().append(dateText).append(messages[58].charAt(n)).toString();
  }

  static void buildCandidates()
  {
    int side = 0;
    int suit = 0;
    for (side = 0; side < 2; side++)
    {
      suit = 0;
      if (actionArgs[side] == 0)
      {
        suit = 2;
        if (equipped[0] >= 0)
        {
          suit = categoryOf(equipped[0]) - 3;
        }
      }
      else
      {
        suit = nextRand(4);
        if (maxByte(playerStats[actionArgs[side]], 5, 4) >= 30)
        {
          // This loop is entered only when maxByte reports 30 or more, so it waits for a
          // qualifying stat.
          while (playerStats[actionArgs[side]][suit + 5] < 30)
            suit = nextRand(4);
        }
      }sideSuits[side] = (byte)suit;
      // A skill qualifies if it has bit 4 or the bit for the chosen group. For group 2 the mask is
      // 0x14.
      int mask = 0x10 | 1 << sideSuits[side];
      candidateTiles[side] = null;
      candidateTiles[side] = new byte[0];
      byte[] cards = cardSets[actionArgs[side]];
      for (int m = cards.length - 1; m >= 0; m--)
        if ((cardFlags[cards[m]] & mask) != 0)
          candidateTiles[side] = addEdgeByte(candidateTiles[side], cards[m], false);
    }
  }

  static void updateActions()
  {
    for (int side = 0; side < 2; side++)
    {
      if (actionState[(side + 4)] != -1)
      {
        if ((actionState[(side + 4)] == 29) && (actionState[side] != 29))
        {
          // Action 29 removes one slot from the opponent's row while active. A marked slot takes
          // the last tile, so nothing marked is lost.
          byte[] row = new byte[battleRows[(1 - side)].length - 1];
          for (int k = 0; k < row.length; k++)
            if (battleRows[(3 - side)][k] == 1)
            {
              row[k] = battleRows[(1 - side)][row.length];
              battleRows[(3 - side)][k] = battleRows[(3 - side)][row.length];
            }
            else
            {
              row[k] = battleRows[(1 - side)][k];
            }battleRows[(1 - side)] = null;
          battleRows[(1 - side)] = row;
          if (actionArgs[(1 - side)] == 0)
          {
            cursorLimit = row.length;
            if (cursorIndex >= cursorLimit)
              cursorIndex = cursorLimit - 1;
          }
        }
        actionState[side] = actionState[(side + 4)];
        actionState[(side + 2)] = 0;
        actionState[(side + 4)] = -1;
      }
      else if (++actionState[(side + 2)] >= ((actionState[side] != 22) && (actionState[side] != 27) ? 5 : 3))
      {
        if (actionState[side] == 29)
        {
          // When 29 expires the row regains a slot, which starts at 0.
          byte[] row = new byte[battleRows[(1 - side)].length + 1];
          System.arraycopy(battleRows[(1 - side)], 0, row, 0, row.length - 1);
          battleRows[(1 - side)] = row;
          if (actionArgs[(1 - side)] == 0)
            cursorLimit = row.length;
        }
        actionState[side] = -1;
      }
      actionState[7] = -1;
      actionState[6] = -1;
      if (hasFlag(actionArgs[side], 7))
      {
        // The bankroll grows 5% per step, so 40 becomes 42. It is capped at maxHealth for side 0
        // and at stat 2 otherwise.
        bankrolls[side] += bankrolls[side] * 5 / 100;
        byte cap = actionArgs[side] == 0 ? maxHealth : playerStats[actionArgs[side]][2];
        if (bankrolls[side] > cap)
          bankrolls[side] = cap;
      }
    }
    phase = 0;
    refillPiles();
    roundCount += 1;
  }

  static void computePayouts()
  {
    int winner = 0;
    int damage = 0;
    // A tie leaves damageQueue as it was, so nothing is dealt.
    if (handScores[0] == handScores[1])
      return;
    damageQueue[0] = damageQueue[1] = 0;
    winner = handScores[0] > handScores[1] ? 0 : 1;
    // Base damage from both sides' stat 1. With both at 10 it is (45 - 200 + 4100) / 150 = 26, and
    // it is never below 1.
    damage = (9 * getStat(actionArgs[winner], 1) / 2 - 40 * getStat(actionArgs[(1 - winner)], 1) / 2 + 4100) / 150;
    if (damage < 1)
      damage = 1;
    if (playedCards[winner].length == 1)
      damage += damage * cardStrengths[playedCards[winner][0]] / 10;
    // This keeps roughly 90% to 110% of the value. For damage = 26 the result is (234 + 0..51) / 10, so
    // 23 to 28.
    damage = (damage * 9 + nextRand(damage * 2)) / 10;

    byte effect = actionState[winner];
    if ((effect != -1) && (actionState[winner + 2] != -1))
      if (effect == 25)
      {
        actionState[winner + 6] = 0;
        damage += damage >> 1;
      }
      else if (effect == 27)
      {
        actionState[winner + 6] = 0;
        damage <<= 1;
      }
    effect = actionState[(1 - winner)];
    if ((effect != -1) && (actionState[(1 - winner) + 2] != -1))
      if ((effect != 22) && ((effect != 23) || (playedCards[winner].length != 1)))
      {
        if (effect == 24)
        {
          actionState[7 - winner] = 12;
          damage >>= 1;
        }
        else if (effect == 28)
        {
          damageQueue[winner] = damage;
          if (bankrolls[winner] - damage < 0)
            damageQueue[winner] = bankrolls[winner];
          actionState[7 - winner] = 12;
        }
      }
      else
      {
        actionState[7 - winner] = 12;
        damage = 0;
      }

    // Damage is capped at the loser's remaining bankroll, and it is forced to 10 while tipDue(0)
    // holds.
    damageQueue[(1 - winner)] = damage;
    if (bankrolls[(1 - winner)] - damage < 0)
      damageQueue[(1 - winner)] = bankrolls[(1 - winner)];
    if (tipDue(0))
      damageQueue[(1 - winner)] = 10;
  }

  static byte pickTile(int side, boolean noCandidate)
  {
    int k = 0;
    int n = 0;

    if ((side == 0) && (tipDue(0)))
      return (byte)(tutorialDeals[(tutorialOffset++)] - 1 + 9 * sideSuits[0] + cardCount);

    int i = getStat(actionArgs[side], 4);
    k = i << 1;
    // With chance 2 × stat 4, a candidate tile is used instead, unless the caller forbids it.
    if ((!noCandidate) && (trueRand(k)) && (candidateTiles[side].length > 0))
    {
      n = nextRand(candidateTiles[side].length);
      return candidateTiles[side][n];
    }

    i = getStat(actionArgs[side], 5 + sideSuits[side]);
    k = 30 - i * 3;
    // The stat at 5 + group shifts the tier odds out of 90. With a stat of 5, tier 0 gets 15, tier
    // 1 gets 30 and tier 2 gets 45.
    n = 60 - i * 3;
    int i1 = nextRand(90);
    if (i1 < k)
      n = 0;
    else if (i1 < n)
      n = 1;
    else
      n = 2;

    // Each group spans 9 values, 3 tiers of 3, offset by cardCount.
    return (byte)(n * 3 + nextRand(3) + sideSuits[side] * 9 + cardCount);
  }

  static void refillPiles()
  {
    for (int k = 0; k < 2; k++)
    {
      for (int m = battleRows[k].length - 1; m >= 0; m--)
        if (battleRows[(k + 2)][m] == 1)
        {
          battleRows[k][m] = pickTile(k, false);
          battleRows[(k + 2)][m] = 0;
        }
      sortBytes(battleRows[k]);

      // After sorting, a non-player row whose third-from-last tile is below cardCount has its
      // last three tiles redrawn without the candidate shortcut.
      if ((actionArgs[k] != 0) && (battleRows[k][battleRows[k].length - 3] < cardCount))
      {
        for (int m = battleRows[k].length - 3; m <= battleRows[k].length - 1; m++)
          battleRows[k][m] = pickTile(k, true);
      }
    }selectedCount = 0;
  }

  static void setLastMeld(int side, int first, int second, int third)
  {
    playedCards[side][0] = battleRows[side][first];
    battleRows[(side + 2)][first] = 1;
    // A second of -1 means a single-tile meld. Every used slot is marked for refill.
    if (second != -1)
    {
      playedCards[side][1] = battleRows[side][second];
      battleRows[(side + 2)][second] = 1;
      playedCards[side][2] = battleRows[side][third];
      battleRows[(side + 2)][third] = 1;
    }
  }



	// Scores the tiles of the given slot; the result packs the pattern rank into bit groups (24, 18, 12, 6).
	static int evaluateHand(int slot) {
		byte[] row = battleRows[slot];
		if (actionArgs[slot] == 0) {
			if (selectedCount != 1 && selectedCount != 3) {
				return -1;
			} else {
				playedCards[0] = null;
				byte[] block = playedCards[0] = new byte[selectedCount];
				int j = 0;
				byte found = -1;
				for (int k = 0; k < row.length; k++) {
					// j only advances for tiles flagged in battleRows[2], so that row must flag
					// exactly selectedCount tiles or block overflows.
					if (battleRows[2][k] == 1 && (block[j++] = row[k]) < cardCount) {
						found = row[k];
					}
				}
				if (selectedCount == 1) {
					if (found == -1) {
						return -1;
					}
					// Bit 0x10 is the top bit of the five flag bits read for each tile. A tile
					// without it scores its armor value, 1 to 8, in the top group; 8 << 24 still
					// fits in an int.
					if ((cardFlags[found] & 0x10) == 0) {
						return cardStrengths[found] << 24;
					}
					actionState[4] = found;
					return 0;
				} else if (found != -1) {
					return -1;
				} else if (actionState[0] == 26 && actionState[2] != -1) {
					// With actionState[0] at 26 and actionState[2] set, the last chosen tile is
					// scored as a triple whatever the three tiles are.
					return (block[block.length - 1] - cardCount) % 9 + 1 << 18;
				} else if (block[0] == block[1] && block[1] == block[2]) {
					return (block[0] - cardCount) % 9 + 1 << 18;
				} else if (block[0] + 1 == block[1] && block[1] + 1 == block[2]) {
					return (block[0] - cardCount) % 9 + 1 << 12;
				} else {
					int pairPos;
					if (block[0] == block[1]) {
						pairPos = 2;
					} else if (block[1] == block[2]) {
						pairPos = 0;
					} else {
						// Each tile rank is (v - cardCount) % 9 + 1, from 1 to 9, so the +3
						// makes this the sum of three ranks, at most 27, below the smallest pair
						// score of 65.
						return (block[0] - cardCount) % 9 + (block[1] - cardCount) % 9 + (block[2] - cardCount) % 9 + 3;
					}
					// The pair's rank sits in bits 6 and up and the odd tile's rank below;
					// block[1] belongs to the pair in both cases. The largest pair, 9 with 9,
					// gives 585, still under the smallest straight, 1 << 12.
					return ((block[1] - cardCount) % 9 + 1 << 6) + (block[pairPos] - cardCount) % 9 + 1;
				}
			}
		} else {
			if (actionState[slot] == 26 && actionState[slot + 2] != -1) {
				playedCards[slot] = new byte[3];

				for (int j = 0; j < row.length; j++) {
					if (row[j] >= cardCount) {
						setLastMeld(slot, j, j + 1, row.length - 1);
						return (playedCards[slot][2] - cardCount) % 9 + 1 << 18;
					}
				}
			}

			if (row[0] < cardCount) {
				byte found = row[0];
				playedCards[slot] = new byte[]{found};
				battleRows[slot + 2][0] = 1;
				if ((cardFlags[found] & 0x10) == 0) {
					return cardStrengths[found] << 24;
				} else if (actionState[slot] == -1) {
					actionState[slot + 4] = found;
					return 0;
				} else {
					int j = 0;
					// Walks past flagged tiles until a normal one is found; the last tile is taken
					// even if flagged. Reaching a tile of cardCount or above ends the walk and
					// goes on to the meld search.
					while (true) {
						j++;
						if (row[j] >= cardCount) {
							break;
						}
						if (j == row.length - 1 || (cardFlags[row[j]] & 0x10) == 0) {
							playedCards[slot][0] = row[j];
							battleRows[slot + 2][j] = 1;
							battleRows[slot + 2][0] = 0;
							return cardStrengths[row[j]] << 24;
						}
					}
				}
			}

			byte[] block = playedCards[slot] = new byte[3];

			int j;
			// Each search scans from the end of the row, so the match nearest the end wins;
			// triples are tried before straights, straights before pairs.
			for (j = row.length - 3; j >= 0; j--) {
				if (row[j] >= cardCount && row[j] == row[j + 1] && row[j] == row[j + 2]) {
					setLastMeld(slot, j, j + 1, j + 2);
					return (row[j] - cardCount) % 9 + 1 << 18;
				}
			}

			for (j = row.length - 3; j >= 0; j--) {
				if (row[j] >= cardCount && row[j] + 1 == row[j + 1] && row[j + 1] + 1 == row[j + 2]) {
					setLastMeld(slot, j, j + 1, j + 2);
					return (row[j] - cardCount) % 9 + 1 << 12;
				}
			}

			// Also takes a straight with its middle tile doubled, such as 3, 4, 4, 5, skipping the
			// duplicate at j + 2.
			for (j = row.length - 4; j >= 0; j--) {
				if (row[j] >= cardCount && row[j] + 1 == row[j + 1] && row[j + 1] == row[j + 2] && row[j + 2] + 1 == row[j + 3]) {
					setLastMeld(slot, j, j + 1, j + 3);
					return (row[j] - cardCount) % 9 + 1 << 12;
				}
			}

			for (j = row.length - 2; j >= 0; j--) {
				if (row[j] >= cardCount && row[j] == row[j + 1]) {
					int pairIdx;
					// A pair at the very end takes the tile before it as the third, with the odd
					// one at index 0; otherwise the last tile is the odd one, at index 2.
					if (j == row.length - 2) {
						setLastMeld(slot, j - 1, j, j + 1);
						pairIdx = 0;
					} else {
						setLastMeld(slot, j, j + 1, row.length - 1);
						pairIdx = 2;
					}
					return ((row[j] - cardCount) % 9 + 1 << 6) + (playedCards[slot][pairIdx] - cardCount) % 9 + 1;
				}
			}

			j = row.length - 3;
			// Arguments are evaluated left to right, so this passes row.length - 3, - 2 and - 1;
			// for a row of 5 that is 2, 3, 4. block is the same array as playedCards[slot].
			setLastMeld(slot, j++, j++, j);
			return (block[0] - cardCount) % 9 + (block[1] - cardCount) % 9 + (block[2] - cardCount) % 9 + 3;
		}
	}

	/**
	 * Flat values run through five ranges sized characterCount, skillCount, equipmentEnd, cardCount
	 * and the rest. With characterCount 10 and skillCount 26, value 40 is group 2.
	 */
	static int groupOf(int value) {
		if (value < characterCount) {
			return 0;
		} else {
			int afterA;
			if ((afterA = value - characterCount) < skillCount) {
				return 1;
			} else {
				int afterB;
				if ((afterB = afterA - skillCount) < equipmentEnd) {
					return 2;
				} else {
					return afterB - equipmentEnd < cardCount ? 3 : 4;
				}
			}
		}
	}

	/**
	 * Adds the sizes of every earlier range, so with characterCount 10, group 2 and value 4 give 40,
	 * which groupOf maps back to group 2.
	 */
	static int addGroupOffset(int group, int value) {
		if (group > 0) {
			value += characterCount;
		}
		if (group > 1) {
			value += skillCount;
		}
		if (group > 2) {
			value += equipmentEnd;
		}
		if (group > 3) {
			value += cardCount;
		}
		return value;
	}

	/**
	 * The result is cast to byte, so anything outside -128..127 wraps.
	 */
	static byte subtractGroupOffset(int group, int value) {
		if (group > 0) {
			value -= characterCount;
		}
		if (group > 1) {
			value -= skillCount;
		}
		if (group > 2) {
			value -= equipmentEnd;
		}
		if (group > 3) {
			value -= cardCount;
		}
		return (byte) value;
	}

	static String getDisplayName(int group, int index) {
		switch (group) {
			case 0:
				return descriptions[index] == "" ? dialogNames[index] : descriptions[index];
			case 1:
				if (index < 8) {
					return skillDescriptions[index];
				}
				// Past the 8 named entries each index picks labels 3 to 8 plus one of the first
				// three characters of messages[57]; index 14 gives statNames[5] and character 0.
				return new StringBuffer().append(statNames[(index - 8) / 3 + 3]).append("\u7b49\u7ea7").append(messages[57].charAt((index - 8) % 3)).toString();
			case 2:
				return itemDescriptions[index];
			case 3:
				return cardDescriptions[index];
			case 4:
				return dialogLines[index * 2 + 1];
			default:
				if (index < characterCount) {
					return dialogNames[index];
				} else {
					int offset;
					if ((offset = index - characterCount) < skillCount) {
						if (offset < 8) {
							return skillNames[offset];
						}
						offset -= 8;
						return new StringBuffer().append(statNames[offset / 3 + 3]).append("\u7b49\u7ea7").append(messages[57].charAt(offset % 3)).toString();
					} else {
						int offset2;
						return (offset2 = offset - skillCount) < equipmentEnd ? itemNames[offset2] : cardNames[offset2 - equipmentEnd];
					}
				}
		}
	}

	/**
	 * Same flat ranges as groupOf; graded entries carry no fixed suffix here, and the last range
	 * reads the even entries of dialogLines, the 4-char names.
	 */
	static String getItemName(int index) {
		if (index < characterCount) {
			return dialogNames[index];
		} else {
			int rest;
			if ((rest = index - characterCount) < skillCount) {
				if (rest < 8) {
					return skillNames[rest];
				} else {
					rest -= 8;
					return new StringBuffer().append(statNames[rest / 3 + 3]).append(messages[57].charAt(rest % 3)).toString();
				}
			} else if ((rest = rest - skillCount) < equipmentEnd) {
				return itemNames[rest];
			} else {
				return (rest = rest - equipmentEnd) < cardCount ? cardNames[rest] : dialogLines[(rest - cardCount) * 2];
			}
		}
	}

	static String readString() {
		// The length byte counts chars, so a string of n chars takes 2n + 1 bytes.
		return readChars(resourceBytes[byteCursor++] & 0xFF);
	}

	// Reads count big-endian 16-bit chars from the loaded resource.
	static String readChars(int count) {
		char[] chars = new char[count];
		for (int i = 0; i < count; i++) {
			// The char cast keeps only the low 16 bits, so the high byte's sign extension drops
			// out; the low byte is masked so it cannot set the high bits. Bytes 0x8A, 0x9B give
			// 0x8A9B.
			chars[i] = (char)(resourceBytes[byteCursor++] << 8 | resourceBytes[byteCursor++] & 0xFF);
		}
		return new String(chars);
	}

	static byte readByte() {
		return resourceBytes[byteCursor++];
	}

	static int readUnsignedByte() {
		return resourceBytes[byteCursor++] & 0xFF;
	}

	static int readUnsignedShort() {
		return (resourceBytes[byteCursor++] & 0xFF) << 8 | resourceBytes[byteCursor++] & 0xFF;
	}

	static int readInt() {
		return (resourceBytes[byteCursor++] & 0xFF) << 24 | (resourceBytes[byteCursor++] & 0xFF) << 16 | (resourceBytes[byteCursor++] & 0xFF) << 8 | resourceBytes[byteCursor++] & 0xFF;
	}

	// A count of -1 reads everything that is left.
	static byte[] readBytes(byte[] buf, int count) {
		if (count == -1) {
			count = resourceBytes.length - byteCursor;
		}
		if (buf == null) {
			buf = new byte[count];
		}
		System.arraycopy(resourceBytes, byteCursor, buf, 0, count);
		byteCursor += count;
		return buf;
	}

	static void loadResource(String name) {
		try {
			DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(name));
			// Dropping the old buffer first lets it be collected before the new one is allocated.
			resourceBytes = null;
			// The prefix is read unsigned, so a resource holds at most 65535 bytes.
			resourceBytes = new byte[stream.readShort() & 0xFFFF];
			stream.readFully(resourceBytes);
			stream.close();
			byteCursor = 0;
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	// CLDC has no exception cause, so a checked exception travels as its text.
	static RuntimeException rethrow(Throwable thrown) {
		if (thrown instanceof Error) {
			throw (Error) thrown;
		}
		return thrown instanceof RuntimeException ? (RuntimeException) thrown : new RuntimeException(thrown.toString());
	}

	static boolean loadRecord(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			// Only record 1 is used; a missing store yields false and leaves the cursor unchanged.
			resourceBytes = store.getRecord(1);
			store.closeRecordStore();
			byteCursor = 0;
			return true;
		} catch (RecordStoreException e) {
			return false;
		}
	}

	static void loadQuests() {
		try {
			if (entryScripts == null) {
				DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/quest.bin"));
				stream.skip(2L);
				int questCount = stream.readUnsignedByte();
				eventLimit = stream.readUnsignedByte();
				entryScripts = new byte[questCount][];
				entryTexts = new String[questCount][];

				for (int i = 0; i < questCount; i++) {
					entryTexts[i] = new String[stream.readUnsignedByte()];
				}

				for (int i = 0; i < questCount; i++) {
					int conditionLength = stream.readUnsignedByte();
					byte[] conditions = new byte[conditionLength];
					stream.readFully(conditions);
					int bodyLength = stream.readUnsignedByte();
					byte[] body = new byte[bodyLength];
					stream.readFully(body);

					// Each entry stores [conditionLength, conditions, bodyLength, body]; with lengths 3
					// and 2 it is 7 bytes long, bodyLength at index 4.
					entryScripts[i] = new byte[2 + conditions.length + body.length];
					entryScripts[i][0] = (byte) conditionLength;
					System.arraycopy(conditions, 0, entryScripts[i], 1, conditionLength);
					entryScripts[i][conditionLength + 1] = (byte) bodyLength;
					System.arraycopy(body, 0, entryScripts[i], conditionLength + 2, bodyLength);

					for (int j = 0; j < entryTexts[i].length; j++) {
						char[] chars = new char[stream.readUnsignedByte()];

						for (int k = 0; k < chars.length; k++) {
							chars[k] = stream.readChar();
						}

						entryTexts[i][j] = new String(chars);
					}
				}

				stream.close();
				resourceBytes = null;
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	static void loadData() {
		if (screenTitles == null) {
			loadResource("/x.bin");

			int i;
			int first;
			int second;
			// The file is read in order through one cursor, so no step below can be moved.
			// equipmentEnd is a byte, so the nine counts must total at most 127.
			for (groupSizes = new byte[9], itemCategoryNames = new String[9], equipmentEnd = 0, i = 0; i < 9; i++) {
				groupSizes[i] = (byte) readUnsignedByte();
				itemCategoryNames[i] = readChars(2);
				equipmentEnd += groupSizes[i];
			}

			itemNames = new String[equipmentEnd];
			itemPrices = new int[equipmentEnd];
			itemEffects = new byte[equipmentEnd];
			itemDescriptions = new String[equipmentEnd];

			for (i = 0; i < equipmentEnd; i++) {
				itemPrices[i] = readUnsignedShort();
				itemNames[i] = readString();
				itemEffects[i] = (byte) readUnsignedByte();
				itemDescriptions[i] = readString();
			}

			recipeBase = groupSizes[0];
			recipeFirst = (byte)(recipeBase + groupSizes[1]);
			itemEnd = (byte)(groupSizes[0] + groupSizes[1] + groupSizes[2]);
			loadCharacters();
			cardCount = readByte();
			cardNames = new String[cardCount];
			cardDescriptions = new String[cardCount];
			cardFlags = new byte[cardCount];
			cardStrengths = new byte[cardCount];
			cardValues = new byte[cardCount];

			for (i = 0; i < cardCount; i++) {
				first = readUnsignedByte();
				// The first byte holds flags in bits 7 to 3 and strength minus one in bits 2 to 0:
				// 0x9D gives flags 19 and strength 6. The second holds the name length, 0 to 7 chars,
				// in its top three bits.
				cardFlags[i] = (byte)(first >> 3 & 31);
				cardStrengths[i] = (byte)((first & 7) + 1);
				second = readUnsignedByte();
				cardValues[i] = (byte)(second & 31);
				cardNames[i] = readChars(second >> 5 & 7);
				cardDescriptions[i] = readString();
			}

			dialogLines = new String[24];
			i = 0;

			while (i < dialogLines.length) {
				dialogLines[i++] = readChars(4);
				dialogLines[i++] = readString();
			}

			statNames = new String[13];

			for (int j = 0; j < 13; j++) {
				statNames[j] = readChars(2);
			}

			// Entries take three bytes here and in startRelations, two in eventFlags.
			conditionalOptions = readBytes(null, readUnsignedByte() * 3);
			eventFlags = readBytes(null, readUnsignedByte() << 1);
			alwaysOptions = readBytes(null, readUnsignedByte());
			endingFlags = readBytes(null, readUnsignedByte());
			stateTables = new byte[readUnsignedByte()][];

			for (i = 0; i < stateTables.length; i++) {
				stateTables[i] = readBytes(null, readUnsignedByte());
			}

			startRelations = readBytes(null, readUnsignedByte() * 3);
			// 8 named entries plus 6 labels times 3 grades.
			skillCount = 26;
			skillNames = new String[8];
			skillDescriptions = new String[8];

			for (int j = 0; j < 8; j++) {
				skillNames[j] = readChars(2);
				skillDescriptions[j] = readString();
			}

			lootTables = readBytes(null, readUnsignedShort());
			heroData = readBytes(null, readUnsignedShort());
			loadItems();
			recipeData = readBytes(null, readUnsignedShort());
			puzzleData = readBytes(null, readUnsignedShort());
			cityDistances = readBytes(null, readUnsignedShort());
			portraitFrames = readBytes(null, readUnsignedShort());
			defaultPortrait = portraitFrames[0];
			resourceBytes = null;
		}
	}

	static void loadItems() {
		int count = readUnsignedByte();
		screenTitles = new String[count];
		actionCosts = new byte[count];

		for (int i = 0; i < count; i++) {
			actionCosts[i] = readByte();
			screenTitles[i] = readChars(2);
		}
	}

	static void loadCities() {
		// Old tables are dropped first so they can be collected while new ones are built; the file
		// is read again on every call.
		if (placeNames != null) {
			placeNames = null;
			cityData = null;
			citySites = (byte[][])null;
			sitePersons = (byte[][][])null;
			siteChances = (byte[][][])null;
		}

		loadResource("/city.bin");
		loadCityNames();
		loadCityLinks();
		resourceBytes = null;
	}

	static void loadCityNames() {
		int cityCount = readUnsignedByte();
		placeNames = new String[cityCount];
		cityData = new byte[cityCount * 5];
		citySites = new byte[cityCount][];
		sitePersons = new byte[cityCount][][];
		siteChances = new byte[cityCount][][];
		int i = 0;

		int j;
		for (j = 0; j < cityCount; j++) {
			placeNames[j] = readChars(2);
			cityData[i++] = readByte();
			cityData[i++] = readByte();
			cityData[i++] = readByte();
			cityData[i++] = readByte();
			cityData[i++] = readByte();
		}

		j = readUnsignedByte();
		siteNames = new String[j];
		siteImages = new byte[j];

		// Each entry packs the name length in the high nibble and a value in the low nibble.
		for (i = 0; i < j; i++) {
			byte packed = readByte();
			siteNames[i] = readChars(packed >> 4 & 15);
			siteImages[i] = (byte)(packed & 15);
		}
	}

	static void loadCityLinks() {
		int length = placeNames.length;

		int i;
		int j;
		int k;
		int count;
		// The file holds all route counts, then all route bytes, then all link counts, then A and
		// B bytes interleaved per link.
		for (i = 0; i < length; i++) {
			citySites[i] = new byte[count = readUnsignedByte()];
			sitePersons[i] = new byte[count][];
			siteChances[i] = new byte[count][];
		}

		for (j = 0; j < length; j++) {
			for (i = 0; i < citySites[j].length; i++) {
				citySites[j][i] = (byte)readUnsignedByte();
			}
		}

		for (j = 0; j < length; j++) {
			for (i = 0; i < citySites[j].length; i++) {
				sitePersons[j][i] = new byte[count = readUnsignedByte()];
				siteChances[j][i] = new byte[count];
			}
		}

		for (j = 0; j < length; j++) {
			for (i = 0; i < citySites[j].length; i++) {
				for (k = 0; k < sitePersons[j][i].length; k++) {
					sitePersons[j][i][k] = (byte)readUnsignedByte();
					siteChances[j][i][k] = (byte)readUnsignedByte();
				}
			}
		}
	}




    /**
     * Flags byte per entry: bits 0-3 give the extra buffer length, bits 4-6 the name length, and
     * bit 7 is kept in stat 0.
     */
    static void loadCharacters() {
        int count = readUnsignedByte();
        characterCount = (byte)readUnsignedByte();
        dialogNames = new String[count];
        descriptions = new String[count];
        playerStats = new byte[count][11];
        playerStats[0] = null;
        // Entry 0 gets two more bytes than the others, and all of them are saved and loaded.
        playerStats[0] = new byte[13];
        cardSets = new byte[count][];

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
            cardSets[i] = new byte[flags & 15];

            for(int j = 0; j < cardSets[i].length; ++j) {
                cardSets[i][j] = readByte();
            }

            descriptions[i] = readString();
            // The first characterCount entries store their own index in the low bits, and later
            // ones store stat 10 instead.
            playerStats[i][0] = (byte)((i < characterCount ? i : playerStats[i][10]) | flags & 128);
        }

    }

    static void ensureResources() {
        if (uiSprites == null) {
            uiSprites = loadSpriteSheet("/small");
            uiSprites.loadRange(0, 0);
            uiSprites.loadRange(16, 0);
            uiSprites.loadRange(17, 0);
            uiSprites.loadRange(5, 0);
        }
    }

    static SpriteSheet loadSpriteSheet(String filename) {
        loadResource(filename + ".cng");
        SpriteSheet sheet = new SpriteSheet(resourceBytes);
        // Drop the raw bytes once the sheet is built so the buffer can be collected.
        resourceBytes = null;
        return sheet;
    }

    static void writeRecord(String name, byte[] data) throws RecordStoreException {
        try {
            // Deleting first leaves the store with exactly one record. A failure to delete is
            // ignored; a failure to write is thrown, after the store is closed.
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException e) {
        }

        RecordStore recordStore = RecordStore.openRecordStore(name, true);
        try {
            recordStore.addRecord(data, 0, data.length);
        } finally {
            recordStore.closeRecordStore();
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
            if (loadRecord("s" + saveSlot)) {
                readBytes(playerStats[0], playerStats[0].length);
                readBytes(gameFlags, gameFlags.length);
                cardSets[0] = null;
                cardSets[0] = readBytes(null, readByte());
                readBytes(inventory, inventory.length);
                readBytes(equipped, equipped.length);
                readBytes(relations, relations.length);
                readBytes(entryFlags, entryFlags.length);
                readBytes(tipsShown, tipsShown.length);

                int i;
                for(i = 0; i < entryStartTimes.length; ++i) {
                    entryStartTimes[i] = readInt();
                }

                readBytes(scriptVars, scriptVars.length);

                for(i = 0; i < citySites.length; ++i) {
                    citySites[i] = readBytes(citySites[i], citySites[i].length);

                    for(int j = 0; j < citySites[i].length; ++j) {
                        sitePersons[i][j] = null;
                        sitePersons[i][j] = readBytes(null, readUnsignedByte());
                        siteChances[i][j] = null;
                        // Only the A list's length is stored, so each B list must be the same
                        // length as its A list.
                        siteChances[i][j] = readBytes(null, sitePersons[i][j].length);
                    }
                }

                readBytes(priceLevels, priceLevels.length);
                readBytes(endingFlags, endingFlags.length);

                for(i = 0; i < 4; ++i) {
                    earnings[i] = readInt();
                }

                dialogNames[0] = null;
                dialogNames[0] = readString();
                gameTime = readInt();
                advanceClock(0);
                gold = readInt();
                townMenuLevel = readByte();
                currentCity = readByte();
                selectedSite = readByte();
                selectedPerson = readByte();
                eventType = readInt();
                heroId = readByte();
                age = readByte();
                maxHealth = readByte();
                tipsEnabled = readByte() == 1;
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
            dos.write(gameFlags);
            dos.writeByte(cardSets[0].length);
            dos.write(cardSets[0]);
            dos.write(inventory);
            dos.write(equipped);
            dos.write(relations);
            dos.write(entryFlags);
            dos.write(tipsShown);

            int i;
            for(i = 0; i < entryStartTimes.length; ++i) {
                dos.writeInt(entryStartTimes[i]);
            }

            dos.write(scriptVars);

            for(i = 0; i < citySites.length; ++i) {
                dos.write(citySites[i]);

                for(int j = 0; j < citySites[i].length; ++j) {
                    dos.writeByte(sitePersons[i][j].length);
                    dos.write(sitePersons[i][j]);
                    dos.write(siteChances[i][j]);
                }
            }

            dos.write(priceLevels);
            dos.write(endingFlags);

            for(i = 0; i < 4; ++i) {
                dos.writeInt(earnings[i]);
            }

            dos.writeByte(dialogNames[0].length());
            dos.writeChars(dialogNames[0]);
            dos.writeInt(gameTime);
            dos.writeInt(gold);
            dos.writeByte(townMenuLevel);
            dos.writeByte(currentCity);
            dos.writeByte(selectedSite);
            dos.writeByte(selectedPerson);
            dos.writeInt(eventType);
            dos.writeByte(heroId);
            dos.writeByte(age);
            dos.writeByte(maxHealth);
            dos.writeByte(tipsEnabled ? 1 : 0);
            dos.flush();
            dos.close();
            baos.close();
            writeRecord("s" + saveSlot, baos.toByteArray());
            // Loading the names first ensures the summary arrays exist before this slot's entries
            // are replaced.
            loadNames();
            slotIcons[saveSlot] = portraitFrames[0];
            // Each slot keeps three strings, at saveSlot*3 to saveSlot*3+2.
            saveNames[saveSlot * 3] = dialogNames[0];
            saveNames[saveSlot * 3 + 1] = placeNames[currentCity];
            saveNames[saveSlot * 3 + 2] = dateText;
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
                slotIcons = readBytes(null, 4);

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
        if (unlockFlags == null) {
            if (loadRecord("g")) {
                unlockFlags = readBytes(null, -1);
                resourceBytes = null;
            } else {
                // With no stored settings, start from 32 zero bytes.
                unlockFlags = new byte[32];
            }

        }
    }

    static void saveSettings() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.write(unlockFlags);
            dos.flush();
            dos.close();
            baos.close();
            writeRecord("g", baos.toByteArray());
        } catch (Exception e) {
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
            cursorIndex += cursorLimit - 1;
        }

        if (isKeyDown(2 | 8 | 1024 | 4096)) {
            ++cursorIndex;
        }

        cursorIndex %= cursorLimit;
    }

    public static void moveCursorVertical() {
        if (isKeyDown(1 | 4 | 64 | 256)) {
            answerCursor += answerCount - 1;
        }

        if (isKeyDown(2 | 8 | 1024 | 4096)) {
            ++answerCursor;
        }

        answerCursor %= answerCount;
    }

    /**
     * Up and down wrap between the first row and the last row that has the column, and keep the
     * column. Left and right wrap within the same row, which may be shorter when it is the last.
     */
    public static void moveCursorWrapped() {
        int row;
        if (isKeyDown(1 | 64)) {
            row = cursorIndex / cursorColumns == 0 ? (cursorLimit - 1 - cursorIndex % cursorColumns) / cursorColumns : cursorIndex / cursorColumns - 1;
            cursorIndex = cursorIndex % cursorColumns + row * cursorColumns;
        }
        if (isKeyDown(2 | 4096)) {
            row = cursorIndex + cursorColumns >= cursorLimit ? 0 : (cursorIndex / cursorColumns) + 1;
            cursorIndex = cursorIndex % cursorColumns + row * cursorColumns;
        }
        if (isKeyDown(4|256)) {
            if (cursorIndex % cursorColumns == 0) {
                cursorIndex = Math.min(cursorIndex + cursorColumns - 1, cursorLimit - 1);
            } else {
                --cursorIndex;
            }
        }
        if (isKeyDown(8|1024)) {
            if (cursorIndex % cursorColumns == cursorColumns - 1 || cursorIndex == cursorLimit - 1) {
                cursorIndex -= cursorIndex % cursorColumns;
            } else {
                ++cursorIndex;
            }
        }
    }


    static void collectGarbage() {
        System.gc();
    }

    public void run() {
        stateFrame = -1;
        currentState = 0;
        paused = false;
        
        while (!exitRequested) {
            long nextTick = System.currentTimeMillis();
            
            repaint();
            serviceRepaints();
            
            // frameRate is added as milliseconds, so 60 means at most one frame every 60 ms, about
            // 16 per second.
            nextTick += frameRate;
            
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
            drawImageAnchored(image, x, y, anchor, g);
        } else {
            DirectUtils
                    .getDirectGraphics(g).drawImage(image, x, y, anchor, transforms[transform]);
        }

    }

    static void drawImageAnchored(Image image, int x, int y, int anchor, Graphics g) {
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

            g.setColor(nextTextColor = textColors[text.charAt(codeIndex + 1)]);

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
        if ((keysDown & lastKeyPressed) == 0) {
            keyRepeatCount = 0;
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
        if (lastKeyPressed != action) {
            keyRepeatCount = 0;
        }
        lastKeyPressed = action;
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
            case KEY_STAR:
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
            case KEY_POUND:
                gameKey = 32768;
                break;
            case KEY_NUM0:
                gameKey = 16;
                break;
            case KEY_NUM1:
                gameKey = 32;
                break;
            case KEY_NUM2:
                gameKey = 64;
                break;
            case KEY_NUM3:
                gameKey = 128;
                break;
            case KEY_NUM4:
                gameKey = 256;
                break;
            case KEY_NUM5:
                gameKey = 512;
                break;
            case KEY_NUM6:
                gameKey = 1024;
                break;
            case KEY_NUM7:
                gameKey = 2048;
                break;
            case KEY_NUM8:
                gameKey = 4096;
                break;
            case KEY_NUM9:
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
