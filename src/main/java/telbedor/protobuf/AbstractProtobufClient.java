/*
 * Base for protobuf clients: subclasses implement sending, connecting, disconnecting and the
 * connection check, and call fireConnected or fireDisconnected to tell each registered Listener.
 */
package telbedor.protobuf;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.protobuf.Message;

/**
 * A client that sends protobuf messages and tells its listeners when it connects or disconnects.
 */
public abstract class AbstractProtobufClient {
	public interface Listener {
		void onConnected(AbstractProtobufClient client);
		void onDisconnected(AbstractProtobufClient client);
	}

	/**
	 * Copy-on-write, so listeners can be added during an event; add does not check for duplicates,
	 * so a listener added twice hears each event twice.
	 */
	protected List<Listener> listeners = new CopyOnWriteArrayList<>();

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	public abstract void sendMessage(Message message) throws Exception;
	public abstract boolean isConnected();
	public abstract void connect();
	public abstract void disconnect();

	protected void fireConnected() {
		for (Listener listener : listeners) listener.onConnected(this);
	}

	protected void fireDisconnected() {
		for (Listener listener : listeners) listener.onDisconnected(this);
	}
}
