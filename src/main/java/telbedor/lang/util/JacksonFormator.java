/*
 * Serializes any object to a JSON string with one shared Jackson ObjectMapper, compact by default
 * or indented by the default pretty printer; failures surface as JsonProcessingException.
 */
package telbedor.lang.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JacksonFormator {
	static final ObjectMapper mapper = new ObjectMapper();

	public static String formatObject(Object object) throws JsonProcessingException {
		return formatObject(object, false);
	}

	public static String formatObject(Object object, boolean pretty) throws JsonProcessingException {
		return pretty ? mapper.writerWithDefaultPrettyPrinter().writeValueAsString(object) : mapper.writeValueAsString(object);
	}
}
