/*
 * Callbacks for an image request's outcome: a response, an error from the service, or a thrown
 * exception.
 */
package telbedor.lang.ai.image;

public interface ImageListener {
	public void onFinished(ThingImageService service, ImageRequest request, ImageResponse response);
	public void onError(ThingImageService service, ImageRequest request, ImageError error);
	public void onException(ThingImageService service, ImageRequest request, Throwable t);
}
