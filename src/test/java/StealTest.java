/*
 * Tests stealing from the market townsman with the random draw fixed, so that 0 makes the theft
 * succeed and 99 makes it fail. A success pays gold that grows with the hero's distance from 50 in
 * stat 9. A failure lowers relation 4 and stat 9, then leads to a battle once the bar has filled.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StealTest {

    @Test
    public void successfulTheftGivesGold() throws Exception {
        Phone phone = Play.newGameAt("市集", "王伯");
        phone.fixRandom(0);
        int gold = phone.getInt("gold");
        Play.choose(phone, "偷窃");
        phone.waitForState(42);
        phone.waitFor("the loot", () -> phone.get("dialogText") != null);
        // For example, a stat 9 of 50 gives 0 and a loot of 5 taels, while 70 or 30 both give 25.
        int reputation = Play.hero(phone)[9] - 50;
        assertEquals("the loot grows with the fame, good or bad", "偷到" + (Math.abs(reputation) + 5) + "两", phone.get("dialogText"));
        Play.settleInTown(phone);
        assertTrue("gold was stolen", phone.getInt("gold") > gold);
        phone.stop();
    }

    @Test
    public void failedTheftCostsRelationAndStartsABattle() throws Exception {
        Phone phone = Play.newGameAt("市集", "王伯");
        phone.fixRandom(99);
        int relation = ((byte[]) phone.get("relations"))[4];
        int reputation = Play.hero(phone)[9];
        Play.choose(phone, "偷窃");
        phone.waitForState(42);
        phone.waitFor("the failure", () -> "偷窃失败!".equals(phone.get("dialogText")));
        assertTrue(((byte[]) phone.get("relations"))[4] < relation);
        assertTrue("the reputation fell", Play.hero(phone)[9] < reputation);
        // SELECT is sent only at frame 100 or later, the point at which the battle can be started.
        phone.waitFor("the bar to fill", () -> phone.getInt("stateFrame") >= 100);
        phone.press(Phone.SELECT);
        phone.waitForState(40);
        // The battle's second argument is 4, the same index as the relation that fell.
        assertEquals(4, ((byte[]) phone.get("actionArgs"))[1]);
        phone.stop();
    }
}
