package util;

/**
 * What the H5 pages are told about this install: the channel it was distributed through and the
 * session token.
 */
public class Common {
    private static final Common instance = new Common();
    private static final String CHANNEL = "official";

    public static Common getInstance() {
        return instance;
    }

    public static String getChannel() {
        return CHANNEL;
    }

    /** The session the app's requests carry. */
    public static String getTokenId() {
        return SoundPlayer.getSessionId();
    }
}
