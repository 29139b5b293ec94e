/*
 * Tests the way from the title into a new game and then around the town. A new game passes through
 * the protagonist list (state 12) and seven questions (state 13). The town menu has levels: -1
 * lists cities, 0 places, 1 persons and 2 a person's actions, and 返回 steps up one level. Travel,
 * talking and the journey to the far city 14 are checked by their effects on city, time, gold,
 * relations and the options offered.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

public class TownTest {

    @Test
    public void newGameChoosesProtagonistAnswersAndOpensTown() throws Exception {
        Phone phone = StartTest.atTitle();
        phone.press(Phone.SELECT);
        phone.waitForState(12);
        phone.waitFor("the protagonists", () -> phone.getInt("itemCount") == 4);
        // The second protagonist is locked, so SELECT leaves the screen at state 12.
        phone.press(Phone.RIGHT, Phone.SELECT);
        assertEquals("a locked protagonist cannot be taken", 12, phone.state());
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(10);

        phone.waitFor("the title items", () -> phone.getInt("itemCount") == 6);
        phone.press(Phone.SELECT);
        phone.waitForState(12);
        phone.waitFor("the protagonists", () -> phone.getInt("itemCount") == 4);
        phone.press(Phone.SELECT);
        phone.waitForState(13);
        // Stat 5 is read before the questions so the later sum can be compared with it.
        int strength = ((byte[][]) phone.get("playerStats"))[0][5];
        // Each of the seven questions is answered with the first answer.
        for (int question = 0; question < 7; question++) {
            phone.waitFor("question " + question, () -> phone.getInt("dialogMode") == 2);
            phone.press(Phone.SELECT);
        }
        Play.settleInTown(phone);
        byte[] stats = ((byte[][]) phone.get("playerStats"))[0];
        assertTrue("the first answer raised one of stats 5 to 8",
                stats[5] + stats[6] + stats[7] + stats[8] >= strength + 30);
        String name = ((String[]) phone.get("dialogNames"))[0];
        assertTrue(name, name.equals("张勇") || name.equals("李闲"));
        assertEquals(16, phone.getInt("age"));
        assertTrue(((String) phone.get("dateText")).startsWith("正月初一"));
        phone.stop();
    }

    @Test
    public void townMenusStepThroughLevelsAndTravel() throws Exception {
        Phone phone = Play.newGame();
        assertArrayEquals(new String[] {"市集", "住所", "茶馆", "郊外", "镖局", "返回"}, Play.options(phone));
        Play.choose(phone, "市集");
        assertArrayEquals(new String[] {"王伯", "返回"}, Play.options(phone));
        Play.choose(phone, "王伯");
        assertEquals(Arrays.asList("交谈", "打听", "比武", "掷骰", "购物", "卖物", "闭关", "偷窃", "返回"),
                Arrays.asList(Play.options(phone)));
        Play.choose(phone, "打听");
        phone.waitForState(39);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(20);
        Play.settleInTown(phone);
        // Leaving the 打听 page (state 39) returns to the person's actions and not to the top of the
        // town menu.
        assertEquals("back from the page to the person's actions", 2, phone.getInt("townMenuLevel"));
        Play.choose(phone, "返回");
        Play.choose(phone, "返回");
        Play.choose(phone, "返回");
        assertEquals(-1, phone.getInt("townMenuLevel"));

        int city = phone.getInt("currentCity");
        int time = phone.getInt("gameTime");
        int gold = phone.getInt("gold");
        String[] cities = (String[]) phone.get("placeNames");
        // The city list leaves out the current city, so its first entry always means travel.
        String other = Play.options(phone)[0];
        assertNotEquals(cities[city], other);
        Play.choose(phone, other);
        assertEquals(other, cities[phone.getInt("currentCity")]);
        assertEquals(0, phone.getInt("townMenuLevel"));
        // Six units at 2 taels each cost 12.
        assertEquals("travel takes six units", time + 6, phone.getInt("gameTime"));
        assertEquals("each unit costs 2 gold", gold - 12, phone.getInt("gold"));
        phone.stop();
    }

    @Test
    public void talkingToTheTownsmanHearsHimAndRaisesTheRelation() throws Exception {
        Phone phone = Play.newGameAt("市集", "王伯");
        int relation = ((byte[]) phone.get("relations"))[4];
        Play.choose(phone, "交谈");
        phone.waitForState(21);
        String said = ((String[]) phone.get("panelTexts"))[0];
        assertTrue(said, said.contains("王伯:") && said.contains("天气"));
        Play.settleInTown(phone);
        assertTrue(((byte[]) phone.get("relations"))[4] > relation);
        phone.stop();
    }

    @Test
    public void journeyGoesToTheFarCityAndBack() throws Exception {
        // Moving home to 扬州 puts the hero in city 3, whose 郊外 offers the journey.
        Phone phone = Play.newGameAt("住所", "自家", "搬家", "扬州", "返回", "返回", "郊外");
        assertEquals(3, phone.getInt("currentCity"));
        int time = phone.getInt("gameTime");
        Play.choose(phone, "远行");
        assertEquals("the far city is city 14", 14, phone.getInt("currentCity"));
        assertEquals("the journey takes its 60 units", time + 60, phone.getInt("gameTime"));
        assertArrayEquals("the far city's 郊外", new String[] {"远行", "返回"}, Play.options(phone));
        Play.choose(phone, "返回");
        // Level -1 of the far city offers only 郊外, so the journey is the only way back.
        assertArrayEquals("no way back but the journey", new String[] {"郊外"}, Play.options(phone));
        Play.choose(phone, "郊外");
        assertArrayEquals(new String[] {"远行", "返回"}, Play.options(phone));
        Play.choose(phone, "远行");
        assertEquals(3, phone.getInt("currentCity"));
        // 60 units for each journey plus 1 for entering 郊外 in the far city.
        assertEquals("two journeys and a place entered", time + 121, phone.getInt("gameTime"));
        assertArrayEquals("扬州's 郊外 again", new String[] {"王伯", "迷宫", "远行", "返回"}, Play.options(phone));
        phone.stop();
    }
}
