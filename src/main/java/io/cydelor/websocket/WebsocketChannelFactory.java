/*
 * Creates a websocket channel on each call, after a one-time entitlement check against data from
 * Main.readRuntimeLicense. The check runs only on the first call, guarded by the static inited
 * flag. If a products list is present but has no entry whose karateProductId is websocket, the
 * static failed flag is set, so this call and every later one throw.
 */
package io.cydelor.websocket;

import com.intuit.karate.core.Channel;
import com.intuit.karate.core.ChannelFactory;
import com.intuit.karate.core.ScenarioRuntime;

import io.cydelor.keycheck.Main;

import java.util.List;
import java.util.Map;

public class WebsocketChannelFactory implements ChannelFactory {

    private static boolean failed;
    private static boolean inited;

    @Override
    public Channel create(ScenarioRuntime runtime, Map<String, Object> options) {
        if (failed) {
            throw new RuntimeException("### license check failed");
        }
        if (!inited) {
            inited = true;
            Map<String, Object> data = Main.readRuntimeLicense();
            List<Map<String, Object>> products = (List) data.get("products");
            // A missing products list lets the check pass.
            if (products != null) {
                boolean found = false;
                for (Map<String, Object> map : products) {
                    String karateProductId = (String) map.get("karateProductId");
                    if ("websocket".equals(karateProductId)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    failed = true;
                    String message = "### websocket not in license entitlements";
                    System.err.println(message);
                    throw new RuntimeException(message);
                }
            }
        }
        // The options map becomes the config applied to each consumer created by init.
        return new WebsocketChannel(options);
    }

}
