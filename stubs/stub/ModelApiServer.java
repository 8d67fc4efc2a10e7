// Stand-in for a model API server (chat completions and image generations in the common JSON), for
// the tests and the example. It computes each answer from its request; nothing is canned.
package stub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * POST /v1/chat/completions and /v1/images/generations on 127.0.0.1. A chat answer is "You said: "
 * and the first user message, less the words that the assistant messages already gave; after a
 * tool message it is "Tool result: " and its content. When tools are offered and the last user
 * message names one, the answer calls it with the first JSON object in the text.
 */
public class ModelApiServer {
	static final ObjectMapper mapper = new ObjectMapper();
	final HttpServer server;
	final AtomicInteger calls = new AtomicInteger();

	/** Port 0 takes any free port. */
	public ModelApiServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/v1/chat/completions", this::chat);
		server.createContext("/v1/images/generations", this::images);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public static void main(String[] args) throws IOException {
		System.out.println("Model API: " + new ModelApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090).getUrl());
	}

	/** The API's base url. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1";
	}

	public void stop() {
		server.stop(0);
	}

	static Map<String, Object> map(Object... keyValues) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) map.put((String) keyValues[i], keyValues[i + 1]);
		return map;
	}

	static List<String> words(String text) {
		return text == null || text.isBlank() ? List.of() : Arrays.asList(text.trim().split("\\s+"));
	}

	static void send(HttpExchange exchange, int status, Object body) throws IOException {
		byte[] bytes = mapper.writeValueAsBytes(body);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	static Map<String, Object> error(String code, String message) {
		return map("error", map("code", code, "message", message));
	}

	void chat(HttpExchange exchange) throws IOException {
		JsonNode request = mapper.readTree(exchange.getRequestBody());
		if (request.path("model").asText("").isBlank()) {
			send(exchange, 400, error("invalid_model", "model is required"));
			return;
		}
		JsonNode messages = request.path("messages"), last = messages.get(messages.size() - 1);
		String lastText = last.path("content").asText(""), first = null, function = null;
		int given = 0, prompt = 0;
		for (JsonNode message : messages) {
			String role = message.path("role").asText(), content = message.path("content").asText("");
			// Token counts here are whitespace-separated words, unlike the OpenAI API, which
			// counts tokenizer tokens, so usage numbers will not match a real server.
			prompt += words(content).size();
			if (role.equals("assistant")) given += words(content).size();
			if (role.equals("user") && first == null) first = content;
		}
		for (JsonNode tool : last.path("role").asText().equals("user") ? request.path("tools") : mapper.createArrayNode()) {
			String name = tool.path("function").path("name").asText();
			if (function == null && !name.isEmpty() && lastText.contains(name)) function = name;
		}
		boolean stream = request.path("stream").asBoolean();
		List<Map<String, Object>> chunks = new ArrayList<>();
		Map<String, Object> message = map("role", "assistant", "content", null);
		String finish;
		if (function != null) {
			String arguments = "{}";
			int brace = lastText.indexOf('{');
			try {
				if (brace >= 0) arguments = mapper.writeValueAsString(mapper.readTree(mapper.getFactory().createParser(lastText.substring(brace))));
			} catch (IOException e) {
				arguments = "{}";
			}
			String id = "call_" + calls.incrementAndGet();
			int half = arguments.length() / 2;
			message.put("tool_calls", List.of(map("id", id, "type", "function", "function", map("name", function, "arguments", arguments))));
			chunks.add(map("role", "assistant", "tool_calls", List.of(map("index", 0, "id", id, "type", "function", "function", map("name", function, "arguments", "")))));
			chunks.add(map("tool_calls", List.of(map("index", 0, "function", map("arguments", arguments.substring(0, half))))));
			chunks.add(map("tool_calls", List.of(map("index", 0, "function", map("arguments", arguments.substring(half))))));
			finish = "tool_calls";
		} else {
			List<String> answer = last.path("role").asText().equals("tool") ? words("Tool result: " + lastText) : words("You said: " + first);
			answer = answer.subList(Math.min(given, answer.size()), answer.size());
			int max = request.path("max_tokens").asInt(0);
			finish = max > 0 && answer.size() > max ? "length" : "stop";
			if (finish.equals("length")) answer = answer.subList(0, max);
			String lead = given > 0 ? " " : "";
			message.put("content", lead + String.join(" ", answer));
			for (int i = 0; i < answer.size(); i++) chunks.add(map("content", (i > 0 ? " " : lead) + answer.get(i)));
		}
		int completion = words((String) message.get("content")).size();
		Map<String, Object> usage = map("prompt_tokens", prompt, "completion_tokens", completion, "total_tokens", prompt + completion);
		if (!stream) {
			// The reply leaves out the id, created and model fields that an OpenAI chat completion
			// object carries.
			send(exchange, 200, map("object", "chat.completion", "choices", List.of(map("index", 0, "message", message, "finish_reason", finish)), "usage", usage));
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
		exchange.sendResponseHeaders(200, 0);
		try (OutputStream out = exchange.getResponseBody()) {
			chunks.add(map());
			for (int i = 0; i < chunks.size(); i++) {
				boolean end = i == chunks.size() - 1;
				Map<String, Object> chunk = map("object", "chat.completion.chunk", "choices", List.of(map("index", 0, "delta", chunks.get(i), "finish_reason", end ? finish : null)));
				// Usage is attached to the last delta chunk of every stream here, whereas the
				// OpenAI API sends it only when stream_options.include_usage is set, in a separate
				// final chunk with an empty choices list.
				if (end) chunk.put("usage", usage);
				out.write(("data: " + mapper.writeValueAsString(chunk) + "\n\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
			out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
		}
	}

	/** n blank PNG images of the asked size ("256x256" if none), base64 encoded. */
	void images(HttpExchange exchange) throws IOException {
		JsonNode request = mapper.readTree(exchange.getRequestBody());
		if (request.path("prompt").asText("").isBlank()) {
			send(exchange, 400, error("invalid_prompt", "prompt is required"));
			return;
		}
		String[] size = request.path("size").asText("256x256").split("x");
		List<Map<String, Object>> data = new ArrayList<>();
		for (int i = 0; i < request.path("n").asInt(1); i++) {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			// Each image is a blank black PNG, always returned as b64_json whatever
			// response_format asks for; the OpenAI API draws from the prompt and can return urls
			// instead.
			ImageIO.write(new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]), BufferedImage.TYPE_INT_RGB), "png", png);
			data.add(map("b64_json", Base64.getEncoder().encodeToString(png.toByteArray())));
		}
		send(exchange, 200, map("created", System.currentTimeMillis() / 1000, "data", data));
	}
}
