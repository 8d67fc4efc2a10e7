/*
 * Holds a completion's result text and its usage map, as given to the constructor.
 */
package telbedor.lang.ai.completion;

import java.util.Map;

public class CompletionResponse {
	String result;
	Map<String, Object> usage;

	public CompletionResponse(String result, Map<String, Object> usage) {
		this.result = result;
		this.usage = usage;
	}

	public String getResult() {
		return result;
	}

	public Map<String, Object> getUsage() {
		return usage;
	}
}
