package telbedor.lang.ai.chat;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import telbedor.lang.ui.UIComponentFactory;

/**
 * A conversation and its answer. The message list is the caller's, not a copy.
 */
public class ChatRequest {
	List<ChatMessage> messages;
	ChatResponse response;
	ChatFuture chatFuture;
	ChatService chatService;
	UIComponentFactory uiComponentFactory;
	boolean finished;
	boolean stop;
	int toolRounds;

	public ChatRequest(List<ChatMessage> messages) {
		this.messages = messages;
	}

	public List<ChatMessage> getMessages() {
		return messages;
	}

	public void addMessage(ChatMessage message) {
		messages.add(message);
	}

	/**
	 * A plain response becomes the answer. A stream chunk is joined to the answer so far: content
	 * appended, tool-call pieces joined by index, the last finish reason kept. A chunk after a
	 * finished answer starts a new one.
	 */
	public synchronized void addResponse(ChatResponse chunk) {
		if (!chunk.stream) {
			response = chunk;
			return;
		}
		if (response == null || response.finishReason != null) response = new ChatResponse(this, ChatMessage.newAssistantMessage(""));
		ChatMessage answer = response.choices.get(0);
		ChatMessage piece = chunk.choices.isEmpty() ? null : chunk.choices.get(0);
		if (piece != null && piece.content != null) answer.content += piece.content;
		if (piece != null && piece.toolCalls != null) {
			for (ToolCall part : piece.toolCalls) {
				ToolCall call = answer.toolCalls == null ? null : answer.toolCalls.stream().filter(c -> c.index == part.index).findFirst().orElse(null);
				if (call == null) {
					answer.addToolCall(call = new ToolCall(part.chatService, this, response, part.id, part.type, part.index));
					call.function = new Function(part.function.name, "");
				} else if (part.id != null) {
					call.id = part.id;
				}
				if (part.function.arguments != null) call.function.arguments += part.function.arguments;
			}
		}
		if (chunk.finishReason != null) response.finishReason = chunk.finishReason;
	}

	public ChatResponse getResponse() {
		return response;
	}

	public void setResponse(ChatResponse response) {
		this.response = response;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public boolean getStop() {
		return stop;
	}

	public void setStop(boolean stop) {
		this.stop = stop;
	}

	public ChatFuture getChatFuture() {
		return chatFuture;
	}

	public void setChatFuture(ChatFuture chatFuture) {
		this.chatFuture = chatFuture;
	}

	public ChatService getChatService() {
		return chatService;
	}

	public UIComponentFactory getUiComponentFactory() {
		return uiComponentFactory;
	}

	/** Removes tool messages that no earlier assistant message called. */
	public void repairOrphanToolCalls() {
		Set<String> called = new HashSet<>();
		messages.removeIf(m -> {
			if (m.toolCalls != null) m.toolCalls.forEach(c -> called.add(c.id));
			return "tool".equals(m.role) && !called.contains(m.toolCallId);
		});
	}

	/** The text takes the place of the conversation. */
	public void setCompressedContext(String compressedContext) {
		messages.clear();
		messages.add(ChatMessage.newUserMessage(compressedContext));
	}
}
