package telbedor.lang.ai.chat;

/**
 * Holds the chat service that a conversation talks to.
 */
public class Chatter {
	ChatService chatService;

	public ChatService getChatService() {
		return chatService;
	}

	public void setChatService(ChatService chatService) {
		this.chatService = chatService;
	}
}
