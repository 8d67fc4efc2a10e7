/*
 * Turns markdown into HTML with one commonmark parser and one renderer, both built once in the
 * static block and shared by every call; fenced code blocks are written by MermaidNodeRenderer.
 */
package telbedor.html.markdown;

import java.util.ArrayList;
import java.util.List;

import org.commonmark.Extension;
import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension;
import org.commonmark.ext.gfm.tables.TablesExtension;
import org.commonmark.node.Node;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.NodeRenderer;
import org.commonmark.renderer.html.HtmlNodeRendererContext;
import org.commonmark.renderer.html.HtmlNodeRendererFactory;
import org.commonmark.renderer.html.HtmlRenderer;

public class MarkdownUtils {
	static Parser parser;
	static HtmlRenderer renderer;
	static{
		// One extension list sets up both parser and renderer, so the tables and strikethrough
		// that the parser builds are also rendered; the renderer also escapes raw HTML and
		// sanitizes link URLs.
		List<Extension> extensions = new ArrayList<Extension>();
		extensions.add(TablesExtension.create());
		extensions.add(StrikethroughExtension.create());
        //解析器
		Parser.Builder builder = Parser.builder();
		builder.extensions(extensions);
        parser = builder.build();
        //渲染器
		renderer = HtmlRenderer.builder().escapeHtml(true).sanitizeUrls(true)
                .extensions(extensions)
                .nodeRendererFactory(new HtmlNodeRendererFactory() {
                    @Override
                    public NodeRenderer create(HtmlNodeRendererContext context) {
                        return new MermaidNodeRenderer(context);
                    }
                })
                .build();
	}
	
	public static String process(String markdown) {
		// Doubles a backslash before [, ], ( or ) so that the parser keeps it: "\[x\]" becomes
		// "\\[x\\]" and renders as "\[x\]" rather than "[x]".
		markdown = markdown.replaceAll("\\\\([\\[\\]()])", "\\\\\\\\$1");
		Node node = parser.parse(markdown);
		return renderer.render(node);
	}
}
