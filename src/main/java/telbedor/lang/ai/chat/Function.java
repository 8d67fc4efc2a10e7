/*
 * A tool call's function: its name and its arguments as JSON text. formMapData builds one from a
 * parsed map, toMapData gives it back in the same shape, and getArgumentsMap parses the arguments
 * for the tool that runs.
 */
package telbedor.lang.ai.chat;

import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import telbedor.lang.util.UtilData;

/**
 * The function of a tool call: its name and its arguments as JSON text.
 */
public class Function {
	/**
	 * One mapper shared by all functions for parsing arguments.
	 */
	static final ObjectMapper mapper = new ObjectMapper();
	String name;
	String arguments;

	public Function(String name, String arguments) {
		this.name = name;
		this.arguments = arguments;
	}

	public static Function formMapData(Map<String, Object> map) {
		// Missing keys give null fields.
		return new Function(UtilData.getString(map.get("name"), null), UtilData.getString(map.get("arguments"), null));
	}

	public Map<String, Object> toMapData() {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("name", name);
		data.put("arguments", arguments);
		return data;
	}

	/** The arguments parsed; blank arguments give an empty map. */
	@SuppressWarnings("unchecked")
	public Map<String, Object> getArgumentsMap() {
		try {
			// Arguments of {"a": 1, "b": 2} give a map with a=1 and b=2; null or blank text gives
			// a new empty HashMap.
			return arguments == null || arguments.isBlank() ? new HashMap<>() : mapper.readValue(arguments, Map.class);
		} catch (JsonProcessingException e) {
			// Malformed JSON is thrown unchecked, wrapping the parse error.
			throw new UncheckedIOException(e);
		}
	}

	public String getName() {
		return name;
	}
}
