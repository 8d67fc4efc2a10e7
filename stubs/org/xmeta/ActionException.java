// Stand-in for the thing engine that hosts these actions: our own small version, not the engine.
package org.xmeta;

public class ActionException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ActionException(String message) {
		super(message);
	}

	public ActionException(String message, Throwable cause) {
		super(message, cause);
	}
}
