/*
 * Tests the album reached from the title. openAlbum steps the title menu to item 2 and waits for
 * eight categories. counts reads albumRanges, which holds four ints per category: the third minus
 * the second is the category's size, and the fourth is how many entries are open. One test saves a
 * new game, restarts, and checks what the save unlocked and how pages take keys. The other enters
 * digits at the title and checks every entry, protagonist 3 and key 9's gold.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class AlbumTest {

    static void openAlbum(Phone phone) throws Exception {
        phone.waitFor("the title items", () -> phone.getInt("itemCount") == 6);
        while (phone.getInt("menuIndex") != 2) {
            phone.press(Phone.RIGHT);
        }
        phone.press(Phone.SELECT);
        phone.waitForState(31);
        phone.waitFor("the categories", () -> phone.getInt("cursorLimit") == 8);
    }

    static int[] counts(Phone phone) throws Exception {
        return (int[]) phone.get("albumRanges");
    }

    @Before
    public void newPhone() throws Exception {
        // Each test starts with no record stores, so the album counts only what this test saves.
        Phone.wipeRecords();
    }

    @Test
    public void albumCountsWhatASavedGameGrantedAndShowsIt() throws Exception {
        Phone game = Play.newGame();
        // Waiting for the save before stopping lets the restarted MIDlet's album see it.
        SaveTest.saveTo(game, 0);
        SaveTest.waitForSaved(game);
        game.stop();
        Phone phone = StartTest.atTitle();
        openAlbum(phone);
        int[] table = counts(phone);
        // Category 0 is the protagonists: index 3 is its open count and index 2 minus index 1 its
        // size, here 4.
        assertEquals("protagonist 0 of 4", 1, table[3]);
        assertEquals(4, table[2] - table[1]);
        assertTrue("the hare", table[4 * 4 + 3] >= 1);
        assertTrue("the sword", table[5 * 4 + 3] >= 1);

        phone.press(Phone.SELECT);
        phone.waitFor("the protagonists' page", () -> phone.getInt("viewLevel") == 1);
        // Entry 1 is still locked, so select leaves the view at level 1; the sleep gives a wrong
        // opening the time to show.
        phone.press(Phone.RIGHT, Phone.SELECT);
        Thread.sleep(300);
        assertEquals("a locked entry does not open", 1, phone.getInt("viewLevel"));
        phone.press(Phone.LEFT, Phone.SELECT);
        phone.waitFor("the entry's detail", () -> phone.getInt("viewLevel") == 2);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("back to the page", () -> phone.getInt("viewLevel") == 1);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("back to the categories", () -> phone.getInt("viewLevel") == 0);

        phone.press(Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.SELECT);
        phone.waitFor("the cards' page", () -> phone.getInt("viewLevel") == 1);
        assertEquals("thirty cards, four pages of eight", 30, phone.getInt("cursorLimit"));
        // Pages hold two rows of four, so two downs from cursor 0 reach cursor 8, the first of
        // page 1.
        phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals("two rows down is the second page", 1, phone.getInt("pageIndex"));
        // Rows run 0-3 up to the short last row 28-29: from 2, up wraps to 26 because 30 does not
        // exist, and down from 26 wraps back to 2.
        phone.press(Phone.UP, Phone.UP, Phone.RIGHT, Phone.RIGHT, Phone.UP);
        assertEquals("up from the top row: the last row that has the third column", 26, phone.getInt("cursorIndex"));
        phone.press(Phone.DOWN);
        assertEquals("down from there: back to the top row", 2, phone.getInt("cursorIndex"));
        // From 0, up reaches 28, the first of the short row; left and right then wrap within that
        // row between 28 and 29.
        phone.press(Phone.LEFT, Phone.LEFT, Phone.UP, Phone.LEFT);
        assertEquals("left from the short last row's first: its last", 29, phone.getInt("cursorIndex"));
        phone.press(Phone.RIGHT);
        assertEquals("right from its last: its first", 28, phone.getInt("cursorIndex"));
        phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        phone.waitForState(10);
        phone.stop();
    }

    @Test
    public void cheatOpensAlbumProtagonistsAndGold() throws Exception {
        Phone phone = StartTest.atTitle();
        // These digit keys, entered at the title, turn the cheats on.
        phone.press('8', '2', '6', '7', '3', '6', '8');
        assertTrue((Boolean) phone.get("cheatsEnabled"));
        openAlbum(phone);
        int[] table = counts(phone);
        // For each of the eight categories, the open count must equal its range's size.
        for (int category = 0; category < 8; category++) {
            assertEquals("every entry open", table[category * 4 + 2] - table[category * 4 + 1], table[category * 4 + 3]);
        }
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(10);

        phone.waitFor("the title items", () -> phone.getInt("itemCount") == 6);
        assertEquals(0, phone.getInt("menuIndex"));
        phone.press(Phone.SELECT);
        phone.waitForState(12);
        phone.waitFor("the protagonists", () -> phone.getInt("itemCount") == 4);
        // Three rights pick protagonist 3, which heroId then reports.
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.SELECT);
        Play.settleInTown(phone);
        assertEquals("protagonist 3 was taken", 3, phone.getInt("heroId"));
        int gold = phone.getInt("gold");
        // In town with cheats on, key 9 adds exactly 1000 gold.
        phone.press('9');
        assertEquals(gold + 1000, phone.getInt("gold"));
        phone.stop();
    }
}
