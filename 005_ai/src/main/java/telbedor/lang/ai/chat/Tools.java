package telbedor.lang.ai.chat;

import java.util.ArrayList;
import java.util.List;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

import telbedor.lang.util.JacksonFormator;

/**
 * 工具集相关实现。
 * 
 *
 */
public class Tools {

	/**
	 * Every child is treated as a tool set via its getTools action. Tools whose toMapData returns
	 * null are skipped, and the result is a formatted JSON array.
	 */
	public static String toJson(ActionContext actionContext) throws Exception {
		Thing self = (Thing) actionContext.getObject("self");
		List<Object> tools = new ArrayList<Object>();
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
	
	/**
	 * Tools from ToolSet children come first, followed by direct Tool children. Duplicates are not
	 * removed, and a null getTools result is skipped.
	 */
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
		
		tools.addAll(self.getChilds("Tool"));
		
		return tools;
	}
}
