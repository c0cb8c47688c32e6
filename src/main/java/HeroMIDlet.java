/*
 * Builds the level and the canvas on the first startApp only, then shows the canvas and starts its
 * loop; pausing or destroying stops that loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: starts the level and shows the game canvas. */
public final class HeroMIDlet extends MIDlet {
    private GameCanvas canvas;

    protected final void startApp() {
        // A later startApp resumes the same level.
        if (canvas == null) {
            World.startLevel();
            canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
        canvas.start();
    }

    protected final void pauseApp() {
        canvas.stop();
    }

    protected final void destroyApp(boolean unconditional) {
        canvas.stop();
    }
}
