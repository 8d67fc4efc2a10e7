/*
 * Serves a thing's markdown as a complete HTML page over HTTP. httpDo asks the thing for
 * toFullHtml, which wraps the thing's toHtml result in a page titled with its label. toHtml
 * renders the getCode markdown and then fills each {{=name=}} placeholder with that child's toHtml
 * output. getFullCode does the same substitution on raw markdown, recursing through children.
 */
package telbedor.html.markdown;

import java.io.IOException;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

import jakarta.servlet.http.HttpServletResponse;

public class MarkdownApp {
	public static void httpDo(ActionContext actionContext) throws IOException {
		Thing self = (Thing) actionContext.getObject("self");
		HttpServletResponse response = (HttpServletResponse) actionContext.getObject("response");
		// The content type is set before the writer is fetched, so the charset can take effect.
		String html = (String) self.doAction("toFullHtml", actionContext);
		response.setContentType("text/html; charset=utf-8");
		response.getWriter().println(html);
	}
	
	public static String toFullHtml(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		// If toHtml returns null, which it does when the code is blank, string concatenation puts
		// the text "null" in the body.
		return "<!DOCTYPE html>\n" + 
				"<html lang=\"zh-CN\" class=\"scroll-smooth\">\n" + 
				"<head>\n" + 
				"    <meta charset=\"UTF-8\">\n" + 
				"    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" + 
				"    <title>"+self.getMetadata().getLabel()+"</title>\n" + 
				"</head>\n" + 
				"<body>\n" + 
				self.doAction("toHtml", actionContext) + 
				"\n</body>\n" + 
				"</html>";
	}
	
	/**
	 * The thing's markdown, its code attribute; blank gives null.
	 */
	public static String getCode(ActionContext actionContext) {
		return ((Thing) actionContext.getObject("self")).getStringBlankAsNull("code");
	}
	
	/**
	 * Returns null when getCode returns null, unlike getFullCode.
	 */
	public static String toHtml (ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		String code = (String) self.doAction("getCode", actionContext);
		if(code != null) {
			// The markdown is rendered before substitution, so child HTML is inserted into the
			// finished output and is not parsed as markdown.
			code = MarkdownUtils.process(code);
			//包括子物件
			for(Thing child : self.getChilds()) {
				String childHtml = (String) child.doAction("toHtml", actionContext);
				if(childHtml == null) {
					childHtml = "";
				}
				
				String childName = child.getMetadata().getName();
				// For example, a child named intro replaces every "{{=intro=}}". A placeholder
				// with no matching child stays as literal text.
				code = code.replace("{{=" + childName + "=}}", childHtml);
			}
			return code;
		}else {
			return null;
		}
	}
	
	/**
	 * Inlines each child's unprocessed code, recursively, giving one markdown source. A null code
	 * gives "".
	 */
	public static String getFullCode(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		String code = (String) self.doAction("getCode", actionContext);
		if(code != null) {
			for(Thing child : self.getChilds()) {
				// Each child first inlines its own children, so nested placeholders resolve
				// depth-first before the result reaches the parent.
				String childHtml = (String) child.doAction("getFullCode", actionContext);
				if(childHtml == null) {
					childHtml = "";
				}
				
				String childName = child.getMetadata().getName();
				code = code.replace("{{=" + childName + "=}}", childHtml);
			}
			
			return code;
		}
		return "";
	}
}
