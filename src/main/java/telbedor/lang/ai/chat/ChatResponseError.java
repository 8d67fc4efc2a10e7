/*
 * Code and message of an error reply, plus the chat service that got it, which is set after
 * construction.
 */
package telbedor.lang.ai.chat;

public class ChatResponseError {
	String code;
	String message;
	ChatService chatService;

	public ChatResponseError(String code, String message) {
		this.code = code;
		this.message = message;
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public ChatService getChatService() {
		return chatService;
	}

	public void setChatService(ChatService chatService) {
		this.chatService = chatService;
	}
}
