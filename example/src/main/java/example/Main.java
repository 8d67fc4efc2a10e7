package example;

import java.io.IOException;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.rap.rwt.engine.RWTServletContextListener;
import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * The start: does the host's part. Serves each thing at its path over HTTP.
 */
public class Main {
	public static void main(String[] args) throws Exception {
		Server server = startServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Markdown page: " + server.getURI() + "example.MarkdownExample");
		server.join();
	}

	/** Jetty on the port (0: any free one), handing each request to the thing at the request path. */
	public static Server startServer(int port) throws Exception {
		ServletContextHandler context = new ServletContextHandler();
		context.addEventListener(new RWTServletContextListener());
		context.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				Thing thing = World.getThing(req.getRequestURI().substring(1));
				if (thing == null) {
					resp.sendError(404);
					return;
				}
				ActionContext actionContext = new ActionContext();
				actionContext.put("self", thing);
				actionContext.put("request", new telbedor.web.servlet.HttpServletRequest(req));
				actionContext.put("response", new telbedor.web.servlet.HttpServletResponse(resp));
				thing.doAction("httpDo", actionContext);
			}
		}), "/*");
		Server server = new Server(port);
		server.setHandler(context);
		server.start();
		return server;
	}
}
