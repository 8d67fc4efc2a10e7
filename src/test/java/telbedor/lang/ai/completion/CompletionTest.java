/*
 * Tests the bridge from a completion service to a chat service. create builds an in-memory
 * completion service that echoes prompts, and completionServiceInit must install its chat form on
 * a Chatter, which then relays results, stream chunks, the stream's end and errors to chat
 * listeners. record saves each result or error that ThingCompletionListener passes on into the
 * recorded list.
 */
package telbedor.lang.ai.completion;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;

import telbedor.lang.ai.chat.AbstractChatService;
import telbedor.lang.ai.chat.ChatListener;
import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.ai.chat.ChatRequest;
import telbedor.lang.ai.chat.ChatResponse;
import telbedor.lang.ai.chat.ChatResponseError;
import telbedor.lang.ai.chat.ChatService;
import telbedor.lang.ai.chat.Chatter;

public class CompletionTest {
	/**
	 * Static so the record action can reach it; it is shared across tests, and only the listener
	 * test writes to it.
	 */
	static final List<String> recorded = new ArrayList<>();

	/** The caller's completion service: it echoes the prompt; the prompt "fail" is an error. */
	public static CompletionService create(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		List<CompletionListener> listeners = new ArrayList<>();
		// Listeners are called on the caller's thread, so each async and stream call has delivered
		// all its events before it returns.
		return new CompletionService() {
			public void addCompletionListener(CompletionListener l) {
				listeners.add(l);
			}

			public void removeCompletionListener(CompletionListener l) {
				listeners.remove(l);
			}

			public CompletionResponse request(CompletionRequest request) {
				return new CompletionResponse("echo: " + request.getPrompt(), null);
			}

			public void requestAsync(CompletionRequest request) {
				for (CompletionListener l : listeners) {
					// Each listener gets code "bad" and message "no" for the prompt "fail", and
					// the echoed response otherwise.
					if (request.getPrompt().equals("fail")) l.onError(this, request, "bad", "no");
					else l.onResult(this, request, request(request));
				}
			}

			public void requestStream(CompletionRequest request) {
				for (CompletionListener l : listeners) {
					// Each listener gets one chunk holding the whole echo, then the finish.
					l.onStreamResult(this, request, request(request));
					l.onStreamFinished(this, request);
				}
			}

			public Thing getConfig() {
				return self;
			}

			public telbedor.lang.ai.chat.ChatService toChatService() {
				// Wraps this service in a CompletionChatService.
				return new CompletionChatService(this);
			}
		};
	}

	public static void record(ActionContext actionContext) {
		CompletionResponse response = (CompletionResponse) actionContext.getObject("response");
		// A result records its text; an error, which comes with no response, records code and
		// message joined by a colon.
		recorded.add(response != null ? response.getResult() : actionContext.getObject("code") + ":" + actionContext.getObject("msg"));
	}

	static ChatRequest request(String... texts) {
		List<ChatMessage> messages = new ArrayList<>();
		for (String text : texts) messages.add(ChatMessage.newUserMessage(text));
		return new ChatRequest(messages);
	}

	@Test
	void completionServiceBecomesTheChatService() {
		ActionContext actionContext = new ActionContext();
		Chatter chatter = new Chatter();
		actionContext.put("chatManager", chatter);
		// completionServiceInit finds the Chatter under chatManager and gives it the chat service
		// built from test.Completion.
		World.getThing("test.Completion").doAction("completionServiceInit", actionContext);
		ChatService chat = chatter.getChatService();
		// Only the last message becomes the prompt: of "first" and "second", "echo: second" comes
		// back.
		assertEquals("echo: second", chat.request(request("first", "second")).getContent());

		List<String> events = new ArrayList<>();
		((AbstractChatService) chat).addListener(new ChatListener() {
			public void onResult(ChatService s, ChatRequest r, ChatResponse response) {
				events.add(r.getMessages().get(0).getContent() + " -> " + response.getContent());
			}

			public void onStreamResult(ChatService s, ChatRequest r, ChatResponse response, boolean last) {
				events.add("stream " + response.getContent());
			}

			public void onStreamRequestFinished(ChatService s, ChatRequest r) {
				events.add("finished");
			}

			public void onError(ChatService s, ChatRequest r, ChatResponseError error) {
				events.add(error.getCode() + ": " + error.getMessage());
			}
		});
		// The request reported to the listener has "async" as its first message, not "x", so the
		// event reads "async -> echo: async".
		chat.requestAsync(request("x", "async"));
		chat.requestStream(request("stream"));
		chat.requestAsync(request("fail"));
		// The events are in call order because the calls are synchronous, and "fail" arrives as a
		// ChatResponseError with its code and message.
		assertEquals(List.of("async -> echo: async", "stream echo: stream", "finished", "bad: no"), events);
	}

	@Test
	void thingListenerCallsTheActionOfEachEvent() {
		// Runs the actions of the test.Completion thing for each event.
		ThingCompletionListener listener = new ThingCompletionListener(World.getThing("test.Completion"), new ActionContext());
		CompletionRequest request = new CompletionRequest("p");
		listener.onResult(null, request, new CompletionResponse("r", null));
		listener.onError(null, request, "c", "m");
		// The stream finish adds nothing to recorded, so only the result and the error appear.
		listener.onStreamFinished(null, request);
		assertEquals(List.of("r", "c:m"), recorded);
	}
}
