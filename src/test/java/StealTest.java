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
        assertTrue((String) phone.get("dialogText"), ((String) phone.get("dialogText")).startsWith("偷到"));
        Play.settleInTown(phone);
        assertTrue("gold was stolen", phone.getInt("gold") > gold);
        phone.stop();
    }

    @Test
    public void failedTheftCostsRelationAndStartsABattle() throws Exception {
        Phone phone = Play.newGameAt("市集", "王伯");
        phone.fixRandom(99);
        int relation = ((byte[]) phone.get("relations"))[4];
        Play.choose(phone, "偷窃");
        phone.waitForState(42);
        phone.waitFor("the failure", () -> "偷窃失败!".equals(phone.get("dialogText")));
        assertTrue(((byte[]) phone.get("relations"))[4] < relation);
        phone.waitFor("the bar to fill", () -> phone.getInt("cursorPos") >= 100);
        phone.press(Phone.SELECT);
        phone.waitForState(40);
        assertEquals(4, ((byte[]) phone.get("actionArgs"))[1]);
        phone.stop();
    }
}
