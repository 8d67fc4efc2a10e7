/*
 * Tests tool calling through JsonChatService: the tool list as JSON, a blocking round in which the
 * model calls a tool and answers with its result, asynchronous and streamed rounds, a tool that
 * finishes later, tool exceptions and object results, an undefined tool, and a zero tool-call
 * limit. add is the add tool's action; it reads the call's arguments and, in the later mode,
 * publishes its callback and executor in the static fields the tests poll.
 */
package telbedor.ai;

import static org.junit.jupiter.api.Assertions.*;
import static telbedor.ai.JsonChatServiceTest.request;
import static telbedor.ai.JsonChatServiceTest.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;

import com.fasterxml.jackson.databind.ObjectMapper;

import telbedor.ai.JsonChatServiceTest.Events;
import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.ai.chat.ChatRequest;
import telbedor.lang.ai.chat.ChatResponse;
import telbedor.lang.ai.chat.ChatService;
import telbedor.lang.ai.chat.ToolCall;
import telbedor.lang.ai.chat.ToolCallback;
import telbedor.lang.ai.chat.ToolExecutor;

public class ToolCallTest {
	/**
	 * Written by add from another thread, hence volatile; tests read these fields to finish or
	 * stop the pending tool.
	 */
	static volatile ToolCallback callback;
	static volatile ToolExecutor executor;

	/** The add tool: a + b, or by its mode argument an exception, an object or an async result. */
	public static Object add(ActionContext actionContext) {
		// parameters holds the call's parsed arguments, such as a 1 and b 2.
		Map<?, ?> parameters = (Map<?, ?>) actionContext.getObject("parameters");
		// String.valueOf turns an absent mode into "null", which falls through to the default sum.
		switch (String.valueOf(parameters.get("mode"))) {
		case "throw":
			throw new IllegalStateException("boom");
		case "object":
			// A non-string result, which the tests expect to be written into the tool message as
			// pretty-printed JSON.
			return Map.of("sum", 3);
		case "later":
			callback = (ToolCallback) actionContext.getObject("callback");
			executor = (ToolExecutor) actionContext.getObject("toolExecutor");
			// async marks the result as coming later, so the returned null is not the tool's
			// answer; callback.setResult supplies it.
			callback.async();
			return null;
		default:
			// Sum of the integer parts: a 1 and b 2 give "3"; a missing a or b makes intValue
			// throw NullPointerException.
			return String.valueOf(((Number) parameters.get("a")).intValue() + ((Number) parameters.get("b")).intValue());
		}
	}

	/** Tool events and the end of a request. */
	static class ToolEvents extends Events {
		/**
		 * Each entry reads tool name, "=", then the tool message content, such as "add=7".
		 */
		final List<String> executed = new ArrayList<>();

		public void onToolCallExecuted(ChatService s, ChatRequest r, ChatResponse response, ToolCall toolCall, ChatMessage toolMessage) {
			executed.add(toolCall.getFunction().getName() + "=" + toolMessage.getContent());
		}
	}

	static ChatRequest run(boolean stream, String text, ToolEvents events) throws Exception {
		// Cleared so that awaitTheAsyncTool waits for this run's executor, not one left over from
		// an earlier run.
		executor = null;
		JsonChatService service = service();
		service.addListener(events);
		ChatRequest request = request(text);
		// Neither call waits; completion is seen only through events.
		if (stream) service.requestStream(request);
		else service.requestAsync(request);
		return request;
	}

	@Test
	void toolsAsJson() throws Exception {
		Thing tools = World.getThing("test.Chat").getThing("Tools@0");
		// Parsing both sides into lists and maps makes the comparison ignore spacing and key
		// order.
		List<?> list = new ObjectMapper().readValue((String) tools.doAction("toJson", new ActionContext()), List.class);
		// Only a is required; echo takes no parameters, so its properties and required are empty.
		assertEquals(new ObjectMapper().readValue("""
				[{"type": "function", "function": {"name": "echo", "description": "Echoes", "parameters": {"type": "object", "properties": {}, "required": []}}},
				{"type": "function", "function": {"name": "add", "description": "Adds a and b", "parameters": {"type": "object", "properties": {
				"a": {"type": "number", "description": "first"}, "b": {"type": "number", "description": "second"}}, "required": ["a"]}}}]""", List.class), list);
	}

	@Test
	void syncRoundAnswersAfterTheTool() throws Exception {
		ChatRequest request = request("add {\"a\": 1, \"b\": 2}");
		// The service runs the add call and sends its result back before answering; index 2 of the
		// messages is the tool's message "3".
		assertEquals("Tool result: 3", service().request(request).getContent());
		assertEquals("3", request.getMessages().get(2).getContent());
	}

	@Test
	void asyncAndStreamRoundsEndInTheFollowUpStream() throws Exception {
		// The same checks run once through requestAsync and once through requestStream.
		for (boolean stream : new boolean[] { false, true }) {
			ToolEvents events = new ToolEvents();
			ChatRequest request = run(stream, "please add {\"a\": 2, \"b\": 5} now", events);
			events.await();
			assertEquals("Tool result: 7", request.getResponse().getContent());
			assertEquals(List.of("add=7"), events.executed);
			// Either way the follow-up after the tool is streamed, so the last four events are its
			// chunks and "finished".
			assertEquals(List.of("Tool", " result:", " 7", "finished"), events.events.subList(events.events.size() - 4, events.events.size()));
		}
	}

	static void awaitTheAsyncTool() throws InterruptedException {
		// Polls up to 500 times at 10 ms, about five seconds, for add to publish its executor,
		// then waits 300 ms more so a follow-up that wrongly went ahead would show.
		for (int i = 0; executor == null && i < 500; i++) Thread.sleep(10);
		Thread.sleep(300);
	}

	@Test
	void asyncToolHoldsTheFollowUpUntilItsResult() throws Exception {
		ToolEvents events = new ToolEvents();
		ChatRequest request = run(true, "add {\"mode\": \"later\"}", events);
		awaitTheAsyncTool();
		// The follow-up must wait for the tool's result, so nothing has finished yet.
		assertFalse(events.done.isDone());
		// Supplying the result lets the round continue, and the final answer contains it.
		callback.setResult("done");
		events.await();
		assertEquals("Tool result: done", request.getResponse().getContent());

		events = new ToolEvents();
		run(true, "add {\"mode\": \"later\"}", events);
		awaitTheAsyncTool();
		// Stopping the executor abandons the pending tool: no completion and no executed tool call
		// follow.
		executor.stop();
		Thread.sleep(500);
		assertFalse(events.done.isDone());
		assertTrue(events.executed.isEmpty());
	}

	@Test
	void toolErrorsAndLimits() throws Exception {
		ToolEvents events = new ToolEvents();
		ChatRequest request = run(true, "add {\"mode\": \"throw\"}", events);
		events.await();
		// A throwing tool does not fail the round; its message is a fixed text followed by the
		// exception's toString.
		assertTrue(request.getMessages().get(2).getContent().startsWith("工具执行发生异常：java.lang.IllegalStateException: boom"));

		events = new ToolEvents();
		request = run(false, "add {\"mode\": \"object\"}", events);
		events.await();
		// The object result appears in the spacing that Jackson's default pretty printer produces.
		assertEquals("{\n  \"sum\" : 3\n}", request.getMessages().get(2).getContent());

		// English default locale for the message checked below; this also changes the default for
		// the rest of the JVM run.
		Locale.setDefault(Locale.ENGLISH);
		ToolCall unknown = new ToolCall(null, request("x"), null, "id", "function", 0);
		unknown.setFunction("nope", "{}");
		assertEquals("nope is not defined.", unknown.execute(new ActionContext()));

		request = request("add {\"a\": 1, \"b\": 2}");
		// maxToolCalls 0 allows no tool call: request returns the model's tool-call response as it
		// is and adds nothing to the request's messages.
		ChatResponse response = service("maxToolCalls", "0").request(request);
		assertEquals("add", response.getChoices().get(0).getToolCalls().get(0).getFunction().getName());
		assertEquals(1, request.getMessages().size());
	}
}
