// Example stand-in for the host's part: opens a channel, binds its session as `session` and runs a
// scenario script. Usage: RunScript <script.js>
package io.cydelor.example;

import com.intuit.karate.core.Channel;
import com.intuit.karate.core.ScenarioRuntime;
import com.intuit.karate.graal.JsEngine;

import io.cydelor.websocket.WebsocketChannelFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

public class RunScript {

    public static void main(String[] args) throws IOException {
        Channel channel = new WebsocketChannelFactory().create(new ScenarioRuntime(), new HashMap<>());
        System.out.println(run(channel, Path.of(args[0])));
    }

    /**
     * Returns the script's last value as a Java object.
     */
    public static Object run(Channel channel, Path script) throws IOException {
        JsEngine engine = JsEngine.global();
        engine.context.getBindings("js").putMember("session", channel.init(new ScenarioRuntime()));
        return engine.eval(Files.readString(script)).as(Object.class);
    }

}
