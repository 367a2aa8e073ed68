// Stand-in for the host framework's channel factory type: only the members this plug-in calls.
package com.intuit.karate.core;

import java.util.Map;

public interface ChannelFactory {

    Channel create(ScenarioRuntime runtime, Map<String, Object> options);

}
