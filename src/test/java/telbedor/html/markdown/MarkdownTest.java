/*
 * Tests the Markdown things and MarkdownUtils: the example page served over HTTP by an embedded
 * Jetty server, the page's combined source, rendering of a child Markdown thing, the rules for
 * tables, strikethrough, raw HTML, mermaid and unclosed fences, and blank code.
 */
package telbedor.html.markdown;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;
import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;

import example.Main;

class MarkdownTest {
	static final Thing page = World.getThing("example.MarkdownExample");

	HttpResponse<String> get(Server server, String query) throws Exception {
		// The page is addressed by its thing path appended to the server's base URI, followed by
		// any query string.
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(server.getURI() + "example.MarkdownExample" + query)).build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void pageOverHttp() throws Exception {
		// Port 0 lets Jetty take any free port; the server is stopped in finally even when an
		// assertion fails.
		Server server = Main.startServer(0);
		try {
			HttpResponse<String> page = get(server, "");
			assertEquals("text/html;charset=utf-8", page.headers().firstValue("Content-Type").get());
			String html = page.body();
			assertTrue(html.startsWith("<!DOCTYPE html>") && html.contains("<title>Markdown 示例</title>"), html);
			assertTrue(html.contains("<h1>Markdown 示例</h1>") && html.contains("<td><del>旧</del> 新</td>") && html.contains("<h2>第二章</h2>"), html);
			// Neither template markers nor preview anchors may reach the normal page.
			assertFalse(html.contains("{{=") || html.contains("<div id=\"example"), html);
			String preview = get(server, "?preview=true").body();
			// With preview=true an empty div whose id is the thing path comes before the element
			// rendered from that thing.
			assertTrue(preview.contains("<div id=\"example.MarkdownExample/@table\"></div>\n<table>"), preview);
		} finally {
			server.stop();
		}
	}

	@Test
	void fullCodeInlinesMarkdownAppChildren() {
		String code = (String) page.doAction("getFullCode", new ActionContext());
		// The combined source starts with the page's heading and ends with the last child's, with
		// no template markers left.
		assertTrue(code.startsWith("# Markdown 示例") && code.endsWith("## 第二章\n"), code);
		assertFalse(code.contains("{{="), code);
	}

	@Test
	void childrenRenderFirstAndEscape() {
		String html = (String) page.getThing("Markdown@2").doAction("toHtml", new ActionContext());
		// The children of Markdown@2 render ahead of its own text, and raw HTML in its code is
		// escaped rather than passed through.
		assertTrue(html.startsWith("<h2>小节</h2>") && html.contains("<p><em>注意</em>：子物件先渲染。</p>"), html);
		assertTrue(html.contains("&lt;p&gt;&lt;strong&gt;转义&lt;/strong&gt;的 HTML&lt;/p&gt;"), html);
		assertFalse(html.contains("{{="), html);
	}

	@Test
	void markdownRules() {
		assertTrue(MarkdownUtils.process("| a |\n|---|\n| 1 |").contains("<td>1</td>"));
		assertEquals("<p><del>x</del> &lt;b&gt;y&lt;/b&gt;</p>\n", MarkdownUtils.process("~~x~~ <b>y</b>"));
		// The mermaid fence matches in any letter case and becomes a div with a numbered id, its
		// body escaped.
		assertTrue(MarkdownUtils.process("```MerMaid\nA-->B\n```").matches("<div id=\"mermaid-\\d+\" class=\"mermaid\">A--&gt;B\n</div>"));
		// Anything after mermaid on the fence line makes it an ordinary code block.
		assertEquals("<pre><code>y\n</code></pre>", MarkdownUtils.process("```mermaid x\ny\n```"));
		// An unclosed fence still yields a pre block running to the end.
		assertEquals("<pre>open\n</pre>", MarkdownUtils.process("```\nopen\n"));
		// Backslash-escaped parentheses keep their backslashes.
		assertEquals("<p>\\(a\\)</p>\n", MarkdownUtils.process("\\(a\\)"));
	}

	@Test
	void blankCodeGivesEmptyString() {
		// A fresh thing made from the Markdown thing, with blank code, must render to an empty
		// string from both actions.
		Thing blank = new Thing(World.getThing("telbedor.html.markdown.Markdown"));
		blank.set("code", "  ");
		assertEquals("", blank.doAction("toHtml", new ActionContext()));
		assertEquals("", blank.doAction("toHtmlWithChild", new ActionContext()));
	}
}
