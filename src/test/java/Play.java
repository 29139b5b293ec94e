import static org.junit.Assert.assertEquals;

/** Plays the game's common ways through the MIDlet, as a player presses the keys. */
class Play {

    /** From a new start: 初入江湖, protagonist 0, the questionnaire, then the opening event. */
    static Phone newGame() throws Exception {
        Phone phone = throughQuestions();
        settleInTown(phone);
        return phone;
    }

    /** A new game, then these town options taken in turn. */
    static Phone newGameAt(String... choices) throws Exception {
        Phone phone = newGame();
        for (String choice : choices) {
            choose(phone, choice);
        }
        return phone;
    }

    /** From a new start: 初入江湖, protagonist 0 and the questionnaire, each answered with its first answer. */
    static Phone throughQuestions() throws Exception {
        return throughQuestions(StartTest.atTitle(), null);
    }

    /** From the title: 初入江湖, protagonist 0 and the questionnaire; a question that offers this answer takes it. */
    static Phone throughQuestions(Phone phone, String answer) throws Exception {
        phone.press(Phone.SELECT);
        phone.waitForState(12);
        phone.waitFor("the protagonists", () -> phone.getInt("itemCount") == 4);
        phone.press(Phone.SELECT);
        phone.waitForState(13);
        while (phone.state() == 13) {
            if (answer != null && phone.getInt("dialogMode") == 2) {
                for (int i = ((java.util.List<?>) phone.get("questionTexts")).indexOf(answer); i > 1; i--) {
                    phone.press(Phone.DOWN);
                }
            }
            phone.press(Phone.SELECT);
        }
        return phone;
    }

    static byte[] hero(Phone phone) throws Exception {
        return ((byte[][]) phone.get("playerStats"))[0];
    }

    /** Dismisses the tip box that a screen shows on its first visit, if it shows one. */
    static void dismissTip(Phone phone) throws Exception {
        Thread.sleep(300);
        while (phone.get("tipText") != null) {
            phone.press(Phone.SELECT);
        }
    }

    /** Presses until the message on screen is gone, and returns its text. */
    static String dismissMessage(Phone phone) throws Exception {
        phone.waitFor("a message", () -> phone.getInt("dialogMode") == 1);
        String text = (String) phone.get("dialogText");
        phone.waitFor("the message dismissed", () -> {
            phone.press(Phone.SELECT);
            return phone.getInt("dialogMode") != 1;
        });
        return text;
    }

    /** Dismisses texts and messages with the down key until the town waits for a choice. */
    static void settleInTown(Phone phone) throws Exception {
        for (int i = 0; i < 40 && !inTown(phone); i++) {
            phone.press(Phone.DOWN);
        }
        assertEquals("the town menu is open", true, inTown(phone));
    }

    /** The town waits for a choice, its fade-in over: until then it takes no key. */
    static boolean inTown(Phone phone) throws Exception {
        return phone.state() == 20 && phone.getInt("dialogMode") == 0 && phone.getInt("currentEntry") == -1
                && !(Boolean) phone.get("optionsStale")
                && (!(Boolean) phone.get("transitionDone") || phone.getInt("stateFrame") > 15);
    }

    /** The labels of the town's option columns, option 0 first. */
    static String[] options(Phone phone) throws Exception {
        String[] names = new String[phone.getInt("optionCount")];
        System.arraycopy((String[]) phone.get("optionNames"), 0, names, 0, names.length);
        return names;
    }

    /** Moves to the town option with this label and takes it. */
    static void choose(Phone phone, String label) throws Exception {
        String[] names = options(phone);
        for (int i = 0; i < names.length; i++) {
            int count = phone.getInt("optionCount");
            if (names[count - phone.getInt("menuIndex") - 1].equals(label)) {
                phone.press(Phone.SELECT);
                Thread.sleep(200);
                return;
            }
            phone.press(Phone.LEFT);
        }
        throw new AssertionError("no option " + label + " in " + String.join(",", names));
    }

    /** Opens the in-game menu and takes its item. */
    static void menu(Phone phone, int item) throws Exception {
        phone.press(Phone.LEFT_SOFT);
        phone.waitForState(23);
        for (int i = 0; i < item; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.SELECT);
    }
}
