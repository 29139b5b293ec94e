import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {

    static byte[][] rows(Phone phone) throws Exception {
        return (byte[][]) phone.get("battleRows");
    }

    static int[] bankrolls(Phone phone) throws Exception {
        return (int[]) phone.get("bankrolls");
    }

    static void waitForTurn(Phone phone) throws Exception {
        phone.waitFor("the player's turn", () -> phone.state() != 40
                || phone.get("battleRows") != null && phone.getInt("phase") == 0 && (Boolean) phone.get("battleReady"));
    }

    /** Confirms the marked tiles, waits for the round that the confirm starts, then for the player's next turn. */
    static void playRound(Phone phone) throws Exception {
        phone.press(Phone.SELECT);
        phone.waitFor("the round", () -> phone.state() != 40 || phone.getInt("phase") != 0);
        waitForTurn(phone);
    }

    /** Moves to each of these places of the hand and marks it. */
    static void mark(Phone phone, int... places) throws Exception {
        for (int place : places) {
            moveTo(phone, place);
            phone.press(Phone.UP);
        }
    }

    static void moveTo(Phone phone, int place) throws Exception {
        for (int i = 0; phone.getInt("cursorIndex") != place; i++) {
            assertTrue("the cursor reaches the place", i < 10);
            phone.press(Phone.RIGHT);
        }
    }

    /** A new game, the escort agency's tutorial battle, then a battle of one's own. */
    static Phone atBattle() throws Exception {
        Phone phone = afterTutorial(null);
        fight(phone);
        return phone;
    }

    /** A new game whose questionnaire takes this answer where offered, then the escort agency's tutorial battle. */
    static Phone afterTutorial(String answer) throws Exception {
        Phone phone = Play.throughQuestions(StartTest.atTitle(), answer);
        Play.settleInTown(phone);
        Play.choose(phone, "镖局");
        phone.waitFor("the tutorial battle", () -> {
            phone.press(Phone.DOWN);
            return phone.state() == 40;
        });
        for (int i = 0; i < 60 && !Play.inTown(phone); i++) {
            phone.press(Phone.DOWN);
        }
        assertTrue("the tutorial is over", (((byte[]) phone.get("tipsShown"))[0] & 1) != 0);
        return phone;
    }

    /** From the townsman's place: 比武 with him, until the player's first turn. */
    static void fight(Phone phone) throws Exception {
        Play.choose(phone, "王伯");
        Play.choose(phone, "比武");
        phone.waitForState(40);
        waitForTurn(phone);
    }

    @Test
    public void battlePlaysRoundsUntilOneSideFalls() throws Exception {
        Phone phone = atBattle();
        int relation = ((byte[]) phone.get("relations"))[4];
        int D = ((Number) phone.get("cardCount")).intValue();
        mark(phone, 0, 1);
        assertEquals(2, phone.getInt("selectedCount"));
        phone.press(Phone.DOWN);
        assertEquals("down unmarks", 1, phone.getInt("selectedCount"));
        phone.press(Phone.UP, Phone.SELECT);
        Thread.sleep(300);
        assertEquals("two tiles are no hand", 0, phone.getInt("phase"));

        while (bankrolls(phone)[0] > 0 && bankrolls(phone)[1] > 0) {
            int[] before = bankrolls(phone).clone();
            byte[] hand = rows(phone)[0];
            int suitTiles = 0;
            for (byte tile : hand) {
                suitTiles += tile >= D ? 1 : 0;
            }
            for (int i = 0; i < hand.length; i++) {
                if (rows(phone)[2][i] == 1) {
                    moveTo(phone, i);
                    phone.press(Phone.DOWN);
                }
            }
            if (suitTiles >= 3) {
                for (int i = 0, marked = 0; marked < 3; i++) {
                    if (hand[i] >= D) {
                        mark(phone, i);
                        marked++;
                    }
                }
            } else {
                // Fewer than three suit tiles make no hand: as a player does, play one effect card alone.
                int effect = 0;
                while (hand[effect] >= D) {
                    effect++;
                }
                mark(phone, effect);
            }
            boolean shielded = ((byte[]) phone.get("actionState"))[0] == 22;
            playRound(phone);
            int[] after = bankrolls(phone);
            assertTrue("a round of three suit tiles costs someone health unless it is a tie or the shield is up",
                    suitTiles < 3 || shielded || after[0] < before[0] || after[1] < before[1]
                            || ((int[]) phone.get("handScores"))[0] == ((int[]) phone.get("handScores"))[1]);
        }
        Play.settleInTown(phone);
        int[] end = bankrolls(phone);
        assertTrue("one side fell", end[0] <= 0 || end[1] <= 0);
        assertEquals(Math.max(10, end[0]), ((byte[][]) phone.get("playerStats"))[0][2]);
        int gain = ((Boolean) phone.get("lastWon") ? 10 : 2) / (relation / 30 + 1);
        assertEquals("a win raises the relation more than a loss", relation + gain, ((byte[]) phone.get("relations"))[4]);
        phone.stop();
    }

    @Test
    public void winningAtHighRelationGrantsTheLosersCard() throws Exception {
        Phone phone = afterTutorial("兵器");
        while (((byte[]) phone.get("relations"))[4] < 90) {
            Play.choose(phone, "王伯");
            Play.choose(phone, "交谈");
            phone.waitForState(21);
            Play.settleInTown(phone);
        }
        // Every draw takes the hero's second candidate, card 2 of armour 3, and 王伯's card 9 of armour 2.
        phone.fixRandom(1);
        fight(phone);
        while (phone.state() == 40) {
            mark(phone, 0);
            playRound(phone);
        }
        Play.settleInTown(phone);
        assertTrue((Boolean) phone.get("lastWon"));
        byte[] cards = ((byte[][]) phone.get("cardSets"))[0];
        assertEquals("王伯's first card", 8, cards[cards.length - 1]);
        phone.stop();
    }

    @Test
    public void shieldCardStopsTheNextRoundsDamage() throws Exception {
        // 兵器 raises stat 4, which lets a draw take one of the hero's own cards: protagonist 0
        // starts with card 2 and the shield, effect card 22.
        Phone phone = afterTutorial("兵器");
        phone.fixRandom(0);
        fight(phone);
        assertEquals("the draw dealt the shield", 22, rows(phone)[0][0]);
        mark(phone, 0);
        playRound(phone);
        assertEquals("the shield is up", 22, ((byte[]) phone.get("actionState"))[0]);
        int health = bankrolls(phone)[0];
        mark(phone, 0);
        playRound(phone);
        assertTrue("the opponent won the round", ((int[]) phone.get("handScores"))[1] > ((int[]) phone.get("handScores"))[0]);
        assertTrue("no damage through the shield", bankrolls(phone)[0] >= health);
        phone.stop();
    }
}
