/*
 * Tracks completion of one tool call so a tool can finish later. setResult finishes the call once,
 * appends a tool message to the request, and then asks the ToolExecutor to check the whole batch.
 */
package telbedor.lang.ai.chat;

import telbedor.lang.ui.UIComponentFactory;

/**
 * Tool的异步回调包装类。
 * 
 *
 */
public class ToolCallback {
	boolean async;
	boolean stream;
	ToolExecutor toolExecutor;
	boolean finished = false;
	boolean canceled = false;
	boolean compressContext = false;
	
	ToolCall toolCall;
	ChatMessage toolMessage;
	
	public ToolCallback(ToolExecutor toolExecutor, ToolCall toolCall) {
		this.toolExecutor = toolExecutor;
		this.toolCall = toolCall;
	}
	
	public ChatRequest getRequest() {
		return toolExecutor.request;
	}
	
	public void async() {
		this.async = true;
	}
	
	public void setAsync(boolean async) {
		this.async = async;
	}
	
	public boolean isAsync() {
		return async;
	}
	
	public boolean isStream() {
		return stream;
	}
	
	/**
	 * 是否会压缩上下文
	 * @return 是否压缩上下文
	 */
	public boolean isCompressContext() {
		return compressContext;
	}
	
	/**
	 * After this, setResult adds no tool message, since the request carries the compressed context
	 * instead.
	 */
	public void setCompressedContext(String compressedContext) {
		this.compressContext = true;
		getRequest().setCompressedContext(compressedContext);
	}
	
	public UIComponentFactory getUIFactory() {
		return toolExecutor.request.getUiComponentFactory();
	}
	
	/**
	 * Runs setResult before setting canceled, so a call that already finished keeps its result but
	 * is still flagged as canceled.
	 */
	void cancel() {
		setResult("该工具已被取消执行。");
		this.canceled = true;
	}
	
	public void setResult(String result) {
		if(finished) {
			//可能早期调用过该函数已完成。
			return;
		}
		
		// Set first, so repeated or re-entrant calls return at once.
		finished = true;
		toolCall.callBackSetResult(result);
		
		if(!this.isCompressContext()) {
			toolMessage = new ChatMessage("tool", null);
			toolMessage.setToolCallId(toolCall.id);
			try {
				toolMessage.setContent(result);
			}catch (Exception e) {
				toolMessage.setContent("{\"status\":500, \"message\":\"" + e.getMessage() + "\"}");
			}
			ChatRequest request = toolExecutor.request;
			// Clears the old response and finished flag so the request can be sent again.
			request.setResponse(null);
			request.setFinished(false);
			request.addMessage(toolMessage);
		}
		
		toolExecutor.onToolCallFinished(this);
	}
	
	public ChatMessage getToolMessage() {
		return toolMessage;
	}
}
