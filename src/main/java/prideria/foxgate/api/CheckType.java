package prideria.foxgate.api;

/**
 * Tells a check whether it runs on demand or for a user joining.
 */
public enum CheckType {
    /**
     * <p>
     * The default method to check users.
     * </p>
     */
    CHECK,
    /**
     * <p>
     * Used while checking a user who is trying to join the server.
     * </p>
     */
    JOINING,
}
