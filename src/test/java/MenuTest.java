/*
 * Walks the in-game menu items 0, 1, 2, 3 and 5 from the town, state 20, in one new game.
 * Play.menu opens the menu with the left soft key and takes an item, and each item's screen is
 * left with the right soft key back to the town. In the inventory the test eats the hare to
 * restore health, then equips and unequips the sword while checking strength. It also checks that
 * an empty cell throws nothing. Item 5 ends at the title state.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest {

    @Test
    public void menuOpensStatusInventoryCardsAndQuits() throws Exception {
        Phone phone = Play.newGame();
        Play.menu(phone, 0);
        phone.waitForState(20);

        Play.menu(phone, 1);
        phone.waitForState(25);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(20);

        Play.menu(phone, 2);
        phone.waitForState(26);
        // The opening event of a new game leaves stat 2, health, at 90; the hare brings it back to
        // 100.
        assertEquals("the opening event took 10 health", 90, Play.hero(phone)[2]);
        Play.dismissTip(phone);
        phone.press(Phone.DOWN);
        Play.dismissTip(phone);
        phone.press(Phone.SELECT);
        phone.waitFor("the use question", () -> phone.getInt("dialogMode") == 2);
        phone.press(Phone.SELECT);
        phone.waitFor("eating the hare", () -> Play.hero(phone)[2] == 100);
        assertEquals("the hare is used up", 0, ((byte[]) phone.get("inventory"))[0]);

        int strength = Play.hero(phone)[1];
        // ERRORS holds all System.err output, where the emulator prints what a frame throws, so an
        // unchanged size means the press threw nothing.
        int errors = Phone.ERRORS.size();
        phone.press(Phone.UP, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.SELECT);
        assertEquals("an empty cell with nothing equipped asks nothing", 0, phone.getInt("dialogMode"));
        assertEquals("and throws nothing", errors, Phone.ERRORS.size());
        phone.press(Phone.LEFT, Phone.SELECT);
        phone.waitFor("the equip question", () -> phone.getInt("dialogMode") == 2);
        phone.press(Phone.SELECT);
        phone.waitFor("the sword in hand", () -> ((byte[]) phone.get("equipped"))[0] == 17);
        assertEquals(strength + 10, Play.hero(phone)[1]);
        // Right returns to the cell that was empty, which with the sword equipped now asks to
        // unequip.
        phone.press(Phone.RIGHT, Phone.SELECT);
        phone.waitFor("the unequip question", () -> phone.getInt("dialogMode") == 2);
        phone.press(Phone.SELECT);
        phone.waitFor("the sword put away", () -> ((byte[]) phone.get("equipped"))[0] == -1);
        assertEquals(strength, Play.hero(phone)[1]);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(20);

        Play.menu(phone, 3);
        phone.waitForState(28);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(20);

        Play.menu(phone, 5);
        phone.waitForState(10);
        phone.stop();
    }
}
