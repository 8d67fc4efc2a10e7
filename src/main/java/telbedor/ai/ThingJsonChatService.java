/*
 * Static actions for a JSON chat thing that turn its template things into request JSON and turn
 * response text into chat objects. formatRequest fills a detached request thing and serializes it
 * with Jackson. parseResponse, parseStreamResponse and parseResponseError each look up a template
 * thing, fill it from "responseJson" through fromJsonData, and convert the result with a
 * type-specific action. Every method reads the calling thing from "self", and a missing template
 * or result becomes an ActionException that names that thing's path.
 */
package telbedor.ai;

import java.util.Map;

import org.xmeta.ActionContext;
import org.xmeta.ActionException;
import org.xmeta.Thing;

import telbedor.lang.ai.chat.ChatResponse;
import telbedor.lang.ai.chat.ChatResponseError;
import telbedor.lang.util.JacksonFormator;

public class ThingJsonChatService {
	public static String formatRequest(ActionContext actionContext) throws Exception{
		Thing self = (Thing) actionContext.getObject("self");
		
		Thing requestThing = (Thing) self.doAction("getRequest", actionContext);
		if(requestThing == null)
			throw new ActionException("Request thing instance is null(getRequest), thing=" + self.getMetadata().getPath());
		// detach is called before parseRequest, so parsing works on the detached instance rather
		// than the thing getRequest returned.
		requestThing = requestThing.detach();
		requestThing.doAction("parseRequest", actionContext);
		
		// toJsonMapData must return a map; that map is what gets serialized to the request string.
		Map<String, Object> jsonData = (Map<String, Object>) requestThing.doAction("toJsonMapData", actionContext);
		
		return JacksonFormator.formatObject(jsonData);
	}
	
	public static ChatResponse parseResponse(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		
		Thing responseThing = (Thing) self.doAction("getResponse", actionContext);
		if(responseThing == null)
			throw new ActionException("Response thing instance is null(getResponse), thing=" + self.getMetadata().getPath());
		String responseJson = (String) actionContext.getObject("responseJson");
		// The template is filled from the raw response string, and the thing it returns, not the
		// template, is converted.
		Thing response = (Thing) responseThing.doAction("fromJsonData", actionContext, "jsonData", responseJson);
		if(response != null) {
			return (ChatResponse) response.doAction("toChatResponse", actionContext);
		}else {
			throw new ActionException("Response is null（toChatResponse), thing=" + self.getMetadata().getPath());
		}
	}
	
	public static ChatResponseError parseResponseError(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		
		Thing responseThing = (Thing) self.doAction("getResponseError", actionContext);
		if(responseThing == null)
			throw new ActionException("ResponseError thing instance is null(getResponseError), thing=" + self.getMetadata().getPath());
		String responseJson = (String) actionContext.getObject("responseJson");
		Thing response = null;
		// If the error body cannot be parsed as JSON, a new Thing built from the template is used
		// instead, so a ChatResponseError is still produced.
		try {
			response = (Thing) responseThing.doAction("fromJsonData", actionContext, "jsonData", responseJson);
		}catch(Exception ignore) {
			response = new Thing(responseThing);
		}
		
		if(response != null) {
			return (ChatResponseError) response.doAction("toChatResponseError", actionContext);
		}else {
			throw new ActionException("ResponseError is null（toChatResponseError), thing=" + self.getMetadata().getPath());
		}
	}
	
	public static ChatResponse parseStreamResponse(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		
		Thing responseThing = (Thing) self.doAction("getResponse", actionContext);
		if(responseThing == null)
			throw new ActionException("Response thing instance is null(getResponse), thing=" + self.getMetadata().getPath());
		String responseJson = (String) actionContext.getObject("responseJson");
		Thing response = (Thing) responseThing.doAction("fromJsonData", actionContext, "jsonData", responseJson);
		if(response != null) {
			// Same lookup as parseResponse, but each stream chunk is converted with
			// toChatStreamResponse.
			return (ChatResponse) response.doAction("toChatStreamResponse", actionContext);
		}else {
			throw new ActionException("Response is null（toChatStreamResponse), thing=" + self.getMetadata().getPath());
		}
	}
}
