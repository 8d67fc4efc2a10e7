/*
 * Callbacks a CompletionService uses to report the outcome of a completion request: a full result,
 * each streamed piece, the end of the stream, an error code with message, or a thrown exception.
 */
package telbedor.lang.ai.completion;

public interface CompletionListener {
	public void onResult(CompletionService completionService, CompletionRequest request, CompletionResponse response);
	/**
	 * 获得流数据的回调
	 * @param completionService 补全服务
	 * @param request 请求
	 * @param response 响应数据 
	 */
	public void onStreamResult(CompletionService completionService, CompletionRequest request, CompletionResponse response);
	public void onStreamFinished(CompletionService completionService, CompletionRequest request);
	public void onError(CompletionService completionService, CompletionRequest request, String code, String msg);
	public void onException(CompletionService completionService, CompletionRequest request, Throwable t);
}
