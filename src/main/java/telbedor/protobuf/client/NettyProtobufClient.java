/*
 * Wraps a NettyClient, built from a child configuration thing, as a protobuf client: sent messages
 * go to the netty client, and its connection callbacks become connected or disconnected
 * notifications. connect builds the netty client once, taking host, port and extra settings from
 * the first enabled hosts line, then registers as listener and connects if not already connected.
 * disconnect closes and drops the netty client, so the next connect builds a new one. create keeps
 * one instance per thing, while getNettyClient and getHosts read the child and host lines from the
 * thing passed as self.
 */
package telbedor.protobuf.client;

import com.google.protobuf.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

import telbedor.lang.executor.Executor;
import telbedor.lang.util.UtilData;
import telbedor.netty.NettyClient;
import telbedor.netty.NettyClientListener;
import telbedor.protobuf.AbstractProtobufClient;

public class NettyProtobufClient extends AbstractProtobufClient implements NettyClientListener {
	Thing thing;
	ActionContext parentContext;
	ActionContext actionContext;
	NettyClient nettyClient;
	
	public NettyProtobufClient(Thing thing, ActionContext parentContext){
		this.thing = thing;
		this.parentContext = parentContext;
		
		// A separate context exposes this client and the caller's context to the getHosts and
		// create actions.
		actionContext = new ActionContext();
		actionContext.put("parentContext", parentContext);
		actionContext.put("protobufClient", this);
	}

	@Override
	public void sendMessage(Message message) throws Exception {
		if(nettyClient != null){
			nettyClient.sendMessage(message);
		}else{
			// No exception is thrown here; the message is dropped after the warning.
			Executor.warn(thing.getMetadata().getPath(), "Can not send message, netty client is null");
		}
	}

	@Override
	public boolean isConnected() {
		return nettyClient != null && nettyClient.isConnected();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void connect() {
		if(nettyClient == null){
			// The child is looked up with the caller's context, while hosts and creation use this
			// client's own context.
			Thing clientThing = (Thing) thing.doAction("getNettyClient", parentContext);
			if(clientThing == null){
				Executor.warn(thing.getMetadata().getPath(), "Can not connect to server, netty client thing is null");
				return ;
			}
			
			// Each host line: enabled:host:port[:key=value...]; the first enabled line is used
			Map<String, Object> params = new HashMap<String, Object>();
			List<String> hosts = (List<String>) thing.doAction("getHosts", actionContext);
			for(String line : hosts){
				// For example, "1: localhost :8080:ssl=true" gives host "localhost", port "8080"
				// as a string and ssl "true"; a segment without '=' is skipped.
				String[] lines = line.split("[:]");
				if(lines.length < 3) continue;
				int enabled = UtilData.getInt(lines[0].trim(), 0);
				if(enabled != 1) continue;
				
				params.put("host", lines[1].trim());
				params.put("port", lines[2].trim());
				for(int i=3; i<lines.length; i++){
					String str = lines[i];
					int index = str.indexOf("=");
					if(index != -1){
						params.put(str.substring(0, index).trim(), str.substring(index + 1).trim());
					}
				}
				break;
			}
			// If no line qualified, params is empty and the netty client is still created without
			// host or port.
			nettyClient = (NettyClient) clientThing.doAction("create", actionContext, params);
			if(nettyClient != null){
				// Puts this client in the netty client's global context under the same key used in
				// the local context.
				nettyClient.getActionContext().g().put("protobufClient", this);
			}
		}
		
		if(nettyClient != null){
			nettyClient.addListener(this);
		}
		
		if(nettyClient != null && !nettyClient.isConnected()){
			nettyClient.connect();
		}
	}

	@Override
	public void disconnect() {
		if(nettyClient != null){
			nettyClient.removeListener(this);
			nettyClient.close();
		}
		// Cleared even when already null, so disconnected listeners are told in every case.
		nettyClient = null;
		fireDisconnected();
	}

	@Override
	public void onConnected(NettyClient nettyClient) {
		fireConnected();
	}

	@Override
	public void onDisconnected(NettyClient nettyClient) {
		fireDisconnected();
	}

	@Override
	public void onBeforeReconnect(NettyClient nettyClient, long waitReconnectTime) {
		
	}

	@Override
	public void onClosed(NettyClient nettyClient) {
		fireDisconnected();
	}

	@Override
	public void onConnectSuccess(NettyClient nettyClient) {
		fireConnected();
	}

	@Override
	public void onConnectFailure(NettyClient nettyClient, Throwable cause) {
		fireDisconnected();
	}

	@Override
	public void onConnectCancelled(NettyClient nettyClient) {
		fireDisconnected();
	}
	
	public static NettyProtobufClient create(ActionContext actionContext){
		Thing self = (Thing) actionContext.getObject("self");
		// Later calls return the first instance, which keeps the context it was created with
		// rather than the one passed now.
		NettyProtobufClient instance = (NettyProtobufClient) self.getStaticCachedData("ClientInstance");
		if(instance == null){
			instance = new NettyProtobufClient(self, actionContext);
			self.setStaticCachedData("ClientInstance", instance);
		}
		return instance;
	}
	
	/**
	 * The NettyClient child.
	 */
	public static Thing getNettyClient(ActionContext actionContext){
		return ((Thing) actionContext.getObject("self")).getThing("NettyClient@0");
	}
	
	/**
	 * The non-blank lines of the hosts attribute.
	 */
	public static List<String> getHosts(ActionContext actionContext){
		String hosts = ((Thing) actionContext.getObject("self")).getStringBlankAsNull("hosts");
		// lines() splits on \n, \r or \r\n, and a blank attribute yields an empty list.
		return hosts == null ? new ArrayList<String>() : hosts.lines().map(String::trim).filter(line -> !line.isEmpty()).toList();
	}
}
