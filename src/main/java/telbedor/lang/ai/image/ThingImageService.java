/*
 * Broadcasts the outcome of an image request to each registered ImageListener, passing itself as
 * the service: fireFinished with a response, fireError with an error, fireException with a
 * throwable. Listeners are kept in a copy-on-write list, so one can be added during a broadcast
 * without disturbing the loop, and an exception thrown by a listener ends that broadcast before
 * the remaining listeners are called.
 */
package telbedor.lang.ai.image;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

/**
 * An image service that runs on a thing and an action context, and tells its listeners.
 */
public class ThingImageService {
	protected Thing thing;
	protected ActionContext actionContext;
	protected List<ImageListener> listeners = new CopyOnWriteArrayList<>();

	public ThingImageService(Thing thing, ActionContext actionContext) {
		this.thing = thing;
		this.actionContext = actionContext;
	}

	public void addListener(ImageListener listener) {
		listeners.add(listener);
	}

	public void fireFinished(ImageRequest request, ImageResponse response) {
		for (ImageListener listener : listeners) listener.onFinished(this, request, response);
	}

	public void fireError(ImageRequest request, ImageError error) {
		for (ImageListener listener : listeners) listener.onError(this, request, error);
	}

	public void fireException(ImageRequest request, Throwable t) {
		for (ImageListener listener : listeners) listener.onException(this, request, t);
	}
}
