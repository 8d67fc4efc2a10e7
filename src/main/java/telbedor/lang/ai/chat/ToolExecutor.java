/*
 * Runs the tool calls of one model response and decides when to continue the conversation. execute
 * runs each pending call, and every finished callback reports to onToolCallFinished. Once all
 * callbacks have finished uncanceled, the chat listeners are told and the request is streamed
 * again. stop sets a shared flag that suppresses this follow-up and cancels every callback.
 */
package telbedor.lang.ai.chat;

import java.util.ArrayList;
import java.util.List;

import org.xmeta.ActionContext;
import org.xmeta.util.ExceptionUtil;

import telbedor.lang.executor.Executor;
import telbedor.lang.util.JacksonFormator;

/**
 * 工具执行器，执行大模型工具请求。
 * 
 *
 */
public class ToolExecutor {
	private static final String TAG = ToolExecutor.class.getName();
	private List<ToolCallback> toolCallbackList = new ArrayList<ToolCallback>();
	ChatRequest request;
	ChatResponse response;
	boolean stop = false;
	ActionContext actionContext;
	public ToolExecutor(ChatRequest request, ChatResponse response, ActionContext actionContext) {
		this.request = request;
		this.response = response;
		this.actionContext = actionContext;
	}
	
	/**
	 * 停止消息的处理。
	 */
	public void stop() {
		// Set before cancelling, so the onToolCallFinished calls triggered by cancel send no new
		// request.
		this.stop = true;
		
		for(ToolCallback toolCallback : toolCallbackList) {
			toolCallback.cancel();
		}
	}
	
	void addToolCallback(ToolCallback toolCallback) {
		toolCallbackList.add(toolCallback);
	}
	
	/**
	 * 工具执行完成后，触发检查是否所有工具已执行完成。
	 * 如果工具已执行完成，触发下一次请求交由智能体执行。
	 * @param toolCallback ToolCallback回调对象
	 */
	void onToolCallFinished(ToolCallback toolCallback) {
		if(!stop) {
			boolean ok = true;
			for(ToolCallback callback : toolCallbackList) {
				// Example: with two callbacks, the first to finish sees the second unfinished and
				// does nothing; only the last one fires the events and the next request.
				ok = ok & callback.finished & !callback.canceled;
			}
			
			if(ok) {
				AbstractChatService abstractChatService = (AbstractChatService) request.getChatService();
				// Each listener hears about every call; a failing listener is logged and does not
				// stop the others.
				for(ChatListener listener : abstractChatService.listenerList) {
					for(ToolCallback callback : toolCallbackList) {
						try {
							ChatMessage toolMessage = callback.getToolMessage();
							listener.onToolCallExecuted(abstractChatService, request, response, callback.toolCall, toolMessage);
						}catch (Exception e) {
							Executor.warn(TAG, "fire tool call executed event exception", e);
						}
					}
				}
				
				if(!request.getStop()) {
					//如果在ChatListener的onToolCallExecuted事件中触发了Stop，则不再请求。
					request.getChatService().requestStream(request);
				}else {
					for(ToolCallback callback : toolCallbackList) {
						callback.canceled = true;
					}
				}
			}
		}
	}
	
	/**
	 * 检测是否全部工具已执行结束。
	 * @return 是否全部工具已执行结束
	 */
	public boolean isAllFinished() {
		boolean ok = true;
		for(ToolCallback toolCallback : toolCallbackList) {
			ok  &= toolCallback.finished;
		}
		
		return ok;
	}
	
	/**
	 * 执行工具
	 */
	public void execute() {
		for(ToolCallback toolCallback : toolCallbackList) {
			ToolCall toolCall = toolCallback.toolCall;
			// Calls already holding a result are skipped, so running execute again does not repeat
			// them.
			if(toolCall.getResult() != null) {
				continue;
			}
			
			try {
				// These variables on the top context frame let the tool's action reach the call,
				// its callback and this executor; each call overwrites them.
				actionContext.peek().put("tool", toolCall);
				actionContext.peek().put("function", toolCall.getFunction());
				actionContext.peek().put("callback", toolCallback);
				actionContext.peek().put("toolExecutor", this);
				
				Object result = toolCall.execute(actionContext);
				if(result != null) {
					if(result instanceof String) {
						toolCallback.setResult((String) result);
					}else {
						toolCallback.setResult(JacksonFormator.formatObject(result, true));
					}
				}else {
					// A null result from an async tool leaves the callback open until the tool
					// calls setResult itself.
					if(!toolCallback.isAsync()) {
						toolCallback.setResult("工具已执行，无返回值。");
					}
				}
			}catch (Exception e) {
				Executor.info(TAG, "execute tool " + toolCall.function.name + " exception", e);
				toolCallback.setResult("工具执行发生异常：" + ExceptionUtil.toString(e.getCause() != null ? e.getCause() : e));
			}
		}
	}
}
