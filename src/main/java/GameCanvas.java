import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Runs the game loop: one World tick every 60 ms (about 16 a second), then a repaint. Maps the
 * phone's keys onto the Keys bits: the game actions (arrows and 2, 4, 6, 8, 5) move and attack,
 * 1 is the special move, 3 and 7 the skills, * and # the crouch-turns.
 */
final class GameCanvas extends Canvas implements Runnable {
    private volatile Thread thread;

    GameCanvas() {
        setFullScreenMode(true);
    }

    final void start() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    final void stop() {
        thread = null;
    }

    public final void run() {
        while (thread == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            synchronized (this) {
                World.tick();
            }
            if (World.redraw || !World.paused) {
                World.redraw = false;
                repaint();
            }
            long wait = 60 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected final synchronized void paint(Graphics g) {
        World.paint(g);
    }

    private int keyBit(int keyCode) {
        switch (keyCode) {
            case KEY_NUM1:
                return 16;
            case KEY_NUM3:
                return 32;
            case KEY_NUM7:
                return 64;
            case KEY_STAR:
                return 256;
            case KEY_POUND:
                return 512;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 16384;
        }
        return 0;
    }

    protected final void keyPressed(int keyCode) {
        Keys.keyDown(keyBit(keyCode));
    }

    protected final void keyReleased(int keyCode) {
        Keys.keyUp(keyBit(keyCode));
    }
}
