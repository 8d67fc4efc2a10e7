package telbedor.lang.ai.image;

public class ImageRequest {
	String prompt;
	String size;
	int n;

	/** size as "widthxheight", such as "256x256"; n images. */
	public ImageRequest(String prompt, String size, int n) {
		this.prompt = prompt;
		this.size = size;
		this.n = n;
	}

	public String getPrompt() {
		return prompt;
	}

	public String getSize() {
		return size;
	}

	public int getN() {
		return n;
	}
}
