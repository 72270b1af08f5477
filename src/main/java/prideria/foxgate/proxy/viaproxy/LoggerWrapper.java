/*
 * Lets code that expects a java.util.logging Logger write through a log4j logger. Both log
 * overrides end in one level switch that calls the matching log4j method, and any level not
 * matched by identity, such as CONFIG or FINER, goes to trace.
 */
package prideria.foxgate.proxy.viaproxy;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Wraps a log4j logger as a java.util.logging Logger,
 * mapping JUL levels to the matching log4j calls.
 */
public class LoggerWrapper extends Logger {

    private final org.apache.logging.log4j.Logger delegate;

    public LoggerWrapper(org.apache.logging.log4j.Logger logger) {
        // Named "logger", with no resource bundle.
        super("logger", null);
        this.delegate = logger;
    }

    @Override
    public void log(LogRecord record) {
        // Forwards only the level and the raw message; the record's parameters and throwable are
        // not passed on.
        log(record.getLevel(), record.getMessage());
    }

    @Override
    public void log(Level level, String msg) {
        if (level == Level.FINE) {
            delegate.debug(msg);
        } else if (level == Level.WARNING) {
            delegate.warn(msg);
        } else if (level == Level.SEVERE) {
            delegate.error(msg);
        } else if (level == Level.INFO) {
            delegate.info(msg);
        } else {
            delegate.trace(msg);
        }
    }
}
