/*
 * Holds the player character's stats and a shared inventory of three static item lists. It also
 * draws and drives the character screen, the skill-learning screen and the bag screen. Martial-art
 * items (type 2), equipment (type 3) and all other item types each live in a Vector paired with a
 * count array that uses the same position. Items are added through addItem, tryAddItem and
 * addToList, and removed through reduceItem, decrementItem and removeItemAt, which shift counts
 * left so each count stays beside its item. Key handlers send input first to an open dialog,
 * message or number picker, then to the tab bar or the item grid depending on focusMode; the
 * dialog button code decides what executeDialogAction does. save and load write and read the
 * stats, equipped item ids and the three lists in one fixed order.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A character screen whose inventory lists and counts are static, so every instance and every
 * static helper here works on the same bag; constructing an instance replaces that shared bag.
 */
public final class InventoryScreen extends CharacterScreen {
    /**
     * prevColumn and prevRowCursor set this back to 0 when the cursor moves up past the top row of
     * the first page. paintMartialArts also uses it to pick the cursor image.
     */
    public int focusMode; // 0: tab, 1: per item
    public int cursorColumn;
    /**
     * Holds every item whose type is neither 2 nor 3 (types 0, 1 and 4 are handled). Entries are
     * unique by type and id, and the quantity is kept in consumableCounts at the same index.
     */
    public static Vector consumables;
    /**
     * Fixed at 48 slots by the constructor. Slot i is the quantity of consumables element i, and
     * removal shifts later slots down so this pairing holds.
     */
    public static int[] consumableCounts;
    /**
     * Type 2 items, paired with martialArtCounts (48 slots). Bag tab 0 and equipped slot 0 use
     * this list.
     */
    public static Vector martialArts;
    public static int[] martialArtCounts;
    /**
     * Type 3 items, paired with equipmentCounts (24 slots). Bag tab 1 and equipped slot 1 use this
     * list.
     */
    public static Vector equipment;
    public static int[] equipmentCounts;
    /**
     * Besides the title in paintBag, this decides what the confirm key does on an item: mode 1
     * opens the quantity picker, mode 2 asks to give the item away, and mode 0 offers equip, use
     * or discard.
     */
    public int screenMode; // 0: bag 1: sell 2: give
    /**
     * Which of the two dialog buttons is highlighted; the -3 and -4 keys toggle it between 0 and
     * 1.
     */
    public int dialogFocus;
    /**
     * Two button codes. paintDialog uses them as indices into iconImages, and executeDialogAction
     * uses them as action codes.
     */
    public int[] dialogButtons;
    public String dialogText;
    public boolean dialogShown;
    /**
     * Number of whole rows scrolled past. The skill grid has rows of 4 and the bag grid rows of 6,
     * so the absolute index is cursor + pageRow * 4 or cursor + pageRow * 6.
     */
    public int pageRow;
    /**
     * While this is 1, handleDialogKey leaves the dialog open after running its action, so the
     * discard confirmation can replace the item dialog. executeSelected sets it back to 0.
     */
    public int pendingAction; // 1: discard 0: none
    private boolean messageShown;
    private String messageText;
    private int selectedSlot;
    /**
     * Running total of units held of kind 1 consumables. Both addItem and tryAddItem cap it at 99,
     * and every removal path subtracts the units it takes away.
     */
    public static int usedConsumables;
    /**
     * List position of the kind 2 consumable, or -1 when there is none. removeItemAt sets it to -1
     * when that item goes and moves it down one when an earlier entry is removed.
     */
    public static int selectedConsumableIndex;
    public int slotLimit;
    /**
     * executeSelected sets this to the sell price of an item the player gives away.
     */
    public static int lastLearnedId;
    private boolean numberInputShown;
    public static int gold;
    public static int stage;
    public Image bagIcon;
    public Image giftIcon;
    public int expPoints;
    /**
     * Selection in the skill-learning ConfirmDialog: 0 confirms learning, 1 cancels.
     */
    public int dialogSelection;

    /**
     * Starting stats for a new character. The constructor also allocates new shared lists and
     * count arrays, which drops whatever inventory the static fields held before.
     */
    public InventoryScreen() {
        slotLimit = 2;
        equipped = new Item[2];
        consumables = new Vector<>();
        martialArts = new Vector<>();
        equipment = new Vector<>();
        consumableCounts = new int[48];
        martialArtCounts = new int[48];
        equipmentCounts = new int[24];
        usedConsumables = 0;
        selectedConsumableIndex = -1;
        hp = 100;
        maxHp = 100;
        baseDamage = 20;
        maxLightness = 100;
        maxInnerPower = 100;
        maxSword = 100;
        maxHiddenWeapon = 100;
        maxStaff = 100;
        maxPalm = 100;
        defeated = false;
        targetIndex = -1;
        baseCritical = 50;
        baseDefense = 70;
        baseAttack = 60;
        expToNextLevel = 3000;
        hitRate = 50;
        baseAgility = 60;
        baseAccuracy = 60;
        baseSpeed = 60;
        hiddenWeaponLevel = 1;
        staffLevel = 1;
        lightnessLevel = 1;
        palmLevel = 1;
        innerLevel = 1;
        swordLevel = 1;
        expPoints = 1000;
        currentAction = -1;
        // Runs last so the working stats start from the base values set above.
        recalculateStats();
    }

    /**
     * Rebuilds the working stats from the base stats, then lets equipment and status effects
     * change them. innerPower is captured first because those two calls may change it, and only a
     * change in innerPower rebuilds maxHp.
     */
    public final void recalculateStats() {
        int oldLevel = innerPower;
        attack = baseAttack;
        defense = baseDefense;
        agility = baseAgility;
        accuracy = baseAccuracy;
        critical = baseCritical;
        speed = baseSpeed;
        applyEquipmentBonuses();
        applyStatusEffects();
        if (oldLevel != innerPower) {
            // Sets maxHp and refills hp to it. For example, innerPower 100 gives
            // 100*40*(50+20)/250 = 1120, plus 70, so both become 1190. The result is capped at
            // 9999.
            hp = (maxHp = Math.min(9999, ((70 + ((innerPower * 40 * (50 + (innerPower / 5))) / 250)))));
        }
    }

    /**
     * Sets up the character screen tabs. buildIconArray maps codes 16, 15 and 17 to the stats,
     * skills and equipment tab images, and paint draws tab 0 as stats, tab 1 as skills and tab 2
     * as equipped items.
     */
    public static void showDefaultMenu() {
        setTabs(new int[] {16, 15, 17});
    }

    /**
     * Prepares the bag in its normal mode with focus on the tab bar, at the first cell of the
     * first page. Tab codes 1, 0 and 2 fall to the default branch of buildIconArray and draw
     * iconImages entries.
     */
    public final void resetState() {
        cursorColumn = 0;
        focusMode = 0;
        pageRow = 0;
        screenMode = 0;
        numberInputShown = false;
        dialogShown = false;
        dirty = true;
        pendingAction = 0;
        setTabs(new int[] {1, 0, 2});
    }

    /**
     * Moves the skill cursor back to the first slot of the first page and requests a repaint.
     */
    public final void resetSelection() {
        selectedSlot = 0;
        pageRow = 0;
        dirty = true;
        if (skills != null && skills[selectedSlot] != null) {
            UiUtil.wrapText(skills[selectedSlot].description, '|', 160);
        }
    }

    /**
     * Opens the two-button dialog with the first button focused. The button codes later decide
     * both the icons drawn and the action run on confirm.
     */
    private void showDialog(int[] buttons, String text) {
        dialogButtons = buttons;
        dialogFocus = 0;
        dialogText = text;
        dialogShown = true;
    }

    /**
     * Changes the shared gold total by amount and requests a repaint. Selling passes the quantity
     * times the item's sell price.
     */
    public static void addGold(int amount) {
        gold += amount;
        dirty = true;
    }

    /**
     * Adds count units of an item, stacking on an existing entry with the same type and id.
     * Returns the units actually added. For kind 1 items this is capped by the 99-unit limit: with
     * usedConsumables at 95 and count 10, only 4 are added and usedConsumables becomes 99. When
     * the cap is already reached nothing is added and 0 is returned.
     */
    public final int addItem(Item item, int count) {
        // Looks up an existing entry before the list is chosen; indexOfItem picks the same list
        // from the same type.
        int i = indexOfItem(item.type, item.id);
        Vector cl = null;
        int[] cc = null;
        switch (item.type) {
            case 2:
                cl = martialArts;
                cc = martialArtCounts;
                break;
            case 3:
                cl = equipment;
                cc = equipmentCounts;
                break;
            default:
                cl = consumables;
                cc = consumableCounts;
                if (item.kind == 1) {
                    count = Math.min(count, 99 - usedConsumables);
                    usedConsumables += count;
                }
                break;
        }

        if (count > 0) {
            if (i == -1) {
                // A new kind 2 type 0 entry will be appended at the current size, so its index is
                // recorded before the append.
                if (item.kind == 2 && item.type == 0) {
                    selectedConsumableIndex = cl.size();
                }
                // The count is written at cl.size() before addElement, because that is the index
                // the new element will take.
                cc[cl.size()] += count;
                cl.addElement(item);
                // Records only the first acquisition; adding to an existing stack only raises its
                // count.
                notifyItemChanged(item);
            } else {
                cc[i] += count;
            }
        }
        return count;
    }

    /**
     * Adds exactly one unit of an item, stacking by type and id through addToList. Returns false
     * only when the item is kind 1 and the 99-unit limit is already reached. Unlike addItem, it
     * notifies GameRecord on every add, not only on new entries.
     */
    public static boolean tryAddItem(Item item) {
        switch (item.type) {
            case 2:
                addToList(martialArts, martialArtCounts, item);
                break;
            case 3:
                addToList(equipment, equipmentCounts, item);
                break;
            default:
                if (item.kind == 1) {
                    if (usedConsumables >= 99) {
                        return false;
                    }
                    usedConsumables++;
                } else if (item.kind == 2) {
                    selectedConsumableIndex = addToList(consumables, consumableCounts, item);
                    notifyItemChanged(item);
                    return true;
                }
                addToList(consumables, consumableCounts, item);
                break;
        }
        notifyItemChanged(item);
        return true;
    }

    /**
     * Maps item types 0 to 3 to GameRecord categories 6, 5, 3 and 4 and marks the item id there.
     * Other types are not recorded.
     */
    private static void notifyItemChanged(Item item) {
        switch (item.type) {
            case 0:
                GameRecord.mark(6, item.id);
                break;
            case 1:
                GameRecord.mark(5, item.id);
                break;
            case 2:
                GameRecord.mark(3, item.id);
                break;
            case 3:
                GameRecord.mark(4, item.id);
                break;
        }
    }

    // Returns the index of the slot that holds the item.
    private static int addToList(Vector list, int[] counts, Item item) {
        // Searches the list by type and id. A match gets its count raised by one. Otherwise the
        // item is appended and the count slot at the new last index is raised.
        int count = list.size();
        // The empty-list branch gives the same result as the append path below, returning index 0.
        if (count == 0) {
            list.addElement(item);
            // The slot is incremented rather than set, so a value preset by readList (the stored
            // count minus one) ends up as the full stored count.
            counts[list.size() - 1]++;
            return 0;
        }

        for (int j = 0; j < count; j++) {
            Item existing = (Item) list.elementAt(j);
            if (existing.type == item.type && existing.id == item.id) {
                counts[j]++;
                return j;
            }
        }
        list.addElement(item);
        counts[list.size() - 1]++;
        return list.size() - 1;
    }

    /**
     * Draws the character screen on the 240x320 canvas: header, tab bar, then the panel for the
     * selected tab (0 stats, 1 skills, 2 equipped items). Nothing is drawn while the game is
     * paused.
     */
    public final void paint(Graphics g) {
        if (GameCanvas.isPaused()) {
            return;
        }
        fillBackground(g, 0, 0, 240, 320);
        paintHeader(g);
        paintTabBar(g, 131);
        switch (currentTab) {
            case 0:
                paintStats(g, 166);

                return;
            case 1:
                paintSkillTab(g, 166);

                return;
            case 2:
                paintDetail(g, 166);
                break;
        }
    }

    /**
     * Adds the experience label and value under the inherited header. The digits start one pixel
     * right of the label image's width beyond x 150.
     */
    public final void paintHeader(Graphics g1) {
        super.paintHeader(g1);
        int width = labelImage.getWidth();
        int height = labelImage.getHeight();
        drawLabel(g1, "\u7ecf\u9a8c", 149, 97);
        UiUtil.drawDigits(g1, digitFont, 11, (new StringBuffer()).append("").append(expPoints).toString(), width + 150, 100);
    }

    /**
     * Draws one bar and one numeric value for each of the six skill stats. When the armour slot is
     * filled, the inner power row adds its effectValue and the lightness row adds its
     * lightnessBonus. The bar clamps that sum to the maximum, while the highlighted digits show
     * the sum as is.
     */
    private void paintStats(Graphics g, int y) {
        drawPanel(g, 5, y, 230, 137, true);
        y += 14;
        // Used as the x coordinate where the digits start: margin 20, plus the bar and label
        // widths, plus a 15-pixel gap.
        int y2 = 20 + barImages[0].getWidth() + labelImage.getWidth() + 15;
        String labels[] = {"\u5185\u529f", "\u8f7b\u529f", "\u638c\u6cd5", "\u5251\u6cd5", "\u68cd\u6cd5", "\u6697\u5668"};
        int values[] = {
            innerPower, lightness, palm, sword, staff, hiddenWeapon
        };
        int maxValues[] = {
            maxInnerPower, maxLightness, maxPalm, maxSword, maxStaff, maxHiddenWeapon
        };
        int height = statsPanelImage.getHeight();
        // Row spacing is the stats panel image height divided by the six rows, plus 8.
        int i = (height / labels.length) + 8;
        g.setColor(0xffffff);
        for (int j = 0; j < labels.length; j++) {
            drawLabel(g, labels[j], 20, y - 1);
            if (j == 1 && equipped[1] != null) {
                int temp = values[j] + equipped[1].lightnessBonus;
                if (temp > maxValues[j]) {
                    temp = maxValues[j];
                }
                drawBar(g, 20 + labelImage.getWidth() + 7, y + 2, temp, maxValues[j]);
            } else if (j == 0 && equipped[1] != null) {
                int temp = values[j] + equipped[1].effectValue;
                if (temp > maxValues[j]) {
                    temp = maxValues[j];
                }
                drawBar(g, 20 + labelImage.getWidth() + 7, y + 2, temp, maxValues[j]);
            } else {
                drawBar(g, 20 + labelImage.getWidth() + 7, y + 2, values[j], maxValues[j]);
            }

            if (j == 1 && equipped[1] != null) {
                int temp = values[j] + equipped[1].lightnessBonus;
                UiUtil.drawDigits(g, highlightDigitFont, 11, (new StringBuffer()).append("").append(temp).toString(), y2, y + 2);
                // Assumes each digit is 7 pixels wide, so "/max" starts right after the value; a
                // value of 105 shifts it 21 pixels.
                int length = Integer.toString(temp).length() * 7;
                UiUtil.drawDigits(g, digitFont, 11, (new StringBuffer()).append("/").append(maxValues[j]).toString(), y2 + length, y + 2);
            } else if (j == 0 && equipped[1] != null) {
                int temp = values[j] + equipped[1].effectValue;
                UiUtil.drawDigits(g, highlightDigitFont, 11, (new StringBuffer()).append("").append(temp).toString(), y2, y + 2);
                int length = Integer.toString(temp).length() * 7;
                UiUtil.drawDigits(g, digitFont, 11, (new StringBuffer()).append("/").append(maxValues[j]).toString(), y2 + length, y + 2);
            } else {
                UiUtil.drawDigits(g, digitFont, 11, (new StringBuffer()).append("").append(values[j]).append("/").append(maxValues[j]).toString(), y2, y + 2);
            }
            y += i;
        }

    }

    /**
     * Draws a dashed line: 39 dashes, each 3 pixels wide, every 6 pixels from x 5. The last dash
     * starts at 233, and the clip to 230 pixels cuts it off at x 235. The clip is reset to the
     * full screen afterwards.
     */
    private static void paintDivider(Graphics g1, int y) {
        g1.setColor(198, 184, 181);
        int x = 5;
        g1.setClip(5, y, 230, 1);
        for (int i = 0; i < 39; i++) {
            g1.fillRect(x, y, 3, 1);
            x += 6;
        }

        g1.setClip(0, 0, 240, 320);
    }

    /**
     * Shows the weapon slot at the top and the armour slot 70 pixels lower, with a divider between
     * them. An empty slot shows only its frame.
     */
    private void paintDetail(Graphics g1, int y) {
        paintItemPreview(g1, y, equipped[0]);
        y += 65;
        paintDivider(g1, y);
        y += 5;
        paintItemInfo(g1, y, equipped[1]);
    }

    /**
     * Draws the item frame with a 2-pixel shade on the right and bottom, then the icon clipped 2
     * pixels inside the frame. Next come the wrapped description and the bonus lines: one line for
     * type 2 and two lines for type 3. drawWrappedDescription returns the y where the bonus lines
     * begin.
     */
    private static void paintItemPreview(Graphics g, int y, Item item) {
        y += 4;
        g.drawImage(itemFrameImage, 10, y, 0);
        g.setColor(13619694);
        g.fillRect(10, y + itemFrameImage.getHeight() - 2, itemFrameImage.getWidth(), 2);
        g.fillRect(10 + itemFrameImage.getWidth() - 2, y, 2, itemFrameImage.getHeight());
        if (item == null) {
            return;
        }
        if (item.icon != null) {
            g.setClip(12, y + 2, itemFrameImage.getWidth() - 4, itemFrameImage.getHeight() - 4);
            g.drawImage(item.icon, 12, y + 2, 0);
            g.setClip(0, 0, 240, 320);
        }
        int x = 10 + (itemFrameImage.getWidth() + 5);
        int width = 240 - x - 3;
        String values[] = null;
        if (item.type == 2) {
            values = (new String[] {
                (new StringBuffer()).append("\u6b66\u529f\u52a0\u503c: ").append(item.martialBonus).toString()
            });
        } else if (item.type == 3) {
            values = (new String[] {
                (new StringBuffer()).append("\u5185\u529f\u52a0\u503c: ").append(item.effectValue).toString(), (new StringBuffer()).append("\u8f7b\u529f\u52a0\u503c: ").append(item.lightnessBonus).toString()
            });
        }
        g.setColor(0xffffff);
        int temp = y;
        temp = item.drawWrappedDescription(g, x, temp, width);
        for (int j = 0; j < values.length; j++) {
            g.drawString(values[j], x, temp, 0);
            temp += Fonts.main.getHeight();
        }
    }

    /**
     * Same frame and icon layout as paintItemPreview, but it always shows the inner power and
     * lightness bonus lines, in grey text.
     */
    private static void paintItemInfo(Graphics g, int y, Item item) {
        y += 4;
        g.drawImage(itemFrameImage, 10, y, 0);
        g.setColor(13619694);
        g.fillRect(10, y + itemFrameImage.getHeight() - 2, itemFrameImage.getWidth(), 2);
        g.fillRect(10 + itemFrameImage.getWidth() - 2, y, 2, itemFrameImage.getHeight());
        if (item == null) {
            return;
        }
        if (item.icon != null) {
            g.setClip(12, y + 2, itemFrameImage.getWidth() - 4, itemFrameImage.getHeight() - 4);
            g.drawImage(item.icon, 12, y + 2, 0);
            g.setClip(0, 0, 240, 320);
        }
        int x = 10 + (itemFrameImage.getWidth() + 5);
        int width = 240 - x - 3;
        String values[] = null;
        values = (new String[] {
            (new StringBuffer()).append("\u5185\u529f\u52a0\u503c: ").append(item.effectValue).toString(), (new StringBuffer()).append("\u8f7b\u529f\u52a0\u503c: ").append(item.lightnessBonus).toString()
        });
        g.setColor(128, 116, 118);
        int temp = y;
        temp = item.drawWrappedDescription(g, x, temp, width);
        for (int j = 0; j < values.length; j++) {
            g.drawString(values[j], x, temp, 0);
            temp += Fonts.main.getHeight();
        }

    }

    /**
     * Draws the skill card grid: 2 rows of 4 starting at y 156, with 10-pixel gaps between
     * columns. The visible window covers skill indices pageRow*4 up to pageRow*4+7, with an up
     * arrow when rows lie above and a down arrow when skills lie beyond the window. Below it go
     * the selected skill's details, the soft keys and, when open, the learning confirmation.
     */
    public final void paintMartialArts(Graphics g) {
        dirty = true;
        fillBackground(g, 0, 0, 240, 320);
        Panels.drawTitle(g, "\u6b66\u529f");
        int width = Panels.cellImage.getWidth();
        int height = Panels.cellImage.getHeight();
        int j = 0;
        int k = 0;
        // Centres four slots with their gaps. For a 40-pixel slot, (240 - 50*4) >> 1 gives a
        // 20-pixel margin.
        int marginX = (240 - (CardView.slotImages[1].getWidth() + 10) * 4) >> 1;
        if (skills == null) {
            // With no skill list, eight empty slots are drawn and nothing else.
            for (int i1 = 0; i1 < 8; i1++) {
                j = i1 % 4 * (CardView.slotImages[1].getWidth() + 10);
                k = i1 / 4 * (CardView.slotImages[1].getHeight() + 5);
                g.drawImage(CardView.slotImages[0], marginX + j, 156 + k, 0);
                UiUtil.drawSoftKeys(g, -1, 5);
            }

            return;
        }
        int pageStart = pageRow * 4;
        int pageEnd = pageStart + 8;
        int upArrowY = 156 - arrowImage.getHeight();
        int downArrowY = 156 + (CardView.slotImages[0].getHeight() + 5) * 2;
        int arrowX = (240 - arrowImage.getWidth()) >> 1;
        if (pageStart > 0) {
            UiUtil.getInstance().drawRegion(g, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 5, arrowX, upArrowY);
        }
        if (pageEnd < skills.length) {
            UiUtil.getInstance().drawRegion(g, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 6, arrowX, downArrowY);
        }
        for (int index = pageStart; index < pageEnd; index++) {
            j = (index - pageStart) % 4 * (CardView.slotImages[1].getWidth() + 10);
            k = (index - pageStart) / 4 * (CardView.slotImages[1].getHeight() + 5);
            if (index < skills.length) {
                CardView.drawCard(g, marginX + j, 156 + k, skills[index].cardId);
            } else {
                g.drawImage(CardView.slotImages[0], marginX + j, 156 + k, 0);
            }
            // The selected slot is pageRow*4 + selectedSlot. The cursor shows only on frames whose
            // count is a multiple of 3, which makes it blink.
            if (index == pageRow * 4 + selectedSlot) {
                int offsetX = (CardView.slotImages[0].getWidth() - CardView.cursorImages[focusMode].getWidth()) >> 1;
                int offsetY = (CardView.slotImages[0].getHeight() - CardView.cursorImages[focusMode].getHeight()) >> 1;
                if (GameCanvas.frameCount % 3 == 0) {
                    CardView.drawCursor(g, marginX + j + offsetX, 156 + k + offsetY);
                }
            }
        }

        if (selectedSlot + pageRow * 4 < skills.length && skills[selectedSlot + pageRow * 4] != null) {
            Skill skill = skills[selectedSlot + pageRow * 4];
            // Learned skills are bits of a long, one bit per skill id. In Java the shift distance
            // on a long is taken modulo 64.
            if ((learnedSkills & 1L << skill.id) != 0L) {
                paintSkillDetail(g, skills[selectedSlot + pageRow * 4]);
            } else {
                // An unlearned skill shows its card, name, a status line and the experience it
                // costs, instead of the full detail.
                int cardY = 15 + Fonts.main.getHeight();
                SkillCardRenderer.draw(g, this, selectedSlot + pageRow * 4, 8, cardY, false);
                int y1 = 15 + Fonts.main.getHeight();
                int textX = CardView.slotImages[0].getWidth() + 25;
                g.setColor(0xffffff);
                g.drawString(skill.name, textX, y1, 0);
                y1 += Fonts.main.getHeight();
                g.drawString("\u72b6\u6001: \u672a\u5b66\u4e60", textX, y1, 0);
                y1 += Fonts.main.getHeight();
                g.drawString((new StringBuffer()).append("\u9700\u8981\u6218\u6597\u7ecf\u9a8c:").append(skill.expCost).toString(), textX, y1, 0);
            }
        }

        // Soft key 24 is offered only while the selected skill is unlearned.
        if ((learnedSkills & 1L << skills[selectedSlot + pageRow * 4].id) == 0L) {
            UiUtil.drawSoftKeys(g, 24, 5);
        } else {
            UiUtil.drawSoftKeys(g, -1, 5);
        }
        if (ConfirmDialog.visible) {
            ConfirmDialog.draw(g, dialogSelection, (new StringBuffer()).append("\u786e\u5b9a\u5b66\u4e60").append(skills[selectedSlot + pageRow * 4].name).toString());
        }
    }

    /**
     * Shows the selected skill's card, name and category label, then lets the skill draw its own
     * info below. Categories 0 to 4 have labels; any other category leaves the label empty.
     * Nothing is drawn while paused.
     */
    private void paintSkillDetail(Graphics g1, Skill skill) {
        if (GameCanvas.isPaused()) {
            return;
        }
        String name = skill.name;
        String type = "";
        switch (skill.category) {
            case 0:
                type = "\u638c\u6cd5";
                break;

            case 1:
                type = "\u5251\u6cd5";
                break;

            case 2:
                type = "\u68cd\u6cd5";
                break;

            case 3:
                type = "\u6697\u5668";
                break;

            case 4:
                type = "\u88ab\u52a8\u6280\u80fd";
                break;
        }
        int y = 10 + Fonts.main.getHeight();
        int x = CardView.slotImages[0].getWidth() + 10;
        SkillCardRenderer.draw(g1, this, selectedSlot + pageRow * 4, 5, y, false);
        g1.setColor(0xffffff);
        g1.drawString(name, x, y, 0);
        y += Fonts.main.getHeight();
        g1.drawString(type, x, y, 0);
        y += Fonts.main.getHeight();
        skill.drawInfo(g1, x, y);
    }

    /**
     * Wraps the selected skill's description to the pixel width of the eight-character sample
     * string in the main font.
     */
    private void resetSelectionLabel() {
        if (skills != null && skills[selectedSlot + pageRow * 4] != null) {
            UiUtil.wrapText(skills[selectedSlot + pageRow * 4].description, '|', Fonts.main.stringWidth("\u554a\u554a\u554a\u554a\u554a\u554a\u554a\u554a"));
        }
    }

    /**
     * Handles keys on the skill screen. Key -7 closes the screen, unless the learning confirmation
     * is open, in which case it only hides that dialog. While the dialog is open, -5 or -6 confirm
     * and -3 or -4 toggle the choice. Otherwise -5 or -6 asks to learn the selected skill, and the
     * other four keys move the cursor.
     */
    public final void handleKey(int key) {
        if (key == -7) {
            if (!ConfirmDialog.visible) {
                close();
                return;
            }
            ConfirmDialog.visible = false;
        }
        if (skills == null) {
            return;
        }
        if (ConfirmDialog.visible) {
            switch (key) {
                case -5:
                case -6:
                    if (dialogSelection == 0) {
                        Skill skill = skills[selectedSlot + pageRow * 4];
                        if (skill.flags[0] == 0) {
                            // Skills whose first flag is 0 also raise their category by
                            // 100*(level+1); a level 2 skill adds 300.
                            raiseSkill(skill.category, 100 * (skill.level + 1));
                        }
                        // No new experience check is needed here: the dialog only opens for an
                        // unlearned skill whose cost is at most expPoints.
                        expPoints -= skill.expCost;
                        learnedSkills |= 1L << skill.id;
                        GameRecord.mark(1, skill.id);
                        // Unless card mode is 1, the skill's card is queued and a toast is shown.
                        if (GameCanvas.instance.options.cardMode != 1) {
                            GameCanvas.instance.pendingCard = skill.cardId;
                            GameCanvas.instance.showToast((new StringBuffer()).append("\u83b7\u5f97\u5361\u7247:").append(skill.name).toString());
                        }
                    } else if (dialogSelection == 1) {
                        ConfirmDialog.visible = false;
                    }
                    dirty = true;
                    ConfirmDialog.visible = false;
                    break;
                case -3:
                case -4:
                    // Toggles between the two dialog choices.
                    dialogSelection = dialogSelection != 0 ? 0 : 1;
                    return;
            }
            return;
        }
        // Absolute index before the key, compared afterwards to decide whether the screen and the
        // wrapped description need refreshing.
        int pos = selectedSlot + pageRow * 4;
        switch (key) {
            case -6:
            case -5:
            {
                Skill current = skills[selectedSlot + pageRow * 4];
                if ((learnedSkills & 1L << current.id) == 0L) {
                    if (current.expCost <= expPoints) {
                        ConfirmDialog.visible = true;
                        dialogSelection = 0;
                    } else {
                        GameCanvas.instance.showToast("\u6b66\u529f\u7ecf\u9a8c\u4e0d\u8db3");
                    }
                }
                break;
            }

            case -3:
            {
                if (selectedSlot > 0) {
                    selectedSlot--;
                } else if (pageRow > 0) {
                    pageRow--;
                    // Moving back from slot 0 scrolls up one row and lands on the row's last slot.
                    // From pageRow 1, slot 0 (index 4), this gives pageRow 0, slot 3 (index 3).
                    selectedSlot += 3;
                }
                break;
            }

            case -4:
                selectedSlot = advanceCursor(selectedSlot, skills.length);
                break;

            case -2:
                selectedSlot = nextColumn(selectedSlot, skills.length);
                break;

            case -1:
                selectedSlot = prevColumn(selectedSlot);
                break;
        }

        if (selectedSlot + pageRow * 4 != pos) {
            dirty = true;
            resetSelectionLabel();
        }
    }

    /**
     * Draws the bag. The title depends on screenMode, and the item list depends on the tab: 0
     * martial arts, 1 equipment, 2 consumables. Items fill a 6x4 grid at (15,148) starting at
     * index pageRow*6. Equipped items get a mark, the cursor shows while focusMode is 1, and the
     * cursor item's details appear at the top. The dialog takes priority over the message, and the
     * message over the number picker.
     */
    public final void paintBag(Graphics g) {
        dirty = true;
        fillBackground(g, 0, 0, 240, 320);
        if (screenMode == 0) {
            Panels.drawTitle(g, "\u80cc\u5305");
        } else if (screenMode == 2) {
            Panels.drawTitle(g, "\u9001\u793c");
        } else {
            Panels.drawTitle(g, "\u51fa\u552e");
        }
        if (focusMode == 0) {
        }
        paintTabBar(g, 116);
        Vector cl = null;
        switch (currentTab) {
            case 0:
                cl = martialArts;
                break;

            case 1:
                cl = equipment;
                break;

            case 2:
                cl = consumables;
                break;
        }
        int cellW = Panels.cellImage.getWidth();
        int cellH = Panels.cellImage.getHeight();
        int x = 15;
        int y = 148;
        paintGrid(g, x, y);
        int goldY = y + cellH * 4 + 2;
        g.setColor(0xffffff);
        // Gold is right-aligned with a 10-pixel margin, 2 pixels below the grid.
        g.drawString((new StringBuffer()).append("\u91d1\u94b1\uff1a").append(gold).toString(), 240 - Fonts.main.stringWidth((new StringBuffer()).append("\u91d1\u94b1\uff1a").append(gold).toString()) - 10, goldY, 0);
        int offsetX = 0;
        int offsetY = 0;
        int size = cl.size();
        int pageStart = pageRow * 6;
        int pageEnd = pageStart + 24;
        for (int i = pageStart; i < pageEnd && i < size; i++) {
            Item item = (Item) cl.elementAt(i);
            try {
                // Subtraction binds before the shift, so this centres the icon: a 38-pixel cell
                // and a 32-pixel icon give an offset of 3.
                offsetX = cellW - item.icon.getWidth() >> 1;
                offsetY = cellH - item.icon.getHeight() >> 1;
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            // Clips to the cell interior so a large icon cannot spill into its neighbours.
            g.setClip(x + (i - pageStart) % 6 * cellW + offsetX + 2, y + (i - pageStart) / 6 * cellH + offsetY + 2, cellW - 1, cellH - 1);
            g.drawImage(item.icon, x + (i - pageStart) % 6 * cellW + offsetX, y + (i - pageStart) / 6 * cellH + offsetY, 0);
            g.setClip(0, 0, 240, 320);
            // Compares by identity, so only the exact instances held in the equipped slots get the
            // mark.
            if (item == equipped[0] || item == equipped[1]) {
                int px = x + (i - pageStart) % 6 * cellW + offsetX + cellW - equippedMark.getWidth();
                int py = y + (i - pageStart) / 6 * cellH + offsetY + 2;
                g.drawImage(equippedMark, px, py, 0);
            }
        }

        if (focusMode == 1) {
            // cursorColumn is the cell index 0 to 23 on the page: %6 gives the column and /6 the
            // row.
            paintCursor(g, x + cursorColumn % 6 * cellW, y + cursorColumn / 6 * cellH);
        }

        // Details appear only when the cursor cell holds an item.
        if (cursorColumn + pageStart < cl.size()) {
            paintItemDetails(g, (Item) cl.elementAt(cursorColumn + pageStart), cursorColumn + pageStart);
        }
        if (dialogShown) {
            paintDialog(g);
        } else if (messageShown) {
            paintMessage(g);
        } else if (numberInputShown) {
            numberInput.paint(g);
        }

    }

    /**
     * Draws the blinking cursor centred in a 38-pixel box. The frame flips between 0 and 1 once at
     * least 240 ms have passed, checked only when painting.
     */
    public static void paintCursor(Graphics g, int x, int y) {
        int x2 = (38 - cursorFrames[cursorFrame].getWidth()) >> 1;
        int y2 = (38 - cursorFrames[cursorFrame].getHeight()) >> 1;
        g.drawImage(cursorFrames[cursorFrame], x + x2, y + y2, 0);
        if (System.currentTimeMillis() - lastCursorSwitch >= 240L) {
            cursorFrame = cursorFrame != 0 ? 0 : 1;
            lastCursorSwitch = System.currentTimeMillis();
        }
    }

    /**
     * Centres a box 20 pixels wider than the text and twice the font height on the 240x320 screen,
     * with the text centred vertically inside.
     */
    private void paintMessage(Graphics g) {
        int width = Fonts.main.stringWidth(messageText) + 20;
        int height = Fonts.main.getHeight() * 2;
        int x = 240 - width >> 1;
        int y = 320 - height >> 1;
        Panels.drawBox(g, x, y, width, height);
        g.drawString(messageText, x + 10, y + (height - Fonts.main.getHeight() >> 1), 0);
    }

    /**
     * Draws the 175x74 dialog box at (32,123) with the text centred, and two buttons at x 47 and x
     * 144, the focused one highlighted. Each button's icon is drawn at the button's x plus the
     * button image width. Both icons are centred vertically using the first icon's height.
     */
    private void paintDialog(Graphics g) {
        int dialogY = 123;
        if (GameCanvas.isPaused()) {
            return;
        }
        Panels.drawBox(g, 32, dialogY, 175, 74);
        int titleX = 32 + (175 - Fonts.main.stringWidth(dialogText) >> 1);
        g.setColor(0xffffff);
        g.drawString(dialogText, titleX, dialogY + 10, 0);
        switch (dialogFocus) {
            case 0:
                UiUtil.drawButton(g, 47, dialogY + 45, iconImages[7].getWidth(), true);
                UiUtil.drawButton(g, 144, dialogY + 45, iconImages[7].getWidth(), false);
                break;

            case 1:
                UiUtil.drawButton(g, 47, dialogY + 45, iconImages[7].getWidth(), false);
                UiUtil.drawButton(g, 144, dialogY + 45, iconImages[7].getWidth(), true);
                break;
        }
        int x1 = 0;
        int x2 = 0;
        x1 = 47 + buttonImage.getWidth();
        x2 = 144 + buttonImage.getWidth();
        int y = dialogY + 45 + (buttonImage.getHeight() - iconImages[dialogButtons[0]].getHeight() >> 1);
        g.drawImage(iconImages[dialogButtons[0]], x1, y, 0);
        g.drawImage(iconImages[dialogButtons[1]], x2, y, 0);
    }

    /**
     * Writes two text lines and the description at the top of the bag. A non-negative index means
     * a bag entry, and its count comes from the array matching the item type; a negative index
     * shows the buy price instead. In sell mode, bag entries also get their sell price appended to
     * the second line.
     */
    public final void paintItemDetails(Graphics g1, Item item, int index) {
        String line1 = null;
        String line2 = null;
        switch (item.type) {
            case 0:
                // Type 0 with effectValue 0 gets a fixed label; otherwise the percentage of
                // effectValue is shown.
                if (item.effectValue == 0) {
                    line2 = "\u4e00\u79cd\u5546\u54c1";
                } else {
                    line2 = (new StringBuffer()).append("\u56de\u590d").append(item.effectValue).append("%\u4f53\u529b").toString();
                }
                if (index >= 0) {
                    line1 = (new StringBuffer()).append(item.name).append("               ").append("\u6570\u91cf:").append(consumableCounts[index]).toString();
                } else {
                    line1 = (new StringBuffer()).append(item.name).append("          ").append("\u4ef7\u683c:").append(item.buyPrice()).toString();
                }
                break;

            case 1:
                if (item.effectValue == 0) {
                    line2 = "";
                } else if (item.effectValue < 0) {
                    line2 = (new StringBuffer()).append("\u51cf\u5c11").append(Math.abs(item.effectValue)).append("%\u4f53\u529b").toString();
                } else {
                    line2 = (new StringBuffer()).append("\u56de\u590d").append(item.effectValue).append("%\u4f53\u529b").toString();
                }
                if (index >= 0) {
                    line1 = (new StringBuffer()).append(item.name).append("           ").append("\u6570\u91cf:").append(consumableCounts[index]).toString();
                } else {
                    line1 = (new StringBuffer()).append(item.name).append("          ").append("\u4ef7\u683c:").append(item.buyPrice()).toString();
                }
                break;

            case 2:
                line2 = (new StringBuffer()).append("\u6b66\u529f+").append(item.martialBonus).toString();
                if (index >= 0) {
                    line1 = (new StringBuffer()).append(item.name).append("             ").append("\u6570\u91cf:").append(martialArtCounts[index]).toString();
                } else {
                    line1 = (new StringBuffer()).append(item.name).append("          ").append("\u4ef7\u683c:").append(item.buyPrice()).toString();
                }
                break;

            case 3:
                line2 = (new StringBuffer()).append("\u5185\u529f+").append(item.effectValue).append(",\u8f7b\u529f+").append(item.lightnessBonus).toString();
                if (index >= 0) {
                    line1 = (new StringBuffer()).append(item.name).append("           ").append("\u6570\u91cf:").append(equipmentCounts[index]).toString();
                } else {
                    line1 = (new StringBuffer()).append(item.name).append("          ").append("\u4ef7\u683c:").append(item.buyPrice()).toString();
                }
                break;

            case 4:
                // Type 4 items are stored in consumables, so their count is read from
                // consumableCounts.
                if (index >= 0) {
                    line1 = (new StringBuffer()).append(item.name).append("          ").append("\u6570\u91cf:").append(consumableCounts[index]).toString();
                } else {
                    line1 = (new StringBuffer()).append(item.name).append("          ").append("\u4ef7\u683c:").append(item.buyPrice()).toString();
                }
                line2 = "\u7528\u4e8e\u914d\u836f";
                break;
        }
        if (screenMode == 1 && index >= 0) {
            line2 = (new StringBuffer()).append(line2).append(",\u4ef7\u683c:").append(item.sellPrice()).toString();
        }

        int y = 0;
        y = 4 + Fonts.main.getHeight() + 3;
        g1.setColor(0xffffff);
        g1.drawString(line1, 15, y, 0);
        if (line2 != null) {
            y += Fonts.main.getHeight();
            g1.drawString(line2, 15, y, 0);
        }
        item.drawDescription(g1, 15, y + Fonts.main.getHeight());
    }

    /**
     * Draws a 6-column by 4-row block of cell images, with 2-pixel shade lines along the bottom
     * and right edges.
     */
    public static void paintGrid(Graphics g, int x, int y) {
        int w = Panels.cellImage.getWidth();
        int h = Panels.cellImage.getHeight();
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 4; j++) {
                g.drawImage(Panels.cellImage, x + i * w, y + j * h, 0);
            }
        }
        g.setColor(13619694);
        g.fillRect(x, y + h * 4, w * 6 + 2, 2);
        g.fillRect(x + w * 6, y, 2, h * 4);
    }

    /**
     * Builds one image for each tab code: codes 15, 16 and 17 use the dedicated tab images, 18 to
     * 21 stay null so paintTabBar draws a text label, and any other code indexes iconImages.
     * Returns null when no tabs are set.
     */
    private static Image[] buildIconArray() {
        if (tabTypes == null) {
            return null;
        }
        Image images[] = null;
        images = new Image[tabTypes.length];
        for (int i = 0; i < tabTypes.length; i++) {
            switch (tabTypes[i]) {
                case 15:
                    images[i] = skillsTabImage;
                    break;

                case 16:
                    images[i] = statsTabImage;
                    break;

                case 17:
                    images[i] = equipTabImage;
                    break;

                case 18:
                case 19:
                case 20:
                case 21:
                    break;

                default:
                    images[i] = iconImages[tabTypes[i]];
                    break;
            }
        }

        return images;
    }

    /**
     * Draws up to three tabs starting at tabScroll, highlighting the slot that equals currentTab,
     * which counts within the visible window. Arrows are drawn only when there is more than one
     * tab. After a move, the arrow on that side is drawn 4 pixels further out for one paint; the
     * flag is then cleared and a repaint requested so it returns to place. Two separator lines go
     * under the tabs.
     */
    public static void paintTabBar(Graphics g, int y) {
        Image icons[] = null;
        Image backgrounds[] = null;
        backgrounds = new Image[3];
        icons = buildIconArray();
        if (icons == null) {
            return;
        }
        for (int i = 0; i < backgrounds.length; i++) {
            if (currentTab == i) {
                backgrounds[i] = tabBackgrounds[1];
            } else {
                backgrounds[i] = tabBackgrounds[0];
            }
        }

        if (tabTypes.length > 1) {
            if (leftArrowShift == 0) {
                g.drawImage(arrowImage, 2, y + 3, 0);
            } else {
                g.drawImage(arrowImage, -2, y + 3, 0);
                leftArrowShift = 0;
                dirty = true;
            }
        }
        int x = 2 + (arrowImage.getWidth() + 2);
        // Icons are indexed by the absolute tab position j, while the background uses the window
        // slot j - tabScroll.
        for (int j = tabScroll; j < tabScroll + 3 && j < tabTypes.length; j++) {
            g.drawImage(backgrounds[j - tabScroll], x, y, 0);
            if (icons[j] == null) {
                String s = labelForType(tabTypes[j]);
                g.setColor(0);
                g.drawString(s, x + (backgrounds[j - tabScroll].getWidth() - Fonts.main.stringWidth(s) >> 1), y + (backgrounds[j - tabScroll].getHeight() - Fonts.main.getHeight() >> 1), 0);
            } else {
                g.drawImage(icons[j], x + (backgrounds[j - tabScroll].getWidth() - icons[j].getWidth() >> 1), y + (backgrounds[j - tabScroll].getHeight() - icons[j].getHeight() >> 1), 0);
            }
            x += backgrounds[j - tabScroll].getWidth();
        }

        x += 2;
        if (tabTypes.length > 1) {
            if (rightArrowShift == 0) {
                UiUtil.getInstance().drawRegion(g, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2, x, y + 3);
            } else {
                UiUtil.getInstance().drawRegion(g, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2, x + 4, y + 3);
                rightArrowShift = 0;
                dirty = true;
            }
        }
        y += backgrounds[0].getHeight() + 2;
        g.setColor(13619694);
        g.fillRect(10, y, 219, 1);
        g.fillRect(10, y + 2, 219, 1);
    }

    /**
     * Text labels for tab codes 18 to 21; every other code gets null.
     */
    private static String labelForType(int type) {
        switch (type) {
            case 18:
                return "\u65e5\u5fd7";

            case 19:
                return "\u4efb\u52a11";

            case 20:
                return "\u4efb\u52a12";

            case 21:
                return "\u4efb\u52a13";
        }
        return null;
    }

    /**
     * Runs the two-digit quantity picker used when selling, with the selected stack count as the
     * maximum. -2 lowers the active digit (digitIndex 0 is ones, 1 is tens) but not below 0. -1
     * raises it to at most 9, then clamps the total to the maximum. -5 swaps the picker for the
     * sell confirmation, and -7 cancels.
     */
    private void handleNumberInput(int key) {
        int max = getSelectedCount();
        // The tens limit is capped at 9 because the picker holds at most 99.
        int maxTens = Math.min(max / 10, 9);
        int maxOnes = max % 10;
        switch (key) {
            case -7:
                numberInputShown = false;
                dirty = true;
                break;

            case -5:
                Item item = getSelectedItem();
                showDialog(new int[]{
                    11, 6
                }, item.name);
                numberInputShown = false;
                return;

            case -3:
            case -4:
                numberInput.handleKey(key);
                return;

            case -2:
                switch (numberInput.digitIndex) {
                    case 0:
                        if (numberInput.ones > 0) {
                            numberInput.ones--;
                        }
                        break;

                    case 1:
                        if (numberInput.tens > 0) {
                            numberInput.tens--;
                        }
                        break;
                }
                numberInput.value = numberInput.tens * 10 + numberInput.ones;
                return;

            case -1:
                switch (numberInput.digitIndex) {
                    case 0:
                        numberInput.ones = Math.min(++numberInput.ones, 9);
                        break;

                    case 1:
                        numberInput.tens = Math.min(++numberInput.tens, 9);
                        break;
                }
                numberInput.value = numberInput.tens * 10 + numberInput.ones;
                // For a maximum of 37 and a value of 29, raising tens gives 39, which is reset to
                // tens 3, ones 7, value 37.
                if (numberInput.value > max) {
                    numberInput.tens = maxTens;
                    numberInput.ones = maxOnes;
                    numberInput.value = max;
                }
                return;
        }
    }

    /**
     * Handles bag keys in priority order: an open dialog, then a message (any key dismisses it),
     * then the number picker, then -7 to close. After that the key goes to the tab bar or the grid
     * according to focusMode.
     */
    public final void handleTabKey(int key) {
        if (dialogShown) {
            handleDialogKey(key);
            return;
        }
        if (messageShown) {
            messageShown = false;
            messageText = null;
            return;
        }
        if (numberInputShown) {
            handleNumberInput(key);
            return;
        }
        if (key == -7) {
            close();
            return;
        }
        switch (focusMode) {
            case 0:
                // From the tab bar, -2 moves focus into the item grid.
                if (key == -2) {
                    focusMode = 1;
                    dirty = true;
                    return;
                }
                int posBefore = currentTab;
                handleTabSwitchKey(key);
                // Changing tab resets the page and cursor, because the old position may not exist
                // in the new list.
                if (posBefore != currentTab) {
                    pageRow = 0;
                    cursorColumn = 0;
                }
                break;

            case 1:
                handleItemKey(key);
                break;
        }
    }

    /**
     * -7 closes the dialog without acting, -3 and -4 switch the focused button, and -5 runs its
     * action. The dialog then closes unless the action left pendingAction at 1.
     */
    private void handleDialogKey(int key) {
        switch (key) {
            case -7:
                dialogShown = false;
                dirty = true;
                break;

            case -5:
                executeDialogAction();
                if (pendingAction == 0) {
                    dialogShown = false;
                }
                return;

            case -3:
            case -4:
                dialogFocus = dialogFocus != 0 ? 0 : 1;
                break;
        }
    }

    /**
     * Confirms a give or discard. In give mode, one unit of the selected item goes to the current
     * NPC: it is unequipped first if needed, its sell price is kept in lastLearnedId, the screen
     * closes and the script resumes. Otherwise a pending discard removes the whole stack under the
     * cursor from the current tab's list and clears pendingAction.
     */
    private void executeSelected() {
        if (GameCanvas.isBusy()) {
            return;
        }
        switch (screenMode) {
            case 2:
                Npc npc = GameCanvas.instance.getNpc(Scene.currentNpcId);
                Item selected = getSelectedItem();
                selected.giveTo(npc);
                // Unequipping before reduceItem means removeItemAt will not find the item in an
                // equipped slot.
                if (selected == equipped[0]) {
                    unequipSlot(0);
                } else if (selected == equipped[1]) {
                    unequipSlot(1);
                }
                reduceItem(cursorColumn + pageRow * 6, 1);
                lastLearnedId = selected.sellPrice();
                GameCanvas.instance.getNpc(ConfirmDialog.returnState);
                close();
                GameCanvas.instance.resumeScript(1);
                return;
        }

        if (pendingAction == 1) {
            switch (currentTab) {
                case 0:
                    removeItemAt(martialArts, martialArtCounts, cursorColumn + pageRow * 6);
                    break;

                case 1:
                    removeItemAt(equipment, equipmentCounts, cursorColumn + pageRow * 6);
                    break;

                case 2:
                    if (((Item) consumables.elementAt(cursorColumn + pageRow * 6)).kind == 1) {
                        // The kind 1 unit total must drop by the whole stack before removal,
                        // because removal shifts the counts.
                        usedConsumables -= consumableCounts[cursorColumn + pageRow * 6];
                    }
                    removeItemAt(consumables, consumableCounts, cursorColumn + pageRow * 6);
                    break;
            }
            pendingAction = 0;
        }
    }

    /**
     * Runs the action of the focused button code. 11 sells the picked quantity for gold. 13
     * unequips the slot matching the tab. 9 equips martial or equipment items. 8 uses a
     * consumable. 7 confirms a give or discard. 5 and 6 just close. 4 starts the discard
     * confirmation. Nothing happens when the cursor is past the list end.
     */
    private void executeDialogAction() {
        Item item = getSelectedItem();
        if (item == null) {
            return;
        }
        switch (dialogButtons[dialogFocus]) {
            case 11:
                // Uses the picker value, which may be 0, in which case no units are removed and no
                // gold is added.
                reduceItem(cursorColumn + pageRow * 6, numberInput.value);
                addGold(numberInput.value * item.sellPrice());
                messageShown = true;
                messageText = "\u4ea4\u6613\u6210\u529f";
                dirty = true;
                return;

            case 13:
                // currentTab doubles as the slot: tab 0 (martial arts) is slot 0 and tab 1
                // (equipment) is slot 1.
                unequipSlot(currentTab);
                messageShown = true;
                messageText = "\u5378\u8f7d\u6210\u529f";
                dialogShown = false;
                return;

            case 9:
                if (item.type == 2 || item.type == 3) {
                    equipItem(item);
                    messageShown = true;
                    messageText = "\u88c5\u5907\u6210\u529f";
                    dialogShown = false;
                }
                return;

            case 8:
                // Status flag 1 is cleared and the status effects reapplied before healing.
                if (statusFlag == 1) {
                    statusFlag = 0;
                    applyStatusEffects();
                }
                int dot = 0;
                if (item.type == 1) {
                    // Heals effectValue percent of maxHp, rounded down, capped at maxHp. With
                    // maxHp 1190 and effect 25 this heals 297.
                    dot = item.effectValue * maxHp / 100;
                } else if (item.type == 0) {
                    dot = item.effectValue * maxHp / 100;
                }
                hp = Math.min(hp + dot, maxHp);
                if (item.kind == 1) {
                    usedConsumables--;
                }
                // Button 8 is offered only from the consumables tab, so one unit is taken from
                // that list.
                decrementItem(consumables, consumableCounts, cursorColumn + pageRow * 6);
                dirty = true;
                return;

            case 7:
                executeSelected();
                return;

            case 5:
            case 6:
                dialogShown = false;
                dirty = true;
                return;

            case 4:
                // Sets pendingAction before opening the confirmation, so handleDialogKey keeps the
                // new dialog open.
                pendingAction = 1;
                String s = "\u662f\u5426\u4e22\u5f03";
                showDialog(new int[]{
                    7, 5
                }, s);
                return;
        }
    }

    /**
     * Removes count units at index from the current tab's list, one at a time. Precondition: count
     * must not exceed the stack, because once the entry is removed the next entry shifts into
     * index and would be decremented too. Callers pass 1, or a picker value clamped to the stack.
     */
    public final void reduceItem(int index, int count) {
        switch (currentTab) {
            case 0:
                for (int i = 0; i < count; i++) {
                    decrementItem(martialArts, martialArtCounts, index);
                }

                return;
            case 1:
                for (int i = 0; i < count; i++) {
                    decrementItem(equipment, equipmentCounts, index);
                }

                break;

            case 2:
                Item ct = (Item) consumables.elementAt(index);
                if (ct.kind == 1) {
                    // The kind 1 total drops by the full count up front, matching the units
                    // removed below.
                    usedConsumables -= count;
                }
                for (int i = 0; i < count; i++) {
                    decrementItem(consumables, consumableCounts, index);
                }
                break;
        }
    }

    /**
     * Empties an equipped slot and recomputes the stats. Slot 0 also resets the weapon category to
     * 0; slot 1 has no extra step.
     */
    private void unequipSlot(int type) {
        switch (type) {
            case 0:
                resetWeaponCategory(0);
                break;

            case 1:
                break;
        }
        equipped[type] = null;
        recalculateStats();
    }

    /**
     * Type 2 items go into slot 0 and set the weapon category; type 3 items go into slot 1. Any
     * other type only triggers the stat recomputation. Nothing happens while paused.
     */
    public final void equipItem(Item item) {
        if (GameCanvas.isPaused()) {
            return;
        }
        switch (item.type) {
            case 2:
                weaponCategory = item.weaponCategory;
                equipped[0] = item;
                break;

            case 3:
                equipped[1] = item;
                break;
        }
        recalculateStats();
    }

    /**
     * Refreshes every skill when flag is set. Otherwise only skills in the current weapon category
     * or at level 0 are refreshed.
     */
    public final void refreshItems(boolean flag) throws Exception {
        if (skills == null) {
            return;
        }
        for (int i = 0; i < skills.length; i++) {
            if (flag || skills[i].category == weaponCategory || skills[i].level == 0) {
                skills[i].refresh();
            }
        }
    }

    /**
     * Loads the icon for every item held in the three lists.
     */
    public static void updateItems() throws Exception {
        Item item = null;
        for (int i1 = 0; i1 < consumables.size(); i1++) {
            item = (Item) consumables.elementAt(i1);
            item.loadIcon();
        }
        for (int i1 = 0; i1 < martialArts.size(); i1++) {
            item = (Item) martialArts.elementAt(i1);
            item.loadIcon();
        }
        for (int i1 = 0; i1 < equipment.size(); i1++) {
            item = (Item) equipment.elementAt(i1);
            item.loadIcon();
        }
    }

    /**
     * Returns the item at index in the list for the type, or null when the index is past the end
     * or the type is not 0 to 3. The index must not be negative: only the upper bound is checked
     * before elementAt.
     */
    public static Item getItem(int index, int type) {
        switch (type) {
            case 2:
                return index >= martialArts.size() ? null : (Item) martialArts.elementAt(index);

            case 3:
                return index >= equipment.size() ? null : (Item) equipment.elementAt(index);

            case 0:
            case 1:
                return index >= consumables.size() ? null : (Item) consumables.elementAt(index);
        }
        return null;
    }

    /**
     * The item under the bag cursor, chosen by tab: 0 martial arts, 1 equipment, 2 consumables.
     * Type 0 is passed for the consumables tab because getItem sends types 0 and 1 to that list.
     */
    private Item getSelectedItem() {
        int index = cursorColumn + pageRow * 6;
        int type = 0;
        switch (currentTab) {
            case 0:
                type = 2;
                break;

            case 1:
                type = 3;
                break;

            case 2:
                type = 0;
                break;
        }
        return getItem(index, type);
    }

    /**
     * Stack size under the bag cursor; 0 when paused or when the cursor is past the list end.
     */
    private int getSelectedCount() {
        if (GameCanvas.isPaused()) {
            return 0;
        }
        int i = cursorColumn + pageRow * 6;
        int cnt = 0;
        switch (currentTab) {
            case 0:
                cnt = i >= martialArts.size() ? 0 : martialArtCounts[i];
                break;

            case 1:
                cnt = i >= equipment.size() ? 0 : equipmentCounts[i];
                break;

            case 2:
                cnt = i >= consumables.size() ? 0 : consumableCounts[i];
                break;
        }
        return cnt;
    }

    /**
     * Quantity held of the item with this type and id, or 0 when it is not held. Types other than
     * 2 and 3 search consumables, and the type must match as well.
     */
    public static int countItem(int type, int baseId) {
        Vector items = null;
        Item item = null;
        int[] counts = null;
        switch (type) {
            case 2:
                items = martialArts;
                counts = martialArtCounts;
                break;

            case 3:
                items = equipment;
                counts = equipmentCounts;
                break;

            default:
                items = consumables;
                counts = consumableCounts;
                break;
        }
        for (int i = 0; i < items.size(); i++) {
            if ((item = (Item) items.elementAt(i)).id == baseId && item.type == type) {
                return counts[i];
            }
        }

        return 0;
    }

    /**
     * Removes the entry at index and its count. An equipped item has its slot cleared. For
     * consumables, selectedConsumableIndex is cleared when its item goes, or moved down when a
     * later entry shifts. The counts after index shift left and the last slot is zeroed, so
     * [3,1,5,0] with index 1 becomes [3,5,0,0].
     */
    private void removeItemAt(Vector list, int[] counts, int index) {
        Item item = (Item) list.elementAt(index);
        if (item == equipped[0]) {
            equipped[0] = null;
        } else if (item == equipped[1]) {
            equipped[1] = null;
        } else if (item.type == 0 || item.type == 1) {
            if (item.kind == 2) {
                selectedConsumableIndex = -1;
            } else if (selectedConsumableIndex > index) {
                selectedConsumableIndex--;
            }
        }
        list.removeElementAt(index);
        item.release();
        dirty = true;
        for (int i = index; i < counts.length - 1; i++) {
            counts[i] = counts[i + 1];
        }
        counts[counts.length - 1] = 0;
    }

    /**
     * Takes one unit from the entry at index, removing the entry when it was the last unit. An
     * index past the array, or an empty slot, leaves everything unchanged.
     */
    private void decrementItem(Vector list, int[] counts, int index) {
        if (index >= counts.length || counts[index] <= 0) {
            return;
        }
        if (counts[index] > 1) {
            counts[index]--;
        } else {
            removeItemAt(list, counts, index);
        }
    }

    /**
     * Opens the picker preset to the full stack: a count of 37 gives tens 3 and ones 7.
     */
    private void openNumberInput(int cnt) {
        numberInputShown = true;
        numberInput.tens = cnt / 10;
        numberInput.ones = cnt % 10;
        numberInput.value = numberInput.tens * 10 + numberInput.ones;
    }

    /**
     * Handles keys in the bag grid. -1 and -2 move by rows of 6, -3 and -4 move by one cell, and
     * each scrolls at the page edges. -5 opens the action suited to the tab and screenMode. Each
     * dialog opened here sets pendingAction to 0, so no earlier discard carries over.
     */
    private void handleItemKey(int key) {
        Item current;
        switch (key) {
            case -1:
                cursorColumn = prevRowCursor(cursorColumn, 6);
                dirty = true;
                return;

            case -2:
                cursorColumn = nextGridRow(cursorColumn, getCurrentItemCount(), 4, 6);
                dirty = true;
                return;

            case -3:
                if (cursorColumn > 0) {
                    cursorColumn--;
                } else if (pageRow > 0) {
                    // Scrolls up one row and lands on the last cell of the top row. From pageRow
                    // 2, cell 0 (index 12), this gives pageRow 1, cell 5 (index 11).
                    pageRow--;
                    cursorColumn = 5;
                }
                dirty = true;
                return;

            case -4:
                cursorColumn = advanceGrid(cursorColumn, getCurrentItemCount(), 4, 6);
                dirty = true;
                return;

            case -5:
            {
                int i = cursorColumn + pageRow * 6;
                switch (currentTab) {
                    case 0:
                        if (i < martialArts.size()) {
                            current = (Item) martialArts.elementAt(i);
                            int count = getSelectedCount();
                            // Selling opens the picker only when at least one unit is held; give
                            // mode asks to confirm the gift.
                            if (screenMode == 1 && count >= 1) {
                                openNumberInput(count);
                            } else if (screenMode == 2) {
                                String s1 = (new StringBuffer()).append("\u786e\u5b9a\u9001\u51fa").append(current.name).append("?").toString();
                                showDialog(new int[]{
                                    7, 6
                                }, s1);
                            } else if (current == equipped[0]) {
                                showDialog(new int[]{
                                    13, 4
                                }, current.name);
                            } else {
                                showDialog(new int[]{
                                    9, 4
                                }, current.name);
                            }
                            pendingAction = 0;
                        }
                        break;

                    case 1:
                        if (i < equipment.size()) {
                            current = (Item) equipment.elementAt(i);
                            int count = getSelectedCount();
                            if (screenMode == 1 && count >= 1) {
                                openNumberInput(count);
                            } else if (screenMode == 2) {
                                String s1 = (new StringBuffer()).append("\u786e\u5b9a\u9001\u51fa").append(current.name).append("?").toString();
                                showDialog(new int[]{
                                    7, 6
                                }, s1);
                            } else if (current == equipped[1]) {
                                showDialog(new int[]{
                                    13, 4
                                }, current.name);
                            } else {
                                showDialog(new int[]{
                                    9, 4
                                }, current.name);
                            }
                            pendingAction = 0;
                        }
                        break;

                    case 2:
                        if (i < consumables.size()) {
                            current = (Item) consumables.elementAt(i);
                            int count = getSelectedCount();
                            if (screenMode == 1 && count >= 1) {
                                openNumberInput(count);
                            } else if (screenMode == 2) {
                                String s1 = (new StringBuffer()).append("\u786e\u5b9a\u9001\u51fa").append(current.name).append("?").toString();
                                showDialog(new int[]{
                                    7, 6
                                }, s1);
                            } else {
                                // Consumables that heal (type 1, or type 0 kind 0, with a positive
                                // effect) get a use button and a discard button.
                                if ((current.type == 1 || current.type == 0 && current.kind == 0) && current.effectValue > 0) {
                                    showDialog(new int[]{
                                        8, 4
                                    }, current.name);
                                    pendingAction = 0;
                                    return;
                                }
                                // Other type 0 items can only be discarded. Type 1 items with a
                                // negative effect show a warning message. Anything else does
                                // nothing.
                                if (current.type == 0) {
                                    showDialog(new int[]{
                                        4, 5
                                    }, current.name);
                                    pendingAction = 0;
                                } else if (current.type == 1 && current.effectValue < 0) {
                                    messageText = "\u5efa\u8bae\u4e0d\u8981\u98df\u7528\u3002";
                                    messageShown = true;
                                }
                            }
                        }
                        break;
                }
                break;
            }
        }
    }

    /**
     * Moves the skill cursor down a row of 4 in the 2-row grid. From the top row it moves only if
     * a skill exists below. From the bottom row it scrolls one row instead, keeping the cursor.
     * For example, pageRow 0, slot 5, 14 skills: index 9 exists, so pageRow becomes 1 and the
     * cursor points at index 9.
     */
    private int nextColumn(int cursor, int size) {
        if (cursor < 4) {
            if (cursor + 4 + pageRow * 4 < size) {
                cursor += 4;
            }
            return cursor;
        }

        if (cursor + (pageRow + 1) * 4 <= size - 1) {
            pageRow++;
        }
        return cursor;
    }

    /**
     * Same as nextColumn for any grid size. In the bag (4 rows of 6) cells below 18 move down when
     * an item exists there, and cells 18 to 23 scroll the page by a row instead.
     */
    private int nextGridRow(int cursor, int size, int rows, int cols) {
        if (cursor < cols * (rows - 1)) {
            if (cursor + cols + pageRow * cols < size) {
                cursor += cols;
            }
            return cursor;
        }

        if (cursor + (pageRow + 1) * cols <= size - 1) {
            pageRow++;
        }
        return cursor;
    }

    /**
     * Moves the skill cursor up a row, or scrolls up one row. At the top row of the first page it
     * hands focus back to the tab bar.
     */
    private int prevColumn(int cursor) {
        if (cursor >= 4) {
            cursor -= 4;
        } else if (pageRow > 0) {
            pageRow--;
        } else {
            focusMode = 0;
        }
        return cursor;
    }

    /**
     * Row-up move for a grid with cols columns, with the same hand-back to the tab bar as
     * prevColumn. It returns cell 0 while paused.
     */
    private int prevRowCursor(int cursor, int cols) {
        if (GameCanvas.isPaused()) {
            return 0;
        }

        if (cursor >= cols) {
            cursor -= cols;
        } else if (pageRow > 0) {
            pageRow--;
        } else {
            focusMode = 0;
        }
        return cursor;
    }

    /**
     * Moves right through the 8 visible skill slots. At slot 7, with more skills left, it scrolls
     * one row and steps back 3, so the index still rises by one: slot 7 (index 7) becomes pageRow
     * 1, slot 4 (index 8).
     */
    private int advanceCursor(int cursor, int size) {
        if (cursor < 7 && cursor + pageRow * 4 < size - 1) {
            cursor++;
        } else if (cursor + pageRow * 4 < size - 1) {
            cursor -= 3;
            pageRow++;
        }
        return cursor;
    }

    /**
     * Same as advanceCursor for any grid. In the bag, cell 23 becomes cell 18 on the next page
     * row, moving from index 23 to 24. It stops at the last item.
     */
    private int advanceGrid(int cursor, int size, int rows, int cols) {
        if (cursor < rows * cols - 1 && cursor + pageRow * cols < size - 1) {
            cursor++;
        } else if (cursor + pageRow * cols < size - 1) {
            cursor -= cols - 1;
            pageRow++;
        }
        return cursor;
    }

    /**
     * Size of the list shown by the current bag tab; 0 for any other tab value.
     */
    private static int getCurrentItemCount() {
        switch (currentTab) {
            case 0:
                return martialArts.size();

            case 1:
                return equipment.size();

            case 2:
                return consumables.size();
        }
        return 0;
    }

    /**
     * List position of the item with this type and id, or -1. The type check matters because
     * consumables mixes several types.
     */
    public static int indexOfItem(int type, int id) {
        Vector list = null;
        Item item = null;
        switch (type) {
            case 2:
                list = martialArts;
                break;

            case 3:
                list = equipment;
                break;

            default:
                list = consumables;
                break;
        }
        for (int i = 0; i < list.size(); i++) {
            if ((item = (Item) list.elementAt(i)).id == id && item.type == type) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Moves the tab highlight with -3 and -4 inside the three-slot window, scrolling the window
     * when the highlight is already at an edge. The absolute tab is currentTab + tabScroll. The
     * arrow nudge flags are set only when the highlight itself moves.
     */
    public final void handleTabSwitchKey(int key) {
        if (tabTypes == null) {
            return;
        }
        switch (key) {
            case -3:
                if (currentTab > 0) {
                    currentTab--;
                    leftArrowShift = 1;
                } else if (tabScroll > 0) {
                    tabScroll--;
                }
                dirty = true;
                return;

            case -4:
                if (currentTab < 2 && currentTab + tabScroll < tabTypes.length - 1) {
                    currentTab++;
                    rightArrowShift = 1;
                } else if (currentTab + tabScroll < tabTypes.length - 1) {
                    tabScroll++;
                }
                dirty = true;
                return;

            case -7:
                close();
                break;

            default:
                break;
        }
    }

    /**
     * Writes the list size, then id, type and count for each entry, in list order.
     */
    private static void writeList(Vector list, int[] counts, DataStore stream) throws Exception {
        stream.writeInt(list.size());
        Item item = null;
        for (int j = 0; j < list.size(); j++) {
            item = (Item) list.elementAt(j);
            stream.writeInt(item.id);
            stream.writeInt(item.type);
            stream.writeInt(counts[j]);
        }
    }

    /**
     * Reads size entries written by writeList and rebuilds them through tryAddItem, which picks
     * the list from the item type. Entry j is assumed to land at index j, so entries must come
     * back in their saved order into an empty list. A size of 0 or less reads nothing more.
     */
    private static void readList(DataStore stream, int[] counts) throws Exception {
        int size = stream.readInt();
        if (size <= 0) {
            return;
        }
        for (int j = 0; j < size; j++) {
            int id = stream.readInt();
            int type = stream.readInt();
            // tryAddItem adds one back to the stored count
            counts[j] = stream.readInt() - 1;
            tryAddItem(new Item(id, type));
        }

    }

    /**
     * Writes, in this order: inherited data, stage, slotLimit, the six maximum stats, expPoints,
     * equipped ids (-1 when empty), the kind 1 total, selectedConsumableIndex, the consumables,
     * martial-art and equipment lists, then the equipped ids again. load reads the same order.
     */
    public final void save(DataStore stream) throws Exception {
        super.save(stream);
        stream.writeInt(stage);
        stream.writeInt(slotLimit);
        stream.writeInt(maxPalm);
        stream.writeInt(maxStaff);
        stream.writeInt(maxSword);
        stream.writeInt(maxHiddenWeapon);
        stream.writeInt(maxInnerPower);
        stream.writeInt(maxLightness);
        stream.writeInt(expPoints);
        for (int i = 0; i < equipped.length; i++) {
            if (equipped[i] == null) {
                stream.writeInt(-1);
            } else {
                stream.writeInt(equipped[i].id);
            }
        }

        stream.writeInt(usedConsumables);
        stream.writeInt(selectedConsumableIndex);
        writeList(consumables, consumableCounts, stream);
        writeList(martialArts, martialArtCounts, stream);
        writeList(equipment, equipmentCounts, stream);
        // The second pair writes 0 for an empty slot; load treats only ids above 0 as present.
        for (int j = 0; j < equipped.length; j++) {
            if (equipped[j] != null) {
                stream.writeInt(equipped[j].id);
            } else {
                stream.writeInt(0);
            }
        }

    }

    /**
     * Reads the layout written by save. When the game is busy it returns without reading anything.
     * The first equipped pair creates new Item objects; the second pair then replaces them with
     * the instances held in the lists, so identity checks such as the equipped mark find them.
     */
    public final void load(DataStore stream) throws Exception {
        if (GameCanvas.isBusy()) {
            return;
        }
        super.load(stream);
        stage = stream.readInt();
        slotLimit = stream.readInt();
        maxPalm = stream.readInt();
        maxStaff = stream.readInt();
        maxSword = stream.readInt();
        maxHiddenWeapon = stream.readInt();
        maxInnerPower = stream.readInt();
        maxLightness = stream.readInt();
        expPoints = stream.readInt();
        int[] types = new int[]{
            2, 3
        };
        for (int i = 0; i < equipped.length; i++) {
            int id = stream.readInt();
            if (id != -1) {
                // Slot 0 items are rebuilt as type 2 and slot 1 items as type 3, matching
                // equipItem.
                equipped[i] = new Item(id, types[i]);
            }
        }

        // tryAddItem runs once per saved consumable entry and, for kind 1 items, increments
        // usedConsumables, so the stored value is set only after the lists are read.
        int used = stream.readInt();
        selectedConsumableIndex = stream.readInt();
        usedConsumables = 0;
        readList(stream, consumableCounts);
        readList(stream, martialArtCounts);
        readList(stream, equipmentCounts);
        usedConsumables = used;
        Item.loadCategory(0);
        Item.loadCategory(1);
        Item.loadCategory(2);
        Item.loadCategory(3);
        Item item = null;
        int weaponId = stream.readInt();
        if (weaponId > 0) {
            int index = indexOfItem(2, weaponId);
            item = getItem(index, 2);
            equipped[0] = item;
        }
        int amorId = stream.readInt();
        if (amorId > 0) {
            int index = indexOfItem(3, amorId);
            item = getItem(index, 3);
            equipped[1] = item;
        }
    }

    /**
     * Releases every item in the list, then empties it; a null list is ignored.
     */
    private static void clearList(Vector list) {
        if (list == null) {
            return;
        }
        Item item = null;
        for (int j = 0; j < list.size(); j++) {
            item = (Item) list.elementAt(j);
            item.release();
        }

        list.removeAllElements();
    }

    /**
     * Releases the shared inventory: each held item is released and the static lists and count
     * arrays are set to null. Static helpers that touch them need a new instance to be constructed
     * first.
     */
    public final void release() {
        super.release();
        consumableCounts = null;
        martialArtCounts = null;
        equipmentCounts = null;
        clearList(martialArts);
        clearList(equipment);
        clearList(consumables);
        martialArts = null;
        equipment = null;
        consumables = null;
        dialogButtons = null;
        dialogText = null;
        messageText = null;
    }
}
