/*
 * Writes commonmark fenced code blocks. A closed fence whose info string is "mermaid" becomes a
 * div with class mermaid and a fresh id, other closed fences become pre/code, and unclosed ones
 * become a bare pre. The content is always written as escaped text.
 */
package telbedor.html.markdown;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.commonmark.node.FencedCodeBlock;
import org.commonmark.node.Node;
import org.commonmark.renderer.NodeRenderer;
import org.commonmark.renderer.html.HtmlNodeRendererContext;
import org.commonmark.renderer.html.HtmlWriter;

public class MermaidNodeRenderer implements NodeRenderer {
    // Ids count up from the start time, so each diagram div gets its own id.
    private static final AtomicLong ids = new AtomicLong(System.currentTimeMillis());
    private final HtmlWriter html;

    public MermaidNodeRenderer(HtmlNodeRendererContext context) {
        this.html = context.getWriter();
    }

    @Override
    public Set<Class<? extends Node>> getNodeTypes() {
        return Collections.singleton(FencedCodeBlock.class);
    }

    @Override
    public void render(Node node) {
        FencedCodeBlock codeBlock = (FencedCodeBlock) node;
        String language = codeBlock.getInfo();
        Integer closingFenceLength = codeBlock.getClosingFenceLength();
        // A null closing length means the fence was never closed; such a block is written as pre
        // without a code element.
        if (closingFenceLength == null || closingFenceLength < 3) {
            html.tag("pre");
            html.text(codeBlock.getLiteral());
            html.tag("/pre");
            return;
        }
        // The whole info string must match, so "mermaid" or "MERMAID" qualify but "mermaid title"
        // does not.
        if ("mermaid".equalsIgnoreCase(language)) {
            Map<String, String> attrs = new HashMap<String, String>();
            attrs.put("class", "mermaid");
            // The counter is static, so ids stay unique across renderer instances: seeded at 1000,
            // the first two diagrams get mermaid-1001 and mermaid-1002.
            attrs.put("id", "mermaid-" + ids.incrementAndGet());
            html.tag("div", attrs);
            html.text(codeBlock.getLiteral()); // 输出编码后的内容
            html.tag("/div");
        } else {
            html.tag("pre");
            html.tag("code");
            html.text(codeBlock.getLiteral());
            html.tag("/code");
            html.tag("/pre");
        }
    }
}
