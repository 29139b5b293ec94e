/*
 * Starts the game MIDlet in the emulator and checks the title screen. The tests cover the splash
 * states leading to the title, cursor moves with arrow and digit keys, an early choice leading to
 * state 35, closing through the last item, and pausing. atTitle is the common start, also used by
 * other test classes. It returns only once the title lists all six items. Pausing is tested both
 * through pauseApp and by hiding the canvas behind another screen, and each time only the right
 * soft key resumes frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

    /**
     * The title state is reached before its items are all in place, so the item count is awaited
     * as well.
     */
    static Phone atTitle() throws Exception {
        Phone phone = Phone.start();
        phone.waitForState(10);
        phone.waitFor("the six title items", () -> phone.getInt("itemCount") == 6);
        return phone;
    }

    @Test
    public void startShowsSplashesThenTitleWithSixItems() throws Exception {
        Phone phone = Phone.start();
        phone.waitForState(1);
        phone.waitForState(2);
        assertEquals(60, ((String[]) phone.get("messages")).length);
        phone.waitForState(10);
        phone.waitFor("the six title items", () -> phone.getInt("itemCount") == 6);
        phone.press(Phone.RIGHT);
        assertEquals(1, phone.getInt("menuIndex"));
        // Two presses of '6' move the cursor from item 1 to 3, the same as two presses of RIGHT.
        phone.press('6', '6');
        assertEquals(3, phone.getInt("menuIndex"));
        // From item 3 the four presses go 2, 1, 0 and then wrap to 5.
        phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT);
        assertEquals("left from the first item wraps to the last", 5, phone.getInt("menuIndex"));
        assertEquals(10, phone.state());
        phone.stop();
    }

    @Test
    public void aboutChosenInTheTitlesFirstSecondOpensAbout() throws Exception {
        Phone phone = atTitle();
        // The keys are sent directly with an 80 ms hold so that, before each key, the loop can
        // check that the title has not reached its frame 22.
        for (int key : new int[] {Phone.LEFT, '4', Phone.SELECT}) {
            assertTrue("before the title's later switch", phone.state() != 10 || phone.getInt("stateFrame") < 22);
            phone.display().keyPressed(key);
            Thread.sleep(80);
            phone.display().keyReleased(key);
        }
        // State 11 is skipped too, so the wait ends only on the screen the choice leads to.
        phone.waitFor("a screen after the title", () -> phone.state() != 10 && phone.state() != 11);
        assertEquals(35, phone.state());
        phone.stop();
    }

    @Test
    public void confirmOnLastItemClosesTheMidlet() throws Exception {
        Phone phone = atTitle();
        // LEFT from the first item wraps to the last one, which '5' then confirms.
        phone.press(Phone.LEFT);
        phone.display().keyPressed('5');
        phone.waitFor("the MIDlet to close", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
        assertEquals(9, phone.state());
    }

    @Test
    public void pauseStopsTheGameUntilRightSoftKey() throws Exception {
        Phone phone = atTitle();
        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        assertFrozen(phone);
        phone.press(Phone.RIGHT_SOFT);
        assertRunsOn(phone);

        Displayable canvas = phone.display().getCurrent();
        // Covering the canvas with another screen must pause the game by itself, without pauseApp.
        phone.display().setCurrent(new Form("other"));
        phone.waitFor("the canvas to be hidden", () -> (Boolean) phone.get("paused"));
        phone.display().setCurrent(canvas);
        assertFrozen(phone);
        phone.press(Phone.RIGHT_SOFT);
        assertRunsOn(phone);
        phone.stop();
    }

    private static void assertFrozen(Phone phone) throws Exception {
        assertTrue((Boolean) phone.get("paused"));
        // The first sleep lets any frame in progress finish, so the 500 ms window that follows
        // sees no frames only if the game is really paused.
        Thread.sleep(200);
        int frame = phone.getInt("stateFrame");
        Thread.sleep(500);
        assertEquals("no frame runs while paused", frame, phone.getInt("stateFrame"));
        assertEquals(10, phone.state());
    }

    private static void assertRunsOn(Phone phone) throws Exception {
        phone.waitFor("the game to resume", () -> !(Boolean) phone.get("paused"));
        int frame = phone.getInt("stateFrame");
        phone.waitFor("frames to run again", () -> phone.getInt("stateFrame") > frame);
        assertEquals(10, phone.state());
    }
}
