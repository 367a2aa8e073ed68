/*
 * Bridges a Netty websocket client channel to a consumer. The promise is created when the handler
 * joins the pipeline, and the upgrade request goes out once the channel is active. The first
 * message read before the handshake is complete finishes the handshake and completes the promise.
 * After that, text frames reach the consumer as strings and binary frames as byte arrays. An error
 * or closed connection before the upgrade fails the promise; later errors are only logged.
 */
package io.cydelor.websocket;

import io.netty.buffer.ByteBufUtil;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketHandshakeException;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the websocket handshake once the channel is active, then hands each text frame's text and
 * each binary frame's bytes to the consumer. A close frame closes the channel.
 */
public class WsClientHandler extends SimpleChannelInboundHandler<Object> {

    private static final Logger logger = LoggerFactory.getLogger(WsClientHandler.class);

    private final WebSocketClientHandshaker handShaker;
    private final Consumer<Object> consumer;
    /**
     * Created in handlerAdded, so it exists before the channel connects; the isDone checks keep
     * the failure paths from completing it twice.
     */
    private ChannelPromise handshakeFuture;

    public WsClientHandler(WebSocketClientHandshaker handShaker, Consumer<Object> consumer) {
        this.handShaker = handShaker;
        this.consumer = consumer;
    }

    /**
     * Completes when the server's upgrade response is accepted, and fails on an error or a closed
     * connection before that.
     */
    public ChannelFuture handshakeFuture() {
        return handshakeFuture;
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        handshakeFuture = ctx.newPromise();
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        handShaker.handshake(ctx.channel());
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        if (!handshakeFuture.isDone()) {
            handshakeFuture.setFailure(new WebSocketHandshakeException("connection closed before handshake"));
        }
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Object msg) {
        if (!handShaker.isHandshakeComplete()) {
            // The cast needs the pipeline to deliver the upgrade response as one full message; a
            // rejected response makes finishHandshake throw, which reaches exceptionCaught and
            // fails the promise.
            handShaker.finishHandshake(ctx.channel(), (FullHttpResponse) msg);
            handshakeFuture.setSuccess();
        } else if (msg instanceof TextWebSocketFrame) {
            consumer.accept(((TextWebSocketFrame) msg).text());
        } else if (msg instanceof BinaryWebSocketFrame) {
            // Copied out because the base class releases the frame's buffer once this method
            // returns.
            consumer.accept(ByteBufUtil.getBytes(((BinaryWebSocketFrame) msg).content()));
        } else if (msg instanceof CloseWebSocketFrame) {
            // Ping, pong and continuation frames match no branch and are dropped.
            ctx.channel().close();
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        if (!handshakeFuture.isDone()) {
            handshakeFuture.setFailure(cause);
        } else {
            logger.error("websocket client error: {}", cause.getMessage());
        }
        ctx.close();
    }

}
