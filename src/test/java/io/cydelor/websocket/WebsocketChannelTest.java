/*
 * Tests websocket sessions the way scenario scripts use them, against one echo server shared by
 * all tests. Most tests go through run, which writes a script to a temporary file and evaluates it
 * with the session bound as `session`. Tests that need to act from several threads build a session
 * directly and call it from Java. The server records the last handshake and text message, so tests
 * can check what actually went over the wire.
 */
package io.cydelor.websocket;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intuit.karate.core.ScenarioRuntime;

import io.cydelor.example.RunScript;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Drives sessions as a scenario script does, against an echo server on a free localhost port.
 */
class WebsocketChannelTest {

    /**
     * Set once in startServer and shared by every test, so tests rely only on echoed replies and
     * the last handshake or text.
     */
    static EchoServer server;
    static String url;

    /**
     * Echoes text and binary frames, and keeps the last handshake and text for the tests to read.
     */
    static class EchoServer extends WebSocketServer {

        final CountDownLatch started = new CountDownLatch(1);
        /**
         * Volatile because the server's threads write these fields and the test thread reads them.
         */
        volatile ClientHandshake handshake;
        volatile String lastText;

        EchoServer() {
            // Port 0 lets the system pick a free port, which getPort reports once the server has
            // started.
            super(new InetSocketAddress("localhost", 0));
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            this.handshake = handshake;
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            lastText = message;
            conn.send(message);
        }

        @Override
        public void onMessage(WebSocket conn, ByteBuffer message) {
            conn.send(message);
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket conn, Exception e) {
        }

        @Override
        public void onStart() {
            started.countDown();
        }

    }

    @BeforeAll
    static void startServer() throws Exception {
        server = new EchoServer();
        server.start();
        // Waits for onStart so that url is not built, nor a connection tried, before the socket is
        // bound.
        server.started.await(10, TimeUnit.SECONDS);
        url = "ws://localhost:" + server.getPort();
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.stop();
    }

    static Object run(Map<String, Object> config, String script) throws Exception {
        Path file = Files.createTempFile("scenario", ".js");
        Files.writeString(file, script);
        return RunScript.run(new WebsocketChannel(config), file);
    }

    static WebsocketConsumer session(Map<String, Object> config) {
        // Skips the script engine and returns the session object that init hands to scripts.
        return (WebsocketConsumer) new WebsocketChannel(config).init(new ScenarioRuntime());
    }

    @Test
    void factoryRefusesWithoutLicenseAndKeepsRefusing() {
        WebsocketChannelFactory factory = new WebsocketChannelFactory();
        // The same factory is called twice, and the second call must fail with a different message
        // than the first.
        assertEquals("### websocket not in license entitlements",
                assertThrows(RuntimeException.class, () -> factory.create(new ScenarioRuntime(), Map.of())).getMessage());
        assertEquals("### license check failed",
                assertThrows(RuntimeException.class, () -> factory.create(new ScenarioRuntime(), Map.of())).getMessage());
    }

    @Test
    void sessionFromConfigCollectsInBatchesAndPops() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // The session writes its send and collect lines to standard error, so the stream is
        // captured to check them.
        System.setErr(new PrintStream(log, true));
        Object result;
        try {
            // With count 2, each collect returns a batch of two echoed messages, while pop returns
            // the single oldest one, "e".
            result = run(Map.of("url", url, "count", 2), "session.bogus = 1;"
                    + "session.start(); session.send('a'); session.send('b'); var first = session.collect();"
                    + "session.send('c'); session.send('d'); var second = session.collect();"
                    + "session.send('e'); session.send('f'); var popped = session.pop(); session.stop();"
                    + "Java.type('java.util.List').of(first, second, popped, session.url, Object.keys(session).length)");
        } finally {
            System.setErr(err);
        }
        // The last entry expects the session to expose exactly 11 keys even after the script
        // assigned `bogus`.
        assertEquals(List.of(List.of("a", "b"), List.of("c", "d"), "e", url, 11), result);
        assertTrue(log.toString().contains(">> send: a"), log.toString());
        assertTrue(log.toString().contains("<< collect [a, b]"), log.toString());
        // Messages arriving on another thread while collect copies and clears are neither lost nor doubled.
        List<Object> sent = IntStream.range(0, 1_000_000).boxed().collect(Collectors.toList());
        // Standard error is discarded because each collect in the rounds below writes a log line.
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        try {
            for (int round = 0; round < 5; round++) {
                WebsocketConsumer session = session(Map.of());
                List<Object> got = new ArrayList<>();
                // The receive calls run on a pool thread while collect drains on the timed thread,
                // so every list entry must arrive exactly once and in order.
                CompletableFuture.runAsync(() -> sent.forEach(session::receive));
                assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
                    while (got.size() < sent.size()) {
                        got.addAll(session.collect());
                    }
                });
                // Order and count both matter: a lost entry leaves the loop spinning until the
                // timeout, and a doubled one makes the lists differ.
                assertEquals(sent, got);
            }
        } finally {
            System.setErr(err);
        }
    }

    @Test
    void filterKeepsWhatItAccepts() throws Exception {
        // The wrapped function returns "yes" or the empty string, so the filter's result is judged
        // by JavaScript truthiness.
        assertEquals("keep", run(Map.of("url", url), "session.filter = new (Java.type('com.intuit.karate.graal.JsFunction$Executable'))"
                + "(function(m) { return m.indexOf('keep') == 0 ? 'yes' : ''; });"
                + "session.start(); session.send('drop'); session.send('keep'); var m = session.pop(); session.stop(); m"));
        // A plain script function returning a boolean must filter the same way.
        assertEquals("keep", run(Map.of("url", url), "session.filter = function(m) { return m != 'drop' };"
                + "session.start(); session.send('drop'); session.send('keep'); var m = session.pop(); session.stop(); m"));
    }

    @Test
    void jsonAdapterSendsTextAndReceivesMaps() throws Exception {
        Object result = run(Map.of("url", url), "session.adapter = new (Java.type('io.cydelor.websocket.JsonAdapter'))();"
                + "session.start(); session.send({a: 1}); var m = session.pop(); session.stop(); m");
        // Checks what went over the wire: the adapter sends the object as JSON text, and the
        // echoed text comes back as a map.
        assertEquals("{\"a\":1}", server.lastText);
        assertEquals(Map.of("a", 1), result);
    }

    @Test
    void bytesTravelAsBinaryFrames() throws Exception {
        // A byte array is sent as a binary frame and echoed back as a byte array.
        Object result = run(Map.of("url", url), "session.start(); session.send(Java.to([1, 2, 3], 'byte[]'));"
                + "var m = session.pop(); session.stop(); m");
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) result);
    }

    @Test
    void headersReachTheHandshake() throws Exception {
        run(Map.of("url", url), "session.headers = {'X-Token': 'abc'}; session.start(); session.send('x'); session.pop(); session.stop()");
        assertEquals("abc", server.handshake.getFieldValue("X-Token"));
    }

    @Test
    void stopReleasesWaitingCollect() {
        WebsocketConsumer session = session(Map.of("url", url, "count", 2));
        session.start();
        session.send("only");
        // Stop comes half a second later, while collect is still waiting for a second message.
        CompletableFuture.delayedExecutor(500, TimeUnit.MILLISECONDS).execute(session::stop);
        // The waiting collect must return the partial batch rather than block.
        assertEquals(List.of("only"), session.collect());
        WebsocketConsumer empty = session(Map.of("url", url));
        empty.start();
        empty.stop();
        // A session stopped before any message arrived has nothing to pop.
        assertThrows(IndexOutOfBoundsException.class, empty::pop);
    }

    @Test
    void startWithoutListenerThrows() throws Exception {
        int port;
        // The socket is closed right away, so the port is free and nothing listens on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        assertThrows(RuntimeException.class, session(Map.of("url", "ws://localhost:" + port))::start);
        // The failed client's event loop threads end.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Threads named by the default Netty event loop group that did not exist before start
            // must end within ten seconds each.
            if (!before.contains(thread) && thread.getName().startsWith("nioEventLoopGroup")) {
                thread.join(10_000);
                assertFalse(thread.isAlive(), thread.getName());
            }
        }
        // A peer that closes before answering the upgrade fails the start instead of hanging it.
        try (ServerSocket closing = new ServerSocket(0)) {
            // Accepts one connection and closes it before any upgrade response is sent;
            // handshakeFuture then fails from channelInactive.
            CompletableFuture.runAsync(() -> {
                try {
                    closing.accept().close();
                } catch (IOException e) {
                }
            });
            assertTimeoutPreemptively(Duration.ofSeconds(10),
                    () -> assertThrows(RuntimeException.class, session(Map.of("url", "ws://localhost:" + closing.getLocalPort()))::start));
        }
    }

}
