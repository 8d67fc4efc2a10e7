/*
 * A message of a conversation with its role, content, tool calls, the id of the call it answers,
 * and usage. toMapData gives it in the chat-completions format, including nested tool calls.
 * checkToolCall adds the answering tool messages to the request only once all calls have results.
 */
package telbedor.lang.ai.chat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatMessage {
	String role;
	String content;
	String toolCallId;
	/**
	 * Null until the first addToolCall; while null, toMapData leaves tool_calls out.
	 */
	List<ToolCall> toolCalls;
	Map<String, Object> usage;

	public ChatMessage(String role, String content) {
		this.role = role;
		this.content = content;
	}

	public static ChatMessage newUserMessage(String content) {
		return new ChatMessage("user", content);
	}

	public static ChatMessage newAssistantMessage(String content) {
		return new ChatMessage("assistant", content);
	}

	public String getRole() {
		return role;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setToolCallId(String toolCallId) {
		this.toolCallId = toolCallId;
	}

	public List<ToolCall> getToolCalls() {
		return toolCalls;
	}

	public void addToolCall(ToolCall toolCall) {
		if (toolCalls == null) toolCalls = new ArrayList<>();
		toolCalls.add(toolCall);
	}

	public Map<String, Object> getUsage() {
		return usage;
	}

	public void setUsage(Map<String, Object> usage) {
		this.usage = usage;
	}

	/** Once every tool call has its result, their tool messages join the request. */
	public void checkToolCall(ChatRequest request) {
		// allMatch waits for the last result, then the tool messages are added in call order; an
		// empty list adds nothing.
		if (toolCalls != null && toolCalls.stream().allMatch(ToolCall::isHasResult)) {
			for (ToolCall toolCall : toolCalls) request.addMessage(toolCall.getResponseMessage());
		}
	}

	/** The message in the chat-completions wire format. */
	public Map<String, Object> toMapData() {
		Map<String, Object> data = new HashMap<>();
		data.put("role", role);
		// Content is written even when null, as assistant messages with only tool calls have none.
		data.put("content", content);
		if (toolCalls != null) data.put("tool_calls", toolCalls.stream().map(ToolCall::toMapData).toList());
		if (toolCallId != null) data.put("tool_call_id", toolCallId);
		return data;
	}
}
