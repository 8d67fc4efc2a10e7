/*
 * Tests NettyProtobufClient as built by the create action of a copy of example.ProtobufClient: one
 * client per thing, connecting through a hosts list to a local protobuf server, the options passed
 * to the Netty client, sending a StringValue, disconnecting, and what listeners hear when there is
 * no Netty client thing or the host refuses.
 */
package telbedor.protobuf.client;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;

import com.google.protobuf.Message;
import com.google.protobuf.StringValue;

import stub.ProtobufServer;
import telbedor.protobuf.AbstractProtobufClient;

class NettyProtobufClientTest {
	/**
	 * Connection events from the listener that client adds, in the order they arrive.
	 */
	final List<String> events = new CopyOnWriteArrayList<>();

	static Thing thing(String hosts) {
		// A detached copy, so setting hosts leaves the shared thing unchanged and each copy gets
		// its own client.
		Thing thing = World.getThing("example.ProtobufClient").detach();
		thing.set("hosts", hosts);
		return thing;
	}

	NettyProtobufClient client(Thing thing) {
		NettyProtobufClient client = (NettyProtobufClient) thing.doAction("create", new ActionContext());
		client.addListener(new AbstractProtobufClient.Listener() {
			public void onConnected(AbstractProtobufClient c) {
				events.add("connected");
			}

			public void onDisconnected(AbstractProtobufClient c) {
				events.add("disconnected");
			}
		});
		return client;
	}

	@Test
	void createGivesOneClientPerThing() {
		Thing thing = thing("");
		// create returns the same client for repeated calls on one thing, and a different client
		// for another copy.
		assertSame(thing.doAction("create", new ActionContext()), thing.doAction("create", new ActionContext()));
		assertNotSame(thing.doAction("create", new ActionContext()), thing("").doAction("create", new ActionContext()));
	}

	@Test
	void connectSendAndDisconnect() throws Exception {
		BlockingQueue<Message> received = new LinkedBlockingQueue<>();
		ProtobufServer server = new ProtobufServer(0, StringValue.getDefaultInstance(), received::add);
		// The hosts list mixes entries that cannot connect with the server's address; the
		// assertions below show the server entry is used and its options reach the Netty context.
		NettyProtobufClient client = client(thing("0:127.0.0.1:1\n1:localhost\n1:127.0.0.1:" + server.getPort() + ":timeout=5:junk:a=b=c\n1:127.0.0.1:1"));
		client.connect();
		assertTrue(client.isConnected());
		ActionContext nettyContext = client.nettyClient.getActionContext();
		// a=b=c splits at the first "=", so a gets "b=c"; the host is that of the connected entry,
		// and junk, which has no "=", is dropped.
		assertEquals(List.of("5", "b=c", "127.0.0.1"), List.of(nettyContext.get("timeout"), nettyContext.get("a"), nettyContext.get("host")));
		assertNull(nettyContext.get("junk"));
		client.sendMessage(StringValue.of("你好"));
		// poll waits up to 5 seconds; a null from a timeout fails the equality.
		assertEquals(StringValue.of("你好"), received.poll(5, TimeUnit.SECONDS));
		client.disconnect();
		assertFalse(client.isConnected());
		assertEquals(List.of("connected", "connected", "disconnected"), events);
		server.stop();
	}

	@Test
	void noNettyClientThingOrARefusingHostLeavesItUnconnected() throws Exception {
		// A thing made directly from NettyProtobufClient has no Netty client thing, so connect
		// creates no Netty client and fires no event.
		Thing withoutNetty = new Thing(World.getThing("telbedor.protobuf.client.NettyProtobufClient"));
		withoutNetty.set("hosts", "1:127.0.0.1:1");
		NettyProtobufClient client = client(withoutNetty);
		client.connect();
		assertFalse(client.isConnected());
		assertNull(client.nettyClient);
		assertEquals(List.of(), events);

		int closed;
		// Binding port 0 takes a free port from the system, and closing the socket at once leaves
		// nothing listening there, so the connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		client = client(thing("1:127.0.0.1:" + closed));
		client.connect();
		assertFalse(client.isConnected());
		// A refused connect reaches listeners as disconnected and never as connected.
		assertEquals(List.of("disconnected"), events);
	}
}
