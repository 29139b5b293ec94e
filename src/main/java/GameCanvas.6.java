import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable
{
  static final Font font;
  static int fontHeight;
  static final int lineHeight;
  static int frameRate;
  static int menuIndex;
  static int itemCount;
  static int cursorPos;
  static int menuChoice;
  static int animTimer;
  static int menuCursor;
  static int pendingChoice;
  static int keysHeld2;
  static int lastKey2;
  static int goldAmount;
  static boolean active;
  static byte[] answerData;
  static byte[] bitmapDataB;
  static byte colorIndexA;
  static byte bonusRate;
  static byte colorIndexC;
  static byte colorIndexD;
  static String[] dateLabels;
  static String[] dialogNames;
  static byte[][] playerStats;
  static byte[][] buffers;
  static byte[] skillFlags;
  static byte[] armorBytes;
  static String[] hintTexts;
  static byte[] fadeBytes;
  static int currentEntry;
  static String[] cityNames;
  static String[] placeNames;
  static byte[][] cityRoutes;
  static byte[][][] cityLinksA;
  static byte[][][] cityLinksB;
  static byte[] alwaysOptions;
  static byte[] conditionalOptions;
  static byte[] pairOptions;
  static byte actionParam;
  static int countG;
  static byte[] actionArgs;
  static byte[] bgBytes;
  static byte[] dataBytes;
  static byte[][] candidateTiles;
  static int[] intArrayA;
  static byte[] actionState;
  static int[] bankrolls;
  static int[] damageQueue;
  static byte[][] battleRows;
  static byte[][] blockBytesB;
  static int countJ;
  static int countK;
  static int age;
  static int gold;
  static String playerName;
  static byte byteZero;
  static byte brightness;
  static byte[] damageTable;
  static byte[] equipIndex;
  static byte byteT;
  static int countO;
  static int countP;
  static int actionType;
  static byte byteU;
  static boolean endingShown;
  static byte byteV;
  static byte[] bytesI2;
  static String[] listNames;
  static Graphics backBuffer;
  static int countW;
  static int columnCount;
  static byte byteC3;
  static byte byteD3;
  static int countAR;
  static int countAS;
  static byte[] sequenceTable;
  static int countAT;

  static
  {
    font = Font.getFont(32, 0, 8);
    fontHeight = font.getHeight();
    lineHeight = fontHeight;
    frameRate = 60;
    animTimer = 0;
    menuCursor = 0;
    pendingChoice = 0;
    keysHeld2 = 0;
    active = false;
    byteZero = 0;
    brightness = 100;
    countAR = 0;
    countAS = 0;
    sequenceTable = new byte[] { 1, 1, 2, 3, 5, 6, 8, 9, 6, 8, 8, 7, 8, 9, 8, 8, 8, 9, 9, 9, 5, 1, 8 };
    countAT = 0;
  }

  static void processTurn() {
    countAR = menuIndex;
    moveSelection();
    // menuIndex counts from the last option, so the selected slot is byteV - menuIndex - 1.
    int i = byteV - menuIndex - 1;
    // After an action finishes, control drops back to the action list, or to the person list when
    // a place other than 0 is set and the action was not 2.
    if ((byteU == 4) || ((byteU == 3) && (actionType != 17) && (actionType != 16)))
    {
      byteU = 2;
      if ((actionType != 2) && (countO != 0))
      {
        byteU = 1;
        countP = -1;
      }
      actionType = -1;
      endingShown = true;
    }
    if (byteV > 0)
    {
      byte b1 = bytesI2[i];
      byte b2 = byteU;
      byte b3 = playerStats[0][2];
      int k = 1;
    }
    if (byteV != 0)
    {
      if ((bytesI2[i] == 25) && (byteU == 0) && (playerStats[0][2] != 0))
      {
        endingShown = true;
      }
      else if (isKeyDown(5243392))
      {
        endingShown = true;
        if ((bytesI2[i] == 25) && (byteU == 0))
        {
          endingShown = false;
          actionType = 25;
          firstEntry(true);
          actionType = -1;
        }
        else if (playerStats[0][2] == 0)
        {
          byteU = 0;
          countO = -1;
          countP = -1;
          actionType = -1;
        }
        else if (bytesI2[i] == -127)
        {
          clearPending();
          if (byteU > 0)
          {
            if (byteU == 1)
            {
              countO = -1;
            }
            else if (byteU == 2)
            {
              countP = -1;
            }
            else if (byteU == 3)
            {
              actionType = -1;
            }
          }byteU = (byte)(byteU - 1);
        }
        else if (byteU == -1)
        {
          byteU = (byte)(byteU + 1);
          if (byteT != bytesI2[i])
          {
            advanceClock(lookupPairValue(byteT, bytesI2[i]));
            byteT = bytesI2[i];
          }
        }
        else if (byteU == 0)
        {
          byteU = (byte)(byteU + 1);
          countO = bytesI2[i];
          advanceClock(1);
        }
        else if (byteU == 1)
        {
          if (bytesI2[i] >= 0)
          {
            byteU = (byte)(byteU + 1);
            fadeBytes[0] = bytesI2[i];
            countP = fadeBytes[0];
            if (countP == byteZero)
              countP = 0;
          }
          else
          {
            setAction((byte)(-bytesI2[i] - 1), (byte)0, (byte)0, (byte)0);
            endingShown = false;
          }
        }
        else if (byteU == 2)
        {
          byteU = (byte)(byteU + 1);
          actionType = bytesI2[i];
          if (actionType == 2)
          {
            animTimer = 39;
            endingShown = false;
          }
          else if (actionType == 4)
          {
            animTimer = 27;
            endingShown = false;
          }
          else if ((actionType == 16) || (actionType == 17))
          {
            // handled on the next menu level
          }
          else
          {
            if ((actionType != 0) && (actionType != 2) && (actionType != 5))
              adjustMorale(countP, 6 / (1 + damageTable[countP] / 30));
            firstEntry(true);
            if (currentEntry == -1)
            {
              setAction((byte)actionType, (byte)0, (byte)0, (byte)countP);
            }
            endingShown = false;
          }
        }
        else if (byteU == 3)
        {
          byteU = (byte)(byteU + 1);
          if (actionType == 17)
          {
            byteC3 = byteT;
            // Links are removed using the old byteT before it moves to the new city.
            cityLinksA[byteT][1] = removeEdgeByte(cityLinksA[byteT][1], true);
            cityLinksB[byteT][1] = removeEdgeByte(cityLinksB[byteT][1], true);
            byteD3 = bytesI2[i];
            playerStats[0][12] = byteD3;
            cityLinksA[byteD3][1] = addEdgeByte(cityLinksA[byteD3][1], byteZero, true);
            cityLinksB[byteD3][1] = addEdgeByte(cityLinksB[byteD3][1], (byte)100, true);
            advanceClock(120);
            byteT = byteD3;
          }
          else if (actionType == 16)
          {
            actionParam = bytesI2[i];
            animTimer = 53;
          }
          endingShown = false;
        }
        drawSlotSelected(-1, 2, 2, backBuffer);
      }
    }
    if (endingShown)
    {
      buildOptions();
      // Starting with menuIndex = byteV - 1 selects option 0.
      menuIndex = (itemCount = byteV) - 1;
      if (playerStats[0][2] != 0)
        firstEntry(false);
      endingShown = false;
      int j = byteV - menuIndex - 1;
    }
  }

  private static void addOption(byte paramByte, String paramString)
  {
    // byteV is both the count and the next slot, which keeps bytesI2 and listNames parallel.
    bytesI2[byteV] = paramByte;
    listNames[(byteV++)] = paramString;
  }

  // Draws the text vertically, one character per step, with a dark shadow.
  static void drawShadowText(String paramString, int x, int y, Graphics paramGraphics)
  {
    // The characters are spread evenly over 52 pixels starting 26 above y. With font height 12 and
    // 5 characters, the step is 10.
    int i = (52 - fontHeight) / (paramString.length() - 1);
    int j = y - 26;
    for (int k = 0; k < paramString.length(); k++)
    {
      char c = paramString.charAt(k);
      paramGraphics.setColor(0);
      // The dark copy is drawn first, one pixel right, so the light text lands over it. Anchor 17
      // is HCENTER | TOP.
      paramGraphics.drawChar(c, x + 2, j, 17);
      paramGraphics.setColor(13619694);
      paramGraphics.drawChar(c, x + 1, j, 17);
      j += i;
    }
  }

  static void drawOptions(Graphics paramGraphics)
  {
    int i = byteV - menuIndex - 1;
    int j = byteV > 8 ? 13 : 15;
    // Columns are filled right to left, so option 0 sits at x 116. For 3 options at spacing 15 the
    // columns are 86, 101 and 116.
    int k = 116 - byteV * j;
    for (int m = byteV - 1; m >= 0; m--)
      drawShadowText(listNames[m], k += j, 130, paramGraphics);
  }

  // Pairs are stored as two 4-bit ids in one byte, followed by their value.
  static int lookupPairValue(int paramInt1, int paramInt2)
  {
    // Both nibble orders are tried, so the lookup is symmetric: ids 3 and 5 match a stored 0x35 or
    // 0x53. Ids must fit in 4 bits. The result is -1 when no pair exists.
    byte b1 = (byte)(paramInt1 << 4 | paramInt2);
    byte b2 = (byte)(paramInt2 << 4 | paramInt1);
    for (int i = 0; i < bgBytes.length; i += 2)
      if ((b1 == bgBytes[i]) || (b2 == bgBytes[i]))
        return bgBytes[i + 1];
    return -1;
  }

  // Fills the option list for the current menu level.
  static void buildOptions()
  {
    int i = 0;
    int j = 0;
    int m = 0;
    active = false;
    byteV = 0;
    if (byteU == -1)
    {
      // Each pair holding the current city in either nibble offers the other nibble. The mask is
      // needed because a byte shift sign-extends.
      for (i = 0; i < bgBytes.length - 2; i += 2)
      {
        m = -1;
        if ((bgBytes[i] & 0xF) == byteT)
          m = (0xF & bgBytes[i] >> 4);
        else if ((bgBytes[i] >> 4 & 0xF) == byteT)
          m = (0xF & bgBytes[i]);
        if (m != -1)
          addOption((byte)m, cityNames[m]);
      }
      addOption(byteT, "返回");
    }
    else if (byteU == 0)
    {
      if (playerStats[0][2] == 0)
      {
        addOption((byte)25, hintTexts[25]);
        return;
      }
      for (i = 0; i < cityRoutes[byteT].length; i++)
      {
        byte b = cityRoutes[byteT][i];
        // Route entries with the high bit set are hidden.
        if ((b & 0x80) == 0)
          addOption(b, placeNames[b]);
      }
    }
    else if (byteU == 1)
    {
      i = cityRoutes[byteT].length - 1;
      while (cityRoutes[byteT][i] != countO)
      {
        i--;
        if (i < 0)
          break;
      }
      if (i >= 0)
      {
        j = 0;
        // At most 7 linked entries are offered here. Negative entries map to hintTexts[-b - 1].
        while ((j < cityLinksA[byteT][i].length) && (byteV < 7))
        {
          byte b = cityLinksA[byteT][i][j];
          if (b >= 0)
          {
            if (b == byteZero)
            {
              if (countO == 0)
                addOption(b, "自家");
            }
            else if (chancePercent(cityLinksB[byteT][i][j]))
            {
              int k = damageTable[b];
              if (k >= 0)
                addOption(b, dialogNames[b]);
            }
          }
          else
            addOption(b, hintTexts[(-b - 1)]);
          j++;
        }
      }
    }
    else if (byteU == 2)
    {
      if ((countP == 0) || (countP == byteZero))
      {
        addOption((byte)4, hintTexts[4]);
        if (hasFlag(0, 5))
          addOption((byte)11, hintTexts[11]);
        addOption((byte)15, hintTexts[15]);
        addOption((byte)16, hintTexts[16]);
        addOption((byte)17, hintTexts[17]);
      }
      else
      {
        j = 0;
        while (j < alwaysOptions.length)
        {
          addOption(alwaysOptions[j], hintTexts[alwaysOptions[j]]);
          j++;
        }
        j = 0;
        while (j < pairOptions.length)
        {
          // pairOptions holds (place, option) pairs, and conditionalOptions holds (person, option,
          // minimum damageTable) triples.
          if (countO == pairOptions[j])
            addOption(pairOptions[(j + 1)], hintTexts[pairOptions[(j + 1)]]);
          j += 2;
        }
        j = 0;
        while (j < conditionalOptions.length)
        {
          if ((conditionalOptions[j] == countP) && (damageTable[countP] >= conditionalOptions[(j + 2)]))
            addOption(conditionalOptions[(j + 1)], hintTexts[conditionalOptions[(j + 1)]]);
          j += 3;
        }
        if (hasFlag(0, 0))
          addOption((byte)5, hintTexts[5]);
      }
    }
    else if (byteU == 3)
      if (actionType == 17)
      {
        j = 0;
        while (j < 8)
        {
          addOption((byte)j, cityNames[j]);
          j++;
        }
      }
      else if (actionType == 16)
      {
        addOption((byte)0, "一天");
        addOption((byte)1, "十天");
        addOption((byte)2, "一月");
        addOption((byte)3, "一年");
      }
    // The back option is added at every level except -1, which has its own, and except level 0 in
    // city 14.
    if (((byteU != 0) || (byteT != 14)) && (byteU != -1))
      addOption((byte)-127, hintTexts[0]);
  }

  static void advanceClock(int paramInt)
  {
    advanceTime(paramInt, 100);
  }

  static void advanceTime(int minutes, int rate)
  {
    // Boundary crossings are counted by dividing before and after. For example, 4300 + 40 crosses
    // one 4320 boundary, so age rises by 1.
    int i = countK / 4320;
    int j = countK / 360;
    countK += minutes;
    int k = countK / 4320;
    int m = countK / 360;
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

    // The cost is minutes × 2 × rate / 100 gold. The remainder below 100 is carried in countAS, so
    // short steps at low rates still add up.
    countAS += (minutes << 1) * rate;
    int n = countAS / 100;
    countAS -= n * 100;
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
    playerName = new StringBuffer().append(n == 0 ? "正" : new StringBuffer().append("").append(dateLabels[57].charAt(n)).toString()).append("月").toString();
    n = getClockField(2);
    // Days 19 and 29 take the tens character from position 1 or 2, and other days from 12 + n /
    // 10. The units character comes from n % 10.
    playerName = new StringBuffer().append(playerName).append(dateLabels[57].charAt((n != 19) && (n != 29) ? 12 + n / 10 : (n - 9) / 10)).append("").append(dateLabels[57].charAt(n % 10)).toString();
    n = getClockField(3);
    playerName = new StringBuffer().append(playerName).append("").append(dateLabels[58].charAt(n)).toString();
  }

  static void buildCandidates()
  {
    int j = 0;
    int k = 0;
    for (j = 0; j < 2; j++)
    {
      k = 0;
      if (actionArgs[j] == 0)
      {
        k = 2;
        if (equipIndex[0] >= 0)
        {
          k = getClockField(equipIndex[0]) - 3;
        }
      }
      else
      {
        k = nextRandom(4);
        if (maxByte(playerStats[actionArgs[j]], 5, 4) >= 30)
        {
          // This loop is entered only when maxByte reports 30 or more, so it waits for a
          // qualifying stat.
          while (playerStats[actionArgs[j]][k + 5] < 30)
            k = nextRandom(4);
        }
      }dataBytes[j] = (byte)k;
      // A skill qualifies if it has bit 4 or the bit for the chosen group. For group 2 the mask is
      // 0x14.
      int n = 0x10 | 1 << dataBytes[j];
      candidateTiles[j] = null;
      candidateTiles[j] = new byte[0];
      byte[] array3 = buffers[actionArgs[j]];
      for (int m = array3.length - 1; m >= 0; m--)
        if ((skillFlags[array3[m]] & n) != 0)
          candidateTiles[j] = addEdgeByte(candidateTiles[j], array3[m], false);
    }
  }

  static void updateActions()
  {
    for (int j = 0; j < 2; j++)
    {
      if (actionState[(j + 4)] != -1)
      {
        if ((actionState[(j + 4)] == 29) && (actionState[j] != 29))
        {
          // Action 29 removes one slot from the opponent's row while active. A marked slot takes
          // the last tile, so nothing marked is lost.
          byte[] arrayOfByte = new byte[battleRows[(1 - j)].length - 1];
          for (int k = 0; k < arrayOfByte.length; k++)
            if (battleRows[(3 - j)][k] == 1)
            {
              arrayOfByte[k] = battleRows[(1 - j)][arrayOfByte.length];
              battleRows[(3 - j)][k] = battleRows[(3 - j)][arrayOfByte.length];
            }
            else
            {
              arrayOfByte[k] = battleRows[(1 - j)][k];
            }battleRows[(1 - j)] = null;
          battleRows[(1 - j)] = arrayOfByte;
          if (actionArgs[(1 - j)] == 0)
          {
            columnCount = arrayOfByte.length;
            if (countW >= columnCount)
              countW = columnCount - 1;
          }
        }
        actionState[j] = actionState[(j + 4)];
        actionState[(j + 2)] = 0;
        actionState[(j + 4)] = -1;
      }
      else if (++actionState[(j + 2)] >= ((actionState[j] != 22) && (actionState[j] != 27) ? 5 : 3))
      {
        if (actionState[j] == 29)
        {
          // When 29 expires the row regains a slot, which starts at 0.
          byte[] arrayOfByte = new byte[battleRows[(1 - j)].length + 1];
          System.arraycopy(battleRows[(1 - j)], 0, arrayOfByte, 0, arrayOfByte.length - 1);
          battleRows[(1 - j)] = arrayOfByte;
          if (actionArgs[(1 - j)] == 0)
            columnCount = arrayOfByte.length;
        }
        actionState[j] = -1;
      }
      byte[] arrayOfByte = actionState;
      actionState[7] = -1;
      arrayOfByte[6] = -1;
      if (hasFlag(actionArgs[j], 7))
      {
        // The bankroll grows 5% per step, so 40 becomes 42. It is capped at brightness for side 0
        // and at stat 2 otherwise.
        bankrolls[j] += bankrolls[j] * 5 / 100;
        byte b = actionArgs[j] == 0 ? brightness : playerStats[actionArgs[j]][2];
        if (bankrolls[j] > b)
          bankrolls[j] = b;
      }
    }
    goldAmount = 0;
    refillPiles();
    countG += 1;
  }

  static void computePayouts()
  {
    int i = 0;
    int j = 0;
    // A tie leaves damageQueue as it was, so nothing is dealt.
    if (intArrayA[0] == intArrayA[1])
      return;
    damageQueue[0] = damageQueue[1] = 0;
    i = intArrayA[0] > intArrayA[1] ? 0 : 1;
    // Base damage from both sides' stat 1. With both at 10 it is (45 - 200 + 4100) / 150 = 26, and
    // it is never below 1.
    j = (9 * getStat(actionArgs[i], 1) / 2 - 40 * getStat(actionArgs[(1 - i)], 1) / 2 + 4100) / 150;
    if (j < 1)
      j = 1;
    if (blockBytesB[i].length == 1)
      j += j * armorBytes[blockBytesB[i][0]] / 10;
    // This keeps roughly 90% to 110% of the value. For j = 26 the result is (234 + 0..51) / 10, so
    // 23 to 28.
    j = (j * 9 + nextRandom(j * 2)) / 10;

    byte b = actionState[i];
    if ((b != -1) && (actionState[i + 2] != -1))
      if (b == 25)
      {
        actionState[i + 6] = 0;
        j += j >> 1;
      }
      else if (b == 27)
      {
        actionState[i + 6] = 0;
        j <<= 1;
      }
    b = actionState[(1 - i)];
    if ((b != -1) && (actionState[(1 - i) + 2] != -1))
      if ((b != 22) && ((b != 23) || (blockBytesB[i].length != 1)))
      {
        if (b == 24)
        {
          actionState[7 - i] = 12;
          j >>= 1;
        }
        else if (b == 28)
        {
          damageQueue[i] = j;
          if (bankrolls[i] - j < 0)
            damageQueue[i] = bankrolls[i];
          actionState[7 - i] = 12;
        }
      }
      else
      {
        actionState[7 - i] = 12;
        j = 0;
      }

    // Damage is capped at the loser's remaining bankroll, and it is forced to 10 while isLocked(0)
    // holds.
    damageQueue[(1 - i)] = j;
    if (bankrolls[(1 - i)] - j < 0)
      damageQueue[(1 - i)] = bankrolls[(1 - i)];
    if (isLocked(0))
      damageQueue[(1 - i)] = 10;
  }

  static byte pickTile(int paramInt, boolean paramBoolean)
  {
    int k = 0;
    int n = 0;

    if ((paramInt == 0) && (isLocked(0)))
      return (byte)(sequenceTable[(countAT++)] - 1 + 9 * dataBytes[0] + colorIndexD);

    int i = getStat(actionArgs[paramInt], 4);
    k = i << 1;
    // With chance 2 × stat 4, a candidate tile is used instead, unless the caller forbids it.
    if ((!paramBoolean) && (chancePercent(k)) && (candidateTiles[paramInt].length > 0))
    {
      n = nextRandom(candidateTiles[paramInt].length);
      return candidateTiles[paramInt][n];
    }

    i = getStat(actionArgs[paramInt], 5 + dataBytes[paramInt]);
    k = 30 - i * 3;
    // The stat at 5 + group shifts the tier odds out of 90. With a stat of 5, tier 0 gets 15, tier
    // 1 gets 30 and tier 2 gets 45.
    n = 60 - i * 3;
    int i1 = nextRandom(90);
    if (i1 < k)
      n = 0;
    else if (i1 < n)
      n = 1;
    else
      n = 2;

    // Each group spans 9 values, 3 tiers of 3, offset by colorIndexD.
    return (byte)(n * 3 + nextRandom(3) + dataBytes[paramInt] * 9 + colorIndexD);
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

      // After sorting, a non-player row whose third-from-last tile is below colorIndexD has its
      // last three tiles redrawn without the candidate shortcut.
      if ((actionArgs[k] != 0) && (battleRows[k][battleRows[k].length - 3] < colorIndexD))
      {
        for (int m = battleRows[k].length - 3; m <= battleRows[k].length - 1; m++)
          battleRows[k][m] = pickTile(k, true);
      }
    }countJ = 0;
  }

  static void setLastMeld(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    blockBytesB[paramInt1][0] = battleRows[paramInt1][paramInt2];
    battleRows[(paramInt1 + 2)][paramInt2] = 1;
    // paramInt3 -1 means a single-tile meld. Every used slot is marked for refill.
    if (paramInt3 != -1)
    {
      blockBytesB[paramInt1][1] = battleRows[paramInt1][paramInt3];
      battleRows[(paramInt1 + 2)][paramInt3] = 1;
      blockBytesB[paramInt1][2] = battleRows[paramInt1][paramInt4];
      battleRows[(paramInt1 + 2)][paramInt4] = 1;
    }
  }
}
