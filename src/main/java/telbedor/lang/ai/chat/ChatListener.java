/*
 * Callback interface for chat service events, so a listener implements only the events it needs.
 */
package telbedor.lang.ai.chat;

/**
 * Events of a chat service; each has an empty default.
 */
public interface ChatListener {
	default void onResult(ChatService chatService, ChatRequest request, ChatResponse response) {}
	/**
	 * last is true for the final chunk of a stream.
	 */
	default void onStreamResult(ChatService chatService, ChatRequest request, ChatResponse response, boolean last) {}
	default void onStreamRequestFinished(ChatService chatService, ChatRequest request) {}
	default void onError(ChatService chatService, ChatRequest request, ChatResponseError error) {}
	default void onException(ChatService chatService, ChatRequest request, Exception e) {}
	default void onToolCallExecuted(ChatService chatService, ChatRequest request, ChatResponse response, ToolCall toolCall, ChatMessage toolMessage) {}
	/**
	 * Defaults to the listener's class name.
	 */
	default String getName() {
		return getClass().getName();
	}
}
