package telbedor.lang.ai.image;

import java.util.List;

public class ImageResponse {
	List<byte[]> images;

	/** The images as encoded files, such as PNG. */
	public ImageResponse(List<byte[]> images) {
		this.images = images;
	}

	public List<byte[]> getImages() {
		return images;
	}
}
