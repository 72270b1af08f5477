package prideria.foxgate.proxy.common;

import java.util.regex.Pattern;

import prideria.foxgate.shared.net.kyori.adventure.text.Component;
import prideria.foxgate.shared.net.kyori.adventure.text.minimessage.MiniMessage;
import prideria.foxgate.shared.net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Turns the MiniMessage texts of the configuration into components, legacy text or plain text.
 */
public final class ColorAPI {
    /**
     * Hex colours in legacy text whatever the server version (the proxies); on Bukkit they follow
     * the server version.
     */
    public static boolean force = false;

    /**
     * § or &, followed by one colour or format code, in either case. Example: "&aHi" becomes "Hi";
     * "§x§f§f§0§0§0§0" is removed pair by pair.
     */
    private static final Pattern LEGACY_CODE = Pattern.compile("(?i)[\u00A7&][0-9A-FK-ORX]");

    private ColorAPI() {}

    public static Component component(String text) {
        // Null becomes an empty component rather than an exception.
        return MiniMessage.miniMessage().deserialize(text == null ? "" : text);
    }

    /**
     * Section-sign text, as kick messages take it.
     */
    public static String toLegacy(String text) {
        // From 1.16, or when forced, hex colours come out as §x§r§r§g§g§b§b; otherwise only the
        // legacy palette is used.
        LegacyComponentSerializer serializer = force || MinecraftVersion.atLeast(MinecraftVersion.V.v1_16)
                ? LegacyComponentSerializer.builder().hexColors().useUnusualXRepeatedCharacterHexFormat().build()
                : LegacyComponentSerializer.legacySection();
        return serializer.serialize(component(text));
    }

    /**
     * The text without MiniMessage tags or legacy colour codes.
     */
    public static String stripColor(String text) {
        // Tags are stripped first, then any legacy codes left in the plain text.
        return LEGACY_CODE.matcher(MiniMessage.miniMessage().stripTags(text == null ? "" : text)).replaceAll("");
    }
}
