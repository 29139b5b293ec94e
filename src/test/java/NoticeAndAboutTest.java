/*
 * Checks the title's notice and about screens through one routine. It opens the title item and
 * waits for a text longer than one screen. It then holds key 8 to scroll to the last line, holds
 * up to scroll back to the top, and leaves with the right soft key for title state 10.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NoticeAndAboutTest {

    /** Opens a title item that shows a text, scrolls it to its end and back, then leaves it. */
    private static void scrollsAndReturns(int item, int state, String text) throws Exception {
        Phone phone = StartTest.atTitle();
        // Keys are sent only after the title has run past frame 30; six lefts precede the rights
        // that pick the item.
        phone.waitFor("the title to settle", () -> phone.getInt("stateFrame") > 30);
        phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT);
        for (int i = 0; i < item; i++) {
            phone.press(Phone.RIGHT);
        }
        phone.press(Phone.SELECT);
        phone.waitForState(state);
        phone.waitFor("a text longer than one screen", () -> phone.get(text) != null && phone.getInt("cursorLimit") > 1);
        int limit = phone.getInt("cursorLimit");

        phone.display().keyPressed('8');
        phone.waitFor("scrolling to the end", () -> phone.getInt("cursorIndex") == limit - 1);
        // Holding 8 must stop at limit - 1: after 300 ms more of holding, the index has not moved
        // past it.
        Thread.sleep(300);
        assertEquals("scrolling stops at the end", limit - 1, phone.getInt("cursorIndex"));
        phone.display().keyReleased('8');
        phone.display().keyPressed(Phone.UP);
        phone.waitFor("scrolling back to the top", () -> phone.getInt("cursorIndex") == 0);
        phone.display().keyReleased(Phone.UP);

        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(10);
        phone.stop();
    }

    @Test
    public void noticeScrollsAndReturnsToTitle() throws Exception {
        scrollsAndReturns(3, 29, "helpText");
    }

    @Test
    public void aboutScrollsAndReturnsToTitle() throws Exception {
        scrollsAndReturns(4, 35, "aboutText");
    }
}
