/*
 * Saves a game into record-store slots from the town menu, then loads it from the title, and
 * checks that the town shows the same game afterwards. Before each test every record is wiped.
 * saveTo opens the save screen and confirms a slot. waitForSaved waits for the success message and
 * closes it. The first test checks the three names a slot shows and the overwrite question. The
 * second test saves twice, deletes one slot's store, and checks that loading it fails but loading
 * the other slot restores the town snapshot.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Vector;
import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.Test;

public class SaveTest {

    /**
     * With all records wiped, a slot's first save gets no overwrite question, and the slot the
     * load test never writes stays empty.
     */
    @Before
    public void newPhone() throws Exception {
        Phone.wipeRecords();
    }

    /** In town: the menu's 存档, then confirm on a slot. */
    static void saveTo(Phone phone, int slot) throws Exception {
        // Town menu item 4 opens the save screen, state 16; the DOWN presses then count from the
        // first slot.
        Play.menu(phone, 4);
        phone.waitForState(16);
        for (int i = 0; i < slot; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.SELECT);
    }

    static void waitForSaved(Phone phone) throws Exception {
        // The press closes the message, so the caller's next key reaches the slot list and not the
        // dialog.
        phone.waitFor("存盘成功", () -> "存盘成功".equals(phone.get("dialogText")));
        phone.press(Phone.SELECT);
    }

    @Test
    public void saveWritesSlotAndAsksBeforeOverwriting() throws Exception {
        Phone phone = Play.newGame();
        saveTo(phone, 0);
        waitForSaved(phone);
        String[] names = (String[]) phone.get("saveNames");
        // A slot's names are the hero's name, the current city's place name and the date text, in
        // that order.
        assertEquals(phone.get("dialogNames") instanceof String[] ? ((String[]) phone.get("dialogNames"))[0] : null, names[0]);
        assertEquals(((String[]) phone.get("placeNames"))[phone.getInt("currentCity")], names[1]);
        assertEquals(phone.get("dateText"), names[2]);

        // The cursor is still on slot 0, which now holds a save, so selecting it raises the
        // question (dialog mode 2) instead of saving.
        phone.press(Phone.SELECT);
        phone.waitFor("the overwrite question", () -> phone.getInt("dialogMode") == 2);
        Vector<?> answers = (Vector<?>) phone.get("questionTexts");
        assertEquals("the answer taken as overwrite says so", "覆盖", answers.elementAt(2));
        phone.press(Phone.SELECT);
        // Only the absence of a message shows that nothing was saved, so the test waits a fixed
        // time before it looks.
        Thread.sleep(1500);
        assertEquals("取消 saves nothing", null, phone.get("dialogText"));
        phone.press(Phone.SELECT);
        phone.waitFor("the overwrite question", () -> phone.getInt("dialogMode") == 2);
        phone.press(Phone.DOWN, Phone.SELECT);
        waitForSaved(phone);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(20);
        phone.stop();
    }

    @Test
    public void continueLoadsTheSaveInANewStart() throws Exception {
        Phone phone = Play.newGame();
        // Stepping back to the city list and taking its first entry travels away from the start
        // city, so the load must restore a moved game.
        Play.choose(phone, "返回");
        Play.choose(phone, Play.options(phone)[0]);
        Play.settleInTown(phone);
        Object[] saved = town(phone);
        saveTo(phone, 1);
        waitForSaved(phone);
        // After the first save the cursor stays on slot 1, so DOWN writes the same game into the
        // next slot as well.
        phone.press(Phone.DOWN, Phone.SELECT);
        waitForSaved(phone);
        phone.stop();

        phone = StartTest.atTitle();
        phone.press(Phone.RIGHT, Phone.SELECT);
        phone.waitForState(15);
        // The lambdas need an effectively final variable, and phone was reassigned above.
        Phone loaded = phone;
        phone.waitFor("the slot names", () -> loaded.get("saveNames") != null);
        phone.press(Phone.SELECT);
        Thread.sleep(500);
        assertEquals("an empty slot cannot be chosen", 0, phone.getInt("phase"));
        // The slot list is already read, so deleting this store makes only the later load fail.
        RecordStore.deleteRecordStore("s2");
        phone.press(Phone.UP, Phone.SELECT);
        phone.waitFor("读取失败", () -> "读取失败!".equals(loaded.get("dialogText")));
        // SELECT is pressed again on each poll, which closes however many messages follow the
        // failure.
        phone.waitFor("the message shown and dismissed", () -> {
            loaded.press(Phone.SELECT);
            return loaded.getInt("dialogMode") == 0;
        });
        assertEquals(15, phone.state());
        phone.press(Phone.UP, Phone.SELECT);
        Play.settleInTown(phone);
        assertArrayEquals(saved, town(phone));
        phone.stop();
    }

    /** What the town shows of a game, and what it keeps. */
    static Object[] town(Phone phone) throws Exception {
        // The arrays are cloned so that the snapshot keeps this moment's values even if the game
        // writes later into the arrays it handed out; assertArrayEquals compares them element by
        // element.
        return new Object[] {((String[]) phone.get("dialogNames"))[0], phone.getInt("currentCity"),
                phone.get("dateText"), phone.getInt("gameTime"), phone.getInt("gold"), phone.getInt("age"),
                ((byte[]) phone.get("inventory")).clone(), ((byte[]) phone.get("relations")).clone(),
                ((byte[][]) phone.get("cardSets"))[0].clone(), ((byte[][]) phone.get("playerStats"))[0].clone(),
                ((byte[]) phone.get("entryFlags")).clone(), phone.getInt("townMenuLevel")};
    }
}
