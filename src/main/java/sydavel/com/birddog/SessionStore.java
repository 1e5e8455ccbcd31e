/*
 * Holds one process-wide string behind a singleton. The field is static, so every caller shares
 * it, and it stays null until set.
 */
package sydavel.com.birddog;

public class SessionStore {

    private static String value;
    private static final SessionStore instance = new SessionStore();

    private SessionStore() {
    }

    public static SessionStore getInstance() {
        return instance;
    }

    public void setValue(String givenValue) {
        value = givenValue;
    }

    public String getValue() {
        return value;
    }
}
