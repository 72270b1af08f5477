package prideria.foxgate.proxy.common;

/**
 * The Minecraft version of the running Bukkit server, by minor version.
 */
public final class MinecraftVersion {
    public enum V {
        /**
         * atLeast compares ordinals, so the constants must stay in ascending order, with new
         * minors placed before NEWER.
         */
        v1_3_AND_BELOW, v1_4, v1_5, v1_6, v1_7, v1_8, v1_9, v1_10, v1_11, v1_12, v1_13, v1_14, v1_15,
        v1_16, v1_17, v1_18, v1_19, v1_20, v1_21, NEWER;

        /**
         * The constant of a minor version; a minor newer than the known ones gives NEWER.
         */
        public static V parse(int minor) {
            for (V v : values()) {
                if (v.name().equals("v1_" + minor)) {
                    return v;
                }
            }
            // Example: parse(21) gives v1_21, parse(3) gives v1_3_AND_BELOW (there is no v1_3
            // constant), and parse(22) gives NEWER.
            return minor <= 3 ? v1_3_AND_BELOW : NEWER;
        }
    }

    /**
     * Until setVersion is called, every atLeast above the lowest constant is false.
     */
    private static V version = V.v1_3_AND_BELOW;

    private MinecraftVersion() {}

    public static void setVersion(V version, int patch) {
        MinecraftVersion.version = version;
    }

    public static boolean atLeast(V other) {
        return version.compareTo(other) >= 0;
    }
}
