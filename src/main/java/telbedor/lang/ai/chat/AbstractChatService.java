package telbedor.lang.ai.chat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

import telbedor.lang.util.JacksonFormator;

public abstract class AbstractChatService implements ChatService {
	protected Thing thing;
	protected ActionContext actionContext;
	protected int maxToolCalls = 10;
	protected List<ChatListener> listenerList = new CopyOnWriteArrayList<>();
	protected Thing tools;

	public AbstractChatService(Thing thing, ActionContext actionContext) {
		this.thing = thing;
		this.actionContext = actionContext;
	}

	public void addListener(ChatListener listener) {
		listenerList.add(listener);
	}

	public void setTools(Thing tools) {
		this.tools = tools;
	}

	public Thing getTools() {
		return tools;
	}

	public boolean isNeedParseThinkContent() {
		return false;
	}

	public String getName() {
		return thing.getMetadata().getName();
	}

	@Override
	public Thing getConfig() {
		return thing;
	}

	/**
	 * Null when the answer calls no tool, or maxToolCalls rounds of this request are done. Else the
	 * assistant message joins the conversation and the tools run. Sync: the follow-up response is
	 * returned. Async and stream: a ToolExecutor runs them and sends the follow-up as a stream once
	 * all are finished; the response is returned.
	 */
	public ChatResponse executeToolCalls(ChatRequest request, ChatResponse response, boolean stream, boolean async) throws Exception {
		ChatMessage message = response.getChoices().isEmpty() ? null : response.getChoices().get(0);
		if (message == null || message.toolCalls == null || message.toolCalls.isEmpty() || request.toolRounds >= maxToolCalls) return null;
		request.toolRounds++;
		request.chatService = this;
		request.addMessage(message);
		ToolExecutor executor = new ToolExecutor(request, response, actionContext);
		for (ToolCall toolCall : message.toolCalls) {
			toolCall.request = request;
			toolCall.response = response;
			toolCall.chatService = this;
			toolCall.toolThing = findTool(toolCall.function.name);
			if (stream || async) {
				ToolCallback callback = new ToolCallback(executor, toolCall);
				toolCall.setCallback(callback);
				executor.addToolCallback(callback);
			}
		}
		if (stream || async) {
			executor.execute();
			return response;
		}
		for (ToolCall toolCall : message.toolCalls) {
			Object result = toolCall.execute(actionContext);
			toolCall.setResult(result == null || result instanceof String ? (String) result : JacksonFormator.formatObject(result, true));
		}
		return request(request);
	}

	/** The tool of that name among the tool sets of the Tools thing; a tool's getTool gives the tool it stands for. */
	@SuppressWarnings("unchecked")
	Thing findTool(String name) {
		if (tools == null) return null;
		for (Thing toolSet : tools.getChilds()) {
			List<Thing> list = (List<Thing>) toolSet.doAction("getTools", actionContext);
			for (Thing tool : list == null ? List.<Thing>of() : list) {
				Thing target = (Thing) tool.doAction("getTool", actionContext);
				if (target != null) tool = target;
				if (name.equals(tool.getMetadata().getName())) return tool;
			}
		}
		return null;
	}
}
