/*
 * Follows two story paths. In the first, the opening event after the new-game questions speaks in
 * the top panel and changes relations, items, health, time and gold. In the second, a year of
 * training at home drains health to 0, which leaves only 归西; its story, in state 88, returns to
 * the title. shade reads the top-left pixel of the background image, which tells the pictures of
 * the two screens apart.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryTest {

    @Test
    public void openingEventSpeaksAndAppliesItsEffects() throws Exception {
        Phone phone = Play.throughQuestions();
        phone.waitForState(21);
        assertEquals("the townsman speaks in the top panel", 4, ((byte[]) phone.get("panelPortraits"))[0]);
        String said = ((String[]) phone.get("panelTexts"))[0];
        assertTrue(said, said.contains("王伯:") && said.contains("年轻人"));
        Play.settleInTown(phone);

        // The relation starts at 50 in a new game, so the event's +10 gives 60.
        assertEquals("the relation rose by 10", 60, ((byte[]) phone.get("relations"))[4]);
        byte[] inventory = (byte[]) phone.get("inventory");
        assertEquals("a hare", 1, inventory[0]);
        assertEquals("a sword", 1, inventory[17]);
        assertEquals("health dropped by 10", 90, ((byte[][]) phone.get("playerStats"))[0][2]);
        assertEquals("the event's six units passed", 6, phone.getInt("gameTime"));
        // The new game's 500 taels plus the event's 1000, with no charge for the six units the
        // event takes.
        assertEquals("500 + 1000 gold; the event's time costs none", 1500, phone.getInt("gold"));
        phone.stop();
    }

    @Test
    public void deathLeavesOneOptionWhoseStoryEndsAtTheTitle() throws Exception {
        Phone phone = Play.newGameAt("住所", "自家", "练功", "一年");
        phone.waitForState(53);
        Play.dismissMessage(phone);
        Play.settleInTown(phone);
        assertEquals("a year's cost beyond the gold took all health", 0, Play.hero(phone)[2]);
        // This SELECT goes to the message about the health loss, after which the town offers only
        // the death option.
        phone.press(Phone.SELECT);
        Play.settleInTown(phone);
        assertArrayEquals(new String[] {"归西"}, Play.options(phone));
        Play.choose(phone, "归西");
        phone.waitForState(88);
        // Phase 2 means the whole text has been shown, so the next SELECT leaves the story and
        // does not merely speed it up.
        phone.waitFor("the whole story text", () -> phone.getInt("phase") == 2);
        assertEquals("the story is told on the white bg.png", 0xFFFFFF, shade(phone));
        phone.press(Phone.SELECT);
        phone.waitForState(10);
        // Only the title's first frame sets this frame rate, after it has loaded cover.png into the emptied bgImage.
        phone.waitFor("the title's picture", () -> phone.getInt("frameRate") == 35 && phone.get("bgImage") != null);
        assertEquals("the title shows the black cover.png", 0, shade(phone));
        phone.stop();
    }

    static int shade(Phone phone) throws Exception {
        int[] pixel = new int[1];
        ((javax.microedition.lcdui.Image) phone.get("bgImage")).getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // getRGB returns ARGB, so the alpha byte is masked off before comparing with plain
        // colours.
        return pixel[0] & 0xFFFFFF;
    }
}
