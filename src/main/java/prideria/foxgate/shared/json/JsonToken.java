package prideria.foxgate.shared.json;

/**
 * A structure, name, or value type in a JSON-encoded string.
 */
public enum JsonToken {
  /**
   * Order follows how tokens appear; END_DOCUMENT marks that input is exhausted.
   */
  BEGIN_ARRAY,
  END_ARRAY,
  BEGIN_OBJECT,
  END_OBJECT,
  NAME,
  STRING,
  NUMBER,
  BOOLEAN,
  NULL,
  END_DOCUMENT,
}
