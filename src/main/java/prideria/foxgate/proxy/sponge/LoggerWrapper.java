package prideria.foxgate.proxy.sponge;

/**
 * Sponge's log4j logger as a java.util.logging Logger; the same wrapping as on ViaProxy.
 */
public class LoggerWrapper extends prideria.foxgate.proxy.viaproxy.LoggerWrapper {

    /**
     * All of the wrapping is done by the ViaProxy class.
     */
    public LoggerWrapper(org.apache.logging.log4j.Logger logger) {
        super(logger);
    }
}
