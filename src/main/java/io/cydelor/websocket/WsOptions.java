package io.cydelor.websocket;

import java.net.URI;
import java.util.Map;

/**
 * Connection settings for WsClient, read from a ws:// or wss:// URL and an options map (headers,
 * subProtocol, maxPayloadSize).
 */
public class WsOptions {

    final URI uri;
    final int port;
    final boolean ssl;
    final Map<String, Object> headers;
    final String subProtocol;
    final int maxPayloadSize;

    public WsOptions(String url, Map<String, Object> options) {
        uri = URI.create(url);
        ssl = "wss".equalsIgnoreCase(uri.getScheme());
        // Without a port in the URL, the scheme's default.
        port = uri.getPort() != -1 ? uri.getPort() : ssl ? 443 : 80;
        headers = (Map<String, Object>) options.get("headers");
        subProtocol = (String) options.get("subProtocol");
        maxPayloadSize = (Integer) options.getOrDefault("maxPayloadSize", 65536);
    }

}
