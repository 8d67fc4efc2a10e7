/*
 * Image generation client that follows the async pattern of the chat service: request builds JSON
 * through the thing's formatRequest action and posts it with async set to true, naming onResponse
 * and onFailure as the response and failure actions. Those static methods find the service under
 * "imageService" and the request under "request" in the action context, then route the outcome to
 * fireError, fireFinished or fireException. The HTTP client comes from the thing or from a shared
 * local default.
 */
package telbedor.ai;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

import telbedor.lang.ai.image.ImageError;
import telbedor.lang.ai.image.ImageListener;
import telbedor.lang.ai.image.ImageRequest;
import telbedor.lang.ai.image.ImageResponse;
import telbedor.lang.ai.image.ThingImageService;
import telbedor.lang.util.UtilData;
import telbedor.lang.util.TelbeDorUtils;

public class JsonImageService extends ThingImageService{
	List<ImageListener> listeners = new ArrayList<>();
	/**
	 * Base variables for every post, holding "imageService" pointing at this service; request
	 * copies the map and adds its own "request".
	 */
	Map<String, Object> variables = new HashMap<>();

	public JsonImageService(Thing thing, ActionContext actionContext) {
		super(thing, actionContext);
		variables.put("imageService", this);
	}
	
	/**
	 * Falls back to the shared "_local.telbedor.config.OkHttpClient", which is copied from the
	 * default client if it does not exist.
	 */
	Thing getHttpClient() {
		Thing okHttpClient = (Thing) thing.doAction("getOkHttpClient", actionContext);
		if(okHttpClient == null)
			okHttpClient = TelbeDorUtils.getThingIfNotExistsCopy("_local.telbedor.config.OkHttpClient", "_local", "telbedor.okhttp.okhttp3.DefaultOkHttpClient");
	
		return okHttpClient;
	}
	
	/**
	 * Sends the request async, as JsonChatService.requestAsync does; the reply reaches onResponse
	 * or onFailure.
	 */
	public void request(ImageRequest request) {
		try {
			String json = (String) thing.doAction("formatRequest", actionContext, "imageService", this, "request", request);
			Map<String, Object> vars = new HashMap<String, Object>(this.variables);
			vars.put("request", request);
			// Unlike the chat builders, getUrl and getHeaders get no arguments; the responseAction
			// and failureAction values name the static methods below.
			thing.doAction("postJson", actionContext, "url", thing.doAction("getUrl", actionContext), "httpClient", getHttpClient(), "headers", thing.doAction("getHeaders", actionContext),
					"json", json, "variables", vars, "async", true, "responseAction", "onResponse", "failureAction", "onFailure");
		}catch(Exception e) {
			// Errors while building or posting reach listeners through fireException instead of
			// being thrown.
			fireException(request, e);
		}
	}
	
	/**
	 * Factory that builds the service from the thing found under "self".
	 */
	public static JsonImageService create(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		return new JsonImageService(self, actionContext);
	}
	
	public static void onFailure(ActionContext actionContext) {
		ImageRequest request = (ImageRequest) actionContext.getObject("request");
		JsonImageService imageService = (JsonImageService) actionContext.getObject("imageService");
		// Reads the exception from "e" and reports it on the given request.
		Exception e = (Exception) actionContext.getObject("e");
		imageService.fireException(request, e);
	}
	
	public static void onResponse(ActionContext actionContext) {
		ImageRequest request = (ImageRequest) actionContext.getObject("request");
		JsonImageService imageService = (JsonImageService) actionContext.getObject("imageService");
		String json = (String) actionContext.getObject("json");
		Thing thing = imageService.thing;
		
		// There is no try/catch here, so an exception from the error check or from parsing
		// propagates out of this action rather than reaching fireException.
		if(UtilData.isTrue(thing.doAction("isResponseError", actionContext, "responseJson", json))) {
			ImageError error = (ImageError) thing.doAction("parseResponseError", actionContext, "responseJson", json);
			imageService.fireError(request, error);
		}else {
			ImageResponse response = (ImageResponse) thing.doAction("parseCreateResponse", actionContext, "responseJson", json);
			imageService.fireFinished(request, response);
		}
	}
}
