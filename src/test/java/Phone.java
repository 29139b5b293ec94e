import java.lang.reflect.Field;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the hotdog MIDlet in MicroEmulator, headless and in this JVM, so that its own class loader
 * finds the resources, and presses its keys. The game's classes are reached by reflection: the
 * copies that run are the MIDlet class loader's.
 */
class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static final java.nio.file.Path HOMES = java.nio.file.Paths.get("target", "homes");

    /** All that was printed on System.err, where MicroEmulator prints what a frame throws. */
    static final java.io.ByteArrayOutputStream ERRORS = new java.io.ByteArrayOutputStream();

    static {
        // Record stores are files under the user's home: each test JVM gets a new, empty one.
        try {
            java.nio.file.Files.createDirectories(HOMES);
            System.setProperty("user.home", java.nio.file.Files.createTempDirectory(HOMES, "phone").toString());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        java.io.PrintStream console = System.err;
        System.setErr(new java.io.PrintStream(new java.io.OutputStream() {
            @Override
            public synchronized void write(int b) {
                console.write(b);
                ERRORS.write(b);
            }
        }, true));
    }

    final MIDlet midlet;
    final Class<?> game;

    private Phone(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        this.game = midlet.getClass().getClassLoader().loadClass("GameCanvas");
    }

    /** Starts the MIDlet as the emulator does and waits until its canvas runs. */
    static Phone start() throws Exception {
        MIDlet last = MIDletBridge.getCurrentMIDlet();
        if (last != null && MIDletBridge.getMIDletAccess(last) != null) {
            // An earlier test that failed left its MIDlet running.
            MIDletBridge.getMIDletAccess(last).destroyApp(true);
        }
        settle();
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "file", "--resizableDevice", "128", "160", "--appclasspath", "target/classes",
                "hotdog"});
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m != null && m != before && m.getClass().getName().equals("hotdog")) {
                Phone phone = new Phone(m);
                phone.waitFor("the canvas", () -> phone.display().getCurrent() != null);
                return phone;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    /** Deletes every record store, as on a phone that never ran the game. */
    static void wipeRecords() throws Exception {
        java.io.File[] stores = new java.io.File(System.getProperty("user.home"), ".microemulator/suite-null").listFiles();
        for (int i = 0; stores != null && i < stores.length; i++) {
            stores[i].delete();
        }
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    Object get(String field) throws Exception {
        Field f = game.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    int getInt(String field) throws Exception {
        return ((Number) get(field)).intValue();
    }

    void set(String field, Object value) throws Exception {
        Field f = game.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Makes every random draw of the game return this value, so that a test can take one branch. */
    void fixRandom(int value) throws Exception {
        set("random", new java.util.Random() {
            @Override
            public int nextInt() {
                return value;
            }
        });
    }

    /**
     * A press held for 150 ms, then a release and 150 ms more, lasting until the game has taken
     * the key: the game latches it in keysDown until a frame takes it into keysPrevious, and the
     * next frame clears that. Then what follows sees what the key did, and a next press of the same
     * key counts as new. No other key is down meanwhile.
     */
    void press(int keyCode) throws Exception {
        long end = System.currentTimeMillis() + 150;
        display().keyPressed(keyCode);
        waitFor("the key down", () -> getInt("keysHeld") != 0);
        Thread.sleep(Math.max(0, end - System.currentTimeMillis()));
        display().keyReleased(keyCode);
        waitFor("the key up", () -> getInt("keysHeld") == 0);
        waitFor("a frame to take the key", () -> getInt("keysDown") == 0);
        waitFor("the next frame", () -> getInt("keysPrevious") == 0);
        Thread.sleep(Math.max(0, end + 150 - System.currentTimeMillis()));
    }

    void press(int... keyCodes) throws Exception {
        for (int k : keyCodes) {
            press(k);
        }
    }

    int state() throws Exception {
        return getInt("currentState");
    }

    void waitForState(int state) throws Exception {
        waitFor("state " + state, () -> state() == state);
    }

    interface Check {
        boolean holds() throws Exception;
    }

    void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Stops the game loop, as the platform's destroyApp does, and waits until it has ended. */
    void stop() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        settle();
    }

    /** Waits until no thread of an earlier MIDlet runs, so that its end cannot stop the next one. */
    static void settle() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("MIDletThread"))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("an earlier MIDlet still runs");
            }
            Thread.sleep(50);
        }
        Thread.sleep(300);
    }
}
