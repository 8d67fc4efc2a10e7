/*
 * Keeps a single TCP connection and writes protobuf messages on it. The constructor copies its
 * parameters into the client's own action context and reads host and port from them. connect
 * builds the channel on a lazily created single-thread event loop and reports the outcome to
 * listeners. sendMessage needs an active channel. close tears both down so that a later connect
 * starts afresh, and every event reaches the listeners through fire.
 */
package telbedor.netty;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.xmeta.ActionContext;

import com.google.protobuf.Message;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.protobuf.ProtobufEncoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender;
import telbedor.lang.util.UtilData;

/**
 * A Netty TCP client to host:port that writes protobuf messages, each varint32-length-prefixed.
 */
public class NettyClient {
	final String host;
	final int port;
	/**
	 * A context of the client's own, so the parameters stay with this client and not with the
	 * caller's context.
	 */
	final ActionContext actionContext = new ActionContext();
	final CopyOnWriteArrayList<NettyClientListener> listeners = new CopyOnWriteArrayList<>();
	EventLoopGroup group;
	Channel channel;

	/** host, port and the other fields, all of which go into the client's action context. */
	public NettyClient(Map<String, Object> params) {
		params.forEach(actionContext::put);
		// host is null when the parameter is absent.
		host = UtilData.getString(params.get("host"), null);
		// A missing or non-numeric port becomes 0; a string such as " 9000" is trimmed and parsed
		// to 9000.
		port = UtilData.getInt(params.get("port"), 0);
	}

	/** The NettyClient thing's create: a client from the parameters but self. */
	public static NettyClient create(ActionContext actionContext) {
		// Copying into a new map keeps the removal of self off the caller's bindings.
		Map<String, Object> params = new HashMap<>(actionContext.peek());
		params.remove("self");
		return new NettyClient(params);
	}

	public ActionContext getActionContext() {
		return actionContext;
	}

	public void addListener(NettyClientListener listener) {
		// addIfAbsent ignores a listener that is already registered, so each listener hears an
		// event once.
		listeners.addIfAbsent(listener);
	}

	public void removeListener(NettyClientListener listener) {
		listeners.remove(listener);
	}

	void fire(Consumer<NettyClientListener> event) {
		// The copy-on-write list iterates a snapshot, so a listener may add or remove listeners
		// from inside an event.
		for (NettyClientListener listener : listeners) event.accept(listener);
	}

	public boolean isConnected() {
		// False before the first connect, after close, and once the channel has gone inactive.
		return channel != null && channel.isActive();
	}

	/** Connects and waits for the outcome, which the listeners hear. */
	public synchronized void connect() {
		// The event loop is kept across repeated connects and dropped only by close.
		if (group == null) group = new NioEventLoopGroup(1);
		ChannelFuture future;
		try {
			// A connect attempt gives up after 5000 ms and then ends as a failure carrying the
			// timeout as its cause.
			future = new Bootstrap().group(group).channel(NioSocketChannel.class).option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 5000)
					.handler(new ChannelInitializer<SocketChannel>() {
						protected void initChannel(SocketChannel ch) {
							// Outbound writes pass the handlers from the last added backwards:
							// ProtobufEncoder turns the message into bytes, then the prepender
							// puts the varint32 length in front; the inbound adapter only watches
							// for the channel going inactive.
							ch.pipeline().addLast(new ProtobufVarint32LengthFieldPrepender(), new ProtobufEncoder(), new ChannelInboundHandlerAdapter() {
								public void channelInactive(ChannelHandlerContext ctx) {
									fire(l -> l.onDisconnected(NettyClient.this));
								}
							});
						}
					}).connect(host, port).awaitUninterruptibly();
		} catch (RuntimeException e) {
			// A runtime exception from setting up or starting the connect becomes a connect
			// failure instead of reaching the caller.
			fire(l -> l.onConnectFailure(this, e));
			return;
		}
		if (future.isSuccess()) {
			// The channel is recorded before any listener runs, so listeners can already send from
			// their callbacks.
			channel = future.channel();
			fire(l -> l.onConnectSuccess(this));
			// Success is reported twice, first as onConnectSuccess, then as onConnected.
			fire(l -> l.onConnected(this));
		} else {
			// On failure the channel field is not changed, and the event loop stays alive until
			// close.
			fire(l -> l.onConnectFailure(this, future.cause()));
		}
	}

	public void sendMessage(Message message) throws InterruptedException {
		if (!isConnected()) throw new IllegalStateException("not connected to " + host + ":" + port);
		// sync waits for the write to complete and rethrows its failure, or throws
		// InterruptedException if the thread is interrupted.
		channel.writeAndFlush(message).sync();
	}

	public synchronized void close() {
		// Waits for the channel to close; the event loop shutdown is only started, not waited on.
		if (channel != null) channel.close().awaitUninterruptibly();
		if (group != null) group.shutdownGracefully();
		// Clearing both fields lets a later connect create a new event loop.
		channel = null;
		group = null;
		// onClosed fires even when the client never connected.
		fire(l -> l.onClosed(this));
	}
}
