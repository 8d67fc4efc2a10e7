/*
 * Static logging helpers that look up the java.util.logging logger named by a tag and log at FINE,
 * INFO or WARNING.
 */
package telbedor.lang.executor;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging through java.util.logging, one logger per tag (null is "null").
 */
public class Executor {
	/**
	 * Logger.getLogger hands back the existing logger for a name it has seen, so repeated calls
	 * with one tag share its level and handlers.
	 */
	static Logger logger(String tag) {
		return Logger.getLogger(String.valueOf(tag));
	}

	public static void debug(String tag, String msg) {
		logger(tag).fine(msg);
	}

	public static void info(String tag, String msg, Throwable t) {
		logger(tag).log(Level.INFO, msg, t);
	}

	public static void warn(String tag, String msg) {
		logger(tag).warning(msg);
	}

	public static void warn(String tag, String msg, Throwable t) {
		logger(tag).log(Level.WARNING, msg, t);
	}
}
