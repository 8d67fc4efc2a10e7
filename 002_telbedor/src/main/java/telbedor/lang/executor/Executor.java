package telbedor.lang.executor;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging through java.util.logging, one logger per tag.
 */
public class Executor {
	public static void debug(String tag, String msg) {
		Logger.getLogger(tag).fine(msg);
	}

	public static void info(String tag, String msg, Throwable t) {
		Logger.getLogger(tag).log(Level.INFO, msg, t);
	}

	public static void warn(String tag, String msg) {
		Logger.getLogger(tag).warning(msg);
	}

	public static void warn(String tag, String msg, Throwable t) {
		Logger.getLogger(tag).log(Level.WARNING, msg, t);
	}
}
