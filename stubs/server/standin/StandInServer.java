package standin;

/**
 * Placeholder until the stand-in API server lands (same class, same name).
 */
public final class StandInServer {
    public static StandInServer get() {
        return new StandInServer();
    }

    public void reset() {
    }
}
