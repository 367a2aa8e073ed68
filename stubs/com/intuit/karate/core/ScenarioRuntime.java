// Stand-in for the host framework's scenario runtime: this plug-in only hands it on.
package com.intuit.karate.core;

public class ScenarioRuntime {

}
