package mellavan;

import java.util.logging.Logger;

/**
 * The log of the device entries and their services, written through java.util.logging under this
 * class's name: messages at INFO, errors at SEVERE.
 */
public final class ActionLogger {

    private static final Logger LOGGER = Logger.getLogger(ActionLogger.class.getName());

    private ActionLogger() {
    }

    public static void AddLog(String message) {
        LOGGER.info(message);
    }

    public static void AddError(String message) {
        LOGGER.severe(message);
    }
}
