/*
 * Holds the prompt text of a completion request.
 */
package telbedor.lang.ai.completion;

public class CompletionRequest {
	String prompt;

	public CompletionRequest(String prompt) {
		this.prompt = prompt;
	}

	public String getPrompt() {
		return prompt;
	}
}
