package com.example.vibe.core.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger of the Vibe plug-ins, backed by java.util.logging.
 * Each category logs under the name of the class it was made for.
 */
public final class VibeLogger {

    private VibeLogger() {
    }

    /**
     * Returns the logger of a class.
     *
     * @param clazz the class that logs
     * @return a logger named after the class
     */
    public static CategoryLogger forClass(Class<?> clazz) {
        return new CategoryLogger(Logger.getLogger(clazz.getName()));
    }

    /**
     * Logger of one category: debug messages at FINE, errors at SEVERE.
     */
    public static final class CategoryLogger {
        private final Logger logger;

        private CategoryLogger(Logger logger) {
            this.logger = logger;
        }

        /**
         * Logs {@code String.format(format, args)} at debug level; formats only when that level is on.
         */
        public void debug(String format, Object... args) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(String.format(format, args));
            }
        }

        /**
         * Logs a message with its throwable at error level.
         */
        public void error(String message, Throwable error) {
            logger.log(Level.SEVERE, message, error);
        }
    }
}
