package telbedor.lang.util;

public class UtilData {
	/** A number, or a string read as an int; else the default. */
	public static int getInt(Object value, int defaultValue) {
		if (value instanceof Number n) return n.intValue();
		try {
			return Integer.parseInt(String.valueOf(value).trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static String getString(Object value, String defaultValue) {
		return value == null ? defaultValue : value.toString();
	}

	/** Boolean true, or a string "true" in any case. */
	public static boolean isTrue(Object value) {
		return value instanceof Boolean b ? b : value != null && "true".equalsIgnoreCase(value.toString().trim());
	}
}
