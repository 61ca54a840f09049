package de.solnotor.bpc.stubs.opensearch.plugin;

import java.net.InetSocketAddress;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrameAggregator;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.util.concurrent.DefaultThreadFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.common.lifecycle.AbstractLifecycleComponent;

/**
 * The websocket endpoint of the os-bpc-plugin stand-in (Netty): one connection per BPC server on
 * ws://host:port{@value #PATH}, each text message handed to the {@link BpcPluginHub}.
 */
public final class BpcPluginWebsocketServer extends AbstractLifecycleComponent {

    private static final Logger LOGGER = LogManager.getLogger(BpcPluginWebsocketServer.class);

    public static final String PATH = "/os-bpc-plugin";

    private static final int MAX_MESSAGE_BYTES = 16 * 1024 * 1024;

    private final BpcPluginHub hub;
    private final String host;
    private final int port;
    private EventLoopGroup group;
    private Channel serverChannel;
    private volatile int boundPort = -1;

    public BpcPluginWebsocketServer(BpcPluginHub hub, String host, int port) {
        this.hub = hub;
        this.host = host;
        this.port = port;
    }

    /**
     * @return the port the endpoint listens on, -1 before the start or when it could not listen
     */
    public int getBoundPort() {
        return boundPort;
    }

    @Override
    protected void doStart() {
        group = new NioEventLoopGroup(2, new DefaultThreadFactory("os-bpc-plugin-websocket", true));
        try {
            serverChannel = new ServerBootstrap()
                    .group(group)
                    .channel(NioServerSocketChannel.class)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel channel) {
                            channel.pipeline()
                                    .addLast(new HttpServerCodec())
                                    .addLast(new HttpObjectAggregator(65536))
                                    .addLast(new WebSocketServerProtocolHandler(PATH, null, false, MAX_MESSAGE_BYTES))
                                    .addLast(new WebSocketFrameAggregator(MAX_MESSAGE_BYTES))
                                    .addLast(new ServerConnection());
                        }
                    })
                    .bind(host, port).sync().channel();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while starting the os-bpc-plugin endpoint", ex);
        } catch (Exception ex) {
            // OpenSearch itself still serves; only the coordination of the BPC servers is missing.
            LOGGER.error("The os-bpc-plugin stand-in could not listen on {}:{}: {}", host, port, ex.toString());
            return;
        }
        boundPort = ((InetSocketAddress) serverChannel.localAddress()).getPort();
        LOGGER.info("os-bpc-plugin stand-in listens on ws://{}:{}{}", host, boundPort, PATH);
    }

    @Override
    protected void doStop() {
        if (serverChannel != null) {
            serverChannel.close().awaitUninterruptibly();
            serverChannel = null;
        }
        if (group != null) {
            group.shutdownGracefully(0, 2, java.util.concurrent.TimeUnit.SECONDS).awaitUninterruptibly();
            group = null;
        }
    }

    @Override
    protected void doClose() {
        // stopped in doStop
    }

    /**
     * One BPC server's connection: joins the hub once the websocket handshake is done.
     */
    private final class ServerConnection extends SimpleChannelInboundHandler<TextWebSocketFrame> implements BpcPluginHub.Peer {

        private Channel channel;

        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object event) throws Exception {
            if (event instanceof WebSocketServerProtocolHandler.HandshakeComplete) {
                channel = ctx.channel();
                LOGGER.debug("websocket connection from {}", channel.remoteAddress());
                hub.connected(this);
            }
            super.userEventTriggered(ctx, event);
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, TextWebSocketFrame frame) {
            hub.received(this, frame.text());
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            if (channel != null) {
                hub.disconnected(this);
            }
            super.channelInactive(ctx);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            LOGGER.warn("websocket connection from {} failed: {}", ctx.channel().remoteAddress(), cause.toString());
            ctx.close();
        }

        @Override
        public void send(String text) {
            if (channel != null && channel.isActive()) {
                channel.writeAndFlush(new TextWebSocketFrame(text));
            }
        }
    }

}
