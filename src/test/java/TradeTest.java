/*
 * Tests buying, selling, equipping and cooking through the item grids. specialtyCity and price
 * recompute the game's prices from its own tables so that gold can be checked exactly. pick opens
 * a category and confirms a cell, then waits for a question or refusal. answer moves down to an
 * answer and confirms it. The shop test starts from the title key sequence and then walks through
 * a refusal, a purchase, the cap of 99, equipping the sword, selling and a refused sale. The
 * cooking test buys two ingredients, cooks, and repeats the order shown.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TradeTest {

    /** The city of an item's specialty, from city.bin; -1 if it is no city's. */
    static int specialtyCity(Phone phone, int item) throws Exception {
        // city.bin holds 5 bytes per city for 8 cities, and byte 4 is the specialty item; the
        // first match wins.
        byte[] cities = (byte[]) phone.get("cityData");
        for (int city = 0; city < 8; city++) {
            if (cities[city * 5 + 4] == item) {
                return city;
            }
        }
        return -1;
    }

    /**
     * The price in this city: the item's value times the city's price factor in percent, five times
     * that for a specialty away from its city; a purchase costs twice a sale. The title cheat gives
     * every skill, and the trading skill moves both by the reputation, which starts at 0.
     */
    static int price(Phone phone, int item, boolean buy) throws Exception {
        int city = phone.getInt("currentCity");
        int home = specialtyCity(phone, item);
        // The product comes before the division, so only the result is truncated: a value of 10 at
        // factor 100 costs 10 at home and 50 away from home.
        int value = ((int[]) phone.get("itemPrices"))[item] * ((byte[]) phone.get("priceLevels"))[city]
                / (home != -1 && home != city ? 20 : 100);
        // The distance from 50 counts, so a stat 9 of 40 or of 60 both give 10.
        int reputation = Math.abs(Play.hero(phone)[9] - 50);
        // With value 10 and a distance of 8, a purchase costs 2*10*72/80 = 18 and a sale pays
        // 10*88/80 = 11; with a distance of 0 they are 20 and 10.
        return buy ? 2 * value * (80 - reputation) / 80 : value * (80 + reputation) / 80;
    }

    static byte[] inventory(Phone phone) throws Exception {
        return (byte[]) phone.get("inventory");
    }

    /** In the item grid of a shop, sell or inventory screen: opens the category and confirms an item. */
    static void pick(Phone phone, int category, int cell) throws Exception {
        Play.dismissTip(phone);
        // RIGHT steps through the categories until the wanted one is open, from wherever the
        // cursor started.
        while (phone.getInt("itemCategory") != category) {
            phone.press(Phone.RIGHT);
        }
        // DOWN moves from the category row into the grid, which may show another tip.
        phone.press(Phone.DOWN);
        Play.dismissTip(phone);
        for (int i = 0; i < cell; i++) {
            phone.press(Phone.RIGHT);
        }
        phone.press(Phone.SELECT);
        // Any dialog mode ends the wait, because some callers expect a refusal (mode 1) rather
        // than a question.
        phone.waitFor("the question", () -> phone.getInt("dialogMode") != 0);
    }

    /** Answers the question on screen with its answer number. */
    static void answer(Phone phone, int answer) throws Exception {
        for (int i = 0; i < answer; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.SELECT);
        // The pause lets the answer take effect before the caller reads inventory or gold.
        Thread.sleep(300);
    }

    @Test
    public void shopSellsAtTheCityPriceAndBuysBack() throws Exception {
        Phone phone = StartTest.atTitle();
        // After these keys the cursor has moved, so LEFT brings it back to the first item, the new
        // game.
        phone.press('8', '2', '6', '7', '3', '6', '8');
        while (phone.getInt("menuIndex") != 0) {
            phone.press(Phone.LEFT);
        }
        Play.throughQuestions(phone, null);
        Play.settleInTown(phone);
        Play.choose(phone, "市集");
        Play.choose(phone, "王伯");
        Play.choose(phone, "购物");
        phone.waitForState(43);
        // The sword is the specialty of city 2, fried rice of city 0: away from home either costs
        // more than the 150 taels of a new game.
        int category = specialtyCity(phone, 17) == phone.getInt("currentCity") ? 2 : 3;
        pick(phone, category, 0);
        phone.waitFor("a refusal", () -> phone.getInt("dialogMode") == 1);
        assertEquals("银两不够。", phone.get("dialogText"));
        // SELECT is pressed again on each poll until no message is left open.
        phone.waitFor("the messages dismissed", () -> {
            phone.press(Phone.SELECT);
            return phone.getInt("dialogMode") == 0;
        });
        // UP returns from the grid to the category row, so that pick can change category.
        phone.press(Phone.UP);
        int gold = phone.getInt("gold");
        pick(phone, 1, 0);
        // Answer 1 buys ten.
        answer(phone, 1);
        assertEquals("ten rice", 10, inventory(phone)[5]);
        assertEquals(gold - 10 * price(phone, 5, true), phone.getInt("gold"));
        phone.press(Phone.RIGHT_SOFT);
        Play.settleInTown(phone);
        for (int i = 0; i < 9; i++) {
            phone.press('9');
        }
        Play.choose(phone, "王伯");
        Play.choose(phone, "购物");
        phone.waitForState(43);
        pick(phone, 1, 0);
        // Answer 2 buys as many as fit, which brings 10 up to 99.
        answer(phone, 2);
        assertEquals("no more than 99 are bought", 99, inventory(phone)[5]);
        phone.press(Phone.SELECT);
        phone.waitFor("a refusal", () -> phone.getInt("dialogMode") == 1);
        assertEquals("已有九十九个白米", phone.get("dialogText"));
        phone.press(Phone.SELECT);
        phone.press(Phone.RIGHT_SOFT);
        Play.settleInTown(phone);

        // Town menu item 2 opens the inventory (state 26), where confirming the sword equips it.
        Play.menu(phone, 2);
        phone.waitForState(26);
        pick(phone, 3, 0);
        phone.press(Phone.SELECT);
        phone.waitFor("the sword in hand", () -> ((byte[]) phone.get("equipped"))[0] == 17);
        phone.press(Phone.RIGHT_SOFT);
        Play.settleInTown(phone);

        Play.choose(phone, "王伯");
        Play.choose(phone, "卖物");
        phone.waitForState(55);
        int purse = phone.getInt("gold");
        pick(phone, 1, 0);
        // Answer 0 sells one, and answer 2 below sells the other 98, so the total is 99 sale
        // prices.
        answer(phone, 0);
        assertEquals(98, inventory(phone)[5]);
        assertEquals(purse + price(phone, 5, false), phone.getInt("gold"));
        phone.press(Phone.SELECT);
        answer(phone, 2);
        assertEquals("all are sold", 0, inventory(phone)[5]);
        assertEquals(purse + 99 * price(phone, 5, false), phone.getInt("gold"));

        phone.press(Phone.UP, Phone.RIGHT, Phone.RIGHT);
        pick(phone, 3, 0);
        answer(phone, 0);
        phone.waitFor("a refusal", () -> phone.getInt("dialogMode") == 1);
        // Selling an equipped item is refused and the count stays at 1.
        assertEquals("an equipped sword is kept", 1, inventory(phone)[17]);
        phone.stop();
    }

    @Test
    public void cookingUsesIngredientsAndRemembersTheirOrder() throws Exception {
        Phone phone = Play.newGameAt("市集", "王伯");
        Play.choose(phone, "购物");
        phone.waitForState(43);
        pick(phone, 1, 0);
        // One rice (item 5), and the next cell to the right then buys one of item 6.
        answer(phone, 0);
        assertEquals(1, inventory(phone)[5]);
        phone.press(Phone.RIGHT, Phone.SELECT);
        phone.waitFor("the question", () -> phone.getInt("dialogMode") == 2);
        answer(phone, 0);
        assertEquals(1, inventory(phone)[6]);
        phone.press(Phone.RIGHT_SOFT);
        Play.settleInTown(phone);
        Play.choose(phone, "返回");
        Play.choose(phone, "住所");
        Play.choose(phone, "自家");
        Play.choose(phone, "烹饪");
        phone.waitForState(27);
        Play.dismissTip(phone);
        // RIGHT selects the second recipe, which needs what was not bought; after the refusal LEFT
        // goes back to the first recipe.
        phone.press(Phone.RIGHT, Phone.SELECT);
        phone.waitFor("a refusal", () -> phone.getInt("dialogMode") == 1);
        assertEquals("fish soup needs vegetables and tofu", "材料不足,不能烹饪。", phone.get("dialogText"));
        phone.press(Phone.SELECT, Phone.LEFT, Phone.SELECT);
        phone.waitForState(41);
        phone.waitFor("the order shown", () -> phone.getInt("phase") == 1);
        assertEquals("the ingredients are used", 0, inventory(phone)[5] + inventory(phone)[6]);
        // The order is cloned at phase 1, before the game's board moves on.
        byte[] order = ((byte[]) phone.get("gameBoard")).clone();
        // Tips are closed as they come until phase 2 asks for the order.
        phone.waitFor("the order to repeat", () -> {
            if (phone.get("tipText") != null) {
                phone.press(Phone.SELECT);
            }
            return phone.getInt("phase") == 2;
        });
        Play.dismissTip(phone);
        int base = ((Number) phone.get("recipeBase")).intValue();
        for (byte ingredient : order) {
            // A grid cell is the ingredient's number minus recipeBase, read through Number because
            // its boxed type is not fixed here.
            while (phone.getInt("cursorIndex") != ingredient - base) {
                phone.press(Phone.RIGHT);
            }
            phone.press(Phone.SELECT);
        }
        phone.waitFor("the dish", () -> inventory(phone)[15] == 1);
        assertEquals(100, phone.getInt("score"));
        phone.stop();
    }
}
