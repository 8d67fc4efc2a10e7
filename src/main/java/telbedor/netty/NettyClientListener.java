/*
 * Callbacks for a NettyClient's connection life; connect reports success as onConnectSuccess then
 * onConnected, and any failure as onConnectFailure with its cause.
 */
package telbedor.netty;

public interface NettyClientListener {
	public void onConnected(NettyClient nettyClient);
	public void onDisconnected(NettyClient nettyClient);
	public void onBeforeReconnect(NettyClient nettyClient, long waitReconnectTime);
	public void onClosed(NettyClient nettyClient);
	public void onConnectSuccess(NettyClient nettyClient);
	public void onConnectFailure(NettyClient nettyClient, Throwable cause);
	public void onConnectCancelled(NettyClient nettyClient);
}
