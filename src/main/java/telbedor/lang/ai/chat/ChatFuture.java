package telbedor.lang.ai.chat;

/**
 * A request in progress.
 */
public abstract class ChatFuture {
	/** Stops the request; true when it was stopped. */
	public abstract boolean stop();
}
