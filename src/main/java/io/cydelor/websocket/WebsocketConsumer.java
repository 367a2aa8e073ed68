/*
 * Script-facing websocket session, a GraalVM proxy object whose members let JavaScript set url,
 * adapter, filter, count and headers, then call start, send, collect, pop and stop. start opens a
 * WsClient whose callback decodes each raw frame through the adapter, which passes messages to
 * receive. receive filters them into a shared list and completes a future once count messages are
 * held. collect blocks on that future, then copies and resets the list under the object's lock, so
 * each call returns one batch. start must run before send or stop, because the client is created
 * there.
 */
package io.cydelor.websocket;

import com.intuit.karate.graal.JsArray;
import com.intuit.karate.graal.JsEngine;
import com.intuit.karate.graal.JsFunction;
import com.intuit.karate.graal.JsValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.proxy.ProxyObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebsocketConsumer implements ProxyObject {

    private static final Logger logger = LoggerFactory.getLogger(WebsocketConsumer.class);

    private static final String URL = "url";
    private static final String FILTER = "filter";
    private static final String ADAPTER = "adapter";
    private static final String COUNT = "count";
    private static final String COLLECT = "collect";
    private static final String HEADER = "header";
    private static final String HEADERS = "headers";
    private static final String START = "start";
    private static final String SEND = "send";
    private static final String STOP = "stop";
    private static final String POP = "pop";

    /**
     * Member names reported to scripts; header, headers, count and filter are listed, but
     * getMember returns null for them.
     */
    private static final String[] KEYS = new String[]{
            URL, FILTER, ADAPTER, COUNT, COLLECT, HEADER, HEADERS, START, SEND, STOP, POP
    };

    private static final Set<String> KEY_SET = new HashSet<>(Arrays.asList(KEYS));
    private static final JsArray KEY_ARRAY = new JsArray(KEYS);

    private String url;
    /**
     * Number of accepted messages needed before collect returns; with the default of one, collect
     * waits only for the next matching message.
     */
    private int messageCount = 1;
    private WebsocketAdapter<Object, Object> adapter;
    private JsFunction.Executable shouldConsume;
    private Map<String, Object> headers;

    private WsClient client;
    private final List<Object> results = new ArrayList<>();
    /**
     * collect replaces this under the lock but reads it without the lock, hence volatile; its
     * completed value is the results list itself, not a copy.
     */
    private volatile CompletableFuture<List<Object>> resultsFuture = new CompletableFuture<>();

    com.intuit.karate.Logger LOGGER;

    public WebsocketConsumer(Map<String, Object> config) {
        // Each entry goes through putMember, so config keys follow the same rules as script
        // assignments, and unknown keys only log a warning.
        config.forEach((key, value) -> putMember(key, Value.asValue(value)));
    }

    public Void start() {
        WsOptions options = new WsOptions(url, Collections.singletonMap("headers", headers));
        LOGGER = WebsocketChannel.logger();
        if (adapter == null) {
            adapter = new DefaultAdapter();
        }
        // fromWire decodes each raw frame and onMessage dispatches it; both adapters in this
        // package simply call receive.
        client = new WsClient(options, raw -> {
            LOGGER.debug("<< receive: {}", raw);
            Object message = adapter.fromWire(raw);
            adapter.onMessage(this, message);
        });
        adapter.onStart(this);
        return null;
    }

    public Void send(Object raw) {
        Object message = adapter.toWire(raw);
        LOGGER.debug(">> send: {}", message);
        client.send(message);
        return null;
    }

    /**
     * Synchronized because frames arrive through the client callback while collect may be clearing
     * the list. Example: with count 2, the first accepted message leaves size 1, and the second
     * reaches 2 and completes the future; later accepted messages still join the same list until
     * collect copies it.
     */
    public synchronized void receive(Object message) {
        if (shouldConsume(message)) {
            results.add(message);
            if (results.size() >= messageCount) {
                resultsFuture.complete(results);
            }
        } else {
            LOGGER.debug("<< ignoring: {}", message);
        }
    }

    public Void stop() {
        adapter.onStop(this);
        client.close();
        // Completing with whatever is held lets a pending collect return a short or empty list.
        resultsFuture.complete(results); // if not complete, will hang
        return null;
    }

    protected boolean shouldConsume(Object message) {
        if (shouldConsume == null) {
            return true;
        }
        // The filter is called with the JS global as this and the message as its only argument;
        // any truthy result keeps the message.
        return JsValue.isTruthy(shouldConsume.execute(JsEngine.global(), new Object[]{message}));
    }

    private void setFilter(Value value) {
        // A proxy object is used directly as the executable; any other value is wrapped as a JS
        // function.
        shouldConsume = value.isProxyObject() ? value.asProxyObject() : new JsFunction.Executable(value);
    }

    public void setCount(int messageCount) {
        this.messageCount = messageCount;
    }

    public void setHeaders(Map<String, Object> headers) {
        this.headers = headers;
    }

    public List<Object> collect() {
        try {
            // Blocks until count messages are accepted or stop runs; interruption or execution
            // failure is rethrown unchecked.
            List<Object> list = resultsFuture.get();
            List<Object> clone;
            // Copying, swapping in a fresh future and clearing under the same lock as receive
            // keeps a message from being lost or counted in two batches.
            synchronized (this) {
                clone = new ArrayList<>(list);
                resultsFuture = new CompletableFuture<>();
                results.clear();
            }
            WebsocketChannel.logger().debug("<< collect {}", clone);
            return clone;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Object pop() {
        // An empty batch, as after stop with nothing received, makes get(0) throw; with count
        // above one, messages after the first are dropped.
        return collect().get(0);
    }

    @Override
    public Object getMember(String key) {
        switch (key) {
            case URL:
                return url;
            case SEND:
                // Methods are returned as functional interfaces so scripts can call them; send
                // takes one argument and the others take none.
                return (Consumer<Object>) this::send;
            case START:
                return (Callable<Void>) this::start;
            case COLLECT:
                return (Callable<List>) this::collect;
            case POP:
                return (Callable<Object>) this::pop;
            case STOP:
                return (Callable<Void>) this::stop;
            case ADAPTER:
                return adapter;
            default:
                logger.warn("no such property: {}", key);
                return null;
        }
    }

    @Override
    public void putMember(String key, Value value) {
        switch (key) {
            case URL:
                url = value.asString();
                break;
            case ADAPTER:
                // The value must wrap a Java WebsocketAdapter instance.
                adapter = value.asHostObject();
                break;
            case FILTER:
                setFilter(value);
                break;
            case COUNT:
                setCount(value.asInt());
                break;
            case HEADERS:
                setHeaders(value.as(Map.class));
                break;
            default:
                logger.warn("put not supported on session object: {} - {}", key, value);
        }
    }

    @Override
    public Object getMemberKeys() {
        return KEY_ARRAY;
    }

    @Override
    public boolean hasMember(String key) {
        return KEY_SET.contains(key);
    }

}
