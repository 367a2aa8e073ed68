/*
 * Pass-through adapter: messages go out and come in unchanged, and every decoded message goes
 * straight to the consumer's receive.
 */
package io.cydelor.websocket;

public class DefaultAdapter implements WebsocketAdapter<Object, Object> {

    @Override
    public void onMessage(WebsocketConsumer consumer, Object message) {
        consumer.receive(message);
    }

    @Override
    public Object toWire(Object message) {
        return message;
    }

    @Override
    public Object fromWire(Object message) {
        return message;
    }

}
