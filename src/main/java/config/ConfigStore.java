package config;

/**
 * Settings of the face screen. The SDK's caller sets retryEnabled before it starts the verification.
 */
public final class ConfigStore {
    private static final ConfigStore INSTANCE = new ConfigStore();

    /**
     * The stage the verification is in; sent with the face upload.
     */
    public String scene = "";
    /**
     * When set, an error on the face screen is explained in a message box before the screen exits.
     */
    public boolean retryEnabled;

    public static ConfigStore getInstance() {
        return INSTANCE;
    }
}
