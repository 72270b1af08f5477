/*
 * Holds one shared, replaceable implementation that callers reach through INSTANCE to run a reader
 * operation.
 */
package prideria.foxgate.shared.json;

import java.io.IOException;

/**
 * Access to internal reader APIs.
 */
public abstract class JsonReaderInternalAccess {
  /**
   * Volatile so an assignment from one thread is visible to others; null until assigned.
   */
  public static volatile JsonReaderInternalAccess INSTANCE;

  public abstract void promoteNameToValue(JsonReader reader) throws IOException;
}
