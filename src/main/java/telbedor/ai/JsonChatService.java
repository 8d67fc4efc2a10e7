/*
 * Chat client that hands every protocol step (request JSON, headers, URL, HTTP post, error check
 * and parsing) to named actions on its configuring thing and runs the chat flow around them.
 * request blocks and returns a response, requestAsync posts with async set to true, and
 * requestStream returns a JSONChatFuture that wraps the streaming call. The static on* methods
 * read "chatService", "request" and the payload from an action context and forward to the fire*
 * methods, which notify every listener. Tool calls run through executeToolCalls after each
 * complete response, and listeners hear of the result only when that call returns null. A streamed
 * response that is cut is continued by appending the partial text and a continuation prompt and
 * streaming again on the same request.
 */
package telbedor.ai;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.xmeta.ActionContext;
import org.xmeta.ActionException;
import org.xmeta.Thing;

import telbedor.lang.ai.chat.AbstractChatService;
import telbedor.lang.ai.chat.ChatFuture;
import telbedor.lang.ai.chat.ChatListener;
import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.ai.chat.ChatRequest;
import telbedor.lang.ai.chat.ChatResponse;
import telbedor.lang.ai.chat.ChatResponseError;
import telbedor.lang.executor.Executor;
import telbedor.lang.util.UtilData;
import telbedor.lang.util.TelbeDorUtils;

public class JsonChatService extends AbstractChatService{
	static final String TAG = JsonChatService.class.getName();
	/**
	 * Base variables passed with every post; they hold "chatService" pointing at this service, and
	 * the async and stream paths copy the map per call so that each copy can carry its own
	 * "request" entry.
	 */
	Map<String, Object> variables = new HashMap<String, Object>();
	Map<String, Object> headers;
	/**
	 * Read once from the thing's "think" attribute and returned unchanged by
	 * isNeedParseThinkContent.
	 */
	boolean think;
	
	public JsonChatService(Thing thing, ActionContext actionContext) {
		super(thing, actionContext);
		variables.put("chatService", this);
		// The getMaxToolCalls action must return an Integer, or this cast throws a
		// ClassCastException in the constructor.
		this.maxToolCalls = (Integer) thing.doAction("getMaxToolCalls", actionContext);
		this.think = thing.getBoolean("think");
		
		Thing tools = thing.getThing("Tools@0");
		this.setTools(tools);
	}
	
	@Override
	public boolean isNeedParseThinkContent() {
		return think;
	}
	
	@Override
	public ChatResponse request(ChatRequest request) {
		// Both flags are reset on every round, because the same request object is sent again after
		// tool calls and continuations.
		request.setFinished(false);
		request.setStop(false);

		// Remove tool messages that lack a preceding assistant+tool_calls.
		request.repairOrphanToolCalls();
		
		// The three builder actions all get stream=false here, and each receives the service and
		// the request so it can read both.
		String requestJson = (String) thing.doAction("formatRequest", actionContext, "chatService", this, "request", request, "stream", false);
		Map<String, Object> headers = (Map<String, Object>) thing.doAction("getHeaders", actionContext, "chatService", this, "request", request, "stream", false);
		String url = (String) thing.doAction("getUrl", actionContext, "chatService", this, "request", request, "stream", false);
		// Blocking post; the reply body comes back as a string, and the shared variables are
		// passed without a "request" entry.
		String responseJson = (String) thing.doAction("postJson", actionContext, "url", url, "headers", headers, "json", requestJson, "variables", variables, "async", false, "httpClient", getHttpClient());
		request.setStop(false);
		
		// On an error reply the whole raw JSON becomes the exception message, and nothing is added
		// to the request.
		if(UtilData.isTrue(thing.doAction("isResponseError", actionContext, "responseJson", responseJson, "request", request)))
			throw new ActionException(responseJson);
		else{
			ChatResponse response = (ChatResponse) thing.doAction("parseResponse", actionContext, "responseJson", responseJson, "request", request, "chatService", this);
			// A null response, or one whose choices are null or empty, is treated as no answer and
			// thrown as an error naming the thing's path.
			if(response != null && response.getChoices() != null && !response.getChoices().isEmpty()) {
				request.addResponse(response);
				
				//处理工具调用
				try {
					// A non-null result means tool calls produced a follow-up response, which
					// replaces this one; null means there was nothing more to do.
					ChatResponse resp = executeToolCalls(request, response, false, false);
					if(resp == null)
						return response;
					else
						return resp;
				}catch(Exception e) {
					throw new ActionException("execute tool call exception", e);
				}
			}else {
				throw new ActionException("No response, thing=" + thing.getMetadata().getPath());
			}
		}
	}
	
	@Override
	public void requestAsync(ChatRequest request) {
		try {
			request.setFinished(false);
			request.setStop(false);
			
			request.repairOrphanToolCalls();
			
			String requestJson = (String) thing.doAction("formatRequest", actionContext, "chatService", this, "request", request, "stream", false);
			Map<String, Object> headers = (Map<String, Object>) thing.doAction("getHeaders", actionContext, "chatService", this, "request", request, "stream", false);
			String url = (String) thing.doAction("getUrl", actionContext, "chatService", this, "request", request, "stream", false);
			// A per-call copy, so the "request" entry added next never lands in the shared map
			// used by other requests.
			Map<String, Object> vars = new HashMap<String, Object>(this.variables);
			vars.put("request", request);
			
			request.setStop(false);
			// The return value is not read; with async set to true the reply is delivered later,
			// outside this method.
			thing.doAction("postJson", actionContext, "url", url, "httpClient", getHttpClient(), "headers", headers, "json", requestJson, "variables", vars, "async", true);
		}catch(Exception e) {
			// Failures while building or posting are not thrown to the caller: the request is
			// marked finished and listeners get onException.
			fireFailure(request, e);
		}
	}
	
	@Override
	public ChatFuture requestStream(ChatRequest request) {
		try {
			request.setFinished(false);
			request.setStop(false);
			
			request.repairOrphanToolCalls();
			
			// Only formatRequest is told stream=true; headers and URL are built exactly as for a
			// non-stream request.
			String requestJson = (String) thing.doAction("formatRequest", actionContext, "chatService", this, "request", request, "stream", true);
			Map<String, Object> headers = (Map<String, Object>) thing.doAction("getHeaders", actionContext, "chatService", this, "request", request, "stream", false);
			String url = (String) thing.doAction("getUrl", actionContext, "chatService", this, "request", request, "stream", false);
			Map<String, Object> vars = new HashMap<String, Object>(this.variables);
			vars.put("request", request);
			// The returned Call is kept in the future so that stop() can cancel the HTTP request.
			Call call = (Call) thing.doAction("postJsonStream", actionContext, "url", url, "httpClient", getHttpClient(), "headers", headers, "json", requestJson, "variables", vars, "async", true);
			request.setStop(false);
			JSONChatFuture future = new JSONChatFuture(request, call);
			request.setChatFuture(future);
			return future;
		}catch(Exception e) {
			fireFailure(request, e);
			// Callers must allow for null here, as fireStreamFinished does.
			return null;
		}
	}
	
	/**
	 * Uses the thing's own client if getOkHttpClient returns one; otherwise it uses the shared
	 * "_local.telbedor.config.OkHttpClient", copied from the default client if it does not exist
	 * yet.
	 */
	Thing getHttpClient() {
		Thing okHttpClient = (Thing) thing.doAction("getOkHttpClient", actionContext);
		if(okHttpClient == null)
			okHttpClient = TelbeDorUtils.getThingIfNotExistsCopy("_local.telbedor.config.OkHttpClient", "_local", "telbedor.okhttp.okhttp3.DefaultOkHttpClient");
	
		return okHttpClient;
	}
	
	/**
	 * The request is marked finished before listeners run; each listener call is wrapped so that a
	 * throwing listener is only logged and the rest still run.
	 */
	protected void fireFailure(ChatRequest request, Exception e) {
		request.setFinished(true);
		for(ChatListener listener : listenerList) {
			try {
				listener.onException(this, request, e);
			}catch(Exception ee) {
				Executor.info(TAG, "onException: invoke chat listener exception, chatService=" + this.getName() + ", listener=" + listener.getName(), ee);
			}
		}
	}
	
	protected void fireError(final ChatRequest request, final ChatResponseError error) {
		request.setFinished(true);
		for(ChatListener listener : listenerList) {
			try {
				listener.onError(this, request, error);
			}catch(Exception ee) {
				Executor.info(TAG, "onError: invoke chat listener exception, chatService=" + this.getName() + ", listener=" + listener.getName(), ee);
			}
		}
	}
	
	/**
	 * Runs tool calls with the fourth argument true; when they return a follow-up response,
	 * listeners are not told and the request is not marked finished here.
	 */
	protected void fireResult(final ChatRequest request, final ChatResponse response) {
		try {
			ChatResponse resp = executeToolCalls(request, response, false, true);
			if(resp == null) {
				request.setFinished(true);
				for(ChatListener listener : listenerList) {
					try {
						listener.onResult(this, request, response);
					}catch(Exception ee) {
						Executor.info(TAG, "onResult: invoke chat listener exception, chatService=" + this.getName() + ", listener=" + listener.getName(), ee);
					}
				}
			}
		}catch(Exception e) {
			fireFailure(request, e);
		}
	}
	
	/**
	 * Called once per stream chunk; it leaves the finished flag untouched and always passes false
	 * as the last listener argument.
	 */
	protected void fireStreamResult(final ChatRequest request, final ChatResponse response) {
		for(ChatListener listener : listenerList) {
			try {
				listener.onStreamResult(this, request, response, false);
			}catch(Exception ee) {
				Executor.info(TAG, "onStreamResult: invoke chat listener exception, chatService=" + this.getName() + ", listener=" + listener.getName(), ee);
			}
		}
	}
	
	protected void fireStreamFinished(final ChatRequest request) {
		// A request already marked finished, by a failure, an error or an earlier end, is skipped
		// so the end is not handled twice.
		if(request.isFinished())
			return;
		
		ChatResponse response = request.getResponse();
		
		// A cut response (token limit reached) is not finished yet, so the request stays open and
		// is streamed again with the partial text as context.
		if(response.isCut()) {
			//Request max tokens reached，continue
			String assistantContent = response.getContent();
			// 将截断片段写入 messages
			request.addMessage(ChatMessage.newAssistantMessage(assistantContent));
			// Built from the last characters of the cut content, which must not be null here.
			String continuationInstruction = buildContinuationInstruction(assistantContent);
			request.addMessage(ChatMessage.newUserMessage(continuationInstruction));
			
			JSONChatFuture oldFuture = (JSONChatFuture) request.getChatFuture();
			// Sends the whole message list again, now ending with the partial assistant text and
			// the continuation prompt.
			JSONChatFuture newFuture = (JSONChatFuture) requestStream(request);
			// The caller still holds the old future, so it takes the new call and stays on the
			// request for the next cut; stop() on it then cancels the continuation. On failure
			// requestStream has told the listeners and returns null.
			if(newFuture != null) {
				oldFuture.setCall(newFuture.getCall());
				request.setChatFuture(oldFuture);
			}
			return;
		}
		
		// Marked finished before tool calls run, so a second end callback for this request returns
		// early at the guard above.
		request.setFinished(true);
		
		try {
			// The third argument is true only on this stream path; listeners get
			// onStreamRequestFinished only when no follow-up response comes back.
			ChatResponse resp = executeToolCalls(request, response, true, false);
			if(resp == null) {
				for(ChatListener listener : listenerList) {
					try {
						listener.onStreamRequestFinished(this, request);
					}catch(Exception ee) {
						Executor.info(TAG, "onStreamRequestFinished: invoke chat listener exception, chatService=" + this.getName() + ", listener=" + listener.getName(), ee);
					}
				}
			}
		}catch(Exception e) {
			fireFailure(request, e);
		}
	}
	
	/**
	 * Takes at most the last 100 characters: with 250 characters the tail is substring(150), and
	 * with 40 characters it is the whole text.
	 */
	private String buildContinuationInstruction(String previousContent) {
		int tailLength = Math.min(previousContent.length(), 100);
		String tail = previousContent.substring(previousContent.length() - tailLength);
		// Backticks become full-width backticks so that the quoted tail cannot close the ``` fence
		// that wraps it in the prompt.
		tail = tail.replace("`", "｀");
		// The Chinese prompt asks the model to resume exactly at the end of the quoted tail with
		// no repetition or prefix, and to keep the escaping style of structured data.
		return String.format("**【续写指令】请严格从上一段输出末尾继续，不要重复任何已输出的内容。**\n" +
			"上一段末尾的上下文为：\n```%s```\n" +
			"要求：\n" +
			"- 直接输出后续内容，不加任何前缀、说明或连接词。\n" +
			"- 若上一段是JSON、XML等结构化数据（含转义如\\n、\\\"、\\t等），续写时保持完全相同的转义规则。\n" +
			"- 若上一段是纯文本（无转义），续写部分不得引入转义。\n" +
			"- 仅当内容完全结束时才停止，否则持续输出直至自然结尾。", tail);
	}
	
	/**
	 * Static entry that reads the service, the exception "e" and the request from the action
	 * context and reports the failure.
	 */
	public static void onChatRequestFailure(ActionContext actionContext) {
		JsonChatService chatService = (JsonChatService) actionContext.getObject("chatService");
		Exception e = (Exception) actionContext.getObject("e");
		ChatRequest request = (ChatRequest) actionContext.getObject("request");
		
		chatService.fireFailure(request, e);
	}
	
	public static void onChatRequestResponse(ActionContext actionContext) {
		JsonChatService chatService = (JsonChatService) actionContext.getObject("chatService");
		final ChatRequest request = (ChatRequest) actionContext.getObject("request");
		final String responseJson = (String) actionContext.getObject("json");
		Thing thing = chatService.thing;
		
		try {
			// Unlike in the synchronous path, the error check here gets no "request", and the
			// parsed error is linked to the service before listeners see it.
			if(UtilData.isTrue(thing.doAction("isResponseError", actionContext, "responseJson", responseJson))) {
				ChatResponseError error = (ChatResponseError) thing.doAction("parseResponseError", actionContext, "responseJson", responseJson);
				error.setChatService(chatService);
				chatService.fireError(request, error);
			}else {
				ChatResponse response = (ChatResponse) thing.doAction("parseResponse", actionContext, "responseJson", responseJson);
				// The response is added to the request before fireResult, so the tool-call step
				// works on a request that already holds it.
				request.addResponse(response);
				
				chatService.fireResult(request, response);
			}
		}catch(Exception e) {
			chatService.fireFailure(request, e);
		}
	}
	
	public static void onChatRequestStreamResponse(ActionContext actionContext) {
		JsonChatService chatService = (JsonChatService) actionContext.getObject("chatService");
		final ChatRequest request = (ChatRequest) actionContext.getObject("request");
		final String responseJson = (String) actionContext.getObject("json");
		Thing thing = chatService.thing;
		
		// Every raw chunk is logged at debug level before it is parsed.
		Executor.debug(TAG, responseJson);
		
		try {
			if(UtilData.isTrue(thing.doAction("isResponseError", actionContext, "responseJson", responseJson))) {
				ChatResponseError error = (ChatResponseError) thing.doAction("parseResponseError", actionContext, "responseJson", responseJson);
				chatService.fireError(request, error);
			}else {
				ChatResponse response = (ChatResponse)thing.doAction("parseStreamResponse", actionContext, "responseJson", responseJson);
				// Each chunk is added to the request; fireStreamFinished later reads the request's
				// response from there.
				request.addResponse(response);
				
				chatService.fireStreamResult(request, response);
			}
		}catch(Exception e) {
			chatService.fireFailure(request, e);
		}
	}
	
	public static void onChatRequestStreamEnd(ActionContext actionContext) {
		JsonChatService chatService = (JsonChatService) actionContext.getObject("chatService");
		ChatRequest request = (ChatRequest) actionContext.getObject("request");
		chatService.fireStreamFinished(request);
	}
	
	/**
	 * Factory that builds the service from the thing found under "self" in the context.
	 */
	public static JsonChatService create(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		return new JsonChatService(self, actionContext);
	}
	
	/**
	 * Future for a streamed request; setCall lets it be pointed at a continuation's call so that a
	 * caller holding it can still cancel the current stream.
	 */
	public static class JSONChatFuture extends ChatFuture{
		Call call;
		ChatRequest request;
		
		public JSONChatFuture(ChatRequest request, Call call) {
			this.request = request;
			this.call = call;
		}
		
		public Call getCall() {
			return call;
		}

		public void setCall(Call call) {
			this.call = call;
		}
		
		@Override
		public boolean stop() {
			if(!request.getStop())
				request.setStop(true);
			
			if(call != null)
				call.cancel();
			return true;
		}
	}
}
