package prideria.foxgate.proxy.common;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.filter.AbstractFilter;

/**
 * Console filter: hides the host's log lines that carry an IP refused by the limiter or blocked by
 * a check; FoxGate's own lines stay. The IP sets load on every platform; the filter needs log4j-core.
 */
public class CFLog4J {
    /** IPs refused by the limiter, with the number of lines hidden for each. */
    public static final Map<String, Integer> ips = new ConcurrentHashMap<>();
    /** IPs whose login was blocked. */
    public static final Set<String> blockeds = ConcurrentHashMap.newKeySet();

    /**
     * Throws a class-loading error where log4j-core is absent, so callers catch Throwable.
     */
    public CFLog4J() {
        Log4J.install();
    }

    /**
     * True when the text holds the IP as a whole address (127.0.0.6 is not in 127.0.0.66).
     */
    static boolean carries(String text, String ip) {
        for (int i = text.indexOf(ip); i >= 0; i = text.indexOf(ip, i + 1)) {
            int end = i + ip.length();
            if ((i == 0 || !Character.isDigit(text.charAt(i - 1)))
                    && (end == text.length() || !Character.isDigit(text.charAt(end)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Kept apart so that CFLog4J loads where log4j-core is absent.
     */
    private static final class Log4J extends AbstractFilter {
        /**
         * The filter sits on the root logger, so it sees the host's lines as well as plugin lines.
         */
        static void install() {
            ((Logger) LogManager.getRootLogger()).addFilter(new Log4J());
        }

        @Override
        public Filter.Result filter(LogEvent event) {
            // Events without a message text are left to the other filters.
            String text = event.getMessage() == null ? null : event.getMessage().getFormattedMessage();
            if (text == null) {
                return Filter.Result.NEUTRAL;
            }
            // Limiter IPs come first: a line that matches one is counted there and denied, so the
            // blocked set is never consulted for it.
            for (String ip : ips.keySet()) {
                if (carries(text, ip) && !fromFoxGate()) {
                    // merge on the ConcurrentHashMap keeps the per-IP count atomic across logging
                    // threads.
                    ips.merge(ip, 1, Integer::sum);
                    return Filter.Result.DENY;
                }
            }
            for (String ip : blockeds) {
                // Unlike limiter IPs, hidden lines for blocked IPs are not counted.
                if (carries(text, ip) && !fromFoxGate()) {
                    return Filter.Result.DENY;
                }
            }
            return Filter.Result.NEUTRAL;
        }

        /**
         * True when FoxGate itself logs the line (its notify keeps the IP): only the host's lines
         * are hidden.
         */
        private static boolean fromFoxGate() {
            // Frames of this filter are excluded by the CFLog4J name prefix, which also covers the
            // nested Log4J class. The stack walk happens only after an IP has matched.
            return StackWalker.getInstance().walk(frames -> frames.anyMatch(frame ->
                    frame.getClassName().startsWith("prideria.foxgate.proxy.")
                            && !frame.getClassName().startsWith(CFLog4J.class.getName())));
        }
    }
}
