/*
 * Renders the markdown in a Thing's "code" attribute to HTML. toHtml renders only that markdown.
 * toHtmlWithChild first runs each child's toHtml action, then replaces {{=childName=}}
 * placeholders in its own rendered output with those results. Both prepend an empty div with the
 * thing's path as its id when the request has preview=true.
 */
package telbedor.html.markdown;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;
import org.xmeta.ActionContext;
import org.xmeta.Thing;

import jakarta.servlet.http.HttpServletRequest;

public class MarkdownActions {
	public static String toHtml(ActionContext actionContext){
		Thing self = (Thing) actionContext.get("self");
		String code = self.getStringBlankAsNull("code");
		String html = "";
		if(code != null){
			html = MarkdownUtils.process(code);
		}else{
			html = "";
		}
		
		HttpServletRequest request = (HttpServletRequest) actionContext.getObject("request");
		// A null request turns preview off instead of failing.
		boolean preview = request != null && "true".equals(request.getParameter("preview"));
		if(preview) {
			html = "<div id=\"" + self.getMetadata().getPath() + "\"></div>\n" + html;
		}
		
		return html;
	}
	
	public static String toHtmlWithChild(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		Map<String, String> childContent = new HashMap<>();
		for(Thing child : self.getChilds()) {
			String html = (String) child.doAction("toHtml", actionContext);
			if(html == null) {
				html = "";
			}
			
			//编码后输出
			if(child.getBoolean("escapeHtml")) {
				html = StringEscapeUtils.escapeHtml4(html);
			}
			
			// Children that share a name overwrite one another's entry, so the last one in
			// getChilds order wins.
			childContent.put(child.getMetadata().getName(), html);
		}
		
		String html = self.getStringBlankAsNull("code");
		if(html == null) {
			html = "";
		}
		
		html = MarkdownUtils.process(html);
		
		HttpServletRequest request = (HttpServletRequest) actionContext.getObject("request");
		boolean preview = request != null && "true".equals(request.getParameter("preview"));
		if(preview) {
			html = "<div id=\"" + self.getMetadata().getPath() + "\"></div>\n" + html;
		}
		
		//替换String
		for(Map.Entry<String, String> entry : childContent.entrySet()) {
			html = html.replace("{{=" + entry.getKey() + "=}}", entry.getValue());
		}
		
		return html;
	}
}
