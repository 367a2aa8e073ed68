/*
 * Converts between JSON text on the wire and maps in scripts using Karate's Json, handing each
 * decoded map to the consumer's receive, where filtering and counting happen.
 */
package io.cydelor.websocket;

import com.intuit.karate.Json;

import java.util.Map;

public class JsonAdapter implements WebsocketAdapter<Map<String, Object>, String> {

    @Override
    public void onMessage(WebsocketConsumer consumer, Map<String, Object> message) {
        consumer.receive(message);
    }

    @Override
    public String toWire(Map<String, Object> map) {
        return Json.of(map).toString();
    }

    @Override
    public Map<String, Object> fromWire(String raw) {
        return Json.of(raw).asMap();
    }

}
