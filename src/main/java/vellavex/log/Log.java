/*
 * Static wrappers over one java.util.logging logger: trace passes its text unformatted at FINE,
 * three methods first fill a MessageFormat pattern with their arguments, and logException hands
 * the throwable on at SEVERE.
 */
package vellavex.log;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The bundle's log: fills MessageFormat placeholders ({0}, {1}) and hands the text to
 * java.util.logging.
 */
public class Log {

	/**
	 * The tests attach a handler to this name to read what these methods write.
	 */
	private static final Logger LOGGER = Logger.getLogger("vellavex.mmregistry"); //$NON-NLS-1$

	public static void trace(String message) {
		LOGGER.fine(message);
	}

	public static void printInfoText(String pattern, Object... args) {
		LOGGER.info(MessageFormat.format(pattern, args));
	}

	public static void warning(String pattern, Object... args) {
		LOGGER.warning(MessageFormat.format(pattern, args));
	}

	public static void errorMessage(String pattern, Object... args) {
		LOGGER.severe(MessageFormat.format(pattern, args));
	}

	public static void logException(String message, Throwable throwable) {
		LOGGER.log(Level.SEVERE, message, throwable);
	}
}
