/*
 * Starts a Jetty server that hands each request path to the World thing of that name, then runs
 * three examples before blocking on that server. The chat and image examples share one
 * ModelApiServer, whose URL they write into the example.Chat and example.Image things before
 * calling each thing's create action. That server is stopped before the protobuf example runs,
 * which uses its own ProtobufServer. Each example waits on a CompletableFuture for at most ten
 * seconds, so a missing answer ends main with an exception instead of hanging.
 */
package example;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.rap.rwt.engine.RWTServletContextListener;
import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;

import com.google.protobuf.Message;
import com.google.protobuf.StringValue;

import stub.ModelApiServer;
import stub.ProtobufServer;
import telbedor.ai.JsonChatService;
import telbedor.ai.JsonImageService;
import telbedor.lang.ai.chat.ChatListener;
import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.ai.chat.ChatRequest;
import telbedor.lang.ai.chat.ChatService;
import telbedor.lang.ai.image.ImageError;
import telbedor.lang.ai.image.ImageListener;
import telbedor.lang.ai.image.ImageRequest;
import telbedor.lang.ai.image.ImageResponse;
import telbedor.lang.ai.image.ThingImageService;
import telbedor.protobuf.client.NettyProtobufClient;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * The start: does the host's part. Serves each thing at its path over HTTP.
 */
public class Main {
	public static void main(String[] args) throws Exception {
		// The first argument is the port and 8080 is the default; an argument that is not a number
		// throws NumberFormatException before anything starts.
		Server server = startServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		// The path after the server URI is a thing name, so this page is served by the servlet in
		// startServer through the httpDo action of example.MarkdownExample.
		System.out.println("Markdown page: " + server.getURI() + "example.MarkdownExample");
		ModelApiServer api = new ModelApiServer(0);
		chat(api.getUrl());
		image(api.getUrl());
		api.stop();
		protobuf();
		// join blocks the main thread until Jetty stops, so the pages stay served after the
		// examples end.
		server.join();
	}

	static ChatRequest request(String text) {
		// The list is wrapped in a mutable ArrayList because ChatRequest keeps the caller's list
		// and appends to it during tool rounds; a bare List.of would throw
		// UnsupportedOperationException there.
		return new ChatRequest(new ArrayList<>(List.of(ChatMessage.newUserMessage(text))));
	}

	/** One sync request, one stream and one tool round with the model API stand-in. */
	static void chat(String url) throws Exception {
		Thing thing = World.getThing("example.Chat");
		// The url is set on the thing before create, so the service it builds posts to this base
		// plus /chat/completions.
		thing.set("url", url);
		JsonChatService chat = (JsonChatService) thing.doAction("create", new ActionContext());
		System.out.println("Sync answer: " + chat.request(request("你好 world")).getContent());
		CompletableFuture<String> done = new CompletableFuture<>();
		chat.addListener(new ChatListener() {
			public void onStreamRequestFinished(ChatService chatService, ChatRequest request) {
				done.complete(request.getResponse().getContent());
			}
		});
		chat.requestStream(request("stream this answer"));
		// The future is completed by the listener above when the stream ends; if that takes over
		// ten seconds, get throws TimeoutException.
		System.out.println("Stream answer: " + done.get(10, TimeUnit.SECONDS));
		System.out.println("Answer after the tool: " + chat.request(request("add {\"a\": 1, \"b\": 2}")).getContent());
	}

	/** The add tool's execute action. */
	public static String add(ActionContext actionContext) {
		Map<?, ?> parameters = (Map<?, ?>) actionContext.getObject("parameters");
		// Both values are added as doubles, so a=1 and b=2 give "3.0"; a missing key throws
		// NullPointerException and a non-number throws ClassCastException.
		return String.valueOf(((Number) parameters.get("a")).doubleValue() + ((Number) parameters.get("b")).doubleValue());
	}

	/** Sends the request to the image service at url; the future gets the response, the error or the exception. */
	public static CompletableFuture<Object> requestImage(String url, ImageRequest request) {
		Thing thing = World.getThing("example.Image");
		thing.set("url", url);
		JsonImageService images = (JsonImageService) thing.doAction("create", new ActionContext());
		// The future is typed Object because it completes with an ImageResponse, an ImageError or
		// a Throwable, and the caller tells them apart with instanceof.
		CompletableFuture<Object> done = new CompletableFuture<>();
		images.addListener(new ImageListener() {
			public void onFinished(ThingImageService service, ImageRequest request, ImageResponse response) {
				done.complete(response);
			}

			public void onError(ThingImageService service, ImageRequest request, ImageError error) {
				done.complete(error);
			}

			public void onException(ThingImageService service, ImageRequest request, Throwable t) {
				done.complete(t);
			}
		});
		images.request(request);
		// The future is returned without waiting, so the caller picks its own timeout.
		return done;
	}

	/** Asks the stand-in for one image and prints its size. */
	static void image(String url) throws Exception {
		Object result = requestImage(url, new ImageRequest("a blank square", "64x48", 1)).get(10, TimeUnit.SECONDS);
		if (result instanceof ImageResponse response) {
			// Only the first image is decoded; for a 64x48 answer the line prints "Image: 64x48",
			// while an error or exception prints through its toString.
			var image = ImageIO.read(new ByteArrayInputStream(response.getImages().get(0)));
			result = image.getWidth() + "x" + image.getHeight();
		}
		System.out.println("Image: " + result);
	}

	/** Jetty on the port (0: any free one), handing each request to the thing at the request path. */
	public static Server startServer(int port) throws Exception {
		ServletContextHandler context = new ServletContextHandler();
		context.addEventListener(new RWTServletContextListener());
		context.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				// Dropping the leading slash turns "/example.MarkdownExample" into the thing name
				// "example.MarkdownExample".
				Thing thing = World.getThing(req.getRequestURI().substring(1));
				if (thing == null) {
					// A path naming no thing gets 404 and runs no action.
					resp.sendError(404);
					return;
				}
				// The thing's httpDo action gets the thing as self plus the servlet request and
				// response, and writes the reply itself.
				ActionContext actionContext = new ActionContext();
				actionContext.put("self", thing);
				actionContext.put("request", req);
				actionContext.put("response", resp);
				thing.doAction("httpDo", actionContext);
			}
		}), "/*");
		Server server = new Server(port);
		server.setHandler(context);
		// The server is started before it is returned, so the caller's getURI reports the bound
		// port, including the one Jetty picked for port 0.
		server.start();
		return server;
	}

	/** A client of example.ProtobufClient sends a message to the protobuf server stand-in. */
	static void protobuf() throws Exception {
		CompletableFuture<Message> received = new CompletableFuture<>();
		// The StringValue default instance tells the server which message type to parse; the first
		// received message completes the future.
		ProtobufServer server = new ProtobufServer(0, StringValue.getDefaultInstance(), received::complete);
		Thing thing = World.getThing("example.ProtobufClient");
		// The port at the end of the hosts value is the one the server bound to.
		thing.set("hosts", "1:127.0.0.1:" + server.getPort());
		NettyProtobufClient client = (NettyProtobufClient) thing.doAction("create", new ActionContext());
		client.connect();
		client.sendMessage(StringValue.of("你好, protobuf"));
		System.out.println("The protobuf server received: " + ((StringValue) received.get(10, TimeUnit.SECONDS)).getValue());
		// The client disconnects only after the server has reported the message, then the server
		// is stopped.
		client.disconnect();
		server.stop();
	}
}
