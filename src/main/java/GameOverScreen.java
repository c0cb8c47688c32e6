import javax.microedition.lcdui.Graphics;

/**
 * The game over screen (World state 8). It takes FIRE only once it is active, which it becomes
 * when every key is up, so the key that was down at the death does not skip it.
 */
final class GameOverScreen {
    boolean active;

    final void setActive(boolean a) {
        active = a;
    }

    /** Returns true when the player asks to start the level again. */
    final boolean update() {
        if (!active) {
            setActive(!Keys.anyKey());
            return false;
        }
        return Keys.pressed(16384);
    }

    final void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(40, 130, 160, 50);
        g.setColor(0xFFFFFF);
        g.drawString("GAME OVER", 120, 138, Graphics.TOP | Graphics.HCENTER);
        g.drawString("FIRE: try again", 120, 158, Graphics.TOP | Graphics.HCENTER);
    }
}
