/*
 * Hooks that encode, decode and dispatch messages for a consumer; T is the decoded type and U the
 * raw one.
 */
package io.cydelor.websocket;

public interface WebsocketAdapter<T, U> {

    default void onStart(WebsocketConsumer consumer) {

    }

    default void onStop(WebsocketConsumer consumer) {

    }

    void onMessage(WebsocketConsumer consumer, T message);

    Object toWire(T message);

    T fromWire(U raw);

}
