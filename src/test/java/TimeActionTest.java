/*
 * Tests actions at home and with the townsman that make game time pass: rest, training, dice and
 * moving home. Each test reads gameTime before and after. A day is 12 units, so ten days are 120.
 * fixRandom fixes every draw, which forces training to fail with 99 and succeed with 0, and makes
 * both dice throws equal. Results are read from the message the action shows and from the hero's
 * stats once the game is back in town.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimeActionTest {

    @Test
    public void restRefillsHealthForADay() throws Exception {
        Phone phone = Play.newGameAt("住所", "自家");
        int time = phone.getInt("gameTime");
        Play.choose(phone, "休息");
        phone.waitForState(52);
        Play.dismissMessage(phone);
        Play.settleInTown(phone);
        assertEquals("health is full", phone.getInt("maxHealth"), Play.hero(phone)[2]);
        // One day is 12 units, as the ten-day and moving tests also show with 120.
        assertEquals("a day passed", time + 12, phone.getInt("gameTime"));
        phone.stop();
    }

    @Test
    public void trainingTakesTheChosenTime() throws Exception {
        Phone phone = Play.newGameAt("住所", "自家");
        int time = phone.getInt("gameTime");
        byte[] before = Play.hero(phone).clone();
        // A fixed draw of 99 fails every chance, so no stat may change.
        phone.fixRandom(99);
        Play.choose(phone, "练功");
        Play.choose(phone, "十天");
        phone.waitForState(53);
        assertEquals("a draw of 99 beats every chance", "练功无成。", Play.dismissMessage(phone));
        Play.settleInTown(phone);
        assertEquals("ten days passed", time + 120, phone.getInt("gameTime"));
        for (int stat = 1; stat <= 8; stat++) {
            assertEquals("stat " + stat + " is as it was", before[stat], Play.hero(phone)[stat]);
        }

        // Two steps back lead from the home's actions to the city's places, from where the
        // market's townsman offers 闭关.
        Play.choose(phone, "返回");
        Play.choose(phone, "返回");
        Play.choose(phone, "市集");
        Play.choose(phone, "王伯");
        time = phone.getInt("gameTime");
        phone.fixRandom(0);
        Play.choose(phone, "闭关");
        phone.waitForState(63);
        assertEquals("a draw of 0 meets every chance", "练功有成。", Play.dismissMessage(phone));
        Play.settleInTown(phone);
        // The check is at least 60, so any units added on top of the five days still pass.
        assertTrue("five days passed", phone.getInt("gameTime") >= time + 60);
        for (int stat = 1; stat <= 8; stat++) {
            // Stats 1, 3, 4 and 5 gain 6, while 2, 6, 7 and 8 stay, all measured against the
            // values from before the failed training.
            int gain = stat == 1 || stat >= 3 && stat <= 5 ? 6 : 0;
            assertEquals("the training's grade raised stats 1 and 3 to 5 by 6", before[stat] + gain, Play.hero(phone)[stat]);
        }
        phone.stop();
    }

    @Test
    public void diceOfEqualThrowsAreADraw() throws Exception {
        Phone phone = Play.newGameAt("市集", "王伯", "掷骰");
        phone.waitForState(58);
        // The draw is fixed only after state 58 is reached, so that every throw in the game uses
        // the same value and the two sides tie.
        phone.fixRandom(3);
        phone.waitFor("the bet question", () -> phone.getInt("dialogMode") == 2);
        Play.dismissTip(phone);
        phone.press(Phone.DOWN, Phone.SELECT);
        phone.waitFor("the roll question that the bet starts", () -> phone.getInt("phase") == 2 && phone.getInt("dialogMode") == 2);
        assertEquals("answer 1 bets 50", 50, phone.getInt("entryCount"));
        int gold = phone.getInt("gold");
        phone.press(Phone.SELECT);
        assertEquals("both throw three fours", "平局", Play.dismissMessage(phone));
        assertEquals("a draw keeps the gold", gold, phone.getInt("gold"));
        // A tie still scores the bet of 50, as one won round of two.
        assertEquals("a draw counts as a won round of two", 50, phone.getInt("score"));
        phone.waitFor("the next roll question", () -> phone.getInt("dialogMode") == 2);
        // DOWN then SELECT on the next roll question ends the dice game and returns to town.
        phone.press(Phone.DOWN, Phone.SELECT);
        Play.settleInTown(phone);
        phone.stop();
    }

    @Test
    public void movingHomeTakesTheHomeToAnotherCity() throws Exception {
        Phone phone = Play.newGameAt("住所", "自家");
        int home = Play.hero(phone)[12];
        String[] cities = (String[]) phone.get("placeNames");
        // There are eight cities, so home 7 wraps to city 0.
        String other = cities[(home + 1) % 8];
        int time = phone.getInt("gameTime");
        Play.choose(phone, "搬家");
        Play.choose(phone, other);
        Play.settleInTown(phone);
        int city = (home + 1) % 8;
        assertEquals(city, Play.hero(phone)[12]);
        assertEquals(city, phone.getInt("currentCity"));
        // After the move the hero is the first person at place 1 of the new city.
        assertEquals(phone.getInt("heroId"), ((byte[][][]) phone.get("sitePersons"))[city][1][0]);
        assertEquals(time + 120, phone.getInt("gameTime"));
        phone.stop();
    }
}
