/** A level actor that is not the player: an enemy or, by typeId, a prop. */
final class Enemy extends Actor {
    final void update() {
        applyMovement();
    }

    final boolean isInRange(int x, int y, short[] box, int dist) {
        return false;
    }

    final void grabbedBy(Actor holder) {
    }
}
