import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest {

    static byte[] hero(Phone phone) throws Exception {
        return ((byte[][]) phone.get("playerStats"))[0];
    }

    /** Dismisses a tip box if one shows, then presses the keys. */
    static void pressAfterTip(Phone phone, int... keys) throws Exception {
        Thread.sleep(200);
        if (phone.get("currentTitle") != null) {
            phone.press(Phone.SELECT);
        }
        phone.press(keys);
    }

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
        assertEquals("the opening event took 10 health", 90, hero(phone)[2]);
        pressAfterTip(phone, Phone.DOWN);
        pressAfterTip(phone, Phone.SELECT);
        phone.waitFor("the use question", () -> phone.getInt("dialogMode") == 2);
        phone.press(Phone.SELECT);
        phone.waitFor("eating the hare", () -> hero(phone)[2] == 100);
        assertEquals("the hare is used up", 0, ((byte[]) phone.get("inventory"))[0]);

        int strength = hero(phone)[1];
        phone.press(Phone.UP, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.SELECT);
        phone.waitFor("the equip question", () -> phone.getInt("dialogMode") == 2);
        phone.press(Phone.SELECT);
        phone.waitFor("the sword in hand", () -> ((byte[]) phone.get("equipped"))[0] == 17);
        assertEquals(strength + 10, hero(phone)[1]);
        phone.press(Phone.RIGHT, Phone.SELECT);
        phone.waitFor("the unequip question", () -> phone.getInt("dialogMode") == 2);
        phone.press(Phone.SELECT);
        phone.waitFor("the sword put away", () -> ((byte[]) phone.get("equipped"))[0] == -1);
        assertEquals(strength, hero(phone)[1]);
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
