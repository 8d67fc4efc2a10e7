/*
 * Initializes a completion service thing: its create action builds a CompletionService, which, if
 * not null, is wrapped as a chat service and installed on the chatManager from the action context.
 */
package telbedor.lang.ai.completion;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

import telbedor.lang.ai.chat.Chatter;

public class CompletionActions {

	public static void completionServiceInit(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		CompletionService completionService = (CompletionService) self.doAction("create", actionContext);
		if(completionService != null) {
			Chatter chatManager = (Chatter) actionContext.getObject("chatManager");
			chatManager.setChatService(new CompletionChatService(completionService));
		}
	}
}
