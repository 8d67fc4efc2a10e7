/*
 * Chat service contract: sync requests return the response, streams return a ChatFuture to stop.
 */
package telbedor.lang.ai.chat;

import org.xmeta.Thing;

public interface ChatService {
	public ChatResponse request(ChatRequest request);
	public void requestAsync(ChatRequest request);
	public ChatFuture requestStream(ChatRequest request);
	public Thing getConfig();
}
