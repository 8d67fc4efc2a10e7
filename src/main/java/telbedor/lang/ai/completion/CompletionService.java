/*
 * Contract of a text-completion backend: synchronous, async and streaming requests, listener
 * registration for their outcomes, its configuration thing, and conversion to a chat service.
 */
package telbedor.lang.ai.completion;

import org.xmeta.Thing;

import telbedor.lang.ai.chat.ChatService;

public interface CompletionService {
	public void addCompletionListener(CompletionListener l);
	public void removeCompletionListener(CompletionListener l);
	public CompletionResponse request(CompletionRequest request);
	public void requestAsync(CompletionRequest request);
	public void requestStream(CompletionRequest request);
	public Thing getConfig();
	public ChatService toChatService();
}
