/*
 * Holds the running platform in one static field; until setPlatform is given a non-null value,
 * getPlatform reports BACKEND.
 */
package prideria.foxgate.proxy.common;

public final class PlatformType {
    public enum T {
        BACKEND,
        BUNGEECORD,
        SPONGE,
        VELOCITY,
        VIAPROXY
    }

    private static T type = null;

    public static T getPlatform() {
        return type == null ? T.BACKEND : type;
    }

    public static void setPlatform(T type) {
        PlatformType.type = type;
    }
}
