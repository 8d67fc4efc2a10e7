package telbedor.lang.ai.chat;

import java.util.ArrayList;
import java.util.List;

public class ChatResponse {
	ChatRequest request;
	List<ChatMessage> choices = new ArrayList<>();
	String finishReason;
	boolean stream;

	/** A null message gives a response without choices. */
	public ChatResponse(ChatRequest request, ChatMessage message) {
		this.request = request;
		if (message != null) choices.add(message);
	}

	public List<ChatMessage> getChoices() {
		return choices;
	}

	/** True when the answer was cut at the token limit. */
	public boolean isCut() {
		return "length".equals(finishReason);
	}

	public String getContent() {
		return choices.isEmpty() ? null : choices.get(0).getContent();
	}

	public void setFinishReason(String finishReason) {
		this.finishReason = finishReason;
	}

	/** Marks a chunk of a stream, which the request joins to the answer so far. */
	public void setStream(boolean stream) {
		this.stream = stream;
	}
}
