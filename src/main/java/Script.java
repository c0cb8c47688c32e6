import java.util.Hashtable;

/**
 * The running script's variables. While World.scriptIndex >= 0 a script runs, and the player
 * acts only when value 16399 is neither 0 nor 1.
 */
final class Script {
    /** Variable number (Integer) to value (Integer); an unset variable reads 0. */
    final Hashtable values = new Hashtable();

    final int getValue(int n) {
        Integer v = (Integer) values.get(new Integer(n));
        return v == null ? 0 : v.intValue();
    }
}
