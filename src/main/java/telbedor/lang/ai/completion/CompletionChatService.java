/*
 * Adapts a plain text-completion service to the chat service interface. Each outgoing chat request
 * is reduced to the content of its last message and sent as a completion prompt, and a synchronous
 * result is wrapped as an assistant message. The constructor registers this object as a listener
 * on the completion service. Asynchronous and streamed completion events therefore come back
 * through the CompletionListener methods and are re-fired to the chat listeners.
 */
package telbedor.lang.ai.completion;

import java.util.ArrayList;
import java.util.List;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

import telbedor.lang.ai.chat.AbstractChatService;
import telbedor.lang.ai.chat.ChatFuture;
import telbedor.lang.ai.chat.ChatListener;
import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.ai.chat.ChatRequest;
import telbedor.lang.ai.chat.ChatResponse;
import telbedor.lang.ai.chat.ChatResponseError;

public class CompletionChatService extends AbstractChatService implements CompletionListener{
	CompletionService completionService;
	
	public CompletionChatService(CompletionService completionService) {
		// A fresh action context is used, and the configuration comes from the wrapped service.
		super(completionService.getConfig(), new ActionContext());
		this.completionService = completionService;
		
		this.completionService.addCompletionListener(this);
	}

	@Override
	public ChatResponse request(ChatRequest chatRequest) {
		List<ChatMessage> messageList = chatRequest.getMessages();
		// Earlier messages are dropped; an empty message list makes get(size() - 1) throw
		// IndexOutOfBoundsException.
		CompletionRequest request = new CompletionRequest(messageList.get(messageList.size() - 1).getContent());
		ChatMessage chatMessage = ChatMessage.newAssistantMessage(completionService.request(request).getResult());
		return new ChatResponse(chatRequest, chatMessage);
	}

	@Override
	public void requestAsync(ChatRequest chatRequest) {
		List<ChatMessage> messageList = chatRequest.getMessages();
		CompletionRequest request = new CompletionRequest(messageList.get(messageList.size() - 1).getContent());
		// Returns at once; this class learns of the outcome only through the listener methods such
		// as onResult.
		completionService.requestAsync(request);
	}

	@Override
	public ChatFuture requestStream(ChatRequest chatRequest) {
		List<ChatMessage> messageList = chatRequest.getMessages();
		CompletionRequest request = new CompletionRequest(messageList.get(messageList.size() - 1).getContent());
		completionService.requestStream(request);
		// No ChatFuture is created, so callers have to follow the stream through chat listeners.
		return null;
	}

	@Override
	public Thing getConfig() {
		return completionService.getConfig();
	}

	@Override
	public void onResult(CompletionService completionService, CompletionRequest request, CompletionResponse response) {
		// Listeners receive a rebuilt request holding only a user message with the prompt, not the
		// original chat request, plus the result and its usage as an assistant message.
		ChatMessage chatMessage = new ChatMessage("assistant", response.getResult());
		chatMessage.setUsage(response.getUsage());
		
		List<ChatMessage> messageList = new ArrayList<ChatMessage>();
		messageList.add(ChatMessage.newUserMessage(request.getPrompt()));
		
		for(ChatListener listener : this.listenerList) {
			// Each listener gets its own ChatRequest, but all of them share the same one-message
			// list.
			ChatRequest chatRequest = new ChatRequest(messageList);
			listener.onResult(this, chatRequest, new ChatResponse(chatRequest, chatMessage));
		}
	}

	@Override
	public void onStreamResult(CompletionService completionService, CompletionRequest request,
			CompletionResponse response) {
		ChatMessage chatMessage = new ChatMessage("assistant", response.getResult());
		chatMessage.setUsage(response.getUsage());
		
		List<ChatMessage> messageList = new ArrayList<ChatMessage>();
		messageList.add(ChatMessage.newUserMessage(request.getPrompt()));
		
		for(ChatListener listener : this.listenerList) {
			ChatRequest chatRequest = new ChatRequest(messageList);
			listener.onStreamResult(this, chatRequest, new ChatResponse(chatRequest, chatMessage), false);
		}
	}

	@Override
	public void onStreamFinished(CompletionService completionService, CompletionRequest request) {
		List<ChatMessage> messageList = new ArrayList<ChatMessage>();
		messageList.add(ChatMessage.newUserMessage(request.getPrompt()));
		
		for(ChatListener listener : this.listenerList) {
			listener.onStreamRequestFinished(this, new ChatRequest(messageList));
		}
	}

	@Override
	public void onError(CompletionService completionService, CompletionRequest request, String code, String msg) {
		List<ChatMessage> messageList = new ArrayList<ChatMessage>();
		messageList.add(ChatMessage.newUserMessage(request.getPrompt()));
		
		for(ChatListener listener : this.listenerList) {
			listener.onError(this, new ChatRequest(messageList), new ChatResponseError(code, msg));
		}
	}

	@Override
	public void onException(CompletionService completionService, CompletionRequest request, Throwable t) {
		List<ChatMessage> messageList = new ArrayList<ChatMessage>();
		messageList.add(ChatMessage.newUserMessage(request.getPrompt()));
		
		for(ChatListener listener : this.listenerList) {
			// Listener methods take an Exception, so any other Throwable, such as an Error, is
			// wrapped in a new Exception.
			listener.onException(this, new ChatRequest(messageList), t instanceof Exception ? (Exception) t : new Exception(t));
		}
	}

}
