/*
 * Represents one tool call requested by the model; the chat context, tool thing, result and
 * callback fields are marked to be ignored by Jackson. Calls are built with their chat context or
 * rebuilt from a plain map by formMapData, and run by the bound tool thing through execute. They
 * are completed by setResult, which hands off to an attached ToolCallback if there is one.
 * getResponseMessage turns the stored result into a tool-role message keyed by the call id.
 */
package telbedor.lang.ai.chat;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.HashMap;
import java.util.Map;

import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.util.UtilString;

import telbedor.lang.util.UtilData;

/**
 * 聊天工具调用对象
 * 
 *
 */
public class ToolCall {
	int index;
	String id;
	String type = "function";
	Function function;
	@JsonIgnore
	Thing toolThing;
	@JsonIgnore
	ChatRequest request;
	@JsonIgnore
	ChatResponse response;
	@JsonIgnore
	ChatService chatService;
	
	/**
	 * 执行结果。
	 */
	@JsonIgnore
	String result;
	
	@JsonIgnore
	boolean hasResult = false;
	
	/**
	 * 异步调用回调函数
	 */
	@JsonIgnore
	ToolCallback callback;
	
	public ToolCall(ChatService chatService, ChatRequest request, ChatResponse response, String id, String type, int index) {
		this.id = id;
		this.type = type;
		this.index = index;
		this.request = request;
		this.response = response;
		this.chatService = chatService;
	}
	
	private ToolCall() {
		
	}

	/**
	 * Wire form {id, type, function}; index is left out, and function must already be set.
	 */
	public Map<String, Object> toMapData() {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("id", id);
		data.put("type", type);
		data.put("function", function.toMapData());
		return data;
	}
	
	@SuppressWarnings("unchecked")
	public static ToolCall formMapData(Map<String, Object> map) {
		ToolCall toolCall = new ToolCall();
		toolCall.id = UtilData.getString(map.get("id"), null);
		toolCall.type = UtilData.getString(map.get("type"), null);
		// A missing function entry leaves function null.
		Map<String, Object> functionMap = (Map<String, Object>) map.get("function");
		if(functionMap != null) {
			toolCall.function = Function.formMapData(functionMap);
		}
		return toolCall;
	}

	/**
	 * 设置工具调用执行结果数据。
	 * @param result 结果字符串
	 */
	public void setResult(String result) {
		// With a callback attached, the callback owns completion and stores the result back
		// through callBackSetResult. Otherwise the result is stored here, and the first choice
		// message re-checks its tool calls against the request.
		if(callback != null) {
			callback.setResult(result);
		}else {
			this.result = result;
			this.hasResult = true;

			// Requires the response to have at least one choice.
			ChatMessage responseMessage = response.getChoices().get(0);
			responseMessage.checkToolCall(request);
		}
	}
	
	/**
	 * Stores the result without any follow-up, so the callback path does not loop back into
	 * setResult.
	 */
	public void callBackSetResult(String result) {
		this.result = result;
		this.hasResult = true;
	}
	
	public void setCallback(ToolCallback callback) {
		this.callback = callback;
	}
	
	public String getResult() {
		return result;
	}
	
	public boolean isHasResult() {
		return hasResult;
	}
	
	public ChatMessage getResponseMessage() {
		ChatMessage toolMessage = new ChatMessage("tool", null);
		toolMessage.setToolCallId(this.getId());
		toolMessage.setContent(result);
		return toolMessage;
	}

	@JsonIgnore
	public ChatService getChatService() {
		return chatService;
	}

	@JsonIgnore
	public ChatRequest getRequest() {
		return request;
	}

	@JsonIgnore
	public ChatResponse getResponse() {
		return response;
	}

	@JsonIgnore
	public Thing getToolThing() {
		return toolThing;
	}

	public void setToolThing(Thing toolThing) {
		this.toolThing = toolThing;
	}
	
	public void setFunction(String name, String arguments) throws JsonProcessingException {
		this.function = new Function(name, arguments);
	}

	public Function getFunction() {
		return function;
	}

	public int getIndex() {
		return index;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}
	
	/**
	 * 执行Tool。
	 * @param actionContext 动作上下文
	 * @return 返回结果
	 */
	public Object execute(ActionContext actionContext) {
		// The tool's execute action receives this call, the function, the parsed arguments and the
		// request's UI factory.
		if(toolThing != null){
			return toolThing.doAction("execute", actionContext, "toolCall", this, "function", function,
					"parameters", function.getArgumentsMap(), "uiFactory", request.getUiComponentFactory());
		}else {
			// With no bound tool thing nothing runs, and the function name plus a localized
			// not-defined text becomes the result.
			return function.getName() + UtilString.getString("lang:d=函数为定义。&en= is not defined.", actionContext);
		}
	}

}
