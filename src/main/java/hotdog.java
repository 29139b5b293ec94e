/*
 * MIDlet entry point that creates one GameCanvas on the first startApp and keeps itself and the
 * canvas in static fields. Pause and exit requests reach the canvas as flags, and run loads or
 * saves depending on the canvas state.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class hotdog extends MIDlet implements Runnable {

    static hotdog instance;
    static GameCanvas canvas;

    public void run() {
        // A currentState of 15 loads, and any other value saves.
        if (canvas.currentState == 15) {
            canvas.loadGame();
        } else {
            canvas.saveGame();
        }
    }

    public void startApp() {
        // Later resumes keep the existing canvas.
        if (canvas == null) {
            instance = this;
            Display.getDisplay(this).setCurrent(canvas = new GameCanvas());
        }
    }

    public void pauseApp() {
        canvas.paused = true;
    }

    public void destroyApp(boolean unconditional) {
        canvas.exitRequested = true;
    }
}
