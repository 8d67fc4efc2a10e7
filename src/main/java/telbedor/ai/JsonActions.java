/*
 * Static action bodies that xmeta things run with an ActionContext, each reading its calling thing
 * from the "self" variable. The settings getters turn a thing's url, apiKey and maxToolCalls
 * attributes into the endpoint, headers and tool-round limit. parseRequest builds the
 * chat-completions request map and stores it on the thing for toJsonMapData; newCall, postJson and
 * postJsonStream post that JSON over OkHttp and pass replies back to the thing's actions.
 * fromJsonData parses a reply into a new thing, and toResponse, toChatResponseError and the image
 * methods turn parsed JSON into chat and image objects. One ObjectMapper is shared by all methods,
 * and each client thing caches one OkHttpClient.
 */
package telbedor.ai;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;

import com.fasterxml.jackson.databind.ObjectMapper;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSource;
import telbedor.lang.ai.chat.AbstractChatService;
import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.ai.chat.ChatRequest;
import telbedor.lang.ai.chat.ChatResponse;
import telbedor.lang.ai.chat.ChatResponseError;
import telbedor.lang.ai.chat.ToolCall;
import telbedor.lang.ai.image.ImageError;
import telbedor.lang.ai.image.ImageRequest;
import telbedor.lang.ai.image.ImageResponse;
import telbedor.lang.util.JacksonFormator;
import telbedor.lang.util.UtilData;

/**
 * Action bodies of the JSON services that only their things name: settings, posting over OkHttp
 * and the common chat-completions and image-generation JSON.
 */
@SuppressWarnings("unchecked")
public class JsonActions {
	/**
	 * Shared by every method here and never reconfigured after creation.
	 */
	static final ObjectMapper mapper = new ObjectMapper();
	/**
	 * Path of the thing whose Request@0 and Response@0 children getRequest and getResponse return.
	 */
	static final String SERVICE = "telbedor.ai.JsonChatService";

	static Thing self(ActionContext actionContext) {
		return (Thing) actionContext.getObject("self");
	}

	public static Integer getMaxToolCalls(ActionContext actionContext) {
		// 10 is passed as the default when maxToolCalls is not set.
		return UtilData.getInt(self(actionContext).getStringBlankAsNull("maxToolCalls"), 10);
	}

	/** The url attribute is the API's base, such as http://127.0.0.1:8080/v1. */
	public static String getUrl(ActionContext actionContext) {
		return self(actionContext).getStringBlankAsNull("url") + "/chat/completions";
	}

	public static String getImageUrl(ActionContext actionContext) {
		return self(actionContext).getStringBlankAsNull("url") + "/images/generations";
	}

	public static Map<String, Object> getHeaders(ActionContext actionContext) {
		String apiKey = self(actionContext).getStringBlankAsNull("apiKey");
		// Without an apiKey no Authorization header is sent; with one, the Bearer scheme is used.
		return apiKey == null ? Map.of() : Map.of("Authorization", "Bearer " + apiKey);
	}

	/** True when the body is JSON holding an "error". */
	public static boolean isResponseError(ActionContext actionContext) {
		try {
			// Only a top-level "error" key counts; text that is not JSON, or a missing
			// responseJson, gives false instead of throwing.
			return mapper.readTree((String) actionContext.getObject("responseJson")).has("error");
		} catch (Exception e) {
			return false;
		}
	}

	public static Thing getRequest(ActionContext actionContext) {
		// Both getters ignore the context and always return that child of the JsonChatService
		// thing.
		return World.getThing(SERVICE).getThing("Request@0");
	}

	public static Thing getResponse(ActionContext actionContext) {
		return World.getThing(SERVICE).getThing("Response@0");
	}

	/** The OkHttp client of the DefaultOkHttpClient thing, one per thing. */
	public static synchronized OkHttpClient createHttpClient(ActionContext actionContext) {
		Thing self = self(actionContext);
		OkHttpClient client = (OkHttpClient) self.getStaticCachedData("client");
		if (client == null) self.setStaticCachedData("client", client = new OkHttpClient());
		return client;
	}

	static Call newCall(ActionContext actionContext) {
		// The httpClient variable is a thing whose create action yields the client, such as
		// createHttpClient above.
		OkHttpClient client = (OkHttpClient) ((Thing) actionContext.getObject("httpClient")).doAction("create", actionContext);
		Request.Builder builder = new Request.Builder().url((String) actionContext.getObject("url"))
				.post(RequestBody.create((String) actionContext.getObject("json"), MediaType.get("application/json; charset=utf-8")));
		Map<String, Object> headers = (Map<String, Object>) actionContext.getObject("headers");
		// Each header value is turned into text with String.valueOf, and header replaces any
		// earlier value of the same name.
		if (headers != null) headers.forEach((k, v) -> builder.header(k, String.valueOf(v)));
		return client.newCall(builder.build());
	}

	static Map<String, Object> with(Map<String, Object> variables, String key, Object value) {
		// A copy is made so the extra variable added for one callback never changes the shared
		// variables map; variables must not be null, or the HashMap constructor throws
		// NullPointerException.
		Map<String, Object> params = new HashMap<>(variables);
		params.put(key, value);
		return params;
	}

	/**
	 * Posts json to url. Sync: gives the reply's body. Async: gives the Call, and the self thing's
	 * responseAction (onChatRequestResponse) gets the variables and json, or its failureAction
	 * (onChatRequestFailure) gets them and e.
	 */
	public static Object postJson(ActionContext actionContext) throws IOException {
		Call call = newCall(actionContext);
		// Without a true "async" variable the post runs synchronously on the caller's thread.
		if (!UtilData.isTrue(actionContext.getObject("async"))) {
			// The body is returned whatever the status code, so an error reply comes back as text
			// that isResponseError can test; try-with-resources closes the response.
			try (Response response = call.execute()) {
				return response.body().string();
			}
		}
		Thing self = self(actionContext);
		// The callback action names fall back to onChatRequestResponse and onChatRequestFailure
		// when no responseAction or failureAction is given.
		String onResponse = UtilData.getString(actionContext.getObject("responseAction"), "onChatRequestResponse");
		String onFailure = UtilData.getString(actionContext.getObject("failureAction"), "onChatRequestFailure");
		Map<String, Object> variables = (Map<String, Object>) actionContext.getObject("variables");
		call.enqueue(new Callback() {
			public void onFailure(Call call, IOException e) {
				// Runs on OkHttp's callback thread and passes the exception as the variable "e".
				self.doAction(onFailure, actionContext, with(variables, "e", e));
			}

			public void onResponse(Call call, Response response) throws IOException {
				String json;
				// The response is closed before the action runs, so the action gets only the body
				// text.
				try (response) {
					json = response.body().string();
				}
				self.doAction(onResponse, actionContext, with(variables, "json", json));
			}
		});
		// The returned Call lets the caller cancel the request.
		return call;
	}

	/**
	 * Posts json and reads the reply as server-sent events: each data line goes to
	 * onChatRequestStreamResponse, and the end to onChatRequestStreamEnd; an error reply goes whole
	 * to onChatRequestStreamResponse. A cancelled call reports nothing more.
	 */
	public static Call postJsonStream(ActionContext actionContext) {
		Call call = newCall(actionContext);
		Thing self = self(actionContext);
		Map<String, Object> variables = (Map<String, Object>) actionContext.getObject("variables");
		call.enqueue(new Callback() {
			public void onFailure(Call call, IOException e) {
				// Cancelling a call makes OkHttp report an IOException; this check keeps a stop
				// from being reported as a failure.
				if (!call.isCanceled()) self.doAction("onChatRequestFailure", actionContext, with(variables, "e", e));
			}

			public void onResponse(Call call, Response response) {
				try (response) {
					if (!response.isSuccessful()) {
						// A non-2xx body is passed whole, so the action can find the "error"
						// object in it.
						self.doAction("onChatRequestStreamResponse", actionContext, with(variables, "json", response.body().string()));
						return;
					}
					BufferedSource source = response.body().source();
					// Cancellation is checked before each line so a stop ends reading early;
					// readUtf8Line returns null at the end of the body.
					for (String line; !call.isCanceled() && (line = source.readUtf8Line()) != null;) {
						// Event, comment and blank lines of the event stream carry no chunk and
						// are skipped.
						if (!line.startsWith("data:")) continue;
						// "data: {...}" gives "{...}"; trim also drops the optional space after
						// the colon.
						String data = line.substring(5).trim();
						// The [DONE] marker ends the stream and is not passed on as a chunk.
						if (data.equals("[DONE]")) break;
						self.doAction("onChatRequestStreamResponse", actionContext, with(variables, "json", data));
					}
					// The end is reported once, after [DONE] or the end of the body, but not after
					// a cancel.
					if (!call.isCanceled()) self.doAction("onChatRequestStreamEnd", actionContext, variables);
				} catch (IOException e) {
					// A read error mid-stream takes the same path as a failed call, including its
					// cancel check.
					onFailure(call, e);
				}
			}
		});
		return call;
	}

	/** Request template: the JSON of the chatService's request, stream or not. */
	public static void parseRequest(ActionContext actionContext) throws Exception {
		AbstractChatService chatService = (AbstractChatService) actionContext.getObject("chatService");
		Thing config = chatService.getConfig();
		ChatRequest request = (ChatRequest) actionContext.getObject("request");
		Map<String, Object> data = new HashMap<>();
		// A model that is not set is written as JSON null, because HashMap accepts null values.
		data.put("model", config.getStringBlankAsNull("model"));
		data.put("messages", request.getMessages().stream().map(ChatMessage::toMapData).toList());
		// The same template serves plain and stream requests; only this flag differs.
		data.put("stream", UtilData.isTrue(actionContext.getObject("stream")));
		int maxTokens = UtilData.getInt(config.getStringBlankAsNull("maxTokens"), 0);
		// A maxTokens of 0 or none at all leaves max_tokens out.
		if (maxTokens > 0) data.put("max_tokens", maxTokens);
		Thing tools = chatService.getTools();
		if (tools != null) {
			// The tools' toJson action must give a JSON array; an empty array leaves "tools" out.
			List<Object> list = mapper.readValue((String) tools.doAction("toJson", actionContext), List.class);
			if (!list.isEmpty()) data.put("tools", list);
		}
		// The map is stored on the thing so toJsonMapData can return it later.
		self(actionContext).set("data", data);
	}

	public static Object toJsonMapData(ActionContext actionContext) {
		return self(actionContext).get("data");
	}

	/** Response template: a thing with the template's actions that holds the parsed jsonData. */
	public static Thing fromJsonData(ActionContext actionContext) throws IOException {
		Thing response = new Thing(self(actionContext));
		// jsonData must be a JSON object; other JSON makes readValue throw.
		response.set("data", mapper.readValue((String) actionContext.getObject("jsonData"), Map.class));
		return response;
	}

	public static ChatResponse toChatResponse(ActionContext actionContext) throws IOException {
		return toResponse(actionContext, "message");
	}

	public static ChatResponse toChatStreamResponse(ActionContext actionContext) throws IOException {
		return toResponse(actionContext, "delta");
	}

	/** choices[0]'s message or delta, its tool calls, finish_reason and usage. */
	static ChatResponse toResponse(ActionContext actionContext, String key) throws IOException {
		Map<String, Object> data = (Map<String, Object>) self(actionContext).get("data");
		ChatRequest request = (ChatRequest) actionContext.getObject("request");
		AbstractChatService chatService = (AbstractChatService) actionContext.getObject("chatService");
		List<Map<String, Object>> choices = (List<Map<String, Object>>) data.get("choices");
		// A reply without choices gives a response with no message, whose getContent is null.
		if (choices == null || choices.isEmpty()) return new ChatResponse(request, null);
		// Plain replies carry "message" and stream chunks carry "delta"; a missing entry counts as
		// empty.
		Map<String, Object> message = (Map<String, Object>) choices.get(0).getOrDefault(key, Map.of());
		String content = (String) message.get("content");
		// A leading <think>...</think> is the model's reasoning, not its answer.
		if (content != null && chatService.isNeedParseThinkContent() && content.startsWith("<think>") && content.contains("</think>")) {
			// Runs only when the service asks for it; "<think>plan</think>\n\nHi" becomes "\n\nHi"
			// after the 8 characters of "</think>", then "Hi" once stripLeading runs.
			content = content.substring(content.indexOf("</think>") + 8).stripLeading();
		}
		ChatMessage chatMessage = ChatMessage.newAssistantMessage(content);
		// Usage comes from the top level of the reply and is null when absent.
		chatMessage.setUsage((Map<String, Object>) data.get("usage"));
		ChatResponse response = new ChatResponse(request, chatMessage);
		for (Map<String, Object> call : (List<Map<String, Object>>) message.getOrDefault("tool_calls", List.of())) {
			// A missing index becomes 0; ChatRequest.addResponse uses the index to join stream
			// pieces of one tool call.
			ToolCall toolCall = new ToolCall(chatService, request, response, (String) call.get("id"), (String) call.get("type"), UtilData.getInt(call.get("index"), 0));
			Map<String, Object> function = (Map<String, Object>) call.getOrDefault("function", Map.of());
			// In stream chunks the name or the arguments may be null, since each piece carries
			// only part of the call.
			toolCall.setFunction((String) function.get("name"), (String) function.get("arguments"));
			chatMessage.addToolCall(toolCall);
		}
		// finish_reason is null in chunks before the last; addResponse keeps the last one that is
		// not null.
		response.setFinishReason((String) choices.get(0).get("finish_reason"));
		response.setStream(key.equals("delta"));
		return response;
	}

	static Map<String, Object> error(Map<String, Object> data) {
		// Only an "error" that is a JSON object counts; a missing or string error gives an empty
		// map, so code and message come out null.
		return data == null || !(data.get("error") instanceof Map) ? Map.of() : (Map<String, Object>) data.get("error");
	}

	/** {"error": {code, message}}; without data both are null. */
	public static ChatResponseError toChatResponseError(ActionContext actionContext) {
		Map<String, Object> error = error((Map<String, Object>) self(actionContext).get("data"));
		return new ChatResponseError(UtilData.getString(error.get("code"), null), UtilData.getString(error.get("message"), null));
	}

	public static String formatImageRequest(ActionContext actionContext) throws IOException {
		ImageRequest request = (ImageRequest) actionContext.getObject("request");
		Map<String, Object> data = new HashMap<>();
		data.put("model", self(actionContext).getStringBlankAsNull("model"));
		data.put("prompt", request.getPrompt());
		data.put("n", request.getN());
		data.put("size", request.getSize());
		// Base64 JSON is asked for so that parseCreateResponse can decode the images from
		// b64_json.
		data.put("response_format", "b64_json");
		return JacksonFormator.formatObject(data);
	}

	public static ImageError parseImageResponseError(ActionContext actionContext) throws IOException {
		Map<String, Object> error = error(mapper.readValue((String) actionContext.getObject("responseJson"), Map.class));
		return new ImageError(UtilData.getString(error.get("code"), null), UtilData.getString(error.get("message"), null));
	}

	/** {data: [{b64_json}]}: the decoded images. */
	public static ImageResponse parseCreateResponse(ActionContext actionContext) throws IOException {
		List<byte[]> images = new ArrayList<>();
		Map<String, Object> data = mapper.readValue((String) actionContext.getObject("responseJson"), Map.class);
		// The "data" list must be present; its images are decoded in the order given.
		for (Map<String, Object> image : (List<Map<String, Object>>) data.get("data")) {
			images.add(Base64.getDecoder().decode((String) image.get("b64_json")));
		}
		return new ImageResponse(images);
	}
}
