// Stand-in for the thing engine that hosts these actions: our own small version, not the engine.
package org.xmeta.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil {
	/** The stack trace as text. */
	public static String toString(Throwable t) {
		StringWriter out = new StringWriter();
		t.printStackTrace(new PrintWriter(out));
		return out.toString();
	}
}
