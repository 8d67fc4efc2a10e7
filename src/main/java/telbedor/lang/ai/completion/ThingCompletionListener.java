/*
 * Bridges completion events into a configurable thing: every listener method runs the thing's
 * action of the same name in the action context given at construction.
 */
package telbedor.lang.ai.completion;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

public class ThingCompletionListener implements CompletionListener {
	Thing thing;
	ActionContext actionContext;
	
	public ThingCompletionListener(Thing thing, ActionContext actionContext) {
		this.thing = thing;
		this.actionContext = actionContext;
	}

	@Override
	public void onResult(CompletionService completionService, CompletionRequest request, CompletionResponse response) {
		// Parameters reach the action as service, request and response, so the action must read
		// these names.
		thing.doAction("onResult", actionContext, "service", completionService, "request", request, "response", response);
	}

	@Override
	public void onStreamResult(CompletionService completionService, CompletionRequest request,
			CompletionResponse response) {
		thing.doAction("onStreamResult", actionContext, "service", completionService, "request", request, "response", response);
	}

	@Override
	public void onStreamFinished(CompletionService completionService, CompletionRequest request) {
		thing.doAction("onStreamFinished", actionContext, "service", completionService, "request", request);
	}

	@Override
	public void onError(CompletionService completionService, CompletionRequest request, String code, String msg) {
		// The error code and message are passed as separate code and msg parameters.
		thing.doAction("onError", actionContext, "service", completionService, "request", request, "code", code, "msg", msg);
	}

	@Override
	public void onException(CompletionService completionService, CompletionRequest request, Throwable t) {
		// The throwable is passed as e, unwrapped.
		thing.doAction("onException", actionContext, "service", completionService, "request", request, "e", t);
	}

}
