/*
 * Opens one Netty websocket client connection, blocks until the handshake completes, then writes
 * frames on demand. The constructor builds an optional TLS context and copies extra headers into
 * the handshake. It then installs a pipeline of TLS, HTTP codec, aggregator, compression and a
 * WsClientHandler, which receives the handshaker and the message consumer. Each instance owns its
 * own event loop group, released by close or by a failed connect. Settings come from WsOptions:
 * uri, port, ssl, headers, subProtocol and maxPayloadSize.
 */
package io.cydelor.websocket;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.handler.codec.http.websocketx.extensions.compression.WebSocketClientCompressionHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslHandler;

import java.net.URI;
import java.util.function.Consumer;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WsClient {

    private static final Logger logger = LoggerFactory.getLogger(WsClient.class);

    private final Channel channel;
    private final EventLoopGroup group;
    private final URI uri;
    private final int port;

    private final SslContext sslContext;
    private final WebSocketClientHandshaker handShaker;
    private final WsClientHandler handler;

    public WsClient(WsOptions options, Consumer<Object> consumer) {
        uri = options.uri;
        port = options.port;
        // A dedicated group per client; its threads live until close or a construction failure
        // shuts it down.
        group = new NioEventLoopGroup();
        if (options.ssl) {
            try {
                // Client context with no custom trust manager or key material; a build failure
                // surfaces as an unchecked exception.
                sslContext = SslContextBuilder
                        .forClient()
                        .build();
            } catch (SSLException e) {
                throw new RuntimeException(e);
            }
        } else {
            sslContext = null;
        }
        HttpHeaders nettyHeaders = new DefaultHttpHeaders();
        if (options.headers != null) {
            options.headers.forEach((k, v) -> nettyHeaders.add(k, v));
        }
        // Version 13 handshake with extensions allowed, so the compression handler below can
        // negotiate them; maxPayloadSize bounds incoming frames.
        handShaker = WebSocketClientHandshakerFactory.newHandshaker(uri, WebSocketVersion.V13, options.subProtocol, true, nettyHeaders, options.maxPayloadSize);
        handler = new WsClientHandler(handShaker, consumer);
        try {
            Bootstrap b = new Bootstrap();
            b.group(group)
                    .channel(NioSocketChannel.class)
                    .handler(new ChannelInitializer<Channel>() {
                        @Override
                        protected void initChannel(Channel c) {
                            ChannelPipeline p = c.pipeline();
                            if (sslContext != null) {
                                // Host and port are passed so the engine can send SNI and check
                                // the certificate, and HTTPS endpoint identification turns on
                                // hostname verification.
                                SslHandler sslHandler = sslContext.newHandler(c.alloc(), uri.getHost(), port);
                                SSLEngine engine = sslHandler.engine();
                                SSLParameters params = engine.getSSLParameters();
                                params.setEndpointIdentificationAlgorithm("HTTPS");
                                engine.setSSLParameters(params);
                                p.addLast(sslHandler);
                            }
                            p.addLast(new HttpClientCodec());
                            // Gathers the handshake's HTTP response into one message of at most
                            // 8192 content bytes before the handler sees it.
                            p.addLast(new HttpObjectAggregator(8192));
                            p.addLast(WebSocketClientCompressionHandler.INSTANCE);
                            p.addLast(handler);
                        }
                    });
            // Both the connect and the handshake wait block the caller; any failure in either
            // lands in the catch below.
            channel = b.connect(options.uri.getHost(), options.port).sync().channel();
            handler.handshakeFuture().sync();
        } catch (Exception e) {
            logger.error("websocket client init failed: {}", e.getMessage());
            // The group is shut down here because the caller never gets a WsClient to close.
            group.shutdownGracefully();
            throw new RuntimeException(e);
        }
    }

    public void close() {
        // Neither call waits: the close frame is queued, and the group shuts down gracefully in
        // the background.
        channel.writeAndFlush(new CloseWebSocketFrame());
        group.shutdownGracefully();
    }

    public void send(Object message) {
        // Strings become text frames and byte arrays become binary frames, with the bytes copied
        // into a new buffer; anything else, such as a ready-made frame, is written as is.
        if (message instanceof String) {
            channel.writeAndFlush(new TextWebSocketFrame((String) message));
        } else if (message instanceof byte[]) {
            channel.writeAndFlush(new BinaryWebSocketFrame(Unpooled.copiedBuffer((byte[]) message)));
        } else {
            channel.writeAndFlush(message);
        }
    }

}
