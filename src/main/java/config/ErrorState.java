package config;

/**
 * Why the running scan has not captured a face yet: the last tip the algorithm gave.
 */
public final class ErrorState {
    public static final ErrorState INSTANCE = new ErrorState();

    public int lastTip;

    public String describe() {
        return "lastTip=" + lastTip;
    }

    public void clear() {
        lastTip = 0;
    }
}
