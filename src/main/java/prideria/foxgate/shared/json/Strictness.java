package prideria.foxgate.shared.json;

/**
 * Determines what is considered valid for {@link JsonReader}.
 */
public enum Strictness {
    /**
     * Ordered from most to least tolerant of nonstandard JSON input.
     */
    LENIENT,
    LEGACY_STRICT,
    STRICT,
}
