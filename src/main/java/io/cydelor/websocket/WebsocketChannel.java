/*
 * Karate channel whose init gives each scenario a new websocket consumer built from the same
 * config map. logger() returns the current scenario engine's logger, which the consumer uses for
 * its send and receive traces.
 */
package io.cydelor.websocket;

import com.intuit.karate.Logger;
import com.intuit.karate.core.Channel;
import com.intuit.karate.core.ScenarioEngine;
import com.intuit.karate.core.ScenarioRuntime;

import java.util.Map;

public class WebsocketChannel implements Channel {

    private final Map<String, Object> config;

    public WebsocketChannel(Map<String, Object> config) {
        this.config = config;
    }

    public static Logger logger() {
        return ScenarioEngine.get().logger;
    }

    @Override
    public Object init(ScenarioRuntime runtime) {
        return new WebsocketConsumer(config);
    }

    /**
     * Nothing is released here; the consumer's stop closes the client.
     */
    @Override
    public void afterScenario() {
        
    }

}
