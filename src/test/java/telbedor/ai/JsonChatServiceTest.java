/*
 * Tests JsonChatService against a local ModelApiServer: blocking requests, asynchronous requests
 * reported to listeners, streamed chunks, streams cut by a token limit and continued, stopping a
 * stream, removal of think blocks, and image generation. Each test builds a fresh service from a
 * detached copy of the test.Chat thing pointed at that server. An Events listener records chunks
 * and turns the first terminal callback into a value the test thread can wait for.
 */
package telbedor.ai;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.xmeta.ActionContext;
import org.xmeta.ActionException;
import org.xmeta.Thing;
import org.xmeta.World;

import javax.imageio.ImageIO;

import example.Main;
import stub.ModelApiServer;
import telbedor.lang.ai.chat.ChatFuture;
import telbedor.lang.ai.chat.ChatListener;
import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.ai.chat.ChatRequest;
import telbedor.lang.ai.chat.ChatResponse;
import telbedor.lang.ai.chat.ChatResponseError;
import telbedor.lang.ai.chat.ChatService;
import telbedor.lang.ai.image.ImageError;
import telbedor.lang.ai.image.ImageRequest;
import telbedor.lang.ai.image.ImageResponse;

class JsonChatServiceTest {
	/**
	 * Created once on first use and then shared by every test here and by ToolCallTest, which
	 * reuses service; its URL goes into each service's thing.
	 */
	static ModelApiServer server;

	/** A copy of test.Chat on the stand-in, created by its create action. */
	static JsonChatService service(String... attributes) throws Exception {
		if (server == null) server = new ModelApiServer(0);
		// detach gives a copy, so the attribute changes below stay off the registered test.Chat
		// thing and tests do not affect one another.
		Thing thing = World.getThing("test.Chat").detach();
		thing.set("url", server.getUrl());
		// attributes come as name/value pairs: service("maxTokens", "2") sets maxTokens to "2"; an
		// odd count throws ArrayIndexOutOfBoundsException at the last name.
		for (int i = 0; i < attributes.length; i += 2) thing.set(attributes[i], attributes[i + 1]);
		// The thing's create action builds the service; the cast fails if create returns anything
		// other than a JsonChatService.
		return (JsonChatService) thing.doAction("create", new ActionContext());
	}

	static ChatRequest request(String text) {
		List<ChatMessage> messages = new ArrayList<>();
		messages.add(ChatMessage.newUserMessage(text));
		return new ChatRequest(messages);
	}

	/** Records the events; done completes on the end of a request. */
	static class Events implements ChatListener {
		/**
		 * Listener calls may come from threads other than the test's, so a thread-safe list is
		 * used.
		 */
		final List<String> events = new CopyOnWriteArrayList<>();
		/**
		 * Keeps only the first terminal value, which is the response, the request at stream end,
		 * the error or the exception; later complete calls are ignored.
		 */
		final CompletableFuture<Object> done = new CompletableFuture<>();

		public void onResult(ChatService s, ChatRequest r, ChatResponse response) {
			done.complete(response);
		}

		public void onStreamResult(ChatService s, ChatRequest r, ChatResponse response, boolean last) {
			// Chunks with null content are skipped, so events holds only text pieces plus the
			// "finished" marker.
			if (response.getContent() != null) events.add(response.getContent());
		}

		public void onStreamRequestFinished(ChatService s, ChatRequest request) {
			events.add("finished");
			done.complete(request);
		}

		public void onError(ChatService s, ChatRequest r, ChatResponseError error) {
			done.complete(error);
		}

		public void onException(ChatService s, ChatRequest r, Exception e) {
			done.complete(e);
		}

		Object await() throws Exception {
			// Waits at most 10 seconds; if no terminal event arrives by then, a TimeoutException
			// fails the test.
			Object result = done.get(10, TimeUnit.SECONDS);
			// The pause lets events delivered around the terminal callback arrive before a test
			// checks the list.
			Thread.sleep(200);
			return result;
		}
	}

	@Test
	void requestAnswersOrThrowsTheErrorBody() throws Exception {
		// request blocks and returns the response; the expected text is the user message prefixed
		// with "You said: ".
		assertEquals("You said: hello world", service().request(request("hello world")).getContent());
		// A model of a single space is enough to get an error: request throws ActionException
		// whose message is the raw JSON error body.
		ActionException e = assertThrows(ActionException.class, () -> service("model", " ").request(request("hi")));
		assertEquals("{\"error\":{\"code\":\"invalid_model\",\"message\":\"model is required\"}}", e.getMessage());
	}

	@Test
	void requestAsyncGivesResultOrError() throws Exception {
		JsonChatService service = service();
		Events events = new Events();
		service.addListener(events);
		// requestAsync returns at once; the result reaches Events.onResult, which completes done
		// with the ChatResponse.
		service.requestAsync(request("hello async"));
		assertEquals("You said: hello async", ((ChatResponse) events.await()).getContent());

		// With an empty model the async path reports the failure to onError instead of throwing,
		// and the error records the service that raised it.
		service = service("model", "");
		events = new Events();
		service.addListener(events);
		service.requestAsync(request("hi"));
		ChatResponseError error = (ChatResponseError) events.await();
		assertEquals("invalid_model", error.getCode());
		assertEquals("model is required", error.getMessage());
		assertSame(service, error.getChatService());
	}

	@Test
	void requestStreamJoinsChunks() throws Exception {
		JsonChatService service = service();
		Events events = new Events();
		service.addListener(events);
		ChatRequest request = request("one two three");
		// The stream ends in onStreamRequestFinished, so await returns the request itself.
		service.requestStream(request);
		assertSame(request, events.await());
		// Each chunk is one word with its leading space, so "You said: one two three" arrives as
		// five chunks, then "finished".
		assertEquals(List.of("You", " said:", " one", " two", " three", "finished"), events.events);
		// The joined chunks are also stored on the request as its response, and isCut is false
		// because no token limit stopped the answer.
		assertEquals("You said: one two three", request.getResponse().getContent());
		assertFalse(request.getResponse().isCut());
	}

	@Test
	void cutStreamGoesOnUntilTheWholeAnswer() throws Exception {
		// maxTokens 2 cuts each stream after two chunks, and the service then continues until the
		// answer is complete.
		JsonChatService service = service("maxTokens", "2");
		Events events = new Events();
		service.addListener(events);
		ChatRequest request = request("one two three");
		service.requestStream(request);
		events.await();
		// The first five events still join to the whole answer and only one "finished" follows, so
		// the continuations count as one request.
		assertEquals("You said: one two three", String.join("", events.events.subList(0, 5)));
		assertEquals(List.of("finished"), events.events.subList(5, events.events.size()));
		// Five chunks at two per stream take three streams; each cut adds the partial answer and a
		// new user turn, and the last, uncut stream adds no message, giving user, assistant, user,
		// assistant, user.
		assertEquals(List.of("user", "assistant", "user", "assistant", "user"), request.getMessages().stream().map(ChatMessage::getRole).toList());
	}

	@Test
	void stopCancelsTheStream() throws Exception {
		JsonChatService service = service();
		Events events = new Events();
		// Registered before events: on the first chunk it stops the request and completes done
		// with stop's result, while events still records that chunk, so only "You" is expected.
		service.addListener(new ChatListener() {
			public void onStreamResult(ChatService s, ChatRequest request, ChatResponse response, boolean last) {
				while (request.getChatFuture() == null) Thread.onSpinWait();
				events.done.complete(request.getChatFuture().stop());
			}
		});
		service.addListener(events);
		service.requestStream(request("a b c d e f g h"));
		assertEquals(true, events.await());
		// The extra pause gives any chunk delivered after the stop time to show up in events.
		Thread.sleep(300);
		assertEquals(List.of("You"), events.events);
	}

	@Test
	void stopAfterTwoCutsCancelsTheContinuation() throws Exception {
		// With maxTokens 2 the eight-word answer needs several continuation streams; this test
		// stops during the third.
		JsonChatService service = service("maxTokens", "2");
		Events events = new Events();
		CompletableFuture<ChatFuture> future = new CompletableFuture<>();
		service.addListener(events);
		service.addListener(new ChatListener() {
			public void onStreamResult(ChatService s, ChatRequest request, ChatResponse response, boolean last) {
				// join: no cut before requestStream has put the caller's future on the request. Stops at every
				// chunk from the third stream on, as a stop while a continuation starts may miss it.
				ChatFuture caller = future.join();
				// events is registered first, so its size already counts this chunk: the fifth
				// chunk, " c", is the first chunk of the third stream.
				if (events.events.size() >= 5) events.done.complete(caller.stop());
			}
		});
		// The caller's future is published only after requestStream returns, which is what the
		// listener's join waits for.
		future.complete(service.requestStream(request("a b c d e f g h")));
		assertEquals(true, events.await());
		Thread.sleep(300);
		// Only the first five chunks are checked by position, and a stopped request must never
		// report "finished".
		assertEquals(List.of("You", " said:", " a", " b", " c"), events.events.subList(0, 5));
		assertFalse(events.events.contains("finished"));
	}

	@Test
	void thinkIsKeptOutOfTheContent() throws Exception {
		Thing thing = World.getThing("telbedor.ai.JsonChatService");
		// A non-streamed response whose content opens with a think block followed by a newline and
		// a space.
		String json = "{\"choices\":[{\"message\":{\"content\":\"<think>hmm</think>\\n answer\"},\"finish_reason\":\"stop\"}]}";
		ActionContext actionContext = new ActionContext();
		// parseResponse is called directly on the JsonChatService thing; with think set to "true"
		// on the service, the block and the whitespace after it are removed, leaving "answer".
		assertEquals("answer", ((ChatResponse) thing.doAction("parseResponse", actionContext, "responseJson", json, "chatService", service("think", "true"))).getContent());
		// Without the think attribute the content is returned untouched, block included.
		assertTrue(((ChatResponse) thing.doAction("parseResponse", actionContext, "responseJson", json, "chatService", service())).getContent().startsWith("<think>"));
	}

	@Test
	void imageGeneration() throws Exception {
		// Called only so the shared server exists; the service itself is not used.
		service();
		// requestImage returns a future whose value is the outcome, an ImageResponse, an
		// ImageError or the exception, as the casts below expect.
		ImageResponse response = (ImageResponse) Main.requestImage(server.getUrl(), new ImageRequest("cat", "32x16", 2)).get(10, TimeUnit.SECONDS);
		assertEquals(2, response.getImages().size());
		// Two images were asked for, and each must decode to the requested size, 32 wide and 16
		// high.
		for (byte[] png : response.getImages()) {
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
			assertEquals(List.of(32, 16), List.of(image.getWidth(), image.getHeight()));
		}
		// A blank prompt comes back as an ImageError carrying the server's code and message, not
		// as a failed future.
		ImageError error = (ImageError) Main.requestImage(server.getUrl(), new ImageRequest(" ", "32x16", 1)).get(10, TimeUnit.SECONDS);
		assertEquals(List.of("invalid_prompt", "prompt is required"), List.of(error.getCode(), error.getMessage()));
		int closed;
		// Binding port 0 takes a free port from the system, and closing the socket at once leaves
		// nothing listening there, so a connection to it is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		// The refusal is the future's value, a ConnectException, rather than an exceptional
		// completion that would make get throw.
		assertInstanceOf(ConnectException.class, Main.requestImage("http://127.0.0.1:" + closed + "/v1", new ImageRequest("cat", "32x16", 1)).get(10, TimeUnit.SECONDS));
	}
}
