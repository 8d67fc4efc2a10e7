/*
 * Action implementations that describe configured tools to the model; every method reads its thing
 * from the self variable of the action context. getTools gathers tool things from ToolSet children
 * and direct Tool children. toMapData turns one tool into a function description built from its
 * Parameter children. toolToMapData first resolves a referenced tool through getTool, and toJson
 * pretty-prints all descriptions as a JSON array.
 */
package telbedor.lang.ai.chat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;

import telbedor.lang.util.JacksonFormator;
import telbedor.lang.util.UtilData;

/**
 * 工具集相关实现。
 * 
 *
 */
public class Tools {

	public static String toJson(ActionContext actionContext) throws Exception {
		Thing self = (Thing) actionContext.getObject("self");
		List<Object> tools = new ArrayList<Object>();
		// Every child, not only ToolSet children, is asked for its tools; tools whose description
		// comes back null are left out.
		for(Thing toolSetThing : self.getChilds()) {
			@SuppressWarnings("unchecked")
			List<Thing> toolList = (List<Thing>) toolSetThing.doAction("getTools", actionContext);
			if(toolList != null) {
				for(Thing tool : toolList) {
					Object data = tool.doAction("toMapData", actionContext);
					if(data != null) {
						tools.add(data);
					}
				}
			}
		}
		return JacksonFormator.formatObject(tools, true);
	}
	
	public static Object toolToMapData(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		Thing tool = (Thing) self.doAction("getTool", actionContext);
		if(tool != null) {
			return tool.doAction("toMapData", actionContext);
		}else {
			return null;
		}
	}
	
	public static List<Thing> getTools(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		List<Thing> tools = new ArrayList<Thing>();
		for(Thing toolSet : self.getChilds("ToolSet")) {
			@SuppressWarnings("unchecked")
			List<Thing> toolSetTools = (List<Thing>) toolSet.doAction("getTools", actionContext);
			if(toolSetTools != null) {
				tools.addAll(toolSetTools);
			}
		}
		
		// Direct Tool children come after all ToolSet tools in the result.
		tools.addAll(self.getChilds("Tool"));
		
		return tools;
	}

	/**
	 * A Tool's function map {type: function, function: {name, description, parameters}}, from its
	 * attributes and its Parameter children.
	 */
	public static Object toMapData(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		Map<String, Object> properties = new HashMap<String, Object>();
		List<String> required = new ArrayList<String>();
		for(Thing parameter : self.getChilds("Parameter")) {
			String name = parameter.getMetadata().getName();
			// A blank type falls back to string and a blank description to the empty string.
			// Example: a required parameter city with no type gives properties {city: {type:
			// string, description: ""}} and required [city].
			properties.put(name, Map.of("type", UtilData.getString(parameter.getStringBlankAsNull("type"), "string"), "description", UtilData.getString(parameter.getStringBlankAsNull("description"), "")));
			if(parameter.getBoolean("required")) {
				required.add(name);
			}
		}
		// Map.of builds immutable maps, so callers cannot add to the outer levels of the result.
		Map<String, Object> parameters = Map.of("type", "object", "properties", properties, "required", required);
		return Map.of("type", "function", "function", Map.of("name", self.getMetadata().getName(), "description", UtilData.getString(self.getStringBlankAsNull("description"), ""), "parameters", parameters));
	}
	
	/**
	 * The tool at the path in the tool attribute.
	 */
	public static Thing getTool(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		String path = self.getStringBlankAsNull("tool");
		// A blank tool attribute yields null without any lookup.
		return path == null ? null : World.getThing(path);
	}
}
