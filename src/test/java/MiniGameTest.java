/*
 * Plays each mini-game reached from the town and checks what it grants. action starts a new game,
 * takes the place's person and an action, and waits for that game's state. Each test reads the
 * board by reflection and answers with keys: go walks a 12-column grid to the cell holding 3, and
 * shooting fires at the first cell with an animal. The sliding puzzle swaps each place's tile in,
 * and the maze is solved by a breadth-first search over its wall bits. Results are checked through
 * the message, the score, hero stat 11 or the inventory.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;
import java.util.Arrays;
import org.junit.Test;

public class MiniGameTest {

    static byte[] inventory(Phone phone) throws Exception {
        return (byte[]) phone.get("inventory");
    }

    /** A new game, then the place's person and the action. */
    static Phone action(String place, String label, int state) throws Exception {
        Phone phone = Play.newGameAt(place, "王伯", label);
        phone.waitForState(state);
        return phone;
    }

    @Test
    public void goPuzzleKnowsItsAnswer() throws Exception {
        Phone phone = action("茶馆", "围棋", 44);
        int stat = Play.hero(phone)[11];
        byte[] board = (byte[]) phone.get("gameBoard");
        int answer = 0;
        // The answer cell holds 3; with the cursor starting at cell 0 of a 12-wide board, cell 27
        // takes two downs and three rights.
        while (board[answer] != 3) {
            answer++;
        }
        for (int i = 0; i < answer / 12; i++) {
            phone.press(Phone.DOWN);
        }
        for (int i = 0; i < answer % 12; i++) {
            phone.press(Phone.RIGHT);
        }
        phone.press(Phone.SELECT);
        assertEquals("对了", Play.dismissMessage(phone));
        Play.settleInTown(phone);
        assertEquals(100, phone.getInt("score"));
        assertTrue("the score raised stat 11", Play.hero(phone)[11] > stat);
        phone.stop();
    }

    /** Shoots with keys 1 to 9 at a cell that shows an animal, if one does, until the arrows are gone, then takes what was hit. */
    static void shoot(Phone phone) throws Exception {
        Play.dismissTip(phone);
        int arrows = phone.getInt("miniCounter");
        while (phone.getInt("phase") == 0) {
            byte[] cells = (byte[]) phone.get("gameBoard");
            int key = 0;
            // Keys 1 to 8 go to the first cell holding a positive value; when none does, key stays
            // 8 and '9' is pressed without its cell being checked.
            while (key < 8 && cells[key] <= 0) {
                key++;
            }
            phone.press('1' + key);
            // Every shot must use an arrow, unless it ended the round by moving phase to 1.
            assertTrue(phone.getInt("miniCounter") < arrows || phone.getInt("phase") == 1);
            arrows = phone.getInt("miniCounter");
        }
        // The first five bytes of gameInput are the hits per animal; cloned now, they are compared
        // after select with the gain in the inventory's first five items.
        byte[] hits = ((byte[]) phone.get("gameInput")).clone();
        assertTrue("an animal was hit", hits[0] + hits[1] + hits[2] + hits[3] + hits[4] > 0);
        byte[] before = inventory(phone).clone();
        phone.press(Phone.SELECT);
        Play.settleInTown(phone);
        for (int i = 0; i < 5; i++) {
            assertEquals("what was hit is granted", before[i] + hits[i], inventory(phone)[i]);
        }
    }

    @Test
    public void shootingInBothFormsGrantsTheHits() throws Exception {
        Phone phone = action("茶馆", "打猎", 46);
        shoot(phone);
        Play.choose(phone, "返回");
        Play.choose(phone, "郊外");
        Play.choose(phone, "王伯");
        Play.choose(phone, "射箭");
        phone.waitForState(51);
        shoot(phone);
        phone.stop();
    }

    @Test
    public void diggingFindsTheCitysLoot() throws Exception {
        Phone phone = action("茶馆", "挖宝", 47);
        // From here on every draw of the game's Random returns 0, which makes the first dig find
        // an item.
        phone.fixRandom(0);
        byte[] before = inventory(phone).clone();
        phone.press(Phone.SELECT);
        Play.settleInTown(phone);
        assertEquals("the first dig found an item", 100, phone.getInt("score"));
        // Sums the change over every inventory slot: exactly one item must be gained.
        int found = 0;
        for (int i = 0; i < before.length; i++) {
            found += inventory(phone)[i] - before[i];
        }
        assertEquals(1, found);

        Play.choose(phone, "返回");
        Play.choose(phone, "郊外");
        Play.choose(phone, "王伯");
        Play.choose(phone, "寻宝");
        phone.waitForState(56);
        // Each of three digs moves right once and must report a find.
        for (int dig = 0; dig < 3; dig++) {
            phone.press(Phone.RIGHT, Phone.SELECT);
            assertTrue(Play.dismissMessage(phone).startsWith("得到:"));
        }
        Play.settleInTown(phone);
        assertEquals("three finds", 100, phone.getInt("score"));
        phone.stop();
    }

    @Test
    public void rhythmScoresHitsOnTheLanes() throws Exception {
        Phone phone = Play.newGameAt("住所", "自家", "击鼓");
        phone.waitForState(48);
        Play.dismissTip(phone);
        int stat = Play.hero(phone)[11];
        int[] keys = {'2', '5', '8'};
        // The check itself plays the game. On each poll it taps a lane's key (2, 5 or 8) when that
        // lane's bytes at i, i + 3 and i + 6 meet the hit condition. It waits until three hits
        // chain into a combo.
        phone.waitFor("three hits in a row", () -> {
            byte[] lanes = (byte[]) phone.get("gameBoard");
            for (int i = 0; lanes != null && i < 3; i++) {
                if (lanes[i] > 0 && lanes[i + 6] == 0 && lanes[i + 3] >= lanes[i] - 2) {
                    phone.display().keyPressed(keys[i]);
                    Thread.sleep(60);
                    phone.display().keyReleased(keys[i]);
                }
            }
            return phone.getInt("combo") >= 3;
        });
        assertTrue(phone.getInt("score") >= 6);
        String result = Play.dismissMessage(phone);
        assertEquals("得分: " + phone.getInt("score"), result);
        Play.settleInTown(phone);
        // Stat 11 rises by score / (20 + stat / 3) in integer division: with stat 9 and score 30
        // that is 30 / 23 = 1.
        assertEquals("the score raised stat 11", stat + phone.getInt("score") / (20 + stat / 3), Play.hero(phone)[11]);
        phone.stop();
    }

    /** Moves the sliding puzzle's cursor to a place: down steps rows, right steps within a row. */
    static void slideTo(Phone phone, int place) throws Exception {
        // The board is four wide, so cursorIndex / 4 is the row: place 9 needs downs until row 2,
        // then rights until index 9.
        while (phone.getInt("cursorIndex") / 4 != place / 4) {
            phone.press(Phone.DOWN);
        }
        while (phone.getInt("cursorIndex") != place) {
            phone.press(Phone.RIGHT);
        }
    }

    @Test
    public void slidingPuzzleIsSolvedBySwaps() throws Exception {
        Phone phone = action("郊外", "拼图", 49);
        Play.dismissTip(phone);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("the quit question", () -> phone.getInt("dialogMode") == 2);
        // Down selects 否, the second answer, so the puzzle stays in state 49.
        phone.press(Phone.DOWN, Phone.SELECT);
        assertEquals("否 goes on", 49, phone.state());
        byte[] board = (byte[]) phone.get("gameBoard");
        // Selection sort by swaps: selecting place and then from swaps their tiles. If cells 0 and
        // 1 hold 1 and 0, place 0 finds tile 0 at from = 1, and one swap fixes both. Searching
        // only forward from place works because earlier places already hold their own tiles.
        for (int place = 0; place < 12; place++) {
            if (board[place] != place) {
                int from = place;
                while (board[from] != place) {
                    from++;
                }
                slideTo(phone, place);
                phone.press(Phone.SELECT);
                slideTo(phone, from);
                phone.press(Phone.SELECT);
            }
        }
        assertTrue(Play.dismissMessage(phone).startsWith("得分:"));
        Play.settleInTown(phone);
        assertTrue(phone.getInt("score") > 0);
        phone.stop();
    }

    /** A new game, the maze at the outskirts, and the right soft key's question whether to give it up. */
    static Phone atGiveUpQuestion() throws Exception {
        Phone phone = Play.newGameAt("郊外", "迷宫");
        phone.waitForState(50);
        Play.dismissTip(phone);
        Play.dismissMessage(phone);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("the give-up question", () -> phone.getInt("dialogMode") == 2);
        return phone;
    }

    @Test
    public void givingUpTheMazeListsThePlacesAndTheirChoicesWork() throws Exception {
        Phone phone = atGiveUpQuestion();
        // Select takes the first answer, giving up, and returns to the town.
        phone.press(Phone.SELECT);
        Play.settleInTown(phone);
        assertEquals("the places of the city", Arrays.asList("市集", "住所", "茶馆", "郊外", "镖局", "返回"),
                Arrays.asList(Play.options(phone)));
        Play.choose(phone, "郊外");
        Play.choose(phone, "迷宫");
        phone.waitForState(50);
        phone.stop();
    }

    @Test
    public void mazeIsWalkedToTheFlag() throws Exception {
        Phone phone = atGiveUpQuestion();
        // Down then select declines giving up, so the maze stays open.
        phone.press(Phone.DOWN, Phone.SELECT);
        byte[] maze = (byte[]) phone.get("gameBoard");
        // The maze is 14 by 14 = 196 cells; from[n] is the cell the search reached n from, -1
        // while unseen, and from[0] = 0 marks the start as seen.
        int[] from = new int[196];
        java.util.Arrays.fill(from, -1);
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        queue.add(0);
        from[0] = 0;
        while (!queue.isEmpty()) {
            int c = queue.poll();
            // Bit 1 of a cell opens its way down to c + 14 and bit 2 its way right to c + 1; up
            // and left read those bits on the neighbour, maze[c - 14] and maze[c - 1].
            int[] next = {c >= 14 && (maze[c - 14] & 1) != 0 ? c - 14 : -1, c < 182 && (maze[c] & 1) != 0 ? c + 14 : -1,
                    c % 14 > 0 && (maze[c - 1] & 2) != 0 ? c - 1 : -1, c % 14 < 13 && (maze[c] & 2) != 0 ? c + 1 : -1};
            for (int n : next) {
                if (n >= 0 && from[n] == -1) {
                    from[n] = c;
                    queue.add(n);
                }
            }
        }
        ArrayDeque<Integer> path = new ArrayDeque<>();
        // Walks back from cell 195, the far corner, pushing each cell, so path runs from the first
        // step after cell 0 up to 195.
        for (int c = 195; c != 0; c = from[c]) {
            path.push(c);
        }
        for (int step : path) {
            int at = phone.getInt("miniCounter");
            // miniCounter is the hero's cell, and the step's offset picks the key: at cell 15,
            // step 29 is +14, so down.
            int key = step == at - 14 ? Phone.UP : step == at + 14 ? Phone.DOWN : step == at - 1 ? Phone.LEFT : Phone.RIGHT;
            // The key is held until miniCounter reaches the step, then released, and the next step
            // waits until phase is 1 or below.
            phone.display().keyPressed(key);
            phone.waitFor("a step", () -> phone.getInt("miniCounter") == step);
            phone.display().keyReleased(key);
            phone.waitFor("the step's end", () -> phone.getInt("phase") <= 1);
        }
        assertEquals("走出迷宫了!", Play.dismissMessage(phone));
        Play.settleInTown(phone);
        assertTrue((Boolean) phone.get("lastWon"));
        phone.stop();
    }
}
