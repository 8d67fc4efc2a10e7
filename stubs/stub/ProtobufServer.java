// Stand-in for a protobuf server, for the tests and the example: a TCP server on 127.0.0.1 that
// reads varint32-delimited messages of one type and hands each to a callback.
package stub;

import java.net.InetSocketAddress;
import java.util.function.Consumer;

import com.google.protobuf.Message;
import com.google.protobuf.StringValue;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.protobuf.ProtobufDecoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder;

public class ProtobufServer {
	final EventLoopGroup group = new NioEventLoopGroup(1);
	final Channel channel;

	/** Port 0 takes any free port. */
	public ProtobufServer(int port, Message prototype, Consumer<Message> onMessage) throws InterruptedException {
		channel = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class).childHandler(new ChannelInitializer<SocketChannel>() {
			protected void initChannel(SocketChannel ch) {
				ch.pipeline().addLast(new ProtobufVarint32FrameDecoder(), new ProtobufDecoder(prototype), new ChannelInboundHandlerAdapter() {
					public void channelRead(ChannelHandlerContext ctx, Object message) {
						onMessage.accept((Message) message);
					}
				});
			}
		}).bind("127.0.0.1", port).sync().channel();
	}

	public static void main(String[] args) throws InterruptedException {
		ProtobufServer server = new ProtobufServer(args.length > 0 ? Integer.parseInt(args[0]) : 9000, StringValue.getDefaultInstance(), m -> System.out.println("Received: " + m));
		System.out.println("Protobuf server on port " + server.getPort());
	}

	public int getPort() {
		return ((InetSocketAddress) channel.localAddress()).getPort();
	}

	public void stop() {
		channel.close();
		group.shutdownGracefully();
	}
}
