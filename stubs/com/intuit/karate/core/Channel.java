// Stand-in for the host framework's channel type: only the members this plug-in calls.
package com.intuit.karate.core;

public interface Channel {

    Object init(ScenarioRuntime runtime);

    void afterScenario();

}
