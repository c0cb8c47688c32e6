/** Debug checks: a failed check prints its message and the game goes on. */
final class Log {
    private Log() {
    }

    static void check(boolean ok, String message) {
        if (!ok) {
            System.out.println("check failed: " + message);
        }
    }
}
